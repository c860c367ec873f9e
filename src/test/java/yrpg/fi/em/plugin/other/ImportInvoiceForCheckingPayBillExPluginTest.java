/*
 * Checks the invoice-import extensions of four expense bills: importing opens the invoice
 * selection form, and the selected invoice returns as a new entry row. importInvoices builds a
 * bill with two invoice rows and clicks both import items on the given toolbar. It answers the
 * first shown form's close callback with one invoice. It then joins the shown-form count, form id,
 * serialNos parameter, close action id and the new row's invoice number with ':'.
 */
package yrpg.fi.em.plugin.other;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Toolbar;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.FormView;
import standin.Forms;
import standin.Host;

class ImportInvoiceForCheckingPayBillExPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @SuppressWarnings("unchecked")
    private static String importInvoices(String entity, String toolbar, Class<?> plugin) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        // The two prefilled rows supply the serial numbers expected in serialNos and push the
        // returned invoice to index 2.
        bill.getDynamicObjectCollection("invoiceentry").addNew().set("serialno", "S1");
        bill.getDynamicObjectCollection("invoiceentry").addNew().set("serialno", "S2");
        FormView view = Forms.bill(entity).plugin((Class<? extends AbstractFormPlugin>) plugin).control(toolbar, Toolbar.class)
                .entry("invoiceentry", "serialno", "invoiceno").open(bill);
        // Both items are clicked, and the expected count of 1 shows that the two clicks and the
        // callback open one form between them.
        view.itemClick(toolbar, "importinvoice");
        view.itemClick(toolbar, "yrpg_importattach");
        FormShowParameter shown = view.shownForms().get(0);
        // The callback returns one selected row carrying invoiceno FP01; it must be added after S1
        // and S2.
        view.closedCallBack(shown.getCloseCallBack().getActionId(), Collections.singletonList(Collections.singletonMap("invoiceno", "FP01")));
        return view.shownForms().size() + ":" + shown.getFormId() + ":" + shown.getCustomParam("serialNos") + ":"
                + shown.getCloseCallBack().getActionId() + ":" + view.getModel().getEntryEntity("invoiceentry").get(2).getString("invoiceno");
    }

    @Test
    void checkingPayBillImportOpensTheInvoiceSelectionFromItsOwnToolbar() {
        // The checking-pay bill works from toolbar advcontoolbarap22 and leaves serialNos empty,
        // which is why the third field is blank.
        assertEquals("1:er_invoice_select::yrpg_importattach:FP01",
                importInvoices("er_checkingpaybill", "advcontoolbarap22", ImportInvoiceForCheckingPayBillExPlugin.class));
    }

    @ParameterizedTest
    @ValueSource(strings = {"er_dailyreimbursebill:yrpg.fi.em.plugin.other.ImportInvoiceForDailyReimPCExPlugin",
            "er_publicreimbursebill:yrpg.fi.em.plugin.other.ImportInvoiceForPubReimPCExPlugin",
            "er_tripreimbursebill:yrpg.fi.em.plugin.other.ImportInvoiceForTripReimPCExPlugin"})
    void reimbursementImportOpensTheSelectionWithTheBillsInvoices(String bill) throws Exception {
        // Each value is "entity:class"; the class name is loaded with Class.forName and cast to a
        // form plugin inside importInvoices.
        String[] parts = bill.split(":");
        // The reimbursement plugins pass the bill's existing serial numbers comma-joined, here
        // "S1,S2".
        assertEquals("1:er_invoice_select:S1,S2:yrpg_importattach:FP01", importInvoices(parts[0], "tbmain", Class.forName(parts[1])));
    }
}
