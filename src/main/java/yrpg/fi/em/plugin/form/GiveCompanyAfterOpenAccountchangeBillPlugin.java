/*
 * Fills an empty company on the bill after its data is bound, taking it from the source bill
 * referenced by the first originalentry row. A company that is already set is never overwritten,
 * and with no entry rows nothing happens.
 */
package yrpg.fi.em.plugin.form;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

//开户变更单公司为空时，从原始单据分录首行对应的源单上带出公司

public class GiveCompanyAfterOpenAccountchangeBillPlugin extends AbstractBillPlugIn implements Plugin  {
    @Override
    public void afterBindData(EventObject e) {

        super.afterBindData(e);
        Object company = this.getModel().getValue("company");
        if (company == null) {
                DynamicObject emacBankchangebill = this.getModel().getDataEntity(true);
                   DynamicObjectCollection  originalentrys = emacBankchangebill.getDynamicObjectCollection("originalentry");
                if (originalentrys.size()>0){
                    long sourcebillid = originalentrys.get(0).getLong("sourcebillid");
                    String sourcebilltype = originalentrys.get(0).getString("sourcebilltype");
                    // The source bill is loaded by the id and bill type stored on that first row,
                    // with only id and company fetched; any later rows are ignored.
                    DynamicObject repaymentBill = BusinessDataServiceHelper.loadSingle(sourcebillid, sourcebilltype, "id,company");
                    DynamicObject company1 = repaymentBill.getDynamicObject("company");
                    this.getModel().setValue("company",company1);
                }
        }
    }
}
