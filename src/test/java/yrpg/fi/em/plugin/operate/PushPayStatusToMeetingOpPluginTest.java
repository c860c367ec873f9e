/*
 * Tests PushPayStatusToMeetingOpPlugin on cas_paybill's pay operation. When the contract linked
 * upstream of the pay bill came from MeetingBest, the plugin posts a payment result to
 * MeetingServer. The result combines the apply bill, the contract and the pay bill. setUp starts a
 * fresh server that knows only meeting MB-EVT-01 and registers the plugin; close stops it after
 * each test. payBill builds and links the chain and returns the pay bill's key, which pay uses to
 * run the operation.
 */
package yrpg.fi.em.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import outside.MeetingServer;
import standin.Converts;
import standin.Host;
import standin.Operations;
import standin.Store;

class PushPayStatusToMeetingOpPluginTest {

    /**
     * New per test, so its requests and paymentResults start empty.
     */
    private MeetingServer meeting;

    @BeforeEach
    void setUp() {
        Host.reset();
        meeting = MeetingServer.start();
        meeting.meetings.add("MB-EVT-01");
        Operations.register("cas_paybill", "pay", PushPayStatusToMeetingOpPlugin.class);
    }

    @AfterEach
    void close() {
        meeting.close();
    }

    /**
     * The apply bill has two expense rows, but the contract's project row points only at the first
     * (hotel, MBD-7). MBD-8 therefore never appears in the result.
     */
    private Object payBill(String sourceSystem, String contractSourceNo, String meetingNo) {
        DynamicObject apply = Store.newObject("er_applyprojectbill");
        apply.set("yrpg_sourcesys_billno", meetingNo);
        DynamicObject row = apply.getDynamicObjectCollection("expenseentryentity").addNew();
        row.set("yrpg_mbbilltype", "hotel");
        row.set("yrpg_mbdetailno", "MBD-7");
        apply.getDynamicObjectCollection("expenseentryentity").addNew().set("yrpg_mbdetailno", "MBD-8");
        Store.save(apply);
        DynamicObject contract = Store.newObject("er_contractbill");
        contract.set("yrpg_sourcesys", Store.add("yrpg_sourcesys", "number", sourceSystem));
        contract.set("yrpg_sourcesys_billno", contractSourceNo);
        contract.set("applier", Store.add("bos_user", "number", "0001", "name", "张三"));
        DynamicObject project = contract.getDynamicObjectCollection("projectentryentity").addNew();
        project.set("sourcebillid", apply.getPkValue());
        project.set("sourceentryid", row.getPkValue());
        Store.save(contract);
        // These values feed pay_amount, apply_time, approve_passed_time and the payee code and
        // name of the result.
        DynamicObject pay = Store.add("cas_paybill", "actpayamt", new BigDecimal("1234.50"),
                "bizdate", Timestamp.valueOf("2024-05-01 09:00:00"), "auditdate", Timestamp.valueOf("2024-05-02 10:30:00"),
                "itempayee", Store.add("bd_supplier", "number", "S01", "name", "某酒店"));
        // The contract is linked as the pay bill's upstream source before pay runs.
        Converts.link("er_contractbill", contract.getPkValue(), "cas_paybill", pay.getPkValue(), null, null);
        return pay.getPkValue();
    }

    private static void pay(Object pk) {
        OperationServiceHelper.executeOperate("pay", "cas_paybill", new Object[]{pk}, OperateOption.create());
    }

    @Test
    void paymentOfAMeetingContractIsSentToTheMeetingSystem() {
        pay(payBill("MeetingBest", "HT-01", "MB-EVT-01"));
        JSONObject sent = meeting.paymentResults.get(0);
        // bill_number and third_bill_number are both MBD-7. The employee code and name come from
        // the contract's applier, 0001.
        assertEquals("event|MB-EVT-01|hotel|MBD-7|MBD-7|1234.50|2024-05-01 09:00:00|2024-05-02 10:30:00|0001|张三|S01|某酒店",
                String.join("|", sent.getString("related_type"), sent.getString("related_number"),
                        sent.getString("bill_type"), sent.getString("bill_number"), sent.getString("third_bill_number"),
                        sent.getString("pay_amount"), sent.getString("apply_time"), sent.getString("approve_passed_time"),
                        sent.getString("apply_user_employee_code"), sent.getString("apply_user_name"),
                        sent.getString("payee_code"), sent.getString("payee_name")));
        // The logged request shows the Authorization value masked as ******.
        assertTrue(Store.stored("openapi_log_data").get(0).getString("request").contains("Authorization=******"));
    }

    @Test
    void otherContractsAreNotSentAndRefusalsStopThePayment() {
        pay(payBill("OA", "HT-01", "MB-EVT-01"));
        // An OA contract sends no request at all.
        assertTrue(meeting.requests.isEmpty());
        Object noSourceNo = payBill("MeetingBest", "", "MB-EVT-01");
        // An empty contract source number stops the payment before anything is sent.
        assertEquals("合同台账单来源单据号为空！", assertThrows(KDBizException.class, () -> pay(noSourceNo)).getMessage());
        Object unknownMeeting = payBill("MeetingBest", "HT-02", "MB-EVT-09");
        // A meeting the server does not know, MB-EVT-09, makes the pay fail with the server's
        // refusal.
        assertEquals("同步失败，会议不存在", assertThrows(KDBizException.class, () -> pay(unknownMeeting)).getMessage());
        assertTrue(meeting.paymentResults.isEmpty());
    }
}
