/*
 * Before a travel application or travel reimbursement is submitted, fills yrpg_manageorg from the
 * applier's user record when the bill has none and was not pushed down from another bill. A bill
 * counts as pushed when sourcebillid is non-empty. Pushed bills, and bills that already carry a
 * management org, are left unchanged.
 */
package yrpg.fi.em.plugin.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

/**
 * 差旅申请或差旅报销提交之前设置申请人的管理组织
 */
public class SetManageorgByApplierBeforeSubmitCcsqOrClbxBillOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("applier");
		e.getFieldKeys().add("yrpg_manageorg");
		e.getFieldKeys().add("sourcebillid");
	}
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] bills = e.getDataEntities();
		for (DynamicObject bill: bills){
			DynamicObject applier = bill.getDynamicObject("applier");
			String applierno = applier.getString("number");
			DynamicObject manageorg = bill.getDynamicObject("yrpg_manageorg");
			Boolean ispush = false;
			/**
			 * 如果不是下推，差旅申请或者差旅报销的管理组织就是申请人的管理组织。
			 */
			String sourcebillid = bill.getString("sourcebillid");
			if(!StringUtils.isEmpty(sourcebillid)){
				ispush = true;
			}

			if(manageorg==null && !ispush){
				QFilter numberFilter = new QFilter("number","=",applierno);
				QFilter [] userfilters = {numberFilter};
				// Users are looked up by the applier's number; when several match only the first
				// is used, and when none match the field stays empty.
				DynamicObject [] users = BusinessDataServiceHelper.load("bos_user","id,managementorg",userfilters);
				if(users.length>0){
					DynamicObject user = users[0];
					bill.set("yrpg_manageorg",user.getDynamicObject("managementorg"));
				}
			}
		}
	}
}
