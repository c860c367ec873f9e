/*
 * Tests the carryover task, which returns a bill's budget and requests it again for the next year.
 * carry() saves a yrpg_carryoverbillinnert record listing bills by entity name and pk, runs the
 * task and returns its custom data. The callback id on that record selects the run: "carryover"
 * does the carry and "vertiyCarryover" only checks. budgetCalls() renders each
 * DispatchServiceHelper call as "method:billno or first parameter:last parameter".
 */
package yrpg.fi.em.plugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.control.impl.model.ControlResult;
import standin.Converts;
import standin.Host;
import standin.Store;
import standin.Tasks;

class CarryoverTaskTest {

    /**
     * A fixed budget date lets the tests tell a restored date apart from next year's first day.
     */
    private static final Date BGDATE = new Date(1700000000000L);

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Each call stores a new er_billtype with the given number, so bills never share a type
     * record.
     */
    private DynamicObject bill(String entity, String billno, String status, String type) {
        return Store.add(entity, "billno", billno, "billstatus", status, "approveamount", new BigDecimal(100),
                "yrpg_bgdate", BGDATE, "yrpg_type", Store.add("er_billtype", "number", type));
    }

    private Map<String, Object> carry(String callBackId, DynamicObject... bills) {
        DynamicObject rows = Store.newObject("yrpg_carryoverbillinnert");
        rows.set("billno", "01");
        rows.set("yrpg_seq", 5);
        rows.set("yrpg_callbackid", callBackId);
        for (DynamicObject bill : bills) {
            DynamicObject row = rows.getDynamicObjectCollection("entryentity").addNew();
            row.set("yrpg_billtypenum", bill.getDataEntityType().getName());
            row.set("yrpg_id", bill.getPkValue());
        }
        Store.save(rows);
        Map<String, Object> params = new HashMap<>();
        // begin and end bracket the yrpg_seq of 5 on the saved record.
        params.put("begin", 1);
        params.put("end", 9);
        return Tasks.run(CarryoverTask.class, params).getCustomData();
    }

    private static List<String> budgetCalls() {
        List<String> calls = new ArrayList<>();
        for (Object[] call : DispatchServiceHelper.calls()) {
            // call[3] is the method name and call[4] the parameter array; the first parameter is
            // shown by billno when it is a bill, and the last one is the action.
            Object[] p = (Object[]) call[4];
            calls.add(call[3] + ":" + (p[0] instanceof DynamicObject ? ((DynamicObject) p[0]).getString("billno") : p[0]) + ":" + p[p.length - 1]);
        }
        return calls;
    }

    private static Date nextNewYear() {
        Calendar c = Calendar.getInstance();
        // Calendar.set does not clear milliseconds, so they are zeroed separately to get exact
        // midnight of January 1 next year.
        c.set(c.get(Calendar.YEAR) + 1, Calendar.JANUARY, 1, 0, 0, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    @Test
    void carriesAnApplicationAndItsReimbursementIntoNextYearsBudget() {
        DynamicObject apply = bill("er_dailyapplybill", "SQ01", "E", "er_dailyapplybill_ZXFY");
        DynamicObject reimburse = Store.add("er_dailyreimbursebill", "billno", "BX01", "billstatus", "E",
                "approveamount", new BigDecimal(40), "yrpg_bgdate", BGDATE);
        Converts.link("er_dailyapplybill", apply.getPkValue(), "er_dailyreimbursebill", reimburse.getPkValue(), null, null);
        Map<String, Object> result = carry("carryover", apply);
        // Carrying the application is expected to unaudit-return the reimbursement and then the
        // application, request the application at submit and the reimbursement BX01 at audit.
        assertEquals("true|1", result.get("success") + "|" + result.get("successsum"));
        assertEquals("[returnBudget:er_dailyreimbursebill:unaudit, returnBudget:er_dailyapplybill:unaudit, "
                + "requestBudget:er_dailyapplybill:submit, requestBudget:BX01:audit]", budgetCalls().toString());
        for (DynamicObject b : new DynamicObject[]{apply, reimburse}) {
            DynamicObject saved = Store.load(b.getDataEntityType().getName(), b.getPkValue());
            assertEquals("true|年结已重新扣减", saved.getString("yrpg_carryovered") + "|" + saved.getString("yrpg_carryoverstatus"));
        }
        // Only the application's budget date is checked for the move to next year.
        assertEquals(nextNewYear(), Store.load("er_dailyapplybill", apply.getPkValue()).getDate("yrpg_bgdate"));
    }

    @Test
    void budgetOverrunStopsTheCarryoverAndPutsTheBillBack() {
        // Only submit requests report BEYOND; others return null, which the task should treat as a
        // pass.
        DispatchServiceHelper.register("BgControlService", "requestBudget", p -> "submit".equals(p[p.length - 1]) ? new ControlResult("BEYOND") : null);
        DynamicObject apply = bill("er_dailyapplybill", "SQ01", "E", "er_dailyapplybill_ZXFY");
        DynamicObject second = bill("er_dailyapplybill", "SQ02", "E", "er_dailyapplybill_ZXFY");
        // SQ01 fails first, so the run stops: SQ01 keeps its original budget date with the
        // returned status, and SQ02 is never touched.
        Map<String, Object> result = carry("carryover", apply, second);
        assertEquals("false", result.get("success"));
        assertEquals("结转成功的单据0单;\n遇到结转失败的单据，结转终止\nSQ01重新扣减失败:单据重新扣减预算失败！失败原因码:BEYOND\n", result.get("message"));
        DynamicObject saved = Store.load("er_dailyapplybill", apply.getPkValue());
        assertEquals("false|年结已返还|" + BGDATE.getTime(), saved.getString("yrpg_carryovered") + "|"
                + saved.getString("yrpg_carryoverstatus") + "|" + saved.getDate("yrpg_bgdate").getTime());
        assertEquals(null, Store.load("er_dailyapplybill", second.getPkValue()).get("yrpg_carryoverstatus"));
    }

    @Test
    void checkRunMarksClosedDailyApplicationsWithoutReimbursementAsNotToCarry() {
        DynamicObject closed = bill("er_dailyapplybill", "SQ01", "I", "er_dailyapplybill_RCFY");
        DynamicObject open = bill("er_dailyapplybill", "SQ02", "E", "er_dailyapplybill_RCFY");
        // In the check run, a closed (I) daily application with no reimbursement is counted in
        // cantBillNum and marked, and no budget call is made.
        Map<String, Object> result = carry("vertiyCarryover", closed, open);
        assertEquals("true|1", result.get("success") + "|" + result.get("cantBillNum"));
        assertEquals("无需结转", Store.load("er_dailyapplybill", closed.getPkValue()).getString("yrpg_carryoverstatus"));
        assertEquals(0, DispatchServiceHelper.calls().size());
    }
}
