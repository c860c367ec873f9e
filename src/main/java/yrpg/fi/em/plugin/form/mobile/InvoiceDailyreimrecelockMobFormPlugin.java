/*
 * After the mobile form's data is bound, locks the receivable original-currency amount in the
 * first row of the account card entry whenever the header invoice number field is not empty.
 */
package yrpg.fi.em.plugin.form.mobile;

import java.util.EventObject;

import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.sdk.plugin.Plugin;

/**
 * @Description: 发票日常报销
 **/
public class InvoiceDailyreimrecelockMobFormPlugin extends AbstractMobFormPlugin implements Plugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        String yrpgInvoiceno = (String) this.getModel().getValue("yrpg_invoiceno");
        if (!yrpgInvoiceno.equals("")) {
            CardEntry cardEntry = (CardEntry) this.getControl("accountentry");
            cardEntry.setChildEnable(false,  0, new String[]{"orireceiveamount"});
        }
    }
}
