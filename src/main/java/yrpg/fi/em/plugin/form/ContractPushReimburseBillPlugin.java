/*
 * Rewrites the write-off amounts of the contract entry from the expense entry. This happens when
 * an expense amount or its yrpg_textfield link changes, or when an expense row is deleted. Expense
 * amounts are summed per yrpg_textfield value, read as a long, and each contract row whose
 * contractsrcentryid matches gets that sum as both its current and total write-off. Unmatched
 * contract rows get zero, and nothing happens on a bill with no contract rows.
 */
package yrpg.fi.em.plugin.form;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.sdk.plugin.Plugin;

/**
 * 费用报销单录入时，按合同分录汇总费用金额，回写合同核销金额
 */
public class ContractPushReimburseBillPlugin extends AbstractBillPlugIn implements Plugin {


	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		if("expenseamount".equals(name)||"yrpg_textfield".equals(name)) {
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			DynamicObjectCollection contractEntry = dataEntity.getDynamicObjectCollection("contractentry");
			if(!contractEntry.isEmpty()) {
				DynamicObjectCollection expenseEntry = dataEntity.getDynamicObjectCollection("expenseentryentity");
				Map<Long, BigDecimal> amountMap = new HashMap<>();
				for (DynamicObject row : expenseEntry) {
					// Example: expense rows of 100 and 50 both linked to 88 give a sum of 150
					// under 88, so a contract row with contractsrcentryid 88 receives 150.
					if(amountMap.get(row.getLong("yrpg_textfield")) == null) {
						amountMap.put(row.getLong("yrpg_textfield"),row.getBigDecimal("expenseamount"));
					} else {
						amountMap.put(row.getLong("yrpg_textfield"),amountMap.get(row.getLong("yrpg_textfield")).add(row.getBigDecimal("expenseamount")));
					}
				}
				for (DynamicObject row : contractEntry) {
					if(amountMap.containsKey(row.getLong("contractsrcentryid"))) {
						// Values set straight on the row need the contract grid refresh below to
						// appear.
						row.set("contractcurrwriteoff",amountMap.get(row.getLong("contractsrcentryid")));
						row.set("contractwriteoff",amountMap.get(row.getLong("contractsrcentryid")));
					} else {
						row.set("contractcurrwriteoff",BigDecimal.ZERO);
						row.set("contractwriteoff",BigDecimal.ZERO);

					}

				}
				this.getView().updateView("contractentry");
			}

		}
	}


	/**
	 * Only delegates to the base class; adding a row triggers no recalculation here.
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		String name = e.getEntryProp().getName();
		if("expenseentryentity".equals(name)) {
			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			DynamicObjectCollection contractEntry = dataEntity.getDynamicObjectCollection("contractentry");
			if(!contractEntry.isEmpty()) {
				DynamicObjectCollection expenseEntry = dataEntity.getDynamicObjectCollection("expenseentryentity");
				Map<Long, BigDecimal> amountMap = new HashMap<>();
				for (DynamicObject row : expenseEntry) {
					if(amountMap.get(row.getLong("yrpg_textfield")) == null) {
						amountMap.put(row.getLong("yrpg_textfield"),row.getBigDecimal("expenseamount"));
					} else {
						amountMap.put(row.getLong("yrpg_textfield"),amountMap.get(row.getLong("yrpg_textfield")).add(row.getBigDecimal("expenseamount")));
					}
				}
				// Unlike propertyChanged, values go through the model by row index, and no
				// updateView call follows.
				for (int i = 0; i < contractEntry.size(); i++) {
					DynamicObject row = contractEntry.get(i);
					if(amountMap.containsKey(row.getLong("contractsrcentryid"))) {
						this.getModel().setValue("contractcurrwriteoff", amountMap.get(row.getLong("contractsrcentryid")),i);
						this.getModel().setValue("contractwriteoff", amountMap.get(row.getLong("contractsrcentryid")),i);
					} else {
						this.getModel().setValue("contractcurrwriteoff",BigDecimal.ZERO,i);
						this.getModel().setValue("contractwriteoff",BigDecimal.ZERO,i);
					}
				}
			}

		}
	}
}
