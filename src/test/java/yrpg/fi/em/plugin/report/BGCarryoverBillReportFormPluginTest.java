/*
 * Checks the budget carry-forward report and its toolbar. It lists rows of t_yrpg_bgtonextyear for
 * the chosen model, year and version. Output is refused until a balance calculation has run
 * through the model's rule case, and the listed rows can be input into next year's adjustment
 * bill. reset() builds the table in H2 with three rows, a model M1 and a current user in
 * department D1, then opens the report with its three filters set. click() presses a toolbar item
 * and answers Yes to its confirmation; logs() returns the types of stored carry-over logs.
 */
package yrpg.fi.em.plugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.report.ReportList;
import kd.bos.servicehelper.DispatchServiceHelper;
import standin.Forms;
import standin.H2;
import standin.Host;
import standin.ReportView;
import standin.Store;
import standin.Tasks;

class BGCarryoverBillReportFormPluginTest {

    /**
     * Every text column of the table; reset() also turns this list into the DDL.
     */
    private static final String COLUMNS = "fentity_number,fentity_name,fmodel_number,fmodel_name,fbudgetperiod_name,fbudgetperiod_number,"
            + "fversion_name,fversion_number,faccount_number,faccount_name,fcurrency_number,fcurrency_name,faudittrail_number,"
            + "faudittrail_name,fchangetype_number,fchangetype_name,finternalcompany_number,finternalcompany_name,fdatatype_number,"
            + "fdatatype_name,fmetric_number,fmetric_name,fcpdd_number,fcpdd_name,fry_number,fry_name,fglc_number,fglc_name,"
            + "fjtyw_number,fjtyw_name,fbgadjustnum";

    private DynamicObject model;
    private ReportView view;

    @BeforeEach
    void reset() {
        Host.reset();
        // Each comma becomes " VARCHAR," and one more " VARCHAR" closes the list, so "a,b" becomes
        // "a VARCHAR,b VARCHAR".
        H2.execute("CREATE TABLE t_yrpg_bgtonextyear (fid BIGINT, fvalue DECIMAL(20,2), " + COLUMNS.replace(",", " VARCHAR,") + " VARCHAR)");
        // E1 and E2 are under version V1 and E3 under V2, so only the first two match the version
        // filter.
        row(1, "E1", "V1", "100");
        row(2, "E2", "V1", "40");
        row(3, "E3", "V2", "7");
        model = Store.add("epm_model", "shownumber", "M1");
        DynamicObject dept = Store.add("bos_adminorg", "number", "D1");
        // The user's one entry row points to department D1 and the saved id becomes the current
        // user.
        DynamicObject user = Store.newObject("bos_user");
        user.getDynamicObjectCollection("entryentity").addNew().set("dpt", dept);
        RequestContext.get().setCurrUserId((Long) Store.save(user).getPkValue());
        view = Forms.form("yrpg_bgcarryoverrpt").view(ReportView.class).plugin(BGCarryoverBillReportFormPlugin.class).open(null);
        // The year's name equals the fbudgetperiod_name that row() writes, and the version number
        // is V1.
        view.filter("yrpg_model", model).filter("yrpg_year", Store.add("bd_year", "number", "2024", "name", "2024年"))
                .filter("yrpg_version", Store.add("epm_versionmembertree", "number", "V1"));
    }

    private static void row(long id, String entity, String version, String value) {
        // Model, account, the two user-defined members and the audit trail are fixed. fvalue is
        // passed as text into a DECIMAL(20,2) column, which is why it reads back as "100.00".
        H2.execute("INSERT INTO t_yrpg_bgtonextyear (fid, fvalue, fentity_number, fmodel_number, fbudgetperiod_name, fversion_number, "
                + "faccount_number, fcpdd_number, fry_number, faudittrail_number) VALUES (?, ?, ?, 'M1', '2024年', ?, 'A1', 'CP1', 'R1', 'QC')",
                id, value, entity, version);
    }

    private void member(String entity, String number, Object... more) {
        // Creates a dimension member under the test model; extra pairs such as longnumber are set
        // before saving again.
        DynamicObject m = Store.add(entity, "model", model, "number", number);
        for (int i = 0; i < more.length; i += 2) {
            m.set((String) more[i], more[i + 1]);
        }
        Store.save(m);
    }

    private void click(String item) {
        view.itemClick("toolbarap", item);
        // The confirmation is answered by the same key as the clicked item.
        view.confirm(item, MessageBoxResult.Yes);
    }

    private List<String> logs() {
        List<String> types = new ArrayList<>();
        Store.stored("yrpg_carryoverlog").forEach(l -> types.add(l.getString("yrpg_type")));
        return types;
    }

    @Test
    void listsTheYearsCarryForwardRowsOfTheModelAndVersion() {
        assertEquals(true, view.search(BGCarryoverBillReportListDataPlugin.class));
        ReportList list = view.getControl("reportlistap");
        List<String> rows = new ArrayList<>();
        // Report rows are read from 1 up to the row count inclusive.
        for (int i = 1; i <= list.getReportModel().getRowCount(); i++) {
            rows.add(list.getReportModel().getRowData(i).getString("fentity_number") + ":" + list.getReportModel().getRowData(i).getString("fvalue"));
        }
        // The V2 row is left out and E2 comes before E1.
        assertEquals(Arrays.asList("E2:40.00", "E1:100.00"), rows);
        // A fresh view with no filters refuses to search and shows the empty-model tip.
        ReportView empty = Forms.form("yrpg_bgcarryoverrpt").view(ReportView.class).plugin(BGCarryoverBillReportFormPlugin.class).open(null);
        assertEquals(false, empty.search(BGCarryoverBillReportListDataPlugin.class));
        assertEquals("体系为空，请选择！", empty.tips().get(0));
    }

    @Test
    void computesTheBalanceOnceByTheModelsRuleCaseThenAllowsTheOutput() {
        // Output before any calculation gives the first tip.
        click("yrpg_bgout");
        assertEquals("未执行预算余额计算，不允许输出！", view.tips().get(0));
        click("yrpg_bgcount");
        // The rule case code is model shownumber, year number and version number joined by '-',
        // here M1-2024-V1.
        assertEquals("未找到对应计算规则！编码为M1-2024-V1", view.tips().get(1));
        // Update status "0" blocks the calculation; after it is cleared to empty, the calculation
        // goes on.
        DynamicObject ruleCase = Store.add("eb_ruleexeccase", "number", "M1-2024-V1", "updatestatus", "0");
        click("yrpg_bgcount");
        assertEquals("您选择的行中有暂存/更新中/更新失败状态的方案，请检查。", view.tips().get(2));
        ruleCase.set("updatestatus", "");
        Store.save(ruleCase);
        click("yrpg_bgcount");
        // Index 2 and 3 of the recorded call are service and method, and index 4 holds the
        // arguments, whose first is a list of one rule case.
        Object[] submit = DispatchServiceHelper.calls().get(0);
        assertEquals("RuleExecCaseService.submitRuleCase", submit[2] + "." + submit[3]);
        assertEquals(1, ((List<?>) ((Object[]) submit[4])[0]).size());
        Object logId = Store.stored("eb_ruleexeclog").get(0).getPkValue();
        // The single dispatched job carries the stored rule log's id as "[id]" in its logId
        // parameter.
        assertEquals("[" + logId + "]", Tasks.dispatched().get(0).getJobInfo().getParams().get("logId"));
        assertEquals(1, Tasks.dispatched().size());
        click("yrpg_bgout");
        // After calculation and output the log holds types "1" and "2" in that order, and the
        // output opens eb_integrationoutlist.
        assertEquals(Arrays.asList("1", "2"), logs());
        assertEquals("eb_integrationoutlist", view.shownForms().get(0).getFormId());
    }

    @Test
    void inputsEveryListedRowIntoNextYearsAdjustmentTable() {
        // Searching first gives the input step listed rows to copy.
        view.search(BGCarryoverBillReportListDataPlugin.class);
        member("epm_entitymembertree", "E1");
        member("epm_entitymembertree", "E2");
        member("epm_accountmembertree", "A1");
        member("epm_currencymembertree", "CNY");
        // Each user-defined member's longnumber has a dimension prefix, CPDD! or RY!, and the
        // members end up in yrpg_cpdd and yrpg_user respectively.
        member("epm_userdefinedmembertree", "CP1", "longnumber", "CPDD!CP1");
        member("epm_userdefinedmembertree", "R1", "longnumber", "RY!R1");
        Store.add("epm_bperiodmembertree", "name", "2025年1月");
        click("yrpg_bgin");
        DynamicObject table = Store.stored("yrpg_bgtonextyear").get(0);
        List<String> rows = new ArrayList<>();
        for (DynamicObject r : table.getDynamicObjectCollection("entryentity")) {
            rows.add(String.join("|", r.getString("yrpg_entity.number"), r.getString("yrpg_account.number"), r.getString("yrpg_cpdd.number"),
                    r.getString("yrpg_user.number"), r.getString("yrpg_budgetperiods.name"), r.getString("yrpg_currency.number"),
                    r.getString("yrpg_faudittrail_number"), r.getString("yrpg_ordersign"), r.getBigDecimal("yrpg_fvalue").toPlainString()));
        }
        // Rows keep the listed order, and each gets ordersign "position:1", counting from 0, with
        // value kept at two decimals and currency CNY.
        assertEquals(Arrays.asList("E2|A1|CP1|R1|2025年1月|CNY|QC|0:1|40.00", "E1|A1|CP1|R1|2025年1月|CNY|QC|1:1|100.00"), rows);
        // The saved bill records the current user, the log gets type "3" and the shown bill form
        // opens that saved bill by primary key.
        assertEquals(RequestContext.get().getCurrUserId(), table.getLong("yrpg_appuser"));
        assertEquals(Arrays.asList("3"), logs());
        assertEquals(table.getPkValue(), ((BillShowParameter) view.shownForms().get(0)).getPkId());
    }
}
