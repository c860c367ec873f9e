/*
 * Tests the trip-request operation plugins by building request bills with trip rows and
 * confirmation rows, then running one plugin per operation on a single bill. The submit check is
 * exercised for overlap with other requests' confirmed trips, unconfirmed trips and unapproved
 * change history, and for matching travellers and day-by-day continuity across trips. The
 * confirmation checks cover row counts, traveller membership and date bounds, and the Ctrip plugin
 * is run against a local server that serves hotel orders. Every date is an offset from today, so
 * the tests do not depend on the calendar.
 */
package yrpg.fi.em.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.exception.KDBizException;
import outside.CtripServer;
import standin.Host;
import standin.Operations;
import standin.Store;

class CheckBeforeSubmitTripreBillOpPluginTest {

    /**
     * Recreated before each test; refusal messages name a traveller by the name field given here.
     */
    private DynamicObject zhang;
    private DynamicObject li;

    @BeforeEach
    void reset() {
        // Host.reset comes first so bills saved by an earlier test cannot show up in the overlap
        // queries of the next one.
        Host.reset();
        zhang = Store.add("bos_user", "number", "U001", "name", "张三");
        li = Store.add("bos_user", "number", "U002", "name", "李四");
    }

    /**
     * Returns local midnight of today plus day, so d(-1) is yesterday at 00:00 in the system zone
     * and all comparisons fall on whole days.
     */
    private static Date d(int day) {
        return Date.from(LocalDate.now().plusDays(day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Appends one trip row plus one travelers row per user, then saves and returns the bill, so
     * calls can be nested to add several trips in order.
     */
    private static DynamicObject trip(DynamicObject bill, int start, int end, DynamicObject... travelers) {
        DynamicObject row = bill.getDynamicObjectCollection("tripentry").addNew();
        row.set("startdate", d(start));
        row.set("enddate", d(end));
        for (DynamicObject t : travelers) {
            row.getDynamicObjectCollection("travelers").addNew().set("fbasedataid", t);
        }
        return Store.save(bill);
    }

    /**
     * Each call adds another confirmed row, so nesting two calls gives the two-row case used by
     * the row-count check.
     */
    private static DynamicObject confirm(DynamicObject bill, DynamicObject user, int start, int end) {
        DynamicObject row = bill.getDynamicObjectCollection("yrpg_tripconfirmentry").addNew();
        row.set("yrpg_user", user);
        row.set("yrpg_startdate", d(start));
        row.set("yrpg_enddate", d(end));
        row.set("yrpg_isconfirm", true);
        return Store.save(bill);
    }

    private static DynamicObject request(String billno, String status) {
        return Store.add("er_tripreqbill", "billno", billno, "billstatus", status, "istravelers", true);
    }

    /**
     * Clearing first leaves the given plugin as the only handler for op; the bill goes in as a
     * one-element array with null options.
     */
    private static OperationResult run(Class<? extends AbstractOperationServicePlugIn> plugin, String op, DynamicObject bill) {
        Operations.clear();
        Operations.register("er_tripreqbill", op, plugin);
        return Operations.execute(op, "er_tripreqbill", new DynamicObject[]{bill}, null);
    }

    /**
     * Fails the test unless the operation throws KDBizException, and hands back its message for
     * comparison.
     */
    private static String refused(Class<? extends AbstractOperationServicePlugIn> plugin, String op, DynamicObject bill) {
        return assertThrows(KDBizException.class, () -> run(plugin, op, bill)).getMessage();
    }

    @Test
    void requestOverlappingAConfirmedTripOfTheTravellerIsRefused() {
        Class<CheckBeforeSubmitTripreBillOpPlugin> p = CheckBeforeSubmitTripreBillOpPlugin.class;
        // TR000 is confirmed for days -10 to -7 and the new request runs -7 to -3, so the two
        // share day -7 and submit is refused.
        DynamicObject old = confirm(trip(request("TR000", "C"), -10, -6, zhang), zhang, -10, -7);
        DynamicObject bill = trip(request("TR001", "A"), -7, -3, zhang);
        assertEquals("张三于单据编码为TR000的出差申请单中存在重合的历史行程！", refused(p, "submit", bill));
        // With TR000 moved to status H, the test expects the same request to pass, so that status
        // is left out of the overlap search.
        old.set("billstatus", "H");
        Store.save(old);
        assertTrue(run(p, "submit", bill).isSuccess());
        // TR002 has no confirmation row, yet its trip on days -6 to -5 still blocks the request.
        DynamicObject unconfirmed = trip(request("TR002", "C"), -6, -5, zhang);
        assertEquals("张三于单据编码为TR002的出差申请单中存在重合的历史行程！", refused(p, "submit", bill));
        unconfirmed.set("billstatus", "I");
        Store.save(unconfirmed);
        // TR003 has no trip row, only a change-history row for days -4 to -2 that includes zhang,
        // and that alone triggers the change-history message.
        DynamicObject history = Store.add("er_tripreqbill", "billno", "TR003", "billstatus", "C");
        DynamicObject h = history.getDynamicObjectCollection("tripchangehistoryentry").addNew();
        h.set("changetime", d(-1));
        h.set("historystartdate", d(-4));
        h.set("historyenddate", d(-2));
        h.getDynamicObjectCollection("historytripchangetravel").addNew().set("fbasedataid", zhang);
        Store.save(history);
        assertEquals("张三于单据编码为TR003的出差申请单未审批通过的变更历史中存在重合的历史行程！", refused(p, "submit", bill));
    }

    @Test
    void tripsMustKeepTheirTravellersAndFollowOnDayByDay() {
        Class<CheckBeforeSubmitTripreBillOpPlugin> p = CheckBeforeSubmitTripreBillOpPlugin.class;
        // The second trip starts on day 3, the day the first ends, and the test counts this as
        // continuous.
        DynamicObject bill = trip(trip(request("TR001", "A"), 1, 3, zhang, li), 3, 5, zhang, li);
        assertTrue(run(p, "submit", bill).isSuccess());
        // li is missing from the second trip, so the traveller sets differ.
        assertEquals("多次行程出差人不一致！", refused(p, "submit", trip(trip(request("TR002", "A"), 10, 12, zhang, li), 12, 14, zhang)));
        // Day 22 to day 23 leaves a gap of one day and is refused, so the next trip must start on
        // the day the previous trip ends.
        assertEquals("第1条行程的结束日期与第2条行程的开始日期不连续，请重新调整行程日期！",
                refused(p, "submit", trip(trip(request("TR003", "A"), 20, 22, zhang), 23, 25, zhang)));
    }

    @Test
    void tripConfirmationMarksTheTripConfirmed() {
        // This bill has an applier but no travelers, and confirming it is expected to set the
        // header flag yrpg_trip on the stored bill.
        DynamicObject bill = confirm(trip(Store.add("er_tripreqbill", "applier", zhang), -5, -1), zhang, -5, -2);
        run(CheckBeforeTripConfirmOpPlugin.class, "tripconfirm", bill);
        DynamicObject saved = Store.load("er_tripreqbill", bill.getPkValue());
        assertTrue(saved.getBoolean("yrpg_trip"));
        assertTrue(saved.getDynamicObjectCollection("yrpg_tripconfirmentry").get(0).getBoolean("yrpg_isconfirm"));
    }

    @Test
    void confirmedDatesMustLieWithinTheTripAndThePast() {
        Class<CheckBeforeTripConfirmOpPlugin> p = CheckBeforeTripConfirmOpPlugin.class;
        assertEquals("行程确认信息分录为空", refused(p, "tripconfirm", trip(request("TR1", "C"), -5, -1, zhang)));
        // Two confirmation rows for a single traveller; the limit of 1 is appended to the message.
        assertEquals("行程确认信息分录条数不能大于出差总人数1",
                refused(p, "tripconfirm", confirm(confirm(trip(request("TR2", "C"), -5, -1, zhang), zhang, -5, -2), zhang, -5, -2)));
        assertEquals("行程确认信息分录1中人员不属于当前出差人", refused(p, "tripconfirm", confirm(trip(request("TR3", "C"), -5, -1, zhang), li, -5, -2)));
        // Confirmed start -4 differs from trip start -5, so the confirmed start must equal the
        // trip start exactly.
        assertEquals("行程确认信息分录1中开始日期不等于行程信息开始日期",
                refused(p, "tripconfirm", confirm(trip(request("TR4", "C"), -5, -1, zhang), zhang, -4, -2)));
        // Confirmed end 0 is later than trip end -1.
        assertEquals("行程确认信息分录1中结束日期不得晚于行程信息结束日期",
                refused(p, "tripconfirm", confirm(trip(request("TR5", "C"), -5, -1, zhang), zhang, -5, 0)));
        assertEquals("行程确认信息分录1中开始日期不得晚于结束日期",
                refused(p, "tripconfirm", confirm(trip(request("TR6", "C"), -5, -1, zhang), zhang, -5, -6)));
        // The trip runs to day 3 but the confirmation ends tomorrow, which is later than today and
        // is refused.
        DynamicObject future = confirm(trip(request("TR7", "C"), -1, 3, zhang), zhang, -1, 1);
        assertEquals("行程确认信息分录1中结束日期不得晚于当前日期", refused(p, "tripconfirm", future));
        // Once this account id is set on the request context, the same bill passes, so the
        // future-date check depends on the account id.
        RequestContext.get().setAccountId("1911255532908315648");
        assertTrue(run(p, "tripconfirm", future).isSuccess());
    }

    @Test
    void ctripOrdersEndingAfterTheConfirmedEndBlockTheConfirmation() {
        // Try-with-resources closes the server even when an assertion fails.
        try (CtripServer ctrip = CtripServer.start()) {
            JSONObject hotel = new JSONObject();
            hotel.put("PreEmployeeID", "U001");
            // The hotel order ends yesterday, so it falls after a confirmed end of day -2 but not
            // after day -1.
            hotel.put("EndTime", new java.text.SimpleDateFormat("yyyy-MM-dd").format(d(-1)));
            hotel.put("OrderDetailStatus", "Confirmed");
            hotel.put("CustomPayAmount", 300);
            hotel.put("AfterServiceFee", 0);
            JSONObject itinerary = new JSONObject();
            itinerary.put("JourneyNo", "TR001");
            itinerary.put("HotelOrderInfoList", java.util.Collections.singletonList(hotel));
            ctrip.itineraries.add(itinerary);
            // The test expects the order check to run only while an app entry is registered;
            // clearing it below lets the early bill pass.
            ctrip.apps.put("YOUR_APP_KEY", "YOUR_APP_SECRET");
            DynamicObject type = Store.add("er_bgtype", "number", "002");
            // Confirmation ends on day -2 while the hotel order for U001 ends on day -1, so the
            // order lies after the confirmed end.
            DynamicObject early = confirm(Store.add("er_tripreqbill", "billno", "TR001", "yrpg_bgtype", type), zhang, -5, -2);
            assertEquals("行程确认信息分录1中结束日期之后还存在携程商旅订单", refused(CheckXieChengOpPlugin.class, "tripconfirm", early));
            // A confirmed end of -1 equals the order's end date, which is not later, so this one
            // passes.
            assertTrue(run(CheckXieChengOpPlugin.class, "tripconfirm",
                    confirm(Store.add("er_tripreqbill", "billno", "TR001", "yrpg_bgtype", type), zhang, -5, -1)).isSuccess());
            ctrip.apps.clear();
            assertTrue(run(CheckXieChengOpPlugin.class, "tripconfirm", early).isSuccess());
        }
    }
}
