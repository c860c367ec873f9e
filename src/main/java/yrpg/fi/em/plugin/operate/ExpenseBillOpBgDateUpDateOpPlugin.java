/*
 * Before the operation's transaction runs, this plugin copies each bill's daily-settlement
 * occurrence date into its write-off date and saves the bills; the field list requested first
 * makes those values available on the loaded bills.
 */
package yrpg.fi.em.plugin.operate;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

public class ExpenseBillOpBgDateUpDateOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
	/**
	 * Only fields added here are loaded onto the operation's data entities.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		//核销日期
		e.getFieldKeys().add("yrpg_bgdate");
		//期间
		e.getFieldKeys().add("yrpg_period");
		//单据日期
		e.getFieldKeys().add("bizdate");
		//费用发生日期（日结）
		e.getFieldKeys().add("yrpg_rjbgdate");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] bills = e.getDataEntities();
		// An empty occurrence date is copied as empty.
		for (DynamicObject bill : bills) {
			//费用发生日期（日结）
			Date yrpg_rjbgdate = bill.getDate("yrpg_rjbgdate");
			//核销日期 = 费用发生日期（日结）
			bill.set("yrpg_bgdate",yrpg_rjbgdate);
		}

		// Saves every changed bill in one call, after all are updated.
		SaveServiceHelper.update(bills);
	}
}
