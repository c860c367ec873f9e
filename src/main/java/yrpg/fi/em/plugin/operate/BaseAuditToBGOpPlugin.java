/*
 * Pushes each record into a planning model as a member of a fixed dimension before the operation's
 * transaction runs. It first loads the models whose show number matches a fixed value and builds
 * one parameter map per model. Then, for each record and each model, it looks up the existing
 * member tree entry to choose between adding and updating, and calls the remote member service.
 * When the stored parent differs from the record's parent, it also makes a move call. Any error
 * the service reports for the record's number stops the operation with that message.
 */
package yrpg.fi.em.plugin.operate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.plugin.Plugin;

public class BaseAuditToBGOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

	public BaseAuditToBGOpPlugin() {
		super();
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		
		// The parent number and the yrpg_allow flag are read in the transaction step, so both must
		// be loaded into the entities the operation hands over.
		e.getFieldKeys().add("parent.number");
		e.getFieldKeys().add("yrpg_allow");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		
		DynamicObject[] baseInfos = e.getDataEntities();
		
		QFilter modelfilter = new QFilter("shownumber","=","YZJ001");
		DynamicObject[] epmModels = BusinessDataServiceHelper.load("epm_model","name,number,shownumber", new QFilter[]{modelfilter});
		
		List<Map<String, Object>> paramsList = new ArrayList<Map<String, Object>>();
		// Each map carries the model and dimension for one model. The same map is reused for every
		// record, and its "members" entry is replaced before each service call.
		for(DynamicObject epmModel : epmModels) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("modelNumber", epmModel.getString("shownumber"));
			params.put("dimNumber", "JTYW");
			paramsList.add(params);
		}
		
		for(DynamicObject baseInfo : baseInfos) {
			DynamicObject parent = baseInfo.getDynamicObject("parent");
			Boolean allow = baseInfo.getBoolean("yrpg_allow");
			
			for(Map<String, Object> params : paramsList) {
				//查询之前的父级 看是否有父级变更
				QFilter filter = new QFilter("number", "=", baseInfo.get("number"));
				filter = filter.and(new QFilter("dimension.number", "=", params.get("dimNumber")));
				filter = filter.and(new QFilter("model.shownumber", "=", params.get("modelNumber")));
				
				// A null result means the record has no member yet in this model and dimension, so
				// "addnew" is kept. Otherwise "update" is used and the stored parent is kept for
				// the move check further down.
				DynamicObject epmUserdefinedmembertree = BusinessDataServiceHelper.loadSingle("epm_userdefinedmembertree", new QFilter[] { filter });
				DynamicObject hisParent = null;
				String methodName = "addnew";
				if(epmUserdefinedmembertree != null) {
					methodName = "update";
					hisParent = epmUserdefinedmembertree.getDynamicObject("parent");
				}
				
				List<Map<String, Object>> addmembers = new LinkedList<>();
				Map<String, Object> bgcenter = new HashMap<>();
				bgcenter.put("number", baseInfo.getString("number"));
				bgcenter.put("name", baseInfo.getString("name"));
				bgcenter.put("simplename", baseInfo.getString("name"));
				
				// A record without a parent is placed directly under the dimension root number, so
				// parentNum is never empty when it is compared later.
				String parentNum = "";
				if(parent != null){
					bgcenter.put("parent", parent.getString("number"));
					parentNum = parent.getString("number");
				}else {
					bgcenter.put("parent", "JTYW");
					parentNum = "JTYW";
				}
				bgcenter.put("aggoprt", "+");
				bgcenter.put("currency", "CNY");
				// The yrpg_allow flag picks one of two fixed values for the member's custom
				// property.
				if(allow) {
					bgcenter.put("prop.JTYWYXJZ.number","JTYWY01");
				}else {
					bgcenter.put("prop.JTYWYXJZ.number","JTYWY02");
				}
				addmembers.add(bgcenter);
				params.put("members", addmembers);
				Object result = DispatchServiceHelper.invokeBizService("epm", "eb", "MemberService", methodName, new Object[]{params});
				//判断返回信息
				if(result != null){
					// The reply is read as a map whose "errors" entry maps member numbers to
					// messages. Only the message stored under this record's number is thrown, even
					// when the map holds other entries.
					Map resultMap = (Map)result;
					Object errors = resultMap.get("errors");
					if(errors != null){
						Map errorMap = (Map)errors;
						if(errorMap.size() > 0){
							String errorStr = errorMap.get(baseInfo.getString("number")).toString();
							throw new KDBizException(errorStr);
						}
					}
				}
				// A newly added member is then sent through "update" with the same member data,
				// and that call's errors are checked the same way.
				if("addnew".equals(methodName)){
					result = DispatchServiceHelper.invokeBizService("epm", "eb", "MemberService", "update", new Object[]{params});
					//判断返回信息
					if(result != null){
						Map resultMap = (Map)result;
						Object errors = resultMap.get("errors");
						if(errors != null){
							Map errorMap = (Map)errors;
							if(errorMap.size() > 0){
								String errorStr = errorMap.get(baseInfo.getString("number")).toString();
								throw new KDBizException(errorStr);
							}
						}
					}
				}
				
				//如果有变更
				if(hisParent != null && !hisParent.getString("number").equals(parentNum)) {
					// This is reached only when a stored parent exists and its number differs from
					// parentNum. For example, stored parent "A1" and record parent "B2" move the
					// member under "B2". A member added in this pass has no stored parent, so it
					// is never moved here.
					List<Map<String,Object>> movemembers = new LinkedList<>();
					Map<String,Object> movebgcenter = new HashMap<>();
					movebgcenter.put("number", baseInfo.getString("number"));
					movebgcenter.put("parent", parentNum);
					movebgcenter.put("aggoprt", "+");
					
					movemembers.add(movebgcenter);
					// "members" in the shared map is overwritten here, which is why every call
					// above sets "members" before it invokes the service.
					params.put("members", movemembers);
					result = DispatchServiceHelper.invokeBizService("epm", "eb", "MemberService", "move", new Object[]{params});
					//判断返回信息
					if(result != null){
						Map resultMap = (Map)result;
						Object errors = resultMap.get("errors");
						if(errors != null){
							Map errorMap = (Map)errors;
							if(errorMap.size() > 0){
								String errorStr = errorMap.get(baseInfo.getString("number")).toString();
								throw new KDBizException(errorStr);
							}
						}
					}
				}
			}
		}
	}

}
