/*
 * Checks two detail reports whose rows depend on the querying user's permission rows. The receipt
 * report lists who received money on each bill. The expense-use report lists expense lines with
 * their approving auditor and budget organization. Each test sets the current user, stores bills,
 * writes permission rows with limit, and runs the data plugins directly through Reports. For the
 * expense-use report, it also uses H2 tables for audit history and user numbers, and mappings that
 * link cost centers to budget org names.
 */
package yrpg.fi.em.plugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.report.events.MergeColumnRule;
import standin.Forms;
import standin.H2;
import standin.Host;
import standin.ReportView;
import standin.Reports;
import standin.Store;

class ExpenseReceiveReportListDataPluginTest {

    /**
     * Base data is rebuilt before every test. The current request user is set to `user`, so the
     * permission rows written by limit apply to whoever runs the query.
     */
    private DynamicObject user;
    private DynamicObject lx001;
    private DynamicObject lx002;
    private DynamicObject c1;
    private DynamicObject c2;

    @BeforeEach
    void reset() {
        Host.reset();
        user = Store.add("bos_user", "number", "U1");
        RequestContext.get().setCurrUserId((Long) user.getPkValue());
        lx001 = Store.add("er_bgtype", "number", "LX001");
        lx002 = Store.add("er_bgtype", "number", "LX002");
        c1 = Store.add("bos_org", "name", "一公司");
        c2 = Store.add("bos_org", "name", "二公司");
    }

    /**
     * The company field depends on the entity: `company` for checking-pay bills, `yrpg_company`
     * for deductions, and `costcompany` otherwise. Every bill is dated at the epoch, and `more`
     * adds extra name/value pairs.
     */
    private DynamicObject bill(String entity, String billno, String status, DynamicObject bgtype, DynamicObject company, Object... more) {
        DynamicObject bill = Store.newObject(entity);
        bill.set("billno", billno);
        bill.set("billstatus", status);
        bill.set("yrpg_bgtype", bgtype);
        bill.set("er_checkingpaybill".equals(entity) ? "company" : "yrpg_bgreduce".equals(entity) ? "yrpg_company" : "costcompany", company);
        bill.set("yrpg_bgdate", new Date(0));
        for (int i = 0; i < more.length; i += 2) {
            bill.set((String) more[i], more[i + 1]);
        }
        return Store.save(bill);
    }

    /**
     * Writes one audited, enabled permission row for the report flag feiyong_detail. checkAll
     * grants every company or org. Otherwise each allowed object is added to the multi-select
     * `field` through fbasedataid, and passing none leaves the row with no condition.
     */
    private void limit(boolean checkAll, String field, DynamicObject... allowed) {
        DynamicObject limit = Store.newObject("yrpg_report_limit");
        limit.set("yrpg_report_flag", "feiyong_detail");
        limit.set("status", "C");
        limit.set("enable", "1");
        DynamicObject row = limit.getDynamicObjectCollection("yrpg_entryentity").addNew();
        row.set("yrpg_user", user);
        row.set("yrpg_checkall", checkAll);
        for (DynamicObject a : allowed) {
            row.getDynamicObjectCollection(field).addNew().set("fbasedataid", a);
        }
        Store.save(limit);
    }

    /**
     * Queries the data plugin without a form, using the filter as name/value pairs. BigDecimal
     * cells are shown as ints, and null strings come out as the text "null" because
     * StringBuilder.append prints it that way.
     */
    private static List<String> rows(Class<? extends AbstractReportListDataPlugin> plugin, String columns, Object... filter) {
        List<String> rows = new ArrayList<>();
        for (DynamicObject r : Reports.rows(Reports.query(plugin, Reports.filter(filter)))) {
            StringBuilder row = new StringBuilder();
            for (String c : columns.split(",")) {
                row.append(row.length() == 0 ? "" : "|").append(r.get(c) instanceof BigDecimal ? ((BigDecimal) r.get(c)).intValue() : r.getString(c));
            }
            rows.add(row.toString());
        }
        return rows;
    }

    private void receiveBills() {
        // BF01 is paid on day 0 plus 5000 ms, which lets the pay-start-date filter below tell it
        // apart.
        DynamicObject daily = bill("er_dailyreimbursebill", "BF01", "E", lx001, c1, "yrpg_billtypefield", Store.add("er_billtype", "name", "费用报销"),
                "head_paydate", new Date(5000));
        DynamicObject pay = daily.getDynamicObjectCollection("accountentry").addNew();
        // The payer type er_payeer appears as the individual payer label in the expected rows.
        pay.set("payertype", "er_payeer");
        pay.set("payername", "张三");
        pay.set("receiveamount", new BigDecimal(50));
        Store.save(daily);
        // BS01 belongs to the second company and is paid to a supplier, so it shows only when
        // every company is allowed.
        DynamicObject checking = bill("er_checkingpaybill", "BS01", "E", lx001, c2, "payertype", "bd_supplier",
                "payer", Store.add("bd_supplier", "name", "携程"), "totalamount_head", new BigDecimal(80));
        DynamicObject traveler = checking.getDynamicObjectCollection("entryentity").addNew();
        traveler.set("user", user);
        traveler.set("yrpg_ishavereqbill", "0");
        Store.save(checking);
        bill("yrpg_bgreduce", "KJ01", "C", lx002, c1);
        // BF02 carries budget type LX009. It never appears in any expected result, even though its
        // company and state match.
        bill("er_dailyreimbursebill", "BF02", "E", Store.add("er_bgtype", "number", "LX009"), c1);
    }

    @Test
    void listsWhatEachPayeeReceivedWithinTheUsersCostCompanies() {
        receiveBills();
        // Only the first company is allowed, so BS01 is dropped. KJ01 has no payment entry, so its
        // payer and amount columns are null, and its saved state C is listed as E.
        limit(false, "yrpg_costcompany", c1);
        assertEquals(Arrays.asList("BF01|个人|张三|50|费用报销|E", "KJ01|null|null|null|指标扣减单|E"), rows(ExpenseReceiveReportListDataPlugin.class,
                "yrpg_billno,yrpg_payertype,yrpg_payername,yrpg_receiveamount,yrpg_billtype,yrpg_billstatus"));
    }

    @Test
    void checkAllUsersSeeEveryCompanyAndFilterByPayerType() {
        receiveBills();
        limit(true, "yrpg_costcompany", c1);
        // With checkAll, BS01 passes the company check. The payer-type filter is comma-wrapped and
        // keeps only the supplier rows.
        assertEquals(Collections.singletonList("BS01|供应商|携程|80|商旅付款申请单"), rows(ExpenseReceiveReportListDataPlugin.class,
                "yrpg_billno,yrpg_payertype,yrpg_payername,yrpg_receiveamount,yrpg_billtype", "yrpg_payertype_query", ",供应商,"));
        assertEquals(Arrays.asList("BF01", "KJ01"), rows(ExpenseReceiveReportListDataPlugin.class, "yrpg_billno",
                "yrpg_status", "E", "yrpg_costcompany_query", Collections.singletonList(c1)));
        // Filtering from 1000 ms keeps BF01 (paid at 5000 ms) and drops the bills that have no pay
        // date.
        assertEquals(Arrays.asList("BF01"), rows(ExpenseReceiveReportListDataPlugin.class, "yrpg_billno", "yrpg_headpay_startdate", new Date(1000)));
    }

    private void useBills() {
        // BF01 has two history rows for assignee 5: an approve row and a reject row. The expected
        // auditor "U5王五" joins the user number with the assignee of the approve row only.
        H2.execute("CREATE TABLE T_WF_HITASKINST (fbillno VARCHAR, FHANDLESTATE VARCHAR, fassignee VARCHAR, fassigneeid BIGINT, "
                + "fname VARCHAR, FFORMKEY VARCHAR)");
        H2.execute("CREATE TABLE t_sec_user (fid BIGINT, fnumber VARCHAR)");
        H2.execute("INSERT INTO t_sec_user VALUES (5, 'U5')");
        H2.execute("INSERT INTO T_WF_HITASKINST VALUES ('BF01', 'approve', '王五', 5, '审核会计', 'er_dailyreimbursebill')");
        H2.execute("INSERT INTO T_WF_HITASKINST VALUES ('BF01', 'reject', '赵六', 5, '审核会计', 'er_dailyreimbursebill')");
        DynamicObject cc1 = Store.add("bos_costcenter", "number", "CC1");
        DynamicObject cc2 = Store.add("bos_costcenter", "number", "CC2");
        // Each mapping links a cost center to the budget org name shown on a report row.
        mapping("YZJ001", cc1, "一部");
        mapping("YZJ002", cc2, "二部");
        // BF01 gets 30 charged to CC1 (first department) and BG01 gets 70 charged to CC2 (second
        // department).
        expense(bill("er_dailyreimbursebill", "BF01", "E", lx001, c1), cc1, 30);
        expense(bill("er_publicreimbursebill", "BG01", "E", lx002, c2), cc2, 70);
    }

    private void mapping(String model, DynamicObject center, String org) {
        DynamicObject m = Store.add("eb_dimmembermapping", "number", "001", "model", Store.add("epm_model", "shownumber", model));
        DynamicObject row = m.getDynamicObjectCollection("entryentity").addNew();
        row.set("bizmember", center);
        row.set("showdimmember", org);
        Store.save(m);
    }

    private void expense(DynamicObject bill, DynamicObject center, int amount) {
        DynamicObject row = bill.getDynamicObjectCollection("expenseentryentity").addNew();
        row.set("std_entrycostcenter", center);
        row.set("expeapproveamount", new BigDecimal(amount));
        Store.save(bill);
    }

    @Test
    void listsExpenseUseWithAuditorsAndBudgetOrgWithinTheUsersBudgetOrgs() {
        useBills();
        // The allowed org is a new bos_org whose name matches the first mapped department, and
        // only BF01 is expected.
        limit(false, "yrpg_bgtype_org", Store.add("bos_org", "name", "一部"));
        assertEquals(Collections.singletonList("BF01|U5王五|一部|30"), rows(ExpenseUseReportListDataPlugin.class,
                "yrpg_billno,yrpg_checkuser,yrpg_budget_org,yrpg_amount"));
    }

    @Test
    void expenseUseFiltersByBudgetOrgAndSortsByBudgetType() {
        useBills();
        limit(true, "yrpg_bgtype_org");
        // With every org allowed, rows come in budget-type order, LX001 before LX002.
        assertEquals(Arrays.asList("BF01|一部", "BG01|二部"), rows(ExpenseUseReportListDataPlugin.class, "yrpg_billno,yrpg_budget_org"));
        // The yrpg_org filter narrows the rows to the second department's expense line.
        assertEquals(Collections.singletonList("BG01|二部"), rows(ExpenseUseReportListDataPlugin.class, "yrpg_billno,yrpg_budget_org",
                "yrpg_org", Collections.singletonList(Store.add("bos_org", "name", "二部"))));
    }

    @Test
    void expenseUseReportMergesBillNumberCellsOnScreenAndInExport() {
        // Only the form plugin is opened here, with no search. Bill number cells merge on screen,
        // and the export rule groups and merges on the same column.
        ReportView view = Forms.form("yrpg_expenseuserpt").view(ReportView.class).plugin(ExpenseUseReportFormPlugin.class).open(null);
        assertEquals(Collections.singletonList("yrpg_billno"), view.mergeColumns());
        MergeColumnRule rule = view.export().get(0);
        assertEquals("[yrpg_billno][yrpg_billno]", rule.getGroupColumns().toString() + rule.getMergeColumns());
    }

    @Test
    void aPermissionRowWithoutConditionsLeavesTheOtherRowsInForce() {
        useBills();
        // Two permission rows: one allows the first company and the other has no condition. Both
        // reports still return only BF01, so the empty row does not widen the result.
        limit(false, "yrpg_costcompany", c1);
        limit(false, "yrpg_costcompany");
        assertEquals(Collections.singletonList("BF01"), rows(ExpenseReceiveReportListDataPlugin.class, "yrpg_billno"));
        assertEquals(Collections.singletonList("BF01"), rows(ExpenseUseReportListDataPlugin.class, "yrpg_billno"));
    }
}
