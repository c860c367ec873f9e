/*
 * Drives the deduction plugins through the standin host. Each test builds a reimbursement bill in
 * the standin Store, links invoice rows to expense rows, runs an audit or submit operation with
 * one plugin registered, and then reads back flattened rim_invoice records and bill fields as
 * strings. reset seeds the two invoice types that invoice() refers to by number. rule() must run
 * after daily(), because it takes the first stored cost center. The submit scenario is shared by
 * the regular and backup submit plugins, so both are held to the same expectations.
 */
package yrpg.fi.em.plugin.operate.trip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static standin.Store.row;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.exception.KDBizException;
import standin.Host;
import standin.Operations;
import standin.Store;

class TripReiNondedAuditOpPluginTest {

    /**
     * Invoice type records are looked up by their number strings: special is number 2 and flagged
     * special, plain is number 1 and not flagged.
     */
    private DynamicObject special;
    private DynamicObject plain;

    @BeforeEach
    void reset() {
        Host.reset();
        special = Store.add("er_invoicetype", "number", "2", "isspecialinvoice", true);
        plain = Store.add("er_invoicetype", "number", "1", "isspecialinvoice", false);
    }

    /**
     * Saves the bill first, then clears earlier registrations so only the given plugin handles the
     * operation, and runs it on the copy loaded back by primary key rather than on the passed
     * object.
     */
    private static void run(String entity, String op, Class<? extends AbstractOperationServicePlugIn> plugin, DynamicObject bill) {
        Store.save(bill);
        Operations.clear();
        Operations.register(entity, op, plugin);
        Operations.execute(op, entity, new DynamicObject[]{Store.load(entity, bill.getPkValue())}, null);
    }

    private void invoice(DynamicObject bill, DynamicObject expense, String no, DynamicObject type) {
        // The invoice row stores the type by its number string, is marked mapped with ismapexpense
        // "1", and carries 6 of tax with offset on; its tax code text contains the name that
        // rule() registers as a tax class code.
        DynamicObject row = row(bill, "invoiceentry", "invoiceno", no, "invoicetype", type.getString("number"), "ismapexpense", "1",
                "invoicealltaxcode", "住宿服务，餐饮服务", "offset_invoice", true, "offsetamount", 6, "taxamount_invoice", 6);
        // Saved before the mapping row is added so the invoice row has a primary key to reference;
        // the mapping row itself is persisted only by a later save, such as the one in run.
        Store.save(bill);
        row(bill, "invoiceandexpense", "expenseentryid", expense.getPkValue(), "invoiceentryid", row.getPkValue());
        // The matching rim_invoice starts fully deductible: both flags are 1, effective tax is 6
        // and there is no transfer-out, so each test's expectation shows exactly what the plugin
        // changed.
        Store.add("rim_invoice", "invoice_no", no, "invoice_type", type, "total_tax_amount", 6, "deduction_flag", "1",
                "effective_tax_amount", 6, "yrpg_deduction_flag", "1");
    }

    private static List<String> rim() {
        // Flattens each rim_invoice to no|deduction_flag|effective
        // tax|yrpg_deduction_flag|yrpg_transferoutnonded; for example, "F1|0|0|0|6" means the 6 of
        // tax moved out of deduction.
        return Store.stored("rim_invoice").stream().map(r -> r.getString("invoice_no") + "|" + r.getString("deduction_flag") + "|"
                + r.getBigDecimal("effective_tax_amount").intValue() + "|" + r.getString("yrpg_deduction_flag") + "|"
                + r.getBigDecimal("yrpg_transferoutnonded").intValue()).collect(Collectors.toList());
    }

    @Test
    void auditWritesEachTripRowsDeductionToItsInvoices() {
        DynamicObject bill = Store.newObject("er_tripreimbursebill");
        DynamicObject trip = row(bill, "tripentry");
        // Two child rows of one trip row, one marked non-deductible and one deductible, each
        // mapped to its own special invoice.
        DynamicObject nonded = row(trip, "entryentity", "yrpg_nooffset", true, "offset", false);
        DynamicObject ded = row(trip, "entryentity", "yrpg_nooffset", false, "offset", true);
        Store.save(bill);
        invoice(bill, nonded, "F1", special);
        invoice(bill, ded, "F2", special);
        run("er_tripreimbursebill", "audit", TripReiNondedAuditOpPlugin.class, bill);
        // F1, on the non-deductible row, loses both flags and its effective tax and gets 6
        // transferred out; F2 is left as created.
        assertEquals(Arrays.asList("F1|0|0|0|6", "F2|1|6|1|0"), rim());
    }

    @Test
    void auditOfACheckingPayWritesOnlyTheNonDeductionFlag() {
        DynamicObject bill = Store.newObject("er_checkingpaybill");
        DynamicObject nonded = row(bill, "entryentity", "yrpg_nooffset", true);
        Store.save(bill);
        invoice(bill, nonded, "F1", plain);
        run("er_checkingpaybill", "audit", TripReiNondedAuditOpPlugin.class, bill);
        // A non-special invoice on a non-deductible checking-pay row only clears
        // yrpg_deduction_flag: deduction_flag and effective tax stay at 1 and 6, and nothing is
        // transferred out.
        assertEquals(Arrays.asList("F1|1|6|0|0"), rim());
    }

    /**
     * Builds a daily bill whose one expense row uses cost center CC01 and has offset on with 6 of
     * deductible tax, mapped to special invoice F1; invoiceMapped overwrites the invoice row's
     * ismapexpense after mapping and is persisted only when run saves the bill.
     */
    private DynamicObject daily(String invoiceMapped) {
        DynamicObject org = Store.add("bos_org", "number", "C01");
        DynamicObject bill = Store.newObject("er_dailyreimbursebill");
        bill.set("company", org);
        bill.set("costcompany", org);
        DynamicObject expense = row(bill, "expenseentryentity", "std_entrycostcenter", Store.add("bos_costcenter", "number", "CC01"),
                "expenseitem", Store.add("er_expenseitemedit", "number", "E01"), "invoiceno_entry", "F1", "offset", true,
                "deductibletax", 6, "taxamount", 6);
        Store.save(bill);
        invoice(bill, expense, "F1", special);
        bill.getDynamicObjectCollection("invoiceentry").get(0).set("ismapexpense", invoiceMapped);
        return bill;
    }

    /**
     * Saves a recognition rule that matches daily(): special invoices, the cost center daily()
     * stored first, and a tax class code whose name occurs in the invoice's tax code text;
     * yrpg_isded false makes it a non-deduction rule.
     */
    private DynamicObject rule() {
        DynamicObject rule = Store.newObject("yrpg_deductionrecognitio");
        rule.set("yrpg_billtype", " ");
        rule.set("yrpg_company", "1");
        rule.set("yrpg_isspecial", true);
        rule.set("yrpg_isded", false);
        rule.set("yrpg_nooffset", true);
        row(rule, "yrpg_costcenters", "fbasedataid", Store.stored("bos_costcenter").get(0));
        row(rule, "yrpg_invoicealltax", "fbasedataid", Store.add("er_taxclasscode", "name", "住宿服务"));
        return Store.save(rule);
    }

    /**
     * Reads the first stored daily bill as expense offset|deductibletax|yrpg_nooffset|invoice
     * offset_invoice|offsetamount.
     */
    private static String bill() {
        DynamicObject bill = Store.stored("er_dailyreimbursebill").get(0);
        DynamicObject e = bill.getDynamicObjectCollection("expenseentryentity").get(0);
        DynamicObject i = bill.getDynamicObjectCollection("invoiceentry").get(0);
        return e.getBoolean("offset") + "|" + e.getBigDecimal("deductibletax").intValue() + "|" + e.getBoolean("yrpg_nooffset") + "|"
                + i.getBoolean("offset_invoice") + "|" + i.getBigDecimal("offsetamount").intValue();
    }

    /**
     * The first submit applies the rule: offsets go off, deductible tax drops from 6 to 0, and F1
     * transfers 6 out. Deleting the rule and resubmitting restores the 6 and the offsets and
     * clears the transfer. With yrpg_isded switched to true, a resubmit sets only yrpg_nooffset
     * and leaves the amounts and rim_invoice untouched.
     */
    private void nondeductionRulesApplyAndAreUndoneOnResubmit(Class<? extends AbstractOperationServicePlugIn> plugin) {
        DynamicObject bill = daily("1");
        DynamicObject rule = rule();
        run("er_dailyreimbursebill", "submit", plugin, bill);
        assertEquals("false|0|true|false|0", bill());
        assertEquals(Arrays.asList("F1|1|6|0|6"), rim());
        Store.delete("yrpg_deductionrecognitio", rule.getPkValue());
        // run saves whatever bill it is given, so each resubmit passes a freshly loaded bill
        // rather than the object built before the first submit.
        run("er_dailyreimbursebill", "submit", plugin, Store.load("er_dailyreimbursebill", bill.getPkValue()));
        assertEquals("true|6|false|true|6", bill());
        assertEquals(Arrays.asList("F1|1|6|1|0"), rim());
        rule.set("yrpg_isded", true);
        Store.save(rule);
        run("er_dailyreimbursebill", "submit", plugin, Store.load("er_dailyreimbursebill", bill.getPkValue()));
        assertEquals("true|6|true|true|6", bill());
        assertEquals(Arrays.asList("F1|1|6|1|0"), rim());
    }

    @Test
    void submitAppliesTheNonDeductionRulesAndRestoresTheOriginalsOnResubmit() {
        nondeductionRulesApplyAndAreUndoneOnResubmit(TripReiNondedSubmitOpPlugin.class);
    }

    @Test
    void backupSubmitAppliesTheNonDeductionRulesAndRestoresTheOriginalsOnResubmit() {
        nondeductionRulesApplyAndAreUndoneOnResubmit(TripReiNondedSubmitBakOpPlugin.class);
    }

    @Test
    void submitRefusesInvoicesNotMappedToAnExpenseRow() {
        // daily("0") leaves the invoice row unmapped, and the submit plugin refuses with a
        // KDBizException whose message is checked word for word.
        assertEquals("发票明细未关联费用明细行,不允许提交！", assertThrows(KDBizException.class,
                () -> run("er_dailyreimbursebill", "submit", TripReiNondedSubmitOpPlugin.class, daily("0"))).getMessage());
    }
}
