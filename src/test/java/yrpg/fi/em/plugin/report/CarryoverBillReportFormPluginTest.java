/*
 * Checks the year-end carryover report from search through to its toolbar actions. Each test
 * clears the host, stores one carryover configuration and some daily application bills, then opens
 * the report with CarryoverBillReportFormPlugin and searches through
 * CarryoverBillReportListDataPlugin. Later steps click toolbar items and answer confirmations by
 * callback id. The assertions read the listed rows, the prompts and tips, the fields saved on the
 * bills, and the dispatched service calls.
 */
package yrpg.fi.em.plugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.epm.eb.control.impl.model.ControlResult;
import standin.Forms;
import standin.Host;
import standin.ReportView;
import standin.Reports;
import standin.Store;

class CarryoverBillReportFormPluginTest {

    /**
     * Milliseconds in one day. Dates are counted in whole days from the epoch, so the default day
     * 12 falls inside the day 10 to day 20 search window and day 30 falls outside it.
     */
    private static final long DAY = 86400_000L;

    @BeforeEach
    void reset() {
        // Empties the store, registered services and recorded calls, so bills or prompts from an
        // earlier test cannot appear in this one.
        Host.reset();
    }

    /**
     * Stores an audited ("C"), enabled configuration row that pairs a bill entity with a
     * comma-separated list of bill states; the states may be null.
     */
    private void config(String billType, String states) {
        Store.add("yrpg_carryoverbilltype", "status", "C", "enable", "1", "yrpg_billtype", billType, "yrpg_billstatus", states);
    }

    /**
     * Saves a bill that qualifies by default: dated day 12, amount 100, not an opening-period
     * bill. `more` holds name/value pairs that override those fields before the save; for example
     * ("yrpg_bgdate", new Date(30 * DAY)) moves the bill out of the window.
     */
    private DynamicObject bill(String billno, String status, String type, Object... more) {
        DynamicObject bill = Store.add("er_dailyapplybill", "billno", billno, "billstatus", status, "yrpg_bgdate", new Date(12 * DAY),
                "approveamount", new BigDecimal(100), "yrpg_type", Store.add("er_billtype", "number", type), "yrpg_innitperiod", false);
        // Pairs are read two at a time, so `more` must have an even length.
        for (int i = 0; i < more.length; i += 2) {
            bill.set((String) more[i], more[i + 1]);
        }
        return Store.save(bill);
    }

    /**
     * Opens the report and runs one search for daily application bills dated from day 10 to day
     * 20.
     */
    private ReportView search() {
        ReportView view = Forms.form("yrpg_carryoverrpt").view(ReportView.class).plugin(CarryoverBillReportFormPlugin.class).open(null);
        view.filter("yrpg_billtypefilter", "er_dailyapplybill").filter("beginFilter", new Date(10 * DAY)).filter("endFilter", new Date(20 * DAY));
        view.search(CarryoverBillReportListDataPlugin.class);
        return view;
    }

    private static List<String> listed(ReportView view) {
        ReportList list = view.getControl("reportlistap");
        List<String> rows = new ArrayList<>();
        // Report model rows start at 1, so the loop runs up to getRowCount inclusive. Each row is
        // flattened to type:billno:amount, with the amount cut to an int.
        for (int i = 1; i <= list.getReportModel().getRowCount(); i++) {
            DynamicObject row = list.getReportModel().getRowData(i);
            rows.add(row.getString("yrpg_billtype") + ":" + row.getString("yrpg_billno") + ":" + row.getBigDecimal("yrpg_amount").intValue());
        }
        return rows;
    }

    @Test
    void listsBillsInTheConfiguredStatesNotYetMarkedOrCarriedBefore() {
        // The state list contains an empty entry between E and F; only the E and F bills are
        // expected in the listing.
        config("er_dailyapplybill", "E,,F");
        bill("SQ01", "E", "er_dailyapplybill_ZXFY");
        bill("SQ02", "F", "er_dailyapplybill_ZXFY");
        // SQ03 to SQ06 are each left out for one reason: state B is not configured, SQ04 is
        // already marked as not to carry, SQ05 is an opening-period bill, and SQ06 is dated
        // outside the window.
        bill("SQ03", "B", "er_dailyapplybill_ZXFY");
        bill("SQ04", "E", "er_dailyapplybill_ZXFY", "yrpg_carryoverstatus", "无需结转");
        bill("SQ05", "E", "er_dailyapplybill_ZXFY", "yrpg_innitperiod", true);
        bill("SQ06", "E", "er_dailyapplybill_ZXFY", "yrpg_bgdate", new Date(30 * DAY));
        assertEquals(Arrays.asList("费用申请单:SQ01:100", "费用申请单:SQ02:100"), listed(search()));
    }

    @Test
    void configWithoutStatesIsRefused() {
        // A configuration with no states makes the query throw, and the message names the entity
        // whose state range is missing.
        config("er_contractbill", null);
        assertEquals("请填写年结单据范围（合同台账的单据状态）", assertThrows(KDBizException.class, () -> Reports.query(
                CarryoverBillReportListDataPlugin.class, Reports.filter("yrpg_billtypefilter", "er_contractbill"))).getMessage());
    }

    @Test
    void carriesTheSelectedBillsIntoNextYear() {
        config("er_dailyapplybill", "E");
        DynamicObject bill = bill("SQ01", "E", "er_dailyapplybill_ZXFY");
        ReportView view = search();
        view.itemClick("toolbarap", "yrpg_selectall");
        // Clicking carryover only prompts, and the prompt counts the selected rows; nothing runs
        // until the "carryover" confirmation is answered.
        view.itemClick("toolbarap", "yrpg_carryover");
        assertEquals("确认结转选中单据，选中1行，此操作不可逆，请谨慎操作！", view.messages().get(0));
        view.confirm("carryover", MessageBoxResult.Yes);
        assertEquals("单据已全部结转", view.tips().get(0));
        DynamicObject saved = Store.load("er_dailyapplybill", bill.getPkValue());
        assertEquals("true|年结已重新扣减", saved.getString("yrpg_carryovered") + "|" + saved.getString("yrpg_carryoverstatus"));
        // Carrying one bill forward records two dispatched calls.
        assertEquals(2, DispatchServiceHelper.calls().size());
    }

    @Test
    void budgetOverrunStopsTheCarryoverWithItsReason() {
        // The budget request now answers BEYOND, so the re-deduction fails and its reason code
        // ends up in the tip.
        DispatchServiceHelper.register("BgControlService", "requestBudget", p -> new ControlResult("BEYOND"));
        config("er_dailyapplybill", "E");
        bill("SQ01", "E", "er_dailyapplybill_ZXFY");
        ReportView view = search();
        view.itemClick("toolbarap", "yrpg_selectall");
        // Confirming the callback directly runs the carryover, without clicking the toolbar item
        // first.
        view.confirm("carryover", MessageBoxResult.Yes);
        assertEquals("结转成功的单据0单;\n遇到结转失败的单据，结转终止\nSQ01重新扣减失败:单据重新扣减预算失败！失败原因码:BEYOND\n", view.tips().get(0));
        // The bill keeps the returned status: the return step was saved before the re-deduction
        // failed, and the run stopped at the first failing bill.
        assertEquals("年结已返还", Store.stored("er_dailyapplybill").get(0).getString("yrpg_carryoverstatus"));
    }

    @Test
    void checkMarksClosedDailyApplicationsWithoutReimbursementAsNotToCarry() {
        config("er_dailyapplybill", "E,I");
        // A closed ("I") bill of type RCFY with no reimbursement is the case that the check marks
        // as not to carry.
        DynamicObject closed = bill("SQ01", "I", "er_dailyapplybill_RCFY");
        ReportView view = search();
        view.itemClick("toolbarap", "yrpg_selectall");
        view.itemClick("toolbarap", "yrpg_clearnoneed");
        view.confirm("vertiyCarryover", MessageBoxResult.Yes);
        assertEquals("无需结转单据筛除成功", view.tips().get(0));
        assertEquals("无需结转", Store.load("er_dailyapplybill", closed.getPkValue()).getString("yrpg_carryoverstatus"));
        // After the marking, the report lists nothing, so the marked bill has dropped out of the
        // refreshed listing.
        assertEquals(0, listed(view).size());
    }
}
