/*
 * Tests plugins that run after payment, audit or submit and write amounts back to an expense
 * project application, plus a loan repayment date rule and a rebate result write-back. reset
 * stores an application whose six header amounts and two rows of eight amounts are all 1000. run
 * saves a bill, registers one plugin, executes it on a freshly loaded copy and returns the stored
 * version. amounts() flattens the stored application into 22 integers: header fields in HEAD
 * order, then each row in ROW order. Each expected list is read position by position against that
 * layout.
 */
package yrpg.fi.em.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import standin.Host;
import standin.Operations;
import standin.Store;

class RepaymentDateHandleAfterPaymentOpPluginTest {

    /**
     * Positions 1 to 6 of amounts() follow this order, so reordering the array shifts every
     * expected list.
     */
    private static final String[] HEAD = {"contractamount", "cancontractamount", "notpayamount", "balanceamount", "billcanloanamount", "availableamount"};
    /**
     * Positions 7 to 14 are row 0 and 15 to 22 are row 1, each in this order.
     */
    private static final String[] ROW = {"oriexpcontractamount", "expcontractamount", "oriexpcancontractamount", "expcancontractamount",
            "canloanamount", "canloancurramount", "orgiexpebalanceamount", "expebalanceamount"};
    private DynamicObject apply;

    @BeforeEach
    void reset() {
        Host.reset();
        apply = Store.newObject("er_applyprojectbill");
        for (String f : HEAD) {
            apply.set(f, 1000);
        }
        for (int i = 0; i < 2; i++) {
            DynamicObject row = apply.getDynamicObjectCollection("expenseentryentity").addNew();
            for (String f : ROW) {
                row.set(f, 1000);
            }
        }
        Store.save(apply);
    }

    /**
     * The bill is saved first so it has a primary key to load by. The result is read back from
     * Store, so assertions see only what the plugin persisted.
     */
    private static DynamicObject run(String entity, String op, Class<? extends AbstractOperationServicePlugIn> plugin, DynamicObject bill) {
        Store.save(bill);
        Operations.clear();
        Operations.register(entity, op, plugin);
        Operations.execute(op, entity, new DynamicObject[]{Store.load(entity, bill.getPkValue())}, null);
        return Store.stored(entity, bill.getPkValue());
    }

    /**
     * Primary key of the application's row i, used as sourceentryid to link other bills' rows to
     * that row.
     */
    private Object applyRow(int i) {
        return apply.getDynamicObjectCollection("expenseentryentity").get(i).getPkValue();
    }

    private List<Integer> amounts() {
        DynamicObject saved = Store.stored("er_applyprojectbill", apply.getPkValue());
        List<Integer> list = Arrays.stream(HEAD).map(f -> saved.getBigDecimal(f).intValue()).collect(Collectors.toList());
        for (DynamicObject row : saved.getDynamicObjectCollection("expenseentryentity")) {
            list.addAll(Arrays.stream(ROW).map(f -> row.getBigDecimal(f).intValue()).collect(Collectors.toList()));
        }
        return list;
    }

    private static List<Integer> list(Integer... values) {
        return Arrays.asList(values);
    }

    /**
     * One-row daily loan whose expense item carries the department-cost flag, plus a flag marking
     * the loan as already handled.
     */
    private static DynamicObject loan(boolean departmentItem, boolean handled) {
        DynamicObject bill = Store.newObject("er_dailyloanbill");
        bill.set("yrpg_ishandle", handled);
        bill.getDynamicObjectCollection("expenseentryentity").addNew()
                .set("expenseitem", Store.add("er_expenseitemedit", "yrpg_isdepartmentcost", departmentItem));
        return bill;
    }

    @Test
    void paymentOfADepartmentLoanSetsRepaymentToTheNextTwentyFifthOfDecember() throws Exception {
        Calendar now = Calendar.getInstance();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        int year = now.get(Calendar.YEAR);
        // day.parse gives midnight, so on the 25th of December itself "now" is already after it
        // and next year's date is expected; on any earlier day this year's date is.
        Date expected = day.parse((new Date().before(day.parse(year + "-12-25")) ? year : year + 1) + "-12-25");
        DynamicObject paid = run("er_dailyloanbill", "pay", RepaymentDateHandleAfterPaymentOpPlugin.class, loan(true, false));
        assertEquals(expected, paid.getDate("repaymentdate"));
        assertTrue(paid.getBoolean("yrpg_ishandle"));
    }

    @Test
    void otherOrHandledLoansKeepTheirRepaymentDate() {
        // A loan without the department-cost item keeps a null repayment date but is still flagged
        // handled; an already handled department loan is also left without a date.
        DynamicObject other = run("er_dailyloanbill", "pay", RepaymentDateHandleAfterPaymentOpPlugin.class, loan(false, false));
        assertNull(other.getDate("repaymentdate"));
        assertTrue(other.getBoolean("yrpg_ishandle"));
        assertNull(run("er_dailyloanbill", "pay", RepaymentDateHandleAfterPaymentOpPlugin.class, loan(true, true)).getDate("repaymentdate"));
    }

    /**
     * Change bill with the standard bill type, the given change type, and one row linked to
     * application row 1 with the given write-off amount.
     */
    private DynamicObject changeContract(String changetype, int writeoff) {
        DynamicObject bill = Store.newObject("er_changecontractbill");
        bill.set("stdbilltype", Store.add("bos_billtype", "number", "er_changecontractbill_BT_S"));
        bill.set("changetype", changetype);
        DynamicObject row = bill.getDynamicObjectCollection("projectentryentity").addNew();
        row.set("sourcebillid", apply.getPkValue());
        row.set("sourceentryid", applyRow(1));
        row.set("yrpg_writeoffamount", writeoff);
        return bill;
    }

    @Test
    void auditOfAReducingContractChangeReturnsTheAmountToTheProject() {
        // With type C and write-off -100, the header contract amount drops to 900 and the other
        // five header amounts rise to 1100. Row 0 is untouched. Row 1's two contract fields drop
        // to 900 and its other six rise to 1100.
        run("er_changecontractbill", "audit", ReturnApplyProjectBillAfterAuditContractBillOpPlugin.class, changeContract("C", -100));
        assertEquals(list(900, 1100, 1100, 1100, 1100, 1100, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000,
                900, 900, 1100, 1100, 1100, 1100, 1100, 1100), amounts());
    }

    @Test
    void otherContractChangesLeaveTheProjectAlone() {
        // Both a different change type (A) and a positive write-off must leave all 22 amounts as
        // they were.
        List<Integer> before = amounts();
        run("er_changecontractbill", "audit", ReturnApplyProjectBillAfterAuditContractBillOpPlugin.class, changeContract("A", -100));
        run("er_changecontractbill", "audit", ReturnApplyProjectBillAfterAuditContractBillOpPlugin.class, changeContract("C", 100));
        assertEquals(before, amounts());
    }

    @Test
    void auditOfAStopContractSpreadsTheBalanceOverTheProjectRows() {
        DynamicObject bill = Store.newObject("er_stopcontractbill");
        bill.set("stdbilltype", Store.add("bos_billtype", "number", "er_stopcontractbill_BT_S"));
        bill.set("oriapplyamount", 300);
        bill.set("balanceamount", 250);
        // Rows write off 200 and 100 against application rows 0 and 1; the bill balance of 250 is
        // less than their sum of 300.
        for (int i = 0; i < 2; i++) {
            DynamicObject row = bill.getDynamicObjectCollection("projectentryentity").addNew();
            row.set("sourcebillid", apply.getPkValue());
            row.set("sourceentryid", applyRow(i));
            row.set("projectwriteoffamount", 200 - 100 * i);
        }
        DynamicObject saved = run("er_stopcontractbill", "audit", ReturnApplyprojectBillAfterAuditStopcontractBillOpPlugin.class, bill);
        // The 250 balance is spread in row order: row 0 takes 200 (its full write-off), and row 1
        // gets the remaining 50, below its 100.
        assertEquals(list(200, 50), saved.getDynamicObjectCollection("projectentryentity").stream()
                .map(r -> r.getBigDecimal("yrpg_invalamoun").intValue()).collect(Collectors.toList()));
        // Header contract amount stays 1000 while the other five rise by the bill's oriapplyamount
        // of 300. Each row keeps its two contract fields and adds its spread share to the other
        // six: +200 for row 0, +50 for row 1.
        assertEquals(list(1000, 1300, 1300, 1300, 1300, 1300, 1000, 1000, 1200, 1200, 1200, 1200, 1200, 1200,
                1000, 1000, 1050, 1050, 1050, 1050, 1050, 1050), amounts());
    }

    @Test
    void repaymentAuditReturnsTheRepaidAmountsToTheProjectBehindTheLoan() {
        DynamicObject loan = Store.newObject("er_dailyloanbill");
        for (int i = 0; i < 2; i++) {
            DynamicObject row = loan.getDynamicObjectCollection("expenseentryentity").addNew();
            row.set("sourcebillid", apply.getPkValue());
            row.set("sourceentryid", applyRow(i));
        }
        Store.save(loan);
        DynamicObject repay = Store.newObject("er_repaymentbill");
        for (int i = 0; i < 2; i++) {
            DynamicObject row = repay.getDynamicObjectCollection("repaymententry").addNew();
            // Repayment rows point at loan rows, and loan rows point at application rows, so the
            // plugin must follow two source links to reach the application.
            row.set("sourcebillid", loan.getPkValue());
            row.set("sourceentryid", loan.getDynamicObjectCollection("expenseentryentity").get(i).getPkValue());
            row.set("orirepayamount", 30 + 40 * i);
        }
        List<Integer> before = amounts();
        run("er_repaymentbill", "submit", RpaymentBillAuditReverseWriteOpPlugin.class, repay);
        // Submit must not write back; only audit does.
        assertEquals(before, amounts());
        run("er_repaymentbill", "audit", RpaymentBillAuditReverseWriteOpPlugin.class, repay);
        // Repaid 30 and 70 make 100. Header cancontractamount and balanceamount each rise by 100.
        // Row 0 adds 30 and row 1 adds 70 to oriexpcancontractamount, expcancontractamount,
        // orgiexpebalanceamount and expebalanceamount.
        assertEquals(list(1000, 1100, 1000, 1100, 1000, 1000, 1000, 1000, 1030, 1030, 1000, 1000, 1030, 1030,
                1000, 1000, 1070, 1070, 1000, 1000, 1070, 1070), amounts());
    }

    @Test
    void repaymentOfTwoLoanRowsFromOneProjectRowReturnsBothToThatRow() {
        DynamicObject loan = Store.newObject("er_dailyloanbill");
        DynamicObject repay = Store.newObject("er_repaymentbill");
        for (int i = 0; i < 2; i++) {
            DynamicObject row = loan.getDynamicObjectCollection("expenseentryentity").addNew();
            row.set("sourcebillid", apply.getPkValue());
            // Both loan rows come from application row 0, so their repayments land on the same
            // row.
            row.set("sourceentryid", applyRow(0));
        }
        Store.save(loan);
        for (int i = 0; i < 2; i++) {
            DynamicObject row = repay.getDynamicObjectCollection("repaymententry").addNew();
            row.set("sourcebillid", loan.getPkValue());
            row.set("sourceentryid", loan.getDynamicObjectCollection("expenseentryentity").get(i).getPkValue());
            row.set("orirepayamount", 30 + 40 * i);
        }
        run("er_repaymentbill", "audit", RpaymentBillAuditReverseWriteOpPlugin.class, repay);
        // Row 0 gains 30 + 70 = 100 in its four fields and row 1 stays at 1000, so write-backs to
        // one row add up rather than the last one winning.
        assertEquals(list(1000, 1100, 1000, 1100, 1000, 1000, 1000, 1000, 1100, 1100, 1000, 1000, 1100, 1100,
                1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000), amounts());
    }

    @Test
    void auditOfARebateReimbursementAddsTheDifferenceToTheRebateResult() {
        DynamicObject applicant = Store.add("bos_user", "number", "U01");
        DynamicObject result = Store.newObject("rm_rcd_rc_result");
        DynamicObject record = result.getDynamicObjectCollection("rm_rcd_rc_result_record").addNew();
        record.set("rm_business_list", 555L);
        record.set("rm_the_apply_rc", 100);
        record.set("rm_applicant", applicant);
        Store.save(result);
        DynamicObject ask = Store.newObject("rm_rcd_settle_ask");
        ask.set("billno", "FLSQ01");
        // Each row is public bill number, applied amount, amount after push, and result record
        // business id. Only the first two rows belong to DGBX01; the second has no difference (50
        // vs 50).
        Object[][] rows = {{"DGBX01", 100, 80, 555L}, {"DGBX01", 50, 50, 556L}, {"DGBX02", 60, 10, 557L}};
        for (Object[] r : rows) {
            DynamicObject row = ask.getDynamicObjectCollection("entryentity").addNew();
            row.set("yrpg_publicbillno", r[0]);
            row.set("rm_the_apply_rc", r[1]);
            row.set("rm_after_push_amount", r[2]);
            row.set("rm_src_billid", result.getPkValue());
            row.set("rm_src_bill_rowid", r[3]);
        }
        Store.save(ask);
        DynamicObject bill = Store.newObject("er_publicreimbursebill");
        bill.set("billno", "DGBX01");
        DynamicObject row = bill.getDynamicObjectCollection("expenseentryentity").addNew();
        row.set("wbsrcbilltype", "rm_rcd_settle_ask");
        row.set("wbsrcbillno", "FLSQ01");
        run("er_publicreimbursebill", "audit", ReturnRmRcdRcResultAfterAuditOpPlugin.class, bill);
        List<DynamicObject> records = Store.stored("rm_rcd_rc_result", result.getPkValue()).getDynamicObjectCollection("rm_rcd_rc_result_record");
        assertEquals(2, records.size());
        DynamicObject added = records.get(1);
        // Only the 555 row yields a new record: 80 - 100 = -20. The zero-difference row for DGBX01
        // and the DGBX02 row add none, which leaves two records in total.
        assertEquals(list(555, -20), list(added.getBigDecimal("rm_business_list").intValue(), added.getBigDecimal("rm_the_apply_rc").intValue()));
        assertEquals(applicant.getPkValue(), added.getDynamicObject("rm_applicant").getPkValue());
        assertEquals("费用报销差额生成", added.getString("yrpg_remark"));
    }
}
