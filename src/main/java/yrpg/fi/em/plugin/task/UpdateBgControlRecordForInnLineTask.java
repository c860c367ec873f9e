/*
 * Rebuilds the yrpg_edbcr_inn records from the raw in-budget consumption table on every scheduled
 * run. execute deletes the old records, reads every source row with SQL, collects the distinct
 * dimension ids, resolves them to number and name through one query per dimension, and saves new
 * records in batches of 500. The delete and all batch saves share one transaction, so a failure in
 * any step restores the previous records. getOcctype turns occupation codes into display labels,
 * and saveApiLog writes one run-log entry in its own transaction.
 */
package yrpg.fi.em.plugin.task;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * Scheduled task whose whole job is done in execute. It keeps no fields, so each run starts from
 * local state only.
 */
public class UpdateBgControlRecordForInnLineTask extends AbstractTask implements Plugin {

    /**
     * Runs in fixed order: delete, read source rows, resolve dimension names, write a log entry,
     * then save. The ctx and map arguments are not read.
     */
    @Override
    public void execute(RequestContext ctx, Map<String, Object> map) throws KDException {

        // Source table read both as the main table and in the self-join subquery that resolves
        // referenced business numbers.
        String tableinn = "t_eb_cr1905132387994486784";//预算内占用记录表表名

        // Local to each run and used only to parse the create-time text of each row.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // Matches any record whose billno is not a single space. Records saved by this task carry
        // the source fid as billno, so earlier output matches and is removed.
        QFilter statusq = new QFilter("billno", "!=", " ");
        QFilter[] filters = new QFilter[]{statusq};
        //预算内消耗记录
        try (TXHandle txHandle = TX.required()) {
        try {
        // Delete runs before the read, so the target is replaced in full each run rather than
        // merged.
        DeleteServiceHelper.delete("yrpg_edbcr_inn",filters);


        // Left joins keep source rows that have no model or no referenced business, leaving
        // modelnumber or refbillnumber null. The distinct subquery maps frefbizid to a business
        // number. A source row repeats only when that fbizid has several fbiznumber values, and
        // such repeats share one fid.
        String sqlinn = "select \n" +
                "a.fid,\n" +
                "a.fmodelid modelid,b.fshownumber modelnumber,\n" +
                "a.fentitynumber,a.fbizid,a.fbiznumber,\n" +
                "a.foperation,\n" +
                "a.freqorgunitid,\n" +
                "a.forgunitid,\n" +
                "a.freqaccountid,\n" +
                "a.faccountid,\n" +
                "a.fbgperiodid,\n" +
                "a.fcurrencyid,\n" +
                "a.fversionid,\n" +
                "a.fatid,\n" +
                "a.fctid,\n" +
                "a.fdtid,\n" +
                "a.fmetricid,\n" +
                "a.foccperiodid,\n" +
                "a.focctype,\n" +
                "a.frequestid,\n" +
                "a.fstatus,\n" +
                "a.famount,\n" +
                "a.fcreatetime,\n" +
                "a.fcreatorid,\n" +
                "a.fruleid,\n" +
                "c.fbiznumber refbillnumber,\n" +
                "a.fwriteofftype,\n" +
                "a.fuserdefinedid1,\n" +
                "a.fuserdefinedid2\n" +
                "from " + tableinn + " a \n" +
                "left join t_eb_model b on a.fmodelid=b.fid\n" +
                "left join (select distinct fbizid,fbiznumber from " + tableinn + ") c on a.frefbizid=c.fbizid";

        // One list per dimension holds each id once. The contains check scans the list for every
        // row, so cost grows with rows times distinct ids.
        List<Long> orgunitids = new ArrayList<>();//存放组织ID集合
        List<Long> innreqaccountids = new ArrayList<>();//存放预算内申请科目ID集合
        List<Long> accountids = new ArrayList<>();
        List<Long> bgperiodids = new ArrayList<>();
        List<Long> currencyids = new ArrayList<>();
        List<Long> metricids = new ArrayList<>();
        List<Long> occperiodids = new ArrayList<>();
        List<Long> creatorids = new ArrayList<>();
        List<Long> atids = new ArrayList<>();
        List<Long> ctids = new ArrayList<>();
        List<Long> dtids = new ArrayList<>();
        List<Long> userdefinedids = new ArrayList<>();

        // Each map goes from member id to {number, name}. They are filled after the scan by the
        // batched lookups and read while building records.
        Map<Long, Object[]> orgunitidsMaps = new HashMap<>();
        Map<Long, Object[]> reqaccountidsMaps = new HashMap<>();
        Map<Long, Object[]> accountidsMaps = new HashMap<>();
        Map<Long, Object[]> bgperiodidsMaps = new HashMap<>();
        Map<Long, Object[]> currencyidsMaps = new HashMap<>();
        Map<Long, Object[]> metricidsMaps = new HashMap<>();
        Map<Long, Object[]> occperiodidsMaps = new HashMap<>();
        Map<Long, Object[]> creatoridsMaps = new HashMap<>();
        Map<Long, Object[]> fatidsMaps = new HashMap<>();
        Map<Long, Object[]> fctidsMaps = new HashMap<>();
        Map<Long, Object[]> fdtidsMaps = new HashMap<>();
        Map<Long, Object[]> fuserdefinedidsMaps = new HashMap<>();

        // Keyed by source fid, so a repeated fid keeps only the last row read. The array slots are
        // read by fixed index when records are built.
        Map<String, Object[]> innMaps = new HashMap<>();

        // Reads the whole source table through the "fi" route, with no filter.
        DataSet inndataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("fi"), sqlinn);
        Iterator<Row> inniterator = inndataSet.iterator();
        while (inniterator.hasNext()) {
            Row next = inniterator.next();
            if (!orgunitids.contains(next.getLong("forgunitid"))) {orgunitids.add(next.getLong("forgunitid"));}
            if (!innreqaccountids.contains(next.getLong("freqaccountid"))) {innreqaccountids.add(next.getLong("freqaccountid"));}
            if (!accountids.contains(next.getLong("faccountid"))) {accountids.add(next.getLong("faccountid"));}
            if (!bgperiodids.contains(next.getLong("fbgperiodid"))) {bgperiodids.add(next.getLong("fbgperiodid"));}
            if (!currencyids.contains(next.getLong("fcurrencyid"))) {currencyids.add(next.getLong("fcurrencyid"));}
            if (!metricids.contains(next.getLong("fmetricid"))) {metricids.add(next.getLong("fmetricid"));}
            if (!occperiodids.contains(next.getLong("foccperiodid"))) {occperiodids.add(next.getLong("foccperiodid"));}
            if (!creatorids.contains(next.getLong("fcreatorid"))) {creatorids.add(next.getLong("fcreatorid"));}
            if (!atids.contains(next.getLong("fatid"))) {atids.add(next.getLong("fatid"));}
            if (!ctids.contains(next.getLong("fctid"))) {ctids.add(next.getLong("fctid"));}
            if (!dtids.contains(next.getLong("fdtid"))) {dtids.add(next.getLong("fdtid"));}
            // Both user-defined columns feed one list, and one lookup map serves user-defined
            // fields 1, 2 and 3.
            if (!userdefinedids.contains(next.getLong("fuserdefinedid1"))) {userdefinedids.add(next.getLong("fuserdefinedid1"));}
            if (!userdefinedids.contains(next.getLong("fuserdefinedid2"))) {userdefinedids.add(next.getLong("fuserdefinedid2"));}

            // Slots: 0 model number, 1-4 entity number, biz id, biz number, operation; 5-11 org,
            // request account, account, budget period, currency, metric, occurrence period ids; 12
            // translated occupation type; 13 status; 14 amount; 15 create time; 16 creator id; 17
            // referenced number, possibly null; 18-22 audit-trial, change-type, data-type,
            // user-defined 1 and 2 ids; 23 the constant 0L.
            innMaps.put(next.getString("fid"), new Object[]{
                    next.getString("modelnumber"),
                    next.getString("fentitynumber"),
                    next.getString("fbizid"),
                    next.getString("fbiznumber"),
                    next.getString("foperation"),
                    next.getLong("forgunitid"),
                    next.getLong("freqaccountid"),
                    next.getLong("faccountid"),
                    next.getLong("fbgperiodid"),
                    next.getLong("fcurrencyid"),
                    next.getLong("fmetricid"),
                    next.getLong("foccperiodid"),
                    getOcctype(next.getString("focctype")),
                    next.getString("fstatus"),
                    next.getBigDecimal("famount"),
                    next.getDate("fcreatetime"),
                    next.getLong("fcreatorid"),
                    next.getString("refbillnumber"),
                    next.getLong("fatid"),
                    next.getLong("fctid"),
                    next.getLong("fdtid"),
                    next.getLong("fuserdefinedid1"),
                    next.getLong("fuserdefinedid2"),
                    0l
            });
        }

        //组织
        QFilter idFilter = new QFilter("id", "in", orgunitids);//ID
        // Same pattern for every dimension below: one query with "in" over the collected ids
        // instead of one per row. An id with no match stays out of the map, and the record's
        // fields for it are left unset.
        QFilter[] orgunitfilters = new QFilter[]{idFilter};
        DynamicObjectCollection orgunits = QueryServiceHelper.query("epm_entitymembertree", "id,number,name", orgunitfilters);
        for (DynamicObject orgunit : orgunits) {
            orgunitidsMaps.put(orgunit.getLong("id"), new Object[]{orgunit.getString("number"), orgunit.getString("name")});
        }

        //申请科目
        idFilter = new QFilter("id", "in", innreqaccountids);//ID
        QFilter[] reqaccountfilters = new QFilter[]{idFilter};
        DynamicObjectCollection reqaccounts = QueryServiceHelper.query("er_expenseitemedit", "id,number,name", reqaccountfilters);
        for (DynamicObject reqaccount : reqaccounts) {
            reqaccountidsMaps.put(reqaccount.getLong("id"), new Object[]{reqaccount.getString("number"), reqaccount.getString("name")});
        }

        //预算科目
        idFilter = new QFilter("id", "in", accountids);//ID
        QFilter[] accountfilters = new QFilter[]{idFilter};
        DynamicObjectCollection accounts = QueryServiceHelper.query("epm_accountmembertree", "id,number,name", accountfilters);
        for (DynamicObject account : accounts) {
            accountidsMaps.put(account.getLong("id"), new Object[]{account.getString("number"), account.getString("name")});
        }

        //预算期间
        idFilter = new QFilter("id", "in", bgperiodids);//ID
        QFilter[] bgperiodfilters = new QFilter[]{idFilter};
        // Budget and occurrence periods are resolved from the same member table, each with its own
        // id list.
        DynamicObjectCollection bgperiods = QueryServiceHelper.query("epm_bperiodmembertree", "id,number,name", bgperiodfilters);
        for (DynamicObject bgperiod : bgperiods) {
            bgperiodidsMaps.put(bgperiod.getLong("id"), new Object[]{bgperiod.getString("number"), bgperiod.getString("name")});
        }

        //币种
        idFilter = new QFilter("id", "in", currencyids);//ID
        QFilter[] currencyfilters = new QFilter[]{idFilter};
        DynamicObjectCollection currencys = QueryServiceHelper.query("epm_currencymembertree", "id,number,name", currencyfilters);
        for (DynamicObject currency : currencys) {
            currencyidsMaps.put(currency.getLong("id"), new Object[]{currency.getString("number"), currency.getString("name")});
        }

        //度量
        idFilter = new QFilter("id", "in", metricids);//ID
        QFilter[] metricfilters = new QFilter[]{idFilter};
        DynamicObjectCollection metrics = QueryServiceHelper.query("epm_metricmembertree", "id,number,name", metricfilters);
        for (DynamicObject metric : metrics) {
            metricidsMaps.put(metric.getLong("id"), new Object[]{metric.getString("number"), metric.getString("name")});
        }

        //发生期间
        idFilter = new QFilter("id", "in", occperiodids);//ID
        QFilter[] occperiodfilters = new QFilter[]{idFilter};
        DynamicObjectCollection occperiods = QueryServiceHelper.query("epm_bperiodmembertree", "id,number,name", occperiodfilters);
        for (DynamicObject occperiod : occperiods) {
            occperiodidsMaps.put(occperiod.getLong("id"), new Object[]{occperiod.getString("number"), occperiod.getString("name")});
        }

        //创建人
        idFilter = new QFilter("id", "in", creatorids);//ID
        QFilter[] creatorfilters = new QFilter[]{idFilter};
        // Creator ids are resolved against platform users, not a budget member table.
        DynamicObjectCollection creators = QueryServiceHelper.query("bos_user", "id,number,name", creatorfilters);
        for (DynamicObject creator : creators) {
            creatoridsMaps.put(creator.getLong("id"), new Object[]{creator.getString("number"), creator.getString("name")});
        }

        //审计试算
        idFilter = new QFilter("id", "in", atids);//ID
        QFilter[] atfilters = new QFilter[]{idFilter};
        DynamicObjectCollection ats = QueryServiceHelper.query("epm_audittrialmembertree", "id,number,name", atfilters);
        for (DynamicObject at : ats) {
            fatidsMaps.put(at.getLong("id"), new Object[]{at.getString("number"), at.getString("name")});
        }

        //变动类型
        idFilter = new QFilter("id", "in", ctids);//ID
        QFilter[] ctfilters = new QFilter[]{idFilter};
        DynamicObjectCollection cts = QueryServiceHelper.query("epm_changetypemembertree", "id,number,name", ctfilters);
        for (DynamicObject ct : cts) {
            fctidsMaps.put(ct.getLong("id"), new Object[]{ct.getString("number"), ct.getString("name")});
        }

        //数据类型
        idFilter = new QFilter("id", "in", dtids);//ID
        QFilter[] dtfilters = new QFilter[]{idFilter};
        DynamicObjectCollection dts = QueryServiceHelper.query("epm_datatypemembertree", "id,number,name", dtfilters);
        for (DynamicObject dt : dts) {
            fdtidsMaps.put(dt.getLong("id"), new Object[]{dt.getString("number"), dt.getString("name")});
        }

        //用户自定义
        idFilter = new QFilter("id", "in", userdefinedids);//ID
        QFilter[] dynfilters = new QFilter[]{idFilter};
        DynamicObjectCollection dyns = QueryServiceHelper.query("epm_userdefinedmembertree", "id,number,name", dynfilters);
        for (DynamicObject dyn : dyns) {
            fuserdefinedidsMaps.put(dyn.getLong("id"), new Object[]{dyn.getString("number"), dyn.getString("name")});
        }

        // Fixed entries read by saveApiLog. The response entry is added once the row count is
        // known.
        Map<String, Object> logMap = new HashMap<>();
        logMap.put("opname", "预算控制记录汇总单内线执行");// 接口描述
        logMap.put("thirdappname", "预算控制记录汇总单内线执行");// 操作名称
        logMap.put("opdesc", "");// 操作描述
        logMap.put("request", "");// 请求参数
        logMap.put("status", "true");// 操作执行状态
        logMap.put("username", "demo_user");// 客户

        // With no source rows, nothing is logged or saved. The delete above still commits, leaving
        // the target empty.
        if (innMaps.size() != 0) {
            // Batching values. Example with 1203 rows: leave = 1203 % 500 = 203 and leav = 1000,
            // so batches of 500, 500, then an array of exactly 203.
            int size = innMaps.size();
            int poollenth=500;
            int i=0;
            int count=0;
            int leave=size%poollenth;
            int leav=size-leave;
            // Sized min(size, 500) so a small run, such as 300 rows, fills an array with no empty
            // slots before its single save.
            DynamicObject[] bills = new DynamicObject[Math.min(size, poollenth)];
            logMap.put("response", "本次执行数据条数" + size);
            // Saved before any record is built, in a separate new transaction, so the entry
            // survives even if a later batch rolls the main transaction back.
            saveApiLog(logMap);
            // HashMap order is unspecified, so which rows share a batch varies between runs. count
            // is the 1-based position of the current entry.
            for (Map.Entry<String, Object[]> entry : innMaps.entrySet()) {
                count++;
                DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("yrpg_edbcr_inn");
                Object[] entityObject = entry.getValue();
                bill.set("billstatus", "A");
                // The source fid goes into both fields. The non-blank billno is what the next
                // run's delete filter matches.
                bill.set("yrpg_edbcrid",entry.getKey().toString());
                bill.set("billno", entry.getKey().toString());
                bill.set("yrpg_model",entityObject[0].toString());
                bill.set("yrpg_entitynumber",entityObject[1].toString());
                bill.set("yrpg_bizid",entityObject[2].toString());
                bill.set("yrpg_biznumber",entityObject[3].toString());
                bill.set("yrpg_operation",entityObject[4].toString());

                // The id is boxed in the array, so it goes through toString and Long.valueOf. The
                // unboxed long then matches the Long keys of the lookup map.
                long forgunitid = Long.valueOf(entityObject[5].toString());
                Object[] orgunitobjects = orgunitidsMaps.get(forgunitid);
                if (orgunitobjects != null) {
                    // Org values are stored as strings, while the other dimensions below pass the
                    // looked-up objects through unchanged.
                    bill.set("yrpg_orgunit", orgunitobjects[0].toString());
                    bill.set("yrpg_orgunitname", orgunitobjects[1].toString());
                }
                long freqaccountid = Long.valueOf(entityObject[6].toString());
                Object[] reqaccountobjects = reqaccountidsMaps.get(freqaccountid);
                if (reqaccountobjects != null) {
                    bill.set("yrpg_reqaccount", reqaccountobjects[0]);
                    bill.set("yrpg_reqaccountname", reqaccountobjects[1]);
                }
                long faccountid = Long.valueOf(entityObject[7].toString());
                Object[] accountobjects = accountidsMaps.get(faccountid);
                if (accountobjects != null) {
                    bill.set("yrpg_account", accountobjects[0]);
                    bill.set("yrpg_accountname", accountobjects[1]);
                }
                long fbgperiodid = Long.valueOf(entityObject[8].toString());
                Object[] bgperiodobjects = bgperiodidsMaps.get(fbgperiodid);
                if (bgperiodobjects != null) {
                    bill.set("yrpg_bgperiod", bgperiodobjects[0]);
                    bill.set("yrpg_bgperiodname", bgperiodobjects[1]);
                }
                long fcurrencyid = Long.valueOf(entityObject[9].toString());
                Object[] currencyobjects = currencyidsMaps.get(fcurrencyid);
                if (currencyobjects != null) {
                    bill.set("yrpg_currency", currencyobjects[0]);
                    bill.set("yrpg_currencyname", currencyobjects[1]);
                }
                long fmetricid = Long.valueOf(entityObject[10].toString());
                Object[] metricobjects = metricidsMaps.get(fmetricid);
                if (metricobjects != null) {
                    bill.set("yrpg_metric", metricobjects[0]);
                    bill.set("yrpg_metricname", metricobjects[1]);
                }
                long foccperiodid = Long.valueOf(entityObject[11].toString());
                Object[] occperiodobjects = occperiodidsMaps.get(foccperiodid);
                if (occperiodobjects != null) {
                    bill.set("yrpg_occperiod", occperiodobjects[0]);
                    bill.set("yrpg_occperiodname", occperiodobjects[1]);
                }
                // Already translated by getOcctype while reading, so this stores the label, or the
                // raw code when unknown.
                bill.set("yrpg_occtype", entityObject[12].toString());
                bill.set("yrpg_status", entityObject[13].toString());
                // Built from the amount's string form, which keeps its scale.
                bill.set("yrpg_amount", new BigDecimal(entityObject[14].toString()));

                // SimpleDateFormat.parse(String) needs the text to start with yyyy-MM-dd HH:mm:ss
                // and ignores any trailing text. A ParseException becomes a RuntimeException,
                // which rolls back the run through the outer catch.
                try {
                    bill.set("yrpg_createtime", sdf.parse(entityObject[15].toString()));
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }

                long fcreatorid = Long.valueOf(entityObject[16].toString());
                Object[] creatorobjects = creatoridsMaps.get(fcreatorid);
                if (creatorobjects != null) {
                    bill.set("yrpg_creator", creatorobjects[0]);
                    bill.set("yrpg_creatorname", creatorobjects[1]);
                }

                // Null when the left join found no referenced business; the field is then left
                // unset.
                if (entityObject[17] != null) {bill.set("yrpg_refbiznumber", entityObject[17].toString());}

                long fatid = Long.valueOf(entityObject[18].toString());
                Object[] atobjects = fatidsMaps.get(fatid);
                if (atobjects != null) {
                    bill.set("yrpg_at", atobjects[0]);
                    bill.set("yrpg_atname", atobjects[1]);
                }

                long fctid = Long.valueOf(entityObject[19].toString());
                Object[] ctobjects = fctidsMaps.get(fctid);
                if (ctobjects != null) {
                    bill.set("yrpg_ct", ctobjects[0]);
                    bill.set("yrpg_ctname", ctobjects[1]);
                }

                long fdtid = Long.valueOf(entityObject[20].toString());
                Object[] dtobjects = fdtidsMaps.get(fdtid);
                if (dtobjects != null) {
                    bill.set("yrpg_dt", dtobjects[0]);
                    bill.set("yrpg_dtname", dtobjects[1]);
                }

                long fuserdefinedid1 = Long.valueOf(entityObject[21].toString());
                Object[] userdefined1objects = fuserdefinedidsMaps.get(fuserdefinedid1);
                if (userdefined1objects != null) {
                    bill.set("yrpg_userdefined1", userdefined1objects[0]);
                    bill.set("yrpg_userdefined1name", userdefined1objects[1]);
                }

                long fuserdefinedid2 = Long.valueOf(entityObject[22].toString());
                Object[] userdefined2objects = fuserdefinedidsMaps.get(fuserdefinedid2);
                if (userdefined2objects != null) {
                    bill.set("yrpg_userdefined2", userdefined2objects[0]);
                    bill.set("yrpg_userdefined2name", userdefined2objects[1]);
                }

                // Slot 23 is always 0L, so the third user-defined pair is set only if the
                // user-defined lookup returned a member whose id is 0.
                long fuserdefinedid3 = Long.valueOf(entityObject[23].toString());
                Object[] userdefined3objects = fuserdefinedidsMaps.get(fuserdefinedid3);
                if (userdefined3objects != null) {
                    bill.set("yrpg_userdefined3", userdefined3objects[0]);
                    bill.set("yrpg_userdefined3name", userdefined3objects[1]);
                }
                // i is the next free slot in the current batch and runs from 0 to 499.
                bills[i] = bill;

                // Pre-increment counts the record just stored. Reaching 500 means the batch is
                // full and is saved now.
                if(++i==poollenth){
                    OperateOption option = OperateOption.create();
                    OperationResult result = OperationServiceHelper.executeOperate("save", "yrpg_edbcr_inn", bills, option);
                    // A failed save throws; the outer catch then rolls back the delete and every
                    // earlier batch together.
                    if (!result.isSuccess()) {throw new KDBizException(result.getMessage());}

                    i=0;
                    // count equals leav only after the last full batch, so the next array is sized
                    // to the remainder. With 1203 rows that happens at count 1000, giving 203
                    // slots. When size is a multiple of 500 the array has 0 slots and the loop has
                    // already ended.
                    if (count==leav){
                        bills = new DynamicObject[leave];
                    }
                    else {
                        bills = new DynamicObject[poollenth];
                    }
                }
                else {
                    // Saves the final partial batch when the last entry is reached without filling
                    // 500 slots. A full final batch was already saved in the branch above, so
                    // nothing is saved twice.
                    if (count==size){
                        OperateOption option = OperateOption.create();
                        OperationResult result = OperationServiceHelper.executeOperate("save", "yrpg_edbcr_inn", bills, option);
                        if (!result.isSuccess()) {throw new KDBizException(result.getMessage());}
                    }
                }
            }
        }
        } catch (Throwable ex) {
            // Marks rollback before rethrowing, so the delete and saved batches are undone and the
            // scheduler still receives the failure.
            txHandle.markRollback();
            throw ex;
        }
        }
    }

    /**
     * Maps the stored occupation-type codes to display labels. A switch on a String throws
     * NullPointerException when the code is null.
     */
    private String getOcctype(String occtype) {
        switch (occtype) {
            case "execute":
                return "执行";
            case "revocc":
                return "二次占用";
            case "clsocc":
                return "关闭";
            case "woocc":
                return "冲销占用";
            case "initocc":
                return "初次占用";
            // Unknown codes pass through unchanged rather than being blanked.
            default:
                return occtype;
        }
    }

    /**
     * 保存日志
     *
     * @param logMap 日志参数
     */
    public static void saveApiLog(Map<String, Object> logMap) {

        // Built from the logMap keys. Absent keys set null, except request and response, which
        // fall back to an empty string.
        DynamicObject apiLog = BusinessDataServiceHelper.newDynamicObject("openapi_log_data");//日志单单据体
        apiLog.set("opname", logMap.get("opname"));// 接口描述
        apiLog.set("opdesc", logMap.get("opdesc"));// 操作描述
        if (logMap.get("request") != null) {
            // Text longer than 2000 characters is cut to its first 2000; shorter values are stored
            // as given.
            apiLog.set("request", logMap.get("request").toString().length() > 2000 ? logMap.get("request").toString().substring(0, 2000) : logMap.get("request"));// 请求参数
        } else {
            apiLog.set("request", "");
        }
        if (logMap.get("response") != null) {
            apiLog.set("response", logMap.get("response").toString().length() > 2000 ? logMap.get("response").toString().substring(0, 2000) : logMap.get("response"));// 响应参数
        } else {
            apiLog.set("response", "");
        }
        // Timestamp is taken when the entry is built, not from logMap.
        apiLog.set("opdate", new Date());

        apiLog.set("username", logMap.get("username"));
        apiLog.set("thirdappname", logMap.get("thirdappname"));// 操作名称

        apiLog.set("status", logMap.get("status"));// 操作执行状态
        // A new transaction separate from any caller's, so the log commit does not depend on the
        // outcome of the caller's work.
        try (TXHandle requiresNew = TX.requiresNew()) {
            try {
                // 保存
                SaveServiceHelper.save(new DynamicObject[]{apiLog});
            } catch (Throwable ex) {
                // The failure is swallowed after marking rollback: a failed log write loses only
                // the entry and never stops the calling task.
                requiresNew.markRollback();
            }
        }
    }

}
