/*
 * Tests several submit-time and push-time checks on expense bills. Each check either refuses with
 * a KDBizException message or lets the operation succeed. run takes the entity name from the first
 * bill, clears earlier registrations and executes the given operation with only the given plugin.
 * refused returns the message of the exception that run must throw. Each test builds just the
 * records that its check reads, using Store and the row helper.
 */
package yrpg.fi.em.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.Store.row;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.exception.KDBizException;
import standin.Host;
import standin.Operations;
import standin.Store;

class ChangeContracOpPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    private static OperationResult run(Class<? extends AbstractOperationServicePlugIn> plugin, String op, DynamicObject... bills) {
        String entity = bills[0].getDataEntityType().getName();
        Operations.clear();
        Operations.register(entity, op, plugin);
        return Operations.execute(op, entity, bills, null);
    }

    private static String refused(Class<? extends AbstractOperationServicePlugIn> plugin, String op, DynamicObject... bills) {
        return assertThrows(KDBizException.class, () -> run(plugin, op, bills)).getMessage();
    }

    /**
     * Midnight of the day that lies this many days from today, in the system zone, so that day(0)
     * equals the start of the current day.
     */
    private static Date day(int fromToday) {
        return Date.from(LocalDate.now().plusDays(fromToday).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * The payment side is always two expense rows, 60 + 50 = 110. Each int adds one project row
     * with that available amount.
     */
    private static DynamicObject contractChange(String type, String changetype, int... projectAmounts) {
        DynamicObject bill = Store.add("er_changecontractbill", "changetype", changetype,
                "stdbilltype", Store.add("bos_billtype", "number", type));
        row(bill, "expenseentryentity", "expenseamount", new BigDecimal("60"));
        row(bill, "expenseentryentity", "expenseamount", new BigDecimal("50"));
        for (int amount : projectAmounts) {
            row(bill, "projectentryentity", "yrpg_projectcanamount", new BigDecimal(amount));
        }
        return bill;
    }

    @Test
    void paymentChangeAboveTheProjectBalanceIsRefused() {
        // Project rows 60 + 40 = 100 are below the 110 being paid, so the bill is refused. 60 + 50
        // = 110 passes, so being exactly equal is allowed.
        assertEquals("付款变更金额不能大于立项可用余额，请重新填写！", refused(ChangeContracOpPlugin.class, "submit",
                contractChange("er_changecontractbill_BT_S", "C", 60, 40)));
        assertTrue(run(ChangeContracOpPlugin.class, "submit", contractChange("er_changecontractbill_BT_S", "C", 60, 50)).isSuccess());
        // With change type B, a project balance of 10 still passes against a payment of 110. With
        // type C and no project rows at all, the bill passes as well.
        assertTrue(run(ChangeContracOpPlugin.class, "submit", contractChange("er_changecontractbill_BT_S", "B", 10)).isSuccess());
        assertTrue(run(ChangeContracOpPlugin.class, "submit", contractChange("er_changecontractbill_BT_S", "C")).isSuccess());
    }

    /**
     * The original row is always account 6222001, the first user and the first bank, and each test
     * varies only the changed row.
     */
    private static DynamicObject accountChange(String account, String name, String bank) {
        DynamicObject bill = Store.add("er_payeraccountchangebill");
        row(bill, "originalentry", "payeraccount", "6222001", "payeraccountname", "张三", "payerbank", "工商银行");
        row(bill, "changeentry", "changepayeraccount", account, "changepayeraccountname", name, "changepayerbank", bank);
        return bill;
    }

    @Test
    void payerAccountChangeMustChangeSomethingButNotAccountAndName() {
        Class<CheckBeforeSubmitAccountChangeOpPlugin> p = CheckBeforeSubmitAccountChangeOpPlugin.class;
        // Changing nothing is refused, and so is changing the account and the name together.
        // Changing the account and the bank while keeping the name passes.
        assertEquals("银行账号、开户银行和账户名称不可无变更", refused(p, "submit", accountChange("6222001", "张三", "工商银行")));
        assertEquals("银行账号和账户名称不可同时变更", refused(p, "submit", accountChange("6222009", "李四", "工商银行")));
        assertTrue(run(p, "submit", accountChange("6222009", "张三", "建设银行")).isSuccess());
    }

    @Test
    void loanSubmitSumsTheApplierOpenLoans() {
        DynamicObject applier = Store.add("bos_user", "number", "U01");
        DynamicObject other = Store.add("bos_user", "number", "U02");
        // Only the applier's loans with status E and G add up, giving 100 + 50 = 150. The loan
        // with status C, the other applier's loan and the submitted bill's own 20 are all left
        // out.
        Store.add("er_dailyloanbill", "applier", applier, "billstatus", "E", "balanceamount", new BigDecimal("100"));
        Store.add("er_dailyloanbill", "applier", applier, "billstatus", "G", "balanceamount", new BigDecimal("50"));
        Store.add("er_dailyloanbill", "applier", applier, "billstatus", "C", "balanceamount", new BigDecimal("30"));
        Store.add("er_dailyloanbill", "applier", other, "billstatus", "E", "balanceamount", new BigDecimal("70"));
        DynamicObject bill = Store.add("er_dailyloanbill", "applier", applier, "billstatus", "A", "balanceamount", new BigDecimal("20"));
        run(CheckBeforeSubmitLoanBillOpPlugin.class, "submit", bill);
        // compareTo is used instead of equals, so the stored scale of the total does not matter.
        assertEquals(0, new BigDecimal("150").compareTo(Store.load("er_dailyloanbill", bill.getPkValue()).getBigDecimal("yrpg_balancetotal")));
        // An applier with no other loans gets no total written, so the field stays null rather
        // than zero.
        DynamicObject lone = Store.add("er_dailyloanbill", "applier", Store.add("bos_user", "number", "U03"));
        run(CheckBeforeSubmitLoanBillOpPlugin.class, "submit", lone);
        assertNull(Store.load("er_dailyloanbill", lone.getPkValue()).get("yrpg_balancetotal"));
    }

    @Test
    void tripReimbursementMayNotExceedItsRequest() {
        DynamicObject req = Store.add("er_tripreqbill", "amount", new BigDecimal("1000"));
        Class<CheckBeforeSubmitTripBillOpPlugin> p = CheckBeforeSubmitTripBillOpPlugin.class;
        // A reimbursement only 0.01 above its request is refused, while an amount equal to the
        // request passes.
        assertEquals("差旅报销合计金额超过申请金额", refused(p, "submit",
                Store.add("er_tripreimbursebill", "amount", new BigDecimal("1000.01"), "sourcebillid", req.getPkValue())));
        assertTrue(run(p, "submit", Store.add("er_tripreimbursebill", "amount", new BigDecimal("1000"),
                "sourcebillid", req.getPkValue())).isSuccess());
    }

    @Test
    void billsFromMeetingBestAreOnlyHandledByItsUser() {
        DynamicObject meeting = Store.add("yrpg_sourcesys", "number", "MeetingBest");
        DynamicObject bill = Store.add("er_dailyreimbursebill", "yrpg_sourcesys", meeting);
        // The acting user is set in RequestContext. Its username decides whether the check lets a
        // bill from the meeting source system through.
        RequestContext.get().setCurrUserId((Long) Store.add("bos_user", "username", "zhangsan").getPkValue());
        assertEquals("来源于会议系统的单据不允许手动操作！", refused(CheckMeetingBestOpPlugin.class, "unsubmit", bill));
        // A bill from any other source system passes for the same user. Switching the acting user
        // to the username meetingbest lets the first bill through.
        assertTrue(run(CheckMeetingBestOpPlugin.class, "unsubmit",
                Store.add("er_dailyreimbursebill", "yrpg_sourcesys", Store.add("yrpg_sourcesys", "number", "HLY"))).isSuccess());
        RequestContext.get().setCurrUserId((Long) Store.add("bos_user", "username", "meetingbest").getPkValue());
        assertTrue(run(CheckMeetingBestOpPlugin.class, "unsubmit", bill).isSuccess());
    }

    @Test
    void meetingBestChangeBillsNeedTheMeetingChangeNumber() {
        DynamicObject meeting = Store.add("yrpg_sourcesys", "number", "MeetingBest");
        // A change bill from the meeting source system is refused without a source change number,
        // and passes once yrpg_sourcesys_bgbillno is set.
        assertEquals("来源于会议系统的单据不允许手动变更！", refused(CheckMeetingChangeOpPlugin.class, "submit",
                Store.add("er_dailyreimbursebill", "detailtype", "biztype_changebill", "yrpg_sourcesys", meeting)));
        assertTrue(run(CheckMeetingChangeOpPlugin.class, "submit", Store.add("er_dailyreimbursebill", "detailtype",
                "biztype_changebill", "yrpg_sourcesys", meeting, "yrpg_sourcesys_bgbillno", "BG001")).isSuccess());
    }

    @Test
    void projectApprovalMayNotStartInThePast() {
        DynamicObject type = Store.add("bos_billtype", "name", "立项申请");
        // For the approval bill type, yesterday is refused and today at midnight passes. A bill
        // type with another name is not checked, even with yesterday's date.
        assertEquals("活动开始日期应该大于等于系统当前日期,请重新调整！", refused(CheckProjectDateOpPlugin.class, "submit",
                Store.add("er_dailyapplybill", "stdbilltype", type, "yrpg_actime_eventstarttime", day(-1))));
        assertTrue(run(CheckProjectDateOpPlugin.class, "submit",
                Store.add("er_dailyapplybill", "stdbilltype", type, "yrpg_actime_eventstarttime", day(0))).isSuccess());
        assertTrue(run(CheckProjectDateOpPlugin.class, "submit", Store.add("er_dailyapplybill",
                "stdbilltype", Store.add("bos_billtype", "name", "日常申请"), "yrpg_actime_eventstarttime", day(-1))).isSuccess());
    }

    /**
     * Links a voucher to the bill through a tracker row keyed by the bill's id. The check is
     * expected to find the bill's vouchers this way.
     */
    private static void voucher(DynamicObject bill, String number, String ssm) {
        DynamicObject v = Store.add("gl_voucher", "billno", number, "yrpg_ssm", ssm);
        Store.add("ai_daptracker", "sourcebillid", bill.getPkValue(), "voucherid", v.getPkValue());
    }

    @Test
    void pushToPaymentNeedsEveryVoucherPostedToTheLedger() {
        Class<CheckVoucherStatusBeforePushFkBillOpPlugin> p = CheckVoucherStatusBeforePushFkBillOpPlugin.class;
        DynamicObject bill = Store.add("er_dailyreimbursebill", "billno", "BX001");
        row(bill, "writeoffmoney", "curraccloanamount", new BigDecimal("100"));
        // With a single voucher whose yrpg_ssm is 3, the bill is refused as not fully voucherized.
        // After a second voucher with yrpg_ssm 1 is added, the refusal names that voucher instead.
        voucher(bill, "PZ01", "3");
        assertEquals("单据BX001未完全生成凭证,无法下推", refused(p, "pushpaybill", bill));
        voucher(bill, "PZ02", "1");
        assertEquals("单据BX001下凭证PZ02未成功生成SAP/JDE/BIP凭证,无法下推", refused(p, "pushpaybill", bill));
        // A trip reimbursement whose only voucher has yrpg_ssm 7 is pushed without error.
        DynamicObject trip = Store.add("er_tripreimbursebill", "billno", "CL001");
        row(trip, "writeoffmoney", "curraccloanamount", new BigDecimal("100"));
        voucher(trip, "PZ03", "7");
        assertTrue(run(p, "pushpaybill", trip).isSuccess());
    }
}
