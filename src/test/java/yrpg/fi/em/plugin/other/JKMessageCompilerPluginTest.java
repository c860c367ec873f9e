/*
 * Checks the early-warning plugins for loan and payment bills. Two message compilers fill a
 * ${field} template per bill, and two receivers each pick the next member of a role and write that
 * user back onto the warned bill. A write-out plugin flags public reimbursements by acquiring
 * status. Records are created in Store, and each test starts from Host.reset().
 */
package yrpg.fi.em.plugin.other;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnCustomReceiver;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnMessageCompiler;
import standin.EarlyWarnings;
import standin.Host;
import standin.Store;

class JKMessageCompilerPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Adds one fully filled loan and one with only a bill number, then compiles the template for
     * both in that order, one message per bill.
     */
    private static List<String> messages(IEarlyWarnMessageCompiler compiler) {
        DynamicObject applier = Store.add("bos_user", "name", "张三");
        DynamicObject loan = Store.add("er_dailyloanbill", "billno", "JK001", "approveamount", new BigDecimal("1234.5"),
                "balanceamount", BigDecimal.ZERO, "repaymentdate", Timestamp.valueOf("2024-03-05 00:00:00"), "applier", applier);
        DynamicObject empty = Store.add("er_dailyloanbill", "billno", "JK002");
        return EarlyWarnings.messages(compiler, "er_dailyloanbill", "借款单${billno}，申请人${applier.name}，核定${approveamount}，"
                + "未还${balanceamount}，应于${repaymentdate}还款", Arrays.asList("billno", "applier.name", "approveamount",
                "balanceamount", "repaymentdate"), loan, empty);
    }

    @Test
    void loanWarningsFillTheTemplateWithTwoDecimalAmountsAndDays() {
        // Amounts are shown to two decimals (1234.5 as 1234.50, zero as 0.00), and the midnight
        // timestamp is shown as a date only. Every field missing on JK002 becomes an empty string.
        assertEquals("[借款单JK001，申请人张三，核定1234.50，未还0.00，应于2024-03-05还款, 借款单JK002，申请人，核定，未还，应于还款]",
                messages(new JKMessageCompilerPlugin()).toString());
    }

    @Test
    void paymentWarningsFillTheSameTemplate() {
        assertEquals("[借款单JK001，申请人张三，核定1234.50，未还0.00，应于2024-03-05还款, 借款单JK002，申请人，核定，未还，应于还款]",
                messages(new YFMessageCompilerPlugin()).toString());
    }

    /**
     * Creates a user and links it to a role with the given number through a perm_userrole record;
     * users are added in the order the test calls this.
     */
    private static void user(String name, String role) {
        DynamicObject user = Store.add("bos_user", "name", name);
        Store.add("perm_userrole", "user", user, "role", Store.add("perm_role", "number", role));
    }

    /**
     * Asks the receiver for one paybill plus a second paybill, FK-x, and takes the first returned
     * user id. The user's name gets a "?" appended unless the reloaded bill holds that same id in
     * the given field.
     */
    private static String warn(IEarlyWarnCustomReceiver receiver, DynamicObject bill, String field) {
        List<Long> ids = EarlyWarnings.receivers(receiver, "cas_paybill", bill, Store.add("cas_paybill", "billno", "FK-x"));
        String name = Store.stored("bos_user", ids.get(0)).getString("name");
        // The bill is reloaded by primary key, so the comparison uses what the plugin saved, not
        // the in-memory object.
        return name + (ids.get(0).equals(Store.load("cas_paybill", bill.getPkValue()).get(field)) ? "" : "?");
    }

    @Test
    void paymentWarningsGoToEachRoleMemberInTurnAndMarkTheBill() {
        user("A", "FB001");
        user("B", "FB001");
        user("C", "FBK001");
        user("D", "FBK001");
        DynamicObject bill = Store.add("cas_paybill", "billno", "FK001");
        StringBuilder turns = new StringBuilder();
        // Three rounds, each calling both receivers on the same bill, so each receiver's rotation
        // can be seen across calls.
        for (int i = 0; i < 3; i++) {
            turns.append(warn(new PayBillCustomReceiverPlugin(), bill, "yrpg_fail_user"));
            turns.append(warn(new PayChainBillReceiverPlugin(), bill, "yrpg_chain_user"));
        }
        // The fail receiver walks role FB001 as A, B, A and the chain receiver walks FBK001 as C,
        // D, C, interleaved to ACBDAC. Each wraps after its last member, the two rotations do not
        // affect each other, and no letter carries a "?".
        assertEquals("ACBDAC", turns.toString());
    }

    @Test
    void writeOutFlagsTheWarnedBillsWhoseAcquiringStatusIs2() {
        DynamicObject due = Store.add("er_publicreimbursebill", "billno", "A", "yrpg_acquiringstatus", "2");
        DynamicObject other = Store.add("er_publicreimbursebill", "billno", "B", "yrpg_acquiringstatus", "1");
        EarlyWarnings.writeOut(new SetFlagacctorPlugin(), "er_publicreimbursebill", due, other);
        // Only the bill with acquiring status "2" gets yrpg_iswarn true; the status "1" bill stays
        // false.
        assertEquals("true:false", Store.load("er_publicreimbursebill", due.getPkValue()).getBoolean("yrpg_iswarn") + ":"
                + Store.load("er_publicreimbursebill", other.getPkValue()).getBoolean("yrpg_iswarn"));
    }
}
