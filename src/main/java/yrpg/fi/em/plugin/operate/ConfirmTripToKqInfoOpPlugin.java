/*
 * After a trip bill's operation commits, pushes attendance records to an external attendance
 * service for the trip's confirmation rows. The enabled attendance settings are loaded once, and
 * checkKaoQinSet decides per bill whether any setting matches its change type and cost assignment.
 * For each matching bill, confirmation rows that end before the trip's last arrival date trigger
 * two JSON posts: a delete over the full trip range, then an add ending at the row's confirmed
 * date. Each add call is recorded through APILogSave using the shared map field. A request failure
 * stops the operation with a business exception.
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
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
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

public class ConfirmTripToKqInfoOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    private static Log logger = LogFactory.getLog(ConfirmTripToKqInfoOpPlugin.class);

    /**
     * Shared by every bill and confirmation row of one run. Each push overwrites its keys before
     * the log is saved, so the map holds only the latest call's values.
     */
    private Map<String, Object> map = new HashMap<>();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Loads the change type and cost assignment numbers compared in checkKaoQinSet, the trip
        // rows' dates, the creator, and the confirmation rows' users and dates used for the
        // pushes.
        e.getFieldKeys().add("yrpg_bgtype");
        e.getFieldKeys().add("costcompany.number");
        e.getFieldKeys().add("costdept.number");
        e.getFieldKeys().add("std_costcenter.number");
        e.getFieldKeys().add("tripentry");
        e.getFieldKeys().add("tripentry.startdate");
        e.getFieldKeys().add("tripentry.endDate");
        e.getFieldKeys().add("tripentry.travelers");
        e.getFieldKeys().add("tripentry.travelers.fbasedataid");
        e.getFieldKeys().add("tripchangehistoryentry");
        e.getFieldKeys().add("tripchangehistoryentry.changetime");
        e.getFieldKeys().add("tripchangehistoryentry.historystartdate");
        e.getFieldKeys().add("tripchangehistoryentry.historyenddate");
        e.getFieldKeys().add("tripchangehistoryentry.historytripchangetravel");
        e.getFieldKeys().add("creator");
        e.getFieldKeys().add("yrpg_tripconfirmentry");
        e.getFieldKeys().add("yrpg_tripconfirmentry.yrpg_startdate");
        e.getFieldKeys().add("yrpg_tripconfirmentry.yrpg_user");
        e.getFieldKeys().add("yrpg_tripconfirmentry.yrpg_user.number");
        e.getFieldKeys().add("yrpg_tripconfirmentry.yrpg_enddate");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        // Dates are sent as day-only strings.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Only attendance settings with status C that are enabled are considered. They are loaded
        // once for all bills of the operation.
        DynamicObject[] sets = BusinessDataServiceHelper.load("yrpg_kaoqin_set","yrpg_bgtype.number,yrpg_costcompany.number,yrpg_costdept.number,yrpg_costcenter.number", new QFilter[] { new QFilter("status", "=", "C"), new QFilter("enable", "=", "1") });
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill:bills) {
            // 校验
            if (checkKaoQinSet(bill,sets)){
                // 开始时间取出差单据体首行出发日期，结束时间取末行到达日期，与每行确认结束日期依次对比
                DynamicObjectCollection tripconfirmentrys = bill.getDynamicObjectCollection("yrpg_tripconfirmentry");
                DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
                bill.getBoolean("istravelers");
                // The trip range runs from the first trip row's start date to the last trip row's
                // end date, so a matching bill needs at least one trip row.
                Date begindate = null;
                Date enddate = null;
                // 出发日期
                begindate = tripentrys.get(0).getDate("startdate");
                // 到达日期
                enddate = tripentrys.get(tripentrys.size()-1).getDate("enddate");
                List<String> userIds = null;
                if (tripconfirmentrys.size() > 0) {
                    for (int i = 0; i < tripconfirmentrys.size(); i++) {
                        DynamicObject tripconfirmentry = tripconfirmentrys.get(i);
                        DynamicObject user = tripconfirmentry.getDynamicObject("yrpg_user");
                        tripconfirmentry.getDate("yrpg_startdate");
                        Date edate = tripconfirmentry.getDate("yrpg_enddate");
                        // Only rows ending strictly before the trip end are pushed. For a trip
                        // ending on the 10th, a row ending on the 8th sends a push, while a row
                        // ending on the 10th or later sends none.
                        if(enddate.compareTo(edate)>0) {
                            // The log's user is shown as the creator's name followed by the number
                            // in brackets.
                            map.put("username", bill.getDynamicObject("creator").getString("name") + "("
                                    + bill.getDynamicObject("creator").getString("number") + ")");
                            map.put("thirdappname", "KQ");
                            try {
                                Map<String, String> header = new HashMap<String, String>();
                                header.put("Content-Type", "application/json;charset=utf-8");
                                // The property has the form base?env. The text after the last
                                // question mark is sent as env, and the text before it, plus
                                // /cc/…, forms each request address. Without a question mark,
                                // building the address throws, and the error is raised as the
                                // business exception below.
                                String url = System.getProperty("yrpg.fi.em.Att.url");

                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("tripCode", bill.getString("billno"));
                                jsonObject.put("startDate", sdf.format(begindate));
                                jsonObject.put("endDate", sdf.format(enddate));
                                userIds = new ArrayList<>();
                                // 只传当前确认行的人员
                                userIds.add(user.getString("number"));
                                jsonObject.put("userIds", userIds);
                                jsonObject.put("env", url.substring(url.lastIndexOf("?") + 1));
                                //删除现有的记录
                                String reponseDel = HttpClientUtils.postjson(url.substring(0, url.lastIndexOf("?")) + "/cc/delKqInfoFromTrip", header,
                                        jsonObject.toJSONString());
                                // The delete call clears the user's attendance over the whole trip
                                // range before the new record is added. Its response is only
                                // printed.
                                logger.info("删除考勤参数：" + jsonObject.toJSONString());
                                System.out.println(reponseDel);
                                // 新增时结束时间取确认行的结束日期
                                jsonObject.put("endDate", sdf.format(edate));
                                // The add call reuses the same payload with endDate replaced by
                                // the row's confirmed end date, so the new record ends at that
                                // date.
                                String reponseStrLogin = HttpClientUtils.postjson(url.substring(0, url.lastIndexOf("?")) + "/cc/setKqInfoFromTrip", header,
                                        jsonObject.toJSONString());
                                map.put("opname", "出差申请单审核成功后推送考勤记录");
                                map.put("opdesc", url.substring(0, url.lastIndexOf("?")) + "/cc/setKqInfoFromTrip");
                                map.put("request", jsonObject.toJSONString());
                                map.put("response", reponseStrLogin);
                                JSONObject jsonResult = JSONObject.parseObject(reponseStrLogin);
                                // The logged status is true only when the response code is 0. A
                                // response that cannot be parsed fails here and is raised as the
                                // business exception below.
                                map.put("status", jsonResult.getIntValue("code") == 0);
                                logger.info("增加考勤参数：" + jsonObject.toJSONString());
                                try {
                                    // The API log is written in a newly opened transaction, and
                                    // the handle is closed on both the normal and the failure
                                    // path. A failure while saving the log is only logged, so it
                                    // does not stop the remaining pushes.
                                    TXHandle h = TX.requiresNew();
                                    try {
                                        APILogSave.saveApiLog(map);
                                    } catch (Throwable throwable) {
                                        if (h != null) {
                                            try {
                                                h.close();
                                            } catch (Throwable throwable1) {
                                                throwable.addSuppressed(throwable1);
                                            }
                                        }
                                        throw throwable;
                                    }
                                    if (h != null)
                                    {  h.close();}
                                } catch (Throwable t) {
                                    logger.error("开启事务：调用增加考勤接口失败！");
                                }
                            } catch (Exception exc) {
                                // Any other failure while building or sending the requests ends
                                // the operation with a business exception carrying the cause
                                // message.
                                throw new KDBizException(
                                        "调用考勤接口异常,错误原因:" + exc.getMessage());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A setting matches when its change type number equals the bill's, and each of its company,
     * department and cost centre lists is either empty or contains the bill's matching number. The
     * first match returns true. For example, a setting with companies A and B, no departments and
     * cost centre C1 matches a bill for company B and centre C1 in any department.
     */
    private static boolean checkKaoQinSet(DynamicObject bill,DynamicObject[] sets) {
        for (DynamicObject set:sets) {
            // 变更类型按编码匹配
            if (set.getDynamicObject("yrpg_bgtype").getString("number").equals(bill.getDynamicObject("yrpg_bgtype").getString("number"))){
                // 费用承担公司匹配
                boolean is_costcompany = false;
                // The bill's cost company number is compared with each selected company; the loop
                // stops at the first equal number.
                DynamicObjectCollection costcompanys = set.getDynamicObjectCollection("yrpg_costcompany");
                if(costcompanys.size()>0){
                    Iterator<DynamicObject> it = costcompanys.iterator();
                    while(it.hasNext()) {
                        DynamicObject costcompany = it.next();
                        DynamicObject basedataObj = costcompany.getDynamicObject("fbasedataid");
                        if(basedataObj.getString("number").equals(bill.getDynamicObject("costcompany").getString("number"))){
                            is_costcompany = true;
                            break;
                        }
                    }
                }else{
                    // 未设置时视为匹配
                    is_costcompany = true;
                }
                // 费用承担部门匹配
                boolean is_costdept = false;
                // Same rule for the cost department.
                DynamicObjectCollection costdepts = set.getDynamicObjectCollection("yrpg_costdept");
                if(costdepts.size()>0){
                    Iterator<DynamicObject> it = costdepts.iterator();
                    while(it.hasNext()) {
                        DynamicObject costdept = it.next();
                        DynamicObject basedataObj = costdept.getDynamicObject("fbasedataid");
                        if(basedataObj.getString("number").equals(bill.getDynamicObject("costdept").getString("number"))){
                            is_costdept = true;
                            break;
                        }
                    }
                }else{
                    // 未设置时视为匹配
                    is_costdept = true;
                }
                // 成本中心匹配
                boolean is_costcenter = false;
                // Same rule for the cost centre, read from the bill's std_costcenter field.
                DynamicObjectCollection costcenters = set.getDynamicObjectCollection("yrpg_costcenter");
                if(costcenters.size()>0){
                    Iterator<DynamicObject> it = costcenters.iterator();
                    while(it.hasNext()) {
                        DynamicObject costcenter = it.next();
                        DynamicObject basedataObj = costcenter.getDynamicObject("fbasedataid");
                        if(basedataObj.getString("number").equals(bill.getDynamicObject("std_costcenter").getString("number"))){
                            is_costcenter = true;
                            break;
                        }
                    }
                }else{
                    // 未设置时视为匹配
                    is_costcenter = true;
                }
                // A setting whose change type matches but whose company, department or cost centre
                // does not match lets the loop go on to the next setting. false is returned only
                // when no setting matches.
                if(is_costcompany && is_costdept && is_costcenter) {
                    return true;
                }
            }
        }
        return false;
    }
}
