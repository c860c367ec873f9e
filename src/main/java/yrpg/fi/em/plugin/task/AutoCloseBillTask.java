/*
 * A scheduled task closes approved expense bills that no longer need to stay open and writes a log
 * record for most of the closings. execute reads the budget-type list and two day counts from the
 * task parameters. It then builds one query per bill category, collects the matching ids, and
 * passes each id list to closebills. closebills runs the platform closebill operation on each
 * bill, marks the ones that succeed, and records the outcome through saveApiLog and
 * saveDetailApiLog. The three reimbursement categories are handled differently: their status is
 * set directly and they get no log entry.
 */
package yrpg.fi.em.plugin.task;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

//自动关单定时任务
public class AutoCloseBillTask extends AbstractTask implements Plugin {

    /**
     * Runs five independent passes in a fixed order: daily expense applications, execution expense
     * applications, trip requests, contract ledgers, then reimbursements. A bill closed by an
     * earlier pass no longer matches the approved-status filter of a later query.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Calendar calendar=Calendar.getInstance();
        List<String> bgtypeList=new ArrayList<>();
        // If the yslx parameter is absent, bgtypeList stays empty, and every budget-type filter
        // below is given an empty list.
        if(map.get("yslx")!=null) {
            String yslxStr = map.get("yslx").toString();//参数：需要自动关单的预算类型
            // Pieces are not trimmed, so "A, B" yields "A" and " B", and the second one must match
            // a budget-type number that starts with a space.
            String[] yslxArr = yslxStr.split(",");
            if (yslxArr.length > 0) {
                for (String yslx : yslxArr) {
                    bgtypeList.add(yslx);
                }
            }
        }
        // Both day counts are required. A missing parameter or a non-numeric value throws here,
        // before any bill is touched.
        int rcfysqautoclosedays=Integer.parseInt(map.get("rcfysqautoclosedays").toString());//参数：日常费用申请单自动关单天数
        int ccsqnotripautoclosedays=Integer.parseInt(map.get("ccsqnotripautoclosedays").toString());//参数：出差申请无行程自动关单天数
        //-----------------------------------------日常费用/执行费用自动关闭start-----------------------------------------------
        calendar.setTime(new Date());
        // Calendar is lenient by default, so a negative day rolls back into the previous month.
        // For example, on the 5th with 10 days the field becomes -5, which resolves to the 25th of
        // the prior month in a 30-day month.
        calendar.set(Calendar.DAY_OF_MONTH,calendar.get(Calendar.DAY_OF_MONTH)-rcfysqautoclosedays);
        Date rcfysqdate=calendar.getTime();//审核日期不晚于此日期的单据进行自动关单

        //日常费用申请单审核后超过指定天数自动关闭
        List<Long> rcfysqids=new ArrayList<>();
        QFilter rcfysqbillstatusFilter = new QFilter("billstatus", "=", "E");//已审核
        QFilter rcfysqbgtypeFilter = new QFilter("yrpg_bgtype.number", "in", bgtypeList);//预算类型为必选项
        QFilter rcfysqtypeFilter=new QFilter("yrpg_type.number", "=", "er_dailyapplybill_RCFY");
        // The cutoff keeps the current time of day, so a bill approved later on the cutoff date
        // than the moment the task runs is not included until the next run.
        QFilter rcfysqauditdateFilter=new QFilter("auditdate", "<=", rcfysqdate);

        QFilter[] rcfysqfilters=new QFilter[]{rcfysqbillstatusFilter,rcfysqbgtypeFilter,rcfysqtypeFilter,rcfysqauditdateFilter};
        //查询符合条件的日常费用申请单
        DynamicObjectCollection rcfydailyapplybills= QueryServiceHelper.query("er_dailyapplybill",
                "id,billno,auditdate,billstatus,yrpg_bgtype.number,yrpg_type.number",rcfysqfilters);
        // Only ids are collected; closebills reloads the full bills itself.
        if(rcfydailyapplybills.size()>0){
            for(DynamicObject rcfydailyapplybill:rcfydailyapplybills){
                long id=rcfydailyapplybill.getLong("id");
                rcfysqids.add(id);
            }
        }
        closebills(rcfysqids, "er_dailyapplybill");

        //执行费用申请单可用余额为零就自动关闭
        List<Long> zxfysqids=new ArrayList<>();
        QFilter zxfysqbillstatusFilter = new QFilter("billstatus", "=", "E");//已审核
        QFilter zxfysqbgtypeFilter = new QFilter("yrpg_bgtype.number", "in", bgtypeList);//预算类型为必选项
        QFilter zxfysqtypeFilter=new QFilter("yrpg_type.number", "=", "er_dailyapplybill_ZXFY");
        // Unlike the daily-expense pass, this one has no age limit. Any approved execution
        // application whose balance is exactly zero is closed on the next run.
        QFilter zxfysqbalanceamountFilter=new QFilter("balanceamount", "=", 0);

        QFilter[] zxfysqfilters=new QFilter[]{zxfysqbillstatusFilter,zxfysqbgtypeFilter,zxfysqtypeFilter,zxfysqbalanceamountFilter};
        //查询符合条件的执行费用申请单
        DynamicObjectCollection zxfydailyapplybills= QueryServiceHelper.query("er_dailyapplybill",
                "id,billno,auditdate,billstatus,yrpg_bgtype.number,yrpg_type.number",zxfysqfilters);
        if(zxfydailyapplybills.size()>0){
            for(DynamicObject zxfydailyapplybill:zxfydailyapplybills){
                long id=zxfydailyapplybill.getLong("id");
                zxfysqids.add(id);
            }
        }
        closebills(zxfysqids, "er_dailyapplybill");
        //-----------------------------------------日常费用/执行费用自动关闭end-------------------------------------------------

        //-----------------------------------------出差申请单自动关单start-----------------------------------------------
        calendar.setTime(new Date());
        calendar.set(Calendar.DAY_OF_MONTH,calendar.get(Calendar.DAY_OF_MONTH)-ccsqnotripautoclosedays);
        Date ccsqdate=calendar.getTime();//行程结束日期不晚于此日期的出差申请单进行自动关单

        List<Long> ccsqids=new ArrayList<>();
        List<String> ccsqnums=new ArrayList<>();
        Map<String, Long> ccsqMaps=new HashMap<>();
        //出差申请单行程结束超过指定天数且无订票行程的关单
        QFilter ccsqbillstatusFilter = new QFilter("billstatus", "=", "E");//已审核
        QFilter ccsqbgtypeFilter = new QFilter("yrpg_bgtype.number", "in", bgtypeList);//预算类型为必选项
        // The filter is on an entry field, so a bill qualifies if any one of its trip-confirmation
        // rows ended on or before the cutoff.
        QFilter ccsqendDateFilter=new QFilter("yrpg_tripconfirmentry.yrpg_enddate", "<=", ccsqdate);

        QFilter[] ccsqfilters=new QFilter[]{ccsqbillstatusFilter,ccsqbgtypeFilter,ccsqendDateFilter};
        //查询满足条件的出差申请单
        DynamicObjectCollection tripreqbills= QueryServiceHelper.query("er_tripreqbill",
                "id,billno,auditdate,billstatus,yrpg_bgtype.number,yrpg_tripconfirmentry.yrpg_enddate",ccsqfilters);
        // The query returns one row per matching entry, so one bill can appear several times.
        // ccsqMaps maps each bill number to its id so that booking records found by number can be
        // traced back to their id.
        if(tripreqbills.size()>0){
            //按单据去重（分录会产生重复行）
            for(DynamicObject tripreqbill:tripreqbills){
                Long id=tripreqbill.getLong("id");
                String num=tripreqbill.getString("billno");
                // Checking ccsqids keeps each id, number and map entry added only once, no matter
                // how many entry rows the bill produced.
                if(!ccsqids.contains(id)) {
                    ccsqids.add(id);
                    ccsqnums.add(num);
                    ccsqMaps.put(num,id);
                }
            }
        }
        //关联查询是否有订票行程
        List<Long> hastripccsqids=selectTripOrder(ccsqnums,ccsqMaps);
        // Trip requests with any plane, hotel or train booking are subtracted, so only requests
        // without bookings reach closebills.
        for (Long id : hastripccsqids) {
            if(ccsqids.contains(id)){
                // id is a Long, so this calls remove(Object) and drops the matching value; it does
                // not remove by index.
                ccsqids.remove(id);//移除已有行程单的出差申请单
            }
        }
        //关单
        closebills(ccsqids, "er_tripreqbill");
        //-----------------------------------------出差申请单自动关单end-------------------------------------------------

        //-----------------------------------------合同台账单自动关单start-----------------------------------------------
        //合同台账明细类型为付款申请，原币申请=原币已用=原币已付时自动关单
        List<Long> httzids=new ArrayList<>();
        QFilter httzbillstatusFilter = new QFilter("billstatus", "=", "F");
        QFilter httzbgtypeFilter = new QFilter("yrpg_bgtype.number", "in", bgtypeList);//预算类型为必选项
        // Beyond status and budget type, only ledger rows whose detail type is the payment
        // application type are considered.
        QFilter httztypeFilter=new QFilter("detailtype", "=", "biztype_applybill");//付款申请单
        //原币已用>0
        QFilter httzoriusedamountFilter=new QFilter("oriusedamount", ">", 0);
        //已付原币>0
        QFilter httzoripayedamountFilter=new QFilter("oripayedamount", ">", 0);

        // The database filters only require used and paid amounts above zero. The equality with
        // the applied amount is checked in Java below.
        QFilter[] httzfilters=new QFilter[]{httzbillstatusFilter,httzbgtypeFilter,httztypeFilter,httzoriusedamountFilter,httzoripayedamountFilter};
        //查询满足条件的合同台账单
        DynamicObjectCollection contractbills= QueryServiceHelper.query("er_contractbill",
                "id,billno,billstatus,yrpg_bgtype.number,detailtype,oriapplyamount,oriusedamount,oripayedamount", httzfilters);
        if(contractbills.size()>0){
            //原币申请=原币已用且原币申请=原币已付，收集满足条件的单据id
            for(DynamicObject contractbill:contractbills){
                long id=contractbill.getLong("id");
                BigDecimal oriapplyamount = contractbill.getBigDecimal("oriapplyamount");//原币申请
                BigDecimal oriusedamount = contractbill.getBigDecimal("oriusedamount");//原币已用
                BigDecimal oripayedamount = contractbill.getBigDecimal("oripayedamount");//原币已付
                // compareTo ignores scale, so 100.00 equals 100. With applied 100, used 100 and
                // paid 100 the bill is collected; with paid 80 it stays open.
                if(oriapplyamount.compareTo(oriusedamount)==0
                        &&oriapplyamount.compareTo(oripayedamount)==0){
                    httzids.add(id);
                }
            }
        }
        //关单
        closebills(httzids, "er_contractbill");

        //-----------------------------------------合同台账单自动关单end-------------------------------------------------

        //-----------------------------------------报销单自动关单start-----------------------------------------------
        //支付金额为0且yrpg_acquiringstatus为2的对公报销单关单
        //支付金额为0且yrpg_acquiringstatus为2的日常报销单关单
        QFilter bxdbillstatusFilter = new QFilter("billstatus", "=", "E");//已审核
        QFilter bxdbgtypeFilter = new QFilter("yrpg_bgtype.number", "in", bgtypeList);//预算类型为必选项
        QFilter bxdpayamountFilter = new QFilter("payamount", "=", 0);
        QFilter bxdacquiringstatusFilter=new QFilter("yrpg_acquiringstatus", "=", "2");

        // The same filter array is used for both public and daily reimbursement bills, so both
        // entity types must expose these fields.
        QFilter[] bxdfilters=new QFilter[]{bxdbillstatusFilter,bxdbgtypeFilter,bxdpayamountFilter,bxdacquiringstatusFilter};
        // load is used instead of query because the returned objects are modified and written back
        // below.
        DynamicObject[] publicreimbursebills=BusinessDataServiceHelper.load("er_publicreimbursebill",
                "id,billno,billstatus,yrpg_bgtype.number,payamount,yrpg_acquiringstatus",bxdfilters);
        DynamicObject[] dailyreimbursebills=BusinessDataServiceHelper.load("er_dailyreimbursebill",
                "id,billno,billstatus,yrpg_bgtype.number,payamount,yrpg_acquiringstatus",bxdfilters);


        //差旅报销单,本期可用冲借款为零执行关单
        QFilter bxdencashamountFilter = new QFilter("encashamount", "=", 0);

        // Trip reimbursements reuse the status and budget-type filters but replace the payment
        // conditions with a zero available-encashment condition.
        QFilter[] clbxdfilters=new QFilter[]{bxdbillstatusFilter,bxdbgtypeFilter,bxdencashamountFilter};
        DynamicObject[] tripreimbursebills=BusinessDataServiceHelper.load("er_tripreimbursebill",
                "id,billno,billstatus,yrpg_bgtype.number,encashamount",clbxdfilters);
        // These bills skip the closebill operation, yrpg_isautoclose and the log. Only the status
        // field is changed and saved.
        if(publicreimbursebills!=null&&publicreimbursebills.length>0){
            for(DynamicObject publicreimbursebill:publicreimbursebills){
                publicreimbursebill.set("billstatus","G");//e审核->g关闭
            }
            // update writes the modified status of the whole array in one call.
            SaveServiceHelper.update(publicreimbursebills);
        }
        if(dailyreimbursebills!=null&&dailyreimbursebills.length>0){
            for(DynamicObject dailyreimbursebill:dailyreimbursebills){
                dailyreimbursebill.set("billstatus","G");//e审核->g关闭
            }
            SaveServiceHelper.update(dailyreimbursebills);
        }
        if(tripreimbursebills!=null&&tripreimbursebills.length>0){
            for(DynamicObject tripreimbursebill:tripreimbursebills){
                tripreimbursebill.set("billstatus","G");//e审核->g关闭
            }
            SaveServiceHelper.update(tripreimbursebills);
        }
        //-----------------------------------------报销单自动关单end-------------------------------------------------
    }

    //关联查询该单据是否开了机票、火车票或酒店
    public List<Long> selectTripOrder(List<String> ccsqnums, Map<String, Long> ccsqMaps) {
        // Collects the ids of trip requests whose number appears as oabillnum in any plane, hotel
        // or train booking record.
        List<Long> ids=new ArrayList<>();
        // All three booking queries share this one number filter, so each booking entity must
        // expose an oabillnum field.
        QFilter ccsqbillnumFilter = new QFilter("oabillnum", "in", ccsqnums);
        QFilter[] triporderfilters=new QFilter[]{ccsqbillnumFilter};
        DynamicObjectCollection planebills=QueryServiceHelper.query("er_planebill","oabillnum",triporderfilters);
        DynamicObjectCollection hotelbills=QueryServiceHelper.query("er_hotelbill","oabillnum",triporderfilters);
        DynamicObjectCollection trainbills=QueryServiceHelper.query("er_trainbill","oabillnum",triporderfilters);
        // The three loops each add an id only if it is not already present, so a request booked in
        // several ways is returned once.
        for (DynamicObject planebill : planebills) {
            Long id=ccsqMaps.get(planebill.getString("oabillnum"));
            if(!ids.contains(id)){
                ids.add(id);
            }
        }
        for (DynamicObject hotelbill : hotelbills) {
            Long id=ccsqMaps.get(hotelbill.getString("oabillnum"));
            if(!ids.contains(id)){
                ids.add(id);
            }
        }
        for (DynamicObject trainbill : trainbills) {
            Long id=ccsqMaps.get(trainbill.getString("oabillnum"));
            if(!ids.contains(id)){
                ids.add(id);
            }
        }
        return ids;
    }
    //执行关单并记录日志
    public void closebills(List<Long> billids,String type){
        // An empty list does nothing and writes no log, which also protects the billids.get(0)
        // call below.
        if (billids.size() > 0) {
            Map<String, Object> logMap = new HashMap<>();
            // opname is set only for these three entity types. Any other type is logged with a
            // null operation name.
            if ("er_dailyapplybill".equals(type)) {
                logMap.put("opname", "费用申请单自动关单");
            } else if ("er_tripreqbill".equals(type)) {
                logMap.put("opname", "出差申请单自动关单");
            } else if ("er_contractbill".equals(type)) {
                logMap.put("opname", "合同台账单自动关单");
            }
            logMap.put("thirdappname", "");
            logMap.put("opdesc", "");
            logMap.put("status", "true");
            StringBuilder closesb = new StringBuilder();
            closesb.append("本次关单单号:");
            StringBuilder sb = new StringBuilder();
            sb.append("本次关单结果:");
            // The ids are copied into an Object array because the load call takes primary keys as
            // objects.
            Object[] pkArrays = new Object[billids.size()];
            for (int i = 0; i < billids.size(); i++) {
                pkArrays[i] = billids.get(i);
            }
            // The first bill is loaded only to get its entity type. All ids are assumed to belong
            // to the same type.
            DynamicObject nowbill = BusinessDataServiceHelper.loadSingle(billids.get(0), type);
            DynamicObjectType dynamicObjectType = nowbill.getDynamicObjectType();
            // Full bills are loaded rather than queried rows, so yrpg_isautoclose and
            // yrpg_closedate can be set and saved.
            DynamicObject[] bills = BusinessDataServiceHelper.load(pkArrays, dynamicObjectType);
            OperateOption option = OperateOption.create();
            // Each bill is operated on separately, so a failure on one bill does not stop the
            // others. Each result is recorded against that bill's number.
            for (DynamicObject bill : bills) {
                //服务端方式执行操作
                OperationResult result = OperationServiceHelper.executeOperate("closebill", type, new DynamicObject[]{bill}, option);
                // Every processed number is followed by a comma, giving for example
                // "label:A1,A2,".
                closesb.append(bill.getString("billno") + ",");
                // The auto-close marker and close date are set only when the operation succeeds.
                // Failed bills are saved unchanged except for any state the operation itself left.
                if (result.isSuccess()) {
                    bill.set("yrpg_isautoclose", true);
                    bill.set("yrpg_closedate", new Date());
                    sb.append(bill.getString("billno") + "自动关单成功;");
                } else {
                    sb.append(bill.getString("billno") + "自动关单失败,失败原因:" + result.getAllErrorOrValidateInfo());
                }
            }
            // All loaded bills are saved in one call after the loop, whether their close succeeded
            // or failed.
            SaveServiceHelper.save(bills);
            logMap.put("request", closesb);
            logMap.put("status", "true");
            logMap.put("response", sb.toString());
            // The header log is saved first so that its id can be passed to the detail record. The
            // status field stays "true" whatever the per-bill results.
            saveDetailApiLog(logMap, saveApiLog(logMap));
        }
    }
    //保存日志
    public static long saveApiLog(Map<String, Object> logMap) {
        // Copies the map values into a new log header record and returns that record's id.
        // username is read from the map, but closebills never sets it, so it is null here.
        DynamicObject apiLog = BusinessDataServiceHelper.newDynamicObject("openapi_log_data");
        apiLog.set("opname", logMap.get("opname"));
        apiLog.set("opdesc", logMap.get("opdesc"));
        if (logMap.get("request") != null) {
            // The stored text is cut to 2000 characters; for example, a 2500-character request
            // keeps its first 2000. The full text goes only to the detail record.
            apiLog.set("request", logMap.get("request").toString().length() > 2000 ? logMap.get("request").toString().substring(0, 2000) : logMap.get("request"));
        } else {
            apiLog.set("request", "");
        }
        if (logMap.get("response") != null) {
            apiLog.set("response", logMap.get("response").toString().length() > 2000 ? logMap.get("response").toString().substring(0, 2000) : logMap.get("response"));
        } else {
            apiLog.set("response", "");
        }
        apiLog.set("opdate", new Date());
        apiLog.set("username", logMap.get("username"));
        apiLog.set("thirdappname", logMap.get("thirdappname"));
        apiLog.set("status", logMap.get("status"));
        // 使用更新事务，将当前事务挂起，重建一个事务
        try (final TXHandle h = TX.requiresNew()) {// 开启新事务
            try {
                SaveServiceHelper.save(new DynamicObject[]{apiLog});
            }catch (Throwable ex) {
                // A failed save rolls back only this inner transaction. The exception is swallowed
                // and the task continues.
                h.markRollback();// 设置回滚标记
            }
        }
        // The id is read from the record after the save attempt and is used to link the detail
        // row.
        return apiLog.getLong("id");
    }

    /**
     * Stores the untruncated request and response text, keyed to the header log's id.
     */
    public static void saveDetailApiLog(Map<String, Object> logMap, long id) {
        DynamicObject apiLog = BusinessDataServiceHelper.newDynamicObject("openapi_log_detail");
        apiLog.set("username", logMap.get("username"));
        apiLog.set("opdate", new Date());
        // request and response must both be present, or toString throws; closebills always sets
        // both before calling.
        apiLog.set("reqpara_tag", logMap.get("request").toString());
        apiLog.set("resppara_tag", logMap.get("response").toString());
        // Setting the id to the header's id ties this detail record to the header row written by
        // saveApiLog.
        apiLog.set("id", id);
        SaveServiceHelper.save(new DynamicObject[]{apiLog});
    }
}
