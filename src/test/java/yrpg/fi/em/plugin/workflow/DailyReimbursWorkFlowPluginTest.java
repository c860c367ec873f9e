/*
 * Checks workflow plugins and bill conversion plugins through the standin Workflows and Converts
 * helpers. Workflow tests build an execution from a bill, a list of current approver ids and a
 * variable map, then read back either the stored bill or the computed user ids. Conversion tests
 * push a source bill to a target entity with one plugin and inspect the first produced object. The
 * questionnaire test also reads the message the conversion sends.
 */
package yrpg.fi.em.plugin.workflow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import standin.Converts;
import standin.Host;
import standin.Store;
import standin.Workflows;

class DailyReimbursWorkFlowPluginTest {

    /**
     * One day in milliseconds; dates below are whole days after the epoch, so delays can be
     * checked by day count.
     */
    private static final long DAY = 86400_000L;

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void notifyMarksTheBillRepaid() {
        DynamicObject bill = Store.add("er_tripreimbursebill", "billno", "BC01", "yrpg_isreturn", false);
        Workflows.notify(DailyReimbursWorkFlowPlugin.class, Workflows.execution(bill, Collections.emptyList(), Collections.emptyMap()));
        assertEquals(true, Store.load("er_tripreimbursebill", bill.getPkValue()).getBoolean("yrpg_isreturn"));
    }

    @Test
    void notifyWritesTheFirstCurrentApproverAsAuditPostOnlyWhenHeExists() {
        DynamicObject user = Store.add("bos_user", "number", "U1");
        DynamicObject bill = Store.add("er_tripreimbursebill", "billno", "BC01");
        // The first current approver id, 999, matches no user, so yrpg_acctor stays empty even
        // though the second id is a real user; only the first id is tried.
        Workflows.notify(SetAuditWorkflowPlugin.class, Workflows.execution(bill, Arrays.asList(999L, (Long) user.getPkValue()), Collections.emptyMap()));
        assertNull(Store.load("er_tripreimbursebill", bill.getPkValue()).get("yrpg_acctor"));
        Workflows.notify(SetAuditWorkflowPlugin.class, Workflows.execution(bill, Arrays.asList((Long) user.getPkValue()), Collections.emptyMap()));
        assertEquals("U1", Store.load("er_tripreimbursebill", bill.getPkValue()).getString("yrpg_acctor.number"));
    }

    @Test
    void participantsAreTheUsersOfTheNodesLevels() {
        DynamicObject a = Store.add("bos_user", "yrpg_rank", "P1");
        Store.add("bos_user", "yrpg_rank", "P2");
        DynamicObject c = Store.add("bos_user", "yrpg_rank", "P3");
        List<Long> ids = Workflows.calcUserIds(UserFilterIWorkflowPlugin.class,
                Workflows.execution(a, Collections.emptyList(), Collections.singletonMap("level", "P1,P3")));
        assertEquals(Arrays.asList(a.getPkValue(), c.getPkValue()), ids);
    }

    private Date delayed(String source, String target, Class<? extends AbstractConvertPlugIn> plugin) {
        // Loan configs are audited on days 1 and 3 with 10 and 30 days; prepay configs are audited
        // on days 2 and 4 with 20 and 40 days.
        config("er_dailyloanbill", 1, 10);
        config("er_dailyloanbill", 3, 30);
        config("er_prepaybill", 2, 20);
        config("er_prepaybill", 4, 40);
        // Dated later but in status A and with no adapter bill, so its 99 days must not be chosen.
        Store.add("yrpg_delayparamconfig", "billstatus", "A", "auditdate", new Date(9 * DAY))
                .getDynamicObjectCollection("entryentity").addNew().set("yrpg_maxdelaydays", 99);
        DynamicObject bill = Store.add(source, "billno", "JK01", "yrpg_repaydatebef", new Date(100 * DAY));
        // Repayment before the delay is day 100, and the delayed date is read from
        // yrpg_repaydateaft of the first pushed object.
        return Converts.push(source, target, new DynamicObject[]{bill}, plugin).get(0).getDate("yrpg_repaydateaft");
    }

    /**
     * A status C config audited on the given day that allows the given number of delay days for
     * one adapter bill type.
     */
    private void config(String adapter, int auditDay, int days) {
        DynamicObject c = Store.newObject("yrpg_delayparamconfig");
        c.set("billstatus", "C");
        c.set("auditdate", new Date(auditDay * DAY));
        c.getDynamicObjectCollection("entryentity").addNew().set("yrpg_adapterbill", adapter);
        c.getDynamicObjectCollection("entryentity").get(0).set("yrpg_maxdelaydays", days);
        Store.save(c);
    }

    @Test
    void loanDelayBillRepaysAfterTheLatestAuditedConfigsDelayForLoans() {
        // Day 100 plus the 30 days of the loan config audited latest (day 3) gives day 130.
        assertEquals(new Date(130 * DAY), delayed("er_dailyloanbill", "yrpg_dailyloandelaybill",
                DailyloanBillToDailyloanDelayConvertPlugin.class));
    }

    @Test
    void prepayDelayBillRepaysAfterTheLatestAuditedConfigsDelayForPrepayments() {
        // Day 100 plus the 40 days of the prepay config audited on day 4 gives day 140.
        assertEquals(new Date(140 * DAY), delayed("er_prepaybill", "yrpg_prepaydelaybill",
                PrepayBillToPrepayDelayBillConvertPlugin.class));
    }

    @Test
    void satisfactionQuestionnaireIsTitledAndSentToTheAuditor() {
        Store.add("bos_formmeta", "number", "er_dailyreimbursebill", "name", "费用报销单");
        DynamicObject auditor = Store.add("bos_user", "number", "U9");
        DynamicObject bill = Store.add("er_dailyreimbursebill", "billno", "BF0001", "auditor", auditor);
        DynamicObject survey = Converts.push("er_dailyreimbursebill", "yrpg_satisfactionrating", new DynamicObject[]{bill},
                PushToYrpgSatisfactionRatingConvertPlugin.class).get(0);
        // The title is the form name from bos_formmeta, then the bill number, then a fixed suffix.
        assertEquals("费用报销单BF0001共享运营满意度调查问卷", survey.getString("yrpg_title"));
        // The conversion also sends a message to the bill's auditor whose link opens the new
        // questionnaire by its primary key.
        MessageInfo message = Workflows.messages().get(0);
        assertEquals("您有一条满意度调查问卷费用报销单BF0001共享运营满意度调查问卷待填写，请及时处理", message.getTitle());
        assertEquals(Collections.singletonList(auditor.getPkValue()), message.getUserIds());
        assertTrue(message.getContentUrl().endsWith("/index.html?formId=yrpg_satisfactionrating&pkId=" + survey.getPkValue()));
    }
}
