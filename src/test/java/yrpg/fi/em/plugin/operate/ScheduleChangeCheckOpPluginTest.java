/*
 * Tests plugins that consult HlyServer before a trip request change and that push trip requests to
 * it on submit. HlyServer is started before each test and closed after. Its maps (orders,
 * failedPushes, applications, midApplications) preset the replies it gives and hold what it was
 * sent, and received(path) returns the requests seen on a path. The current user is set to U01.
 * Plugins log each call to openapi_log_data, and logs() reads those entries back for assertions.
 */
package yrpg.fi.em.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.exception.KDBizException;
import outside.HlyServer;
import standin.Host;
import standin.Operations;
import standin.Store;

class ScheduleChangeCheckOpPluginTest {

    private HlyServer hly;
    private DynamicObject user;

    @BeforeEach
    void reset() {
        Host.reset();
        hly = HlyServer.start();
        user = Store.add("bos_user", "number", "U01", "name", "张三");
        // Makes the stored user the current request user, for plugins that act as or look up the
        // current user.
        RequestContext.get().setCurrUserId((Long) user.getPkValue());
    }

    @AfterEach
    void close() {
        hly.close();
    }

    private static OperationResult run(String entity, String op, Class<? extends AbstractOperationServicePlugIn> plugin, DynamicObject bill) {
        Operations.clear();
        Operations.register(entity, op, plugin);
        return Operations.execute(op, entity, new DynamicObject[]{Store.load(entity, bill.getPkValue())}, null);
    }

    /**
     * Each log becomes "opname:status" and the list is sorted, so assertions do not depend on the
     * order the calls were made.
     */
    private static List<String> logs() {
        return Store.stored("openapi_log_data").stream().map(l -> l.getString("opname") + ":" + l.getString("status"))
                .sorted().collect(Collectors.toList());
    }

    @Test
    void scheduleChangeAsksHlyAndPassesWithoutPendingOrders() {
        // With only this order on record, the change passes. The order endpoint must receive the
        // bill number as businessCode, the failed-push endpoint a false status, and each call
        // writes one successful log.
        hly.orders.put("CCSQ01", Collections.singletonList(new JSONObject().fluentPut("type", "train").fluentPut("orderStatus", "30")));
        OperationResult result = run("er_tripreqbill", "change", ScheduleChangeCheckOpPlugin.class, Store.add("er_tripreqbill", "billno", "CCSQ01"));
        assertTrue(result.isSuccess());
        assertEquals("CCSQ01", hly.received("/mid/orders").get(0).json().getString("businessCode"));
        assertEquals(false, hly.received("/mid/failed").get(0).json().getBoolean("status"));
        assertEquals(Arrays.asList("行程变更查询汇联易订单推送失败状态接口:true", "行程变更查询汇联易订单状态接口:true"), logs());
    }

    @Test
    void scheduleChangeIsBlockedByTicketingOrFailedOrders() {
        DynamicObject bill = Store.add("er_tripreqbill", "billno", "CCSQ01");
        // This order's type and status block the change with the ticketing message. After the
        // orders are cleared, one recorded failed push alone blocks it with the failed-push
        // message.
        hly.orders.put("CCSQ01", Collections.singletonList(new JSONObject().fluentPut("type", "airlines").fluentPut("orderStatus", "35")));
        assertEquals("商旅订单正在出票中，请稍后重试！", assertThrows(KDBizException.class,
                () -> run("er_tripreqbill", "change", ScheduleChangeCheckOpPlugin.class, bill)).getMessage());
        hly.orders.clear();
        hly.failedPushes.put("CCSQ01", Collections.singletonList(new JSONObject().fluentPut("orderNo", "T1")));
        assertEquals("该申请单在汇联易平台中有推送失败的订单,不允许变更！请联系管理员！", assertThrows(KDBizException.class,
                () -> run("er_tripreqbill", "change", ScheduleChangeCheckOpPlugin.class, bill)).getMessage());
    }

    /**
     * Builds a full trip request whose budget type carries the given platform, with one trip row
     * and the user as traveler. Its city maps to a code through er_city, which the pushed travel
     * data must contain.
     */
    private DynamicObject tripReq(String billno, String platform) {
        DynamicObject city = Store.add("bd_admindivision", "name", "上海");
        Store.add("er_city", "admindivisionid", city, "yrpg_hlycode", "CHN031000000");
        DynamicObject bill = Store.newObject("er_tripreqbill");
        bill.set("billno", billno);
        bill.set("yrpg_bgtype", Store.add("yrpg_bgtype", "yrpg_platform", platform));
        bill.set("applier", user);
        bill.set("company", Store.add("bos_org", "number", "C01"));
        bill.set("costcompany", bill.get("company"));
        bill.set("costdept", Store.add("bos_adminorg", "number", "D01"));
        bill.set("std_costcenter", Store.add("bos_costcenter", "number", "CC01"));
        bill.set("amount", 1000);
        bill.set("description", "出差");
        DynamicObject trip = bill.getDynamicObjectCollection("tripentry").addNew();
        trip.set("startdate", new Date());
        trip.set("enddate", new Date());
        trip.set("from", city);
        trip.set("to", city);
        trip.getDynamicObjectCollection("travelers").addNew().set("fbasedataid", user);
        return Store.save(bill);
    }

    @Test
    void tripRequestOnHlyPlatformIsCreatedInHlyAndItsMiddleware() {
        run("er_tripreqbill", "submit", SynReqBillToHlyOpPlugin.class, tripReq("CCSQ01", "A"));
        JSONObject app = hly.applications.get("CCSQ01");
        assertEquals("U01", app.getJSONObject("applicant").getString("employeeID"));
        assertEquals("C01", app.getString("companyCode"));
        // The expected text has escaped quotes, so the employee object inside custFormValues is
        // sent as a JSON string nested in the array, not as a nested object.
        assertTrue(app.getJSONArray("custFormValues").toString().contains("{\\\"employeeID\\\":\\\"U01\\\"}"));
        assertTrue(app.getJSONObject("travelApplication").toString().contains("CHN031000000"));
        assertEquals("U01", hly.midApplications.get("CCSQ01").getJSONObject("applicant").getString("employeeID"));
        assertEquals(Arrays.asList("推送出差申请到汇联易:true", "推送出差申请单至汇联易中间件:true"), logs());
    }

    @Test
    void tripReimbursementPushesItsWrittenOffRequestsOnHlyPlatformOnly() {
        DynamicObject changed = tripReq("CCSQ01", "A");
        // Serial 2 marks this request as changed; the pushed key becomes billno plus "_" plus
        // serial.
        changed.set("yrpg_hlyserial", 2);
        Store.save(changed);
        tripReq("CCSQ02", "B");
        for (String applyNo : new String[]{"CCSQ01", "CCSQ02"}) {
            DynamicObject reimburse = Store.newObject("er_tripreimbursebill");
            reimburse.getDynamicObjectCollection("writeoffapply").addNew().set("applybillno", applyNo);
            run("er_tripreimbursebill", "submit", SynReqBillToHlyOpPlugin.class, Store.save(reimburse));
        }
        // Only the platform-A request written off by a reimbursement is pushed, keyed "CCSQ01_2";
        // the platform-B request is skipped.
        assertEquals(Collections.singleton("CCSQ01_2"), hly.applications.keySet());
    }

    @Test
    void aRequestHlyRefusesIsLoggedAndNotSentToTheMiddleware() {
        // Presetting the bill number makes HlyServer reject the push as existing. The plugin then
        // logs the failure with its reason and does not call the middleware.
        hly.applications.put("CCSQ01", new JSONObject());
        run("er_tripreqbill", "submit", SynReqBillToHlyOpPlugin.class, tripReq("CCSQ01", "A"));
        assertTrue(hly.midApplications.isEmpty());
        assertEquals("申请单推送至汇联易失败,详细原因:单据编号已存在", Store.stored("openapi_log_data").get(0).getString("response"));
        assertEquals(Collections.singletonList("出差申请单推送至汇联易:false"), logs());
    }
}
