/*
 * Tests the close, submit and save operation plugins of expense bills. Each test stores a bill,
 * registers the plugin under test for one operation and executes that operation on a freshly
 * loaded copy of the bill. Closed is also registered as the close plugin of the budget
 * reimbursement records, so any close that the plugin under test passes on to those records ends
 * up in its static ID list. The other tests check that submit is refused before the cost company's
 * month-end closing period, and that saving a reimbursement creates one marketing application and
 * then updates it.
 */
package yrpg.fi.em.plugin.operate.slm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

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

class CommonBillCloseOpPluginTest {

    /**
     * Records the primary key of every entity the close operation receives, in the order it
     * receives them, so a test can see which budget records were closed.
     */
    public static class Closed extends AbstractOperationServicePlugIn {
        /**
         * The list is static, so it carries over between executions and tests; reset and the loop
         * in the close test clear it.
         */
        static final List<Object> IDS = new ArrayList<>();

        @Override
        public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
            Arrays.stream(e.getDataEntities()).forEach(b -> IDS.add(b.getPkValue()));
        }
    }

    @BeforeEach
    void reset() {
        Host.reset();
        Closed.IDS.clear();
    }

    /**
     * Registrations are cleared before each run so plugins from an earlier run cannot fire. The
     * operation runs on a reloaded copy, so the plugin sees the stored state and not the object
     * the test built. Business errors reach the caller as a thrown KDBizException instead of a
     * result.
     */
    private static OperationResult run(String entity, String op, Class<? extends AbstractOperationServicePlugIn> plugin, DynamicObject bill) {
        Store.save(bill);
        Operations.clear();
        Operations.register(entity, op, plugin);
        // The closebill operation on the budget records always goes to Closed, whatever plugin is
        // under test.
        Operations.register("yrpg_ebgt_reimbursement", "closebill", Closed.class);
        return Operations.execute(op, entity, new DynamicObject[]{Store.load(entity, bill.getPkValue())}, null);
    }

    @Test
    void closingABillClosesItsOwnBudgetRecords() {
        // Each pair is a bill entity and the source-bill-type label the plugin has to match on the
        // budget records it closes.
        String[][] types = {{"er_contractbill", "合同台账"}, {"er_applyprojectbill", "立项单"}, {"er_tripreqbill", "出差申请单"},
                {"er_dailyreimbursebill", "费用报销单"}, {"er_publicreimbursebill", "对公报销单"}};
        for (String[] type : types) {
            Closed.IDS.clear();
            DynamicObject bill = Store.add(type[0], "billno", "B1");
            // Only this record matches both the bill's id and its type label. The next two are
            // decoys: one has the same id but another type, the other has the same type but
            // another document id. The plugin therefore has to filter on both fields.
            DynamicObject own = Store.add("yrpg_ebgt_reimbursement", "yrpg_ebgt_documentsid", bill.getPkValue().toString(), "yrpg_ebgt_srcbilltype", type[1]);
            Store.add("yrpg_ebgt_reimbursement", "yrpg_ebgt_documentsid", bill.getPkValue().toString(), "yrpg_ebgt_srcbilltype", "其他");
            Store.add("yrpg_ebgt_reimbursement", "yrpg_ebgt_documentsid", "1", "yrpg_ebgt_srcbilltype", type[1]);
            run(type[0], "closebill", CommonBillCloseOpPlugin.class, bill);
            // An exact single-element list, so the check fails if a decoy is closed or if the
            // matching record is closed twice.
            assertEquals(Collections.singletonList(own.getPkValue()), Closed.IDS, type[0]);
        }
    }

    /**
     * Builds an enabled month-end closing record for org. Its one row tells the submit check to
     * read the daily reimbursement's org from costcompany and its period from yrpg_period.
     */
    private DynamicObject closing(DynamicObject org) {
        DynamicObject closing = Store.newObject("yrpg_ebgt_closingendmonth");
        closing.set("enable", "1");
        closing.set("yrpg_useorg", org);
        closing.set("yrpg_nowperiod", Store.add("bd_period", "number", "202405"));
        DynamicObject row = closing.getDynamicObjectCollection("yrpg_relatedentryentity").addNew();
        row.set("yrpg_checkbill", Store.add("bos_entityobject", "number", "er_dailyreimbursebill"));
        row.set("yrpg_orgtag", "costcompany");
        row.set("yrpg_periodtag", "yrpg_period");
        return Store.save(closing);
    }

    /**
     * Each call adds a new period record with the given number, so the bill never shares the
     * closing record's period object.
     */
    private static DynamicObject daily(DynamicObject org, String period) {
        DynamicObject bill = Store.newObject("er_dailyreimbursebill");
        bill.set("costcompany", org);
        bill.set("yrpg_period", Store.add("bd_period", "number", period));
        return bill;
    }

    @Test
    void submitBeforeTheClosedPeriodIsRefused() {
        DynamicObject org = Store.add("bos_org", "number", "C01");
        closing(org);
        // A bill whose period comes before the closing's current period is refused with this exact
        // message. The same period passes, and so does a company that has no closing record, even
        // with an early period.
        assertEquals("单据期间小于月末关账当前期间，不允许提交！", assertThrows(KDBizException.class,
                () -> run("er_dailyreimbursebill", "submit", CommonBillSubmitOpPlugin.class, daily(org, "202404"))).getMessage());
        assertTrue(run("er_dailyreimbursebill", "submit", CommonBillSubmitOpPlugin.class, daily(org, "202405")).isSuccess());
        assertTrue(run("er_dailyreimbursebill", "submit", CommonBillSubmitOpPlugin.class, daily(Store.add("bos_org", "number", "C02"), "202401")).isSuccess());
    }

    /**
     * Sets up one push-setting row that maps cost centre CC01 to org P01 and sale team T01. It
     * also adds a YXQJ period around the current date and an unsaved bill with one expense row in
     * CC01, one authenticity row of 100 and one affiliation row.
     */
    private DynamicObject reimbursement(String entity) {
        DynamicObject center = Store.add("bos_costcenter", "number", "CC01");
        Store.add("yrpg_exp_accountpushset", "yrpg_type", "D", "billstatus", "C", "yrpg_costcenter", center,
                "org", Store.add("bos_org", "number", "P01"), "yrpg_saleteam", Store.add("yrpg_saleteam", "number", "T01"));
        DynamicObject type = Store.add("bd_periodtype", "number", "YXQJ");
        // The period runs from one day before to one day after the current time (86400000 ms each
        // way), so the bill date set below always falls inside it.
        Store.add("bd_period", "number", "YX2024", "periodtype", type, "isadjustperiod", false,
                "beginDate", new Date(System.currentTimeMillis() - 86400000L), "enddate", new Date(System.currentTimeMillis() + 86400000L));
        DynamicObject bill = Store.newObject(entity);
        bill.set("billno", "BX01");
        bill.set("yrpg_bgdate", new Date());
        bill.getDynamicObjectCollection("expenseentryentity").addNew().set("std_entrycostcenter", center);
        bill.getDynamicObjectCollection("yrpg_loauthenticity").addNew().set("yrpg_ebgt_realexpamount", 100);
        bill.getDynamicObjectCollection("yrpg_realaffiliations").addNew().set("yrpg_exryid", "9");
        return bill;
    }

    /**
     * Flattens the first stored application into count, billno, source type, period, provider org,
     * sale team, authenticity amounts and affiliation row count. For example, "1|BX01|…|100|1"
     * proves that exactly one application exists and shows its copied fields.
     */
    private static String application() {
        DynamicObject app = Store.stored("yrpg_ebgt_application").get(0);
        return Store.stored("yrpg_ebgt_application").size() + "|" + app.getString("billno") + "|" + app.getString("yrpg_ebgt_srcbilltype")
                + "|" + app.getDynamicObject("yrpg_ebgt_period").getString("number") + "|" + app.getDynamicObject("yrpg_provorg").getString("number")
                + "|" + app.getDynamicObject("yrpg_ebgt_saleteam").getString("number") + "|"
                + app.getDynamicObjectCollection("yrpg_ebgt_authenticity").stream().map(r -> r.getBigDecimal("yrpg_ebgt_realexpamount").intValue() + "")
                .collect(Collectors.joining(",")) + "|" + app.getDynamicObjectCollection("yrpg_realaffiliations").size();
    }

    @Test
    void savingAReimbursementCreatesThenUpdatesItsMarketingApplication() {
        DynamicObject bill = reimbursement("er_dailyreimbursebill");
        run("er_dailyreimbursebill", "save", ExpenseReimbursementSaveOpPlugin.class, bill);
        assertEquals("P01", Store.stored("er_dailyreimbursebill").get(0).getDynamicObject("yrpg_provorg").getString("number"));
        assertEquals("1|BX01|费用报销单|YX2024|P01|T01|100|1", application());
        // The second save adds an amount of 50. The expected count stays 1 while the amounts
        // become "100,50", so the existing application is updated and no second one is created.
        bill.getDynamicObjectCollection("yrpg_loauthenticity").addNew().set("yrpg_ebgt_realexpamount", 50);
        run("er_dailyreimbursebill", "save", ExpenseReimbursementSaveOpPlugin.class, bill);
        assertEquals("1|BX01|费用报销单|YX2024|P01|T01|100,50|1", application());
    }

    @Test
    void aDefaultOrgRowWithoutSaleTeamDoesNotStopTheSave() {
        // An extra push-setting row of the same type and status for another cost centre has no
        // sale team. The save still has to succeed and give the same application as before.
        Store.add("yrpg_exp_accountpushset", "yrpg_type", "D", "billstatus", "C", "yrpg_costcenter", Store.add("bos_costcenter", "number", "CC02"),
                "org", Store.add("bos_org", "number", "P02"));
        run("er_dailyreimbursebill", "save", ExpenseReimbursementSaveOpPlugin.class, reimbursement("er_dailyreimbursebill"));
        assertEquals("1|BX01|费用报销单|YX2024|P01|T01|100|1", application());
    }

    @Test
    void savingAPublicReimbursementCreatesThenUpdatesItsMarketingApplication() {
        DynamicObject bill = reimbursement("er_publicreimbursebill");
        run("er_publicreimbursebill", "save", PublicReimbursementSaveOpPlugin.class, bill);
        // The last field is 0 here, where the daily bill gives 1: affiliation rows are not copied
        // into the application for public reimbursements.
        assertEquals("1|BX01|对公报销单|YX2024|P01|T01|100|0", application());
        bill.getDynamicObjectCollection("yrpg_loauthenticity").addNew().set("yrpg_ebgt_realexpamount", 50);
        run("er_publicreimbursebill", "save", PublicReimbursementSaveOpPlugin.class, bill);
        assertEquals("1|BX01|对公报销单|YX2024|P01|T01|100,50|0", application());
    }
}
