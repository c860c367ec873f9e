/*
 * Tests TripToKqInfoOpPlugin on audit of trip requests. setUp saves an enabled attendance setting
 * linking bgtype CC01 with company YZJ01, adds users 0001 and 0002 and starts a local
 * AttendanceServer. bill() builds bill TR001 with one trip row, and change() appends
 * change-history rows. audit() runs the audit operation on the in-memory bill through
 * OperationServiceHelper.
 */
package yrpg.fi.em.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Date;
import java.sql.Timestamp;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import outside.AttendanceServer;
import standin.Host;
import standin.Operations;
import standin.Store;

class TripToKqInfoOpPluginTest {

    private AttendanceServer kq;
    private DynamicObject type;
    private DynamicObject company;
    private DynamicObject a;
    private DynamicObject b;

    @BeforeEach
    void setUp() {
        Host.reset();
        kq = AttendanceServer.start();
        type = Store.add("yrpg_bgtype", "number", "CC01");
        company = Store.add("bos_org", "number", "YZJ01");
        DynamicObject set = Store.newObject("yrpg_kaoqin_set");
        set.set("status", "C");
        set.set("enable", "1");
        set.set("yrpg_bgtype", type);
        set.getDynamicObjectCollection("yrpg_costcompany").addNew().set("fbasedataid", company);
        Store.save(set);
        a = Store.add("bos_user", "number", "0001");
        b = Store.add("bos_user", "number", "0002");
        Operations.register("er_tripreqbill", "audit", TripToKqInfoOpPlugin.class);
    }

    @AfterEach
    void close() {
        kq.close();
    }

    private DynamicObject bill(DynamicObject org, String start, String end, DynamicObject... travellers) {
        DynamicObject bill = Store.newObject("er_tripreqbill");
        bill.set("billno", "TR001");
        bill.set("yrpg_bgtype", type);
        bill.set("costcompany", org);
        bill.set("creator", Store.add("bos_user", "number", "9", "name", "李四"));
        DynamicObject row = bill.getDynamicObjectCollection("tripentry").addNew();
        row.set("startdate", Date.valueOf(start));
        row.set("enddate", Date.valueOf(end));
        for (DynamicObject t : travellers) {
            row.getDynamicObjectCollection("travelers").addNew().set("fbasedataid", t);
        }
        return bill;
    }

    /**
     * Each call adds one history row with its change time, the old dates and the old travellers.
     */
    private static void change(DynamicObject bill, String time, String start, String end, DynamicObject... travellers) {
        DynamicObject row = bill.getDynamicObjectCollection("tripchangehistoryentry").addNew();
        row.set("changetime", Timestamp.valueOf(time));
        row.set("historystartdate", Date.valueOf(start));
        row.set("historyenddate", Date.valueOf(end));
        for (DynamicObject t : travellers) {
            row.getDynamicObjectCollection("historytripchangetravel").addNew().set("fbasedataid", t);
        }
    }

    private static void audit(DynamicObject bill) {
        OperationServiceHelper.executeOperate("audit", "er_tripreqbill", new DynamicObject[]{bill}, OperateOption.create());
    }

    @Test
    void changedTripReplacesTheAttendanceOfTheLastChange() {
        // The first audit pushes May 1 to 3 for both users under TR001.
        audit(bill(company, "2024-05-01", "2024-05-03", a, b));
        DynamicObject changed = bill(company, "2024-05-02", "2024-05-06", a);
        change(changed, "2024-04-20 10:00:00", "2024-05-01", "2024-05-02", a, b);
        change(changed, "2024-04-20 10:00:00", "2024-05-02", "2024-05-03", a, b);
        // This older row spans April to June and is not reflected in the expected delete request.
        change(changed, "2024-04-10 10:00:00", "2024-04-01", "2024-06-30", a, b);
        audit(changed);
        // After the change only 0001 remains, with the new May 2 to 6 dates.
        assertEquals("{0001={\"startDate\":\"2024-05-02\",\"endDate\":\"2024-05-06\",\"env\":\"env=test\"}}",
                kq.trips.get("TR001").toString());
        // The single delete names both old travellers and May 1 to 3, the span of the two rows
        // sharing the latest change time.
        assertEquals(JSON.parseObject("{userIds:['0001','0002'],startDate:'2024-05-01',endDate:'2024-05-03',env:'env=test'}"),
                kq.received("/kq/cc/delKqInfoFromTrip").get(0).json());
        // Every log row must succeed and carry the creator as name(number), here 李四(9).
        assertTrue(Store.stored("openapi_log_data").stream().allMatch(l -> l.getBoolean("status")
                && "李四(9)".equals(l.getString("username"))));
    }

    @Test
    void tripsOutsideTheAttendanceSettingAreNotSent() {
        // Company YZJ02 is not in the setting, so no request is made.
        audit(bill(Store.add("bos_org", "number", "YZJ02"), "2024-05-01", "2024-05-03", a));
        assertTrue(kq.requests.isEmpty());
    }

    @Test
    void anUnreachableAttendanceSystemStopsTheAudit() {
        // Port 1 on the loopback address is expected to refuse the connection, so the audit throws
        // with the attendance-call error prefix.
        System.setProperty("yrpg.fi.em.Att.url", "http://127.0.0.1:1/kq?env=test");
        assertTrue(assertThrows(KDBizException.class, () -> audit(bill(company, "2024-05-01", "2024-05-03", a)))
                .getMessage().startsWith("调用考勤接口异常,错误原因:"));
    }
}
