/*
 * Tests the plugins that link a daily reimbursement bill's expense rows to its invoices, run on
 * save, submit, audit and tax recalculation. Recorder is registered on yrpg_pushriminvoice and,
 * apart from save tests, on save; it logs each run as opKey:billno into DONE and cancels with
 * refusal when one is set. This lets a test see which follow-up operations the plugin runs and how
 * it reports their failure. bill builds two meal rows sharing invoice INV1 with tax 40, deductjud
 * adds deductibility rules, and saved renders the stored rows for comparison.
 */
package yrpg.fi.em.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.Store.row;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import standin.Host;
import standin.Operations;
import standin.Store;

class CheckInvoiceentryAboutExpenseBeforeSaveBillOpPluginTest {

    private static final String BILL = "er_dailyreimbursebill";
    /**
     * Recorder is registered by class, so it reaches test state only through these statics; reset
     * clears them before each test.
     */
    private static final List<String> DONE = new ArrayList<>();
    private static String refusal;
    private DynamicObject org;
    private DynamicObject meal;
    private DynamicObject office;

    @Test
    void saveSpreadsTheTaxByTheAmountsAsEdited() {
        // The second row's amount is edited from 300 to 100 before saving, so the tax of 40 splits
        // 100:100 into 20 and 20, and each price is 100 − 20 = 80.
        DynamicObject bill = bill(true, "0");
        bill.getDynamicObjectCollection("expenseentryentity").get(1).set("expeapproveamount", new BigDecimal("100"));
        run(CheckInvoiceentryAboutExpenseBeforeSaveBillOpPlugin.class, "save", bill);
        assertEquals("20/20/80 20/20/80 INV1:true/true/40/40", saved(bill));
    }

    public static class Recorder extends AbstractOperationServicePlugIn {
        @Override
        public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
            // The run is still logged after cancelling, so DONE shows an attempted call even when
            // it is refused.
            if (refusal != null) {
                e.setCancel(true);
                e.setCancelMessage(refusal);
            }
            for (DynamicObject b : e.getDataEntities()) {
                DONE.add(getOpKey() + ":" + b.getString("billno"));
            }
        }
    }

    @BeforeEach
    void reset() {
        Host.reset();
        DONE.clear();
        refusal = null;
        org = Store.add("bos_org", "number", "YZJ01");
        meal = Store.add("er_expenseitemedit", "number", "001");
        office = Store.add("er_expenseitemedit", "number", "002");
    }

    /**
     * Rows of 100 and 300 share INV1, an invoice of type 2 with tax 40; deductible and tranout set
     * the invoice's deduct status and transfer-out tax.
     */
    private DynamicObject bill(boolean deductible, String tranout) {
        DynamicObject bill = Store.add(BILL, "billno", "BX001", "company", org, "costcompany", org);
        row(bill, "expenseentryentity", "expenseitem", meal, "expeapproveamount", new BigDecimal("100"), "iteminoutamount",
                BigDecimal.ZERO, "invoiceno_entry", "INV1", "seq", 1);
        row(bill, "expenseentryentity", "expenseitem", meal, "expeapproveamount", new BigDecimal("300"), "iteminoutamount",
                BigDecimal.ZERO, "invoiceno_entry", "INV1", "seq", 2);
        row(bill, "invoiceentry", "invoiceno", "INV1", "invoicetype", "2", "invoicealltaxcode", "餐饮服务", "taxamount_invoice",
                new BigDecimal("40"), "yrpg_bizdeductstatus", deductible, "yrpg_tranouttax", new BigDecimal(tranout));
        return Store.save(bill);
    }

    /**
     * A third row with another item on INV1 makes one invoice span two expense items, the case
     * each plugin refuses.
     */
    private static void mixItems(DynamicObject bill, DynamicObject item) {
        row(bill, "expenseentryentity", "expenseitem", item, "expeapproveamount", new BigDecimal("50"), "iteminoutamount",
                BigDecimal.ZERO, "invoiceno_entry", "INV1", "seq", 3);
        Store.save(bill);
    }

    /**
     * With a null taxclass, the tax class and expense item are filled through multi-select rows
     * instead of plain fields, and the rule is saved again.
     */
    private void deductjud(DynamicObject item, String taxclass, boolean deduct) {
        DynamicObject j = Store.add("yrpg_deductjud", "yrpg_billtype", BILL, "yrpg_specialticket", true, "yrpg_taxclass", taxclass,
                "yrpg_expenseitem", item.getString("number"), "yrpg_isdeduct", deduct, "yrpg_bizdeductstatus", deduct);
        if (taxclass == null) {
            row(j, "yrpg_taxclass", "fbasedataid", Store.add("er_taxclasscode", "name", "餐饮服务"));
            row(j, "yrpg_expenseitem", "fbasedataid", item);
            Store.save(j);
        }
    }

    private static OperationResult run(Class<? extends AbstractOperationServicePlugIn> plugin, String op, DynamicObject bill) {
        Operations.clear();
        Operations.register(BILL, "yrpg_pushriminvoice", Recorder.class);
        // When save itself is tested, Recorder goes on the unused key none so the plugin under
        // test is the only save handler; otherwise Recorder logs any save the plugin starts.
        Operations.register(BILL, "save".equals(op) ? "none" : "save", Recorder.class);
        Operations.register(BILL, op, plugin);
        return Operations.execute(op, BILL, new DynamicObject[]{bill}, null);
    }

    private static String refused(Class<? extends AbstractOperationServicePlugIn> plugin, String op, DynamicObject bill) {
        return assertThrows(KDBizException.class, () -> run(plugin, op, bill)).getMessage();
    }

    /**
     * Trailing zeros are stripped so 20.00 prints as 20; a missing value prints as null.
     */
    private static String plain(DynamicObject o, String field) {
        BigDecimal v = o.getBigDecimal(field);
        return v == null ? "null" : v.stripTrailingZeros().toPlainString();
    }

    /**
     * Reloads the bill so only what was persisted is compared: taxamount/approvetax/price per row,
     * then invoice number, deduct status, offset flag, linked tax and incoming tax.
     */
    private static String saved(DynamicObject bill) {
        DynamicObject s = Store.load(BILL, bill.getPkValue());
        StringBuilder out = new StringBuilder();
        for (DynamicObject r : s.getDynamicObjectCollection("expenseentryentity")) {
            out.append(plain(r, "taxamount")).append('/').append(plain(r, "approvetax")).append('/').append(plain(r, "price")).append(' ');
        }
        for (DynamicObject i : s.getDynamicObjectCollection("invoiceentry")) {
            out.append(i.getString("invoiceno")).append(':').append(i.getBoolean("yrpg_bizdeductstatus")).append('/')
                    .append(i.getBoolean("offset_invoice")).append('/').append(plain(i, "yrpg_linkexptax")).append('/')
                    .append(plain(i, "yrpg_comeinvoicetax")).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    void saveJudgesDeductibilityAndSpreadsTheInvoiceTaxOverItsRows() {
        Class<CheckInvoiceentryAboutExpenseBeforeSaveBillOpPlugin> p = CheckInvoiceentryAboutExpenseBeforeSaveBillOpPlugin.class;
        // The meal rule is not deductible and the office rule is, so INV1 turns non-deductible
        // while INV2 stays deductible.
        deductjud(meal, "餐饮服务", false);
        deductjud(office, "办公用品", true);
        DynamicObject bill = bill(true, "0");
        row(bill, "expenseentryentity", "expenseitem", office, "expeapproveamount", new BigDecimal("60"), "iteminoutamount",
                BigDecimal.ZERO, "invoiceno_entry", "INV2", "seq", 3);
        row(bill, "invoiceentry", "invoiceno", "INV2", "invoicetype", "2", "invoicealltaxcode", "办公用品", "taxamount_invoice",
                new BigDecimal("6"), "yrpg_tranouttax", BigDecimal.ZERO);
        run(p, "save", Store.save(bill));
        // INV1's 40 still splits 100:300 into 10 and 30, prices 90 and 270, but its linked tax is
        // 0; INV2's 6 goes wholly to the 60 row, giving price 54.
        assertEquals("10/10/90 30/30/270 6/6/54 INV1:false/false/0/40 INV2:true/true/6/6", saved(bill));
        assertEquals("[yrpg_pushriminvoice:BX001]", DONE.toString());
        mixItems(bill, office);
        assertEquals("存在关联不同费用项目的发票,请检查!", refused(p, "save", bill));
    }

    @Test
    void auditRefusesInvoicesSharedByItemsAndPushesTheRest() {
        Class<CheckInvoiceentryAboutExpenseBeforeauditBillOpPlugin> p = CheckInvoiceentryAboutExpenseBeforeauditBillOpPlugin.class;
        DynamicObject bill = bill(true, "0");
        run(p, "audit", bill);
        assertEquals("[yrpg_pushriminvoice:BX001]", DONE.toString());
        mixItems(bill, office);
        OperationResult result = run(p, "audit", bill);
        // On audit the refusal comes as a validation error instead of an exception, and DONE stays
        // at one entry, so nothing is pushed.
        assertEquals("存在关联不同费用项目的发票,请检查!", result.getValidateResult().getAllErrorInfo().get(0).getMessage());
        assertEquals(1, DONE.size());
        refusal = "全票池不可用";
        // A cancelled push is rethrown with the bill number and the cancel message.
        assertEquals("单据BX001推送发票至全票池失败,详细信息为全票池不可用", refused(p, "audit", bill(true, "0")));
    }

    @Test
    void saveByInvoiceStatusSpreadsEvenTheTaxOfNonDeductibleInvoices() {
        Class<CheckInvoiceentryAboutExpenseByBizdeductstatusBeforeSaveBillOpPlugin> p =
                CheckInvoiceentryAboutExpenseByBizdeductstatusBeforeSaveBillOpPlugin.class;
        DynamicObject bill = bill(false, "0");
        run(p, "save", bill);
        // The invoice stays non-deductible, yet the rows still get 10 and 30 and the offset flag
        // is set, with linked tax 0.
        assertEquals("10/10/90 30/30/270 INV1:false/true/0/40", saved(bill));
        assertEquals("[yrpg_pushriminvoice:BX001]", DONE.toString());
        mixItems(bill, office);
        assertEquals("存在关联不同费用项目的发票,请检查!", refused(p, "save", bill));
    }

    @Test
    void submitRejudgesDeductibilityAndRefusesTransfersOutOfNonDeductibleInvoices() {
        Class<CheckInvoiceentryAboutExpenseByBizdeductstatusBeforeSubmitBillOpPlugin> p =
                CheckInvoiceentryAboutExpenseByBizdeductstatusBeforeSubmitBillOpPlugin.class;
        DynamicObject bill = bill(false, "0");
        run(p, "submit", bill);
        // With no rule stored, submit turns INV1 deductible and links all 40.
        assertEquals("10/10/90 30/30/270 INV1:true/true/40/40", saved(bill));
        deductjud(meal, null, false);
        run(p, "submit", bill);
        // Once a rule marks the meal item non-deductible, the row taxes drop to 0 and prices
        // return to the full 100 and 300.
        assertEquals("0/0/100 0/0/300 INV1:false/false/0/40", saved(bill));
        // bill(true, "5") makes a new BX001 with transfer-out tax 5, which the stored rule makes
        // non-deductible, so the transfer-out is refused.
        assertEquals("发票业务抵扣状态为不得抵扣,不可进行转出", refused(p, "submit", bill(true, "5")));
        mixItems(bill, office);
        OperationResult result = run(p, "submit", bill);
        assertEquals("存在关联不同费用项目的发票,请检查!", result.getValidateResult().getAllErrorInfo().get(0).getMessage());
    }

    @Test
    void recalculationSavesFirstThenSpreadsAndPushes() {
        Class<CheckInvoiceentryAboutExpenseByRecalculateTaxAmountBillOpPlugin> p =
                CheckInvoiceentryAboutExpenseByRecalculateTaxAmountBillOpPlugin.class;
        DynamicObject bill = bill(false, "0");
        run(p, "submit", bill);
        assertEquals("10/10/90 30/30/270 INV1:true/true/40/40", saved(bill));
        // The save is logged before the push, so the plugin saves the bill first and pushes it
        // afterwards.
        assertEquals("[save:BX001, yrpg_pushriminvoice:BX001]", DONE.toString());
        refusal = "单据已被锁定";
        // A cancelled save is rethrown with the bill number and the cancel message.
        assertEquals("单据BX001保存失败,详细信息为单据已被锁定", refused(p, "submit", bill));
    }

    @Test
    void afterSaveCheckReportsTransferMismatchAndDoesNotPushTheBill() {
        Class<CheckInvoiceentryAboutExpenseBySaveBillOpPlugin> p = CheckInvoiceentryAboutExpenseBySaveBillOpPlugin.class;
        DynamicObject bill = bill(true, "0");
        assertTrue(run(p, "save", bill).isSuccess());
        assertEquals("10/10/90 30/30/270 INV1:true/true/40/40", saved(bill));
        // A row transfer-out of 5 against an invoice transfer-out of 0 fails through the result
        // message, not an exception, and DONE shows no new push.
        bill.getDynamicObjectCollection("expenseentryentity").get(0).set("iteminoutamount", new BigDecimal("5"));
        OperationResult result = run(p, "save", bill);
        assertFalse(result.isSuccess());
        assertEquals("费用明细的转出金额总和不等于发票信息的转出不含税金额总和，请检查", result.getMessage());
        assertEquals("[yrpg_pushriminvoice:BX001]", DONE.toString());
        bill.getDynamicObjectCollection("invoiceentry").get(0).set("yrpg_tranouttax", new BigDecimal("5"));
        assertTrue(run(p, "save", bill).isSuccess());
        // With both transfer-outs at 5, row 1's approved tax is 10 − 5 = 5 and its price 100 − 5 =
        // 95.
        assertEquals("10/5/95 30/30/270 INV1:true/true/40/40", saved(bill));
    }
}
