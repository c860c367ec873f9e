/*
 * Tests AbandonHlyBillOpPlugin against HlyServer, which is started before each test and closed
 * after it. Closing an er_tripreqbill whose yrpg_bgtype has yrpg_platform A voids its application
 * and sets status 1012 there and in the middleware copy. It also increments yrpg_hlyserial and
 * writes openapi_log_data rows. Discarding a trip reimbursement voids the request named in its
 * writeoffapply row.
 */
package yrpg.fi.em.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import outside.HlyServer;
import standin.Host;
import standin.Operations;
import standin.Store;

class AbandonHlyBillOpPluginTest {

    private HlyServer hly;
    private DynamicObject hlyType;

    @BeforeEach
    void reset() {
        Host.reset();
        hly = HlyServer.start();
        // The current user U001 matches the employeeID on each registered application.
        RequestContext.get().setCurrUserId((Long) Store.add("bos_user", "number", "U001", "name", "张三").getPkValue());
        // Only this platform A type is sent; a platform B type is used later to show that nothing
        // is sent for it.
        hlyType = Store.add("er_bgtype", "yrpg_platform", "A");
        application("TR001");
        application("TR002");
    }

    @AfterEach
    void close() {
        hly.close();
    }

    /**
     * Registers an application under the plain bill number, with U001 as its applicant.
     */
    private void application(String code) {
        JSONObject applicant = new JSONObject();
        applicant.put("employeeID", "U001");
        JSONObject app = new JSONObject();
        app.put("applicant", applicant);
        hly.applications.put(code, app);
    }

    private DynamicObject request(String billno, DynamicObject type, int serial) {
        return Store.add("er_tripreqbill", "billno", billno, "yrpg_bgtype", type, "yrpg_hlyserial", serial);
    }

    /**
     * Registers the plugin for this entity and operation before running it on the single bill.
     */
    private static void run(String entity, String op, DynamicObject bill) {
        Operations.register(entity, op, AbandonHlyBillOpPlugin.class);
        Operations.execute(op, entity, new DynamicObject[]{bill}, null);
    }

    /**
     * Reloads the bill so the assertion sees the serial as saved.
     */
    private static int serial(DynamicObject bill) {
        return Store.load("er_tripreqbill", bill.getPkValue()).getInt("yrpg_hlyserial");
    }

    /**
     * Collects each log row as status:response, in stored order.
     */
    private static List<String> logs() {
        List<String> logs = new ArrayList<>();
        for (DynamicObject log : Store.stored("openapi_log_data")) {
            logs.add(log.getString("status") + ":" + log.getString("response"));
        }
        return logs;
    }

    @Test
    void closingAHlyRequestVoidsItInHlyAndTheMiddleware() {
        DynamicObject bill = request("TR001", hlyType, 0);
        run("er_tripreqbill", "closebill", bill);
        assertEquals("1012", hly.applications.get("TR001").getString("status"));
        assertEquals("1012", hly.midApplications.get("TR001").getString("status"));
        // A serial of 0 becomes 1 after a successful void.
        assertEquals(1, serial(bill));
        assertEquals("[true:废弃汇联易出差申请单成功！, true:推送出差申请单到汇联易中间件成功]", logs().toString());
    }

    @Test
    void aRefusedVoidIsLoggedAndTheSerialStillMovesOn() {
        DynamicObject bill = request("TR001", hlyType, 1);
        run("er_tripreqbill", "closebill", bill);
        // With serial 1 the business code sent is TR001_1, which has no registered application, so
        // the void is refused.
        assertEquals("TR001_1", hly.received("/api/open/application/invalid").get(0).param("businessCode"));
        // The serial still moves from 1 to 2 even though the void failed.
        assertEquals(2, serial(bill));
        assertEquals("[false:废弃汇联易出差申请单,详细原因:申请单不存在]", logs().toString());
        // The failed call also leaves one openapi_log_detail row.
        assertEquals(1, Store.stored("openapi_log_detail").size());
        DynamicObject other = request("TR003", Store.add("er_bgtype", "yrpg_platform", "B"), 0);
        run("er_tripreqbill", "closebill", other);
        // A platform B request sends nothing, since the server count stays at one, and keeps its
        // serial at 0.
        assertEquals(1, hly.received("/api/open/application/invalid").size());
        assertEquals(0, serial(other));
    }

    @Test
    void discardingAReimbursementVoidsItsSourceRequest() {
        DynamicObject req = request("TR002", hlyType, 0);
        DynamicObject bill = Store.add("er_tripreimbursebill");
        bill.getDynamicObjectCollection("writeoffapply").addNew().set("applybillno", "TR002");
        run("er_tripreimbursebill", "discard", Store.save(bill));
        assertEquals("1012", hly.applications.get("TR002").getString("status"));
        // Discarding voids the request but sends nothing to the middleware copy.
        assertTrue(hly.midApplications.isEmpty());
        assertEquals(1, serial(req));
    }
}
