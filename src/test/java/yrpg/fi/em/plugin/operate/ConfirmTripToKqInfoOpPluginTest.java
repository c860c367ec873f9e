/*
 * Checks that confirming a trip request resends the travellers' attendance to the attendance
 * service, which is run as an embedded HTTP server. Before each test a fresh server holds
 * attendance records for both travellers of bill CC001, ending on the trip's last day. An enabled
 * attendance setting links the bill's change type to one cost company. The helpers build and save
 * a trip bill and run the confirm operation under a given plugin. The assertions then read the
 * server's records, the requests it received and the stored API log.
 */
package yrpg.fi.em.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.exception.KDBizException;
import outside.AttendanceServer;
import standin.Host;
import standin.Operations;
import standin.Store;

class ConfirmTripToKqInfoOpPluginTest {

    private AttendanceServer kq;
    private DynamicObject bgType;
    private DynamicObject company;

    @BeforeEach
    void reset() {
        Host.reset();
        kq = AttendanceServer.start();
        bgType = Store.add("yrpg_bgtype", "number", "CC");
        company = Store.add("bos_org", "number", "1300");
        // The setting is saved in status C and enabled, with the cost company in its multi-select
        // list, so a bill is matched by its change type together with its cost company.
        DynamicObject set = Store.newObject("yrpg_kaoqin_set");
        set.set("status", "C");
        set.set("enable", "1");
        set.set("yrpg_bgtype", bgType);
        set.getDynamicObjectCollection("yrpg_costcompany").addNew().set("fbasedataid", company);
        Store.save(set);
        JSONObject old = new JSONObject();
        old.put("startDate", "2024-05-01");
        old.put("endDate", "2024-05-10");
        // Both travellers start with the same record object, so only the plugin's resend can give
        // them different end dates.
        kq.trips.put("CC001", new LinkedHashMap<>());
        kq.trips.get("CC001").put("U1", old);
        kq.trips.get("CC001").put("U2", old);
    }

    @AfterEach
    void stop() {
        kq.close();
    }

    private DynamicObject trip(DynamicObject costCompany) {
        DynamicObject bill = Store.newObject("er_tripreqbill");
        bill.set("billno", "CC001");
        bill.set("yrpg_bgtype", bgType);
        bill.set("costcompany", costCompany);
        // The creator supplies the name and number that the API log is expected to show as
        // name(number).
        bill.set("creator", Store.add("bos_user", "name", "张三", "number", "U1"));
        bill.getDynamicObjectCollection("tripentry").addNew().set("startdate", "2024-05-01");
        bill.getDynamicObjectCollection("tripentry").addNew().set("enddate", "2024-05-10");
        // U1 confirms an earlier end than the trip's last day, while U2 confirms the last day
        // itself.
        for (String[] c : new String[][]{{"U1", "2024-05-06"}, {"U2", "2024-05-10"}}) {
            DynamicObject row = bill.getDynamicObjectCollection("yrpg_tripconfirmentry").addNew();
            row.set("yrpg_user", Store.add("bos_user", "number", c[0]));
            row.set("yrpg_enddate", c[1]);
        }
        return Store.save(bill);
    }

    /**
     * Registers the plugin before each execution, so the same operation key runs whichever plugin
     * class the test passes in.
     */
    private static void confirm(DynamicObject bill, Class<? extends AbstractOperationServicePlugIn> plugin) {
        Operations.register("er_tripreqbill", "yrpg_confirm", plugin);
        Operations.execute("yrpg_confirm", "er_tripreqbill", new DynamicObject[]{bill}, null);
    }

    /**
     * Shared by both plugin classes: U1's record is cut back to the confirmed day, U2's stays on
     * the last day, the delete endpoint is called exactly once, and the first log row shows a
     * successful call.
     */
    private void assertAttendanceEndsOnTheConfirmedDate(Class<? extends AbstractOperationServicePlugIn> plugin) {
        confirm(trip(company), plugin);
        assertEquals("2024-05-06", kq.trips.get("CC001").get("U1").getString("endDate"));
        assertEquals("2024-05-10", kq.trips.get("CC001").get("U2").getString("endDate"));
        assertEquals(1, kq.received("/kq/cc/delKqInfoFromTrip").size());
        DynamicObject log = Store.stored("openapi_log_data").get(0);
        assertEquals("张三(U1)", log.getString("username"));
        assertEquals(true, log.get("status"));
    }

    @Test
    void confirmResendsAttendanceOfTravellersBackBeforeTheTripsEnd() {
        assertAttendanceEndsOnTheConfirmedDate(ConfirmTripToKqInfoOpPlugin.class);
    }

    @Test
    void copyResendsAttendanceOfTravellersBackBeforeTheTripsEnd() {
        assertAttendanceEndsOnTheConfirmedDate(ConfirmTripToKqInfoThOpPlugin.class);
    }

    @Test
    void tripsNoAttendanceSettingMatchesAreNotSent() {
        // A cost company that no enabled setting lists gets no match, so the server must see no
        // request at all.
        confirm(trip(Store.add("bos_org", "number", "7600")), ConfirmTripToKqInfoOpPlugin.class);
        assertTrue(kq.requests.isEmpty());
    }

    @Test
    void unreachableAttendanceSystemStopsTheConfirm() {
        DynamicObject bill = trip(company);
        // The server is closed before the URL property points at it, so the call is refused and
        // the plugin has to turn that into a business exception.
        kq.close();
        System.setProperty("yrpg.fi.em.Att.url", kq.baseUrl() + "/kq?" + AttendanceServer.ENV);
        try {
            KDBizException e = assertThrows(KDBizException.class, () -> confirm(bill, ConfirmTripToKqInfoThOpPlugin.class));
            // Only the prefix of the message is fixed; the cause text after it depends on the
            // connection failure.
            assertTrue(e.getMessage().startsWith("调用考勤接口异常,错误原因:"), e.getMessage());
        } finally {
            // Cleared in finally so that a failing assertion cannot leave the dead URL set for
            // later tests.
            System.clearProperty("yrpg.fi.em.Att.url");
        }
    }
}
