/*
 * Pushes the yrpg_bgorg records selected in a tree list into the Entity dimension of every budget
 * model matched by a name pattern, when toolbar item yrpg_tobg is clicked. For each pair of
 * selected org and model, it looks up an existing member. It then calls the epm MemberService to
 * add or update that member, and to move it when its parent has changed. Member numbers join the
 * model's shownumber and the org number with "-". An error reported for a member stops the run
 * with a KDBizException; members written earlier in the same run are not undone here.
 */
package yrpg.fi.em.plugin.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * @Description:预算组织机构基础数据同步到预算模型的组织维度成员
 */
@SuppressWarnings("unchecked")
public class BgOrgToBGTreeListPlugin extends StandardTreeListPlugin implements Plugin {

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		String itemKey = evt.getItemKey();
			if ("yrpg_tobg".equals(itemKey)) { //获取列表选中行数
				 ListSelectedRowCollection selectedRows = this.getSelectedRows();
				 
				 // Primary keys of the selected list rows, used to load just those org records.
				 List<Object> pks = new ArrayList<Object>();
				 for (int i = 0; i < selectedRows.size(); i++) {
					 
					 ListSelectedRow listSelectedRow = selectedRows.get(i);
					 Object pk = listSelectedRow.getPrimaryKeyValue();
					 pks.add(pk);
				 }
				 
				 QFilter idfilter = new QFilter("id", QCP.in, pks);
				 
				 // Loads the parent and budget-center numbers along with each org, because member
				 // codes and properties are built from them.
				 DynamicObject[] baseInfos = BusinessDataServiceHelper.load("yrpg_bgorg", "number,name,status,enable,yrpg_bgcenter.id,yrpg_bgcenter.number,yrpg_bgcenter.name,parent.id,parent.number,parent.name", new QFilter[] {idfilter});
				
				// 预算管理维度maps
				QFilter modelfilter = QFilter.like("name", "扬子江");
				// Models are matched by a fuzzy name filter, and each match yields one parameter
				// map for its Entity dimension.
				DynamicObject[] epmModels = BusinessDataServiceHelper.load("epm_model", "name,number,shownumber", new QFilter[] {modelfilter});
				Map<String, Object> params ;
				List<Map<String, Object>> paramsList = new ArrayList<Map<String, Object>>();
				for (DynamicObject epmModel : epmModels) {
					
					// These maps are shared by every org; their "members" key is overwritten
					// before each service call.
					params = new HashMap<String, Object>();
					params.put("modelNumber",epmModel.getString("shownumber"));
					params.put("dimNumber", "Entity");
					paramsList.add(params);
				}
				 
				 for (DynamicObject baseInfo : baseInfos) {
					 
					 DynamicObject parent = baseInfo.getDynamicObject("parent");
					 String enable = baseInfo.getString("enable");
					 for (Map<String, Object> params2 : paramsList) {
					
						 List<Map<String, Object>> addmembers = new LinkedList<Map<String, Object>>();
					
						 // Example: model shownumber "M01" and org "1001" give member number
						 // "M01-1001", which is looked up in that model's Entity dimension.
						 QFilter filter = new QFilter("number", QCP.equals, params2.get("modelNumber")+"-" + baseInfo.getString("number"));
					     filter = filter.and(new QFilter("dimension.number", QCP.equals, params2.get("dimNumber")));
					     filter = filter.and(new QFilter("model.shownumber", QCP.equals, params2.get("modelNumber")));
					     DynamicObject epmEntitymembertree = BusinessDataServiceHelper.loadSingle("epm_entitymembertree",new QFilter[] {filter});
					     //历史上级
					     DynamicObject hisparent = null;
					     //默认为新增
					     String methodName = "addnew";
					     // An existing member switches the call to update and keeps its current
					     // parent for the move check below; otherwise the member is added.
					     if(epmEntitymembertree!=null) {
					    	 methodName="update";
					    	 hisparent = epmEntitymembertree.getDynamicObject("parent");
					     }

						 //组织架构成员信息
						 Map<String, Object> bgcenter = new HashMap<String, Object>();
						 //成员编码：模型编码-组织编码
						 bgcenter.put("number", params2.get("modelNumber")+"-" + baseInfo.getString("number"));
						 bgcenter.put("name", baseInfo.getString("name"));
						 bgcenter.put("simplename", baseInfo.getString("name"));
						 String parentNum = "";
						 // The parent code uses the same model prefix, so parent org "1000" gives
						 // "M01-1000"; an org with no parent goes under the dimension root
						 // "Entity".
						 if(parent!=null) {
							 bgcenter.put("parent", params2.get("modelNumber")+"-" + parent.getString("number"));
							 parentNum = params2.get("modelNumber")+"-" + parent.getString("number");
						 }else {
							 bgcenter.put("parent", "Entity");
							 parentNum = "Entity";
						 }

						 bgcenter.put("aggoprt", "+");
						 //预算中心
						 if(baseInfo.getDynamicObject("yrpg_bgcenter") != null) {
							 bgcenter.put("prop.YJYSZX.number", baseInfo.getDynamicObject("yrpg_bgcenter").get("number"));
						 }
						 bgcenter.put("currency", "CNY");
						 addmembers.add(bgcenter);
						 params2.put("members", addmembers);
						 Object result = DispatchServiceHelper.invokeBizService("epm", "eb", "MemberService", methodName, new Object[] { params2 });
						 
						 // The errors map is keyed by member number; any entry throws, which
						 // aborts the remaining orgs and models.
						 if (result != null) {
							 Map resultMap = (Map)result;
							 Object errors = resultMap.get("errors");
							 if(errors != null) {
								 Map errorMap = (Map)errors;
								 if(errorMap.size()>0) {
									 String errorStr = errorMap.get(params2.get("modelNumber")+"-" + baseInfo.getString("number")).toString();
									 throw new KDBizException(errorStr);
								 }
							 }
						 }
						 // A newly added member is sent again through update with the same
						 // parameters.
						 if("addnew".equals(methodName)) {
							 result = DispatchServiceHelper.invokeBizService("epm", "eb", "MemberService", "update", new Object[] { params2 });
							 if (result != null) {
								 Map resultMap = (Map)result;
								 Object errors = resultMap.get("errors");
								 if(errors != null) {
									 Map errorMap = (Map)errors;
									 if(errorMap.size()>0) {
										 String errorStr = errorMap.get(params2.get("modelNumber")+"-" + baseInfo.getString("number")).toString();
										 throw new KDBizException(errorStr);
									 }
								 }
							 }
						 }
						 //如果上级与之前的不同，做一次移动
						 if(hisparent!=null && !parentNum.equals(hisparent.getString("number"))) {
							 List<Map<String, Object>> movemembers = new LinkedList<Map<String, Object>>();
							//移动的成员信息
							 Map<String, Object> bgcentermove = new HashMap<String, Object>();
							 bgcentermove.put("number", params2.get("modelNumber")+"-" + baseInfo.getString("number"));
							 if(parent!=null) {
								 bgcentermove.put("parent", params2.get("modelNumber")+"-" + parent.getString("number"));
							 }else {
								 bgcentermove.put("parent", "Entity");
							 }

							 bgcentermove.put("aggoprt", "+");
							 movemembers.add(bgcentermove);
							 // The move request carries only the number, the new parent and the
							 // aggregation sign.
							 params2.put("members", movemembers);
							 Object moveresult = DispatchServiceHelper.invokeBizService("epm", "eb", "MemberService", "move", new Object[] { params2 });
							 if (moveresult != null) {
								 Map resultMap = (Map)moveresult;
								 Object errors = resultMap.get("errors");
								 if(errors != null) {
									 Map errorMap = (Map)errors;
									 if(errorMap.size()>0) {
										 String errorStr = errorMap.get(params2.get("modelNumber")+"-" + baseInfo.getString("number")).toString();
										 throw new KDBizException(errorStr);
									 }
								 }
							 }
						 }

					 }	
				 }
			}
		}

}
