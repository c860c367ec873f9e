/*
 * Before the operation's transaction, fills each account-entry row's yrpg_customnum with the
 * number of a customer. The customer is found by matching its yrpg_number to the number of the
 * payer object nested inside the row's payer field.
 */
package yrpg.fi.em.plugin.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * @description 借款单付款方赋值付款方编码
 */

public class LoanPayerOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The payer field and the target number field are loaded so the rows can be read and
        // written.
        e.getFieldKeys().add("accountentry.payer");
        e.getFieldKeys().add("accountentry.yrpg_customnum");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // The value is set on the data entities before the transaction starts, so the later stages
        // of the operation see it.
        for (DynamicObject dataEntity : e.getDataEntities()) {
            DynamicObjectCollection accountEntry = dataEntity.getDynamicObjectCollection("accountentry");
            for (DynamicObject row : accountEntry) {
                DynamicObject payer = row.getDynamicObject("payer");
                // Both levels of payer are checked for null; a row missing either is skipped and
                // keeps its current yrpg_customnum.
                if (payer != null && payer.getDynamicObject("payer") != null) {
                    String number = payer.getDynamicObject("payer").getString("number");
                    // One customer lookup is made per row, so a bill with several rows makes
                    // several queries.
                    DynamicObject customer = BusinessDataServiceHelper.loadSingle("bd_customer", new QFilter[]{
                            new QFilter("yrpg_number", "=", number)
                    });
                    // If no customer matches, the row's yrpg_customnum is left unchanged rather
                    // than cleared.
                    if (customer != null) {
                        String cusNum = customer.getString("number");
                        row.set("yrpg_customnum", cusNum);
                    }
                }
            }
        }
    }
}
