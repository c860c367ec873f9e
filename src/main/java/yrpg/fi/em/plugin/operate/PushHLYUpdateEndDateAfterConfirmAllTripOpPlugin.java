/*
 * After the operation's transaction, each bill's traveller list is built from the first trip
 * entry's travellers, or from the applier alone, and compared with the trip-confirmation entries.
 * When the counts match and every entry is confirmed, yrpg_tripall is set. When the cost centre's
 * platform is "A", the latest confirmed end date, moved to 23:59:59, is posted with the bill
 * number to a signed external endpoint. Each outcome is written through saveApiLog, which saves a
 * log row in its own transaction. All bills are saved together at the end, so the flag persists
 * only through that final update.
 */
package yrpg.fi.em.plugin.operate;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

import yrpg.fi.em.plugin.utils.SignatureCryptUtil;

/**
 * @Description: 如果所有行程已确认，则调用接口将行程结束时间最晚的确认人时间推给汇联易
 */
public class PushHLYUpdateEndDateAfterConfirmAllTripOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    /**
     * Declares every field the later handler reads, so the platform loads them onto the data
     * entities passed to afterExecuteOperationTransaction.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("yrpg_tripconfirmentry");
        e.getFieldKeys().add("tripentry");
        e.getFieldKeys().add("istravelers");
        e.getFieldKeys().add("applier");
        e.getFieldKeys().add("yrpg_bgtype");
        e.getFieldKeys().add("yrpg_bgtype.yrpg_platform");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("yrpg_tripall");
        e.getFieldKeys().add("yrpg_trip");
        e.getFieldKeys().add("yrpg_tripconfirmentry.yrpg_user");
        e.getFieldKeys().add("yrpg_tripconfirmentry.yrpg_startdate");
        e.getFieldKeys().add("yrpg_tripconfirmentry.yrpg_enddate");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs ea) {
        super.afterExecuteOperationTransaction(ea);
        // Each bill is processed on its own; a failed call for one bill is logged and the loop
        // moves on to the next.
        DynamicObject[] bills = ea.getDataEntities();
        for (DynamicObject bill : bills) {
            //申请单number
            String billno = bill.getString("billno");
            //成本中心
            DynamicObject yrpgbgtype = bill.getDynamicObject("yrpg_bgtype");
            //成本中心所属平台
            String slptno = yrpgbgtype.getString("yrpg_platform");

            // The confirmation entries are checked against the traveller list below, and they also
            // supply the end dates that are pushed.
            DynamicObjectCollection tripconfirmentrys = bill.getDynamicObjectCollection("yrpg_tripconfirmentry");
            DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
            Boolean istravelers = bill.getBoolean("istravelers");
            List<Long> userlists = new ArrayList<>();
            // When travellers are named, only the first trip entry is read and each traveller's
            // fbasedataid primary key is collected; otherwise the list holds only the applier's
            // id.
            if (istravelers) {
                //如果是其他用户
                DynamicObject tripentry = tripentrys.get(0);
                DynamicObjectCollection travelers = tripentry.getDynamicObjectCollection("travelers");
                for (DynamicObject traveler : travelers) {
                    DynamicObject basedataObj = traveler.getDynamicObject("fbasedataid");
                    long id = (long) basedataObj.getPkValue();
                    userlists.add(id);
                }
            } else {
                //如果是本人
                userlists.add(bill.getDynamicObject("applier").getLong("id"));
            }

            //是否所有的行程都已确认
            Boolean isallconfirm = true;

            //判断行程中的人员与行程确认表的人员是否一样多
            if (tripconfirmentrys.size() == userlists.size()) {
                // Entries are matched to travellers only by count, not by user. With 2 travellers
                // and 2 entries of which one is unconfirmed, the flag ends false; the loop does
                // not stop early, but any single unconfirmed entry clears the flag.
                for (DynamicObject tripconfirmentry : tripconfirmentrys) {
                    if (!tripconfirmentry.getBoolean("yrpg_isconfirm")) {
                        isallconfirm = false;
                    }
                }
            } else {
                // A count mismatch, such as 3 travellers but 2 confirmation entries, counts as not
                // all confirmed.
                isallconfirm = false;
            }
            // The flag is set only in memory here and is saved by the update after the loop, even
            // when the platform is not "A" and nothing is pushed.
            if (isallconfirm) {
                // 勾选所有行程确认字段
                bill.set("yrpg_tripall", true);
                //判断是否是汇联易的行程
                if ("A".equals(slptno)) {
                    // The endpoint comes from the system property yrpg.fi.em.hly.pushenddateurl,
                    // and the body is sent as UTF-8 JSON.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String url = System.getProperty("yrpg.fi.em.hly.pushenddateurl");
                    Map<String, String> header = new HashMap<>();
                    header.put("Content-Type", "application/json;charset=utf-8");
                    //每个人中结束时间最晚的人的时间
                    Date endDate = null;
                    // This keeps the latest end date across all confirmation entries: entries
                    // ending on day 3 and on day 5 yield day 5.
                    for (DynamicObject tripconfirmentry : tripconfirmentrys) {
                        Date endDa = tripconfirmentry.getDate("yrpg_enddate");
                        if (endDate == null) {
                            endDate = endDa;
                        }else {
                            if (endDate.compareTo(endDa) < 0){
                                endDate = endDa;
                            }
                        }
                    }

                    //把传过去的时间改成当天最后一秒
                    Calendar calenda = Calendar.getInstance();
                    // Calendar keeps the date but replaces hour, minute and second, so an end at
                    // 08:30:00 becomes 23:59:59 on the same day in the default time zone.
                    // Milliseconds are not reset, but the formatter does not output them.
                    calenda.setTime(endDate);
                    calenda.set(Calendar.HOUR_OF_DAY, 23); //时
                    calenda.set(Calendar.MINUTE, 59); //分
                    calenda.set(Calendar.SECOND, 59); //秒
                    endDate = calenda.getTime();
                    String enddate = sdf.format(endDate);

                    // The request body carries only two keys: the bill number as businessCode and
                    // the formatted end date.
                    JSONObject paramsLogin = new JSONObject();
                    paramsLogin.put("businessCode", billno);
                    paramsLogin.put("endDate", enddate);

                    String signature = "";
                    // The checked encoding exception is rethrown unchecked, which ends the loop
                    // for the remaining bills and skips the final update.
                    try {
                        signature = SignatureCryptUtil.getSignature();
                    } catch (UnsupportedEncodingException ex) {
                        throw new RuntimeException(ex);
                    }

                    //调用汇联易传行程结束时间
                    String reponseStrLogin = "";
                    // The signature is added as a query parameter, and this full URL is also what
                    // the log records as opdesc.
                    url = url + "?signature=" + signature;
                    // A single log map per bill: status starts as "true" and is overwritten with
                    // "false" on each failure path before saving.
                    Map<String, Object> logMap = new HashMap<>();
                    logMap.put("opname", "推送行程确认日期至汇联易");
                    logMap.put("thirdappname", "汇联易");
                    logMap.put("opdesc", url);
                    logMap.put("request", paramsLogin.toString());
                    logMap.put("status", "true");
                    logMap.put("username", "yy");
                    // A call exception is caught and logged here, so processing continues with an
                    // empty response string rather than stopping the operation.
                    try {
                        reponseStrLogin = HttpClientUtils.postjson(url, header, paramsLogin.toString());
                    } catch (Exception e) {
                        logMap.put("response", "调用汇联易修改申请单结束时间接口失败！" + e.getMessage());
                        logMap.put("status", "false");
                        saveApiLog(logMap);
                    }
                    //解析返回的数据
                    logMap.put("response", reponseStrLogin);
                    // Before parsing, the response field is overwritten with the raw body, so the
                    // log keeps the raw text if parsing fails.
                    if (!StringUtils.isEmpty(reponseStrLogin)) {
                        //判断返回值是否为1000
                        JSONObject responseJSON = null;
                        try {
                            // A body that is not JSON is logged as a failure with its raw text,
                            // and continue moves on to the next bill.
                            responseJSON = JSONObject.parseObject(reponseStrLogin);
                        } catch (Exception e) {
                            //接口返回值不为json格式
                            logMap.put("status", "false");
                            saveApiLog(logMap);
                            continue;
                        }
                        //如果接口返回码为1000
                        if ("1000".equals(responseJSON.getString("returnCode"))) {
                            // Success requires returnCode to equal the string "1000"; any other
                            // code is logged as a failure together with returnMessage.
                            logMap.put("response", "调用汇联易修改申请单结束时间接口成功！");
                            saveApiLog(logMap);
                        } else {
                            logMap.put("status", "false");
                            logMap.put("response", "调用汇联易修改申请单结束时间接口返回异常！错误信息是" + responseJSON.get("returnMessage").toString());
                            saveApiLog(logMap);
                        }

                    } else {
                        // A null or empty response, including the one left by a call exception, is
                        // logged as a failure.
                        logMap.put("status", "false");
                        logMap.put("response", "接口返回值为空");
                        saveApiLog(logMap);
                    }
                }
            }
        }
        // Runs once after all bills, saving yrpg_tripall outside the operation's own transaction.
        SaveServiceHelper.update(bills);
    }

    /**
     * 记录接口日志
     */
    public static long saveApiLog(Map<String, Object> logMap) {
        // Gives the new log object a primary key before saving, so its id can be returned even if
        // the save fails.
        DynamicObject apiLog = BusinessDataServiceHelper.newDynamicObject("openapi_log_data");
        ORM.create().setPrimaryKey(apiLog);
        apiLog.set("opname", logMap.get("opname"));
        apiLog.set("opdesc", logMap.get("opdesc"));
        if (logMap.get("request") != null) {
            // Request and response texts are cut to 2000 characters: a 2500-character response
            // keeps its first 2000. A missing value is stored as an empty string.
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
        // requiresNew commits the log row apart from the caller's transaction. A failed save only
        // marks that inner transaction for rollback and is swallowed.
        try (TXHandle tx = TX.requiresNew()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{apiLog});
            } catch (Exception e) {
                tx.markRollback();
            }
        }
        return apiLog.getLong("id");
    }

}
