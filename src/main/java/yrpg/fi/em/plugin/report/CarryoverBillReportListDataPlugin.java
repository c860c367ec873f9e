/*
 * Builds the report of bills that are candidates for year-end carryover, returned as one DataSet.
 * query splits the comma-separated bill types chosen in the report filter. For each type it loads
 * the matching audited, enabled rows of yrpg_carryoverbilltype and runs one bill query per row.
 * Each query combines the shared filter from getRptfilter with a range filter built from that
 * row's settings: bill statuses, budget type, detail type and the business and cost-element allow
 * flags. The three maps keyed by entity name supply display name, detail-type field and amount
 * field. Each result is made distinct and unioned into the accumulated DataSet.
 */
package yrpg.fi.em.plugin.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CarryoverBillReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {
    final private static Logger logger = LoggerFactory.getLogger(CarryoverBillReportListDataPlugin.class);
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        FilterInfo filter = reportQueryParam.getFilter();
        // Maps an entity to the field holding its detailed bill type. Entities missing here, such
        // as er_expensesharebill and yrpg_ebgt_records, never get the detail-type condition below.
        Map<String,String> billtypeMap = new HashMap<>();
        billtypeMap.put("er_tripreqbill","yrpg_type");
        billtypeMap.put("er_dailyapplybill","yrpg_type");
        billtypeMap.put("er_tripreimbursebill","yrpg_type");
        billtypeMap.put("er_publicreimbursebill","yrpg_billtypefield");
        billtypeMap.put("er_dailyreimbursebill","yrpg_billtypefield");
        billtypeMap.put("er_contractbill","stdbilltype");
        billtypeMap.put("er_applyprojectbill","stdbilltype");
        // Display names are written as a literal column into every row and also appear in the
        // missing-status error message.
        Map<String,String> billName = new HashMap<>();
        billName.put("er_tripreqbill","出差申请单");
        billName.put("er_dailyapplybill","费用申请单");
        billName.put("er_tripreimbursebill","差旅报销单");
        billName.put("er_publicreimbursebill","对公报销单");
        billName.put("er_dailyreimbursebill","费用报销单");
        billName.put("er_expensesharebill","费用分摊单");
        billName.put("er_contractbill","合同台账");
        billName.put("er_applyprojectbill","立项单");
        billName.put("yrpg_ebgt_records","费用预算流水表");
        // Amount field per entity, aliased to yrpg_amount so all unioned queries share one column;
        // for example, er_contractbill reads oriapplyamount.
        Map<String, String> amountFileMp = new HashMap<>();
        amountFileMp.put("er_tripreqbill","approveamount");
        amountFileMp.put("er_dailyapplybill","approveamount");
        amountFileMp.put("er_tripreimbursebill","approveamount");
        amountFileMp.put("er_publicreimbursebill","approveamount");
        amountFileMp.put("er_dailyreimbursebill","approveamount");
        amountFileMp.put("er_expensesharebill","approveamount");
        amountFileMp.put("er_contractbill","oriapplyamount");
        amountFileMp.put("er_applyprojectbill","acapproveamount");
        amountFileMp.put("yrpg_ebgt_records","yrpg_amount");
        //单据类型
        String yrpg_billtype = filter.getString("yrpg_billtypefilter");
        // Stays null, and is returned as null, when no bill type is selected or no configuration
        // row matches.
        DataSet restult = null;
        if(!StringUtils.isEmpty(yrpg_billtype)){
            // A value such as "er_tripreqbill,,er_contractbill" yields an empty element, which the
            // loop skips.
            String[] billtypes = yrpg_billtype.split(",");
            // These two conditions filter the configuration entity, not the bills themselves.
            QFilter statusFilter = new QFilter("status", "=", "C");//已审核
            QFilter enableFilter = new QFilter("enable", "=", "1");//启用
            for(String billtype: billtypes){
                if(StringUtils.isEmpty(billtype)){
                    continue;
                }
                //公共过滤条件
                QFilter Rptfilter = getRptfilter(filter, billtype);
                if(StringUtils.isEmpty(billtype)){
                    continue;
                }
                //单据过滤条件
                QFilter qFilter = new QFilter("yrpg_billtype", "=", billtype);
                //结转单据类型
                DynamicObject[] carryoverbilltypes = BusinessDataServiceHelper.load("yrpg_carryoverbilltype", "yrpg_billstatus,yrpg_billtype,yrpg_bgtype,yrpg_billdetailtype,yrpg_isbusiness,yrpg_iscostelem", new QFilter[]{statusFilter, enableFilter, qFilter});
                for(DynamicObject carryoverbilltype:carryoverbilltypes){
                    // Every select list uses the same aliases in the same order, which the union
                    // at the end depends on. yrpg_id and yrpg_billtypenum are what the close
                    // action later uses to reload each bill.
                    String selectFields = "'"+ billName.get(billtype) +"' yrpg_billtype,'"+billtype+"' yrpg_billtypenum,"+
                            "id yrpg_id,billno yrpg_billno,billstatus yrpg_billstatus,costcompany.name yrpg_company,yrpg_bgtype.name yrpg_bgtype,"+
                            "bizdate yrpg_bizdate,yrpg_bgdate yrpg_bgdate,applier.name yrpg_applier,"+
                            amountFileMp.get(billtype)+" yrpg_amount,'' yrpg_approvalnode," +
                            "description yrpg_remark,yrpg_carryoverstatus yrpg_iscarryover";
                    // Bills whose carryover status is "无需结转" are excluded for every type.
                    QFilter rangedetialFilter = new QFilter("yrpg_carryoverstatus", "!=", "无需结转");
                    // For budget records, statuses B or C and closed state A are fixed, and the
                    // configured statuses are ignored.
                    if("yrpg_ebgt_records".equals(billtype)) {
                        rangedetialFilter = rangedetialFilter.and(new QFilter("billstatus", "in", new String[] {"B","C"}))
                                .and(new QFilter("yrpg_closed_state", "=", "A"));
                    }else{
                        String billStatus = carryoverbilltype.getString("yrpg_billstatus");
                        // A configuration row without statuses stops the whole report with a
                        // business exception.
                        if(StringUtils.isEmpty(billStatus))throw new KDBizException("请填写年结单据范围（"+ billName.get(billtype)+ "的单据状态）");
                        String[] billStatus1 = billStatus.split(",");
                        // String.split keeps leading and inner empties, so ",B,,C" becomes {"",
                        // "B", "", "C"}; after cleaning this gives {"B","C"}.
                        String[] status = removeEmptyStrings(billStatus1);
                        rangedetialFilter = rangedetialFilter
                                .and(new QFilter("billstatus", "in", status))
                                .and(new QFilter("yrpg_innitperiod", "!=", true));
                    }
                    DynamicObject bgtype = carryoverbilltype.getDynamicObject("yrpg_bgtype");
                    if(bgtype!=null){
                        rangedetialFilter = rangedetialFilter.and(new QFilter("yrpg_bgtype", "=", bgtype.getPkValue()));
                    }
                    DynamicObject yrpgBilltype = carryoverbilltype.getDynamicObject("yrpg_billdetailtype");
                    if(yrpgBilltype!=null){
                        //单据详细类型
                        if(billtypeMap.get(billtype)!=null){
                            // The configured detail type is matched by number through the entity's
                            // own field; for er_publicreimbursebill this is
                            // yrpg_billtypefield.number.
                            rangedetialFilter = rangedetialFilter.and(new QFilter(billtypeMap.get(billtype)+".number", "=", yrpgBilltype.getString("number")));
                        }
                    }
                    // Path prefixes for the allow flags. Trip bills hold them on the header, while
                    // daily, public and project bills hold them on expenseentryentity. Types not
                    // listed keep both strings empty.
                    String businessStr = "";
                    String costelemStr = "";
                    if("er_tripreqbill".equals(billtype)||"er_tripreimbursebill".equals(billtype)){
                        businessStr = "yrpg_business";
                        costelemStr = "yrpg_costelem";
                    }else if("er_dailyapplybill".equals(billtype)||"er_dailyreimbursebill".equals(billtype)||"er_publicreimbursebill".equals(billtype)) {
                        businessStr = "expenseentryentity.yrpg_business";
                        costelemStr = "expenseentryentity.yrpg_costelem";
                    }else if("er_applyprojectbill".equals(billtype)){
                        // Project and contract bills are limited to detailtype biztype_applybill.
                        rangedetialFilter = rangedetialFilter.and(new QFilter("detailtype", "=", "biztype_applybill"));
                        businessStr = "expenseentryentity.yrpg_business";
                        costelemStr = "expenseentryentity.yrpg_costelem";
                    }else if("er_contractbill".equals(billtype)) {
                        rangedetialFilter = rangedetialFilter.and(new QFilter("detailtype","=","biztype_applybill"));
                        businessStr = "yrpg_business";
                        costelemStr = "yrpg_costelem";
                        selectFields = "'"+ billName.get(billtype) +"' yrpg_billtype,'"+billtype+"' yrpg_billtypenum,"+
                                "id yrpg_id,billno yrpg_billno,billstatus yrpg_billstatus,costcompany.name yrpg_company,yrpg_bgtype.name yrpg_bgtype,"+
                                "bizdate yrpg_bizdate,yrpg_bgdate yrpg_bgdate,applier.name yrpg_applier,"+
                                amountFileMp.get(billtype)+" yrpg_amount,'' yrpg_approvalnode," +
                                "description yrpg_remark,yrpg_carryoverstatus yrpg_iscarryover";
                    }else if("yrpg_ebgt_records".equals(billtype)) {
                        // Budget records have no business field, so only the entry-level cost
                        // element path is set. Their select list maps status C to E and uses the
                        // managing org, creator and createtime, a constant budget type and an
                        // empty remark.
                        costelemStr = "yrpg_entryentity.yrpg_costelem";
                        selectFields = "'"+ billName.get(billtype) +"' yrpg_billtype,'"
                                +billtype+"' yrpg_billtypenum,id yrpg_id,billno yrpg_billno,"
                                +"case when billstatus='C' then 'E' else billstatus end yrpg_billstatus," +
                                "yrpg_manageorg.name yrpg_company,'外线' yrpg_bgtype,"
                                +"createtime yrpg_bizdate,yrpg_bgdate yrpg_bgdate,creator.name yrpg_applier,"
                                +"yrpg_amount,'' yrpg_approvalnode," +
                                "'' yrpg_remark,yrpg_carryoverstatus yrpg_iscarryover";
                    }
                    boolean yrpg_business = carryoverbilltype.getBoolean("yrpg_isbusiness");
                    // Skipped for budget records because businessStr is never set for them.
                    if(yrpg_business && !"yrpg_ebgt_records".equals(billtype)){
                        rangedetialFilter = rangedetialFilter.and(new QFilter(businessStr+".yrpg_allow", "=", true));
                    }
                    boolean yrpg_iscostelem = carryoverbilltype.getBoolean("yrpg_iscostelem");
                    if(yrpg_iscostelem){
                        rangedetialFilter = rangedetialFilter.and(new QFilter(costelemStr+".yrpg_allow", "=", true));
                    }
                    // Rptfilter is never null here, because getRptfilter always appends the date
                    // bounds.
                    QFilter[] filters = new QFilter[]{Rptfilter,rangedetialFilter};
                    DataSet billDataSet = QueryServiceHelper.queryDataSet("", billtype, selectFields, filters, "");
                    logger.info("@@@Rptfilter:"+Rptfilter);
                    logger.info("@@@rangedetialFilter:"+rangedetialFilter);
                    // Removes repeated identical rows from this query so each bill is listed once
                    // per configuration row.
                    billDataSet = billDataSet.distinct();
                    // The first query seeds the result, and later ones are unioned onto it.
                    if(restult==null){
                        restult=billDataSet;
                    }else{
                        restult = restult.union(billDataSet);
                    }
                }
            }
        }
        return restult;
    }

    /**
     * Common report conditions, each added only when its filter value is present. The yrpg_bgdate
     * range is always added, so the returned filter is never null.
     */
    private QFilter getRptfilter(FilterInfo filter, String billtype) {
        QFilter Rptfilter = null;
        ArrayList<Object> orgIds = new ArrayList<>();
        // An empty or missing organization selection adds no organization condition.
        DynamicObjectCollection yrpgOrgs = filter.getDynamicObjectCollection("yrpg_orgfilter");
        if(yrpgOrgs!=null){
            for(DynamicObject yrpgOrg:yrpgOrgs){
                long id = yrpgOrg.getLong("id");
                orgIds.add(id);
            }
        }
        if(orgIds.size()>0){
            // Budget records are scoped by yrpg_manageorg, and all other bills by costcompany.
            if("yrpg_ebgt_records".equals(billtype)){
                Rptfilter = new QFilter("yrpg_manageorg.id", "in", orgIds.toArray());
            }else{
                Rptfilter = new QFilter("costcompany.id", "in", orgIds.toArray());
            }
        }
        DynamicObject yrpg_bgtype = filter.getDynamicObject("yrpg_bgtypefilter");
        // Budget type and applier conditions are not applied to budget records.
        if(yrpg_bgtype!=null&&!"yrpg_ebgt_records".equals(billtype)){
            if(Rptfilter == null){
                Rptfilter = new QFilter("yrpg_bgtype.id", "=", yrpg_bgtype.getPkValue());
            }else{
                Rptfilter = Rptfilter.and(new QFilter("yrpg_bgtype.id", "=", yrpg_bgtype.getPkValue()));
            }
        }
        DynamicObject yrpg_applier = filter.getDynamicObject("yrpg_applierfilter");
        if(yrpg_applier!=null&&!"yrpg_ebgt_records".equals(billtype)){
            if(Rptfilter == null){
                Rptfilter = new QFilter("applier.id", "=", yrpg_applier.getPkValue());
            }else{
                Rptfilter = Rptfilter.and(new QFilter("applier.id", "=", yrpg_applier.getPkValue()));
            }
        }
        // Exact match on bill number; a blank value adds nothing.
        String yrpg_billlno = filter.getString("yrpg_billnofilter");
        if(!StringUtils.isEmpty(yrpg_billlno)){
            if(Rptfilter == null){
                Rptfilter = new QFilter("billno", "=", yrpg_billlno);
            }else{
                Rptfilter = Rptfilter.and(new QFilter("billno", "=", yrpg_billlno));
            }
        }
        Date beginDate = filter.getDate("beginFilter");
        Date endDate = filter.getDate("endFilter");
        // Both bounds are inclusive on yrpg_bgdate.
        if(Rptfilter == null){
            Rptfilter = new QFilter("yrpg_bgdate", ">=", beginDate);
            Rptfilter = Rptfilter.and(new QFilter("yrpg_bgdate", "<=", endDate));
        }else{
            Rptfilter = Rptfilter.and(new QFilter("yrpg_bgdate", ">=", beginDate));
            Rptfilter = Rptfilter.and(new QFilter("yrpg_bgdate", "<=", endDate));
        }
        return Rptfilter;
    }

    /**
     * Returns the non-null, non-empty elements in their original order, using one pass to size the
     * array and one to fill it. For example, {"A","",null,"B"} gives {"A","B"}, and an array of
     * only blanks gives a zero-length array.
     */
    public static String[] removeEmptyStrings(String[] arr) {
        // 第一步：计算不为空的字符串数量
        int count = 0;
        for (String s : arr) {
            if (s != null && !s.isEmpty()) { // 判断是否为空字符串
                count++;
            }
        }

        // 第二步：创建新数组并填充非空字符串
        String[] result = new String[count];
        int index = 0;
        for (String s : arr) {
            if (s != null && !s.isEmpty()) { // 跳过空字符串
                result[index++] = s;
            }
        }

        return result;
    }
}
