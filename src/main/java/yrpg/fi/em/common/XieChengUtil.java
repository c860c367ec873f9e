/*
 * Queries the travel service's order API and condenses one itinerary into spend totals and
 * end-date records. getTicket logs in with a fixed key pair, SearchOrder adds an Auth block
 * holding a fresh ticket to the caller's query and returns ItineraryList, and getXieChengOrderInfo
 * works through the flight and hotel orders of the first itinerary. It sums company-paid amounts
 * into amount for all orders and into amountOk for orders in accepted statuses, and lists who
 * travelled, when each trip ended and whether it was a flight or a hotel.
 */
package yrpg.fi.em.common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.util.HttpClientUtils;

public class XieChengUtil {

    /**
     *@功能描述 获取携程ticket
     */
    public static String getTicket(){
        //携程登录接口
        String loginUrl = System.getProperty("yrpg.fi.em.slxc.url") + "SwitchAPI/Order/Ticket";
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json;charset=utf-8");
        String postString = "{\"appKey\": \"YOUR_APP_KEY\",\"appSecurity\": \"YOUR_APP_SECRET\"}";
        String reponseStrLogin = "";
        String ticket = "";
        try {
            reponseStrLogin = HttpClientUtils.postjson(loginUrl, header, postString, 20000, 40000);
        } catch (Exception e) {
            throw new KDBizException("调用携程商旅接口异常,错误原因:" + e.getMessage());
        }
        JSONObject jsonObject = JSONObject.parseObject(reponseStrLogin);
        Integer errorCode = jsonObject.getJSONObject("Status").getInteger("ErrorCode");
        // Only ErrorCode 0 returns the Ticket; any other code ends in a KDBizException carrying
        // that code.
        if (errorCode == 0) {
            ticket = jsonObject.getString("Ticket");
        } else {
            throw new KDBizException("调用携程商旅接口异常,错误代码:" + String.valueOf(errorCode));
        }
        return ticket;
    }

    /**
     *@功能描述 携程订单查询
     */
    public static JSONArray SearchOrder(JSONObject jsonBody) {
        // jsonBody is changed in place: an Auth object with the fixed AppKey and a new ticket is
        // added before the whole body is posted to switchapi/Order/SearchOrder.
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json;charset=utf-8");

        //封装入参
        JSONObject auth =new JSONObject();
        auth.put("AppKey", "YOUR_APP_KEY");
        // getTicket runs on every search, so each search costs a login call plus the query call,
        // and a login failure aborts the search.
        auth.put("Ticket", getTicket());
        jsonBody.put("Auth",auth);

        String loginUrl = System.getProperty("yrpg.fi.em.slxc.url") + "switchapi/Order/SearchOrder";
        String result = "";
        try {
            result = HttpClientUtils.postjson(loginUrl, header, jsonBody.toJSONString(), 20000, 40000);
        } catch (Exception e) {
            throw new KDBizException("调用携程商旅接口异常");
        }
        JSONObject resultJson = JSONObject.parseObject(result);
        Integer errorCode = resultJson.getJSONObject("Status").getInteger("ErrorCode");
        if (errorCode == 0) {
            return resultJson.getJSONArray("ItineraryList");
        } else {
            // The error text carries both Status.ErrorCode and Status.Message from the reply.
            throw new KDBizException("调用携程商旅接口异常,错误代码:" + String.valueOf(errorCode) + ",错误内容：" + resultJson.getJSONObject("Status").getString("Message"));
        }
    }

    /**
     *@功能描述 查询专票订单信息
     *  @param jsonObject：查询条件
     */
    public static JSONObject getXieChengOrderInfo(JSONObject jsonObject) throws ParseException {
        //返回值
        JSONObject result = new JSONObject();
        //订单结束时间列表
        List<JSONObject> orderEndTimeList =new ArrayList<>();
        //携程查询订单信息
        JSONArray orderResult =SearchOrder(jsonObject);
        //订单数据
        JSONObject order = orderResult.getJSONObject(0);
        //已使用的金额
        Double amount=0.0;
        //可使用的金额
        Double amountOk=0.0;

        //定义简单日期工具
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        //查询机票信息
        JSONArray flightOrderInfoList = order.getJSONArray("FlightOrderInfoList");

        // Only the first itinerary of ItineraryList is read. For each flight order, fee lines with
        // PayType ACCNT add TransactionAmount to amount, and to amountOk as well when the order's
        // OrderStatusCode is S.
        if (flightOrderInfoList!=null){
            for (int i =0;i<flightOrderInfoList.size();i++){
                //订单状态
                String  orderStatusCode =flightOrderInfoList.getJSONObject(i).getJSONObject("BasicInfo").getString("OrderStatusCode");

                //计算机票费用
                JSONArray feeDetailList =flightOrderInfoList.getJSONObject(i).getJSONArray("FlightOrderFeeDetailList");
                if (feeDetailList!=null){
                    for (int n=0; n<feeDetailList.size();n++){
                        // Example: ACCNT lines of 500 and 30 on an order with status S add 530 to
                        // both totals; under any other status only amount grows by 530, and
                        // non-ACCNT lines are skipped.
                        if ("ACCNT".equals(feeDetailList.getJSONObject(n).getString("PayType"))){
                            //总计金额
                            amount= amount+feeDetailList.getJSONObject(n).getDouble("TransactionAmount");
                            //可使用的金额
                            if ("S".equals(orderStatusCode)){
                                amountOk=amountOk+feeDetailList.getJSONObject(n).getDouble("TransactionAmount");
                            }
                        }
                    }
                }

                //获取使用单所在订单时间
                JSONArray tripRecordInfoList =flightOrderInfoList.getJSONObject(i).getJSONArray("TripRecordInfoList");
                if (tripRecordInfoList!=null) {
                    // Only segments with RecordStatus S and ValidFlag true are kept, one end-time
                    // record each, so a two-leg order can give two records.
                    for (int n = 0; n < tripRecordInfoList.size(); n++) {
                        //筛选正常的行程明细
                        if ("S".equals(tripRecordInfoList.getJSONObject(n).getString("RecordStatus"))&&tripRecordInfoList.getJSONObject(n).getBoolean("ValidFlag")){
                            //机票使用信息
                            JSONObject flightOrder =new JSONObject();
                            flightOrder.put("userId",flightOrderInfoList.getJSONObject(i).getJSONObject("BasicInfo").getString("EmployeeID"));
                            flightOrder.put("userName",flightOrderInfoList.getJSONObject(i).getJSONObject("BasicInfo").getString("PreEmployName"));
                            // parseObject reads just the yyyy-MM-dd prefix and ignores trailing
                            // time text, so endTime keeps the date only; text not matching the
                            // pattern throws ParseException out of this method.
                            flightOrder.put("endTime",sdf.format(sdf.parseObject(tripRecordInfoList.getJSONObject(n).getString("ArrivalTime"))));//抵达时间作为结束时间
                            flightOrder.put("orderType","flight");
                            orderEndTimeList.add(flightOrder);
                        }
                    }
                }

            }
        }
        //查询酒店信息
        JSONArray hotelOrderInfoList =order.getJSONArray("HotelOrderInfoList");
        if (hotelOrderInfoList!=null){
            for (int i =0;i<hotelOrderInfoList.size();i++){
                //订单状态
                String orderDetailStatus =hotelOrderInfoList.getJSONObject(i).getString("OrderDetailStatus");
                //计算酒店费用
                Double customPayAmount =hotelOrderInfoList.getJSONObject(i).getDouble("CustomPayAmount");
                Double afterServiceFee =hotelOrderInfoList.getJSONObject(i).getDouble("AfterServiceFee");
                // Every hotel order adds CustomPayAmount plus AfterServiceFee to amount regardless
                // of status, e.g. 300 and 20 add 320.
                amount= amount+(customPayAmount+afterServiceFee);
                // Only Dealed, Paid or Confirmed orders count toward amountOk and yield an
                // end-time record.
                if ("Dealed".equals(orderDetailStatus)||"Paid".equals(orderDetailStatus)||"Confirmed".equals(orderDetailStatus)){
                    amountOk= amountOk+(customPayAmount+afterServiceFee);
                    //酒店使用信息
                    JSONObject hotelOrder =new JSONObject();
                    hotelOrder.put("userId",hotelOrderInfoList.getJSONObject(i).getString("PreEmployeeID"));
                    hotelOrder.put("userName",hotelOrderInfoList.getJSONObject(i).getString("PreEmployeeName"));
                    // EndTime is cut to its date part the same way as flight arrival times.
                    hotelOrder.put("endTime",sdf.format(sdf.parseObject(hotelOrderInfoList.getJSONObject(i).getString("EndTime"))));  //获取离店日期
                    hotelOrder.put("orderType","hotel");
                    orderEndTimeList.add(hotelOrder);
                }
                //酒店退款信息
                JSONArray refundInfo =hotelOrderInfoList.getJSONObject(i).getJSONArray("RefundInfo");
                if (refundInfo!=null){
                    for (int n=0;n<refundInfo.size();n++){
                        JSONArray refundFee =refundInfo.getJSONObject(n).getJSONArray("RefundPaymentList");
                        for (int k =0;k<refundFee.size();k++){
                            // Only CorpAccount refunds reduce the totals: amount always, amountOk
                            // under the same three statuses; e.g. a Paid order of 320 with a 100
                            // CorpAccount refund nets 220 in both.
                            if ("CorpAccount".equals(refundFee.getJSONObject(k).getString("RefundChannel"))){
                                amount=amount-refundFee.getJSONObject(k).getDouble("Amount");
                                if ("Dealed".equals(orderDetailStatus)||"Paid".equals(orderDetailStatus)||"Confirmed".equals(orderDetailStatus)){
                                    amountOk=amountOk-refundFee.getJSONObject(k).getDouble("Amount");
                                }
                            }
                        }
                    }
                }
            }
        }
        // amount and amountOk are stored as Double, and orderEndTimeList keeps flight records
        // before hotel records, each in input order.
        result.put("orderEndTimeList",orderEndTimeList);
        result.put("amount",amount);
        result.put("amountOk",amountOk);
        return result;
    }
}
