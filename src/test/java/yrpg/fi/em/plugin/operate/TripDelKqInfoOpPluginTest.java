/*
 * Tests the attendance sync of trip request bills against a local AttendanceServer.
 * TripDelKqInfoOpPlugin is run on discard and TripToKqInfoThOpPlugin on audit. Each test seeds
 * attendance records with kq(), builds and saves a bill with trip(), and binds one plugin to one
 * operation with run(). It then inspects the server's trips map (bill number to user number to
 * JSON dates), its request list and the stored openapi_log_data rows. A fresh server is started
 * before every test and closed after it.
 */
package yrpg.fi.em.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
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

class TripDelKqInfoOpPluginTest {

    private AttendanceServer att;
    private DynamicObject user;
    private DynamicObject bgtype;

    @BeforeEach
    void reset() {
        Host.reset();
        att = AttendanceServer.start();
        // The user number U01 is the key kq() writes under, so seeded attendance belongs to this
        // bill's traveller.
        user = Store.add("bos_user", "number", "U01", "name", "张三");
        bgtype = Store.add("yrpg_bgtype", "number", "LX001");
    }

    @AfterEach
    void close() {
        att.close();
    }

    /**
     * Parses in the JVM's default time zone; a malformed date throws ParseException, which is why
     * callers declare Exception.
     */
    private static Date day(String d) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd").parse(d);
    }

    /**
     * Creates the inner map on the first call for a trip number, then puts or overwrites the U01
     * entry, so a second call for the same trip replaces the first dates.
     */
    private void kq(String trip, String start, String end) {
        att.trips.computeIfAbsent(trip, k -> new LinkedHashMap<>())
                .put("U01", new JSONObject().fluentPut("startDate", start).fluentPut("endDate", end));
    }

    /**
     * Every bill built here has the number CCSQ01, the same key kq() seeds, and one trip row with
     * U01 as its only traveller. The cost company carries the number C01 that kaoqinSet() also
     * uses, though each call adds a new bos_org record.
     */
    private DynamicObject trip(String status, String start, String end) throws Exception {
        DynamicObject bill = Store.newObject("er_tripreqbill");
        bill.set("billno", "CCSQ01");
        bill.set("billstatus", status);
        bill.set("creator", user);
        bill.set("yrpg_bgtype", bgtype);
        bill.set("costcompany", Store.add("bos_org", "number", "C01"));
        bill.set("costdept", Store.add("bos_adminorg", "number", "D01"));
        bill.set("std_costcenter", Store.add("bos_costcenter", "number", "CC01"));
        DynamicObject row = bill.getDynamicObjectCollection("tripentry").addNew();
        row.set("startdate", day(start));
        row.set("enddate", day(end));
        row.getDynamicObjectCollection("travelers").addNew().set("fbasedataid", user);
        return Store.save(bill);
    }

    /**
     * Clearing first leaves only this plugin bound. The bill is reloaded by its primary key, so
     * the plugin sees the saved state rather than the caller's in-memory object.
     */
    private static void run(String op, Class<? extends AbstractOperationServicePlugIn> plugin, DynamicObject bill) {
        Operations.clear();
        Operations.register("er_tripreqbill", op, plugin);
        Operations.execute(op, "er_tripreqbill", new DynamicObject[]{Store.load("er_tripreqbill", bill.getPkValue())}, null);
    }

    @Test
    void discardingATripDeletesItsAttendance() throws Exception {
        kq("CCSQ01", "2024-05-01", "2024-05-03");
        // A second trip is seeded so the test can show that only CCSQ01 is emptied and CCSQ09
        // keeps its single user.
        kq("CCSQ09", "2024-06-01", "2024-06-03");
        run("discard", TripDelKqInfoOpPlugin.class, trip("E", "2024-05-01", "2024-05-03"));
        assertTrue(att.trips.get("CCSQ01").isEmpty());
        assertEquals(1, att.trips.get("CCSQ09").size());
        // The first log row must carry thirdappname KQ and status true, joined here into one
        // string.
        assertEquals("KQ:true", Store.stored("openapi_log_data").get(0).getString("thirdappname") + ":"
                + Store.stored("openapi_log_data").get(0).getString("status"));
    }

    @Test
    void onlyDiscardedTripsAreSentAndAFailedCallIsReported() throws Exception {
        // A bill with status C sends no request at all.
        run("discard", TripDelKqInfoOpPlugin.class, trip("C", "2024-05-01", "2024-05-03"));
        assertTrue(att.requests.isEmpty());
        // The URL is read before close and written back after it, so the plugin still targets the
        // closed server's address and its call fails.
        String url = System.getProperty("yrpg.fi.em.Att.url");
        att.close();
        System.setProperty("yrpg.fi.em.Att.url", url);
        try {
            DynamicObject bill = trip("E", "2024-05-01", "2024-05-03");
            assertTrue(assertThrows(KDBizException.class, () -> run("discard", TripDelKqInfoOpPlugin.class, bill))
                    .getMessage().startsWith("调用考勤接口异常,错误原因:"));
        } finally {
            // Runs in finally so the @AfterEach close always has a running server.
            att = AttendanceServer.start();
        }
    }

    /**
     * Saves one enabled attendance setting with the same bgtype as the bill and a cost company
     * numbered C01. The last test shows that a bill whose bgtype differs from it sends nothing.
     */
    private void kaoqinSet() {
        DynamicObject set = Store.newObject("yrpg_kaoqin_set");
        set.set("status", "C");
        set.set("enable", "1");
        set.set("yrpg_bgtype", bgtype);
        set.getDynamicObjectCollection("yrpg_costcompany").addNew().set("fbasedataid", Store.add("bos_org", "number", "C01"));
        Store.save(set);
    }

    @Test
    void auditedTripInTheAttendanceSetIsPushed() throws Exception {
        kaoqinSet();
        run("audit", TripToKqInfoThOpPlugin.class, trip("B", "2024-05-01", "2024-05-03"));
        // The pushed record is expected to hold the bill's dates as yyyy-MM-dd and env equal to
        // env=test.
        assertEquals("2024-05-01~2024-05-03~env=test", att.trips.get("CCSQ01").get("U01").getString("startDate") + "~"
                + att.trips.get("CCSQ01").get("U01").getString("endDate") + "~" + att.trips.get("CCSQ01").get("U01").getString("env"));
        assertEquals("出差申请单审核成功后推送考勤记录", Store.stored("openapi_log_data").get(0).getString("opname"));
    }

    @Test
    void aChangedTripFirstDeletesTheOldDatesAndTripsOutsideTheSetAreNotSent() throws Exception {
        kaoqinSet();
        kq("CCSQ01", "2024-04-01", "2024-04-03");
        DynamicObject bill = trip("B", "2024-05-01", "2024-05-03");
        // The history row repeats the April 1 to 3 dates seeded above for U01.
        DynamicObject change = bill.getDynamicObjectCollection("tripchangehistoryentry").addNew();
        change.set("changetime", day("2024-04-20"));
        change.set("historystartdate", day("2024-04-01"));
        change.set("historyenddate", day("2024-04-03"));
        change.getDynamicObjectCollection("historytripchangetravel").addNew().set("fbasedataid", user);
        run("audit", TripToKqInfoThOpPlugin.class, Store.save(bill));
        assertEquals("2024-05-01", att.trips.get("CCSQ01").get("U01").getString("startDate"));
        // Two requests follow from one audit, matching a delete for the history dates and a push
        // for the current ones.
        assertEquals(2, att.requests.size());
        // No setting uses bgtype LX002, so the re-audit below adds no request and U01 stays the
        // only user under CCSQ01.
        bill.set("yrpg_bgtype", Store.add("yrpg_bgtype", "number", "LX002"));
        run("audit", TripToKqInfoThOpPlugin.class, Store.save(bill));
        assertEquals(2, att.requests.size());
        assertEquals(Collections.singleton("U01"), att.trips.get("CCSQ01").keySet());
    }
}
