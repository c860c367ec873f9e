/*
 * Invalidates trip request bills on a remote expense service when the bound operation runs on a
 * trip request bill or a trip reimbursement bill, and writes the outcome of the remote calls to
 * the platform's API log tables. initialize records which bill type is running, onPreparePropertys
 * loads the fields that type needs, and beforeExecuteOperationTransaction routes to the matching
 * sync method. Both sync methods build the same JSON, call httpPost (which first calls login for a
 * token), and log through saveApiLog and saveDetailApiLog. For the closebill operation they also
 * push an abandoned status to a second, middleware URL. Each platform-A request bill then has its
 * yrpg_hlyserial counter bumped and saved, so the next call uses a new businessCode.
 */
package yrpg.fi.em.plugin.operate;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.nacos.common.codec.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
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
import org.springframework.web.client.RestTemplate;

import yrpg.fi.em.plugin.utils.SignatureCryptUtil;

public class AbandonHlyBillOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    /**
     * Form id of the bill the operation runs on, set in initialize; both later handlers compare it
     * against the two supported bill ids.
     */
    private String entityNumber;
    private String operateKey;

    /**
     * 初始化
     *
     * @param e 参数
     */
    @Override
    public void initialize(InitOperationArgs e) {
        super.initialize(e);
        MainEntityType billEntityType = this.billEntityType;
        BillEntityType mainType = null;
        // Only a bill entity type supplies the form name used for routing; with any other main
        // entity type entityNumber is left unset.
        if (billEntityType instanceof BillEntityType) {
            mainType = (BillEntityType) billEntityType;
        }
        if (mainType != null) {
            entityNumber = mainType.getName();
        }
    }

    /**
     * 属性加载
     *
     * @param e 属性加载
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // yrpg_hlyserial is loaded for both bill types; it supplies the businessCode suffix and is
        // incremented after each call.
        e.getFieldKeys().add("yrpg_hlyserial");
        if (entityNumber.equals("er_tripreimbursebill")) {
            // The reimbursement path reads the linked trip request number from the first write-off
            // row and checks the yrpg_iscxbill flag to skip bills.
            e.getFieldKeys().add("writeoffapply.applybillno");
            e.getFieldKeys().add("yrpg_iscxbill");
        }
        if (entityNumber.equals("er_tripreqbill")) {
            // The trip request path needs the business type's platform code, which selects the
            // bills to send, and billno, which becomes the businessCode.
            e.getFieldKeys().add("yrpg_bgtype.yrpg_platform");
            e.getFieldKeys().add("billno");
        }
    }


    /**
     * 发送汇联易
     *
     * @param e
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Any other entity type passes through with no remote call.
        if (entityNumber.equals("er_tripreqbill")) {
            abandReqBillSync(e);
        } else if (entityNumber.equals("er_tripreimbursebill")) {
            abandReimBurseSync(e);
        }
    }

    /**
     * 出差申请单
     *
     * @param e
     */
    private void abandReqBillSync(BeforeOperationArgs e) {
        // Works on the bills being operated on directly: each platform-A bill is invalidated
        // remotely, logged and has its serial incremented in memory, and the whole array is saved
        // once at the end.
        DynamicObject[] bills = e.getDataEntities();

        //调用接口传递参数
        long currentUserId = UserServiceHelper.getCurrentUserId();
        // 根据用户主键id，和实体标识加载所需字段
        DynamicObject userinfo = BusinessDataServiceHelper.loadSingle(currentUserId, "bos_user");
        // The user's number is sent as employeeID, and the name is written to every log row this
        // method creates.
        String usernumber = userinfo.getString("number");
        String name = userinfo.getString("name");

        for (DynamicObject bill : bills) {
            //1、判断业务申请类型是否为汇联易，排除掉其他报账平台，汇联易的是A类
            if ("A".equals(bill.getString("yrpg_bgtype.yrpg_platform"))) {
                String businessCode = bill.getString("billno");
                int hlyserial = bill.getInt("yrpg_hlyserial");

                JSONObject requestJson = new JSONObject();
                //若失败则 追加下标 其余成功则保持原单据号作业务申请流水号
                if (hlyserial == 0) {
                    requestJson.put("businessCode", businessCode);
                } else {
                    requestJson.put("businessCode", businessCode + "_" + String.valueOf(hlyserial));
                }
                requestJson.put("employeeID", usernumber);
                // postBody is captured before the closebill branch adds status, so the main log
                // shows the request without it.
                String postBody = requestJson.toJSONString();

                // Any exception thrown by httpPost or login is not caught here, so it leaves the
                // loop before any log row is written or the serial is bumped.
                String response = httpPost(requestJson);

                // logMap starts as a success record; each failure branch flips status to false and
                // sets response.
                Map<String, Object> logMap = new HashMap<>();
                logMap.put("opname", "废弃汇联易出差申请单");
                logMap.put("thirdappname", "汇联易");
                logMap.put("request", postBody);
                logMap.put("status", "true");
                logMap.put("username", name);

                if (!StringUtils.isEmpty(response)) {
                    // 将json字符串转换为json对象
                    JSONObject responseJSON = null;
                    try {
                        responseJSON = JSONObject.parseObject(response);
                    } catch (Exception ex) {
                        // A reply that is not JSON is logged verbatim as a failure, with a detail
                        // row linked to the header row's id.
                        logMap.put("status", "false");
                        logMap.put("response", response);
                        saveDetailApiLog(logMap, saveApiLog(logMap));
                    }
                    String errorCode = responseJSON == null ? null : responseJSON.getString("errorCode");
                    // errorCode 0000 is the only value treated as success; any other code logs the
                    // remote message as the failure reason.
                    if (responseJSON == null) {
                        // 返回值无法解析，已在上方记录日志
                    } else if (!errorCode.equals("0000")) {
                        logMap.put("status", "false");
                        logMap.put("request", postBody);
                        logMap.put("opname", "废弃汇联易出差申请单");
                        logMap.put("response", "废弃汇联易出差申请单,详细原因:" + responseJSON.getString("message"));
                        saveDetailApiLog(logMap, saveApiLog(logMap));
                    } else {

                        //操作成功,写入到接口日志表
                        logMap.put("response", "废弃汇联易出差申请单成功！");
                        // On success only a header row is written, with no detail row.
                        saveApiLog(logMap);

                        //废弃时 同步中间库
                        String operationKey = e.getOperationKey();
                        // The middleware push happens only for the closebill operation key, and
                        // only after the remote invalidation succeeded.
                        if (operationKey.equals("closebill")) {
                            String signature = null;
                            try {
                                // An encoding failure in getSignature is rethrown unchecked, which
                                // aborts the operation; the signature is appended directly onto
                                // the yrpg.fi.em.midhly.url property to form the middleware URL.
                                signature = SignatureCryptUtil.getSignature();
                            } catch (UnsupportedEncodingException ex) {
                                throw new RuntimeException(ex);
                            }
                            // 【中间库接口】
                            String midUrl = (System.getProperty("yrpg.fi.em.midhly.url") + signature);

                            // 【中间库接口】
                            // 请求头
                            Map<String, String> header = new HashMap<>();
                            header.put("Content-Type", "application/json;charset=utf-8");
                            // 1012为废弃状态
                            requestJson.put("status", "1012");
                            // The middleware body is the main request plus status, so it carries
                            // businessCode, employeeID and status.
                            String midpostBody = requestJson.toJSONString();
                            String reponseStrLogin = "";

                            // 【接口日志】1. 将请求信息放到接口数据库中
                            Map<String, Object> midlogMap = new HashMap<>();
                            midlogMap.put("opname", "推送出差申请单至汇联易中间件");
                            midlogMap.put("thirdappname", "HLY");
                            // Only the middleware log records opdesc, holding the full URL with
                            // the signature.
                            midlogMap.put("opdesc", midUrl);
                            midlogMap.put("request", midpostBody);
                            midlogMap.put("status", "true");
                            midlogMap.put("username", name);

                            // 【中间库接口】2. 第三方接口调用（入参(url,header,body,readTimeout,connectionTimeout)）
                            try {
                                reponseStrLogin = HttpClientUtils.postjson(midUrl, header, midpostBody, 20000, 40000);
                            } catch (IOException ex) {
                                // On an IO failure a header row is saved here, and reponseStrLogin
                                // stays empty, so the empty-reply branch below also runs.
                                midlogMap.put("response", "调用汇率易中间件接口异常！" + ex.getMessage());
                                midlogMap.put("status", "false");
                                saveApiLog(midlogMap);

                            }
                            // 【接口日志】3.再持久化返回值
                            midlogMap.put("response", reponseStrLogin);

                            // 【中间库接口】
                            //4. 已解析返回值
                            if (!StringUtils.isEmpty(reponseStrLogin)) {
                                // 将json字符串转换为json对象
                                JSONObject responseStrJSON = null;
                                try {
                                    responseStrJSON = JSONObject.parseObject(reponseStrLogin);
                                } catch (Exception ex) {
                                    // A non-JSON middleware reply is saved as failed with a linked
                                    // detail row carrying the raw text set above.
                                    midlogMap.put("status", "false");
                                    long id = saveApiLog(midlogMap);
                                    saveDetailApiLog(midlogMap, id);
                                }

                                //5.再持久化返回值
                                if (responseStrJSON == null) {
                                    // 返回值无法解析，已在上方记录日志
                                } else if (responseStrJSON.getString("returnCode").equals("1000")) {
                                    //操作成功,写入到接口日志表
                                    midlogMap.put("response", "推送出差申请单到汇联易中间件成功");
                                    // returnCode 1000 is the only middleware success and writes
                                    // just a header row.
                                    saveApiLog(midlogMap);
                                } else {
                                    // Any other returnCode is a failure; returnMessage is logged
                                    // with a linked detail row.
                                    midlogMap.put("status", "false");
                                    midlogMap.put("response", "调用汇率易中间件接口异常！错误信息是" + responseStrJSON.get("returnMessage").toString());
                                    long id = saveApiLog(midlogMap);
                                    saveDetailApiLog(midlogMap, id);
                                }
                            } else { //6.最后持久化异常日志
                                logMap.put("status", "false");
                                logMap.put("response", "接口返回值为空");
                                long id = saveApiLog(logMap);
                                saveDetailApiLog(logMap, id);
                            }
                        }

                    }
                } else {
                    // An empty reply from the invalidation call counts as a failure and skips the
                    // middleware step.
                    logMap.put("status", "false");
                    logMap.put("response", "接口返回值为空");
                    saveDetailApiLog(logMap, saveApiLog(logMap));
                }
                //NullPointException异常时，没执行到这一步
                hlyserial++;
                // The serial is bumped after each handled call, success or failure, so each retry
                // gets a new businessCode suffix.
                bill.set("yrpg_hlyserial", hlyserial);
            }
        }

        // Persists the incremented serials for the whole array in one batch; bills skipped by the
        // platform check are saved unchanged.
        SaveServiceHelper.save(bills);
    }

    /**
     * 报销单
     *
     * @param e
     */
    private void abandReimBurseSync(BeforeOperationArgs e) {
        // Invalidates the trip requests linked to the reimbursement bills, not the reimbursement
        // bills themselves; only the loaded request bills get their serial bumped and saved.
        DynamicObject[] bills = e.getDataEntities();

        //调用接口传递参数
        long currentUserId = UserServiceHelper.getCurrentUserId();
        // 根据用户主键id，和实体标识加载所需字段
        DynamicObject userinfo = BusinessDataServiceHelper.loadSingle(currentUserId, "bos_user");
        String usernumber = userinfo.getString("number");
        String name = userinfo.getString("name");

        // 抓取报销单 所对应的申请单的单据编号 组成一个集合 使用in查询
        ArrayList<String> billnoList = new ArrayList<>();
        for (DynamicObject bill : bills) {
            // 跳过 yrpg_iscxbill 标记的单据
            Boolean iscxbill = bill.getBoolean("yrpg_iscxbill");
            if (!iscxbill) {
                DynamicObjectCollection writeoffapplys = bill.getDynamicObjectCollection("writeoffapply");
                // Bills without write-off rows contribute nothing, and only the first write-off
                // row's apply number is used, so any other linked request is not invalidated.
                if (writeoffapplys.isEmpty()) {
                    continue;
                }
                DynamicObject writeoffapply = writeoffapplys.get(0);
                String applybillno = writeoffapply.getString("applybillno");
                billnoList.add(applybillno);
            }
        }
        // 根据单据编号 in 查询对应的出差申请单
        DynamicObject[] reqBills = BusinessDataServiceHelper.load("er_tripreqbill", "yrpg_bgtype,billno,yrpg_hlyserial", new QFilter[]{new QFilter("billno", "in", billnoList)});

        // reqBills holds only requests whose billno matched, all fetched in a single IN query;
        // example: bills linked to SQ001 and SQ002 load both requests in one query.
        for (DynamicObject reqBill : reqBills) {
            //1、判断业务申请类型是否为汇联易，排除掉其他报账平台，汇联易的是A类
            if ("A".equals(reqBill.getDynamicObject("yrpg_bgtype").getString("yrpg_platform"))) {
                String businessCode = reqBill.getString("billno");
                // This is the request bill's own yrpg_hlyserial, so the counter is shared with the
                // direct trip request path.
                int hlyserial = reqBill.getInt("yrpg_hlyserial");

                JSONObject requestJson = new JSONObject();
                //若失败则 追加下标 其余成功则保持原单据号作业务申请流水号
                if (hlyserial == 0) {
                    requestJson.put("businessCode", businessCode);
                } else {
                    requestJson.put("businessCode", businessCode + "_" + String.valueOf(hlyserial));
                }
                requestJson.put("employeeID", usernumber);
                String postBody = requestJson.toJSONString();

                String response = httpPost(requestJson);

                // From here the logging, error-code checks and closebill-only middleware push
                // follow the same steps as abandReqBillSync.
                Map<String, Object> logMap = new HashMap<>();
                logMap.put("opname", "废弃汇联易出差申请单");
                logMap.put("thirdappname", "汇联易");
                logMap.put("request", postBody);
                logMap.put("status", "true");
                logMap.put("username", name);

                if (!StringUtils.isEmpty(response)) {
                    // 将json字符串转换为json对象
                    JSONObject responseJSON = null;
                    try {
                        responseJSON = JSONObject.parseObject(response);
                    } catch (Exception ex) {
                        logMap.put("status", "false");
                        logMap.put("response", response);
                        saveDetailApiLog(logMap, saveApiLog(logMap));
                    }
                    String errorCode = responseJSON == null ? null : responseJSON.getString("errorCode");
                    if (responseJSON == null) {
                        // 返回值无法解析，已在上方记录日志
                    } else if (!errorCode.equals("0000")) {
                        logMap.put("status", "false");
                        logMap.put("request", postBody);
                        logMap.put("opname", "废弃汇联易出差申请单");
                        logMap.put("response", "废弃汇联易出差申请单,详细原因:" + responseJSON.getString("message"));
                        saveDetailApiLog(logMap, saveApiLog(logMap));
                    } else {
                        logMap.put("response", "废弃汇联易出差申请单成功！");
                        saveApiLog(logMap);

                        //废弃时 同步中间库
                        String operationKey = e.getOperationKey();
                        // The key checked is the reimbursement operation's key, so closing a
                        // reimbursement bill pushes the linked request's abandoned status to the
                        // middleware.
                        if (operationKey.equals("closebill")) {
                            String signature = null;
                            try {
                                signature = SignatureCryptUtil.getSignature();
                            } catch (UnsupportedEncodingException ex) {
                                throw new RuntimeException(ex);
                            }
                            // 【中间库接口】
                            String midUrl = (System.getProperty("yrpg.fi.em.midhly.url") + signature);

                            // 【中间库接口】
                            // 请求头
                            Map<String, String> header = new HashMap<>();
                            header.put("Content-Type", "application/json;charset=utf-8");
                            // 1012为废弃状态
                            requestJson.put("status", "1012");
                            String midpostBody = requestJson.toJSONString();
                            String reponseStrLogin = "";

                            // 【接口日志】1. 将请求信息放到接口数据库中
                            Map<String, Object> midlogMap = new HashMap<>();
                            midlogMap.put("opname", "推送出差申请单至汇联易中间件");
                            midlogMap.put("thirdappname", "HLY");
                            midlogMap.put("opdesc", midUrl);
                            midlogMap.put("request", midpostBody);
                            midlogMap.put("status", "true");
                            midlogMap.put("username", name);

                            // 【中间库接口】2. 第三方接口调用（入参(url,header,body,readTimeout,connectionTimeout)）
                            try {
                                reponseStrLogin = HttpClientUtils.postjson(midUrl, header, midpostBody, 20000, 40000);
                            } catch (IOException ex) {
                                midlogMap.put("response", "调用汇率易中间件接口异常！" + ex.getMessage());
                                midlogMap.put("status", "false");
                                saveApiLog(midlogMap);

                            }
                            // 【接口日志】3.再持久化返回值
                            midlogMap.put("response", reponseStrLogin);

                            // 【中间库接口】
                            //4. 已解析返回值
                            if (!StringUtils.isEmpty(reponseStrLogin)) {
                                // 将json字符串转换为json对象
                                JSONObject responseStrJSON = null;
                                try {
                                    responseStrJSON = JSONObject.parseObject(reponseStrLogin);
                                } catch (Exception ex) {
                                    midlogMap.put("status", "false");
                                    long id = saveApiLog(midlogMap);
                                    saveDetailApiLog(midlogMap, id);
                                }

                                //5.再持久化返回值
                                if (responseStrJSON == null) {
                                    // 返回值无法解析，已在上方记录日志
                                } else if (responseStrJSON.getString("returnCode").equals("1000")) {
                                    //操作成功,写入到接口日志表
                                    midlogMap.put("response", "推送出差申请单到汇联易中间件成功");
                                    saveApiLog(midlogMap);
                                } else {
                                    midlogMap.put("status", "false");
                                    midlogMap.put("response", "调用汇率易中间件接口异常！错误信息是" + responseStrJSON.get("returnMessage").toString());
                                    long id = saveApiLog(midlogMap);
                                    saveDetailApiLog(midlogMap, id);
                                }
                            } else { //6.最后持久化异常日志
                                logMap.put("status", "false");
                                logMap.put("response", "接口返回值为空");
                                long id = saveApiLog(logMap);
                                saveDetailApiLog(logMap, id);
                            }
                        }

                    }
                } else {
                    logMap.put("status", "false");
                    logMap.put("response", "接口返回值为空");
                    saveDetailApiLog(logMap, saveApiLog(logMap));
                }
                //NullPointException异常时，没执行到这一步
                hlyserial++;
                // The new serial is set on the request bill, not on the reimbursement bill being
                // operated on.
                reqBill.set("yrpg_hlyserial", hlyserial);
            }
        }

        // Only the request bills are saved here; the reimbursement bills are not written by this
        // method.
        SaveServiceHelper.save(reqBills);
    }


    /**
     * 调用远程接口   废弃申请单
     * @param requestJson businessCode=KD40001&employeeID=SL40001
     * @return
     */
    public static String httpPost(JSONObject requestJson) {
        //1、先获取token
        String token = login();
        // A fresh token is fetched from login on every call, so each invalidation costs two HTTP
        // round trips; the token goes both into the access_token query parameter and into a Bearer
        // header, and businessCode and employeeID are concatenated into the URL as they are.
        String businessCode = requestJson.getString("businessCode");
        String employeeID = requestJson.getString("employeeID");

        //2、组织接口参数,调用接口，返回<json>
        String centerUrl = System.getProperty("yrpg.fi.em.slhly.url") + "api/open/application/invalid?access_token=" + token + "&businessCode=" + businessCode + "&employeeID=" + employeeID;

        //2.2、设置headers模拟header
        int MAX_TIME_OUT = 120000;
        // Connection-request, connect and read timeouts are each 120000 ms, two minutes.
        HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory();
        httpRequestFactory.setConnectionRequestTimeout(MAX_TIME_OUT);
        httpRequestFactory.setConnectTimeout(MAX_TIME_OUT);
        httpRequestFactory.setReadTimeout(MAX_TIME_OUT);
        RestTemplate restTemplate = new RestTemplate();
        restTemplate.setRequestFactory(httpRequestFactory);
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set("Authorization", "Bearer  ".concat(token));
        httpHeaders.set("Content-Type", "application/json");
        // 以上为请求头，以下为请求体
        HttpEntity httpEntity = new HttpEntity<String>(requestJson.toJSONString(), httpHeaders);
        // RestTemplate raises an exception for error statuses by default, so only a successful
        // exchange returns a body to the caller.
        ResponseEntity<String> exchange = restTemplate.exchange(centerUrl, HttpMethod.POST, httpEntity, String.class);
        String respone = exchange.getBody();
        return respone;
    }

    /**
     * 登录调用远程接口   获取token
     * @return
     */
    public static String login() {
        // The token endpoint is the base URL plus oauth/token; the client id and secret come from
        // further system properties.
        String tokenUrl = System.getProperty("yrpg.fi.em.slhly.url") + "oauth/token";
        String clientId = System.getProperty("yrpg.fi.em.slhly.url.clientId");
        String securet = System.getProperty("yrpg.fi.em.slhly.url.securet");

        int MAX_TIME_OUT = 120000;
        HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory();
        httpRequestFactory.setConnectionRequestTimeout(MAX_TIME_OUT);
        httpRequestFactory.setConnectTimeout(MAX_TIME_OUT);
        httpRequestFactory.setReadTimeout(MAX_TIME_OUT);
        RestTemplate restTemplate = new RestTemplate();
        restTemplate.setRequestFactory(httpRequestFactory);

        //Basic Auth中，Base64对username和password加密
        HttpHeaders httpHeaders = new HttpHeaders();
        // Example: client id c and secret s become c:s, whose Base64 form follows Basic in the
        // header.
        String authStr = clientId.concat(":").concat(securet);
        // getBytes uses the platform default charset.
        String authStrEnc = new String(Base64.encodeBase64(authStr.getBytes()));
        // 将组合的username:password进行base64加密并在最前面添加上BASIC
        httpHeaders.set("Authorization", "Basic ".concat(authStrEnc));

        // Because the body is a MultiValueMap, RestTemplate sends it form-encoded, asking for a
        // client_credentials token with write scope.
        MultiValueMap<String, String> formData = new LinkedMultiValueMap<>();
        formData.add("grant_type", "client_credentials");
        formData.add("scope", "write");
        HttpEntity httpEntity = new HttpEntity<>(formData, httpHeaders);

        ResponseEntity<String> exchange = restTemplate.exchange(tokenUrl, HttpMethod.POST, httpEntity, String.class);
        String respone = exchange.getBody();
        // Only access_token is read from the reply; a reply without that key yields null.
        JSONObject responseJson = JSONObject.parseObject(respone);
        String token = responseJson.getString("access_token");
        return token;
    }

    /**
     * 把details对象插入明细数据表
     * @param logMap
     * @param id
     */
    public static void saveDetailApiLog(Map<String, Object> logMap, long id) {
        // Both request and response must be present in logMap because toString is called on each;
        // every caller sets response before calling.
        DynamicObject apiLog = BusinessDataServiceHelper.newDynamicObject("openapi_log_detail");
        apiLog.set("username", logMap.get("username"));
        apiLog.set("opdate", new Date());
        apiLog.set("reqpara_tag", logMap.get("request").toString());
        // Unlike saveApiLog, these values are stored without truncation.
        apiLog.set("resppara_tag", logMap.get("response").toString());
        //设置主键关联
        apiLog.set("id", id);
        SaveServiceHelper.save(new DynamicObject[]{apiLog});
    }

    /**
     * 插入到log表体中
     * @param logMap
     * @return
     */
    public static long saveApiLog(Map<String, Object> logMap) {
        DynamicObject apiLog = BusinessDataServiceHelper.newDynamicObject("openapi_log_data");
        // The primary key is assigned before saving, so the id returned at the end is the one
        // written.
        ORM.create().setPrimaryKey(apiLog);
        apiLog.set("opname", logMap.get("opname"));
        apiLog.set("opdesc", logMap.get("opdesc"));
        //传入的request对象转字符串
        if (logMap.get("request") != null) {
            // request and response are cut to their first 2000 characters, so a 2500-character
            // body keeps characters 0 through 1999; a missing value is stored as an empty string.
            apiLog.set("request", logMap.get("request").toString().length() > 2000 ? logMap.get("request").toString().substring(0, 2000) : logMap.get("request"));
        } else {
            apiLog.set("request", "");
        }
        //传入的response对象转字符串
        if (logMap.get("response") != null) {
            apiLog.set("response", logMap.get("response").toString().length() > 2000
                    ? logMap.get("response").toString().substring(0, 2000) : logMap.get("response"));
        } else {
            apiLog.set("response", "");
        }
        apiLog.set("opdate", new Date());
        apiLog.set("username", logMap.get("username"));
        apiLog.set("thirdappname", logMap.get("thirdappname"));
        apiLog.set("status", logMap.get("status"));
        SaveServiceHelper.save(new DynamicObject[]{apiLog});
        // The returned id is what callers pass to saveDetailApiLog.
        return apiLog.getLong("id");
    }
}
