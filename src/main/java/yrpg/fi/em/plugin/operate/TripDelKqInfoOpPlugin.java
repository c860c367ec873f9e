/*
 * For each bill in status E, this builds a JSON body with the trip's dates and its travelers'
 * numbers and posts it to the attendance endpoint taken from the yrpg.fi.em.Att.url system
 * property. It then saves a call log through APILogSave. Any failure, including while building the
 * log, stops the operation with a KDBizException. Bills in other statuses, and bills with no trip
 * entries, send nothing.
 */
package yrpg.fi.em.plugin.operate;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.util.HttpClientUtils;
import kd.sdk.plugin.Plugin;

import yrpg.fi.em.plugin.api.util.APILogSave;

/**
 * 出差申请单废弃插件，调用考勤接口清除出差考勤记录
 */
public class TripDelKqInfoOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    /**
     * One map is shared by all bills in a call, and each bill overwrites the same keys before its
     * log is saved.
     */
    private Map<String, Object> map = new HashMap<>();

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        for (DynamicObject dataEntity : e.getDataEntities()) {
            if ("E".equals(dataEntity.getString("billstatus"))) {
                //已废弃单据才执行以下代码
                JSONObject jsonObject = new JSONObject();
                DynamicObjectCollection tripentryBills = dataEntity.getDynamicObjectCollection("tripentry");
                if (tripentryBills.size() > 0) {
                    // Dates are formatted as yyyy-MM-dd. The start comes from the first trip entry
                    // and the end from the last one, in collection order.
                    jsonObject.put("startDate", sdf.format(tripentryBills.get(0).getDate("startdate")));
                    jsonObject.put("endDate", sdf.format(tripentryBills.get(tripentryBills.size() - 1).getDate("enddate")));
                    List<String> userIds = new ArrayList<>();
                    // Travelers are read only from the first trip entry, and their base data
                    // numbers form userIds.
                    DynamicObjectCollection travelers = tripentryBills.get(0).getDynamicObjectCollection("travelers");
                    for (DynamicObject traveler : travelers) {
                        DynamicObject basedataObj = traveler.getDynamicObject("fbasedataid");
                        String number = basedataObj.getString("number");
                        userIds.add(number);
                    }
                    jsonObject.put("userIds", userIds);
                    //调用考勤接口删除考勤记录
                    try {
                        Map<String, String> header = new HashMap<>();
                        header.put("Content-Type", "application/json;charset=utf-8");
                        String url = System.getProperty("yrpg.fi.em.Att.url");
                        //最后一段为环境参数
                        jsonObject.put("env", url.substring(url.lastIndexOf("?") + 1));
                        String reponseStrLogin = HttpClientUtils.postjson(url.substring(0, url.lastIndexOf("?")) + "/cc/delKqInfoFromTrip", header, jsonObject.toJSONString(), 10000, 20000);
                        System.out.println(reponseStrLogin);
                        map.put("opname", "出差申请单废弃后后删除考勤记录");
                        map.put("opdesc", url.substring(0, url.lastIndexOf("?")) + "/cc/delKqInfoFromTrip");
                        map.put("request", jsonObject.toJSONString());
                        map.put("response", reponseStrLogin);
                        map.put("username", dataEntity.getDynamicObject("creator").getString("name")+"("+
                                dataEntity.getDynamicObject("creator").getString("number")+")");// 单据的创建人
                        map.put("thirdappname", "KQ");
                        JSONObject jsonResult = JSONObject.parseObject(reponseStrLogin);
                        // The log records success only when the response's code field is 0.
                        map.put("status", jsonResult.getIntValue("code") == 0);
                        APILogSave.saveApiLog(map);
                    } catch (Exception exc) {
                        // The rethrow stops the operation, and its message carries the original
                        // cause text.
                        throw new KDBizException("调用考勤接口异常,错误原因:" + exc.getMessage());
                    }

                }
            }
        }
    }
}
