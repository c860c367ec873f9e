/*
 * Pushes attendance corrections after the operation's transaction when a trip was confirmed as
 * ending earlier than planned. Each bill is first matched against attendance settings loaded once
 * per operation, using checkKaoQinSet. For a matching bill, each confirmation row whose end date
 * is earlier than the last trip row's end date causes two HTTP posts to the attendance service.
 * The first is a delete for the full trip span; the second is a set call with the end date cut
 * back to the confirmed one. The set call's request, response and result go to the API log through
 * the shared map field, and any failure aborts the operation with a business exception.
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
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.sdk.plugin.Plugin;

import yrpg.fi.em.plugin.api.util.APILogSave;

/**
 * 出差确认后推送考勤：行程结束时间晚于确认结束时间时，先删除原考勤记录，再按确认结束时间重新推送给考勤系统
 */
public class ConfirmTripToKqInfoThOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    private static Log logger = LogFactory.getLog(ConfirmTripToKqInfoThOpPlugin.class);
    /**
     * Reused for every log entry; each pushed row overwrites the same seven keys before the map is
     * handed to APILogSave.saveApiLog.
     */
    private Map<String, Object> map = new HashMap<String, Object>();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("yrpg_bgtype"); //预算类型
        e.getFieldKeys().add("costcompany.number"); //费用所属公司
        e.getFieldKeys().add("costdept.number"); //成本核算部门
        e.getFieldKeys().add("std_costcenter.number"); // 成本核算中心
        e.getFieldKeys().add("tripentry"); //行程分录
        e.getFieldKeys().add("tripentry.startdate"); //行程分录出差开始时间
        e.getFieldKeys().add("tripentry.endDate"); //行程分录出差结束时间
        e.getFieldKeys().add("tripentry.travelers"); //行程分录出差人
        e.getFieldKeys().add("tripentry.travelers.fbasedataid"); // 出差人id
        e.getFieldKeys().add("tripchangehistoryentry"); //行程变更历史
        e.getFieldKeys().add("tripchangehistoryentry.changetime"); //变更时间
        e.getFieldKeys().add("tripchangehistoryentry.historystartdate"); //历史出差开始时间
        e.getFieldKeys().add("tripchangehistoryentry.historyenddate"); //历史出差结束时间
        e.getFieldKeys().add("tripchangehistoryentry.historytripchangetravel"); //历史出差变更人
        e.getFieldKeys().add("creator"); //申请人
        e.getFieldKeys().add("yrpg_tripconfirmentry");
        e.getFieldKeys().add("yrpg_tripconfirmentry.yrpg_startdate"); //出差确认开始时间
        e.getFieldKeys().add("yrpg_tripconfirmentry.yrpg_user");
        e.getFieldKeys().add("yrpg_tripconfirmentry.yrpg_user.number");
        e.getFieldKeys().add("yrpg_tripconfirmentry.yrpg_enddate");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        // Dates go to the attendance service as zero-padded year-month-day strings, so any time of
        // day is dropped.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Only audited (status "C") and enabled settings are loaded, once for all bills, and the
        // selected fields are exactly those checkKaoQinSet compares.
        DynamicObject[] sets = BusinessDataServiceHelper.load(
                "yrpg_kaoqin_set",
                "yrpg_bgtype.number,yrpg_costcompany.number,yrpg_costdept.number,yrpg_costcenter.number",
                new QFilter[] { new QFilter("status", "=", "C"), new QFilter("enable", "=", "1") });
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            // Bills that match no setting are skipped entirely.
            if (checkKaoQinSet(bill, sets)) {
                DynamicObjectCollection tripconfirmentrys = bill.getDynamicObjectCollection("yrpg_tripconfirmentry");
                DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
                Boolean istravelers = bill.getBoolean("istravelers");
                Date begindate = null;
                Date enddate = null;
                // The trip span runs from the first trip row's start date to the last row's end
                // date, so it depends on the rows being in date order.
                begindate = tripentrys.get(0).getDate("startdate");
                enddate = tripentrys.get(tripentrys.size() - 1).getDate("enddate");
                List<String> userIds = null;
                if(tripconfirmentrys.size()>0) {
                    for (int i = 0; i < tripconfirmentrys.size(); i++) {
                        DynamicObject tripconfirmentry = tripconfirmentrys.get(i);
                        DynamicObject user = tripconfirmentry.getDynamicObject("yrpg_user");
                        Date bdate = tripconfirmentry.getDate("yrpg_startdate");
                        Date edate = tripconfirmentry.getDate("yrpg_enddate");
                        // A row is pushed only when the trip's end date is strictly later than
                        // that row's confirmed end; rows confirmed through to the trip end send
                        // nothing.
                        if (enddate.compareTo(edate) > 0) {
                            // The log user is written as "name(number)", taken from the bill's
                            // creator.
                            map.put("username", bill.getDynamicObject("creator").getString("name") + "(" + bill.getDynamicObject("creator").getString("number") + ")");
                            map.put("thirdappname", "KQ");
                            try {
                                Map<String, String> header = new HashMap<String, String>();
                                header.put("Content-Type", "application/json;charset=utf-8");
                                // The property holds a base address, then "?", then an environment
                                // value: for "base?x", both endpoints are built on "base" and "x"
                                // is sent as "env".
                                String url = System.getProperty("yrpg.fi.em.Att.url");
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("tripCode", bill.getString("billno"));
                                jsonObject.put("startDate", sdf.format(begindate));
                                jsonObject.put("endDate", sdf.format(enddate));
                                // A fresh list is built for each row, so each request carries only
                                // that row's confirming user number.
                                userIds = new ArrayList<String>();
                                userIds.add(user.getString("number"));
                                jsonObject.put("userIds", userIds);
                                jsonObject.put("env", url.substring(url.lastIndexOf("?") + 1));
                                // The delete call uses the original full span, so the records
                                // pushed earlier for this trip and user are removed before the
                                // shortened ones are written; its response is only printed and
                                // never checked.
                                String reponseDel = HttpClientUtils.postjson(url.substring(0, url.lastIndexOf("?")) + "/cc/delKqInfoFromTrip", header, jsonObject.toJSONString());
                                logger.info("删除考勤参数：" + jsonObject.toJSONString());
                                System.out.println(reponseDel);
                                // Only endDate changes before the body is reused, so the re-pushed
                                // span runs from the trip's first start date to the confirmed end
                                // date.
                                jsonObject.put("endDate", sdf.format(edate));
                                String reponseStrLogin = HttpClientUtils.postjson(url.substring(0, url.lastIndexOf("?")) + "/cc/setKqInfoFromTrip", header, jsonObject.toJSONString());
                                map.put("opname", "出差申请单审核成功后推送考勤记录");
                                map.put("opdesc", url.substring(0, url.lastIndexOf("?")) + "/cc/setKqInfoFromTrip");
                                map.put("request", jsonObject.toJSONString());
                                map.put("response", reponseStrLogin);
                                // A response code of 0 is logged as success; a reply that fastjson
                                // cannot parse throws and ends up in the exception below.
                                JSONObject jsonResult = JSONObject.parseObject(reponseStrLogin);
                                map.put("status", jsonResult.getIntValue("code") == 0 ? true : false);
                                logger.info("增加考勤参数：" + jsonObject.toJSONString());
                                // Only the set call is logged; the delete request and its response
                                // are not recorded.
                                APILogSave.saveApiLog(map);
                            } catch (Exception exc) {
                                // Any exception, including one from a missing URL property,
                                // becomes a KDBizException with the cause's message, which stops
                                // the remaining rows and bills.
                                throw new KDBizException("调用考勤接口异常,错误原因:" + exc.getMessage());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 检查考勤配置
     */
    private static boolean checkKaoQinSet(DynamicObject bill, DynamicObject[] sets){
        // Returns true at the first setting that matches, scanning the settings in load order.
        for(DynamicObject set:sets){
            // The budget type must match by number; settings for other budget types are never
            // considered further.
            if(!set.getDynamicObject("yrpg_bgtype").getString("number").equals(bill.getDynamicObject("yrpg_bgtype").getString("number"))) continue;
            boolean is_costcompany = false;
            DynamicObjectCollection costcompanys = set.getDynamicObjectCollection("yrpg_costcompany");
            // An empty company list in a setting matches any company; otherwise the bill's company
            // number must appear in the list.
            if(costcompanys.size()>0){
                for(DynamicObject costcompany:costcompanys){
                    DynamicObject basedataObj =  costcompany.getDynamicObject("fbasedataid");
                    if(basedataObj.getString("number").equals(bill.getDynamicObject("costcompany").getString("number"))){is_costcompany = true;break;}
                }
            }else{
                is_costcompany = true;
            }
            boolean is_costdept = false;
            // The same rule is applied to the cost department.
            DynamicObjectCollection costdepts = set.getDynamicObjectCollection("yrpg_costdept");
            if(costdepts.size()>0){
                for(DynamicObject costdept:costdepts){
                    DynamicObject basedataObj =  costdept.getDynamicObject("fbasedataid");
                    if(basedataObj.getString("number").equals(bill.getDynamicObject("costdept").getString("number"))){is_costdept = true;break;}
                }
            }else{
                is_costdept = true;
            }
            boolean is_costcenter = false;
            // The same rule is applied to the cost centre, compared against the bill's
            // std_costcenter number.
            DynamicObjectCollection costcenters = set.getDynamicObjectCollection("yrpg_costcenter");
            if(costcenters.size()>0){
                for(DynamicObject costcenter:costcenters){
                    DynamicObject basedataObj =  costcenter.getDynamicObject("fbasedataid");
                    if(basedataObj.getString("number").equals(bill.getDynamicObject("std_costcenter").getString("number"))){is_costcenter = true;break;}
                }
            }else{
                is_costcenter = true;
            }
            // All three conditions must hold within the same setting. For example, a setting that
            // matches on company and department but lists other cost centres is passed over, and
            // the next setting is tried.
            if(is_costcompany&&is_costdept&&is_costcenter){
                return true;
            }
        }
        // Reached when no setting matched, or none were loaded, so the bill gets no attendance
        // push.
        return false;
    }
}
