/*
 * Scheduled task that pulls transaction records for each configured corporate account from an HTTP
 * endpoint and saves them as yrpg_bfinformations bills. execute checks that both bill forms exist
 * and loads the account credentials from yrpg_orgbusidatainfo. It then works out the posting dates
 * from the optional beginDate/endDate parameters, or uses yesterday. Next it pages through
 * getTransactionData for every date and account pair. It matches each record to any stored bill by
 * globalSerialNo through getExistsBillData, maps the JSON keys onto bill fields, and saves new and
 * updated bills in two separate batches.
 */
package yrpg.fi.em.plugin.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;

/**
 * 业务交易数据查询定时任务
 **/

public class BusinessTransactionDataQueryTask extends AbstractTask {

    /**
     * Endpoint address read from a JVM system property when the task object is built; every
     * request goes to it.
     */
    private String url = System.getProperty("yrpg.fi.em.BusiTranDataQuery.url");

    /**
     * These are instance fields, not locals: they are set only when the matching parameter is
     * present and non-empty.
     */
    private Date beginDate = null;
    private Date endDate = null;
    /**
     * Posting dates to query, as yyyy-MM-dd strings. It is a HashSet, so dates are visited in no
     * fixed order.
     */
    private Set<String> allDateStr = new HashSet<>();
    /**
     * sdf parses the joined transaction date and time; sd handles plain dates both for parameters
     * and for the request's postDate.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
    private String bfinformationsBillName = "yrpg_bfinformations";
    private String orgbusidatainfoBillName = "yrpg_orgbusidatainfo";
    

    /**
     * Field list loaded for stored bills in getExistsBillData; only these properties are read from
     * the database for bills that are updated.
     */
    private String billNameFields = "yrpg_globalSerialNo,yrpg_modifytime,number,billstatus,yrpg_createtime,enable,yrpg_isuse," +
            "yrpg_trsdte,yrpg_trxtim,yrpg_bilmon,yrpg_bildate,yrpg_posdate,yrpg_poscurcod,yrpg_oricurcod,yrpg_uniqueseq,yrpg_aereferenceno," +
            "yrpg_tranid,yrpg_authno,yrpg_seqnum,yrpg_trsvchnbr,yrpg_trscod,yrpg_trxref,yrpg_aprcod,yrpg_acpname,yrpg_acpid,yrpg_acptype,yrpg_acpctycod,yrpg_poscuramt,yrpg_oricuramt," +
            "yrpg_empnum,yrpg_actengnam,yrpg_actchinam,yrpg_acctnbr,yrpg_actnum,yrpg_cornum";


    /**
     * 定时任务主执行方法
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // Both bill forms must exist in metadata before anything is queried or saved.
        boolean isExist1 = MetadataDao.checkNumber(bfinformationsBillName);
        boolean isExist2 = MetadataDao.checkNumber(orgbusidatainfoBillName);

        // 获取所有法人机构业务数据信息
        Set<HashMap<String, String>> allOrgBusinfoSet = getAllOrgBusiDataInfo();


        // The task does nothing if either form is missing or no account has complete credentials.
        if (!isExist1 || !isExist2 || allOrgBusinfoSet.size() == 0) {
            return;
        }

        // 对自定义参数做处理
        if (map != null && (map.containsKey("beginDate") || map.containsKey("endDate"))) {

            // Parameters are cast to String and parsed as yyyy-MM-dd; a malformed value aborts the
            // whole run with a RuntimeException.
            try {
                String beginDateStr = (String) map.get("beginDate");
                String endDateStr = (String) map.get("endDate");
                if (beginDateStr != null && !beginDateStr.equals("")) {
                    beginDate = sd.parse(beginDateStr);
                }
                if (endDateStr != null && !endDateStr.equals("")) {
                    endDate = sd.parse(endDateStr);
                }

            } catch (ParseException e) {
                throw new RuntimeException(e);
            }

            // A begin after the end ends the run without fetching. If only one bound is given,
            // getAllDate returns just that single day.
            if (beginDate != null && endDate != null && beginDate.compareTo(endDate) > 0) {
                return;
            } else if (beginDate != null || endDate != null) {
                allDateStr = getAllDate(beginDate, endDate);
            }
        }

        // Used when no parameters were given, or when both were given but empty.
        if (allDateStr.size() == 0) {
            allDateStr.add(getYesterday());
        }

        ArrayList<JSONObject> transactionDataList = new ArrayList<>();
        // 对所有日期遍历
        for (String Date : allDateStr) {
            // 对所有法人机构业务数据遍历
            for (HashMap<String, String> orgBusinfoMap : allOrgBusinfoSet) {
                // 第一次获取总页数
                JSONObject returnJsonOne = getTransactionData(orgBusinfoMap, 1, Date);

                // The first call only reads sumPage; page 1 is requested again inside the loop.
                // For example, sumPage 3 gives four requests: 1, 1, 2, 3.
                if (returnJsonOne.containsKey("sumPage") && returnJsonOne.getBoolean("success")) {
                    Long sumPage = returnJsonOne.getLong("sumPage");

                    for (int currPage = 1; currPage <= sumPage; currPage++) {

                        JSONObject returnJson = getTransactionData(orgBusinfoMap, currPage, Date);

                        // Pages where success is false or "object" is missing are skipped
                        // silently, with no retry.
                        if (returnJson.containsKey("object") && returnJson.getBoolean("success")) {

                            JSONArray jsonArray = returnJson.getJSONArray("object");
                            if (jsonArray.size() != 0) {
                                for (Object o : jsonArray) {
                                    JSONObject jsonOb = (JSONObject) o;
                                    transactionDataList.add(jsonOb);
                                }
                            }

                        }

                    }
                }
            }
        }

        if (transactionDataList.size() == 0) {
            return;
        }

        // 获取已存在的单据数据
        Map<String, DynamicObject> existsMap = getExistsBillData(transactionDataList);

        ArrayList<DynamicObject> billList = new ArrayList<>();
        for (JSONObject jsonOb : transactionDataList) {
            DynamicObject bill = null;

            String globalSerialNo = jsonOb.getString("globalSerialNo");
            // Stored bills get a new modify time. New bills get number = globalSerialNo, status C,
            // a creation time, enable 1 and yrpg_isuse false.
            if (existsMap.containsKey(globalSerialNo)) {
                bill = existsMap.get(globalSerialNo);
                bill.set("yrpg_modifytime", new Date());
            } else {
                bill = BusinessDataServiceHelper.newDynamicObject(bfinformationsBillName);
                bill.set("number", globalSerialNo);
                bill.set("status", "C");

                bill.set("yrpg_createtime", new Date());
                bill.set("enable", "1");
                bill.set("yrpg_isuse", false);
            }

            // keySet is a view of the record, so removing a key here also drops it from jsonOb.
            // The generic loop below then cannot overwrite fields that were already converted.
            Set<String> josnKeys = jsonOb.keySet();

            try {

                // trxTim is expected as six digits, HHmmss. For example, 143015 becomes 14:30:15
                // after the two inserts and is joined to trsDte for sdf. The result fills both the
                // date field and the time field.
                if (josnKeys.contains("trsDte") && josnKeys.contains("trxTim")) {
                    String date = jsonOb.getString("trsDte");
                    String time = jsonOb.getString("trxTim");
                    StringBuilder sb = new StringBuilder(time);
                    sb.insert(2, ":");
                    sb.insert(5, ":");

                    time = sb.toString();

                    String trsDteTime = date + " " + time;
                    Date dteTime = sdf.parse(trsDteTime);
                    bill.set("yrpg_trsdte", dteTime);
                    bill.set("yrpg_trxtim", dteTime);
                    josnKeys.remove("trsDte");
                    josnKeys.remove("trxTim");
                }

                // One parsed bilDate fills both the month field and the date field. Any raw bilMon
                // key is discarded so it cannot overwrite them.
                if (josnKeys.contains("bilDate")) {
                    String bilDate = jsonOb.getString("bilDate");
                    Date parse = sd.parse(bilDate);
                    bill.set("yrpg_bilmon", parse);
                    bill.set("yrpg_bildate", parse);
                    josnKeys.remove("bilMon");
                    josnKeys.remove("bilDate");
                }

                if (josnKeys.contains("posDate")) {
                    String posDate = jsonOb.getString("posDate");
                    Date parse = sd.parse(posDate);
                    bill.set("yrpg_posdate", parse);
                    josnKeys.remove("posDate");
                }

            } catch (ParseException e) {
                throw new RuntimeException(e);
            }

            // Currency codes are resolved to bd_currency records by number. If there is no match
            // the field is left as it was, but the key is still removed.
            if (josnKeys.contains("posCurCod")) {
                String posCurCod = jsonOb.getString("posCurCod");
                DynamicObject currency = BusinessDataServiceHelper.loadSingle("bd_currency", "id", new QFilter[]{new QFilter("number", "=", posCurCod)});
                if (currency != null) {
                    bill.set("yrpg_poscurcod", currency);
                }
                josnKeys.remove("posCurCod");
            }

            if (josnKeys.contains("oriCurCod")) {
                String oriCurCod = jsonOb.getString("oriCurCod");
                DynamicObject currency = BusinessDataServiceHelper.loadSingle("bd_currency", "id", new QFilter[]{new QFilter("number", "=", oriCurCod)});
                if (currency != null) {
                    bill.set("yrpg_oricurcod", currency);
                }
                josnKeys.remove("oriCurCod");
            }

            // Each remaining key maps to yrpg_ plus its lowercase form, e.g. acpName becomes
            // yrpg_acpname. Keys with no matching property are ignored.
            for (String josnKey : josnKeys) {
                // 交易数据单据字段统一为小写
                String billProperty = "yrpg_" + josnKey.toLowerCase();
                if (bill.containsProperty(billProperty)) {
                    bill.set(billProperty, jsonOb.get(josnKey));
                }
            }

            billList.add(bill);
        }

        // Bills carrying a modify time are the ones matched to stored bills. New bills are those
        // whose id is not among the update ids. Each group is saved in its own call.
        List<DynamicObject> updateBillList = billList.stream().filter(bill -> bill.getDate("yrpg_modifytime") != null).collect(Collectors.toList());
        List<Long> updateIdList = updateBillList.stream().map(bill -> bill.getLong("id")).collect(Collectors.toList());
        List<DynamicObject> newBillList = billList.stream().filter(bill -> !updateIdList.contains(bill.getLong("id"))).collect(Collectors.toList());

        if (newBillList.size() > 0) {
            SaveServiceHelper.save(newBillList.toArray(new DynamicObject[newBillList.size()]));
        }
        if (updateBillList.size() > 0) {
            SaveServiceHelper.save(updateBillList.toArray(new DynamicObject[updateBillList.size()]));
        }

    }


    /**
     * 获取昨天日期 yyyy-MM-dd
     */
    public String getYesterday() {
        // Uses the default calendar and time zone, so "yesterday" depends on the server clock.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        Date d = cal.getTime();
        String date = sd.format(d);
        return date;
    }

    /**
     * 获取所有法人机构业务数据信息
     */
    public Set<HashMap<String, String>> getAllOrgBusiDataInfo() {

        // Only enabled accounts with a non-empty account number, client id and client secret are
        // returned.
        DynamicObjectCollection query =
                QueryServiceHelper.query(orgbusidatainfoBillName,
                        "id,number,yrpg_org,yrpg_cornum,yrpg_clientid,yrpg_clientsecret,enable",
                        new QFilter[]{new QFilter("enable", "=", "1"),
                                new QFilter("yrpg_cornum", "!=", ""),
                                new QFilter("yrpg_clientid", "!=", ""),
                                new QFilter("yrpg_clientsecret", "!=", "")
                        });

        // Maps with identical values are equal, so accounts sharing the same three values collapse
        // into one entry and are queried once.
        HashSet<HashMap<String, String>> allOrgBusinfoSet = new HashSet<>();
        for (DynamicObject bill : query) {
            HashMap<String, String> orgBusinfoMap = new HashMap<>();
            String yrpg_cornum = bill.getString("yrpg_cornum");
            String yrpg_clientid = bill.getString("yrpg_clientid");
            String yrpg_clientsecret = bill.getString("yrpg_clientsecret");
            orgBusinfoMap.put("yrpg_cornum", yrpg_cornum);
            orgBusinfoMap.put("yrpg_clientid", yrpg_clientid);
            orgBusinfoMap.put("yrpg_clientsecret", yrpg_clientsecret);

            allOrgBusinfoSet.add(orgBusinfoMap);
        }


        return allOrgBusinfoSet;
    }

    /**
     * 根据查询到的数据泛查数据库中存在的单据数据
     */
    public Map<String, DynamicObject> getExistsBillData(ArrayList<JSONObject> list) {
        // Records without a globalSerialNo, or with an empty one, are left out of the lookup.
        Set<String> globalSerialNos = list.stream().filter(e -> e.containsKey("globalSerialNo") && !e.getString("globalSerialNo").equals("")).map(e -> e.getString("globalSerialNo")).collect(Collectors.toSet());

        DynamicObject[] load = BusinessDataServiceHelper.load(bfinformationsBillName
                , billNameFields
                , new QFilter[]{new QFilter("yrpg_globalSerialNo", "in", globalSerialNos)});

        if (load.length == 0) {
            return new HashMap<>();
        }
        // Collectors.toMap throws IllegalStateException if two stored bills share a
        // globalSerialNo.
        Map<String, DynamicObject> yrpgGlobalSerialNo = Arrays.stream(load).collect(Collectors.toMap(e -> e.getString("yrpg_globalSerialNo"), e -> e));
        return yrpgGlobalSerialNo;
    }


    /**
     * 调用接口按页查询指定日期的交易数据
     */
    public JSONObject getTransactionData(HashMap<String, String> orgBusinfoMap, int currPage, String beginDate) {
        String yrpgCornum = orgBusinfoMap.get("yrpg_cornum");
        String yrpgClientid = orgBusinfoMap.get("yrpg_clientid");
        String yrpgClientsecret = orgBusinfoMap.get("yrpg_clientsecret");

        // The body is {"paraMap": {...}} with the credentials, the date sent as postDate and the
        // page number as a string.
        HashMap<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json;charset=GB18030");

        HashMap<String, Object> parameterMap1 = new HashMap<>();
        HashMap<String, Object> parameterMap2 = new HashMap<>();
        parameterMap2.put("clientId", yrpgClientid);
        parameterMap2.put("clientSecret", yrpgClientsecret);
        parameterMap2.put("corNum", yrpgCornum);
        parameterMap2.put("postDate", beginDate);
        parameterMap2.put("currPage", currPage + "");

        parameterMap1.put("paraMap", parameterMap2);

        String returnJsonStr = "";
        try {
            JSONUtils.toString(parameterMap1);

            // IOException from the call is rethrown unchecked, which stops the whole task run.
            returnJsonStr = HttpClientUtils.postAppJson(url, header, parameterMap1);


        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        JSONObject returnJson = JSONObject.parseObject(returnJsonStr);


        return returnJson;
    }

    /**
     * 获取beginDate至endDate之间的所有日期字符串集合
     *
     * @param beginDate 开始日期
     * @param endDate   结束日期
     */
    public Set<String> getAllDate(Date beginDate, Date endDate) {
        HashSet<String> dateSet = new HashSet<>();

        // With one bound missing, the set holds only the bound that is present.
        if (beginDate == null || endDate == null) {
            if (beginDate != null) {
                String format = sd.format(beginDate);
                dateSet.add(format);
            }
            if (endDate != null) {
                String format = sd.format(endDate);
                dateSet.add(format);
            }
        } else {
            if (beginDate.compareTo(endDate) == 0) {

                dateSet.add(sd.format(beginDate));

            } else {
                // Steps forward one day at a time until the formatted day equals the end. This
                // needs the begin before the end, which execute ensures. For example, with the end
                // two days after the begin, the loop adds the next two days.
                String endDateStr = sd.format(endDate);
                String beginDateStr = sd.format(beginDate);
                String durationDateStr = "";
                Date durationDate = beginDate;
                while (!durationDateStr.equals(endDateStr)) {
                    Calendar instance = Calendar.getInstance();
                    instance.setTime(durationDate);
                    instance.add(Calendar.DATE, 1);
                    durationDate = instance.getTime();
                    durationDateStr = sd.format(durationDate);
                    dateSet.add(durationDateStr);
                }

                // The loop starts from the day after the begin, so the begin day is added here;
                // the example above then holds three dates.
                dateSet.add(beginDateStr);
            }
        }


        return dateSet;
    }

}
