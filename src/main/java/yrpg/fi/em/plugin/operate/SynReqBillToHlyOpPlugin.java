/*
 * Pushes travel request data to an external travel service, then to a middleware endpoint, when an
 * operation runs on a travel request bill ("er_tripreqbill") or a travel reimbursement bill
 * ("er_tripreimbursebill"); it then saves one API log per recorded outcome. initialize records the
 * entity number, and onPreparePropertys uses it to choose which fields get loaded.
 * beforeExecuteOperationTransaction sends the bill to one of two sync methods, and both use
 * getPostBody, httpPostOrError and the same middleware call. Both sync methods add log maps to the
 * instance field map, and afterExecuteOperationTransaction saves those logs in its own transaction
 * and then clears the map.
 */
package yrpg.fi.em.plugin.operate;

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
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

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

public class SynReqBillToHlyOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    /**
     * Log entries collected during beforeExecuteOperationTransaction and written by
     * afterExecuteOperationTransaction. Each key is a label prefix joined to a bill primary key,
     * so a later entry with the same prefix and bill replaces the earlier one.
     */
    private Map<String, Map<String, Object>> map = new HashMap<>();

    private String entityNumber;
    private String operateKey;
    @Override
    public void initialize(InitOperationArgs e) {
        super.initialize(e);
        // billEntityType is inherited from the parent plugin. entityNumber is set only when that
        // type is a BillEntityType, and it stays null otherwise.
        MainEntityType billEntityType = this.billEntityType;
        BillEntityType mainType = null;
        if (billEntityType instanceof BillEntityType) {
            mainType = (BillEntityType) billEntityType;
        }
        if (mainType != null) {
            this.entityNumber = mainType.getName();
        }

    }
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only fields listed here are loaded into the data entities this operation receives. A
        // reimbursement bill needs its write-off apply bill number and the yrpg_iscxbill flag. A
        // request bill needs every field that getPostBody, getCustFormValues and
        // getBudgetCustomFormValueDTO read.
        e.getFieldKeys().add("yrpg_hlyserial");
        if(entityNumber.equals("er_tripreimbursebill")){
            e.getFieldKeys().add("writeoffapply.applybillno");
            e.getFieldKeys().add("yrpg_iscxbill");
        }
        if(entityNumber.equals("er_tripreqbill")){
            e.getFieldKeys().add("yrpg_bgtype.yrpg_platform");
            e.getFieldKeys().add("applier");
            e.getFieldKeys().add("company");
            e.getFieldKeys().add("yrpg_hlyserial");
            e.getFieldKeys().add("amount");
            e.getFieldKeys().add("tripentry.startdate");
            e.getFieldKeys().add("tripentry.from");
            e.getFieldKeys().add("tripentry.to");
            e.getFieldKeys().add("tripentry.enddate");
            e.getFieldKeys().add("costcompany");
            e.getFieldKeys().add("costdept");
            e.getFieldKeys().add("tripentry.travelers");
            e.getFieldKeys().add("std_costcenter");
            e.getFieldKeys().add("description");
        }
    }
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

       // Entity numbers other than these two trigger no push and add no log entry.
       if(entityNumber.equals("er_tripreqbill")){
           synReqBillSync(e);
       }else if (entityNumber.equals("er_tripreimbursebill")){
           synReimBurseSync(e);
       }

    }


    /**
     * Handles the bills being operated on when they are travel request bills. Each eligible bill
     * is first sent to the travel service. Only when that reply parses and has no errorCode is the
     * same JSON body posted to the middleware URL. Every outcome is stored in map under the "汇联易"
     * or "汇联易中间件" prefix plus the bill's primary key.
     */
    private void synReqBillSync(BeforeOperationArgs e){
        DynamicObject[] bills = e.getDataEntities();
        //获取当前登录用户
        long currentUserId = UserServiceHelper.getCurrentUserId();
        // The current user's display name is written into every log entry this call creates.
        DynamicObject user = BusinessDataServiceHelper.loadSingle(currentUserId, "bos_user");
        String name = user.getString("name");
        for (DynamicObject bill : bills) {
            // Only bills whose budget type has platform code "A" are pushed. Any other bill adds
            // nothing to map.
            if("A".equals(bill.getString("yrpg_bgtype.yrpg_platform"))){
                String postBody = getPostBody(bill);
                // HTTP error statuses come back as JSON carrying errorCode, so the errorCode check
                // below covers them too. Other exceptions from the token or create calls propagate
                // and stop the operation.
                String response = httpPostOrError(postBody);
                Map<String,Object> logMap = new HashMap<>();
                logMap.put("opname", "推送出差申请到汇联易");
                logMap.put("thirdappname","汇联易");
                logMap.put("request",postBody );
                // Status starts as "true" and is changed to "false" in each failure branch below.
                logMap.put("status","true");
                logMap.put("username",name);
                if(!StringUtils.isEmpty(response)){
                    JSONObject responseJSON = null;
                    try{
                        responseJSON = JSONObject.parseObject(response);
                    }catch (Exception e1){
                        logMap.put("status", "false");
                        map.put("汇联易" + bill.getPkValue(), logMap);
                        continue;
                    }
                    String errorCode = responseJSON.getString("errorCode");
                    // Any non-null errorCode counts as a failure, whether the service put it in
                    // its body or httpPostOrError added it from an HTTP status. The service's
                    // message is appended to the logged reason.
                    if(errorCode != null){
                        logMap.put("status", "false");
                        logMap.put("request",postBody );
                        logMap.put("opname", "出差申请单推送至汇联易");
                        logMap.put("response", "申请单推送至汇联易失败,详细原因:"+responseJSON.getString("message"));
                        map.put("汇联易" + bill.getPkValue(), logMap);
                    }else {
                        logMap.put("response", "申请单推送至汇联易成功！");
                        map.put("汇联易" + bill.getPkValue(), logMap);
                        String signature = null;
                        try {
                            // A failure to produce the signature is rethrown unchecked, which
                            // stops processing of every remaining bill.
                            signature = SignatureCryptUtil.getSignature();
                        } catch (UnsupportedEncodingException ex) {
                            throw new RuntimeException(ex);
                        }
                        // The middleware URL is the configured base URL with the signature
                        // appended directly to it.
                        String midUrl = System.getProperty("yrpg.fi.em.midhly.url")+signature;
                        Map<String, String> header = new HashMap();
                        header.put("Content-Type", "application/json;charset=utf-8");
                        String reponseStrLogin = "";
                        Map<String,Object> midlogMap = new HashMap<>();
                        midlogMap.put("opname", "推送出差申请单至汇联易中间件");
                        midlogMap.put("thirdappname","HLY");
                        midlogMap.put("opdesc",midUrl );
                        midlogMap.put("request",postBody );
                        midlogMap.put("status","true");
                        midlogMap.put("username",name);
                        try {
                            // Posts the same body already accepted by the service, with 20000 and
                            // 40000 as the timeout arguments. An IOException is recorded as a
                            // failure here, and then the code below continues with an empty reply.
                            reponseStrLogin = HttpClientUtils.postjson(midUrl, header, postBody.toString(), 20000, 40000);
                        } catch (IOException ex) {
                            midlogMap.put("response","调用汇率易中间件接口异常！"+ex.getMessage());
                            midlogMap.put("status", "false");
                            map.put("汇联易中间件" + bill.getPkValue(), midlogMap);
                        }
                        midlogMap.put("response",reponseStrLogin);
                        if (!StringUtils.isEmpty(reponseStrLogin)) {
                            // 解析返回的结果
                            JSONObject responseStrJSON = null;
                            try {
                                responseStrJSON = JSONObject.parseObject(reponseStrLogin);
                            }catch (Exception e3){
                                midlogMap.put("status", "false");
                                map.put("汇联易中间件" + bill.getPkValue(), midlogMap);
                                continue;
                            }
                            // Only the returnCode "1000" counts as success. Any other code records
                            // the middleware's returnMessage as the failure reason.
                            if (!responseStrJSON.getString("returnCode").equals("1000")) {//失败
                                midlogMap.put("status", "false");
                                midlogMap.put("response","调用汇率易中间件接口异常！错误信息是"+responseStrJSON.get("returnMessage").toString());
                                map.put("汇联易中间件" + bill.getPkValue(), midlogMap);
                            } else {
                                midlogMap.put("response","推送出差申请单到汇联易中间件成功");
                                map.put("汇联易中间件" + bill.getPkValue(), midlogMap);
                            }
                        } else {
                            midlogMap.put("status", "false");
                            midlogMap.put("response","接口返回值为空");
                            map.put("汇联易中间件" + bill.getPkValue(), midlogMap);
                        }
                    }
                }else {
                    logMap.put("status", "false");
                    logMap.put("response", "接口返回值为空");
                    map.put("汇联易中间件" + bill.getPkValue(), logMap);
                }

            }
        }
    }

    /**
     * Handles reimbursement bills. It collects the apply bill numbers they write off, loads those
     * travel request bills, and pushes each one exactly as synReqBillSync does. The log keys here
     * use the request bill's primary key, not the reimbursement bill's.
     */
    private void synReimBurseSync(BeforeOperationArgs e){
        DynamicObject[] bills = e.getDataEntities();
        //获取当前登录用户
        long currentUserId = UserServiceHelper.getCurrentUserId();
        DynamicObject user = BusinessDataServiceHelper.loadSingle(currentUserId, "bos_user");
        String name = user.getString("name");
        ArrayList billnoList = new ArrayList();
        for (DynamicObject bill : bills) {
            // Bills flagged yrpg_iscxbill are skipped. For the others, only the first write-off
            // row is read, so the bill needs at least one such row.
            Boolean iscxbill = bill.getBoolean("yrpg_iscxbill");
            if(!iscxbill){
                DynamicObjectCollection writeoffapplys = bill.getDynamicObjectCollection("writeoffapply");
                DynamicObject writeoffapply = writeoffapplys.get(0);
                String applybillno = writeoffapply.getString("applybillno");
                billnoList.add(applybillno);
            }
        }
        // These request bills were not loaded through onPreparePropertys, so the field list here
        // must include everything getPostBody and its helpers read. Several reimbursement bills
        // that name the same apply bill number still match that request bill through a single "in"
        // filter.
        DynamicObject[] reqBills = BusinessDataServiceHelper.load("er_tripreqbill", "yrpg_bgtype,yrpg_bgtype.yrpg_platform,tripentry.travelers,applier,company,billno,yrpg_hlyserial,amount,costcompany,costdept,tripentry.startdate,tripentry.enddate,std_costcenter,description,tripentry.from,tripentry.to", new QFilter[]{new QFilter("billno", "in", billnoList)});
        for (DynamicObject reqBill : reqBills) {
            if("A".equals(reqBill.getString("yrpg_bgtype.yrpg_platform"))){
                // From this point the flow matches synReqBillSync line for line, including the
                // platform "A" check, error handling, the middleware call and log keys.
                String postBody = getPostBody(reqBill);
                String response = httpPostOrError(postBody);
                Map<String,Object> logMap = new HashMap<>();
                logMap.put("opname", "推送出差申请到汇联易");
                logMap.put("thirdappname","汇联易");
                logMap.put("request",postBody );
                logMap.put("status","true");
                logMap.put("username",name);
                if(!StringUtils.isEmpty(response)){
                    JSONObject responseJSON = null;
                    try{
                        responseJSON = JSONObject.parseObject(response);
                    }catch (Exception e1){
                        logMap.put("status", "false");
                        map.put("汇联易" + reqBill.getPkValue(), logMap);
                        continue;
                    }
                    String errorCode = responseJSON.getString("errorCode");
                    if(errorCode != null){
                        logMap.put("status", "false");
                        logMap.put("request",postBody );
                        logMap.put("opname", "出差申请单推送至汇联易");
                        logMap.put("response", "申请单推送至汇联易失败,详细原因:"+responseJSON.getString("message"));
                        map.put("汇联易" + reqBill.getPkValue(), logMap);
                    }else {
                        logMap.put("response", "申请单推送至汇联易成功！");
                        map.put("汇联易" + reqBill.getPkValue(), logMap);
                        String signature = null;
                        try {
                            signature = SignatureCryptUtil.getSignature();
                        } catch (UnsupportedEncodingException ex) {
                            throw new RuntimeException(ex);
                        }
                        String midUrl = System.getProperty("yrpg.fi.em.midhly.url")+signature;
                        Map<String, String> header = new HashMap();
                        header.put("Content-Type", "application/json;charset=utf-8");
                        String reponseStrLogin = "";
                        Map<String,Object> midlogMap = new HashMap<>();
                        midlogMap.put("opname", "推送出差申请单至汇联易中间件");
                        midlogMap.put("thirdappname","HLY");
                        midlogMap.put("opdesc",midUrl );
                        midlogMap.put("request",postBody );
                        midlogMap.put("status","true");
                        midlogMap.put("username",name);
                        try {
                            reponseStrLogin = HttpClientUtils.postjson(midUrl, header, postBody.toString(), 20000, 40000);
                        } catch (IOException ex) {
                            midlogMap.put("response","调用汇率易中间件接口异常！"+ex.getMessage());
                            midlogMap.put("status", "false");
                            map.put("汇联易中间件" + reqBill.getPkValue(), midlogMap);
                        }
                        midlogMap.put("response",reponseStrLogin);
                        if (!StringUtils.isEmpty(reponseStrLogin)) {
                            // 解析返回的结果
                            JSONObject responseStrJSON = null;
                            try {
                                responseStrJSON = JSONObject.parseObject(reponseStrLogin);
                            }catch (Exception e3){
                                midlogMap.put("status", "false");
                                map.put("汇联易中间件" + reqBill.getPkValue(), midlogMap);
                                continue;
                            }
                            if (!responseStrJSON.getString("returnCode").equals("1000")) {//失败
                                midlogMap.put("status", "false");
                                midlogMap.put("response","调用汇率易中间件接口异常！错误信息是"+responseStrJSON.get("returnMessage").toString());
                                map.put("汇联易中间件" + reqBill.getPkValue(), midlogMap);
                            } else {
                                midlogMap.put("response","推送出差申请单到汇联易中间件成功");
                                map.put("汇联易中间件" + reqBill.getPkValue(), midlogMap);
                            }
                        } else {
                            midlogMap.put("status", "false");
                            midlogMap.put("response","接口返回值为空");
                            map.put("汇联易中间件" + reqBill.getPkValue(), midlogMap);
                        }
                    }
                }else {
                    logMap.put("status", "false");
                    logMap.put("response", "接口返回值为空");
                    map.put("汇联易中间件" + reqBill.getPkValue(), logMap);
                }

            }
        }
    }

    /**
     * 获取post请求体
     * @param bill
     * @return
     */
    public static String getPostBody(DynamicObject bill){
        // applier and company must be set, because their numbers are read directly without checks.
        String employeeID = bill.getDynamicObject("applier").getString("number");
        String companyCode = bill.getDynamicObject("company").getString("number");
        String businessCode = bill.getString("billno");
        int hlyserial =  bill.getInt("yrpg_hlyserial");
        JSONObject requestBody = new JSONObject();
        JSONObject applicant = new JSONObject();
        applicant.put("employeeID", employeeID);
        requestBody.put("applicant", applicant);
        requestBody.put("companyCode", companyCode);
        // yrpg_hlyserial adds a suffix to businessCode when it is not zero. For example, billno
        // "B100" with serial 2 is sent as "B100_2", and with serial 0 it is sent as "B100".
        if (hlyserial==0){
            requestBody.put("businessCode", businessCode);
        }else {
            requestBody.put("businessCode", businessCode+"_"+String.valueOf(hlyserial));
        }
        // formCode "001" and status "1003" are fixed for every request.
        requestBody.put("formCode", "001");
        requestBody.put("status", "1003");
        JSONArray custFormValues = new JSONArray();
        // Each entry of the map becomes one object that has the key as both fieldCode and
        // messageKey. HashMap iteration sets the array order.
        Map<String,String> custFormValuesMap = getCustFormValues(bill);
        for (Map.Entry<String, String> entry: custFormValuesMap.entrySet()){
            JSONObject custFormValue = new JSONObject();
            String key = entry.getKey();
            String value = entry.getValue();
            custFormValue.put("fieldCode", key);
            custFormValue.put("messageKey", key);
            // Company and department numbers are sent as valueCode. Every other field is sent as
            // value.
            if(key.equals("select_company") || key.equals("select_department")){
                custFormValue.put("valueCode", value);
            }else {
                custFormValue.put("value", value);
            }
            custFormValues.add(custFormValue);
        }
        requestBody.put("custFormValues", custFormValues);
        JSONObject travelApplication = new JSONObject();
        JSONArray itineraryBudgetDTOs = new JSONArray();
        // The whole bill becomes one itinerary budget entry whose amount is the bill's header
        // amount.
        JSONObject itineraryBudgetDTO = new JSONObject();
        itineraryBudgetDTO.put("expenseTypeCode", "EXP770164");
        BigDecimal entryamount = bill.getBigDecimal("amount");
        itineraryBudgetDTO.put("expenseTypeCode",entryamount);
        itineraryBudgetDTO.put("currencyCode", "CNY");
        JSONArray expenseBudgetCustomValues = new JSONArray();
        Map<String,String> budgetCustomFormValue = getBudgetCustomFormValueDTO(bill);
        for (Map.Entry<String,String> entry: budgetCustomFormValue.entrySet()){
            JSONObject expenseBudgetCustomValue = new JSONObject();
            String key = entry.getKey();
            String value = entry.getValue();
            expenseBudgetCustomValue.put("fieldCode", key);
            expenseBudgetCustomValue.put("messageKey", key);
            expenseBudgetCustomValue.put("value", value);
            expenseBudgetCustomValues.add(expenseBudgetCustomValue);
        }
        // A repeated put replaces the earlier value for that key. The expenseTypeCode, amount and
        // currencyCode set here are the values that end up in the body.
        itineraryBudgetDTO.put("expenseBudgetCustomValueDTOs", expenseBudgetCustomValues);
        itineraryBudgetDTO.put("expenseTypeCode", "EXP770164");
        itineraryBudgetDTO.put("amount", entryamount);
        itineraryBudgetDTO.put("currencyCode", "CNY");
        itineraryBudgetDTOs.add(itineraryBudgetDTO);
        travelApplication.put("itineraryBudgetDTOs", itineraryBudgetDTOs);
        requestBody.put("travelApplication", travelApplication);
        return requestBody.toJSONString();
    }

    /**
     * 推送申请单，汇联易返回的HTTP错误转成带errorCode的返回值
     */
    private static String httpPostOrError(String postBody) {
        try {
            return httpPost(postBody);
        } catch (HttpStatusCodeException ex) {
            JSONObject error = new JSONObject();
            error.put("errorCode", ex.getRawStatusCode());
            error.put("message", ex.getResponseBodyAsString());
            return error.toJSONString();
        }
    }

    /**
     * post获取汇联易接口数据对接
     * @param postBody
     * @return
     */
    public static String httpPost(String postBody){
        // Fetches a new token on every push, and no token is cached between bills. The token is
        // sent both as the access_token query parameter and in the Authorization header.
        String token=login();
        String centerUrl = System.getProperty("yrpg.fi.em.slhly.url")+"api/open/travelApplication/create?access_token="+token;
        // 2 × 60 × 1000 = 120000 ms, so each of the three timeouts below is two minutes.
        int MAX_TIME_OUT = 2 * 60 * 1000;
        HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory();
        //从连接池获取连接的超时时间
        httpRequestFactory.setConnectionRequestTimeout(MAX_TIME_OUT);
        //客户端和服务器建立连接的超时时间
        httpRequestFactory.setConnectTimeout(MAX_TIME_OUT);
        //数据传输的超时时间
        httpRequestFactory.setReadTimeout(MAX_TIME_OUT);
        RestTemplate restTemplate = new RestTemplate();
        restTemplate.setRequestFactory(httpRequestFactory);

        String respone="";

        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set("Authorization", "Bearer  ".concat(token));
        httpHeaders.set("Content-Type", "application/json");
        HttpEntity<String> httpEntity = new HttpEntity<>(postBody, httpHeaders);
        // RestTemplate's default error handler throws HttpStatusCodeException subclasses for 4xx
        // and 5xx replies. httpPostOrError catches those.
        ResponseEntity<String> exchange = restTemplate.exchange(centerUrl, HttpMethod.POST, httpEntity, String.class);
        respone = exchange.getBody();
        return respone;
    }

    /**
     * 获取token
     * @return
     */
    public static String login(){

        // Follows the OAuth2 client-credentials flow. The client id and secret come from system
        // properties and are sent as HTTP Basic credentials.
        String tokenUrl = System.getProperty("yrpg.fi.em.slhly.url")+"oauth/token";
        String clientId = System.getProperty("yrpg.fi.em.slhly.url.clientId");
        String securet = System.getProperty("yrpg.fi.em.slhly.url.securet");
        int MAX_TIME_OUT = 2 * 60 * 1000;

        HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory();
        //从连接池获取连接的超时时间
        httpRequestFactory.setConnectionRequestTimeout(MAX_TIME_OUT);
        //客户端和服务器建立连接的超时时间
        httpRequestFactory.setConnectTimeout(MAX_TIME_OUT);
        //数据传输的超时时间
        httpRequestFactory.setReadTimeout(MAX_TIME_OUT);
        RestTemplate restTemplate = new RestTemplate();
        restTemplate.setRequestFactory(httpRequestFactory);

        HttpHeaders httpHeaders = new HttpHeaders();
        String authStr = clientId.concat(":").concat(securet);
        // Basic credentials are the Base64 of "clientId:secret". getBytes() encodes them with the
        // JVM default charset.
        String authStrEnc = new String(Base64.encodeBase64(authStr.getBytes()));
        httpHeaders.set("Authorization", "Basic ".concat(authStrEnc));
        // A MultiValueMap body is sent by RestTemplate's form converter as an
        // application/x-www-form-urlencoded form.
        MultiValueMap<String, String> formData = new LinkedMultiValueMap<String, String>();
        formData.add("grant_type", "client_credentials");
        formData.add("scope", "write");
        HttpEntity<MultiValueMap<String, String>> httpEntity = new HttpEntity<>(formData, httpHeaders);
        String token="";
        ResponseEntity<String> exchange = restTemplate.exchange(tokenUrl, HttpMethod.POST, httpEntity, String.class);
        String respone = exchange.getBody();
        JSONObject responseJson = JSONObject.parseObject(respone);
        // If the reply has no access_token, null is returned.
        token = responseJson.getString("access_token");
       return token;
    }

    /**
     * Builds the custom form fields for the request header. These are the cost company and cost
     * department numbers, a participants JSON array, the trip start and end, the cost center
     * number, the description as title, and fixed values "2" for BookingType and "3" for
     * TravelType. costcompany, costdept and std_costcenter must be set.
     */
    public static Map<String,String> getCustFormValues(DynamicObject bill){
        String company = bill.getDynamicObject("costcompany").getString("number");
        String costdept = bill.getDynamicObject("costdept").getString("number");
        DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
        // The start date and travelers come only from the first trip entry, so at least one entry
        // is required.
        Date begindate = tripentrys.get(0).getDate("startdate");
        JSONArray participants = new JSONArray();
        DynamicObjectCollection travelers = tripentrys.get(0).getDynamicObjectCollection("travelers");
        for (DynamicObject traveler : travelers){
            JSONObject participant = new JSONObject();
            JSONObject employeeID = new JSONObject();
            DynamicObject basedataObj = traveler.getDynamicObject("fbasedataid");
            // The traveler's base data primary key is cast to long. Each traveler costs one
            // bos_user load to read its number.
            long id = (long) basedataObj.getPkValue();
            DynamicObject user= BusinessDataServiceHelper.loadSingle(id, "bos_user");
            String usernumber = user.getString("number");
            employeeID.put("employeeID", usernumber);
            // Each traveler becomes an element like {"participant":{"employeeID":"U01"}}, where
            // U01 is the user number.
            participant.put("participant",employeeID);
            participants.add(participant);
        }

        // The end date comes from the last trip entry. This assumes the entries are in itinerary
        // order.
        Date enddate = tripentrys.get(tripentrys.size() - 1).getDate("enddate");
        // 将时间设置为 23:59:59
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(enddate);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        enddate = calendar.getTime();
        // The Z pattern writes the JVM default zone offset, such as +0800, after the seconds.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

        String strDate = formatter.format(begindate);
        String endDate = formatter.format(enddate);
        String costcenter = bill.getDynamicObject("std_costcenter").getString("number");
        String description = bill.getString("description");
        Map<String,String> custFormValueMap = new HashMap<>();
        custFormValueMap.put("select_company",company);
        custFormValueMap.put("select_department",costdept);
        custFormValueMap.put("select_participant",participants.toJSONString());
        custFormValueMap.put("start_date", strDate);
        custFormValueMap.put("end_date", endDate);
        custFormValueMap.put("select_cost_center",costcenter);
        custFormValueMap.put("title",description);
        custFormValueMap.put("BookingType","2");
        custFormValueMap.put("TravelType","3");
        return custFormValueMap;
    }

    /**
     * Builds the custom values for the single budget entry: configured scene, fixed journey types
     * (hotel, flight, train), start and end of the trip, a comma-joined city code list, and the
     * bill amount as the travel standard.
     */
    public static Map<String, String> getBudgetCustomFormValueDTO(DynamicObject bill){
        DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
        Date begindate = tripentrys.get(0).getDate("startdate");
        ArrayList<Object> cityids = new ArrayList<>();
        ArrayList<Object> citycodes = new ArrayList<>();
        // Every trip entry contributes its from and to ids, so repeated cities are repeated in
        // this list.
        for (DynamicObject tripentry : tripentrys) {
            long fromid = tripentry.getDynamicObject("from").getLong("id");
            long toid = tripentry.getDynamicObject("to").getLong("id");
            cityids.add(fromid);
            cityids.add(toid);
        }
        // City records are matched by admindivisionid.id against the from/to ids. Each matching
        // record appears once, in query order rather than itinerary order.
        DynamicObject[] citys = BusinessDataServiceHelper.load("er_city", "yrpg_hlycode,admindivisionid", new QFilter[]{new QFilter("admindivisionid.id", "in", cityids)});
        StringBuilder city = new StringBuilder();
        // Joins the codes with commas. For example, three matches with codes X, Y and Z give
        // "X,Y,Z", and no matches give an empty string.
        for (int i = 0; i < citys.length; i++) {
            city.append(citys[i].getString("yrpg_hlycode"));
            if (i < citys.length - 1) {
                city.append(",");
            }
        }
        // Same end-of-day adjustment and format as getCustFormValues, so both field sets carry the
        // same start and end strings.
        Date enddate = tripentrys.get(tripentrys.size() - 1).getDate("enddate");
        // 将时间设置为 23:59:59
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(enddate);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        enddate = calendar.getTime();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        String strDate = formatter.format(begindate);
        String endDate = formatter.format(enddate);

        Map<String,String> budgetCustomFormValueMap = new HashMap<>();
        // The scene value comes from a system property. When that property is unset, the value
        // stored is null.
        String scene = System.getProperty("yrpg.fi.em.slhly.url.scene");
        budgetCustomFormValueMap.put("com_journey_scene",scene);
        budgetCustomFormValueMap.put("com_journey_type","[{\"type\":1003,\"name\":\"酒店\"},{\"type\":1001,\"name\":\"机票\"},{\"type\":1002,\"name\":\"火车\"}]");
        budgetCustomFormValueMap.put("com_journey_start_date",strDate);
        budgetCustomFormValueMap.put("com_journey_end_date",endDate);
        budgetCustomFormValueMap.put("com_journey_city",city.toString());
        budgetCustomFormValueMap.put("com_journey_standard",bill.getString("amount"));
        return budgetCustomFormValueMap;
    }

    /**
     * Writes every collected log entry after the operation transaction. TX.requiresNew gives log
     * saving its own transaction. Any Throwable marks that transaction for rollback and is
     * rethrown, which leaves map uncleared. The map is cleared only after every entry has been
     * saved.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        //保存日志
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                for (Map.Entry<String, Map<String, Object>> entry : map.entrySet()) {
                    Map<String, Object> logMap = entry.getValue();
                    APILogSave.saveApiLog(logMap);
                }
                map.clear();
            } catch (Throwable ex) {
                txHandle.markRollback();
                throw ex;
            }
        }

    }


}
