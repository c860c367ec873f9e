/*
 * Before a travel-change operation runs, checks each bill against two HTTP endpoints of the HLY
 * service, using the bill number as businessCode. Each endpoint URL is a system property with a
 * per-bill signature appended. The change is stopped with KDBizException if the first call reports
 * an order whose status counts as in-ticketing for its type, or if the second reports any orders
 * whose push failed. beforeExecuteOperationTransaction records the outcome of each call in the
 * shared map, and afterExecuteOperationTransaction writes those records through APILogSave and
 * then clears the map.
 */
package yrpg.fi.em.plugin.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

import yrpg.fi.em.plugin.api.util.APILogSave;
import yrpg.fi.em.plugin.utils.SignatureCryptUtil;

/**
 * 行程变更前查询汇联易订单状态，订单出票中或有推送失败的订单时不允许变更
 */
public class ScheduleChangeCheckOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

	/**
	 * Log records keyed by a fixed label per endpoint, so a later bill's record replaces an
	 * earlier one under the same key; the instance keeps it from the before hook to the after
	 * hook.
	 */
	private Map<String,Map<String,Object>> map = new HashMap<String,Map<String,Object>>();

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("yrpg_hlyserial");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);

		DynamicObject[] bills = e.getDataEntities();
		for (DynamicObject bill: bills){
			String billno = bill.getString("billno");
			String signature = null;
			try {
				// One signature per bill is appended to both endpoint URLs; an encoding failure
				// aborts the whole operation.
				signature = SignatureCryptUtil.getSignature();
			} catch (UnsupportedEncodingException ex) {
				throw new RuntimeException(ex);
			}
			String checkurl = System.getProperty("yrpg.fi.em.slhly.checkurl") + signature;
			Map<String, String> header = new HashMap<String, String>();
			header.put("Content-Type", "application/json;charset=utf-8");
			//调用汇联易查询订单状态接口
			JSONObject date = new JSONObject();
			date.put("businessCode", billno);//传入单据编号
			// The log record starts as a success; the branches below overwrite its status and
			// response.
			Map<String, Object> checklogMap = new HashMap<String, Object>();
			checklogMap.put("opname", "行程变更查询汇联易订单状态接口");//操作名称
			checklogMap.put("thirdappname", "HLY");//第三方系统
			checklogMap.put("opdesc", checkurl);//接口地址
			checklogMap.put("request", date.toJSONString());//请求参数
			checklogMap.put("status", "true");//成功失败
			checklogMap.put("username", "APIUSER");//操作人
			String reponseStrLogin = "";
			try {
				// On IOException the failure is logged and checking continues with the response
				// still empty.
				reponseStrLogin = HttpClientUtils.postjson(checkurl, header, date.toJSONString().toString(), 20000, 40000);
			} catch (IOException ex) {
				checklogMap.put("response", "调用汇联易订单状态接口异常！"+ex.getMessage());
				checklogMap.put("status", "false");
				map.put("汇联易订单状态",checklogMap);
			}
			checklogMap.put("response", reponseStrLogin);
			// An empty response, including the one left after an IOException, is logged as a
			// failure and the order-status check is skipped.
			if (!StringUtils.isEmpty(reponseStrLogin)) {
				//校验返回值
				JSONObject responseStrJSON = null;
				try {
					// A parse failure leaves responseStrJSON null, so neither branch below runs
					// and only the failed status is logged.
					responseStrJSON = JSONObject.parseObject(reponseStrLogin);
				} catch (Exception e3){
					checklogMap.put("status", "false");
					map.put("汇联易订单状态",checklogMap);

				}
				//判断返回代码
				if (responseStrJSON != null && "1000".equals(responseStrJSON.getString("returnCode"))) {
					// returnCode "1000" takes this success branch; any other code logs
					// returnMessage as the failure and lets the bill pass.
					checklogMap.put("response", "调用汇联易订单状态接口正常:"+reponseStrLogin);
					map.put("汇联易订单状态",checklogMap);
					//调用成功
					JSONArray dates = responseStrJSON.getJSONArray("data");
					if (dates != null && dates.size() > 0) {
						//type为差旅类型，orderStatus为订单状态
						for (int i = 0; i < dates.size(); i++) {
							String type = dates.getJSONObject(i).getString("type");
							String orderStatus = dates.getJSONObject(i).getString("orderStatus");
							// An element blocks the change only when its orderStatus equals the
							// status mapped for its type; unknown types map to null and are
							// ignored. For example type train with orderStatus 27 throws, while
							// train with 35 passes.
							Map<String, String> orderType = getOrderType();
							String status = orderType.get(type);
							if(status != null && status.equals(orderStatus)){
								// Throwing here ends the loop, so the push-failure check for this
								// bill and the checks for all later bills do not run.
								throw new KDBizException("商旅订单正在出票中，请稍后重试！");
							}
						}
					}
				} else if (responseStrJSON != null) {
					checklogMap.put("status", "false");
					checklogMap.put("response", "调用汇联易订单状态接口异常！错误信息是"+responseStrJSON.get("returnMessage").toString());
					map.put("汇联易订单状态",checklogMap);
				}
			} else {
				checklogMap.put("status", "false");
				checklogMap.put("response","接口返回值为空");
				map.put("汇联易订单状态",checklogMap);
			}
			//接口查询汇联易订单推送失败状态信息
			String falseurl = System.getProperty("yrpg.fi.em.slhly.falseurl") + signature;
			JSONObject falseDate = new JSONObject();
			falseDate.put("businessCode",billno);
			// The second call asks the service for this bill number's records whose status is
			// false.
			falseDate.put("status",false);
			Map<String,Object> falseMap = new HashMap<String,Object>();
			falseMap.put("opname","行程变更查询汇联易订单推送失败状态接口");//操作名称
			falseMap.put("thirdappname","HLY");//第三方系统
			falseMap.put("opdesc",falseurl);//接口地址
			falseMap.put("request",falseDate.toJSONString());//请求参数
			falseMap.put("status","true");//成功失败
			falseMap.put("username","APIUSER");
			String falseReponse = "";
			try {
				falseReponse = HttpClientUtils.postjson(falseurl,header,falseDate.toJSONString().toString(),20000,40000);
			} catch (IOException ex) {
				falseMap.put("response", "调用查询汇联易订单推送失败状态接口异常！"+ex.getMessage());
				falseMap.put("status", "false");
				map.put("汇联易订单推送失败状态",falseMap);
			}
			falseMap.put("response",falseReponse);
			if (!StringUtils.isEmpty(falseReponse)) {
				//校验返回值
				JSONObject falseReponseJSON = null;
				try {
					falseReponseJSON = JSONObject.parseObject(falseReponse);
				} catch (Exception e3){
					falseMap.put("status", "false");
					map.put("汇联易订单推送失败状态",falseMap);
				}
				if(falseReponseJSON != null && "1000".equals(falseReponseJSON.getString("returnCode"))){
					falseMap.put("response","调用汇联易订单状态接口正常"+falseReponse);
					//调用汇联易成功
					map.put("汇联易订单推送失败状态",falseMap);
					JSONArray dates = falseReponseJSON.getJSONArray("data");
					// Any non-empty data array counts as failed pushes and blocks the change; a
					// missing or empty array lets the bill pass.
					if(dates != null && dates.size() >0){
						throw new KDBizException("该申请单在汇联易平台中有推送失败的订单,不允许变更！请联系管理员！");
					}
				} else if (falseReponseJSON != null) {
					falseMap.put("status","false");
					falseMap.put("response","调用查询汇联易订单推送失败状态接口异常！错误信息是"+falseReponseJSON.get("returnMessage").toString());
					map.put("汇联易订单推送失败状态",falseMap);
				}
			} else {
				falseMap.put("status","false");
				falseMap.put("response","接口返回值为空");
				map.put("汇联易订单推送失败状态",falseMap);
			}
		}
	}
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		//保存日志
		try (TXHandle h = TX.requiresNew()) {
			// The logs are written in a new, separate transaction; if any write throws, that
			// transaction is marked for rollback, the error is rethrown and the map is not
			// cleared.
			try {
				for(Map.Entry<String, Map<String,Object>> entry: map.entrySet()) {
					Map<String, Object> logMap = entry.getValue();
					APILogSave.saveApiLog(logMap);
				}
				//清理缓存
				map.clear();
			} catch (Throwable e1) {
				h.markRollback();
				throw e1;
			}
		}
	}

	/**
	 * 获取各差旅类型出票中的汇联易订单状态
	 */
	public static Map<String,String> getOrderType() {
		// Returns a new map on each call from travel type to the order status treated as
		// in-ticketing; airlines and hotel share one code.
		Map orderMap = new HashMap<String,String>();
		//差旅类型 机票：airlines 火车票：train  酒店：hotel
		orderMap.put("airlines","35"); //机票
		orderMap.put("train","27");//火车
		orderMap.put("hotel","35");//酒店

		return orderMap;
	}
}
