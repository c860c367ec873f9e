/*
 * Marks linked yrpg_bfinformations records as used or free when an expense reimbursement bill is
 * submitted, unsubmitted or rejected. The same bill-type check picks the multi-select field name
 * in both field preparation and the after-transaction step. The ids gathered from that field drive
 * one bulk load and one save. A validator is also registered, so submits are checked before the
 * transaction.
 */
package yrpg.fi.em.plugin.operate;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class BfInformationOpPlugin extends AbstractOperationServicePlugIn {
	public String BFINFORMATIONS = "yrpg_bfinformations";

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Only the daily and public reimbursement bill types set key. For any other type it stays
		// empty.
		String billName = this.billEntityType.getName();
		String key = "";
		if (billName.equals("er_dailyreimbursebill")) {
			key = "yrpg_bfinfos";
		}
		if (billName.equals("er_publicreimbursebill")) {
			key = "yrpg_bfinfog";
		}

		e.getFieldKeys().add("expenseentryentity." + key);
		e.getFieldKeys().add("yrpg_isexistbfinfo");
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);

		boolean success = this.getOperationResult().isSuccess();
		String operationKey = e.getOperationKey();

		// Submit and noapprive act only when the operation succeeded, while unsubmit acts whatever
		// the result.
		if ((operationKey.equals("submit") && success)||operationKey.equals("unsubmit")
				|| (operationKey.equals("noapprive") && success)) {
			DynamicObject[] bills = e.getDataEntities();
			if (bills.length == 0) {
				return;
			}
			// The bill type is taken from the first bill only, so the field key applies to every
			// bill in the call.
			String billName = bills[0].getDynamicObjectType().getName();
			String entieyName = "expenseentryentity";
			String key = "";
			if (billName.equals("er_dailyreimbursebill")) {
				key = "yrpg_bfinfos";
			}
			if (billName.equals("er_publicreimbursebill")) {
				key = "yrpg_bfinfog";
			}
			ArrayList<Long> ids = new ArrayList<>();
			for (DynamicObject bill : bills) {
				DynamicObjectCollection entity = bill.getDynamicObjectCollection(entieyName);
				for (DynamicObject row : entity) {
					DynamicObjectCollection coll = row.getDynamicObjectCollection(key);
					if (coll.size() == 0) {
						continue;
					}
					for (DynamicObject fbasedata : coll) {
						// Each entry of the multi-select collection holds the referenced record in
						// fbasedataid, and entries with a null reference are skipped. An id may
						// appear more than once across rows and bills; the "in" filter still loads
						// each record once.
						DynamicObject fbasedataid = fbasedata.getDynamicObject("fbasedataid");
						if (fbasedataid != null) {
							long id = fbasedataid.getLong("id");
							ids.add(id);
						}
					}

				}
			}
			if (ids.size() == 0) {
				return;
			}
			DynamicObject[] load = BusinessDataServiceHelper.load(BFINFORMATIONS, "id,enable,yrpg_isuse",
					new QFilter[] { new QFilter("id", "in", ids) });

			// Submit sets yrpg_isuse to true, and unsubmit or noapprive set it to false. For
			// example, unsubmitting a bill frees its records so another bill can pick them.
			for (DynamicObject bill : load) {
				if (operationKey.equals("submit")) {
					bill.set("yrpg_isuse", true);

				}
				if (operationKey.equals("noapprive")||operationKey.equals("unsubmit")) {
					bill.set("yrpg_isuse", false);
				}
			}
			SaveServiceHelper.save(load);

		}

	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);

		// The validator runs on the same operation and can reject a submit before the flags above
		// are set.
		e.addValidator(new BfInformationVaildator());

	}

}
