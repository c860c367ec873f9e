/*
 * Exercises four report list plugins against workflow approval comments (wf_hicomment) and related
 * records seeded in the standin Store. comment() builds an approval comment from the shared
 * auditor with defaults that extra name/value pairs override. rows() runs a report query with the
 * given filter pairs and joins the named columns of each result row with "|". Each test compares
 * whole rows, which pins down both which records a report keeps and how it fills each column.
 * Missing required filters are checked to raise KDBizException with an exact message.
 */
package yrpg.fi.em.plugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.exception.KDBizException;
import standin.Host;
import standin.Reports;
import standin.Store;

class AuditMonthDocReviewReportListDataPluginTest {

    /**
     * The auditor (U9) is the default approver of every comment; the applier (U1) is the bill
     * starter used in the applicant and submitter filters.
     */
    private DynamicObject auditor;
    private DynamicObject applier;

    @BeforeEach
    void reset() {
        Host.reset();
        auditor = Store.add("bos_user", "number", "U9", "name", "李审");
        applier = Store.add("bos_user", "number", "U1", "name", "张三");
    }

    /**
     * Every timestamp is at 10:00 on the given day, so dates are compared by day alone.
     */
    private static Date day(String date) {
        return Timestamp.valueOf(date + " 10:00:00");
    }

    private DynamicObject comment(String billno, String entity, long task, String date, Object... more) {
        // Defaults: billtype copies the entity number, assignee is the auditor's name, category is
        // SSCApprove, and createdate and time are the same day.
        DynamicObject c = Store.add("wf_hicomment", "billno", billno, "entitynumber", entity, "billtype", entity, "taskid", task,
                "userid", auditor.getPkValue(), "assignee", "李审", "category", "SSCApprove", "createdate", day(date), "time", day(date));
        // Extra arguments are read as name/value pairs and set after the defaults so they override
        // them; an odd count fails with an ArrayIndexOutOfBoundsException.
        for (int i = 0; i < more.length; i += 2) {
            c.set((String) more[i], more[i + 1]);
        }
        return Store.save(c);
    }

    private static List<String> rows(Class<? extends AbstractReportListDataPlugin> plugin, String columns, Object... filter) {
        List<String> rows = new ArrayList<>();
        // Columns are read with getString in the order given, so expected strings list values in
        // that same order.
        for (DynamicObject r : Reports.rows(Reports.query(plugin, Reports.filter(filter)))) {
            List<String> values = new ArrayList<>();
            for (String c : columns.split(",")) {
                values.add(r.getString(c));
            }
            rows.add(String.join("|", values));
        }
        return rows;
    }

    @Test
    void countsEachAuditorsApprovalsPerMonthAndBillType() {
        // Task 1's comment is dated February, but its task instance ends on 2024-03-02; the
        // monthly count of 3 holds only if that end time places it in March alongside tasks 2 and
        // 3, while the April task 4 is left out.
        comment("BF01", "er_dailyreimbursebill", 1, "2024-02-28", "processinstanceid", 7L);
        Store.add("wf_hitaskinst", "id", 1L, "endtime", day("2024-03-02"));
        comment("BF01", "er_dailyreimbursebill", 2, "2024-03-04", "processinstanceid", 7L);
        comment("BC01", "er_tripreimbursebill", 3, "2024-03-05", "processinstanceid", 8L);
        comment("BG01", "er_publicreimbursebill", 4, "2024-04-01", "processinstanceid", 9L);
        List<DynamicObject> periods = Collections.singletonList(Store.add("bd_period", "name", "2024年3期"));
        List<DynamicObject> users = Collections.singletonList(auditor);
        // The two daily-bill approvals land in yrpg_bill2 and the single trip approval in
        // yrpg_bill1, and the period column reads 2024-03.
        assertEquals(Collections.singletonList("U9|李审|" + auditor.getPkValue() + "|2024-03|3|1|2|0|0"), rows(AuditMonthDocReviewReportListDataPlugin.class,
                "yrpg_auditornumber,yrpg_auditorname,yrpg_auditorid,yrpg_period,yrpg_monthlycount,yrpg_bill1,yrpg_bill2,yrpg_bill3,yrpg_bill4",
                "yrpg_periodbutton", periods, "yrpg_userbutton", users));
        // Leaving out the period filter makes the query throw with the asserted message instead of
        // returning rows.
        assertEquals("请选择期间！", assertThrows(KDBizException.class, () -> Reports.query(AuditMonthDocReviewReportListDataPlugin.class,
                Reports.filter("yrpg_userbutton", users))).getMessage());
    }

    @Test
    void listsRejectedBillsWithFirstSubmitLastRejectAndLatestRejecter() {
        Store.add("bos_formmeta", "number", "er_contractbill", "name", "合同台账");
        // BF01 is in status D and BF02 in status E; only BF01 appears in the expected result.
        Store.add("er_dailyreimbursebill", "billno", "BF01", "billstatus", "D", "description", "办公用品", "approveamount", new BigDecimal(9),
                "costdept", Store.add("bos_adminorg", "number", "ORG1"));
        Store.add("er_dailyreimbursebill", "billno", "BF02", "billstatus", "E");
        // Task 1, with an empty assignee, supplies the submit date, the starter and the bill type
        // name; tasks 2 and 3 are the rejections.
        comment("BF01", "er_dailyreimbursebill", 1, "2024-03-01", "assignee", "", "startname", "张三", "starterid", applier.getPkValue(),
                "entityname", "费用报销单");
        // Task 2 has a lower id than task 3 but a later date, and the expected row takes its date
        // and message, so the latest rejection is chosen by date.
        comment("BF01", "er_dailyreimbursebill", 2, "2024-03-05", "message", "附件缺失", "startname", "张三");
        comment("BF01", "er_dailyreimbursebill", 3, "2024-03-02", "message", "金额不对", "startname", "张三");
        comment("BF02", "er_dailyreimbursebill", 4, "2024-03-02", "message", "同意");
        String columns = "yrpg_billno,yrpg_reason,yrpg_orgnumbre,yrpg_billtype,yrpg_applicant,yrpg_assignee,yrpg_rejectreason,yrpg_entitynumber";
        List<String> expected = Collections.singletonList("BF01|办公用品|ORG1|费用报销单|张三|李审|附件缺失|er_dailyreimbursebill");
        assertEquals(expected, rows(HitaskinstRejectBillReportListDataPlugin.class, columns));
        DynamicObject row = Reports.rows(Reports.query(HitaskinstRejectBillReportListDataPlugin.class, Reports.filter())).get(0);
        // The submit date comes from the earliest comment (03-01) and the reject date from the
        // latest one (03-05).
        assertEquals(Arrays.asList(day("2024-03-01"), day("2024-03-05")), Arrays.asList(row.getDate("yrpg_submitdate"), row.getDate("yrpg_rejectdate")));
        // Matching approver and applicant filters keep the row; naming the applier as approver
        // removes it.
        assertEquals(expected, rows(HitaskinstRejectBillReportListDataPlugin.class, columns,
                "yrpg_approvers", Collections.singletonList(auditor), "yrpg_applicants", Collections.singletonList(applier)));
        assertEquals(0, rows(HitaskinstRejectBillReportListDataPlugin.class, columns, "yrpg_approvers", Collections.singletonList(applier)).size());
    }

    @Test
    void listsRejectionsInTheRangeOfTheChosenOrgsAndSubmitters() {
        DynamicObject company = Store.add("bos_org", "name", "一公司");
        DynamicObject dept = Store.add("bos_org", "name", "一部");
        // BF01 is started by the applier and has a budget type; BF02 is started by the auditor,
        // who is not in the submitter filter, so its rejection is expected to be dropped.
        Store.add("er_dailyreimbursebill", "billno", "BF01", "costcompany", company, "costdept", dept, "company", company, "org", dept,
                "applier", applier, "yrpg_bgtype", Store.add("er_bgtype", "name", "日常"));
        Store.add("er_dailyreimbursebill", "billno", "BF02", "costcompany", company, "costdept", dept, "company", company, "org", dept,
                "applier", auditor);
        comment("BF01", "er_dailyreimbursebill", 1, "2024-03-01", "handlestate", "reject", "message", "附件缺失");
        Store.add("wf_hitaskinst", "id", 1L, "endtime", day("2024-03-03"));
        // The same bill is rejected again at a BizApprove node, which yields a second row with a
        // different audit type text from the SSCApprove rejection.
        comment("BF01", "er_dailyreimbursebill", 2, "2024-03-04", "handlestate", "reject", "message", "再退", "category", "BizApprove");
        // Rejected in April, outside the March range in the filter.
        comment("BF01", "er_dailyreimbursebill", 3, "2024-04-04", "handlestate", "reject");
        comment("BF02", "er_dailyreimbursebill", 4, "2024-03-04", "handlestate", "reject");
        // Filter name and value pairs; index 7 is the value for yrpg_orgbt.
        Object[] filter = {"begin", day("2024-03-01"), "end", day("2024-03-31"), "yrpg_accountingorgbt", Collections.singletonList(company),
                "yrpg_orgbt", Collections.singletonList(dept), "yrpg_userbt", Collections.singletonList(applier),
                "yrpg_usercpy", Collections.singletonList(company), "yrpg_userorg", Collections.singletonList(dept)};
        assertEquals(Arrays.asList("一公司|一部|U1|张三|BF01|日常|U9|李审|共享审批不通过|附件缺失", "一公司|一部|U1|张三|BF01|日常|U9|李审|业务节点审批不通过|再退"),
                rows(ReturnRateDetailsReportListDataPlugin.class, "yrpg_accountingorg,yrpg_org,yrpg_usernumber,yrpg_username,yrpg_billno,"
                        + "yrpg_yusuantype,yrpg_auditnumber,yrpg_auditname,yrpg_audittype,yrpg_reason", filter));
        // Nulling that value makes the query refuse with the asserted message.
        filter[7] = null;
        assertEquals("请选择费用承担公司！", assertThrows(KDBizException.class,
                () -> Reports.query(ReturnRateDetailsReportListDataPlugin.class, Reports.filter(filter))).getMessage());
    }

    /**
     * Stores a quality record against a task history; the check date sits on its entry row.
     */
    private void check(Object history, String point, String ok, String date) {
        DynamicObject record = Store.add("task_qualitymessagerecord", "qualitycheck", history, "ischeckok", ok, "reviewmethod", "0",
                "point", Store.add("task_checkingpoint", "number", point));
        record.getDynamicObjectCollection("entryentity").addNew().set("datetime", day(date));
        Store.save(record);
    }

    @Test
    void countsEachAuditorsPassedAndFailedQualityChecksAndRejectRate() {
        // Three approved tasks with ids 1 to 3, which the histories below point back to through
        // assignid strings.
        for (long task = 1; task <= 3; task++) {
            comment("BF0" + task, "er_dailyreimbursebill", task, "2024-03-01", "handlestate", "approve");
        }
        Object h1 = Store.add("task_taskhistory", "assignid", "1").getPkValue();
        Object h2 = Store.add("task_taskhistory", "assignid", "2").getPkValue();
        Object h3 = Store.add("task_taskhistory", "assignid", "3").getPkValue();
        check(h1, "ZJ002", "false", "2024-03-02");
        check(h1, "ZJ005", "false", "2024-03-02");
        check(h2, "ZJ001", "true", "2024-03-02");
        // Failed but dated in May, outside the range, so only h1 contributes a ZJ002 failure.
        check(h3, "ZJ002", "false", "2024-05-02");
        // This record has no entry row, only a time field on 03-03; the expected ZJ003 count of 1
        // shows it is still taken as in range.
        Store.add("task_qualitymessagerecord", "qualitycheck", h3, "ischeckok", "false", "reviewmethod", "0",
                "point", Store.add("task_checkingpoint", "number", "ZJ003"), "time", day("2024-03-03"));
        // Expected values are 1 passed and 2 failed; textfield2, 3 and 5 each count one failure,
        // matching points ZJ002, ZJ003 and ZJ005; ZJ001 counts none because its check passed; and
        // 66.67% is 2 of the 3 approved tasks.
        assertEquals(Collections.singletonList("李审|U9|1|2|0|1|1|0|1|0|0|66.67%"), rows(StatisticsInspectReportListDataPlugin.class,
                "yrpg_name,yrpg_usernumber,yrpg_passqty,yrpg_rejectqty,yrpg_textfield1,yrpg_textfield2,yrpg_textfield3,yrpg_textfield4,"
                        + "yrpg_textfield5,yrpg_textfield6,yrpg_textfield7,yrpg_rate",
                "begin", day("2024-03-01"), "end", day("2024-03-31"), "yrpg_userbt", Collections.singletonList(auditor)));
    }
}
