/*
 * Checks travel orders against their trip request before the order JSON is returned, and fills
 * missing cost centers and hotel extension fields afterwards. When no reqnum is passed, process
 * searches the supplier for the order and then for its whole journey. It totals the
 * company-account amounts of the live flight, hotel and train orders and compares that total with
 * the amount on the matching er_tripreqbill. The supplier audit service is then told to approve or
 * reject, and a rejection also throws. Every path that does not throw ends in processNew, which
 * returns caller-supplied JSON, checks a signed notification before searching, or runs a plain
 * search. Each search writes its request, response and status into the inherited tripSyncLogParam.
 */
package yrpg.fi.em.plugin.other;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.HotelOrderModel;
import kd.fi.er.business.trip.model.MealOrderModel;
import kd.fi.er.business.trip.model.PlaneOrderModel;
import kd.fi.er.business.trip.model.TrainOrderModel;
import kd.fi.er.business.trip.model.VehicleOrderModel;
import kd.fi.er.business.trip.supplier.ctrip.invoke.CTripOrderInvoke;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import kd.fi.er.business.trip.util.TripCommonUtil;

import org.apache.commons.codec.digest.DigestUtils;

import yrpg.fi.em.business.trip.v2.server.htrip.GetTicketTask;

/**
 * Overrides process and several hooks of CTripOrderInvoke; every handle* override calls its
 * superclass method first and then adds its own work.
 */
public class EmpowerAmountPlugin extends CTripOrderInvoke {
    private static final Log logger = LogFactory.getLog(EmpowerAmountPlugin.class);

    @Override
    protected JSONObject process(Map params) {
        // Running total of company-account amounts across all live orders of the journey; flight
        // refund lines are subtracted.
        BigDecimal nowOrderAmount = BigDecimal.ZERO;//当前订单总金额
        // Request bill number read from the orders; each order visited overwrites it, so the last
        // order seen picks the bill that is loaded.
        String oabillnum = "";//OA申请单号
        String orderType= "";
        String orderID = "";

        String reqnum = "";
        JSONObject orderInfo = null;

        // A non-empty reqnum skips the whole authorization check and goes straight to processNew
        // at the end.
        reqnum = (String) params.get("reqnum");
        if (reqnum == null || "".equals(reqnum)) {
            //如果获取不到reqnum就是机票或者酒店或者火车票
            orderID = (String) params.get("orderId");
            if (orderID == null || "".equals(orderID)) {
                orderID = (String) params.get("ordernum");
            }

            // When the order carries a journey id, this returns the journey-level search result,
            // so the loop below totals every order of that request and not just this one. Together
            // with orderTypeInfo, this makes three supplier searches before any audit call.
            orderInfo = retrunOrderInfo(orderID);
            orderType = orderTypeInfo(orderID);

            // retrunOrderInfo already throws when the first search fails, but its follow-up
            // journey search can still return null and land here.
            if (orderInfo == null) {
                throw new KDBizException("调用携程订单查询接口异常，请联系管理员！");
            } else {
                logger.info("携程reqnum：" + reqnum);
                JSONArray orderDataArray = orderInfo.getJSONArray("ItineraryList");
                logger.info("携程orderDataArray：" + orderDataArray);
                // An empty itinerary list skips the check entirely and falls through to
                // processNew.
                if (orderDataArray == null || orderDataArray.size() < 1) {
                } else {
                    //信息整理
                    for (int i = 0; i < orderDataArray.size(); i++) {
                        JSONObject orderData = orderDataArray.getJSONObject(i);
                        JSONArray fightArray = orderData.getJSONArray("FlightOrderInfoList");
                        if (fightArray != null && fightArray.size() > 0) {
                            for (int j = 0; j < fightArray.size(); j++) {
                                JSONObject planeJsonObject = fightArray.getJSONObject(j);
                                JSONObject basicInfoObject = planeJsonObject.getJSONObject("BasicInfo");
                                JSONArray paymentItemList = basicInfoObject.getJSONArray("PaymentItemList");
                                JSONArray flightOrderFeeDetailList = planeJsonObject.getJSONArray("FlightOrderFeeDetailList");
                                oabillnum = basicInfoObject.getString("JourneyID");
                                String orderStatus = basicInfoObject.getString("OrderStatus");
                                // Cancelled flight orders add nothing; fee details, when present,
                                // are used instead of the payment item list.
                                if (!"已取消".equals(orderStatus)) {
                                    if (flightOrderFeeDetailList != null && flightOrderFeeDetailList.size() > 0) {
                                        for (int k = 0; k < flightOrderFeeDetailList.size(); k++) {
                                            String transactionType = flightOrderFeeDetailList.getJSONObject(k).getString("TransactionType");
                                            String payType = flightOrderFeeDetailList.getJSONObject(k).getString("PayType");
                                            BigDecimal transactionAmount =  flightOrderFeeDetailList.getJSONObject(k).getBigDecimal("TransactionAmount");
                                            transactionAmount = transactionAmount.abs();
                                            // Only ACCNT fee lines count. D adds and R subtracts
                                            // the absolute amount, so D 800 with R -200 gives 800
                                            // - 200 = 600 whatever sign the refund line carries.
                                            if("ACCNT".equals(payType)){
                                                if("D".equals(transactionType)){
                                                    nowOrderAmount =  nowOrderAmount.add(transactionAmount);
                                                }else if("R".equals(transactionType)){
                                                    nowOrderAmount =  nowOrderAmount.subtract(transactionAmount);
                                                }
                                            }
                                        }
                                    } else if (paymentItemList != null && paymentItemList.size() > 0) {
                                        for (int g = 0; g < paymentItemList.size(); g++) {
                                            String payType = paymentItemList.getJSONObject(g).getString("PayType");
                                            if ("ACCNT".equals(payType)) {
                                                nowOrderAmount = nowOrderAmount.add(paymentItemList.getJSONObject(g).getBigDecimal("PayAmount"));
                                            }
                                        }
                                    }
                                }

                            }
                        }

                        JSONArray hotelArray = orderData.getJSONArray("HotelOrderInfoList");
                        if (hotelArray != null && hotelArray.size() > 0) {
                            for (int j = 0; j < hotelArray.size(); j++) {
                                JSONObject hotelJsonObject = hotelArray.getJSONObject(j);
                                String orderStatus = hotelJsonObject.getString("OrderDetailStatusName");
                                oabillnum = hotelJsonObject.getString("JourneyNo");
                                // A hotel counts unless it is cancelled or not submitted; every
                                // ACCNT prepay item adds its Amount.
                                if (!"已取消".equals(orderStatus) && !"未提交".equals(orderStatus)) {
                                    JSONObject paymentInfo = hotelJsonObject.getJSONObject("PaymentInfo");
                                    JSONArray paymentItemLists = paymentInfo.getJSONArray("PaymentItemList");
                                    for (int k = 0; k < paymentItemLists.size(); k++) {
                                        String prePayType = paymentItemLists.getJSONObject(k).getString("PrePayType");
                                        String paymentStatus = paymentItemLists.getJSONObject(k).getString("PaymentStatus");
                                        if ("ACCNT".equals(prePayType)) {
                                            BigDecimal hotalAmount = paymentItemLists.getJSONObject(k).getBigDecimal("Amount");
                                            nowOrderAmount = nowOrderAmount.add(hotalAmount);
                                        }
                                    }
                                }
                            }
                        }

                        JSONArray trainArray = orderData.getJSONArray("TrainOrderInfoList");
                        if (trainArray != null && trainArray.size() > 0) {
                            for (int j = 0; j < trainArray.size(); j++) {
                                JSONObject trainJsonObject = trainArray.getJSONObject(j);
                                JSONObject basicInfoObject = trainJsonObject.getJSONObject("BasicInfo");
                                JSONObject corpOrderInfo = trainJsonObject.getJSONObject("CorpOrderInfo");
                                oabillnum = corpOrderInfo.getString("JourneyID");
                                String neworderID = basicInfoObject.getString("OrderID");
                                String orderStatus = basicInfoObject.getString("NewOrderStatusName");
                                String refundTicketStatus = basicInfoObject.getString("RefundTicketStatus");
                                // Train orders that are cancelled, failed payment, refused
                                // authorization or failed ticketing are left out.
                                if (!"已取消".equals(orderStatus) && !"支付失败".equals(orderStatus) && !"授权拒绝".equals(orderStatus) && !"出票失败".equals(orderStatus)) {
                                    // The order being authorized is totaled from PaymentInfoList;
                                    // other train orders of the same journey are totaled from
                                    // OrderPaymentList.
                                    if (orderID.equals(neworderID)) {
                                        JSONArray paymentInfoList = trainJsonObject.getJSONArray("PaymentInfoList");
                                        for (int k = 0; k < paymentInfoList.size(); k++) {
                                            String payWayID = paymentInfoList.getJSONObject(k).getString("PayWayID");
                                            // A missing PaymentStatus is treated as 1, so only an
                                            // explicit 0 keeps the payment out of the total.
                                            int paymentStatus =  paymentInfoList.getJSONObject(k).get("PaymentStatus")== null?1:paymentInfoList.getJSONObject(k).getInteger("PaymentStatus");
                                            BigDecimal amount = paymentInfoList.getJSONObject(k).getBigDecimal("Amount");
                                            // This list is matched on the pay way code ACCT,
                                            // unlike the ACCNT code used in the other lists.
                                            if ("ACCT".equals(payWayID) && 0 != paymentStatus) {
                                                nowOrderAmount = nowOrderAmount.add(amount);
                                            }

                                        }
                                    } else {
                                        JSONArray orderPaymentList = trainJsonObject.getJSONArray("OrderPaymentList");
                                        for (int k = 0; k < orderPaymentList.size(); k++) {
                                            String paymentType = orderPaymentList.getJSONObject(k).getString("PaymentType");
                                            String feeCode = orderPaymentList.getJSONObject(k).getString("FeeCode");
                                            if ("ACCNT".equals(paymentType)) {
                                                BigDecimal feeAmount = orderPaymentList.getJSONObject(k).getBigDecimal("FeeAmount");
                                                // Only the DealAmount fee code of an ACCNT payment
                                                // counts, so other fee codes on the same order add
                                                // nothing.
                                                if ("DealAmount".equals(feeCode)) {
                                                    nowOrderAmount = nowOrderAmount.add(feeAmount);
                                                }
                                            }
                                        }

                                    }
                                }

                            }
                        }
                    }

                    // Without a request bill number there is nothing to compare against, so the
                    // order data is fetched unchecked.
                    if (oabillnum == null || oabillnum.equals("")) {
                        return processNew(params);
                    }

                    // Loads the bill's total amount and the platform flag of its budget type. When
                    // no bill matches, no audit call is made and the order proceeds.
                    DynamicObject tripbill = BusinessDataServiceHelper.loadSingle("er_tripreqbill",
                            "yrpg_bgtype.yrpg_platform,billno,amount",
                            new QFilter[]{new QFilter("billno", "=", oabillnum)});
                    if (tripbill != null) {
                        BigDecimal tripAmount = tripbill.getBigDecimal("amount");//申请单总金额
                        BigDecimal addAmount = nowOrderAmount;//订单总金额
                        // Rejects when the order total exceeds the bill amount or the budget type
                        // platform is anything but B. For example, bill 1000 and total 1200 gives
                        // compareTo -1 and a rejection, while a total of 1000 gives 0 and
                        // approval.
                        if (tripAmount.compareTo(addAmount) < 0 || !"B".equals(tripbill.getString("yrpg_bgtype.yrpg_platform"))) {
                            //驳回订单
                            String auditDesc = "订单总金额超过申请金额,授权不通过！";
                            // The supplier receives F before the exception stops processing, so
                            // the rejection is sent even though no order data is returned.
                            JSONObject specialauditService = auditService(orderType, orderID, "F", auditDesc);
                            throw new KDBizException("订单金额超过申请金额,授权不通过！");
                        } else {
                            //审批通过
                            JSONObject specialauditService = auditService(orderType, orderID, "T", "");
                        }
                    }
                }
            }
        }

        return processNew(params);
    }

    /**
     * Sends the approve (T) or reject (F) decision for one order to the audit endpoint and returns
     * the Status object of the reply. A transport failure or an unaccepted error code becomes a
     * KDBizException.
     */
    private JSONObject auditService(String orderType, String orderId, String auditType, String auditDesc) throws TripException{
        // Each call logs in again, and the ticket goes into the Auth block of the body.
        String ticket = GetTicketTask.login();

        // The base address comes from the yrpg.fi.em.slxc.url system property, with the audit path
        // appended.
        String auditUrl = System.getProperty("yrpg.fi.em.slxc.url") + "corpservice/AuditService/Audit";
        // Bill form ids map to supplier order type codes: plane 1, hotel 2, train 3. Any other
        // value, including the empty string orderTypeInfo returns when no order is found, is sent
        // unchanged.
        if (orderType.equals("er_hotelbill")){
            orderType = "2";
        }else if (orderType.equals("er_planebill")){
            orderType = "1";
        }else if (orderType.equals("er_trainbill")){
            orderType = "3";
        }
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json;charset=utf-8");
        // The signature is the MD5 of order id, type code and audit type followed by the MD5 of
        // the app secret, all in lowercase hex.
        String mdAppSecurity = getMD5Hash("YOUR_APP_SECRET");
        String signature = orderId + orderType + auditType + mdAppSecurity;
        String mdSignature = getMD5Hash(signature);
        // RebookId is always sent empty and Language is always zh-CN.
        String postString = "{\"OrderId\":\"" + orderId + "\",\"RebookId\":\"\",\"OrderType\":\"" + orderType + "\",\"AuditType\":\"" + auditType + "\",\"AuditDesc\":\""
                + auditDesc + "\",\"Signature\":\"" + mdSignature + "\",\"Language\":\"zh-CN\",\"Auth\":{\"AppKey\":\"YOUR_APP_KEY\",\"Ticket\":\"" + ticket + "\"}}";
        String reponseStrLogin = "";
        JSONObject success = null;
        try {
            // The timeout arguments 20000 and 40000 are passed straight to the HTTP helper; any
            // exception it raises is rewrapped with its message.
            reponseStrLogin= HttpClientUtils.postjson(auditUrl, header, postString, 20000, 40000);
        } catch (Exception e) {
            throw new KDBizException("调用携程商旅接口异常,错误原因:" + e.getMessage());
        }
        JSONObject jsonObject =  JSONObject.parseObject(reponseStrLogin);
        Integer errorCode =  jsonObject.getJSONObject("Status").getInteger("ErrorCode");
        // Zero and the three listed codes all count as accepted and return the Status object; any
        // other code throws.
        if (errorCode != 0 && errorCode != 15401413 && errorCode != 15401414 && errorCode != 15401408) {
            throw new KDBizException("调用携程商旅接口异常,错误代码:" + errorCode);
        } else {
            success =  jsonObject.getJSONObject("Status");
        }
        return success;
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the string's bytes in the default charset, or
     * null if the JVM offers no MD5 algorithm.
     */
    public String getMD5Hash(String source) {
        StringBuilder sb = new StringBuilder();

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(source.getBytes());
            for (byte b : md5.digest()) {
                // %02x writes each byte as two digits with a leading zero where needed, and a
                // negative byte as its unsigned value; for example 10 gives 0a and -1 gives ff.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
    }

    /*根据我方存DB的ordernum得到携程ordernum和请求单单号*/
    private JSONObject retrunOrderInfo(String orderID) {
        // Searches by order id, then takes the journey id of the last flight, hotel or train order
        // found. If that id is non-empty, the search is repeated by journey so the caller sees
        // every order of the request; otherwise the order-level result is returned. A failed first
        // search throws.
        JSONObject orderInfo = searchOrder(orderID);
        String oabillnum = "";
        if (orderInfo == null) {
            throw new KDBizException("调用携程订单查询接口异常，请联系管理员！");
        } else {
            JSONArray orderDataArray = orderInfo.getJSONArray("ItineraryList");
            if (orderDataArray == null || orderDataArray.size() < 1) {
            } else {
                //信息整理
                for (int i = 0; i < orderDataArray.size(); i++) {
                    JSONObject orderData = orderDataArray.getJSONObject(i);
                    JSONArray fightArray = orderData.getJSONArray("FlightOrderInfoList");
                    if (fightArray != null && fightArray.size() > 0) {
                        for (int j = 0; j < fightArray.size(); j++) {
                            JSONObject planeJsonObject = fightArray.getJSONObject(j);
                            JSONObject basicInfoObject = planeJsonObject.getJSONObject("BasicInfo");
                            oabillnum = basicInfoObject.getString("JourneyID");
                            orderID = basicInfoObject.getString("OrderID");
                        }
                    }

                    JSONArray hotelArray = orderData.getJSONArray("HotelOrderInfoList");
                    if (hotelArray != null && hotelArray.size() > 0) {
                        for (int j = 0; j < hotelArray.size(); j++) {
                            JSONObject hotelJsonObject = hotelArray.getJSONObject(j);
                            orderID = hotelJsonObject.getString("OrderID");
                            String orderStatus = hotelJsonObject.getString("OrderDetailStatusName");
                            oabillnum = hotelJsonObject.getString("JourneyNo");
                        }

                    }

                    JSONArray trainArray = orderData.getJSONArray("TrainOrderInfoList");
                    if (trainArray != null && trainArray.size() > 0) {
                        for (int j = 0; j < trainArray.size(); j++) {
                            JSONObject trainJsonObject = trainArray.getJSONObject(j);
                            JSONObject basicInfoObject = trainJsonObject.getJSONObject("BasicInfo");
                            JSONObject corpOrderInfo = trainJsonObject.getJSONObject("CorpOrderInfo");
                            oabillnum = corpOrderInfo.getString("JourneyID");
                            orderID = basicInfoObject.getString("OrderID");
                        }

                    }

                }
                // A missing or empty journey id keeps the order-level result.
                if (oabillnum == null || oabillnum.equals("")) {
                } else {
                    orderInfo = searchOrderByReq(oabillnum);
                }
            }
        }
        return orderInfo;
    }

    /*根据我方存DB的ordernum查询订单类型*/
    private String orderTypeInfo(String orderID) {
        // Runs its own order search and reports the form id of the product type found. When
        // several lists are filled, the later assignment wins: train over hotel over plane, and a
        // later itinerary entry over an earlier one. With no orders, the result is the empty
        // string.
        JSONObject orderInfo = searchOrder(orderID);
        String orderType= "";
        if (orderInfo == null) {
            throw new KDBizException("调用携程订单查询接口异常，请联系管理员！");
        } else {
            JSONArray orderDataArray = orderInfo.getJSONArray("ItineraryList");
            if (orderDataArray == null || orderDataArray.size() < 1) {
            } else {
                //信息整理
                for (int i = 0; i < orderDataArray.size(); i++) {
                    JSONObject orderData = orderDataArray.getJSONObject(i);
                    JSONArray fightArray = orderData.getJSONArray("FlightOrderInfoList");
                    if (fightArray != null && fightArray.size() > 0) {
                        for (int j = 0; j < fightArray.size(); j++) {
                            orderType= "er_planebill";
                        }
                    }

                    JSONArray hotelArray = orderData.getJSONArray("HotelOrderInfoList");
                    if (hotelArray != null && hotelArray.size() > 0) {
                        for (int j = 0; j < hotelArray.size(); j++) {
                            orderType= "er_hotelbill";
                        }

                    }

                    JSONArray trainArray = orderData.getJSONArray("TrainOrderInfoList");
                    if (trainArray != null && trainArray.size() > 0) {
                        for (int j = 0; j < trainArray.size(); j++) {
                            orderType= "er_trainbill";
                        }

                    }

                }
            }
        }

        return orderType;

    }

    /**
     * Searches the supplier by a single order id through the shared map-based search.
     */
    private JSONObject searchOrder(String orderNum) {
        Map<String, Object> params = new HashMap<>();
        params.put("ordernum", orderNum);
        return searchOrder(params);
    }

    /**
     * Searches by journey number; the map-based search skips an empty value.
     */
    private JSONObject searchOrderByReq(String reqNum) {
        Map<String, Object> params = new HashMap<>();
        params.put("reqnum", reqNum);
        return searchOrder(params);
    }

    /**
     * Builds the search body from whichever keys are present: ordernum, a beginDate/endDate pair,
     * reqnum and type, plus the Auth block. Each later key also overwrites the bill id and number
     * recorded in tripSyncLogParam, so reqnum wins over a date range, which wins over ordernum.
     */
    private JSONObject searchOrder(Map<String, Object> params) {
        JSONObject postJson = new JSONObject();
        if (null != params.get("ordernum")) {
            postJson.put("OrderID", params.get("ordernum"));
            tripSyncLogParam.setBillid(params.get("ordernum").toString());
            tripSyncLogParam.setBillno(params.get("ordernum").toString());
        }
        if (null != params.get("beginDate") && null != params.get("endDate")) {
            // Dates arrive as strings in the java.util.Date toString pattern, are parsed with the
            // US locale and are reformatted as yyyy-MM-dd; only the start date is recorded as bill
            // id and number.
            String result = TripCommonUtil.date2TimeStamp(TripCommonUtil.strToDate(String.valueOf(params.get("beginDate")),
                    "EEE MMM dd HH:mm:ss zzz yyyy",
                    Locale.US),
                    "yyyy-MM-dd");
            String dateToStr = TripCommonUtil.date2TimeStamp(TripCommonUtil.strToDate(String.valueOf(params.get("endDate")),
                    "EEE MMM dd HH:mm:ss zzz yyyy",
                    Locale.US),
                    "yyyy-MM-dd");
            postJson.put("DateFrom", result);
            postJson.put("DateTo", dateToStr);
            tripSyncLogParam.setBillid(result);
            tripSyncLogParam.setBillno(result);
        }
        if (null != params.get("reqnum") && !(params.get("reqnum").toString()).isEmpty()) {
            postJson.put("JourneyNo", params.get("reqnum"));
            tripSyncLogParam.setBillid(params.get("reqnum").toString());
            tripSyncLogParam.setBillno(params.get("reqnum").toString());
        }
        if (null != params.get("type") && !(params.get("type").toString()).isEmpty()) {
            postJson.put("SearchType", params.get("type"));
        }
        postJson.put("Auth", CorpSync.getAuthentification());

        logger.info("商旅集成,携程订单,入参:" + postJson.toJSONString());
        tripSyncLogParam.setRequestdata(postJson);
        tripSyncLogParam.setRequesturl("https://ct.ctrip.com/switchapi/Order/SearchOrder");
        String result = HttpServiceHelper.PostData("https://ct.ctrip.com/switchapi/Order/SearchOrder", postJson.toJSONString());

        // The response is recorded with status B first. Only a parsed reply whose Status.Success
        // is true switches it to A and is returned; every other outcome returns null.
        tripSyncLogParam.setResponsedata(result);
        tripSyncLogParam.setStatus("B");
        JSONObject backJson = JSONObject.parseObject(result);
        logger.info("商旅集成,携程订单,返回结果:" + backJson);
        if (backJson == null || backJson.getJSONObject("Status") == null) {
            return null;
        }
        JSONObject statusJson = backJson.getJSONObject("Status");
        Boolean sucess = (Boolean) statusJson.get("Success");
        if (sucess) {
            tripSyncLogParam.setStatus("A");
            return backJson;
        }
        return null;
    }

    /**
     * Chooses how the order JSON is obtained: caller-supplied data, a signed segment notification,
     * a signed order-status notification, or a plain search built from params. process reaches
     * this method on every path that does not throw.
     */
    protected JSONObject processNew(Map params) {
        String data = (String) params.get("jsondata");
        // A jsondata value without a jsontest key is taken as the finished result and returned
        // without any supplier call.
        if (data != null && !JSONObject.parseObject(data).containsKey("jsontest")) {
            return JSONObject.parseObject(data);
        }
        // With jsontest, the notification fields are copied from the JSON into params, so the
        // branches below handle it like a real notification.
        if (params.containsKey("jsondata")) {
            String orderStatus = (String) params.get("jsondata");
            JSONObject jsonObject = JSONObject.parseObject(orderStatus);
            if (jsonObject.containsKey("jsontest")) {
                params.put("orderStatus", jsonObject.get("orderStatus"));
                params.put("corpId", jsonObject.get("corpId"));
                params.put("productType", jsonObject.get("productType"));
                params.put("sign", jsonObject.get("sign"));
                params.put("orderId", jsonObject.get("orderId"));
                params.put("segments", jsonObject.get("segments"));
                params.put("ticketNo", jsonObject.get("ticketNo"));
            }
        }
        // A segments value marks the per-segment notification. The ten-second sleep runs on the
        // calling thread, and an interrupt is only logged.
        if (null != params.get("segments")) {
            //回调
            try {
                // 等待10秒后再查询订单
                Thread.sleep(10000l);
            } catch (InterruptedException | KDBizException e) {
                logger.info("");
            }

            // In this branch the local named orderStatus holds corpId and the one named
            // productType holds ticketNo; they enter the signature map under those keys.
            String orderId=(String) params.get("orderId");
            String orderStatus=(String) params.get("corpId");
            String segments=(String) params.get("segments");
            String productType=(String) params.get("ticketNo");
            String sign=(String) params.get("sign");
            // The signing secret here is reservedfield3 of the supplier service settings; the
            // order-status branch below uses reservedfield1.
            Map corpMap = TripCommonUtil.getTripServiceInfo(supplier());
            String secret = (String) corpMap.get("reservedfield3");
            try {
                HashMap hashMap = new HashMap();
                hashMap.put("secret",secret);
                hashMap.put("corpId",orderStatus);
                hashMap.put("segments",segments);
                hashMap.put("orderId",orderId);
                hashMap.put("ticketNo",productType);
                // The logged copy has the secret removed, so that log line carries only the other
                // four values.
                HashMap logMap = new HashMap(hashMap);
                logMap.remove("secret");
                logger.info("商旅集成,携程订单,生成签名,入参:" + JSON.toJSONString(logMap));
                String sign1 = getSign(hashMap);
                // A signature mismatch returns an empty object, so no search is made.
                if (!sign1.equals(sign)) {
                    logger.info("商旅集成,携程订单,校验签名失败,携程返回sign:" + sign +",系统生成sign:"+sign1);
                    return new JSONObject();
                }
                // 存在需要处理的航段状态时才继续查询订单
                JSONArray segmentArray = JSON.parseArray(segments);
                Boolean isNoStatus = true;
                Iterator iterator = segmentArray.iterator();
                while (iterator.hasNext()) {
                    Object s = iterator.next();
                    JSONObject json1 = JSON.parseObject(JSON.toJSONString(s));
                    Integer segStatus =  json1.getInteger("segStatus");
                    // Only segment statuses 2, 3, 4, 6 or 7 lead to a search; if none of them
                    // appears, the notification ends with an empty object.
                    if (null !=segStatus && (segStatus == 2 || segStatus == 3 || segStatus == 4 || segStatus == 6 || segStatus == 7)) {
                        isNoStatus = false;
                        break;
                    }
                }
                if (isNoStatus) {
                    return new JSONObject();
                }
            } catch (Exception e) {
                logger.error("商旅集成,携程订单,生成签名失败:", e);
            }

            return searchOrder(orderId);
        } else if(null != params.get("orderId") && null != params.get("sign")){
            String orderStatus=(String) params.get("orderStatus");
            String orderId=(String) params.get("orderId");
            // Here the local named segments carries the corpId value.
            String segments=(String) params.get("corpId");
            String productType=(String) params.get("productType");
            String sign=(String) params.get("sign");
            Map corpMap = TripCommonUtil.getTripServiceInfo(supplier());
            String secret = (String) corpMap.get("reservedfield1");
            try {
                HashMap hashMap = new HashMap();
                hashMap.put("secret",secret);
                hashMap.put("corpId",segments);
                hashMap.put("productType",productType);
                hashMap.put("orderId",orderId);
                hashMap.put("orderStatus",orderStatus);
                HashMap logMap = new HashMap(hashMap);
                logMap.remove("secret");
                logger.info("商旅集成,携程订单,生成签名,入参:" + JSON.toJSONString(logMap));
                // HotelContract and HotelMember products are fetched only for statuses that
                // judgeHotelIsNeedPull accepts; other products bypass this filter.
                if (Arrays.asList("HotelContract", "HotelMember").contains(productType) && !judgeHotelIsNeedPull(orderId, orderStatus)) {
                    logger.info("商旅集成,携程酒店订单,无需继续获取");
                    return new JSONObject();
                }
                getSign(hashMap);
            } catch (Exception e) {
                logger.error("商旅集成,携程订单,生成签名失败:", e);
            }
            return searchOrder(orderId);
        }
        //主动查询订单
        return searchOrder(params);
    }

    /**
     * Accepts a hotel status only if it is one of the six listed. Cancelled additionally needs an
     * existing er_hotelbill, so a cancellation is fetched only for an order that is already
     * stored.
     */
    private Boolean judgeHotelIsNeedPull(String orderId, String orderStatus) {
        //只获取指定状态的酒店订单,其余状态的订单不做获取
        logger.info("携程orderStatus：" + orderStatus);
        String status[] = {"Paid", "Dealt", "CheckIn", "CheckOut", "Cancelled", "Confirmed"};
        if (!Arrays.asList(status).contains(orderStatus)) {
            logger.info("商旅集成,携程订单,酒店订单状态不属于已支付 已经成交 入店打卡 离店打卡 已取消,不需要获取订单");
            return Boolean.FALSE;
        }
        if ("Cancelled".equals(orderStatus)) {
            logger.info("商旅集成,携程订单,酒店订单状态为已取消,判断订单是否已拉取");
            // A like filter on orderId% is a prefix match, so id 123 also matches a stored
            // ordernum of 1234.
            boolean exists = QueryServiceHelper.exists("er_hotelbill", new QFilter[]{new QFilter("ordernum", "like", orderId + "%")});
            if (!exists) {
                logger.info("商旅集成,携程订单,酒店订单状态为已取消,未获取过该取消订单的其余状态,不需要拉取");
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    /**
     * Builds the notification signature: keys are sorted in natural String order, joined as
     * key=value with &, then hashed with SHA-1 and uppercased. For the segment branch the text
     * reads corpId=..&orderId=..&secret=..&segments=..&ticketNo=.., since secret sorts before
     * segments at the third letter. A null value appears as the text null.
     */
    private String getSign(HashMap<String, String> hashMap) {
        Collection<String> collection = hashMap.keySet();
        ArrayList<String> list = new ArrayList<>(collection);
        Collections.sort(list);
        StringBuilder strSb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            strSb.append(list.get(i));
            strSb.append("=");
            strSb.append(hashMap.get(list.get(i)));
            if (i != list.size() - 1) {
                strSb.append("&");
            }
        }
        return DigestUtils.shaHex(strSb.toString()).toUpperCase();
    }

    @Override
    protected void handleAfterSave(Map<String, Map<String, DynamicObject>> orderMapping) {
        super.handleAfterSave(orderMapping);
        for (String key : orderMapping.keySet()) {
            Map<String, DynamicObject> StringDynamicObjectMap = orderMapping.get(key);
            for (String detailKey : StringDynamicObjectMap.keySet()) {
                DynamicObject dynamicObject = StringDynamicObjectMap.get(detailKey);
                DynamicObject costCenter = dynamicObject.getDynamicObject("std_costcenter");
                if (costCenter == null) {
                    String oabillnum = dynamicObject.getString("oabillnum");
                    // An empty oabillnum, a missing bill, or a bill without a cost center moves on
                    // to the booker lookup.
                    if (!StringUtils.isEmpty(oabillnum)) {
                        QFilter numFilter = new QFilter("billno", "=", oabillnum);
                        DynamicObject tripreqbill = BusinessDataServiceHelper.loadSingleFromCache("er_tripreqbill", "std_costcenter", new QFilter[]{numFilter});
                        if (tripreqbill != null) {
                            costCenter = tripreqbill.getDynamicObject("std_costcenter");
                        }
                    }
                    if (costCenter == null) {
                        Object sourcebookedid = dynamicObject.get("sourcebookedid");//按预订人带出成本中心
                        if (sourcebookedid != null) {
                            // sourcebookedid may be a raw id or a loaded user object; any other
                            // type leaves id at 0, and 0 is queried as it is.
                            long id = 0L;
                            if (sourcebookedid instanceof Long) {
                                id = (Long) sourcebookedid;
                            } else if (sourcebookedid instanceof DynamicObject) {
                                id = ((DynamicObject) sourcebookedid).getLong("id");
                            }
                            QFilter userFilter = new QFilter("yrpg_user.id", "=", id);
                            DynamicObject usercostcentermap = BusinessDataServiceHelper.loadSingleFromCache("yrpg_usercostcentermap", new QFilter[]{userFilter});
                            if (usercostcentermap != null) {
                                costCenter = usercostcentermap.getDynamicObject("yrpg_costcenter");
                            }
                        }
                    }
                    // Orders for which neither lookup finds a cost center are left unchanged and
                    // are not saved again.
                    if (costCenter != null) {
                        dynamicObject.set("std_costcenter", costCenter);
                        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                    }

                }

            }

        }

    }

    /**
     * This hook and the ones below for hotel, car, train and meal only delegate to the superclass
     * and log the raw supplier JSON.
     */
    @Override
    public void handlePlaneOrderExtCovert(PlaneOrderModel planeOrderModel, JSONObject planeOrderJsonInfo) {
        super.handlePlaneOrderExtCovert(planeOrderModel, planeOrderJsonInfo);
        logger.info("携程handlePlaneOrderExtCovert"+planeOrderJsonInfo);

    }

    @Override
    public void handleHotelOrderExtCovert(HotelOrderModel hotelOrderModel, JSONObject hotelOrderJsonInfo) {
        super.handleHotelOrderExtCovert(hotelOrderModel, hotelOrderJsonInfo);
        logger.info("携程handleHotelOrderExtCovert"+hotelOrderJsonInfo);
    }

    @Override
    public void handleCarOrderExtCovert(VehicleOrderModel carOrderModel, JSONObject carOrderJsonInfo) {
        super.handleCarOrderExtCovert(carOrderModel, carOrderJsonInfo);
        logger.info("携程handleCarOrderExtCovert"+carOrderJsonInfo);
    }

    @Override
    public void handleTrainOrderExtCovert(TrainOrderModel trainOrderModel, JSONObject trainOrderJsonInfo) {
        super.handleTrainOrderExtCovert(trainOrderModel, trainOrderJsonInfo);
        logger.info("携程handleTrainOrderExtCovert"+trainOrderJsonInfo);
    }

    @Override
    public void handleMealOrderExtCovert(MealOrderModel mealOrderModel, JSONObject mealOrderJsonInfo) {
        super.handleMealOrderExtCovert(mealOrderModel, mealOrderJsonInfo);
        logger.info("携程handleMealOrderExtCovert"+mealOrderJsonInfo);
    }

    @Override
    public void handleHotelOrderExtCovert(List<AbstractOrderModel> hotelOrderModels, JSONObject hotelOrderJsonInfo) {
        // For a hotel order split into several models, sets the city, the actual check-in and
        // check-out dates and a share of the refund total on each model's extension map.
        super.handleHotelOrderExtCovert(hotelOrderModels, hotelOrderJsonInfo);
        logger.info("携程handleHotelOrderExtCoverts"+hotelOrderJsonInfo);
        String cityid = "";
        // ParentCityID is used when it is non-empty; otherwise CityID is used as it is.
        String ParentCityID = hotelOrderJsonInfo.getString("ParentCityID");
        if (!StringUtils.isEmpty(ParentCityID)){
            cityid = ParentCityID;
        }else {
            cityid = hotelOrderJsonInfo.getString("CityID");
        }
        Date actualCheckInDate = null;
        Date actualDepartureDate = null;
        BigDecimal shareRefundAmount = new BigDecimal(0);
        JSONArray clientInfos = hotelOrderJsonInfo.getJSONArray("ClientInfo");
        BigDecimal actualamount = new BigDecimal(0);
        BigDecimal avgactualamount = new BigDecimal(0);
        // Dates come from the first client only; unless both are present, both stay null.
        if(clientInfos.size() >0) {
            JSONObject clientInfo = clientInfos.getJSONObject(0);
            String ActualCheckInTime = clientInfo.getString("ActualCheckInTime");
            String ActualDepartureTime = clientInfo.getString("ActualDepartureTime");
            if (StringUtils.isEmpty(ActualDepartureTime) || StringUtils.isEmpty(ActualCheckInTime)){
            }else {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    // Parsed as yyyy-MM-dd, so any text after the date part is ignored. A parse
                    // failure only prints the stack trace and leaves the date that failed null.
                    actualCheckInDate = sdf.parse(ActualCheckInTime);
                    actualDepartureDate = sdf.parse(ActualDepartureTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // Each client's ShareRefundAmount is added to the total.
            for (int i = 0; i < clientInfos.size(); i++) {
                shareRefundAmount = clientInfos.getJSONObject(i).getBigDecimal("ShareRefundAmount");
                actualamount = actualamount.add(shareRefundAmount);
            }
            // Average per client to 2 places with HALF_DOWN; for example, 100 over 3 clients gives
            // 33.33.
            avgactualamount = actualamount.divide(new BigDecimal(clientInfos.size()),2, RoundingMode.HALF_DOWN);
        }
        for (int i =0 ; i < hotelOrderModels.size(); i++){
            // Each model gets its own new map, so no values are shared between models.
            HashMap<String, Object> extMap = new HashMap<>();
            AbstractOrderModel model = hotelOrderModels.get(i);
            shareRefundAmount = avgactualamount;
            // 最后一条承担均摊后的差额
            if (i>0 && i == hotelOrderModels.size()-1){
                shareRefundAmount = actualamount.subtract(avgactualamount.multiply(new BigDecimal(clientInfos.size()-1)));
            }
            extMap.put("yrpg_cityid",cityid);
            extMap.put("yrpg_actcheckindate",actualCheckInDate);
            extMap.put("yrpg_actcheckoutdate",actualDepartureDate);
            extMap.put("yrpg_totalamount",shareRefundAmount);
            model.setExtPropMap(extMap);
        }
    }
}
