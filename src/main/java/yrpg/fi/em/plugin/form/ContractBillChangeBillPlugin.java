/*
 * When a contract change bill is submitted, updates the daily application bills it came from so
 * their reimbursed and remaining amounts follow the changed contract amounts. Both
 * registerListener and itemClick check the form id, so the submit hook is active only on
 * er_changecontractbill. The source application bills are found through the conversion tracker and
 * loaded with just the needed amount fields. The handler adjusts each entry that a change row
 * points to, then saves all the loaded bills together.
 */
package yrpg.fi.em.plugin.form;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

public class ContractBillChangeBillPlugin extends AbstractBillPlugIn implements Plugin{
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 获取表单ID
		String formId = this.getView().getFormShowParameter().getFormId();
		if("er_changecontractbill".equals(formId)){
			this.addItemClickListeners("bar_submit");
		}

	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		// 获取表单ID
		String formId = this.getView().getFormShowParameter().getFormId();
		if("bar_submit".equals(itemKey) && "er_changecontractbill".equals(formId)){
			IDataModel bill = this.getView().getModel();
			// Each row of this entry points back to an application expense entry through
			// yrpg_bigintfield.
			DynamicObjectCollection advconap3 = bill.getEntryEntity("expenseentryentity");
			// 查询合同单的源单
			Map<String, HashSet<Long>> srcBills = BFTrackerServiceHelper.findSourceBills("er_contractbill", new Long[]{Long.parseLong(bill.getValue("id").toString())});
			// 根据源单id获取源单
			HashSet<Long> feeIds=srcBills.get("er_dailyapplybill");
			// If no er_dailyapplybill is among the sources of the current bill, nothing is loaded
			// or saved.
			if(feeIds!=null && feeIds.size()>0){
				QFilter feeFilter = new QFilter("id", "in", feeIds);
				QFilter[] feefilters = {feeFilter};
				DynamicObject[] dailyBills = BusinessDataServiceHelper.load("er_dailyapplybill","id,expenseentryentity.id,expenseentryentity.orgiexpebalanceamount,expenseentryentity.reimbursedamount", feefilters);
				for (DynamicObject dailyBill:dailyBills){
					DynamicObjectCollection expenseentryentity = dailyBill.getDynamicObjectCollection("expenseentryentity");
					for (int m=0;m<expenseentryentity.size();m++) {
						DynamicObject item = expenseentryentity.get(m);
						BigDecimal orgiexpebalanceamount = item.getBigDecimal("orgiexpebalanceamount");
						BigDecimal reimbursedamount = item.getBigDecimal("reimbursedamount");
						Long expenseentryentity_id = item.getLong("id");
						for (int i=0;i<advconap3.size();i++){
							DynamicObject adv = advconap3.get(i);
							Long adv_id=adv.getLong("yrpg_bigintfield");
							// A change row applies to the application entry whose id it stores;
							// the break stops after the first such row.
							if(expenseentryentity_id.equals(adv_id)){
								BigDecimal expenseamount = adv.getBigDecimal("expenseamount");
								BigDecimal entrycontractamount = adv.getBigDecimal("entrycontractamount");
								// For a lower amount, the decrease comes off the reimbursed amount
								// and goes back to the balance. For example, contract 100 and new
								// 80 with reimbursed 100 and balance 50 give reimbursed 80 and
								// balance 70. Equal amounts match neither branch and change
								// nothing.
								if (expenseamount.compareTo(entrycontractamount) < 0) {
									item.set("reimbursedamount", reimbursedamount.subtract(entrycontractamount).add(expenseamount));
									item.set("orgiexpebalanceamount", orgiexpebalanceamount.add(entrycontractamount).subtract(expenseamount));
								} else if (expenseamount.compareTo(entrycontractamount) > 0) {
									// The whole new amount, not just the increase, is compared
									// with the remaining balance. Contract 100, new 120 and
									// balance 150 pass and leave balance 130. With balance 50 the
									// exception stops the submit before anything is saved.
									if (expenseamount.compareTo(orgiexpebalanceamount) > 0) {
										throw new KDBizException("合同变更金额不能大于申请单对应费用明细可报销金额");
									}
									item.set("reimbursedamount", reimbursedamount.subtract(entrycontractamount).add(expenseamount));
									item.set("orgiexpebalanceamount", orgiexpebalanceamount.add(entrycontractamount).subtract(expenseamount));
								}
								break;
							}
						}
					}
				}
				// Every loaded application bill is saved, including any whose entries were not
				// changed.
				SaveServiceHelper.save(dailyBills);
			}
		}
	}
}
