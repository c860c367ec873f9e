/*
 * Operation plugin that asks for the bill number and four invoice entry fields to be loaded for
 * the operation, then registers an invoice validator to check that data.
 */
package yrpg.fi.em.plugin.operate;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.sdk.plugin.Plugin;

public class InvoiceIncomeTaxOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Each key listed here is requested for the loaded bills, so the validator can read these
        // fields.
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("invoiceentry.remark_invoice");
        e.getFieldKeys().add("invoiceentry.invoicegoodsname");
        e.getFieldKeys().add("invoiceentry.yrpg_vat");
        e.getFieldKeys().add("invoiceentry.yrpg_othertaxes");
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new InvoiceIncomeTaxVaildator());
    }
}
