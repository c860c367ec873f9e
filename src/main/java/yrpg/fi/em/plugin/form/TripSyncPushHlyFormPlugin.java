/*
 * Pushes travel requests picked in this dialog to a remote travel service, then to a middleware
 * endpoint, and logs each call. afterCreateNewData fills the form from the caller's custom
 * parameters. A click on yrpg_btnok loads the listed er_tripreqbill records and builds one JSON
 * body per bill through getPostBody, which draws on getCustFormValues and
 * getBudgetCustomFormValueDTO. httpPost sends that body with a token from login, and on success
 * the same body is posted to the middleware URL. Log maps build up in the instance field map
 * during the loop and are written in one new transaction at the end, then cleared.
 */
package yrpg.fi.em.plugin.form;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.nacos.common.codec.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

import yrpg.fi.em.plugin.api.util.APILogSave;
import yrpg.fi.em.plugin.utils.SignatureCryptUtil;

/**
 * 汇联易推送单据界面。
 */
public class TripSyncPushHlyFormPlugin extends AbstractFormPlugin {
	/**
	 * Pending log entries, keyed by bill number plus a target suffix, so a later entry for the
	 * same bill and target replaces an earlier one. The map lives across clicks and is emptied
	 * only after every entry has been saved.
	 */
	private Map<String, Map<String, Object>> map = new HashMap<String, Map<String, Object>>();

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IDataModel model = this.getModel();
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if (null != customParams && !customParams.isEmpty()) {
			if (null != customParams.get("number"))
				model.setValue("yrpg_number", customParams.get("number"));

			if (null != customParams.get("opcode"))
				model.setValue("yrpg_opcode", customParams.get("opcode"));
			// Marks the prefilled fields as unchanged, so values copied in from the caller do not
			// count as user edits.
			model.setDataChanged(false);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("yrpg_btnok");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		// The current user's name is loaded up front and recorded as username in every log map
		// built below.
		long currentUserId = UserServiceHelper.getCurrentUserId();
		DynamicObject user = BusinessDataServiceHelper.loadSingle(currentUserId, "bos_user");
		String name = user.getString("name");// 当前用户
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		IDataModel model = this.getModel();
		DynamicObject dataEntity = model.getDataEntity(true);
		IFormView view = this.getView();
		String number = dataEntity.getString("yrpg_number");

		if (key.equals("yrpg_btnok")) {
			// Only the HUILIANYI target with opcode req is handled; any other combination ends the
			// click with no effect and no message.
			if ("HUILIANYI".equals(number)) {
				ArrayList billnolist = new ArrayList();
				String opcode = dataEntity.getString("yrpg_opcode");
				if (opcode.equals("req")) {
					// 获取申请单
					String billnos = dataEntity.getString("yrpg_" + opcode + "s");
					if (null == billnos || billnos.isEmpty()) {
						view.showTipNotification(ResManager.loadKDString("请添加同步数据。", "TripSyncPushSelPlugin_0",
								"fi-er-business"));
						return;
					}
					// split keeps empty pieces between commas, so "B1,,B2" yields three values,
					// and all of them count toward the limit.
					String[] billArr = billnos.split(",");
					// Example: "B1,B2,B3" gives three numbers and passes; eleven numbers are
					// rejected before anything is loaded or sent.
					if (billArr.length > 10) {
						view.showTipNotification(
								ResManager.loadKDString("一次同步数据不允许超过10条。", "TripSyncPushSelPlugin_1", "fi-er-business"));
						return;
					}
					for (int i = 0; i < billArr.length; i++) {
						String billno = billArr[i];
						billnolist.add(billno);

					}
					// Dotted paths pull entry and reference fields in the same load, and
					// getPostBody and its helpers read only these properties.
					String selectPro = "billno,yrpg_bgtype.yrpg_platform,applier,company,yrpg_hlyserial,amount,tripentry.startdate,tripentry.from,tripentry.to,tripentry.enddate,costcompany,costdept,tripentry.travelers,std_costcenter,description";
					DynamicObject[] bills = BusinessDataServiceHelper.load("er_tripreqbill", selectPro,
							new QFilter[]{new QFilter("billno", "in", billnolist)});
					for (DynamicObject bill : bills) {
						// Bills whose budget type platform is not A are skipped without any log
						// entry.
						if ("A".equals(bill.getString("yrpg_bgtype.yrpg_platform"))) {
							String postBody = getPostBody(bill);
							String response;
							try {
								response = httpPost(postBody);
							} catch (HttpStatusCodeException ex) {
								JSONObject error = new JSONObject();
								error.put("errorCode", ex.getRawStatusCode());
								error.put("message", ex.getResponseBodyAsString());
								response = error.toJSONString();
							}
							Map<String, Object> logMap = new HashMap<>();
							logMap.put("opname", "推送出差申请到汇联易");
							logMap.put("thirdappname", "汇联易");
							logMap.put("request", postBody);
							// Status starts as true and is set to false on each failure path
							// before the map is stored.
							logMap.put("status", "true");
							logMap.put("username", name);
							if (!StringUtils.isEmpty(response)) {
								JSONObject responseJSON = null;
								try {
									responseJSON = JSONObject.parseObject(response);
								} catch (Exception e1) {
									logMap.put("status", "false");
									map.put(bill.getString("billno") + "汇联易", logMap);
									continue;
								}
								String errorCode = responseJSON.getString("errorCode");
								// Any errorCode present, including the rewritten HTTP status,
								// marks failure; only its absence counts as success and leads on
								// to the middleware call.
								if (errorCode != null) {
									logMap.put("status", "false");
									logMap.put("request", postBody);
									logMap.put("opname", "出差申请单推送至汇联易");
									logMap.put("response", "申请单推送至汇联易失败,详细原因:" + responseJSON.getString("message"));
									map.put(bill.getString("billno") + "汇联易", logMap);
								} else {
									// Success is stored under a different key suffix from the
									// middleware entry, so one bill can produce two log rows.
									logMap.put("response", "申请单推送至汇联易成功！");
									map.put(bill.getString("billno") + "汇联易", logMap);
									String signature = null;
									try {
										signature = SignatureCryptUtil.getSignature();
									} catch (UnsupportedEncodingException e1) {
										// An encoding failure while creating the signature aborts
										// the whole click, so the log save at the end is not
										// reached.
										throw new RuntimeException(e1);
									}
									// The middleware URL is the system property with the signature
									// appended directly to its end.
									String midUrl = System.getProperty("yrpg.fi.em.midhly.url") + signature;
									// 组装header部分
									Map<String, String> header = new HashMap<>();
									header.put("Content-Type", "application/json;charset=utf-8");
									String reponseStrLogin = "";
									Map<String, Object> midlogMap = new HashMap<>();
									midlogMap.put("opname", "推送出差申请单至汇联易中间件");
									midlogMap.put("thirdappname", "HLY");
									midlogMap.put("opdesc", midUrl);
									midlogMap.put("request", postBody);
									midlogMap.put("status", "true");
									midlogMap.put("username", name);
									try {
										// 推送申请单至中间件
										reponseStrLogin = HttpClientUtils.postjson(midUrl, header,
												postBody.toString(), 20000, 40000);
									} catch (IOException ex) {
										midlogMap.put("response", "调用汇率易中间件接口异常！" + ex.getMessage());
										midlogMap.put("status", "false");
										map.put(bill.getString("billno") + "汇联易中间件", midlogMap);
									}
									midlogMap.put("response", reponseStrLogin);
									if (!StringUtils.isEmpty(reponseStrLogin)) {
										JSONObject responseStrJSON = null;
										try {
											responseStrJSON = JSONObject.parseObject(reponseStrLogin);
										} catch (Exception e2) {
											midlogMap.put("status", "false");
											map.put(bill.getString("billno") + "汇联易中间件", midlogMap);
											continue;
										}
										// Success is judged only by returnCode equal to the string
										// 1000; any other code is logged as failure together with
										// returnMessage.
										if (responseStrJSON.getString("returnCode").equals("1000")) {
											midlogMap.put("response", "推送出差申请单到汇联易中间件成功");
											map.put(bill.getString("billno") + "汇联易中间件", midlogMap);
										} else {
											midlogMap.put("status", "false");
											midlogMap.put("response", "调用汇率易中间件接口异常！错误信息是"
													+ responseStrJSON.get("returnMessage").toString());
											map.put(bill.getString("billno") + "汇联易中间件", midlogMap);
										}


									} else {
										midlogMap.put("status", "false");
										midlogMap.put("response", "接口返回值为空");
										map.put(bill.getString("billno") + "汇联易中间件", midlogMap);
									}

								}

							} else {
								logMap.put("status", "false");
								logMap.put("response", "接口返回值为空");
								map.put(bill.getString("billno") + "汇联易中间件", logMap);
							}
						}
					}
					// Logs are saved in a transaction of their own, so their commit does not
					// depend on any surrounding one. If any save fails, the transaction is marked
					// for rollback, the error is rethrown and map is not cleared.
					try (TXHandle h = TX.requiresNew()) {
						try {
							for (Map.Entry<String, Map<String, Object>> entry : map.entrySet()) {
								Map<String, Object> logMap = entry.getValue();
								APILogSave.saveApiLog(logMap);
							}
							map.clear();
						} catch (Throwable e1) {
							h.markRollback();
							throw e1;
						}
					}

				}
			}
		}
	}

	/**
	 * 获取出差申请单请求报文体
	 */
	public static String getPostBody(DynamicObject bill) {
		// Applicant and company come from the bill's applier and company numbers and businessCode
		// from billno, followed by fixed form and status codes, the custom fields and one budget
		// line.
		String employeeID = bill.getDynamicObject("applier").getString("number");
		String companyCode = bill.getDynamicObject("company").getString("number");
		String businessCode = bill.getString("billno");
		int hlyserial = bill.getInt("yrpg_hlyserial");
		JSONObject requestBody = new JSONObject();
		JSONObject applicant = new JSONObject();
		applicant.put("employeeID", employeeID);
		requestBody.put("applicant", applicant);
		requestBody.put("companyCode", companyCode);
		// Example: serial 0 sends the billno unchanged, while serial 2 sends billno_2.
		if (hlyserial == 0) {
			requestBody.put("businessCode", businessCode);
		} else {
			requestBody.put("businessCode", businessCode + "_" + String.valueOf(hlyserial));
		}
		requestBody.put("formCode", "001");
		requestBody.put("status", "1003");

		JSONArray custFormValues = new JSONArray();
		// 自定义字段
		Map<String, String> custFormValuesMap = TripSyncPushHlyFormPlugin.getCustFormValues(bill);
		Iterator<Map.Entry<String, String>> custFormValuesIterator = custFormValuesMap.entrySet().iterator();
		while (custFormValuesIterator.hasNext()) {
			JSONObject custFormValue = new JSONObject();
			Map.Entry<String, String> entry = custFormValuesIterator.next();
			String key = entry.getKey();
			String value = entry.getValue();
			custFormValue.put("fieldCode", key);
			custFormValue.put("messageKey", key);
			if (key.equals("select_company") || key.equals("select_department")) { //公司 部门出差单值内容不一样
				custFormValue.put("valueCode", value);
			} else {
				custFormValue.put("value", value);
			}
			custFormValues.add(custFormValue);
		}
		requestBody.put("custFormValues", custFormValues);
		// 差旅申请 itineraryBudgetDTOs
		JSONObject travelApplication = new JSONObject();
		JSONArray itineraryBudgetDTOs = new JSONArray();
		JSONObject itineraryBudgetDTO = new JSONObject();
		itineraryBudgetDTO.put("expenseTypeCode", "EXP770164");
		BigDecimal entryamount = bill.getBigDecimal("amount");
		itineraryBudgetDTO.put("expenseTypeCode", entryamount);
		itineraryBudgetDTO.put("currencyCode", "CNY");

		JSONArray expenseBudgetCustomValues = new JSONArray();
		// 自定义字段
		Map<String, String> budgetCustomFormValue = TripSyncPushHlyFormPlugin.getBudgetCustomFormValueDTO(bill);
		Iterator<Map.Entry<String, String>> budgetCustomIterator = budgetCustomFormValue.entrySet().iterator();
		while (budgetCustomIterator.hasNext()) {
			JSONObject expenseBudgetCustomValue = new JSONObject();
			Map.Entry<String, String> entry = budgetCustomIterator.next();
			String key = entry.getKey();
			String value = entry.getValue();
			expenseBudgetCustomValue.put("fieldCode", key);
			expenseBudgetCustomValue.put("messageKey", key);
			expenseBudgetCustomValue.put("value", value);

			expenseBudgetCustomValues.add(expenseBudgetCustomValue);
		}

		itineraryBudgetDTO.put("expenseBudgetCustomValueDTOs", expenseBudgetCustomValues);
		// JSONObject keeps one value per key, so these puts fix the final expenseTypeCode, amount
		// and currencyCode of the budget entry.
		itineraryBudgetDTO.put("expenseTypeCode", "EXP770164");
		itineraryBudgetDTO.put("amount", entryamount);
		itineraryBudgetDTO.put("currencyCode", "CNY");
		// Exactly one itinerary budget entry is sent, carrying the whole bill amount, however many
		// trip entries the bill has.
		itineraryBudgetDTOs.add(itineraryBudgetDTO);
		travelApplication.put("itineraryBudgetDTOs", itineraryBudgetDTOs);
		requestBody.put("travelApplication", travelApplication);

		return requestBody.toJSONString();
	}


	/**
	 * 将出差申请单推送至汇联易，返回响应报文
	 */
	public static String httpPost(String postBody) {
		// A fresh token is fetched on every call and sent both as the access_token query parameter
		// and in the Authorization header.
		String token = login();
		String centerUrl = System.getProperty("yrpg.fi.em.slhly.url") + "api/open/travelApplication/create" + "?access_token=" + token;
		// 发送post请求并接收响应
		int MAX_TIME_OUT = 120000;
		HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory();
		httpRequestFactory.setConnectionRequestTimeout(MAX_TIME_OUT);
		httpRequestFactory.setConnectTimeout(MAX_TIME_OUT);
		httpRequestFactory.setReadTimeout(MAX_TIME_OUT);
		RestTemplate restTemplate = new RestTemplate();
		restTemplate.setRequestFactory(httpRequestFactory);
		HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.set("Authorization", "Bearer  ".concat(token));
		httpHeaders.set("Content-Type", "application/json");
		HttpEntity httpEntity = new HttpEntity(postBody, httpHeaders);

		// Returns the raw body. HTTP error statuses surface as HttpStatusCodeException for click
		// to handle, and other client failures propagate unchecked.
		ResponseEntity<String> exchange = restTemplate.exchange(centerUrl, HttpMethod.POST, httpEntity, String.class);
		String respone = exchange.getBody();
		return respone;
	}

	/**
	 * 获取汇联易的 access_token
	 */
	public static String login() {
		// Uses the OAuth client-credentials grant: the client id and secret from system properties
		// are joined as id:secret, Base64-encoded into a Basic header and posted as form data with
		// scope write.
		String tokenUrl = System.getProperty("yrpg.fi.em.slhly.url") + "oauth/token";
		String clientId = System.getProperty("yrpg.fi.em.slhly.url.clientId");
		String securet = System.getProperty("yrpg.fi.em.slhly.url.securet");
		int MAX_TIME_OUT = 120000;
		// 发送post请求并接收响应
		HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory();
		httpRequestFactory.setConnectionRequestTimeout(MAX_TIME_OUT);
		httpRequestFactory.setConnectTimeout(MAX_TIME_OUT);
		httpRequestFactory.setReadTimeout(MAX_TIME_OUT);
		RestTemplate restTemplate = new RestTemplate();
		restTemplate.setRequestFactory(httpRequestFactory);
		HttpHeaders httpHeaders = new HttpHeaders();
		String authStr = clientId.concat(":").concat(securet);
		String authStrEnc = new String(Base64.encodeBase64(authStr.getBytes())); // 上述 str （client_id+“:”+secret）转化为 base64
		httpHeaders.set("Authorization", "Basic ".concat(authStrEnc));

		MultiValueMap<String, String> formData = new LinkedMultiValueMap<String, String>();
		formData.add("grant_type", "client_credentials");
		formData.add("scope", "write");
		// Passing a MultiValueMap makes RestTemplate encode the body as
		// application/x-www-form-urlencoded.
		HttpEntity httpEntity = new HttpEntity(formData, httpHeaders);

		ResponseEntity<String> exchange = restTemplate.exchange(tokenUrl, HttpMethod.POST, httpEntity, String.class);
		String respone = exchange.getBody();
		JSONObject responseJson = JSONObject.parseObject(respone);
		// Returns null when the response JSON has no access_token field.
		String token = responseJson.getString("access_token");
		return token;
	}


	/**
	 * 获取汇联易报文—自定义字段—申请单
	 */
	public static Map<String, String> getCustFormValues(DynamicObject bill) {
		// Cost company and department numbers go out as select_company and select_department, so
		// both references must be set on the bill.
		String company = bill.getDynamicObject("costcompany").getString("number");
		String costdept = bill.getDynamicObject("costdept").getString("number");
		DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
		// The dates span the whole trip, with the start taken from the first entry and the end
		// from the last, so the result depends on entry order.
		Date begindate = tripentrys.get(0).getDate("startdate");

		// 获取出差人员
		JSONArray participants = new JSONArray();
		// Only the first entry's travelers become participants. Each is resolved through its
		// fbasedataid key to a bos_user record and sent by user number, for example
		// [{"participant":{"employeeID":"U1"}}].
		DynamicObjectCollection travelers = tripentrys.get(0).getDynamicObjectCollection("travelers");
		for (DynamicObject traveler : travelers) {
			JSONObject participant = new JSONObject();
			JSONObject employeeID = new JSONObject();
			DynamicObject basedataObj = traveler.getDynamicObject("fbasedataid");
			long id = (long) basedataObj.getPkValue();
			DynamicObject user = BusinessDataServiceHelper.loadSingle(id, "bos_user");
			String usernumber = user.getString("number");
			employeeID.put("employeeID", usernumber);
			participant.put("participant", employeeID);
			participants.add(participant);
		}

		Date enddate = tripentrys.get(tripentrys.size() - 1).getDate("enddate");

		// The end time is moved to 23:59:59 of its day so the last day counts in full;
		// milliseconds are left as they were.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(enddate);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		enddate = calendar.getTime();

		// Z renders the numeric zone offset, such as +0800, after the seconds.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		String strDate = formatter.format(begindate);
		String endDate = formatter.format(enddate);

		String costcenter = bill.getDynamicObject("std_costcenter").getString("number");
		String description = bill.getString("description");

		Map<String, String> custFormValueMap = new HashMap<>();
		custFormValueMap.put("select_company", company);
		custFormValueMap.put("select_department", costdept);
		custFormValueMap.put("select_participant", participants.toJSONString());
		custFormValueMap.put("start_date", strDate);
		custFormValueMap.put("end_date", endDate);
		custFormValueMap.put("select_cost_center", costcenter);
		custFormValueMap.put("title", description);
		// BookingType and TravelType are fixed codes sent for every bill.
		custFormValueMap.put("BookingType", "2");
		custFormValueMap.put("TravelType", "3");
		return custFormValueMap;
	}

	/**
	 * Builds the journey fields of the budget line: the scene from a system property, a fixed
	 * journey type list, the same start and end times as getCustFormValues, the mapped city codes,
	 * and the bill amount as text.
	 */
	public static Map<String, String> getBudgetCustomFormValueDTO(DynamicObject bill) {
		DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
		Date begindate = tripentrys.get(0).getDate("startdate");

		ArrayList<Object> cityids = new ArrayList<>();
		ArrayList<String> citycodes = new ArrayList<>();
		// The origin and destination ids of every entry are collected and matched against the
		// admindivisionid of er_city records.
		for (DynamicObject tripentry : tripentrys) {
			long fromid = tripentry.getDynamicObject("from").getLong("id");
			long toid = tripentry.getDynamicObject("to").getLong("id");
			cityids.add(fromid);
			cityids.add(toid);
		}

		DynamicObject[] citys = BusinessDataServiceHelper.load(
				"er_city",
				"yrpg_hlycode,admindivisionid",
				new QFilter[]{new QFilter("admindivisionid.id", "in", cityids)}
		);

		// Example: three matched cities with codes C1, C2 and C3 give "C1,C2,C3" with no trailing
		// comma. The order follows the load result, and no match gives an empty string.
		StringBuilder city = new StringBuilder();
		for (int i = 0; i < citys.length; i++) {
			city.append(citys[i].getString("yrpg_hlycode"));
			if (i < citys.length - 1) {
				city.append(",");
			}
		}

		Date enddate = tripentrys.get(tripentrys.size() - 1).getDate("enddate");

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(enddate);
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		enddate = calendar.getTime();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		String strDate = formatter.format(begindate);
		String endDate = formatter.format(enddate);

		Map<String, String> budgetCustomFormValueMap = new HashMap<>();
		// If the property is not set, com_journey_scene is sent as null.
		String scene = System.getProperty("yrpg.fi.em.slhly.url.scene");
		budgetCustomFormValueMap.put("com_journey_scene", scene);
		budgetCustomFormValueMap.put("com_journey_type", "[{\"type\":1003,\"name\":\"酒店\"},{\"type\":1001,\"name\":\"机票\"},{\"type\":1002,\"name\":\"火车\"}]");
		budgetCustomFormValueMap.put("com_journey_start_date", strDate);
		budgetCustomFormValueMap.put("com_journey_end_date", endDate);
		budgetCustomFormValueMap.put("com_journey_city", city.toString());
		budgetCustomFormValueMap.put("com_journey_standard", bill.getString("amount"));

		return budgetCustomFormValueMap;
	}
}
