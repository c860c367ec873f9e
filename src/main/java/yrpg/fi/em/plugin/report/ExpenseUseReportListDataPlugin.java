/*
 * Builds the rows of an expense usage detail report by reading five kinds of expense bills,
 * mapping each onto one shared column layout, and stacking them into a single data set. Date and
 * budget type conditions go into each source query. The other filter panel choices are applied to
 * the combined rows afterwards. The combined rows then get the approving accountant names from
 * workflow history and a budget organization taken from cost center mappings or an organization
 * tree. Finally the rows are narrowed by the current user's report permission entries and by the
 * chosen budget organizations, then sorted.
 */
package yrpg.fi.em.plugin.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 费用使用明细报表
 *
 */
public class ExpenseUseReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {

    /**
     * Runs the whole report in a fixed order: build query filters, read and union the five
     * sources, apply panel filters, join approvers, resolve the budget organization, apply
     * permissions, then sort. Later steps depend on columns that earlier ones add. The permission
     * and organization conditions on yrpg_budget_org only work once the mapping joins have created
     * that column, so those filters must stay after the joins. Only the filter part of
     * reportQueryParam is read.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        //过滤条件
        FilterInfo filterInfo = reportQueryParam.getFilter();
        //报销单编号
        String yrpg_number = filterInfo.getString("yrpg_number");
        //预算组织
        DynamicObjectCollection orgList = filterInfo.getDynamicObjectCollection("yrpg_org");
        //费用项目
        DynamicObjectCollection expenseList = filterInfo.getDynamicObjectCollection("yrpg_expense");
        //成本要素
        DynamicObjectCollection costelemList = filterInfo.getDynamicObjectCollection("yrpg_costelem_query");
        //单据状态
        String yrpg_status = filterInfo.getString("yrpg_status");
        //报成单据日期startdate
        Date yrpg_startdate = filterInfo.getDate("yrpg_startdate");
        //报成单据日期enddate
        Date yrpg_enddate = filterInfo.getDate("yrpg_enddate");
        //财务审核日期
        Date yrpg_audit_startdate = filterInfo.getDate("yrpg_audit_startdate");
        //财务审核日期
        Date yrpg_audit_enddate = filterInfo.getDate("yrpg_audit_enddate");
        //报成类型
        DynamicObjectCollection bgtypeList = filterInfo.getDynamicObjectCollection("yrpg_bgtype_query");
        //申请人
        DynamicObjectCollection applicantList = filterInfo.getDynamicObjectCollection("yrpg_applicant_query");
        //费用承担人
        DynamicObjectCollection expenseUserList = filterInfo.getDynamicObjectCollection("yrpg_expense_user_query");
        //费用主体
        DynamicObjectCollection costCompanyList = filterInfo.getDynamicObjectCollection("yrpg_costcompany_query");
        //预算部门
        DynamicObjectCollection costCenterList = filterInfo.getDynamicObjectCollection("yrpg_costcenter_query");
        //申请日期
        Date yrpg_apply_startdate = filterInfo.getDate("yrpg_apply_startdate");
        Date yrpg_apply_enddate = filterInfo.getDate("yrpg_apply_enddate");
        //付款日期
        Date yrpg_headpay_startdate = filterInfo.getDate("yrpg_headpay_startdate");
        Date yrpg_headpay_enddate = filterInfo.getDate("yrpg_headpay_enddate");
        //设置过滤条件
        QFilter applyStartFilter = yrpg_apply_startdate != null ? new QFilter("bizdate", ">=", yrpg_apply_startdate) : null;
        // Apply dates are matched on bizdate for the four reimbursement and payment bills. The
        // reduction bill exposes its apply date as yrpg_bizdate, as its select list shows, so it
        // needs the separate pair below. Each bound is built only when its date was entered, so a
        // range can be open on either side.
        QFilter applyEndFilter = yrpg_apply_enddate != null ? new QFilter("bizdate", "<=", yrpg_apply_enddate) : null;
        //指标扣减单申请日期
        QFilter applyStartFilter_zhibiao = yrpg_apply_startdate != null ? new QFilter("yrpg_bizdate", ">=", yrpg_apply_startdate) : null;
        QFilter applyEndFilter_zhibiao = yrpg_apply_enddate != null ? new QFilter("yrpg_bizdate", "<=", yrpg_apply_enddate) : null;

        // Pay date bounds go only to the three reimbursement queries, because they are the only
        // sources that select head_paydate.
        QFilter payStartFilter = yrpg_headpay_startdate != null ? new QFilter("head_paydate", ">=", yrpg_headpay_startdate) : null;
        QFilter payEndFilter = yrpg_headpay_enddate != null ? new QFilter("head_paydate", "<=", yrpg_headpay_enddate) : null;
        //无付款日期的单据：按付款日期过滤时不返回数据
        QFilter payStartFilter_not = yrpg_headpay_startdate != null ? new QFilter("1", "=", 2) : null;
        // The constant 1 never equals 2, so entering either pay date bound alone is enough to drop
        // every row of the payment and reduction bills.
        QFilter payEndFilter_not = yrpg_headpay_enddate != null ? new QFilter("1", "=", 2) : null;

        // Budget date bounds apply to yrpg_bgdate, which each source reports as
        // yrpg_deductiondate.
        QFilter startFilter = yrpg_startdate != null ? new QFilter("yrpg_bgdate", ">=", yrpg_startdate) : null;
        QFilter endFilter = yrpg_enddate != null ? new QFilter("yrpg_bgdate", "<=", yrpg_enddate) : null;
        // Audit date bounds use auditdate, which all five sources select as yrpg_auditdate.
        QFilter auditStartFilter = yrpg_audit_startdate != null ? new QFilter("auditdate", ">=", yrpg_audit_startdate) : null;
        QFilter auditEndFilter = yrpg_audit_enddate != null ? new QFilter("auditdate", "<=", yrpg_audit_enddate) : null;
        QFilter bgtypeFilter = null;
        List<String> bgtypes = new ArrayList<>();
        // The budget type list does two jobs: it restricts every source query, and further down it
        // decides which cost center mapping branches run.
        if (bgtypeList != null && bgtypeList.size() > 0) {
            for (DynamicObject bgtype : bgtypeList) {
                // Types are collected by number, not id, because the filter below compares
                // yrpg_bgtype.number.
                bgtypes.add(bgtype.getString("number"));
            }
        } else {
            // With nothing selected the report covers these three type numbers, so both mapping
            // branches below run.
            bgtypes.add("LX001");
            bgtypes.add("LX002");
            bgtypes.add("LX003");
        }
        // Unlike the date filters, this one is always built, and the same instance goes into all
        // five source queries, so every row's type number comes from bgtypes.
        bgtypeFilter = new QFilter("yrpg_bgtype.number", "in", bgtypes);
        //日常费用报销单主表
        DataSet dataSet1 = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "er_dailyreimbursebill", "billno as yrpg_billno,yrpg_bgtype,yrpg_bgtype.number as bgtypeNumber,creator as yrpg_creator," +
                        "applier as yrpg_applicant," +
                        "yrpg_ywdate," +
                        "bizdate as yrpg_applydate," +
                        "auditdate as yrpg_auditdate," +
                        "yrpg_bgdate as yrpg_deductiondate," +
                        "yrpg_activitygroup as yrpg_activitygroup," +
                        "yrpg_activityitem as yrpg_activityitem," +
                        "yrpg_actime_startdate," +
                        "yrpg_actime_enddate," +
                        "description as yrpg_description," +
                        "billstatus as yrpg_billstatus," +
                        "costcompany as yrpg_costcompany," +
                        "expenseentryentity.entrycostdept as yrpg_costdept," +
                        "expenseentryentity.expenseitem as yrpg_expenseitem," +
                        "expenseentryentity.std_entrycostcenter as yrpg_costcenter," +
                        "expenseentryentity.yrpg_costelem as yrpg_costelem," +
                        "expenseentryentity.yrpg_product as yrpg_product," +
                        "expenseentryentity.entrycurrency as yrpg_currency," +
                        "expenseentryentity.expeapproveamount as yrpg_amount," +
                        "0 as yrpg_researchactivities," +
                        "0 as yrpg_org_new," +
                        "expenseentryentity.yrpg_business as yrpg_business," +
                        "expenseentryentity.yrpg_expense_user as yrpg_expense_user," +
                        "yrpg_billtypefield.name as yrpg_billtype," +
                        "head_paydate as yrpg_head_paydate"
                , new QFilter[]{startFilter, endFilter, auditStartFilter, auditEndFilter, bgtypeFilter, applyStartFilter, applyEndFilter,payStartFilter, payEndFilter}, null);

        //公务费用报销单主表
        DataSet dataSet2 = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "er_publicreimbursebill", "billno as yrpg_billno,yrpg_bgtype,yrpg_bgtype.number as bgtypeNumber,creator as yrpg_creator," +
                        "applier as yrpg_applicant," +
                        "yrpg_ywdate," +
                        "bizdate as yrpg_applydate," +
                        "auditdate as yrpg_auditdate," +
                        "yrpg_bgdate as yrpg_deductiondate," +
                        "yrpg_activitygroup as yrpg_activitygroup," +
                        "yrpg_activityitem as yrpg_activityitem," +
                        "yrpg_actime_startdate," +
                        "yrpg_actime_enddate," +
                        "description as yrpg_description," +
                        "billstatus as yrpg_billstatus," +
                        "costcompany as yrpg_costcompany," +
                        "expenseentryentity.entrycostdept as yrpg_costdept," +
                        "expenseentryentity.expenseitem as yrpg_expenseitem," +
                        "expenseentryentity.std_entrycostcenter as yrpg_costcenter," +
                        "expenseentryentity.yrpg_costelem as yrpg_costelem," +
                        "expenseentryentity.yrpg_product as yrpg_product," +
                        "expenseentryentity.entrycurrency as yrpg_currency," +
                        "expenseentryentity.expeapproveamount as yrpg_amount," +
                        "case when yrpg_researchactivities='1' then 1 else 0 end as yrpg_researchactivities," +
                        "expenseentryentity.yrpg_org_new as yrpg_org_new," +
                        "expenseentryentity.yrpg_business as yrpg_business," +
                        "expenseentryentity.yrpg_expense_user as yrpg_expense_user," +
                        "yrpg_billtypefield.name as yrpg_billtype," +
                        "head_paydate as yrpg_head_paydate"
                        , new QFilter[]{startFilter, endFilter, auditStartFilter, auditEndFilter, bgtypeFilter, applyStartFilter, applyEndFilter,payStartFilter, payEndFilter}, null);
        //差旅费报销单
        DataSet dataSet3 = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "er_tripreimbursebill", "billno as yrpg_billno,yrpg_bgtype,yrpg_bgtype.number as bgtypeNumber,creator as yrpg_creator," +
                        "applier as yrpg_applicant," +
                        "null as yrpg_ywdate," +
                        "bizdate as yrpg_applydate," +
                        "auditdate as yrpg_auditdate," +
                        "yrpg_bgdate as yrpg_deductiondate," +
                        "null as yrpg_activitygroup," +
                        "null as yrpg_activityitem," +
                        "null as yrpg_actime_startdate," +
                        "null as yrpg_actime_enddate," +
                        "description as yrpg_description," +
                        "billstatus as yrpg_billstatus," +
                        "costcompany as yrpg_costcompany," +
                        "costdept as yrpg_costdept," +
                        "yrpg_tripexpenseitem as yrpg_expenseitem," +
                        "std_costcenter as yrpg_costcenter," +
                        "yrpg_costelem as yrpg_costelem," +
                        "yrpg_product as yrpg_product," +
                        "currency as yrpg_currency," +
                        "approveamount as yrpg_amount," +
                        "0 as yrpg_researchactivities," +
                        "0 as yrpg_org_new," +
                        "yrpg_business," +
                        "null as yrpg_expense_user," +
                        "yrpg_type.name as yrpg_billtype," +
                        "head_paydate as yrpg_head_paydate"
                        , new QFilter[]{startFilter, endFilter, auditStartFilter, auditEndFilter, bgtypeFilter, applyStartFilter, applyEndFilter,payStartFilter, payEndFilter}, null);
        //商旅未挂接费用申请单
        DataSet dataSet4 = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "er_checkingpaybill", "billno as yrpg_billno,yrpg_bgtype,yrpg_bgtype.number as bgtypeNumber,creator as yrpg_creator," +
                        "applier as yrpg_applicant," +
                        "null as yrpg_ywdate," +
                        "bizdate as yrpg_applydate," +
                        "auditdate as yrpg_auditdate," +
                        "yrpg_bgdate as yrpg_deductiondate," +
                        "null as yrpg_activitygroup," +
                        "null as yrpg_activityitem," +
                        "null as yrpg_actime_startdate," +
                        "null as yrpg_actime_enddate," +
                        "applyexplain as yrpg_description," +
                        "billstatus as yrpg_billstatus," +
                        "company as yrpg_costcompany," +
                        "null as yrpg_costdept," +
                        "entryentity.yrpg_expenseitemed as yrpg_expenseitem," +
                        "entryentity.yrpg_costcenter as yrpg_costcenter," +
                        "entryentity.yrpg_costelem as yrpg_costelem," +
                        "entryentity.yrpg_product as yrpg_product," +
                        "currency as yrpg_currency," +
                        "entryentity.actentryamount as yrpg_amount," +
                        "0 as yrpg_researchactivities," +
                        "0 as yrpg_org_new," +
                        "entryentity.yrpg_business as yrpg_business," +
                        "null as yrpg_expense_user"
                        , new QFilter[]{startFilter, endFilter, auditStartFilter, auditEndFilter, bgtypeFilter, applyStartFilter, applyEndFilter,payStartFilter_not, payEndFilter_not, new QFilter("entryentity.user.id", "!=", 1910226297313841152L), new QFilter("entryentity.yrpg_ishavereqbill", "=", "0")}, null);
        // The payment query selects neither a type label nor a pay date, so a fixed label and a
        // null pay date are appended. Their order matches the tail of the first three select
        // lists, so the union below lines up column by column. This query also keeps only entries
        // whose yrpg_ishavereqbill is '0' and skips entries of one fixed user id.
        dataSet4 = dataSet4.addField("'商旅付款申请单' as yrpg_billtype", "yrpg_billtype").addField("null", "yrpg_head_paydate");
        //指标扣减单
        DataSet dataSet5 = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "yrpg_bgreduce", "billno as yrpg_billno,yrpg_bgtype,yrpg_bgtype.number as bgtypeNumber,creator as yrpg_creator," +
                        "creator as yrpg_applicant," +
                        "yrpg_bizdate as yrpg_ywdate," +
                        "yrpg_bizdate as yrpg_applydate," +
                        "auditdate as yrpg_auditdate," +
                        "yrpg_bgdate as yrpg_deductiondate," +
                        "null as yrpg_activitygroup," +
                        "null as yrpg_activityitem," +
                        "null as yrpg_actime_startdate," +
                        "null as yrpg_actime_enddate," +
                        "yrpg_remark as yrpg_description," +
                        "case when billstatus='C' then 'E' else billstatus end as yrpg_billstatus," +
                        "yrpg_company as yrpg_costcompany," +
                        "null as yrpg_costdept," +
                        "entryentity.yrpg_expense as yrpg_expenseitem," +
                        "entryentity.yrpg_costcenter as yrpg_costcenter," +
                        "entryentity.yrpg_costelem as yrpg_costelem," +
                        "entryentity.yrpg_innerorder as yrpg_product," +
                        "entryentity.yrpg_currency as yrpg_currency," +
                        "entryentity.yrpg_amount as yrpg_amount," +
                        "0 as yrpg_researchactivities," +
                        "0 as yrpg_org_new," +
                        "entryentity.yrpg_business as yrpg_business," +
                        "null as yrpg_expense_user"
                        , new QFilter[]{startFilter, endFilter, auditStartFilter, auditEndFilter, bgtypeFilter, applyStartFilter_zhibiao, applyEndFilter_zhibiao,payStartFilter_not, payEndFilter_not}, null);
        // The reduction bill gets the same alignment. Its select list fills the applicant from the
        // creator and reports status C as E, so panel status filters see E for those bills.
        dataSet5 = dataSet5.addField("'指标扣减单' as yrpg_billtype", "yrpg_billtype").addField("null", "yrpg_head_paydate");
        //整合数据集
        DataSet resultDataSet = dataSet1.union(dataSet2).union(dataSet3).union(dataSet4).union(dataSet5);
        // The bill number search is a substring match run on the union, so it reaches all five
        // sources at once; entering 0012 keeps any bill number containing 0012.
        if (StringUtil.isNotEmpty(yrpg_number)) {
            resultDataSet = resultDataSet.filter("yrpg_billno like '%" + yrpg_number + "%'");
        }
        // Each selection of base data records becomes a comma-separated list of primary keys
        // inside an in clause; picking expense items with ids 101 and 205 yields yrpg_expenseitem
        // in (101,205).
        if (expenseList != null && expenseList.size() > 0) {
            String expenseIds = "";
            for (DynamicObject expense : expenseList
            ) {
                // A non-empty string means a key has already been written, so the comma goes
                // before every key but the first.
                if (expenseIds.length() > 0) {
                    expenseIds += ",";
                }
                // Concatenating with empty strings turns the primary key into its text form.
                expenseIds += "" + expense.getPkValue() + "";
            }
            resultDataSet = resultDataSet.filter("yrpg_expenseitem in (" + expenseIds + ")");
        }
        // Cost elements use the same id list pattern against yrpg_costelem, which each source
        // fills from its own entry or header field.
        if (costelemList != null && costelemList.size() > 0) {
            String costelemIds = "";
            for (DynamicObject costelem : costelemList
            ) {
                if (costelemIds.length() > 0) {
                    costelemIds += ",";
                }
                costelemIds += "" + costelem.getPkValue() + "";
            }
            resultDataSet = resultDataSet.filter("yrpg_costelem in (" + costelemIds + ")");
        }
        // Statuses arrive as one comma-separated string of codes rather than as base data records.
        if (StringUtil.isNotEmpty(yrpg_status)) {
            String[] statusArray = yrpg_status.split(",");
            String statusStr = "";
            for (String status : statusArray
            ) {
                if (statusStr.length() > 0) {
                    statusStr += ",";
                }
                // Each non-empty code is wrapped in single quotes; a value of B,C becomes
                // yrpg_billstatus in ('B','C').
                if(StringUtil.isNotEmpty(status)){
                    statusStr +="'" + status + "'";
                }
            }
            resultDataSet = resultDataSet.filter("yrpg_billstatus in (" + statusStr + ")");
        }
        // Applicants are matched against yrpg_applicant, which the reduction bill fills with its
        // creator.
        if (applicantList != null && applicantList.size() > 0) {
            String applicantIds = "";
            for (DynamicObject applicant : applicantList
            ) {
                if (applicantIds.length() > 0) {
                    applicantIds += ",";
                }
                applicantIds += "" + applicant.getPkValue() + "";
            }
            resultDataSet = resultDataSet.filter("yrpg_applicant in (" + applicantIds + ")");
        }
        // Only the daily and public reimbursement rows carry an expense user; the other three
        // sources select null for this column.
        if (expenseUserList != null && expenseUserList.size() > 0) {
            String expenseUserIds = "";
            for (DynamicObject expenseUser : expenseUserList
            ) {
                if (expenseUserIds.length() > 0) {
                    expenseUserIds += ",";
                }
                expenseUserIds += "" + expenseUser.getPkValue() + "";
            }
            resultDataSet = resultDataSet.filter("yrpg_expense_user in (" + expenseUserIds + ")");
        }
        // Cost companies compare with yrpg_costcompany, taken from costcompany, company or
        // yrpg_company depending on the source.
        if (costCompanyList != null && costCompanyList.size() > 0) {
            String costCompanyIds = "";
            for (DynamicObject costCompany : costCompanyList
            ) {
                if (costCompanyIds.length() > 0) {
                    costCompanyIds += ",";
                }
                costCompanyIds += "" + costCompany.getPkValue() + "";
            }
            resultDataSet = resultDataSet.filter("yrpg_costcompany in (" + costCompanyIds + ")");
        }
        // Cost centers filter on yrpg_costcenter, the same column used later as the key into the
        // budget organization mapping.
        if (costCenterList != null && costCenterList.size() > 0) {
            String costCenterIds = "";
            for (DynamicObject costCenter : costCenterList
            ) {
                if (costCenterIds.length() > 0) {
                    costCenterIds += ",";
                }
                costCenterIds += "" + costCenter.getPkValue() + "";
            }
            resultDataSet = resultDataSet.filter("yrpg_costcenter in (" + costCenterIds + ")");
        }
        //审核会计（差旅费报销单取共享审批）的审批人
        StringBuilder sBuilderquery = new StringBuilder();
        // Reads approved tasks from workflow history and labels each approver with the user number
        // followed by the assignee name. Distinct drops repeated task rows that share bill, state
        // and approver.
        sBuilderquery.append("select distinct a.fbillno,a.FHANDLESTATE,b.fnumber || a.fassignee as yrpg_checkuser from T_WF_HITASKINST a left join t_sec_user b on a.fassigneeid=b.fid where ");
        // Trip reimbursements take the approver from the node named 共享审批, every other form from
        // 审核会计. Tasks whose assignee id is 0 are left out.
        sBuilderquery.append("((a.fname='审核会计' and a.FFORMKEY!='er_tripreimbursebill') or (a.fname='共享审批' and a.FFORMKEY='er_tripreimbursebill')) and a.fassigneeid<>0 and a.FHANDLESTATE='approve' ");
        // This is plain SQL on the sys route, not an entity query, so the table and column names
        // here are physical ones.
        DataSet kuaiji = DB.queryDataSet(this.getClass().getName(), DBRoute.of("sys"), sBuilderquery.toString());
        // Grouping by bill number and state, with state fixed to approve by the query, leaves one
        // row per bill with its approvers joined by 、; two approvers A and B become A、B.
        kuaiji=kuaiji.groupBy(new String[]{"fbillno","FHANDLESTATE"}).groupConcat("yrpg_checkuser",null,"、").finish();
        // The left join keeps bills that have no approved task, with yrpg_checkuser set to null.
        // Because kuaiji has one row per bill number, the join adds no extra entry rows.
        resultDataSet = resultDataSet.copy().leftJoin(kuaiji)
                .on("yrpg_billno", "fbillno")
                .select(new String[]{"yrpg_billno", "yrpg_bgtype","bgtypeNumber","yrpg_billtype","yrpg_creator",
                        "yrpg_applicant", "yrpg_ywdate",
                        "yrpg_applydate", "yrpg_auditdate", "yrpg_deductiondate",
                        "yrpg_activitygroup",
                        "yrpg_activityitem", "yrpg_actime_startdate", "yrpg_actime_enddate",
                        "yrpg_description", "yrpg_billstatus", "yrpg_costcompany",
                        "yrpg_costdept", "yrpg_expenseitem", "yrpg_costcenter",
                        "yrpg_costelem", "yrpg_product",
                        "yrpg_currency", "yrpg_amount", "yrpg_researchactivities",
                        "yrpg_org_new", "yrpg_head_paydate", "yrpg_business", "yrpg_expense_user"}, new String[]{"yrpg_checkuser"})
                .finish();
        //内部订单成本中心关系
        DataSet outDataSet = null;
        // Each branch below fills one of these only when its type number is in the selected list.
        DataSet innerDataSet = null;

        // LX002 rows resolve their budget organization through mapping 001 of model YZJ002, keyed
        // by cost center. The left join leaves yrpg_budget_org_temp1 null when a cost center has
        // no mapping entry.
        if (bgtypes.contains("LX002")) {
            // Mapping entries with bizmember 0 are excluded, so rows whose cost center is 0 find
            // no mapping.
            DataSet dataSetCenter = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "eb_dimmembermapping", "entryentity.bizmember as costcenter,entryentity.showdimmember as yrpg_budget_org",
                    new QFilter[]{new QFilter("number", "=", "001"), new QFilter("model.shownumber", "=", "YZJ002"), new QFilter("entryentity.bizmember", "!=", 0)}, null);
            //增加成本中心、内部订单预算部门对应关系DataSet
            outDataSet = resultDataSet.copy().filter("bgtypeNumber = 'LX002'").leftJoin(dataSetCenter)
                    .on("yrpg_costcenter", "costcenter")
                    .select(new String[]{"yrpg_billno", "yrpg_bgtype","bgtypeNumber","yrpg_billtype","yrpg_creator",
                            "yrpg_applicant", "yrpg_ywdate",
                            "yrpg_applydate", "yrpg_auditdate", "yrpg_deductiondate",
                            "yrpg_activitygroup",
                            "yrpg_activityitem", "yrpg_actime_startdate", "yrpg_actime_enddate",
                            "yrpg_description", "yrpg_billstatus", "yrpg_costcompany",
                            "yrpg_costdept", "yrpg_expenseitem", "yrpg_costcenter",
                            "yrpg_costelem", "yrpg_product",
                            "yrpg_currency", "yrpg_amount", "yrpg_researchactivities",
                            "yrpg_org_new", "yrpg_head_paydate", "yrpg_business", "yrpg_expense_user","yrpg_checkuser"}, new String[]{"yrpg_budget_org as yrpg_budget_org_temp1"})
                    .finish();

        }
        // All rows not of type LX002 use model YZJ001 instead. This branch runs only when LX001 or
        // LX003 was selected, either on the panel or through the default list.
        if (bgtypes.contains("LX001")||bgtypes.contains("LX003")) {
            //获取内部数据
            DataSet dataSetCenter = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                    "eb_dimmembermapping", "entryentity.bizmember as costcenter,entryentity.showdimmember as yrpg_budget_org,model",
                    new QFilter[]{new QFilter("number", "=", "001"), new QFilter("model.shownumber", "=", "YZJ001"), new QFilter("entryentity.bizmember", "!=", 0)}, null);
            //增加成本中心、内部订单预算部门对应关系DataSet
            innerDataSet = resultDataSet.copy().filter("bgtypeNumber != 'LX002'").leftJoin(dataSetCenter)
                    .on("yrpg_costcenter", "costcenter")
                    .select(new String[]{"yrpg_billno", "yrpg_bgtype","bgtypeNumber","yrpg_billtype","yrpg_creator",
                            "yrpg_applicant", "yrpg_ywdate",
                            "yrpg_applydate", "yrpg_auditdate", "yrpg_deductiondate",
                            "yrpg_activitygroup",
                            "yrpg_activityitem", "yrpg_actime_startdate", "yrpg_actime_enddate",
                            "yrpg_description", "yrpg_billstatus", "yrpg_costcompany",
                            "yrpg_costdept", "yrpg_expenseitem", "yrpg_costcenter",
                            "yrpg_costelem", "yrpg_product",
                            "yrpg_currency", "yrpg_amount", "yrpg_researchactivities",
                            "yrpg_org_new", "yrpg_head_paydate", "yrpg_business", "yrpg_expense_user","yrpg_checkuser"}, new String[]{"yrpg_budget_org as yrpg_budget_org_temp1"})
                    .finish();
        }

        // When both branches ran, their rows are stacked. Both select the same columns in the same
        // order, ending with yrpg_budget_org_temp1, so the union lines up.
        if (innerDataSet != null && outDataSet != null) {
            resultDataSet = innerDataSet.union(outDataSet);
        } else if (innerDataSet != null) {
            // Only the non-LX002 branch ran.
            resultDataSet = innerDataSet;
        } else {
            // After this choice, yrpg_org_new is looked up in the entity member tree to get a
            // second candidate name. yrpg_budget_org then takes the tree name for rows with
            // yrpg_researchactivities 1 and the cost center mapping otherwise. Only public
            // reimbursements can set that flag, from a header value of '1'. A marked public bill
            // whose entry org is member 77 shows the tree name of member 77.
            resultDataSet = outDataSet;
        }
        //行政组织
        DataSet dataSetOrg = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "epm_entitymembertree", "id,shownumber,name",
                null, null);
        //行政组织数据集DataSet
        resultDataSet = resultDataSet.copy().leftJoin(dataSetOrg)
                .on("yrpg_org_new", "id")
                .select(new String[]{"yrpg_billno", "yrpg_bgtype","yrpg_billtype","yrpg_creator",
                        "yrpg_applicant", "yrpg_ywdate",
                        "yrpg_applydate", "yrpg_auditdate", "yrpg_deductiondate",
                        "yrpg_activitygroup",
                        "yrpg_activityitem", "yrpg_actime_startdate", "yrpg_actime_enddate",
                        "yrpg_description", "yrpg_billstatus", "yrpg_costcompany",
                        "yrpg_costdept", "yrpg_expenseitem", "yrpg_costcenter",
                        "yrpg_costelem", "yrpg_product",
                        "yrpg_currency", "yrpg_amount", "yrpg_researchactivities",
                        "yrpg_org_new", "yrpg_head_paydate", "yrpg_business", "yrpg_expense_user","yrpg_checkuser","yrpg_budget_org_temp1"}, new String[]{"name as yrpg_budget_org_temp2"})
                .finish();

        //增加预算组织字段
        resultDataSet = resultDataSet.addField("case when yrpg_researchactivities=1 then yrpg_budget_org_temp2  else yrpg_budget_org_temp1 end as yrpg_budget_org", "yrpg_budget_org");
        //获取登录人
        long currentUserId = UserServiceHelper.getCurrentUserId();

        // Permission records for this report are those flagged feiyong_detail, in status C and
        // enabled, that list the current user in an entry.
        QFilter flagFilter = new QFilter("yrpg_report_flag", "=", "feiyong_detail");
        QFilter userFilter = new QFilter("yrpg_entryentity.yrpg_user", "=", currentUserId);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // The loops below re-check each entry's user, so only the current user's entries count
        // even when a record also lists other users.
        DynamicObject[] userLimits = BusinessDataServiceHelper.load("yrpg_report_limit",
                "number,name,yrpg_report_flag,yrpg_entryentity.yrpg_user," +
                        "yrpg_entryentity.yrpg_checkall," +
                        "yrpg_entryentity.yrpg_bgtype," +
                        "yrpg_entryentity.yrpg_bgtype_org," +
                        "yrpg_entryentity.yrpg_costcompany," +
                        "yrpg_entryentity.yrpg_costdept," +
                        "yrpg_entryentity.yrpg_costcenter"
                , new QFilter[]{flagFilter, userFilter, statusFilter, enableFilter});
        //判断权限组中是否有查询所有
        boolean isAll = false;
        // A single matching entry with yrpg_checkall set is enough to skip every permission
        // condition.
        for (DynamicObject userLimit : userLimits
        ) {
            DynamicObjectCollection limits = userLimit.getDynamicObjectCollection("yrpg_entryentity");
            for (DynamicObject limit : limits
            ) {
                // The user reference's primary key is cast to long for comparison with the current
                // user id.
                if (currentUserId == ((long) limit.getDynamicObject("yrpg_user").getPkValue())) {
                    if (limit.getBoolean("yrpg_checkall")) {
                        isAll = true;
                    }
                }
            }
        }
        // Otherwise each matching entry becomes one condition. Its non-empty restriction lists are
        // joined with and, and conditions from different entries are later joined with or, so a
        // row visible through any entry is kept.
        if (!isAll) {
            List<String> queryList = new ArrayList<>();
            //循环权限组
            for (DynamicObject userLimit : userLimits
            ) {
                DynamicObjectCollection limits = userLimit.getDynamicObjectCollection("yrpg_entryentity");
                for (DynamicObject limit : limits
                ) {
                    if (currentUserId == ((long) limit.getDynamicObject("yrpg_user").getPkValue())) {
                        String query_detail = "";
                        // Multi-select fields hold link rows with the referenced record under
                        // fbasedataid. Types are matched by primary key against yrpg_bgtype.
                        DynamicObjectCollection bgtype_querys = limit.getDynamicObjectCollection("yrpg_bgtype");
                        if(bgtype_querys.size()>0){
                            query_detail+=" yrpg_bgtype in (";
                        }
                        for (DynamicObject bgtype_query:bgtype_querys
                        ) {
                            DynamicObject bgtype = bgtype_query.getDynamicObject("fbasedataid");
                            //非首个值前加逗号
                            if(!query_detail.endsWith("(")){
                                query_detail+=",";
                            }
                            query_detail+=bgtype.getPkValue() ;
                        }
                        if(bgtype_querys.size()>0){
                            query_detail+=")";
                        }

                        //预算单位
                        DynamicObjectCollection bgtype_orgs = limit.getDynamicObjectCollection("yrpg_bgtype_org");
                        // And is added only when an earlier list has already written a condition.
                        // Budget organizations are compared by quoted name, the same way the panel
                        // organization filter at the end compares them.
                        if(bgtype_orgs.size()>0&&query_detail.length()>0){
                            query_detail += " and yrpg_budget_org in (";
                        }else if(bgtype_orgs.size()>0){
                            query_detail += " yrpg_budget_org in (";
                        }
                        for (DynamicObject bgtype_org:bgtype_orgs
                        ) {
                            DynamicObject org = bgtype_org.getDynamicObject("fbasedataid");
                            //非首个值前加逗号
                            if(!query_detail.endsWith("(")){
                                query_detail+=",";
                            }
                            query_detail+="'"+org.getString("name")+"'" ;
                        }
                        if(bgtype_orgs.size()>0){
                            query_detail+=")";
                        }
                        //费用主体
                        DynamicObjectCollection yrpg_costcompanys = limit.getDynamicObjectCollection("yrpg_costcompany");
                        // Cost companies, departments and centers below are compared by primary
                        // key, using the same and-joining rule.
                        if(yrpg_costcompanys.size()>0&&query_detail.length()>0){
                            query_detail += " and yrpg_costcompany in (";
                        }else if(yrpg_costcompanys.size()>0){
                            query_detail += " yrpg_costcompany in (";
                        }
                        for (DynamicObject yrpg_costcompany:yrpg_costcompanys
                        ) {
                            DynamicObject costcompany = yrpg_costcompany.getDynamicObject("fbasedataid");
                            //非首个值前加逗号
                            if(!query_detail.endsWith("(")){
                                query_detail+=",";
                            }
                            query_detail+=costcompany.getPkValue() ;
                        }
                        if(yrpg_costcompanys.size()>0){
                            query_detail+=")";
                        }

                        //费用部门
                        DynamicObjectCollection yrpg_costdepts = limit.getDynamicObjectCollection("yrpg_costdept");
                        if(yrpg_costdepts.size()>0&&query_detail.length()>0){
                            query_detail += " and yrpg_costdept in (";
                        }else if(yrpg_costdepts.size()>0){
                            query_detail += " yrpg_costdept in (";
                        }
                        for (DynamicObject yrpg_costdept:yrpg_costdepts
                        ) {
                            DynamicObject costdept = yrpg_costdept.getDynamicObject("fbasedataid");
                            //非首个值前加逗号
                            if(!query_detail.endsWith("(")){
                                query_detail+=",";
                            }
                            query_detail+=costdept.getPkValue() ;
                        }
                        if(yrpg_costdepts.size()>0){
                            query_detail+=")";
                        }

                        //成本中心
                        DynamicObjectCollection yrpg_costcenters = limit.getDynamicObjectCollection("yrpg_costcenter");
                        if(yrpg_costcenters.size()>0&&query_detail.length()>0){
                            query_detail += " and yrpg_costcenter in (";
                        }else if(yrpg_costcenters.size()>0){
                            query_detail += " yrpg_costcenter in (";
                        }
                        for (DynamicObject yrpg_costcenter:yrpg_costcenters
                        ) {
                            DynamicObject costcenter = yrpg_costcenter.getDynamicObject("fbasedataid");
                            //非首个值前加逗号
                            if(!query_detail.endsWith("(")){
                                query_detail+=",";
                            }
                            query_detail+=costcenter.getPkValue() ;
                        }
                        if(yrpg_costcenters.size()>0){
                            query_detail+=")";
                        }
                        // An entry that sets no restriction adds nothing to the list. An entry
                        // limited to type 5 and company 7 adds yrpg_bgtype in (5) and
                        // yrpg_costcompany in (7).
                        if(query_detail.length()>0){
                            queryList.add(query_detail);
                        }
                    }
                }
            }
            String sqlFilter = "";
            // With several conditions, each is wrapped in parentheses before the or-join, so the
            // ands inside one entry bind first; conditions A and B give (A) or (B). A single
            // condition is used unwrapped.
            if(queryList.size()>1){
                //拼接
                sqlFilter = "(" + String.join(") or (", queryList) + ")";
            }else{
                sqlFilter = String.join(" or ", queryList);
            }
            if(sqlFilter.length()>0){
                resultDataSet = resultDataSet.filter(sqlFilter);
            }
        }
        // Budget organizations picked on the panel are compared by name with the derived
        // yrpg_budget_org, so this filter must come after that column is created; picking two
        // organizations X and Y gives yrpg_budget_org in ('X','Y').
        if (orgList != null && orgList.size() > 0) {
            String orgIds = "";
            for (DynamicObject org : orgList
            ) {
                if (orgIds.length() > 0) {
                    orgIds += ",";
                }
                orgIds += "'" + org.getString("name") + "'";
            }
            resultDataSet = resultDataSet.filter("yrpg_budget_org in (" + orgIds + ")");
        }
        //根据类型和报成单号排序
        resultDataSet = resultDataSet.orderBy(new String[]{"yrpg_bgtype", "yrpg_billno"});

        // Rows come back ordered by budget type, then bill number. bgtypeNumber was dropped by the
        // tree join's select, but the sort only needs yrpg_bgtype.
        return resultDataSet;
    }
}
