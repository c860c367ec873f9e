/*
 * Tests several operation plugins, each through run, which executes one operation on a single
 * bill. The yrpg_push tests check that PushDownVoucherViewToSAPOrJDEOpPlugin pushes vouchers tied
 * to a bill by ai_daptracker rows. It does this through gl_voucher's pushtoothersys operation,
 * answered here by VoucherPush. Other tests cover the HlyServer end-date update once every
 * traveller confirms, sending a meeting contract's invoiced amount to MeetingServer, and the
 * survey message sent on audit. Failures arrive as KDBizException messages, read through pushError
 * or assertThrows.
 */
package yrpg.fi.em.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import outside.HlyServer;
import outside.MeetingServer;
import standin.Host;
import standin.Operations;
import standin.Store;
import standin.Workflows;

class PushDownVoucherViewToSAPOrJDEOpPluginTest {

    /**
     * Holds the concatenation of entity name, operation and plugin class. A repeated triple is not
     * registered again within the same test instance.
     */
    private final Set<Object> bound = new HashSet<>();

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * nameValues alternate field name and value. An odd count makes nameValues[i + 1] throw
     * ArrayIndexOutOfBoundsException.
     */
    private static DynamicObject bill(String entity, Object... nameValues) {
        DynamicObject bill = Store.newObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            bill.set((String) nameValues[i], nameValues[i + 1]);
        }
        return Store.save(bill);
    }

    private void run(String op, DynamicObject bill, Class<? extends AbstractOperationServicePlugIn> plugin) {
        String entity = bill.getDataEntityType().getName();
        if (bound.add(entity + op + plugin)) {
            Operations.register(entity, op, plugin);
        }
        Operations.execute(op, entity, new DynamicObject[]{bill}, null);
    }

    /**
     * Records the billno of each voucher it receives. It cancels the push, with a timeout message,
     * when the voucher's offline field is true.
     */
    public static class VoucherPush extends AbstractOperationServicePlugIn {
        /**
         * Static, so it outlives each plugin instance; the test that reads it clears it first.
         */
        static List<String> pushed = new ArrayList<>();

        @Override
        public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
            DynamicObject voucher = e.getDataEntities()[0];
            pushed.add(voucher.getString("billno"));
            if (voucher.getBoolean("offline")) {
                e.setCancel(true);
                e.setCancelMessage("JDE连接超时");
            }
        }
    }

    private static DynamicObject voucherOf(DynamicObject bill, String no, String ssm, boolean offline) {
        DynamicObject voucher = Store.add("gl_voucher", "billno", no, "yrpg_ssm", ssm, "offline", offline);
        // The ai_daptracker row links the bill's key as sourcebillid to the voucher's key as
        // voucherid.
        Store.add("ai_daptracker", "sourcebillid", bill.getPkValue(), "voucherid", voucher.getPkValue());
        return voucher;
    }

    private String pushError(DynamicObject bill) {
        return assertThrows(KDBizException.class, () -> run("yrpg_push", bill, PushDownVoucherViewToSAPOrJDEOpPlugin.class)).getMessage();
    }

    @Test
    void billsVoucherNotYetInSapOrJdeIsPushed() {
        VoucherPush.pushed.clear();
        Operations.register("gl_voucher", "pushtoothersys", VoucherPush.class);
        DynamicObject bill = bill("er_dailyreimbursebill", "billno", "BX01");
        // PZ00 has yrpg_ssm "1" and is never pushed; PZ01 with "5" is, so pushed ends as [PZ01].
        voucherOf(bill, "PZ00", "1", false);
        voucherOf(bill, "PZ01", "5", false);
        run("yrpg_push", bill, PushDownVoucherViewToSAPOrJDEOpPlugin.class);
        assertEquals("[PZ01]", VoucherPush.pushed.toString());
        // The summary with billno and pushed voucher number is the second log entry, at index 1.
        assertEquals("业务单据号:BX01,本次推送凭证号:PZ01", Store.stored("openapi_log_data").get(1).getString("response"));
        DynamicObject failing = bill("er_dailyreimbursebill", "billno", "BX02");
        // A voucher with a blank yrpg_ssm is pushed, but offline cancels it. The error joins the
        // billno, voucher number and the cancel message.
        voucherOf(failing, "PZ02", " ", true);
        assertEquals("单据BX02关联凭证PZ02推送失败,详细信息为JDE连接超时", pushError(failing));
    }

    @Test
    void onlyZeroAmountTripAndCheckingBillsMayHaveNoVoucher() {
        DynamicObject trip = bill("er_tripreimbursebill", "billno", "CL01");
        // A trip bill whose only account row receives zero and a checking pay bill both pass with
        // no voucher at all.
        trip.getDynamicObjectCollection("accountentry").addNew().set("orireceiveamount", BigDecimal.ZERO);
        run("yrpg_push", Store.save(trip), PushDownVoucherViewToSAPOrJDEOpPlugin.class);
        run("yrpg_push", bill("er_checkingpaybill", "billno", "JS01"), PushDownVoucherViewToSAPOrJDEOpPlugin.class);
        // Adding a row of TEN makes the trip bill need a voucher, so the same push now fails.
        trip.getDynamicObjectCollection("accountentry").addNew().set("orireceiveamount", BigDecimal.TEN);
        assertEquals("单据CL01无关联凭证，请先预览生成凭证", pushError(Store.save(trip)));
        DynamicObject daily = bill("er_dailyreimbursebill", "billno", "BX03");
        // A daily bill whose only voucher has yrpg_ssm "1" fails with the same message as a bill
        // with none.
        voucherOf(daily, "PZ03", "1", false);
        assertEquals("单据BX03无关联凭证，请先预览生成凭证", pushError(daily));
    }

    /**
     * Builds CC001 with two travellers on one trip row. The first ends on 2024-05-08 and is
     * confirmed; the second ends on 2024-05-06 and is confirmed only if secondConfirmed. The
     * platform is stored on a new yrpg_bgtype row.
     */
    private static DynamicObject trip(String platform, boolean secondConfirmed) {
        DynamicObject bill = Store.newObject("er_tripreqbill");
        bill.set("billno", "CC001");
        bill.set("istravelers", true);
        bill.set("yrpg_bgtype", Store.add("yrpg_bgtype", "yrpg_platform", platform));
        DynamicObject trip = bill.getDynamicObjectCollection("tripentry").addNew();
        for (Object[] c : new Object[][]{{"2024-05-08", true}, {"2024-05-06", secondConfirmed}}) {
            DynamicObject user = Store.add("bos_user", "number", "U" + c[0]);
            trip.getDynamicObjectCollection("travelers").addNew().set("fbasedataid", user);
            DynamicObject row = bill.getDynamicObjectCollection("yrpg_tripconfirmentry").addNew();
            row.set("yrpg_user", user);
            row.set("yrpg_enddate", c[0]);
            row.set("yrpg_isconfirm", c[1]);
        }
        return Store.save(bill);
    }

    /**
     * Runs yrpg_confirm, then reloads the bill to read the yrpg_tripall flag the plugin saved.
     */
    private boolean confirmedAll(DynamicObject bill) {
        run("yrpg_confirm", bill, PushHLYUpdateEndDateAfterConfirmAllTripOpPlugin.class);
        return Store.load("er_tripreqbill", bill.getPkValue()).getBoolean("yrpg_tripall");
    }

    @Test
    void tripConfirmedByAllTravellersSendsTheLatestEndDateToHly() {
        try (HlyServer hly = HlyServer.start()) {
            hly.midApplications.put("CC001", new JSONObject());
            // With one traveller unconfirmed, yrpg_tripall stays false and no request reaches
            // HlyServer.
            assertEquals(false, confirmedAll(trip("A", false)));
            assertTrue(hly.requests.isEmpty());
            assertEquals(true, confirmedAll(trip("A", true)));
            // endDate is the later end date, 2024-05-08, and not 2024-05-06, with time 23:59:59.
            assertEquals("2024-05-08 23:59:59", hly.midApplications.get("CC001").getString("endDate"));
            assertEquals("调用汇联易修改申请单结束时间接口成功！", Store.stored("openapi_log_data").get(0).getString("response"));
            // With CC001 removed from the server, the next call gets an error answer, logged as
            // the second entry.
            hly.midApplications.clear();
            confirmedAll(trip("A", true));
            assertEquals("调用汇联易修改申请单结束时间接口返回异常！错误信息是申请单不存在",
                    Store.stored("openapi_log_data").get(1).getString("response"));
            // Platform "B" still sets yrpg_tripall true but sends nothing, so the request count
            // stays at 2.
            assertEquals(true, confirmedAll(trip("B", true)));
            assertEquals(2, hly.requests.size());
        }
    }

    /**
     * Builds the chain apply bill, contract "HT-"+meeting and public reimbursement. The contract's
     * project row points at the apply bill's only expense row (hotel/D01). The bill writes off 800
     * against that contract code.
     */
    private static DynamicObject meetingContract(String source, String meeting) {
        DynamicObject apply = Store.newObject("er_applyprojectbill");
        apply.set("yrpg_sourcesys_billno", meeting);
        DynamicObject row = apply.getDynamicObjectCollection("expenseentryentity").addNew();
        row.set("yrpg_mbbilltype", "hotel");
        row.set("yrpg_mbdetailno", "D01");
        Store.save(apply);
        DynamicObject contract = Store.newObject("er_contractbill");
        contract.set("contractcode", "HT-" + meeting);
        contract.set("yrpg_sourcesys", Store.add("yrpg_sourcesys", "number", source));
        DynamicObject src = contract.getDynamicObjectCollection("projectentryentity").addNew();
        src.set("sourcebillid", apply.getPkValue());
        src.set("sourceentryid", row.getPkValue());
        Store.save(contract);
        DynamicObject bill = Store.newObject("er_publicreimbursebill");
        DynamicObject entry = bill.getDynamicObjectCollection("contractentry").addNew();
        entry.set("contractcode", "HT-" + meeting);
        entry.set("contractwriteoff", new BigDecimal("800"));
        return Store.save(bill);
    }

    @Test
    void invoicedAmountOfAMeetingContractIsSentToTheMeetingSystem() {
        try (MeetingServer mb = MeetingServer.start()) {
            mb.meetings.add("EVT1");
            run("audit", meetingContract("MeetingBest", "EVT1"), PushInvoiceToMBOpPlugin.class);
            // A JDE contract sends nothing, so only the EVT1 result is recorded.
            run("audit", meetingContract("JDE", "EVT2"), PushInvoiceToMBOpPlugin.class);
            assertEquals(1, mb.paymentResults.size());
            JSONObject sent = mb.paymentResults.get(0);
            // related_number comes from the apply bill's source number, bill_type and bill_number
            // from its expense row, and the amount from contractwriteoff.
            assertEquals("EVT1/hotel/D01/800", sent.getString("related_number") + "/" + sent.getString("bill_type") + "/"
                    + sent.getString("bill_number") + "/" + sent.getString("invoice_amount_include_tax"));
            // EVT3 is unknown to the server, so the audit fails with the server's refusal as
            // message.
            assertEquals("同步失败，会议不存在", assertThrows(KDBizException.class,
                    () -> run("audit", meetingContract("MeetingBest", "EVT3"), PushInvoiceToMBOpPlugin.class)).getMessage());
        }
    }

    @Test
    void auditSendsTheSatisfactionSurveyToItsAuditor() {
        // Supplies the base of contentUrl; it is cleared in finally so later tests start without
        // it.
        System.setProperty("domain.contextUrl", "http://kd.local/ierp");
        try {
            // The form name stored here for er_dailyreimbursebill is used in both the message
            // title and the survey's yrpg_title.
            Store.add("bos_formmeta", "number", "er_dailyreimbursebill", "name", "费用报销单");
            DynamicObject auditor = Store.add("bos_user", "number", "U9");
            DynamicObject survey = Store.add("yrpg_satisfactionrating", "yrpg_sourcebillno", "BX01", "auditor", auditor);
            run("audit", bill("er_dailyreimbursebill", "billno", "BX01"), PushToSatisfactionAfterAuditBillOpPlugin.class);
            MessageInfo message = Workflows.messages().get(0);
            assertEquals("您有一条满意度调查问卷费用报销单BX01共享运营满意度调查问卷待填写，请及时处理", message.getTitle());
            // The message goes only to the auditor stored on the survey with sourcebillno BX01.
            assertEquals("[" + auditor.getPkValue() + "]", message.getUserIds().toString());
            assertEquals("http://kd.local/ierp/index.html?formId=yrpg_satisfactionrating&pkId=" + survey.getPkValue(),
                    message.getContentUrl());
            assertEquals("费用报销单BX01共享运营满意度调查问卷",
                    Store.load("yrpg_satisfactionrating", survey.getPkValue()).getString("yrpg_title"));
        } finally {
            System.clearProperty("domain.contextUrl");
        }
    }
}
