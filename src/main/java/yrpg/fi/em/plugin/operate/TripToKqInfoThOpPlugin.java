/*
 * Pushes a travel application's trip dates and traveller numbers to an attendance service before
 * the operation's transaction runs, but only for bills that match an enabled attendance setting
 * row. The setting rows are loaded once per call. Each bill is then checked by checkKaoQinSet and
 * turned into a JSON request. When trip change history exists, a delete request for the pre-change
 * date range is sent first and the set request follows it. Both requests use the same header map
 * and a base URL read from a system property, and each result is logged through
 * APILogSave.saveApiLog using the shared map field.
 */
package yrpg.fi.em.plugin.operate;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.sdk.plugin.Plugin;

import yrpg.fi.em.plugin.api.util.APILogSave;

/**
 * 根据考勤设置,将出差申请单行程信息中的行程时间和出差人工号推送到考勤系统,
 * 存在行程变更记录时先删除变更前日期范围内的考勤记录
 */
public class TripToKqInfoThOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    private static Log logger = LogFactory.getLog(TripToKqInfoThOpPlugin.class);
    /**
     * Log record passed to APILogSave.saveApiLog. It is a single instance field reused for the
     * delete and set calls and across bills, so each put overwrites the value from the previous
     * call.
     */
    private Map<String, Object> map = new HashMap<String, Object>();

    /**
     * Adds to the operation's loaded fields the keys that beforeExecuteOperationTransaction and
     * checkKaoQinSet read: the matching keys, the trip rows, the change history rows and the
     * creator.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("yrpg_bgtype");
        e.getFieldKeys().add("costcompany.number");
        e.getFieldKeys().add("costdept.number");
        e.getFieldKeys().add("std_costcenter.number");
        e.getFieldKeys().add("tripentry");//行程信息
        e.getFieldKeys().add("tripentry.startdate");//行程信息
        e.getFieldKeys().add("tripentry.endDate");//行程信息
        e.getFieldKeys().add("tripentry.travelers");//行程信息
        e.getFieldKeys().add("tripentry.travelers.fbasedataid");//行程信息
        e.getFieldKeys().add("tripchangehistoryentry");//行程变更记录
        e.getFieldKeys().add("tripchangehistoryentry.changetime");//行程变更记录
        e.getFieldKeys().add("tripchangehistoryentry.historystartdate");//行程变更记录
        e.getFieldKeys().add("tripchangehistoryentry.historyenddate");//行程变更记录
        e.getFieldKeys().add("tripchangehistoryentry.historytripchangetravel");//行程变更记录
        e.getFieldKeys().add("creator");//申请人
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        // Formats dates as yyyy-MM-dd, so the time of day is dropped from every date sent.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        //根据考勤设置判断是否推送数据到考勤
        //加载考勤设置数据
        DynamicObject[] sets = BusinessDataServiceHelper.load("yrpg_kaoqin_set","yrpg_bgtype.number,yrpg_costcompany.number,yrpg_costdept.number,yrpg_costcenter.number",
                new QFilter[]{new QFilter("status","=","C"),new QFilter("enable","=","1")});
        //获取出差申请单据数据
        for (DynamicObject dataEntity : e.getDataEntities()) {

            // Bills not covered by any setting row are skipped with no HTTP call and no log entry.
            if(checkKaoQinSet(dataEntity,sets) == false){
                continue;
            }
            //定义接口传参JSON
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("tripCode",dataEntity.getString("billno"));

            //获取行程信息
            DynamicObjectCollection tripentryBills = dataEntity.getDynamicObjectCollection("tripentry");
            // Bills with no trip rows send nothing. startDate comes from the first trip row and
            // endDate from the last, so row order decides the range.
            if(tripentryBills.size() > 0){//获取行程信息开始日期和结束日期

                //定义行程起始日期和结束日期
                jsonObject.put("startDate",sdf.format(tripentryBills.get(0).getDate("startdate")));
                jsonObject.put("endDate",sdf.format(tripentryBills.get(tripentryBills.size() - 1).getDate("enddate")));

                //获取首行行程信息中的出差人工号
                List<String> userIds = new ArrayList<>();
                // Only the first trip row's travelers are sent, as their number field, in row
                // order.
                DynamicObjectCollection travelers = tripentryBills.get(0).getDynamicObjectCollection("travelers");
                for (DynamicObject traveler : travelers) {
                    //获取出差人
                    DynamicObject basedataObj = traveler.getDynamicObject("fbasedataid");
                    String number = basedataObj.getString("number");
                    userIds.add(number);
                }
                //定义行程信息参数
                jsonObject.put("userIds",userIds);

                //行程变更信息
                JSONObject jsonHistory = new JSONObject();
                DynamicObjectCollection tripchangehistoryentry = dataEntity.getDynamicObjectCollection("tripchangehistoryentry");
                // The delete payload is built only when change history rows exist. Otherwise
                // jsonHistory stays without startDate, and that absence later suppresses the
                // delete call.
                if(tripchangehistoryentry.size() > 0){

                    //行程变更记录中的变更历史日期
                    Date changetime = null;
                    Date start = null;
                    Date end = null;
                    // The first row seeds changetime, the range and the user list. Each following
                    // row with the same changetime widens the range to the union of the rows' date
                    // ranges.
                    for(int n=0; n<tripchangehistoryentry.size(); n++){

                        //收集变更人
                        if(changetime == null){

                            //赋值变更日期
                            changetime = tripchangehistoryentry.get(n).getDate("changetime");
                            // Users come from the first history row alone; later rows only widen
                            // the dates.
                            start = tripchangehistoryentry.get(n).getDate("historystartdate");
                            end = tripchangehistoryentry.get(n).getDate("historyenddate");

                            List<Long> userlists = new ArrayList<>();
                            List<String> userNumbers = new ArrayList<>();
                            //历史变更人ID
                            DynamicObjectCollection users = tripchangehistoryentry.get(n).getDynamicObjectCollection("historytripchangetravel");
                            for (DynamicObject user : users) {
                                //获取出差人ID
                                DynamicObject basedataObj = user.getDynamicObject("fbasedataid");
                                // Collects primary keys cast to long, then resolves them to user
                                // numbers with one bos_user load that uses an in filter.
                                long id = (long)basedataObj.getPkValue();
                                userlists.add(id);
                            }

                            QFilter idFilter = new QFilter("id", "in", userlists);
                            QFilter[] dptfilters = new QFilter[] {idFilter};
                            DynamicObject[] userInfo = BusinessDataServiceHelper.load("bos_user", "id,number,name", dptfilters,null);
                            for (DynamicObject user : userInfo) {
                                userNumbers.add(user.getString("number"));
                            }
                            jsonHistory.put("userIds",userNumbers);
                        }

                        //只处理与首条变更时间相同的变更记录,取其日期范围的并集
                        if(changetime.compareTo(tripchangehistoryentry.get(n).getDate("changetime")) != 0){
                            // Stops at the first row whose changetime differs from the first
                            // row's, so only that leading run of rows is merged.
                            break;
                        }
                        //获取历史行程的行程时间
                        Date historystartdate = tripchangehistoryentry.get(n).getDate("historystartdate");
                        Date historyenddate = tripchangehistoryentry.get(n).getDate("historyenddate");
                        // For example, rows 03-01..03-05 and 03-04..03-10 with equal changetime
                        // give start 03-01 and end 03-10. The first row compared with itself
                        // changes nothing.
                        if(start.compareTo(historystartdate) > 0){
                            start = historystartdate;
                        }
                        if(end.compareTo(historyenddate) < 0){
                            end = historyenddate;
                        }
                    }
                    //封装变更信息
                    jsonHistory.put("startDate",sdf.format(start));
                    // Sent to the delete endpoint as the range to clear before the new range is
                    // pushed.
                    jsonHistory.put("endDate",sdf.format(end));
                }

                //赋值日志信息
                map.put("username",dataEntity.getDynamicObject("creator").getString("name") + "(" + dataEntity.getDynamicObject("creator").getString("number") + ")");
                // Fixed thirdappname value written to every log entry from this class.
                map.put("thirdappname","KQ");
                try {

                    //封装接口参数
                    Map<String, String> header = new HashMap<String, String>();
                    header.put("Content-Type", "application/json;charset=utf-8");

                    //调用del删除接口
                    String url = System.getProperty("yrpg.fi.em.Att.url");
                    // The property value is split at its last '?'. For a value of the form base?x,
                    // env is x and both endpoints are base/cc/.... A value without '?' makes
                    // lastIndexOf return -1, so the whole string becomes env and substring(0, -1)
                    // throws.
                    jsonObject.put("env",url.substring(url.lastIndexOf("?") + 1));
                    // Running the delete before the set keeps the later push from being removed by
                    // the delete.
                    if(jsonHistory.getString("startDate") != null){
                        jsonHistory.put("env",url.substring(url.lastIndexOf("?") + 1));
                        //删除变更历史日期范围内需要变更的数据,然后再在提交的日期范围内重新推送数据
                        String reponseDel = HttpClientUtils.postjson(url.substring(0, url.lastIndexOf("?")) + "/cc/delKqInfoFromTrip",header, jsonHistory.toJSONString(), 10000, 20000);
                        System.out.println(reponseDel);
                        //组件日志信息
                        map.put("opname","出差申请单审核成功后先删除考勤记录");
                        map.put("opdesc",url.substring(0, url.lastIndexOf("?")) + "/cc/delKqInfoFromTrip");
                        map.put("request", jsonHistory.toJSONString());
                        map.put("response",reponseDel);

                        // fastjson getIntValue returns 0 for a missing code, so status is true
                        // when code is 0 or absent.
                        JSONObject jsonResult = JSONObject.parseObject(reponseDel);
                        map.put("status",jsonResult.getIntValue("code") == 0 ? true : false);
                        logger.info("删除考勤参数："+dataEntity.getString("billno")+","+jsonHistory.toJSONString());

                        //记录日志
                        APILogSave.saveApiLog(map);
                    }

                    //调用接口
                    String reponseStrLogin = HttpClientUtils.postjson(url.substring(0, url.lastIndexOf("?")) + "/cc/setKqInfoFromTrip",header, jsonObject.toJSONString(), 10000, 20000);
                    System.out.println(reponseStrLogin);

                    //组件日志信息
                    map.put("opname","出差申请单审核成功后推送考勤记录");
                    map.put("opdesc",url.substring(0, url.lastIndexOf("?")) + "/cc/setKqInfoFromTrip");
                    map.put("request", jsonObject.toJSONString());
                    map.put("response",reponseStrLogin);
                    JSONObject jsonResult = JSONObject.parseObject(reponseStrLogin);
                    map.put("status",jsonResult.getIntValue("code") == 0 ? true : false);
                    logger.info("增加考勤参数："+jsonObject.toJSONString());

                    //记录日志
                    APILogSave.saveApiLog(map);

                } catch (Exception exc) {
                    // Any failure, including a malformed URL, an HTTP error or an unparsable
                    // response, is rethrown as KDBizException carrying only the original message.
                    throw new KDBizException("调用考勤接口异常,错误原因:" + exc.getMessage());
                }
            }
        }
    }

    /**
     * 判断是否在考勤设置里面,判断方法如下：
     * 根据单据的预算类型,费用所属公司,费用所属部门,成本中心的编码是否在同一行存在于考勤设置中
     * @param bill 单据数据
     * @param sets 考勤设置数据
     * @return true 存在 false 不存在
     */
    private static boolean checkKaoQinSet(DynamicObject bill, DynamicObject[] sets) {

        // Each setting row is tested on its own; one fully matching row is enough.
        for (DynamicObject set : sets) {

            //判断事前申请单的预算类型是否在考勤设置的预算类型范围内
            if (!set.getDynamicObject("yrpg_bgtype").getString("number").equals(bill.getDynamicObject("yrpg_bgtype").getString("number"))) {
                // The budget type number must match exactly; otherwise the row is rejected before
                // the list checks.
                continue;
            }

            //判断事前申请单的费用所属公司是否在考勤设置的费用所属公司范围内
            boolean is_costcompany = false;
            DynamicObjectCollection costcompanys = set.getDynamicObjectCollection("yrpg_costcompany");
            // An empty company list acts as a wildcard; otherwise one entry's number must equal
            // the bill's cost company number.
            if (costcompanys.size() > 0) {

                // 创建迭代器遍历考勤设置的费用所属公司
                Iterator<DynamicObject> iterator = costcompanys.iterator();
                while (iterator.hasNext()) {
                    DynamicObject costcompany = iterator.next();
                    DynamicObject basedataObj = costcompany.getDynamicObject("fbasedataid");

                    //判断编码是否与单据的费用所属公司一致
                    if(basedataObj.getString("number").equals(bill.getDynamicObject("costcompany").getString("number"))) {
                        is_costcompany = true;
                        break;
                    }
                }

            }else{//未设置费用所属公司,则默认是存在的

                is_costcompany = true;
            }

            //判断事前申请单的费用所属部门是否在考勤设置的费用所属部门范围内
            boolean is_costdept = false;
            DynamicObjectCollection costdepts = set.getDynamicObjectCollection("yrpg_costdept");
            // Same rule for departments: an empty list matches any department.
            if (costdepts.size() > 0) {

                // 创建迭代器遍历考勤设置的费用所属部门
                Iterator<DynamicObject> iterator = costdepts.iterator();
                while (iterator.hasNext()) {
                    DynamicObject costdept = iterator.next();
                    DynamicObject basedataObj = costdept.getDynamicObject("fbasedataid");

                    //判断编码是否与单据的费用所属部门一致
                    if(basedataObj.getString("number").equals(bill.getDynamicObject("costdept").getString("number"))) {
                        is_costdept = true;
                        break;
                    }
                }

            }else{//未设置费用所属部门,则默认是存在的

                is_costdept = true;
            }

            //判断事前申请单的费用所属成本中心是否在考勤设置的费用所属成本中心范围内
            boolean is_costcenter = false;
            DynamicObjectCollection costcenters = set.getDynamicObjectCollection("yrpg_costcenter");
            // Same rule for cost centres, compared with the bill's std_costcenter number.
            if (costcenters.size() > 0) {

                // 创建迭代器遍历考勤设置的成本中心
                Iterator<DynamicObject> iterator = costcenters.iterator();
                while (iterator.hasNext()) {
                    DynamicObject costcenter = iterator.next();
                    DynamicObject basedataObj = costcenter.getDynamicObject("fbasedataid");

                    //判断编码是否与单据的成本中心一致
                    if(basedataObj.getString("number").equals(bill.getDynamicObject("std_costcenter").getString("number"))) {
                        is_costcenter = true;
                        break;
                    }
                }

            }else{//未设置成本中心,则默认是存在的

                is_costcenter = true;
            }

            //判断单据是否存在于考勤设置中
            if(is_costcompany && is_costdept && is_costcenter){
                // Returns on the first row where all three checks pass, so later rows are not
                // examined.
                return  true;
            }
        }
        // Reached when no row passes, including when no setting rows were loaded.
        return false;
    }
}
