/*
 * Checks the indicator (budget) report and its drill-downs. ZhiBiaoReportListDataPlugin sums rows
 * of an H2 budget table for each org and cost element over a year and a comma-wrapped month list.
 * ZhiBiaoReportFormPlugin opens a modal drill-down form from a clicked cell, passing the row's
 * org, cost element and column as custom parameters. ZhiBiaoShowDataFormPlugin fills a detail
 * entry with amounts per bill, built from control-record and bill tables in H2.
 * ZhiBiaoDetailBillPlugin opens the source bill behind a clicked bill number.
 */
package yrpg.fi.em.plugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.report.ReportList;
import standin.FormView;
import standin.Forms;
import standin.H2;
import standin.Host;
import standin.ReportView;
import standin.Reports;
import standin.Store;

class ZhiBiaoDetailBillPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void drillDownRowOpensTheBillItsNumberNames() {
        DynamicObject bill = Store.newObject("yrpg_zhibiao_bill");
        // The number prefix chooses the form to open: BF opens the daily reimbursement bill and HT
        // opens the contract bill. The LX row opens with an empty form id. Every form opens
        // modally with the entry's yrpg_id as its key.
        for (String[] row : new String[][]{{"BF2024001", "11"}, {"HT2024002", "12"}, {"LX2024003", "13"}}) {
            DynamicObject r = bill.getDynamicObjectCollection("yrpg_entryentity").addNew();
            r.set("yrpg_billno", row[0]);
            r.set("yrpg_id", Long.valueOf(row[1]));
        }
        FormView view = Forms.bill("yrpg_zhibiao_bill").plugin(ZhiBiaoDetailBillPlugin.class).open(Store.save(bill));
        for (int row = 0; row < 3; row++) {
            view.hyperlink("yrpg_billno", row);
        }
        List<String> shown = new ArrayList<>();
        for (FormShowParameter p : view.shownForms()) {
            shown.add(p.getFormId() + ":" + ((BillShowParameter) p).getPkId() + ":" + (p.getOpenStyle().getShowType() == ShowType.Modal));
        }
        assertEquals(Arrays.asList("er_dailyreimbursebill:11:true", "er_contractbill:12:true", ":13:true"), shown);
    }

    /**
     * Inserts one row for org 一部 and account FY020101. The period fills both the period number and
     * name columns, followed by version, audit trail, change type, data type and value.
     */
    private static void budget(String version, String trail, String change, String type, String period, String value) {
        H2.execute("INSERT INTO t_budget_table2 VALUES ('O1', '一部', 'FY020101', '差旅', ?, ?, ?, ?, ?, ?, ?)",
                period, period, version, trail, change, type, value);
    }

    private ReportView indicatorReport() {
        H2.execute("CREATE TABLE t_budget_table2 (forg_number VARCHAR, forg_name VARCHAR, faccount_number VARCHAR, faccount_name VARCHAR, "
                + "fbudget_period_number VARCHAR, fbudget_period_name VARCHAR, fversion_number VARCHAR, faudittrail_number VARCHAR, "
                + "fchangetype_number VARCHAR, fdatatype_number VARCHAR, fvalue VARCHAR)");
        // Month 3 figures: opening 100 (QC01), issue 50 (EntityInput), adjustment 10 (BGTZ),
        // reserve 5 (Occupation) and actual 30.5 (Execute). The 99 actual in month 4 lies outside
        // the selected months.
        budget("V01", "QC01", "CurrentPeriod", "YSBZ", "FY2024.M03", "100");
        budget("V01", "EntityInput", "CurrentPeriod", "YSBZ", "FY2024.M03", "50");
        budget("V01", "BGTZ", "CurrentPeriod", "YSBZ", "FY2024.M03", "10");
        budget("ACTUAL", "EntityInput", "Occupation", "Actual", "FY2024.M03", "5");
        budget("ACTUAL", "EntityInput", "Execute", "Actual", "FY2024.M03", "30.5");
        budget("ACTUAL", "EntityInput", "Execute", "Actual", "FY2024.M04", "99");
        ReportView view = Forms.form("yrpg_zhibiaorpt").view(ReportView.class).plugin(ZhiBiaoReportFormPlugin.class).open(null);
        // Months are passed comma-wrapped, so ",3," selects March only.
        view.filter("yrpg_year", "2024").filter("yrpg_month", ",3,");
        view.search(ZhiBiaoReportListDataPlugin.class);
        return view;
    }

    @Test
    void indicatorReportSumsOpeningIssueAdjustmentReserveAndActualOfTheMonths() {
        DynamicObject row = ((ReportList) indicatorReport().getControl("reportlistap")).getReportModel().getRowData(1);
        List<String> values = new ArrayList<>();
        for (String f : new String[]{"yrpg_org_name", "yrpg_first_costelem_name", "yrpg_costelem_number", "yrpg_begin_amount",
                "yrpg_budget_issue3", "yrpg_budget_issue4", "yrpg_budget_issue_total", "yrpg_change_amount", "yrpg_budget_current_year",
                "yrpg_reserve_amount", "yrpg_occur_amount3", "yrpg_occur_amount_total", "yrpg_available_amount"}) {
            values.add(row.getString(f));
        }
        // Worked figures: the current-year budget is 160.00 (100 + 50 + 10) and the available
        // amount is 124.50 (160 - 5 reserve - 30.5 actual). issue4 is null because month 4 is not
        // selected.
        assertEquals("[一部, 差旅费, FY020101, 100.00, 50.00, null, 50.00, 10.00, 160.00, 5.00, 30.50, 30.50, 124.50]", values.toString());
        // An empty year is refused before any query runs.
        assertEquals("请输入预算年份查询！", assertThrows(KDBizException.class,
                () -> Reports.query(ZhiBiaoReportListDataPlugin.class, Reports.filter("yrpg_year", ""))).getMessage());
    }

    @Test
    void indicatorCellOpensTheDrillDownOfItsOrgCostElementAndColumn() {
        ReportView view = indicatorReport();
        // Clicking row 1's month-3 actual cell passes the year, the month list as filtered, the
        // org name, the cost element number and the clicked field name.
        view.hyperlink("yrpg_occur_amount3", 1);
        FormShowParameter shown = view.shownForms().get(0);
        assertEquals("yrpg_zhibiao_bill|2024|,3,|一部|FY020101|yrpg_occur_amount3|" + ShowType.Modal, String.join("|", shown.getFormId(),
                (String) shown.getCustomParam("yrpg_year"), (String) shown.getCustomParam("yrpg_month"),
                (String) shown.getCustomParam("yrpg_org_name"), (String) shown.getCustomParam("yrpg_costelem_number"),
                (String) shown.getCustomParam("field_name"), String.valueOf(shown.getOpenStyle().getShowType())));
        assertEquals(Arrays.asList("yrpg_org_name", "yrpg_first_costelem_name"), view.mergeColumns());
        // Export uses two merge rules. The org column is grouped by org, and the first cost
        // element is grouped by org plus element, so it merges only within one org.
        assertEquals("[yrpg_org_name][yrpg_org_name]|[yrpg_org_name, yrpg_first_costelem_name][yrpg_first_costelem_name]",
                view.export().get(0).getGroupColumns().toString() + view.export().get(0).getMergeColumns() + "|"
                        + view.export().get(1).getGroupColumns() + view.export().get(1).getMergeColumns());
    }

    /**
     * Opens the detail form with one blank entry row. The months cover 3 and 4, and `field`
     * decides which period the amounts are taken from.
     */
    private FormView drillDown(String org, String field) {
        DynamicObject bill = Store.newObject("yrpg_zhibiao_detail");
        bill.getDynamicObjectCollection("yrpg_entryentity").addNew();
        return Forms.form("yrpg_zhibiao_detail").plugin(ZhiBiaoShowDataFormPlugin.class)
                .entry("yrpg_entryentity", "yrpg_id", "yrpg_billno", "yrpg_occur_amount", "yrpg_period")
                .param("yrpg_org_name", org).param("yrpg_costelem_number", "FY020101").param("yrpg_year", "2024")
                .param("yrpg_month", ",3,4,").param("field_name", field).open(bill);
    }

    @Test
    void drillDownListsActualAmountsPerBillOfTheOrgAccountAndPeriod() {
        String cr = "t_eb_cr1905133383822922752";
        H2.execute("CREATE TABLE " + cr + " (fbizid VARCHAR, fbiznumber VARCHAR, frefbizid VARCHAR, foccperiodid BIGINT, fbgperiodid BIGINT, "
                + "forgunitid BIGINT, faccountid BIGINT, famount DECIMAL(20,2), fctid BIGINT)");
        H2.execute("CREATE TABLE t_eb_structofent (fid BIGINT)");
        H2.execute("CREATE TABLE t_eb_structofent_l (fid BIGINT, flocaleid VARCHAR, fname VARCHAR)");
        for (String t : new String[]{"t_eb_structofbperiod", "t_eb_structofaccount", "t_eb_structofchangetype"}) {
            H2.execute("CREATE TABLE " + t + " (fid BIGINT, fnumber VARCHAR)");
        }
        H2.execute("INSERT INTO t_eb_structofent VALUES (1)");
        H2.execute("INSERT INTO t_eb_structofent_l VALUES (1, 'zh_CN', '一部')");
        H2.execute("INSERT INTO t_eb_structofbperiod VALUES (3, 'FY2024.M03'), (4, 'FY2024.M04')");
        H2.execute("INSERT INTO t_eb_structofaccount VALUES (2, 'FY020101')");
        H2.execute("INSERT INTO t_eb_structofchangetype VALUES (5, 'Execute'), (6, 'Occupation')");
        // Records: B1 and B2 are Execute amounts of 30 and 5 for BX01 in budget period 3, with
        // B2's occupation period set to 0. B3 is an Occupation amount of 8, and B4 is an Execute
        // amount of 9 in period 4.
        H2.execute("INSERT INTO " + cr + " VALUES ('B1', 'BX01', '', 3, 3, 1, 2, 30, 5), ('B2', 'BX01', '', 0, 3, 1, 2, 5, 5), "
                + "('B3', 'BX02', '', 3, 3, 1, 2, 8, 6), ('B4', 'BX03', '', 4, 4, 1, 2, 9, 5)");
        H2.execute("CREATE TABLE tk_yrpg_bgreduce (fid BIGINT, fbillno VARCHAR, fk_yrpg_company BIGINT, fk_yrpg_person BIGINT, "
                + "fbillstatus VARCHAR, fk_yrpg_remark VARCHAR)");
        // The other bill tables are created empty with the same columns. Only the daily
        // reimbursement table holds BX01 and BX03, which supply ids 77 and 78.
        for (String t : new String[]{"t_er_applyprojectbill", "t_er_contractbill", "t_er_dailyapplybill", "t_er_dailyreimbursebill",
                "t_er_pubreimbill", "T_ER_ReqBill", "T_ER_ReimburseBill"}) {
            H2.execute("CREATE TABLE " + t + " (fid BIGINT, fbillno VARCHAR, fcostcompanyid BIGINT, FApplierID BIGINT, "
                    + "fbillstatus VARCHAR, FDescription VARCHAR)");
        }
        H2.execute("INSERT INTO t_er_dailyreimbursebill VALUES (77, 'BX01', 8, 9, 'E', ''), (78, 'BX03', 8, 9, 'E', '')");
        List<String> rows = new ArrayList<>();
        for (DynamicObject r : drillDown("一部", "yrpg_occur_amount3").getModel().getEntryEntity("yrpg_entryentity")) {
            rows.add(r.getString("yrpg_id") + ":" + r.getString("yrpg_billno") + ":" + ((BigDecimal) r.get("yrpg_occur_amount")).intValue()
                    + ":" + r.getString("yrpg_period"));
        }
        // Month 3 gives a single row with 35 (30 + 5), so the budget period, not the occupation
        // period, places B2. B3 is dropped as Occupation and B4 as month 4.
        assertEquals(Arrays.asList("77:BX01:35:3"), rows);
        rows.clear();
        for (DynamicObject r : drillDown("一部", "yrpg_occur_amount_total").getModel().getEntryEntity("yrpg_entryentity")) {
            rows.add(r.getString("yrpg_billno"));
        }
        // The total column covers months 3 and 4, and BX03 is expected before BX01.
        assertEquals(Arrays.asList("BX03", "BX01"), rows);
        // A summary budget org is refused while the form is opening.
        assertEquals("医院队伍属于汇总预算组织，无法下钻发生额明细！", assertThrows(KDBizException.class,
                () -> drillDown("医院队伍", "yrpg_occur_amount3")).getMessage());
    }

    @Test
    void openingUnderBothAuditTrailsIsNotCountedTwice() {
        ReportView view = indicatorReport();
        // A second opening row of 20 under trail QCSX is added, and the report is searched again
        // to pick it up.
        budget("V01", "QCSX", "CurrentPeriod", "YSBZ", "FY2024.M03", "20");
        view.search(ZhiBiaoReportListDataPlugin.class);
        DynamicObject row = ((ReportList) view.getControl("reportlistap")).getReportModel().getRowData(1);
        // The opening becomes 120.00 (100 + 20), with each trail counted once, while the issue and
        // actual columns stay as before.
        assertEquals("120.00|50.00|30.50", row.getString("yrpg_begin_amount") + "|" + row.getString("yrpg_budget_issue3")
                + "|" + row.getString("yrpg_occur_amount3"));
    }
}
