/*
 * Checks changed travel requests before the submit transaction and throws a business exception to
 * stop the operation when a change breaks rules tied to orders already booked. For each bill
 * marked as a change it compares the current traveler list with the change history, then,
 * depending on the platform code on yrpg_bgtype, compares the bill amount with a company-paid
 * order total fetched from the external order search or returned by TripReqUtil. Finally it
 * requires the bill's date span to cover the existing orders' span. The two searchOrder methods
 * build the remote query, post it and hand back the response only when its status reports success.
 */
package yrpg.fi.em.plugin.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.supplier.ctrip.systemexternal.CorpSync;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.sdk.plugin.Plugin;

import yrpg.fi.em.plugin.utils.ExpenseItemApiUtil;
import yrpg.fi.em.plugin.utils.TripReqUtil;

/**
 * 单据提交操作插件
 */
public class TripReqSubmitOpPlugin extends AbstractOperationServicePlugIn implements Plugin{
	
	private static final Log logger = LogFactory.getLog(TripReqSubmitOpPlugin.class);

	/**
	 * Requests the header and trip-row fields read below;
	 * tripchangehistoryentry.historytripchangetravel supplies the earlier traveler list.
	 */
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("amount");
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("ischange");
		e.getFieldKeys().add("yrpg_bgtype");
		e.getFieldKeys().add("yrpg_tripexpenseitem");
		e.getFieldKeys().add("tripentry.startdate");
		e.getFieldKeys().add("tripentry.enddate");
		e.getFieldKeys().add("tripentry.tripexpenseitem");
		e.getFieldKeys().add("tripentry.travelers");
		e.getFieldKeys().add("tripchangehistoryentry.historytripchangetravel");
	}
	
	/**
	 * Runs before the transaction starts, so any KDBizException thrown here aborts the submit
	 * before anything is written.
	 */
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject dataEntity : dataEntities) {
			boolean ischange = dataEntity.getBoolean("ischange");
			// Bills that are not changes skip every check, including the order lookup.
			if (!ischange) continue;
			String billno = dataEntity.getString("billno");
			// The platform code comes from yrpg_platform on the yrpg_bgtype record and selects
			// which amount check runs below.
			String index = dataEntity.getDynamicObject("yrpg_bgtype").getString("yrpg_platform");
			TripReqUtil tripReqUtil = new TripReqUtil();
			// Looked up for every changed bill; isEmpty gates the date checks, and amount is also
			// read for platform A.
			Map<String, Object> ordersInfo = tripReqUtil.findOrders(billno,index);
			//人员校验
		
			List<String> travelerIds = new ArrayList<>();
			DynamicObjectCollection tripentry = dataEntity.getDynamicObjectCollection("tripentry");
			// Only the first trip row's travelers are collected, by their number; the break ends
			// the loop after one pass.
			for(DynamicObject row : tripentry) {//只取第一行
				DynamicObjectCollection travelers = row.getDynamicObjectCollection("travelers");
				for(DynamicObject traveler : travelers) {
					DynamicObject fbasedataid = traveler.getDynamicObject("fbasedataid");
					travelerIds.add(fbasedataid.getString("number"));
				}
				break;
			}
			
			DynamicObjectCollection changeEntry = dataEntity.getDynamicObjectCollection("tripchangehistoryentry");
			// The traveler check applies only when a change history exists, and it likewise reads
			// only the first history row.
			if(!changeEntry.isEmpty()) {
				List<String> oldTravelerIds = new ArrayList<>();
				for(DynamicObject row : changeEntry) {//只取第一行
					DynamicObjectCollection oldTravelers  = row.getDynamicObjectCollection("historytripchangetravel");
					for(DynamicObject oldTraveler : oldTravelers) {
						DynamicObject fbasedataid = oldTraveler.getDynamicObject("fbasedataid");
						oldTravelerIds.add(fbasedataid.getString("number"));
					}
					break;
				}
				// Sorting makes order irrelevant while duplicates still count: [E2, E1] matches
				// [E1, E2], but [E1] does not match [E1, E1].
				Collections.sort(travelerIds);
				Collections.sort(oldTravelerIds);
				if(!travelerIds.equals(oldTravelerIds)) throw new KDBizException("出差人不允许变更！");
			}
			
			// For platform B the company-paid total is rebuilt from the remote order search keyed
			// on the bill number; amounts paid any other way are ignored.
			if("B".equals(index)) {//携程机票,酒店,火车票
				BigDecimal nowOrderAmount = BigDecimal.ZERO;
				String oabillnum = "";
				String orderType = "";
				JSONObject orderInfo = searchOrder(billno);
				// searchOrder returns null unless the status reports success; a null response or
				// one without ItineraryList leaves the total at zero, so the amount check below
				// then only rejects a negative bill amount.
				if (orderInfo != null && orderInfo.containsKey("ItineraryList")){
					JSONArray orderDataArray = orderInfo.getJSONArray("ItineraryList");
					if (orderDataArray!=null&&orderDataArray.size()>=1){
						for(int i=0;i<orderDataArray.size();i++){
							JSONObject orderData = orderDataArray.getJSONObject(i);
							JSONArray fightArray = orderData.getJSONArray("FlightOrderInfoList");
							if (fightArray!=null&&fightArray.size()>0){
	    	            		// For flights, fee detail lines are used when present; payment
	    	            		// items are read only when a flight has no fee details.
	    	            		for (int j=0; j<fightArray.size(); j++) {
	    	            			orderType = "er_planebill";
	    	            			JSONObject planeJsonObject = fightArray.getJSONObject(j);
	    	            			JSONObject basicInfoObject = planeJsonObject.getJSONObject("BasicInfo");
	    	            			//支付信息
	    	            			JSONArray paymentItemList = basicInfoObject.getJSONArray("PaymentItemList");
	    	            			//计费信息
	    	            			JSONArray flightOrderFeeDetailList = planeJsonObject.getJSONArray("FlightOrderFeeDetailList");
	    	            			//携程行程单号获取
	    	            			oabillnum = basicInfoObject.getString("JourneyID");
	    	            			String orderStatus = basicInfoObject.getString("OrderStatus");
	    	            			// Cancelled flights add nothing to the total.
	    	            			if (!"已取消".equals(orderStatus)) {
	    	            				if (flightOrderFeeDetailList!=null&&flightOrderFeeDetailList.size()>0){
		    	            				//计算支付方式为公司账户的账单进行对冲处理
		    	    	            		for (int k=0; k<flightOrderFeeDetailList.size(); k++) {
		    	    	            			String transactionType = flightOrderFeeDetailList.getJSONObject(k).getString("TransactionType");
		    	    	            			String payType = flightOrderFeeDetailList.getJSONObject(k).getString("PayType");
	    	    	            				//实际支付金额
		    	    	            			BigDecimal transactionAmount = flightOrderFeeDetailList.getJSONObject(k).getBigDecimal("TransactionAmount");
		    	    	            			// Taking the absolute value lets the transaction
		    	    	            			// type alone decide the sign: D lines add and R
		    	    	            			// lines subtract, e.g. D 800 and R -200 give 800 -
		    	    	            			// 200 = 600.
		    	    	            			transactionAmount = transactionAmount.abs();
		    	    	            			//只有结算方式为公司账户的数据才进行处理
		    	    	            			if ("ACCNT".equals(payType)) {
		    	    	            				if("D".equals(transactionType)) {
		    	    	            					nowOrderAmount = nowOrderAmount.add(transactionAmount);
		    	    	            				}else if ("R".equals(transactionType)) {
		    	    	            					nowOrderAmount = nowOrderAmount.subtract(transactionAmount);
												}
		    	    	            			}
		    	    	            		}
	    	            				}else if (paymentItemList!=null&&paymentItemList.size()>0) {
	    	            					// In this fallback every company-account payment item
	    	            					// adds its PayAmount as given, with no refund offset.
	    	            					for (int g=0; g<paymentItemList.size(); g++) {
	    	            						String payType = paymentItemList.getJSONObject(g).getString("PayType");
	    	            						if ("ACCNT".equals(payType)) {
	                                                    //实际支付金额
	    	            							nowOrderAmount = nowOrderAmount.add(paymentItemList.getJSONObject(g).getBigDecimal("PayAmount"));
	    	            						}
										    }
									    }
	    	            			}
	    	            		}
	    	            	}
							
							
							JSONArray hotelArray = orderData.getJSONArray("HotelOrderInfoList");
							if (hotelArray!=null&&hotelArray.size()>0){
	    	            		for (int j=0; j<hotelArray.size(); j++) {
	    	            			orderType = "er_hotelbill";
	    	            			JSONObject hotelJsonObject =hotelArray.getJSONObject(j);
	    	            			String orderStatus = hotelJsonObject.getString("OrderDetailStatusName");
	    	            			//携程行程单号获取
	    	            			oabillnum = hotelJsonObject.getString("JourneyNo");
	    	            			// Hotels that are cancelled or not submitted are skipped;
	    	            			// otherwise every company-account prepayment item adds its
	    	            			// Amount whatever its PaymentStatus.
	    	            			if (!"已取消".equals(orderStatus)&&!"未提交".equals(orderStatus)) {
	    	            				
	        							JSONObject paymentInfo = hotelJsonObject.getJSONObject("PaymentInfo");
		            					JSONArray paymentItemLists = paymentInfo.getJSONArray("PaymentItemList");
		            					for (int k=0; k<paymentItemLists.size(); k++) {
		            						String prePayType = paymentItemLists.getJSONObject(k).getString("PrePayType");
		            						String paymentStatus = paymentItemLists.getJSONObject(k).getString("PaymentStatus");
		            						//只有结算方式为公司账户的数据才进行处理
		            						if ("ACCNT".equals(prePayType)) {
										    	BigDecimal hotalAmount = paymentItemLists.getJSONObject(k).getBigDecimal("Amount");
										    	nowOrderAmount = nowOrderAmount.add(hotalAmount);
		            						}
										}
	    	            			}
	    	            		}
	    	            	}

							
							JSONArray trainArray = orderData.getJSONArray("TrainOrderInfoList");
							if (trainArray!=null&&trainArray.size()>0){
	    	            		for (int j=0; j<trainArray.size(); j++) {
	    	            			orderType = "er_trainbill";
	    	            			JSONObject trainJsonObject = trainArray.getJSONObject(j);
	    	            			JSONObject basicInfoObject = trainJsonObject.getJSONObject("BasicInfo");
		    	            		JSONObject corpOrderInfo = trainJsonObject.getJSONObject("CorpOrderInfo");
		    	            		//携程行程单号获取
		    	            		oabillnum = corpOrderInfo.getString("JourneyID");
		    	            		String orderStatus = basicInfoObject.getString("NewOrderStatusName");    	   
		    	            		String refundTicketStatus = basicInfoObject.getString("RefundTicketStatus");   
									// Trains in cancelled, payment-failed, authorization-rejected
									// or ticketing-failed status are skipped; of the rest, only
									// company-account payment lines with fee code DealAmount are
									// summed.
									if (!"已取消".equals(orderStatus)&&!"支付失败".equals(orderStatus)&&!"授权拒绝".equals(orderStatus)&&!"出票失败".equals(orderStatus)) {
										JSONArray orderPaymentList = trainJsonObject.getJSONArray("OrderPaymentList");
    	            					for (int k=0; k<orderPaymentList.size(); k++) {
	    	            					String paymentType = orderPaymentList.getJSONObject(k).getString("PaymentType");
	    	            					String feeCode = orderPaymentList.getJSONObject(k).getString("FeeCode");
	    	            					//只有结算方式为公司账户的数据才进行处理
	    	            					if ("ACCNT".equals(paymentType)) {
										    	BigDecimal feeAmount = orderPaymentList.getJSONObject(k).getBigDecimal("FeeAmount");
	    	            						if ("DealAmount".equals(feeCode)){
												    	nowOrderAmount = nowOrderAmount.add(feeAmount);
												}
	    	            					}
									    }
	    	            			}
	    	            		}
	    	            	}
						}
					}
				}

			
				
				//记录执行情况，便于排查
    			Map<String, Object> logMap = new HashMap<>();
				logMap.put("opname","xiecheng");
				logMap.put("opdesc","https://ct.ctrip.com/switchapi/Order/SearchOrder");
				logMap.put("request",billno);
				logMap.put("response",nowOrderAmount.toString()+"----"+orderInfo);
	            logMap.put("thirdappname", "xiecheng");
	            logMap.put("status", "true");
				// The computed total and raw response are written to the API log before the
				// comparison, so the record exists even when the submit is rejected.
				ExpenseItemApiUtil.saveApiLog(logMap);
				BigDecimal amount = dataEntity.getBigDecimal("amount");
				// Equal amounts pass, and the bill may exceed the booked total, but it may not
				// fall below it: e.g. 500 against 600 throws.
				if (amount.compareTo(nowOrderAmount)<0) {
					throw new KDBizException("金额不得少于已有订单金额");
				}
			}
			
			// The platform A amount check and the date checks run only when the order lookup
			// reports existing orders.
			if (!(boolean)ordersInfo.get("isEmpty")){
				if("A".equals(index)) {
					BigDecimal amount = dataEntity.getBigDecimal("amount");
					// Platform A compares against the total returned by TripReqUtil instead of a
					// remote search.
					BigDecimal orderAmount = (BigDecimal) ordersInfo.get("amount");
					if (amount.compareTo(orderAmount)<0) {
						throw new KDBizException("金额不得少于已有订单金额");
					}
				}
				
				Date begin = null;
				Date end = null;
				
				for(DynamicObject row : tripentry) {
					// Start and end are seeded from the first trip row, then widened by the scan
					// over all rows.
					begin = row.getDate("startdate");
					end = row.getDate("enddate");
					DynamicObjectCollection travelers = row.getDynamicObjectCollection("travelers");
					for(DynamicObject traveler : travelers) {
						travelerIds.add(traveler.getPkValue().toString());
					}
					break;
				}
				
				for(DynamicObject row : tripentry) {//找出这张单子里面最早时间和最晚时间。
					if (begin.after(row.getDate("startdate"))) {
						begin = row.getDate("startdate");
					}
					if (end.before(row.getDate("enddate"))) {
						end = row.getDate("enddate");
					}
				}
				
				
				Calendar c = Calendar.getInstance();
				c.setTime(end);
				// Moving the end to 23:59:59 of its day lets orders that finish any time on the
				// last trip day pass; for example, a trip end stored at midnight still covers an
				// order ending at 18:00 that day.
				c.set(Calendar.HOUR_OF_DAY,23);
				c.set(Calendar.MINUTE,59);
				c.set(Calendar.SECOND,59);
				end = c.getTime();

				Date beginfo = (Date) ordersInfo.get("begin");
				Date endfo = (Date) ordersInfo.get("end");
				// The trip must start no later than the earliest order and end no earlier than the
				// latest one; either failure throws and stops the submit.
				if(begin.after(beginfo)) {
					throw new KDBizException("出发时间不得晚于已有订单起始日期！");
				}
				if (end.before(endfo)) {
					throw new KDBizException("结束时间不得早于已有订单终止日期！");
				}
			}
		}
	}
	
	/**
	 * The bill number is sent only as the journey-number filter; no order id, date range or search
	 * type is set.
	 */
	private JSONObject searchOrder(String ordernum){
		Map<String, Object> map = new HashMap<>();
		map.put("reqnum", ordernum);
		return searchOrder(map);
	}
	
	/**
	 * Each optional key adds one filter only when present and non-empty; date values are parsed
	 * from the Date.toString form and resent as yyyy-MM-dd.
	 */
	private JSONObject searchOrder(Map<String, Object> params) {
        JSONObject postJson = new JSONObject();
        if (null != params.get("ordernum")) {
            postJson.put("OrderID", params.get("ordernum"));
        }
        if (null != params.get("beginDate") && null != params.get("endDate")) {
            String result = TripCommonUtil
                .date2TimeStamp(TripCommonUtil.strToDate(String.valueOf(params.get("beginDate")), "EEE MMM dd HH:mm:ss zzz yyyy",
                    Locale.US), "yyyy-MM-dd");
            String dateToStr = TripCommonUtil
                .date2TimeStamp(TripCommonUtil.strToDate(String.valueOf(params.get("endDate")), "EEE MMM dd HH:mm:ss zzz yyyy",
                    Locale.US), "yyyy-MM-dd");
            postJson.put("DateFrom", result);
            postJson.put("DateTo", dateToStr);
        }
        if (null != params.get("reqnum") && !params.get("reqnum").toString().isEmpty()) {
            postJson.put("JourneyNo", params.get("reqnum"));
        }
        if (null != params.get("type") && !params.get("type").toString().isEmpty()) {
            postJson.put("SearchType", params.get("type"));
        }
        // 入参日志不含认证信息
        logger.info("商旅集成,携程订单,入参:" + postJson.toJSONString());
        postJson.put("Auth", CorpSync.getAuthentification());
        String result = HttpServiceHelper.PostData("https://ct.ctrip.com/switchapi/Order/SearchOrder", postJson.toJSONString());
        JSONObject backJson = JSONObject.parseObject(result);
        logger.info("商旅集成,携程订单,返回结果:" + backJson.toJSONString());
        // Only a response whose Status.Success is true is returned; a missing Status gives null,
        // which the caller handles the same way as a response without ItineraryList.
        if (backJson != null && backJson.getJSONObject("Status") != null) {
            JSONObject statusJson = backJson.getJSONObject("Status");
            Boolean sucess = (Boolean) statusJson.get("Success");
            if (sucess) {
                return backJson;
            } else {
                return null;
            }
        } else {
            return null;
        }
    }
}
