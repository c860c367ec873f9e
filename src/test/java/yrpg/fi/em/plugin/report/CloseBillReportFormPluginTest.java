/*
 * Checks two bill reports that share one report form: one closes audited bills and the other
 * returns bills that are still in approval. Configuration rows pair a clear type ("GB" or "TH")
 * with a bill entity. Each report lists only bills whose entity is configured under its own clear
 * type, inside a day 10 to day 20 window. Actions follow the same order each time: select rows,
 * click "yrpg_clear", then confirm with Yes. Operations.register can plug a refusing operation
 * into closebill, so a test can check how failures are reported.
 */
package yrpg.fi.em.plugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.form.MessageBoxResult;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import standin.Forms;
import standin.Host;
import standin.Operations;
import standin.ReportView;
import standin.Store;

class CloseBillReportFormPluginTest {

    private static final long DAY = 86400_000L;

    /**
     * The organization set as company on every bill; listed rows show its name.
     */
    private DynamicObject company;

    @BeforeEach
    void reset() {
        Host.reset();
        // Created again after the reset, because the reset empties the store.
        company = Store.add("bos_org", "name", "一公司");
    }

    /**
     * Cancels the operation before its transaction, with a message. The close report reports that
     * message against the bill number.
     */
    public static class Refuse extends AbstractOperationServicePlugIn {
        @Override
        public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
            e.setCancel(true);
            e.setCancelMessage("不可关闭");
        }
    }

    /**
     * Stores an audited, enabled configuration row that links a clear type to a bill entity.
     */
    private void config(String clearType, String billType) {
        Store.add("yrpg_returnbilltype", "status", "C", "enable", "1", "yrpg_cleartype", clearType, "yrpg_billtype", billType);
    }

    private DynamicObject bill(String entity, String billno, String status, int bgDay) {
        // Deduction bills keep their company and amount in yrpg_company and yrpg_amounttotal; the
        // other entities use costcompany and approveamount.
        boolean reduce = "yrpg_bgreduce".equals(entity);
        return Store.add(entity, "billno", billno, "billstatus", status, "yrpg_bgdate", new Date(bgDay * DAY),
                reduce ? "yrpg_company" : "costcompany", company, reduce ? "yrpg_amounttotal" : "approveamount", 10);
    }

    /**
     * Opens the shared report with the given form and data plugins. `types` is a comma-separated
     * list of bill entities.
     */
    private ReportView search(Class<? extends AbstractReportFormPlugin> form, Class<? extends AbstractReportListDataPlugin> data, String types) {
        ReportView view = Forms.form("yrpg_billrpt").view(ReportView.class).plugin(form).open(null);
        view.filter("yrpg_billtypefilter", types).filter("beginFilter", new Date(10 * DAY)).filter("endFilter", new Date(20 * DAY));
        view.search(data);
        return view;
    }

    private static List<String> listed(ReportView view) {
        ReportList list = view.getControl("reportlistap");
        List<String> rows = new ArrayList<>();
        for (int i = 1; i <= list.getReportModel().getRowCount(); i++) {
            DynamicObject row = list.getReportModel().getRowData(i);
            rows.add(row.getString("yrpg_billtype") + ":" + row.getString("yrpg_billno") + ":" + row.getString("yrpg_billstatus")
                    + ":" + row.getString("yrpg_company"));
        }
        return rows;
    }

    @Test
    void listsAuditedBillsOfEachConfiguredTypeToClose() {
        // The deduction and daily application bills are configured for closing (GB); trip requests
        // are configured only for returning (TH).
        config("GB", "yrpg_bgreduce");
        config("GB", "er_dailyapplybill");
        config("TH", "er_tripreqbill");
        // The deduction bill is saved with state C but expected in the listing with state E. For
        // daily application bills, only the E bill appears: SQ02 (state C) and SQ03 (day 30) are
        // left out.
        bill("yrpg_bgreduce", "KJ01", "C", 12);
        bill("er_dailyapplybill", "SQ01", "E", 12);
        bill("er_dailyapplybill", "SQ02", "C", 12);
        bill("er_dailyapplybill", "SQ03", "E", 30);
        // CC01 does not appear because trip requests are configured only under TH.
        bill("er_tripreqbill", "CC01", "E", 12);
        ReportView view = search(CloseBillReportFormPlugin.class, CloseBillReportListDataPlugin.class, "yrpg_bgreduce,er_dailyapplybill,er_tripreqbill");
        assertEquals(Arrays.asList("指标扣减单:KJ01:E:一公司", "费用申请单:SQ01:E:一公司"), listed(view));
    }

    @Test
    void closesTheSelectedRowsBillsAndReportsRefusals() {
        config("GB", "er_dailyapplybill");
        bill("er_dailyapplybill", "SQ01", "E", 12);
        ReportView view = search(CloseBillReportFormPlugin.class, CloseBillReportListDataPlugin.class, "er_dailyapplybill");
        view.itemClick("toolbarap", "yrpg_selectall");
        view.itemClick("toolbarap", "yrpg_clear");
        assertEquals("确认关闭选中单据，选中1行,该操作不可逆，请谨慎处理！", view.messages().get(0));
        // The refusal is registered after the prompt but before the confirmation, so it applies to
        // the close that the confirmation runs.
        Operations.register("er_dailyapplybill", "closebill", Refuse.class);
        view.confirm("confirm", MessageBoxResult.Yes);
        assertEquals("执行失败的单据(共1条)：\r\nSQ01失败原因:不可关闭", view.tips().get(0));
        // Removing the refusal lets the second confirmation close the bill, and its tip becomes
        // the second entry.
        Operations.clear();
        view.confirm("confirm", MessageBoxResult.Yes);
        assertEquals("单据已关闭", view.tips().get(1));
    }

    @Test
    void searchNeedsBillTypesAndDates() {
        ReportView view = Forms.form("yrpg_billrpt").view(ReportView.class).plugin(CloseBillReportFormPlugin.class).open(null);
        // Search returns false while the bill types are empty, and again while no date range is
        // set. Each refusal adds one tip, in that order.
        assertEquals(false, view.search(CloseBillReportListDataPlugin.class));
        view.filter("yrpg_billtypefilter", "er_dailyapplybill");
        assertEquals(false, view.search(CloseBillReportListDataPlugin.class));
        assertEquals(Arrays.asList("选择单据类型为空", "请选择日期范围"), view.tips());
    }

    @Test
    void listsSubmittedAndInReviewBillsOfEachConfiguredTypeToReturn() {
        config("TH", "yrpg_bgreduce");
        config("TH", "er_dailyapplybill");
        config("GB", "er_tripreqbill");
        // For returning, bills in state B and state C are listed and the E bill (SQ03) is not.
        // CC01 is left out because trip requests are configured under GB.
        bill("yrpg_bgreduce", "KJ01", "B", 12);
        bill("er_dailyapplybill", "SQ01", "B", 12);
        bill("er_dailyapplybill", "SQ02", "C", 12);
        bill("er_dailyapplybill", "SQ03", "E", 12);
        bill("er_tripreqbill", "CC01", "B", 12);
        ReportView view = search(ReturnBillReportFormPlugin.class, ReturnBillReportListDataPlugin.class, "yrpg_bgreduce,er_dailyapplybill,er_tripreqbill");
        assertEquals(Arrays.asList("指标扣减单:KJ01:B:一公司", "费用申请单:SQ01:B:一公司", "费用申请单:SQ02:C:一公司"), listed(view));
    }

    @Test
    void returnJumpsEachSelectedBillsWorkflowBackToItsThirdNode() {
        config("TH", "er_dailyapplybill");
        bill("er_dailyapplybill", "SQ01", "B", 12);
        bill("er_dailyapplybill", "SQ02", "B", 12);
        // Only SQ01 has an active workflow execution, at the node ending UserTask7. SQ02 has none,
        // so the return fails for it with a "not in process" message.
        DynamicObject execution = Store.add("wf_execution", "billno", "SQ01", "active", true, "businessid", "1",
                "activityid", "Process_9_UserTask7", "processinstanceid", 55L);
        ReportView view = search(ReturnBillReportFormPlugin.class, ReturnBillReportListDataPlugin.class, "er_dailyapplybill");
        view.itemClick("toolbarap", "yrpg_selectall");
        view.itemClick("toolbarap", "yrpg_clear");
        view.confirm("confirm", MessageBoxResult.Yes);
        // The return rewrites the execution's activityid to the node ending UserTask3.
        assertEquals("Process_9_UserTask3", Store.stored("wf_execution", execution.getPkValue()).getString("activityid"));
        // One tip reports both results: one bill failed, followed by that bill's number and
        // reason.
        assertEquals(Collections.singletonList("退回失败1单\n执行失败的单据(共1条)：SQ02不在流程中；\n"), view.tips());
        // After the selection is cleared, a second click-and-confirm round adds the "returned" tip
        // as the second entry.
        view.itemClick("toolbarap", "yrpg_selectnone");
        view.itemClick("toolbarap", "yrpg_clear");
        view.confirm("confirm", MessageBoxResult.Yes);
        assertEquals("单据已退回", view.tips().get(1));
    }
}
