/*
 * Tests submit and button plugins on trip requests and reimbursements. The manage-org plugins fill
 * an empty management org from the applier or person, and one submit plugin copies the payee's
 * rank. The road buttons set a node text, and the trip bill plugin picks an accounting period.
 * reset stores org M01 and user U01, whose management org is M01 and rank P5. run stores a bill
 * built from the given fields, runs one registered plugin on its reloaded copy, and returns the
 * stored result.
 */
package yrpg.fi.em.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import standin.Host;
import standin.Operations;
import standin.Store;

class SetManageorgByApplierBeforeSubmitCcsqOrClbxBillOpPluginTest {

    private DynamicObject org;
    private DynamicObject user;

    @BeforeEach
    void reset() {
        Host.reset();
        org = Store.add("bos_adminorg", "number", "M01");
        user = Store.add("bos_user", "number", "U01", "managementorg", org, "yrpg_rank", "P5");
    }

    /**
     * fields are alternating field names and values passed to Store.add; with none, the bill is
     * stored empty.
     */
    private static DynamicObject run(String op, Class<? extends AbstractOperationServicePlugIn> plugin, Object... fields) {
        DynamicObject bill = Store.add("er_tripreqbill", fields);
        Operations.clear();
        Operations.register("er_tripreqbill", op, plugin);
        Operations.execute(op, "er_tripreqbill", new DynamicObject[]{Store.load("er_tripreqbill", bill.getPkValue())}, null);
        return Store.stored("er_tripreqbill", bill.getPkValue());
    }

    /**
     * Returns null when no org is set, so the skip cases can assert null.
     */
    private static Object orgOf(DynamicObject bill) {
        DynamicObject org = bill.getDynamicObject("yrpg_manageorg");
        return org == null ? null : org.getString("number");
    }

    @Test
    void eachVariantFillsAnEmptyManageorgFromTheUser() {
        assertEquals("M01", orgOf(run("submit", SetManageorgByApplierBeforeSubmitCcsqOrClbxBillOpPlugin.class, "applier", user)));
        assertEquals("M01", orgOf(run("submit", SetManageorgByApplierBeforeSubmitFybxOrDgbxOrFyftBillOpPlugin.class, "applier", user)));
        assertEquals("M01", orgOf(run("submit", SetManageorgByApplierBeforeSubmitHttzBillOpPlugin.class, "applier", user)));
        assertEquals("M01", orgOf(run("submit", SetManageorgByApplierBeforeSubmitNewBillOpPlugin.class, "applier", user)));
        // This variant reads the user from yrpg_person rather than applier.
        assertEquals("M01", orgOf(run("submit", SetManageorgByUserBeforeSubmitNewBillOpPlugin.class, "yrpg_person", user)));
    }

    @Test
    void pushedBillsAndFilledOrgsAreLeftAlone() {
        // Each variant skips on a different marker: sourcebillid, yrpg_ispush or srcsourceid. In
        // each case the org stays empty even though the applier has one.
        assertNull(orgOf(run("submit", SetManageorgByApplierBeforeSubmitCcsqOrClbxBillOpPlugin.class, "applier", user, "sourcebillid", "77")));
        assertNull(orgOf(run("submit", SetManageorgByApplierBeforeSubmitFybxOrDgbxOrFyftBillOpPlugin.class, "applier", user, "yrpg_ispush", true)));
        assertNull(orgOf(run("submit", SetManageorgByApplierBeforeSubmitHttzBillOpPlugin.class, "applier", user, "srcsourceid", 77L)));
        DynamicObject own = Store.add("bos_adminorg", "number", "M02");
        // The New variants keep an org already on the bill (M02) instead of replacing it with the
        // user's M01.
        assertEquals("M02", orgOf(run("submit", SetManageorgByApplierBeforeSubmitNewBillOpPlugin.class, "applier", user, "yrpg_manageorg", own)));
        assertEquals("M02", orgOf(run("submit", SetManageorgByUserBeforeSubmitNewBillOpPlugin.class, "yrpg_person", user, "yrpg_manageorg", own)));
    }

    @Test
    void submitCopiesTheEmployeePayeesRank() {
        DynamicObject bill = Store.newObject("er_dailyreimbursebill");
        bill.getDynamicObjectCollection("accountentry").addNew().set("payertype", "er_payeer");
        // Only this row's payee type is er_payeer, whose payer links back to the user with rank
        // P5; the supplier row must stay without a rank.
        bill.getDynamicObjectCollection("accountentry").get(0).set("payer", Store.add("er_payeer", "payer", user));
        bill.getDynamicObjectCollection("accountentry").addNew().set("payertype", "bd_supplier");
        Store.save(bill);
        Operations.register("er_dailyreimbursebill", "submit", SubmitSetPayerRankOpPlugin.class);
        Operations.execute("submit", "er_dailyreimbursebill", new DynamicObject[]{Store.load("er_dailyreimbursebill", bill.getPkValue())}, null);
        DynamicObject saved = Store.stored("er_dailyreimbursebill", bill.getPkValue());
        assertEquals("P5", saved.getDynamicObjectCollection("accountentry").get(0).getString("yrpg_rank"));
        assertNull(saved.getDynamicObjectCollection("accountentry").get(1).getString("yrpg_rank"));
    }

    @Test
    void roadButtonsSetTheirNode() {
        assertEquals("节点1", run("road1", UpdateRoadAfterClickOperationRoad1OpPlugin.class).getString("yrpg_road"));
        assertEquals("节点2", run("road2", UpdateRoadAfterClickOperationRoad2OpPlugin.class).getString("yrpg_road"));
    }

    @Test
    void tripBillTakesThisMonthsPeriodBeforeTheClosingDayAndTheNextAfterIt() throws Exception {
        Date now = new Date();
        String thisMonth = new SimpleDateFormat("yyyyMM").format(now);
        Calendar next = Calendar.getInstance();
        next.set(Calendar.DAY_OF_MONTH, 1);
        next.add(Calendar.MONTH, 1);
        next.set(Calendar.HOUR_OF_DAY, 0);
        Store.add("bd_period", "number", thisMonth);
        // 86400000L * 40 is 40 days in milliseconds, so "later" begins well after "next" and is
        // stored before it. Picking "next" therefore cannot come from stored order alone.
        Store.add("bd_period", "number", "later", "begindate", new Date(next.getTimeInMillis() + 86400000L * 40));
        Store.add("bd_period", "number", "next", "begindate", next.getTime());
        // A closing day of 31 is never passed, so a bill in status A takes this month's period,
        // numbered yyyyMM.
        SystemParamServiceHelper.setAppParameter("em", 100000L, "yrpg_emclosedate1", "31");
        DynamicObject before = run("submit", TripBillOpPlugin.class, "billstatus", "A");
        assertEquals(thisMonth, before.getDynamicObject("yrpg_period").getString("number"));
        // With closing day 0 every day is past closing, so a bill in status D takes the period
        // that begins on the first of next month.
        SystemParamServiceHelper.setAppParameter("em", 100000L, "yrpg_emclosedate1", "0");
        DynamicObject after = run("submit", TripBillOpPlugin.class, "billstatus", "D");
        assertEquals("next", after.getDynamicObject("yrpg_period").getString("number"));
        boolean sameYear = new SimpleDateFormat("yyyy").format(now).equals(new SimpleDateFormat("yyyy").format(next.getTime()));
        // The bill's yrpg_bgdate is set to that period start only when it falls in the current
        // year; in December's rollover it stays null.
        assertEquals(sameYear ? next.getTime() : null, after.getDate("yrpg_bgdate"));
        // A bill in status C gets no period at all.
        assertNull(run("submit", TripBillOpPlugin.class, "billstatus", "C").get("yrpg_period"));
    }
}
