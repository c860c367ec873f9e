/*
 * For expense reimbursement, corporate reimbursement and expense-sharing bills, fills
 * yrpg_manageorg from the applier's user record at the start of the operation transaction. It does
 * so only when the field is empty and the yrpg_ispush flag is false, so the pushed state comes
 * from that flag and not from a source bill id.
 */
package yrpg.fi.em.plugin.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 费用报销、对公报销或费用分摊单提交时设置申请人的管理组织
 */
public class SetManageorgByApplierBeforeSubmitFybxOrDgbxOrFyftBillOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("applier");
		e.getFieldKeys().add("yrpg_manageorg");
		e.getFieldKeys().add("yrpg_ispush");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		DynamicObject[] bills = e.getDataEntities();
		for (DynamicObject bill: bills){
			DynamicObject applier = bill.getDynamicObject("applier");
			String applierno = applier.getString("number");
			DynamicObject manageorg = bill.getDynamicObject("yrpg_manageorg");
			Boolean ispush = bill.getBoolean("yrpg_ispush");
			/**
			 * 如果不是下推，单据的管理组织就是申请人的管理组织。
			 */
			if(manageorg==null && !ispush){
				QFilter numberFilter = new QFilter("number","=",applierno);
				QFilter [] userfilters = {numberFilter};
				// The user with the applier's number supplies managementorg; the first match is
				// taken, and no match leaves the field empty without stopping the operation.
				DynamicObject [] users = BusinessDataServiceHelper.load("bos_user","id,managementorg",userfilters);
				if(users.length>0){
					DynamicObject user = users[0];
					bill.set("yrpg_manageorg",user.getDynamicObject("managementorg"));
				}
			}
		}
	}
}
