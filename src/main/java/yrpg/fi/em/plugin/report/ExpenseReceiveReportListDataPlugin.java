/*
 * Builds the rows of a reimbursement receipt report from the filter panel values. It queries five
 * bill entities with aliased column lists that share one schema, then unions them. It then narrows
 * the union to what the current user may see, using enabled report-limit records for one report
 * flag, unless one of the user's entries grants full view. Next it applies the panel filters for
 * bill number, status, payer type, payer name, applicant and cost company to the merged set, and
 * it sorts the result by bill number.
 */
package yrpg.fi.em.plugin.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
 * Report list data plugin: the platform calls query with the panel's filter values and shows the
 * returned data set as the report rows.
 */
public class ExpenseReceiveReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {

    /**
     * The second argument is not read; every input comes from the report query parameter's filter.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        String yrpg_number = filterInfo.getString("yrpg_number");
        String yrpg_status = filterInfo.getString("yrpg_status");
        // Status and payer type arrive as comma-separated strings, which are split further below.
        String yrpg_payertype = filterInfo.getString("yrpg_payertype_query");
        String yrpg_payername = filterInfo.getString("yrpg_payername_query");
        // These multi-select base data collections may be null or empty, and either case means no
        // restriction on that field.
        DynamicObjectCollection bgtypeList = filterInfo.getDynamicObjectCollection("yrpg_bgtype_query");
        DynamicObjectCollection applicantList = filterInfo.getDynamicObjectCollection("yrpg_applicant_query");
        DynamicObjectCollection costCompanyList = filterInfo.getDynamicObjectCollection("yrpg_costcompany_query");
        Date yrpg_headpay_startdate = filterInfo.getDate("yrpg_headpay_startdate");
        Date yrpg_headpay_enddate = filterInfo.getDate("yrpg_headpay_enddate");
        // Pay-date bounds are inclusive and apply to the three reimbursement bills that have
        // head_paydate; each stays null when its date is not set.
        QFilter payStartFilter = yrpg_headpay_startdate != null ? new QFilter("head_paydate", ">=", yrpg_headpay_startdate) : null;
        QFilter payEndFilter = yrpg_headpay_enddate != null ? new QFilter("head_paydate", "<=", yrpg_headpay_enddate) : null;
        // The payment-application and deduction bills have no pay date column, so any given bound
        // becomes 1=2, which matches no row. Whenever a pay-date range is used, these two bill
        // types drop out of the report.
        QFilter payStartFilter_not = yrpg_headpay_startdate != null ? new QFilter("1", "=", 2) : null;
        QFilter payEndFilter_not = yrpg_headpay_enddate != null ? new QFilter("1", "=", 2) : null;
        QFilter bgtypeFilter = null;
        List<String> bgtypes = new ArrayList<String>();
        // With no bill type chosen, the filter falls back to three fixed type numbers, so the type
        // list is never empty.
        if (bgtypeList != null && bgtypeList.size() > 0) {
            for (DynamicObject bgtype : bgtypeList) {
                bgtypes.add(bgtype.getString("number"));
            }
        } else {
            bgtypes.add("LX001");
            bgtypes.add("LX002");
            bgtypes.add("LX003");
        }
        // Bill types are matched on their number here, while the permission conditions below match
        // yrpg_bgtype by primary key.
        bgtypeFilter = new QFilter("yrpg_bgtype.number", "in", bgtypes);
        // The five queries select the same aliases in the same order, which the union below relies
        // on. Account-entry fields are selected, so a bill with several payee rows can give
        // several report rows sharing one bill number.
        DataSet dataSet1 = QueryServiceHelper.queryDataSet(this.getClass().getName(), "er_dailyreimbursebill",
                "billno as yrpg_billno,yrpg_bgtype,creator as yrpg_creator,applier as yrpg_applicant,bizdate as yrpg_applydate,auditdate as yrpg_auditdate,yrpg_bgdate as yrpg_deductiondate,yrpg_activitygroup as yrpg_activitygroup,yrpg_activityitem as yrpg_activityitem,yrpg_actime_startdate,yrpg_actime_enddate,reimburseamount as yrpg_reimburseamount,description as yrpg_description,billstatus as yrpg_billstatus,costcompany as yrpg_costcompany,0 as yrpg_researchactivities,0 as yrpg_org_new," +
                        "case when accountentry.payertype='bd_supplier' then '供应商' when accountentry.payertype='bd_customer' then '客户' when accountentry.payertype='bos_org' then '内部公司' when accountentry.payertype='er_payeer' then '个人' when accountentry.payertype='other' then '其他' end as yrpg_payertype,accountentry.payername as yrpg_payername,accountentry.receiveamount as yrpg_receiveamount,yrpg_billtypefield.name as yrpg_billtype,head_paydate as yrpg_head_paydate",
                new QFilter[]{bgtypeFilter, payStartFilter, payEndFilter}, null);
        // Public reimbursement is the only source that fills the research flag ('1' becomes 1,
        // anything else 0) and yrpg_org_new; the other sources set both to 0.
        DataSet dataSet2 = QueryServiceHelper.queryDataSet(this.getClass().getName(), "er_publicreimbursebill",
                "billno as yrpg_billno,yrpg_bgtype,creator as yrpg_creator,applier as yrpg_applicant,bizdate as yrpg_applydate,auditdate as yrpg_auditdate,yrpg_bgdate as yrpg_deductiondate,yrpg_activitygroup as yrpg_activitygroup,yrpg_activityitem as yrpg_activityitem,yrpg_actime_startdate,yrpg_actime_enddate,reimburseamount as yrpg_reimburseamount,description as yrpg_description,billstatus as yrpg_billstatus,costcompany as yrpg_costcompany,case when yrpg_researchactivities='1' then 1 else 0 end as yrpg_researchactivities,expenseentryentity.yrpg_org_new as yrpg_org_new," +
                        "case when accountentry.payertype='bd_supplier' then '供应商' when accountentry.payertype='bd_customer' then '客户' when accountentry.payertype='bos_org' then '内部公司' when accountentry.payertype='er_payeer' then '个人' when accountentry.payertype='other' then '其他' end as yrpg_payertype,accountentry.payername as yrpg_payername,accountentry.receiveamount as yrpg_receiveamount,yrpg_billtypefield.name as yrpg_billtype,head_paydate as yrpg_head_paydate",
                new QFilter[]{bgtypeFilter, payStartFilter, payEndFilter}, null);
        // Trip reimbursement has no activity fields, so those are null; its amount comes from
        // amount and its bill type name from yrpg_type.
        DataSet dataSet3 = QueryServiceHelper.queryDataSet(this.getClass().getName(), "er_tripreimbursebill",
                "billno as yrpg_billno,yrpg_bgtype,creator as yrpg_creator,applier as yrpg_applicant,bizdate as yrpg_applydate,auditdate as yrpg_auditdate,yrpg_bgdate as yrpg_deductiondate,null as yrpg_activitygroup,null as yrpg_activityitem,null as yrpg_actime_startdate,null as yrpg_actime_enddate,amount as yrpg_reimburseamount,description as yrpg_description,billstatus as yrpg_billstatus,costcompany as yrpg_costcompany,0 as yrpg_researchactivities,0 as yrpg_org_new," +
                        "case when accountentry.payertype='bd_supplier' then '供应商' when accountentry.payertype='bd_customer' then '客户' when accountentry.payertype='bos_org' then '内部公司' when accountentry.payertype='er_payeer' then '个人' when accountentry.payertype='other' then '其他' end as yrpg_payertype,accountentry.payername as yrpg_payername,accountentry.receiveamount as yrpg_receiveamount,yrpg_type.name as yrpg_billtype,head_paydate as yrpg_head_paydate",
                new QFilter[]{bgtypeFilter, payStartFilter, payEndFilter}, null);
        // Payer fields here come from the bill header, only three payer types get a label, and the
        // head total serves as both the reimbursed and the received amount. Rows whose entry user
        // id equals a fixed id are left out, and only entries whose yrpg_ishavereqbill is 0 are
        // kept.
        DataSet dataSet4 = QueryServiceHelper.queryDataSet(this.getClass().getName(), "er_checkingpaybill",
                "billno as yrpg_billno,yrpg_bgtype,creator as yrpg_creator,applier as yrpg_applicant,bizdate as yrpg_applydate,auditdate as yrpg_auditdate,yrpg_bgdate as yrpg_deductiondate,null as yrpg_activitygroup,null as yrpg_activityitem,null as yrpg_actime_startdate,null as yrpg_actime_enddate,totalamount_head as yrpg_reimburseamount,applyexplain as yrpg_description,billstatus as yrpg_billstatus,company as yrpg_costcompany,0 as yrpg_researchactivities,0 as yrpg_org_new," +
                        "case when payertype='bd_supplier' then '供应商' when payertype='bd_customer' then '客户' when payertype='bos_org' then '内部公司' end as yrpg_payertype,payer.name as yrpg_payername,totalamount_head as yrpg_receiveamount",
                new QFilter[]{bgtypeFilter, payStartFilter_not, payEndFilter_not, new QFilter("entryentity.user.id", "!=", 1910226297313841152l), new QFilter("entryentity.yrpg_ishavereqbill", "=", "0")}, null);
        // Appends a constant bill-type label and a null pay date, so this set ends with the same
        // two columns as the first three queries.
        dataSet4 = dataSet4.addField("'商旅付款申请单' as yrpg_billtype", "yrpg_billtype").addField("null", "yrpg_head_paydate");
        // Deduction bills use the creator as applicant and have no amount or payer. Their status C
        // is reported as E.
        DataSet dataSet5 = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_bgreduce",
                "billno as yrpg_billno,yrpg_bgtype,creator as yrpg_creator,creator as yrpg_applicant,yrpg_bizdate as yrpg_applydate,auditdate as yrpg_auditdate,yrpg_bgdate as yrpg_deductiondate,null as yrpg_activitygroup,null as yrpg_activityitem,null as yrpg_actime_startdate,null as yrpg_actime_enddate,null as yrpg_reimburseamount,yrpg_remark as yrpg_description,case when billstatus='C' then 'E' else billstatus end as yrpg_billstatus,yrpg_company as yrpg_costcompany,0 as yrpg_researchactivities,0 as yrpg_org_new,null as yrpg_payertype,null as yrpg_payername,null as yrpg_receiveamount",
                new QFilter[]{bgtypeFilter, payStartFilter_not, payEndFilter_not}, null);
        // Adds the same two trailing columns as the payment-application set, with its own label.
        dataSet5 = dataSet5.addField("'指标扣减单' as yrpg_billtype", "yrpg_billtype").addField("null", "yrpg_head_paydate");
        // All five sources are merged before any permission or panel filter, so the filters below
        // act on every bill type alike.
        DataSet resultDataSet = dataSet1.union(dataSet2).union(dataSet3).union(dataSet4).union(dataSet5);
        //权限
        long currentUserId = UserServiceHelper.getCurrentUserId();
        // Only limit records for this report flag are loaded, and only those with status C,
        // enabled, and an entry for the current user.
        QFilter flagFilter = new QFilter("yrpg_report_flag", "=", "feiyong_detail");
        QFilter userFilter = new QFilter("yrpg_entryentity.yrpg_user", "=", currentUserId);
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObject[] userLimits = BusinessDataServiceHelper.load("yrpg_report_limit", "number,name,yrpg_report_flag,yrpg_entryentity.yrpg_user,yrpg_entryentity.yrpg_checkall,yrpg_entryentity.yrpg_bgtype,yrpg_entryentity.yrpg_bgtype_org,yrpg_entryentity.yrpg_costcompany,yrpg_entryentity.yrpg_costdept,yrpg_entryentity.yrpg_costcenter", new QFilter[]{flagFilter, userFilter, statusFilter, enableFilter});
        // Any one entry of the current user with yrpg_checkall set lifts every row restriction,
        // even when other entries of the same user carry type or company limits.
        boolean isAll = false;//当前人员是否有单据全查权限
        for (DynamicObject userLimit : userLimits) {
            DynamicObjectCollection limits = userLimit.getDynamicObjectCollection("yrpg_entryentity");
            for (DynamicObject limit : limits) {
                // One record can hold entries for several users, so each entry's user key is
                // compared with the current user again.
                if (currentUserId == ((Long) limit.getDynamicObject("yrpg_user").getPkValue()).longValue() && limit.getBoolean("yrpg_checkall")) {
                    isAll = true;
                }
            }
        }
        // Each entry of the current user becomes one condition: bill-type ids AND cost-company
        // ids, with a part left out when its list is empty. The conditions of different entries
        // are then ORed.
        if (!isAll) {//对当前人员有单据过滤要求的情况进行处理
            List<String> queryList = new ArrayList<>();
            for (DynamicObject userLimit : userLimits) {
                DynamicObjectCollection limits = userLimit.getDynamicObjectCollection("yrpg_entryentity");
                for (DynamicObject limit : limits) {
                    if (currentUserId == ((Long) limit.getDynamicObject("yrpg_user").getPkValue()).longValue()) {
                        String query_detail = "";
                        DynamicObjectCollection bgtype_querys = limit.getDynamicObjectCollection("yrpg_bgtype");
                        if (bgtype_querys.size() > 0) {
                            query_detail += " yrpg_bgtype in (";
                        }
                        for (DynamicObject bgtype_query : bgtype_querys) {
                            // A limit's multi-select rows hold the chosen base data under
                            // fbasedataid, and its primary key is written unquoted into the IN
                            // list.
                            DynamicObject bgtype = bgtype_query.getDynamicObject("fbasedataid");
                            if (!query_detail.endsWith("(")) {
                                query_detail += ",";
                            }
                            query_detail += bgtype.getPkValue();
                        }
                        if (bgtype_querys.size() > 0) {
                            query_detail += ")";
                        }
                        DynamicObjectCollection yrpg_costcompanys = limit.getDynamicObjectCollection("yrpg_costcompany");
                        // The word and is only needed when the type part has already written
                        // something.
                        if (yrpg_costcompanys.size() > 0 && query_detail.length() > 0) {
                            query_detail += " and yrpg_costcompany in (";
                        } else if (yrpg_costcompanys.size() > 0) {
                            query_detail += " yrpg_costcompany in (";
                        }
                        for (DynamicObject yrpg_costcompany : yrpg_costcompanys) {
                            DynamicObject costcompany = yrpg_costcompany.getDynamicObject("fbasedataid");
                            if (!query_detail.endsWith("(")) {
                                query_detail += ",";
                            }
                            query_detail += costcompany.getPkValue();
                        }
                        if (yrpg_costcompanys.size() > 0) {
                            query_detail += ")";
                        }
                        // An entry with neither types nor companies adds no condition.
                        if (query_detail.length() > 0) {
                            queryList.add(query_detail);
                        }
                    }
                }
            }
            String sqlFilter = "";
            // With two conditions such as ' yrpg_bgtype in (10,11)' and ' yrpg_costcompany in
            // (5)', the result is '( yrpg_bgtype in (10,11)) or ( yrpg_costcompany in (5))'. A
            // single condition is used as it is.
            if (queryList.size() > 1) {
                sqlFilter = "(" + String.join(") or (", queryList) + ")";
            } else {
                sqlFilter = String.join(" or ", queryList);
            }
            // If no entry gave a condition, including when no limit record was found, no
            // permission filter is applied.
            if (sqlFilter.length() > 0) {
                resultDataSet = resultDataSet.filter(sqlFilter);
            }
        }
        if (StringUtil.isNotEmpty(yrpg_number)) {
            // Substring match on the bill number; single quotes are doubled so the value stays
            // inside the string literal.
            resultDataSet = resultDataSet.filter("yrpg_billno like '%" + yrpg_number.replace("'", "''") + "%'");
        }
        if (StringUtil.isNotEmpty(yrpg_status)) {
            // Example: 'A,C' becomes 'A','C', giving yrpg_billstatus in ('A','C'). Deduction bills
            // are matched on their mapped status, so C never matches them.
            String[] statusArray = yrpg_status.split(",");
            String statusStr = "";
            for (String status : statusArray) {
                if (statusStr.length() > 0) {
                    statusStr += ",";
                }
                if (StringUtil.isNotEmpty(status)) {
                    statusStr += "'" + status.replace("'", "''") + "'";
                }
            }
            resultDataSet = resultDataSet.filter("yrpg_billstatus in (" + statusStr + ")");
        }
        // The values are compared with the display labels made by the CASE expressions above, not
        // with the raw payer type codes.
        if (StringUtil.isNotEmpty(yrpg_payertype)) {
            String[] payertypeArray = yrpg_payertype.split(",");
            String payertypeStr = "";
            for (String payertype : payertypeArray) {
                if (payertypeStr.length() > 0) {
                    payertypeStr += ",";
                }
                if (StringUtil.isNotEmpty(payertype)) {
                    payertypeStr += "'" + payertype.replace("'", "''") + "'";
                }
            }
            resultDataSet = resultDataSet.filter("yrpg_payertype in (" + payertypeStr + ")");
        }
        if (StringUtil.isNotEmpty(yrpg_payername)) {
            // Substring match on payer name, with the same quote doubling as for the bill number.
            resultDataSet = resultDataSet.filter("yrpg_payername like '%" + yrpg_payername.replace("'", "''") + "%'");
        }
        // Applicant ids are joined unquoted with commas into an IN condition; a null or empty
        // selection adds no filter.
        if (applicantList != null && applicantList.size() > 0) {
            String applicantIds = "";
            for (DynamicObject applicant : applicantList) {
                if (applicantIds.length() > 0) {
                    applicantIds += ",";
                }
                applicantIds += "" + applicant.getPkValue() + "";
            }
            resultDataSet = resultDataSet.filter("yrpg_applicant in (" + applicantIds + ")");
        }
        // Cost-company ids are handled the same way as applicants, against the alias each source
        // maps to yrpg_costcompany.
        if (costCompanyList != null && costCompanyList.size() > 0) {
            String costCompanyIds = "";
            for (DynamicObject costCompany : costCompanyList) {
                if (costCompanyIds.length() > 0) {
                    costCompanyIds += ",";
                }
                costCompanyIds += "" + costCompany.getPkValue() + "";
            }
            resultDataSet = resultDataSet.filter("yrpg_costcompany in (" + costCompanyIds + ")");
        }
        // Sorting by bill number keeps the rows of one bill next to each other.
        resultDataSet = resultDataSet.orderBy(new String[]{"yrpg_billno"});
        return resultDataSet;
    }
}
