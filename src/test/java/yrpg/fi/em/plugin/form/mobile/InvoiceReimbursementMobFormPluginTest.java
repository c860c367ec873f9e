/*
 * Checks InvoiceReimbursementMobFormPlugin on the mobile daily reimbursement bill. When an
 * invoice's goods name or remark matches the em app parameters, the plugin shows tax fields on
 * that invoice card and adds a locked payment row. The row goes to supplier 114247's default bank
 * account for the withheld income tax. Setup stores the parameters, with values separated by "；",
 * and that supplier. open registers the invoice card entry and the account-entry fields the plugin
 * fills. accounts turns the payments into "invoiceno:amount" strings.
 */
package yrpg.fi.em.plugin.form.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import standin.FormView;
import standin.Forms;
import standin.Host;
import standin.Store;

class InvoiceReimbursementMobFormPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
        SystemParamServiceHelper.setAppCustomParameter("em", "invoicegoodsname", "劳务费；讲课费");
        SystemParamServiceHelper.setAppCustomParameter("em", "remark_invoice", "代开；个人所得税");
        DynamicObject bank = Store.add("bd_bebank", "number", "B1");
        DynamicObject supplier = Store.newObject("bd_supplier");
        supplier.set("number", "114247");
        DynamicObject account = supplier.getDynamicObjectCollection("entry_bank").addNew();
        account.set("isdefault_bank", true);
        account.set("bankaccount", "6222");
        account.set("accountname", "泰州税务");
        account.set("bank", bank);
        Store.save(supplier);
    }

    /**
     * Each invoice starts with zero other taxes, and the tax type passed in decides resident or
     * non-resident brackets.
     */
    private static DynamicObject invoice(DynamicObject bill, String no, String goods, String amount, String type) {
        DynamicObject row = bill.getDynamicObjectCollection("invoiceentry").addNew();
        row.set("invoiceno", no);
        row.set("remark_invoice", "税务局代开");
        row.set("invoicegoodsname", goods);
        row.set("invoicenotaxamount", new BigDecimal(amount));
        row.set("yrpg_othertaxes", BigDecimal.ZERO);
        row.set("yrpg_proxytaxtype", type);
        return row;
    }

    private static FormView open(DynamicObject bill) {
        return Forms.mobileBill("er_dailyreimbursebill").control("invoiceentry", CardEntry.class)
                .entry("accountentry", "yrpg_invoiceno", "orireceiveamount", "receiveamount", "supplier", "payername", "payeraccount",
                        "yrpg_payeraccount", "payerbank")
                .plugin(InvoiceReimbursementMobFormPlugin.class).open(bill);
    }

    /**
     * stripTrailingZeros and toPlainString turn amounts such as 780.00 into "780", whatever scale
     * the plugin uses.
     */
    private static List<String> accounts(FormView view) {
        return view.getModel().getEntryEntity("accountentry").stream()
                .map(r -> r.getString("yrpg_invoiceno") + ":" + r.getBigDecimal("orireceiveamount").stripTrailingZeros().toPlainString())
                .collect(Collectors.toList());
    }

    @Test
    void withheldTaxInvoiceAddsAPaymentToTheTaxSupplier() {
        DynamicObject bill = Store.newObject("er_dailyreimbursebill");
        // The goods name starts empty, so no tax fields show until a matching name is set.
        invoice(bill, "F1", "", "5000", "居民个人").set("yrpg_othertaxes", new BigDecimal("100"));
        FormView view = open(bill);
        assertFalse(view.<CardEntry>getControl("invoiceentry").isChildVisible("yrpg_vat", 0));
        view.setValue("invoicegoodsname", "劳务费", 0);
        assertTrue(view.<CardEntry>getControl("invoiceentry").isChildVisible("yrpg_vat", 0));
        // 5000 resident: 5000 × 0.8 = 4000, less the 100 other taxes = 3900, × 20% = 780.
        assertEquals(Arrays.asList("F1:780"), accounts(view));
        DynamicObject account = view.getModel().getEntryRowEntity("accountentry", 0);
        // supplier, payee name, both account fields, bank and receive amount all come from the
        // default bank row saved in setup.
        assertEquals(Arrays.asList("114247", "泰州税务", "6222", "6222", "B1", "780"), Arrays.asList(
                account.getDynamicObject("supplier").getString("number"), account.get("payername"), account.get("payeraccount"),
                account.get("yrpg_payeraccount"), account.getDynamicObject("payerbank").getString("number"), account.getBigDecimal("receiveamount").stripTrailingZeros().toPlainString()));
        assertFalse(view.isEnabled("orireceiveamount", 0));
        // Switching to non-resident gives 3900 × 10% − 210 = 180, replacing the old row rather
        // than adding one.
        view.setValue("yrpg_proxytaxtype", "非居民个人", 0);
        assertEquals(Arrays.asList("F1:180"), accounts(view));
    }

    @Test
    void openingShowsTaxFieldsOnMatchingCardsAndLocksGeneratedPayments() {
        DynamicObject bill = Store.newObject("er_dailyreimbursebill");
        invoice(bill, "F1", "劳务费", "5000", "居民个人");
        invoice(bill, "F2", "办公用品", "5000", "居民个人");
        // A payment with a blank invoice number is the user's own row and stays editable. The row
        // tied to F1 is locked on opening.
        bill.getDynamicObjectCollection("accountentry").addNew().set("yrpg_invoiceno", "");
        bill.getDynamicObjectCollection("accountentry").addNew().set("yrpg_invoiceno", "F1");
        FormView view = open(bill);
        CardEntry cards = view.getControl("invoiceentry");
        assertEquals(Arrays.asList(true, false), Arrays.asList(cards.isChildVisible("yrpg_proxytaxtype", 0), cards.isChildVisible("yrpg_proxytaxtype", 1)));
        assertEquals(Arrays.asList(true, false), Arrays.asList(view.isEnabled("orireceiveamount", 0), view.isEnabled("orireceiveamount", 1)));
    }

    @Test
    void deletingAnInvoiceRebuildsTheGeneratedPaymentsOfTheRest() {
        DynamicObject bill = Store.newObject("er_dailyreimbursebill");
        invoice(bill, "F1", "劳务费", "5000", "居民个人");
        invoice(bill, "F2", "讲课费", "1000", "居民个人");
        DynamicObject own = bill.getDynamicObjectCollection("accountentry").addNew();
        own.set("yrpg_invoiceno", "");
        own.set("orireceiveamount", BigDecimal.ONE);
        FormView view = open(bill);
        // A matching remark triggers the tax row just as a goods name does. Payments are listed
        // after the user's row in invoice order, and 1000 resident gives (1000 − 800) × 20% = 40.
        view.setValue("remark_invoice", "个人所得税", 0);
        view.setValue("remark_invoice", "个人所得税", 1);
        assertEquals(Arrays.asList(":1", "F1:800", "F2:40"), accounts(view));
        // Deleting F1 drops its payment and keeps both the user's row and F2's.
        view.deleteRows("invoiceentry", 0);
        assertEquals(Arrays.asList(":1", "F2:40"), accounts(view));
    }

    @Test
    void withheldIncomeTaxFollowsTheResidentAndNonResidentBrackets() {
        // The cases trace the brackets. For residents: 800 − 800 = 0; (3000 − 800) × 20% = 440;
        // 24000 × 30% − 2000 = 5200; 80000 × 40% − 7000 = 25000. For non-residents, 0.8 × amount
        // at monthly rates: 2400 × 3% = 72; 16000 × 20% − 1410 = 1790; 32000 × 25% − 2660 = 5340;
        // 48000 × 30% − 4410 = 9990; 72000 × 35% − 7160 = 18040; 160000 × 45% − 15160 = 56840.
        String[][] cases = {{"800", "居民个人", "0"}, {"3000", "居民个人", "440"}, {"30000", "居民个人", "5200"},
            {"100000", "居民个人", "25000"}, {"3000", "非居民个人", "72"}, {"20000", "非居民个人", "1790"},
            {"40000", "非居民个人", "5340"}, {"60000", "非居民个人", "9990"}, {"90000", "非居民个人", "18040"},
            {"200000", "非居民个人", "56840"}};
        for (String[] c : cases) {
            DynamicObject bill = Store.newObject("er_dailyreimbursebill");
            invoice(bill, "F1", "", c[0], c[1]);
            FormView view = open(bill);
            view.setValue("invoicegoodsname", "讲课费", 0);
            assertEquals(Arrays.asList("F1:" + c[2]), accounts(view), c[0] + c[1]);
        }
    }
}
