/*
 * Tests the public reimbursement plugin that reacts to invoice rows whose goods name is one of the
 * configured service names. For such rows it shows the VAT column and keeps one withholding payee
 * row in accountentry, linked by invoice number. reset stores the em app parameters for goods
 * names and the remark marker, plus supplier 114247, whose default bank account is the payee the
 * generated row is expected to copy. The tests drive field edits and row deletion through FormView
 * and read back visibility, enablement and payee-row values.
 */
package yrpg.fi.em.plugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import standin.FormView;
import standin.Forms;
import standin.Host;
import standin.Store;

class InvoiceReimbursementBillPluginTest {

    /**
     * Bank referenced by the supplier's default account; the generated payee row's payerbank must
     * be this same record.
     */
    private DynamicObject bank;

    @BeforeEach
    void reset() {
        Host.reset();
        SystemParamServiceHelper.setAppCustomParameter("em", "invoicegoodsname", "劳务费；咨询费");
        SystemParamServiceHelper.setAppCustomParameter("em", "remark_invoice", "代开");
        bank = Store.add("bd_bebank", "number", "B1");
        DynamicObject supplier = Store.newObject("bd_supplier");
        supplier.set("number", "114247");
        DynamicObject acc = supplier.getDynamicObjectCollection("entry_bank").addNew();
        acc.set("isdefault_bank", true);
        acc.set("accountname", "税务局");
        acc.set("bankaccount", "6222");
        acc.set("bank", bank);
        Store.save(supplier);
    }

    /**
     * Adds one invoiceentry row with the tax-office remark and zero other taxes; amount is the
     * pre-tax figure the received amount is computed from.
     */
    private static DynamicObject invoice(DynamicObject bill, String no, String goods, String type, int amount) {
        DynamicObject row = bill.getDynamicObjectCollection("invoiceentry").addNew();
        row.set("invoiceno", no);
        row.set("remark_invoice", "税务局代开");
        row.set("invoicegoodsname", goods);
        row.set("yrpg_proxytaxtype", type);
        row.set("invoicenotaxamount", new BigDecimal(amount));
        row.set("yrpg_othertaxes", BigDecimal.ZERO);
        return row;
    }

    /**
     * Declares invoiceentry with yrpg_vat and accountentry with the payee fields, so the view can
     * report on those fields.
     */
    private static Forms form() {
        return Forms.bill("er_publicreimbursebill").entry("invoiceentry", "yrpg_vat").entry("accountentry", "yrpg_invoiceno",
                "orireceiveamount", "receiveamount", "supplier", "payername", "payeraccount", "yrpg_payeraccount", "payerbank")
                .plugin(InvoiceReimbursementBillPlugin.class);
    }

    /**
     * Reads a payee row's orireceiveamount as a double so it compares with the double literals; a
     * null cell would throw here.
     */
    private static double received(FormView view, int row) {
        return ((BigDecimal) view.getModel().getValue("orireceiveamount", row)).doubleValue();
    }

    @Test
    void aServiceInvoiceIssuedByTheTaxOfficeAddsAWithholdingPayeeRow() {
        DynamicObject bill = Store.newObject("er_publicreimbursebill");
        invoice(bill, "N1", "办公用品", "居民个人", 5000);
        FormView view = form().open(bill);
        assertFalse(view.isVisible("yrpg_vat"));
        view.setValue("invoicegoodsname", "劳务费", 0);
        assertTrue(view.isVisible("yrpg_vat") && view.isEnabled("yrpg_othertaxes", 0));
        assertEquals("N1", view.getModel().getValue("yrpg_invoiceno", 0));
        assertEquals(800.0, received(view, 0));
        assertEquals("税务局", view.getModel().getValue("payername", 0));
        assertEquals(bank.getPkValue(), ((DynamicObject) view.getModel().getValue("payerbank", 0)).getPkValue());
        assertFalse(view.isEnabled("supplier", 0));
        view.setValue("yrpg_proxytaxtype", "非居民个人", 0);
        assertEquals(190.0, received(view, 0));
    }

    @Test
    void withheldTaxFollowsTheResidentAndNonResidentBrackets() {
        DynamicObject bill = Store.newObject("er_publicreimbursebill");
        DynamicObject inv = invoice(bill, "N1", "劳务费", "居民个人", 0);
        // Payee row already linked to N1, so each recalculation updates row 0 instead of adding a
        // row.
        bill.getDynamicObjectCollection("accountentry").addNew().set("yrpg_invoiceno", "N1");
        FormView view = form().open(bill);
        int[][] cases = {{600, 0, 0}, {2000, 100, 220}, {30000, 0, 5200}, {80000, 0, 18600}, {5000, 4000, 0}};
        for (int[] c : cases) {
            // The amount is written straight onto the row object, not through the view; setting
            // yrpg_vat last is the step whose result the assertion reads.
            inv.set("invoicenotaxamount", new BigDecimal(c[0]));
            view.setValue("yrpg_othertaxes", new BigDecimal(c[1]), 0);
            view.setValue("yrpg_vat", c[0], 0);
            assertEquals(c[2], received(view, 0), "居民 " + c[0]);
        }
        // Switches the same invoice row to non-resident before the second table.
        view.setValue("yrpg_proxytaxtype", "非居民个人", 0);
        int[][] nonResident = {{5000, 4000, 0}, {3750, 0, 90}, {10000, 0, 590}, {20000, 0, 1790},
            {40000, 0, 5340}, {60000, 0, 9990}, {100000, 0, 20840}, {150000, 0, 38840}};
        for (int[] c : nonResident) {
            inv.set("invoicenotaxamount", new BigDecimal(c[0]));
            view.setValue("yrpg_othertaxes", new BigDecimal(c[1]), 0);
            view.setValue("yrpg_vat", c[0], 0);
            assertEquals(c[2], received(view, 0), "非居民 " + c[0]);
        }
    }

    @Test
    void openingLocksNonTaxInvoiceRowsAndDeletingTheTaxInvoiceRemovesItsPayeeRow() {
        DynamicObject bill = Store.newObject("er_publicreimbursebill");
        invoice(bill, "N1", "劳务费", "居民个人", 5000);
        invoice(bill, "N2", "办公用品", "居民个人", 5000);
        bill.getDynamicObjectCollection("accountentry").addNew().set("yrpg_invoiceno", "");
        bill.getDynamicObjectCollection("accountentry").addNew().set("yrpg_invoiceno", "N1");
        FormView view = form().open(Store.save(bill));
        assertTrue(view.isVisible("yrpg_vat") && view.isEnabled("yrpg_vat", 0));
        assertFalse(view.isEnabled("yrpg_vat", 1));
        assertTrue(view.isEnabled("payername", 0));
        assertFalse(view.isEnabled("payername", 1));
        view.deleteRows("invoiceentry", 0);
        assertFalse(view.isVisible("yrpg_vat"));
        assertEquals(1, view.getModel().getEntryRowCount("accountentry"));
        assertEquals("", view.getModel().getValue("yrpg_invoiceno", 0));
    }

    @Test
    void editingATaxInvoiceRowAgainKeepsOnePayeeRow() {
        DynamicObject bill = Store.newObject("er_publicreimbursebill");
        invoice(bill, "N1", "办公用品", "居民个人", 5000);
        FormView view = form().open(bill);
        view.setValue("invoicegoodsname", "劳务费", 0);
        view.setValue("invoiceno", "N2", 0);
        assertEquals(1, view.getModel().getEntryRowCount("accountentry"));
        assertEquals("N2", view.getModel().getValue("yrpg_invoiceno", 0));
    }
}
