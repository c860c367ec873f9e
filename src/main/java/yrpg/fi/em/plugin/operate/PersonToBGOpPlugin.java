/*
 * Before the operation's transaction, each record is synced as a member of dimension "RY" in every
 * EPM model whose show number is YZJ002, once per entry department whose company has
 * yrpg_companynum 1300, 5290 or 7600. For each such entry and model, MemberService is called with
 * addnew, or with update when a member tree node with the record's number already exists. If the
 * existing node's parent number differs from the company number, a move call follows. Any error
 * reported for the record's number aborts the operation with a KDBizException.
 */
package yrpg.fi.em.plugin.operate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.sdk.plugin.Plugin;

public class PersonToBGOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("name");
		e.getFieldKeys().add("number");
		e.getFieldKeys().add("enable");
		e.getFieldKeys().add("status");
		// The entry department must be loaded here, because the transaction step reads its id on
		// every row to find the company.
		e.getFieldKeys().add("entryentity.dpt");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] baseInfos = e.getDataEntities();
		// The models are loaded once and shared by all records. If no model has show number
		// YZJ002, paramsList is empty and no service call is made.
		QFilter modelfilter = new QFilter("shownumber", "=", "YZJ002");
		DynamicObject[] epmModels = BusinessDataServiceHelper.load("epm_model", "name,number,shownumber",
				new QFilter[] { modelfilter });
		List<Map<String, Object>> paramsList = new ArrayList<Map<String, Object>>();
		for (DynamicObject epmModel : epmModels) {
			// One params map per model is reused for every record and entry. Its "members" key is
			// overwritten before each service call.
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("modelNumber", epmModel.getString("shownumber"));
			params.put("dimNumber", "RY");
			paramsList.add(params);
		}
		for (DynamicObject baseInfo : baseInfos) {
			// 新增/修改预算组织
			DynamicObjectCollection entries = baseInfo.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entries) {
				DynamicObject dpt = entry.getDynamicObject("dpt");
				// An empty result leaves company null, and the row is skipped just below.
				Map<String, Object> companyMap = OrgUnitServiceHelper.getCompanyByAdminOrg(dpt.getLong("id"));
				DynamicObject company = null;
				if (companyMap.size() > 0) {
					Object companyid = companyMap.get("id");
					company = BusinessDataServiceHelper.loadSingleFromCache(companyid, "bos_org");
				} // 若上级为1300/5290/7600,执行
				// A row is skipped when there is no company or its yrpg_companynum matches none of
				// the three values. For example, 5290 passes and 1000 continues to the next row.
				if (company == null || !"1300".equals(company.getString("yrpg_companynum"))
						&& !"5290".equals(company.getString("yrpg_companynum"))
						&& !"7600".equals(company.getString("yrpg_companynum"))) {
					continue;

				} // 循环执行插入修改预算中心
				for (Map<String, Object> params : paramsList) {
					// The existing node is matched on three things together: the record's number,
					// the dimension number and the model's show number.
					QFilter filter = new QFilter("number", "=", baseInfo.get("number"));
					filter = filter.and(new QFilter("dimension.number", "=", params.get("dimNumber")));
		            filter = filter.and(new QFilter("model.shownumber", "=", params.get("modelNumber")));
					// 如果预算组织已经存在，则取当前预算组织信息
		            DynamicObject epmUserdefinedmembertree = BusinessDataServiceHelper.loadSingle("epm_userdefinedmembertree", new QFilter[] { filter });
					DynamicObject hisParent = null;
					if (epmUserdefinedmembertree != null) {// 已经存在
						// 老的上级组织
						hisParent = epmUserdefinedmembertree.getDynamicObject("parent");
					} 
					// 调用预算组织更新服务
					String methodName = "addnew";
					if (epmUserdefinedmembertree != null) {// 已经存在
						methodName = "update";
					} 
		            List<Map<String, Object>> addmembers = new LinkedList();
		            Map<String, Object> bgcenter = new HashMap();
		            bgcenter.put("number", baseInfo.getString("number"));
		            bgcenter.put("name", baseInfo.getString("name"));
		            bgcenter.put("simplename", baseInfo.getString("name"));
		            bgcenter.put("aggoprt", "+");
		            bgcenter.put("currency", "CNY");
					// The member's parent is the company number itself, so the member is created
					// under the company's node.
					bgcenter.put("parent", company.getString("yrpg_companynum"));
		            addmembers.add(bgcenter);
		            params.put("members", addmembers);
		            Object result = DispatchServiceHelper.invokeBizService("epm", "eb", "MemberService", methodName, new Object[] { params });
					if (result != null) {
						Map resultMap = (Map) result;
						Object errors = resultMap.get("errors");
						if (errors != null) {
							Map errorMap = (Map) errors;
							if (errorMap.size() > 0) {
								// Errors are keyed by member number, so the message for this
								// record's number is thrown. That stops the operation before the
								// transaction starts.
								String errorStr = errorMap.get(baseInfo.getString("number")).toString();
								throw new KDBizException(errorStr);
							}
						}
					} // 如果老的上级和新的不一致，调用移动服务同步组织架构
					// Move runs only for nodes that already existed and now have a different
					// parent number. New nodes already get their parent through addnew.
					if (hisParent != null) {
						if (!hisParent.getString("number").equals(company.getString("yrpg_companynum"))) {
							List<Map<String, Object>> movemembers = new LinkedList<Map<String, Object>>();
							Map<String,Object> movebgcenter=new HashMap<String,Object>();
							movebgcenter.put("number", baseInfo.getString("number"));
							movebgcenter.put("parent", company.getString("yrpg_companynum"));
							movebgcenter.put("aggoprt", "+");
							movemembers.add(movebgcenter);
							// Only "members" is replaced, so the move call keeps the model and
							// dimension keys of the same params map.
							params.put("members", movemembers);
							result = DispatchServiceHelper.invokeBizService("epm", "eb", "MemberService", "move", 
									new Object[] { params });
							if (result != null) {
								Map resultMap = (Map) result;
								Object errors = resultMap.get("errors");
								if (errors != null) {
									Map errorMap = (Map) errors;
									if (errorMap.size() > 0) {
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
	}

}
