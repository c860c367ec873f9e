/*
 * Refills the bank-account columns of each change-entry row when the yrpg_banksync toolbar item is
 * clicked. registerListener subscribes to the advcontoolbarap1 toolbar so that itemClick receives
 * the click. itemClick walks the changeentry rows and reads each row's payer type. It loads the
 * matching payee, supplier or customer record and writes its account number, account name, bank
 * and currency into the same row through the view model. Rows whose type matches none of the three
 * keys are left untouched, and a supplier or customer with no bank rows stops the pass with a
 * business exception.
 */
package yrpg.fi.em.plugin.form;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * Description: 账户变更申请单插件,类型为表单插件，适用操作、同步给表单的变更商户账号
 */
public class AccountChangeFormPlugin extends AbstractFormPlugin implements Plugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this subscription itemClick is never called for this toolbar's items, including
        // the sync button.
        this.addItemClickListeners("advcontoolbarap1");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (StringUtils.equals("yrpg_banksync", evt.getItemKey())) {
            // Passing true asks for the full data entity, so the changeentry collection read next
            // holds the form's entry rows.
            DynamicObject bill = this.getModel().getDataEntity(true);
            DynamicObjectCollection afterCollections = bill.getDynamicObjectCollection("changeentry");
            for (DynamicObject afterCollection : afterCollections) {
                // indexOf gives the position used as the row argument of every setValue call
                // below; it returns the first row equal to this element.
                int row = afterCollections.indexOf(afterCollection);
                String changepayertype = afterCollection.getString("changepayertype");
                DynamicObject changePayer = null;
                // Payee case: only the four payer fields are selected, and when no record is found
                // (null) the row keeps its current values.
                if ("er_payeer".equals(changepayertype)) {
                    changePayer = afterCollection.getDynamicObject("changepayeer");
                    QFilter payerFilter = new QFilter("id", "=", changePayer.getLong("id"));
                    DynamicObject erPayeer = BusinessDataServiceHelper.loadSingle("er_payeer", "payeraccount,payeraccountname,payerbank,currency", payerFilter.toArray());
                    if (erPayeer != null) {
                        // Values are written through the view model, whose last argument picks the
                        // entry row, so each change lands on the row being processed.
                        this.getView().getModel().setValue("changepayeraccount", erPayeer.getString("payeraccount"), row);
                        this.getView().getModel().setValue("changepayeraccountname", erPayeer.getString("payeraccountname"), row);
                        this.getView().getModel().setValue("changepayerbank", erPayeer.getDynamicObject("payerbank"), row);
                        this.getView().getModel().setValue("changecurrency", erPayeer.getDynamicObject("currency"), row);
                    }
                }
                // The three checks are separate ifs, but a type string can equal only one key, so
                // at most one branch runs for each row.
                if ("bd_supplier".equals(changepayertype)) {
                    changePayer = afterCollection.getDynamicObject("changesupplier");
                    QFilter payerFilter = new QFilter("id", "=", changePayer.getLong("id"));
                    // The id filter and this condition on the supplier's bank-entry default flag
                    // are passed together to loadSingle.
                    QFilter isdefaultFilter = new QFilter("entry_bank.isdefault_bank", "=", true);
                    QFilter[] payerfilters = {payerFilter, isdefaultFilter};
                    DynamicObject erPayeer = BusinessDataServiceHelper.loadSingle("bd_supplier", "entry_bank,entry_bank.bankaccount,entry_bank.accountname,entry_bank.bank,entry_bank.currency", payerfilters);
                    if (erPayeer != null) {
                        DynamicObjectCollection entryBank = erPayeer.getDynamicObjectCollection("entry_bank");
                        // Reached when the supplier record was found but carries no bank rows;
                        // throwing ends the click handling, so the rows after this one are not
                        // processed.
                        if (entryBank == null || entryBank.size() == 0) {
                            throw new KDBizException("该供应商未维护银行信息!");
                        }
                        // The first bank row of the loaded supplier supplies all four values; with
                        // bank rows [A, B], only A is copied.
                        DynamicObject bank = entryBank.get(0);
                        this.getView().getModel().setValue("changepayeraccount", bank.getString("bankaccount"), row);
                        this.getView().getModel().setValue("changepayeraccountname", bank.getString("accountname"), row);
                        this.getView().getModel().setValue("changepayerbank", bank.getDynamicObject("bank"), row);
                        this.getView().getModel().setValue("changecurrency", bank.getDynamicObject("currency"), row);
                    }
                }
                // Customer case follows the supplier case, with the same default-bank filter and
                // its own error message, but it selects only the entry_bank subfields.
                if ("bd_customer".equals(changepayertype)) {
                    changePayer = afterCollection.getDynamicObject("changecustomer");
                    QFilter payerFilter = new QFilter("id", "=", changePayer.getLong("id"));
                    QFilter isdefaultFilter = new QFilter("entry_bank.isdefault_bank", "=", true);
                    QFilter[] payerfilters = {payerFilter, isdefaultFilter};
                    DynamicObject erPayeer = BusinessDataServiceHelper.loadSingle("bd_customer", "entry_bank.bankaccount,entry_bank.accountname,entry_bank.bank,entry_bank.currency", payerfilters);
                    if (erPayeer != null) {
                        DynamicObjectCollection entryBank = erPayeer.getDynamicObjectCollection("entry_bank");
                        if (entryBank == null || entryBank.size() == 0) {
                            throw new KDBizException("该客户未维护银行信息!");
                        }
                        DynamicObject bank = entryBank.get(0);
                        this.getView().getModel().setValue("changepayeraccount", bank.getString("bankaccount"), row);
                        this.getView().getModel().setValue("changepayeraccountname", bank.getString("accountname"), row);
                        this.getView().getModel().setValue("changepayerbank", bank.getDynamicObject("bank"), row);
                        this.getView().getModel().setValue("changecurrency", bank.getDynamicObject("currency"), row);
                    }
                }
            }
        }
    }
}
