/*
 * Pushes every cost center to a remote service and records each outcome in the platform's API log
 * tables. A client-credentials token is fetched once by login and reused for every request in the
 * run. Each cost center is posted as JSON, and the reply is judged by its errorCode. saveApiLog
 * writes a summary row and returns its id, which saveDetailApiLog reuses for the detail row;
 * detail rows are written only on failure paths.
 */
package yrpg.fi.em.plugin.task;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.nacos.common.codec.Base64;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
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

public class PushCenterToHlyTask extends AbstractTask implements Plugin {
    public static final Log log = LogFactory.getLog(PushCenterToHlyTask.class);


    /**
     * 继承自 AbstractTask 的execute方法
     * 任务具体逻辑的实现方法
     *
     * @param requestContext 请求上下文
     * @param map            传入的参数集合
     * @throws KDException 系统异常类, 所有动态表单插件抛出的异常必须是KDException或者其子类.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Any exception thrown by login is not caught here, so the run ends before any cost center
        // is pushed.
        String token = PushCenterToHlyTask.login();
        // The URL property is joined directly to the path, so its value must end with a slash;
        // login builds its token path the same way.
        String centerBaseUrl = System.getProperty("yrpg.fi.em.slhly.url")+"api/open/costCenterItem";
        // The token is sent both as the access_token query parameter and in the Authorization
        // header.
        String centerUrl = centerBaseUrl + "?access_token=" + token;
        // An empty filter array puts no condition on the query, so disabled cost centers are sent
        // too, with enabled set to false.
        QFilter[] filters =new QFilter[0];
        DynamicObjectCollection costcenters = QueryServiceHelper.query("bos_costcenter",
                "id,name,number,enable", filters);
        for (DynamicObject costcenter : costcenters) {


            // 2 * 60 * 1000 is 120000 ms, or two minutes, applied to the pooled-connection wait,
            // connect and read timeouts. The factory and template are rebuilt for each cost
            // center.
            int MAX_TIME_OUT = 2 * 60 * 1000;
            HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory();
            httpRequestFactory.setConnectionRequestTimeout(MAX_TIME_OUT);
            httpRequestFactory.setConnectTimeout(MAX_TIME_OUT);
            httpRequestFactory.setReadTimeout(MAX_TIME_OUT);

            // The template keeps its default error handling, so an HTTP error status makes
            // exchange throw. That exception is not caught and stops the loop for the remaining
            // cost centers.
            RestTemplate restTemplate = new RestTemplate();
            restTemplate.setRequestFactory(httpRequestFactory);
            //参数拼接body
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code",costcenter.getString("number") );//成本中心编码
            jsonObject.put("name", costcenter.getString("name"));//名称
            // Only an enable value of 1 maps to true; any other value is sent as false.
            jsonObject.put("enabled", costcenter.getInt("enable")==1);//是否启用
            // Every cost center is posted with the same fixed costCenterCode.
            jsonObject.put("costCenterCode","PROJECT");//项目组

            //headers设置token认证
            HttpHeaders httpHeaders = new HttpHeaders();

            httpHeaders.set("Authorization", "Bearer  ".concat(token));
            httpHeaders.set("Content-Type", "application/json");
            //构造请求实体
            HttpEntity<String> httpEntity = new HttpEntity<>(jsonObject.toJSONString(),httpHeaders);
            //请求接口
            ResponseEntity<String> exchange = restTemplate.exchange(centerUrl, HttpMethod.POST, httpEntity, String.class);
            //结果获取
            String respone = exchange.getBody();

            long id = DBServiceHelper.genGlobalLongId();
            // logMap holds the fields that saveApiLog and saveDetailApiLog read. status starts as
            // true and is switched to false on each failure path, and response is filled for each
            // outcome before saving.
            Map<String, Object> logMap = new HashMap<>();
            logMap.put("opname", "定时任务推送成本中心到汇联易");
            logMap.put("thirdappname", "汇联易");
            //日志中不记录token
            logMap.put("opdesc", centerBaseUrl);
            logMap.put("request", jsonObject.toJSONString());
            logMap.put("status", "true");
            logMap.put("username", "GGBOND");


            // A null or empty body counts as a failure and is logged with a detail row.
            if(!StringUtils.isEmpty(respone)) {
                JSONObject responseJSON=null;
                try {
                    // A body that is not valid JSON is logged raw as the response, in both the
                    // summary and the detail row, and the loop moves on to the next cost center.
                    responseJSON = JSONObject.parseObject(respone);
                }catch (Exception e){
                    logMap.put("status", "false");
                    logMap.put("response", respone);
                    id = saveApiLog(logMap);
                    saveDetailApiLog(logMap,id);
                    continue;
                }


                // errorCode "0000" marks success, which writes only the summary row.
                if (responseJSON.getString("errorCode").equals("0000")) {
                    logMap.put("response", "推送成本中心至汇联易成功！");
                    id = saveApiLog(logMap);
                } else {
                    logMap.put("status", "false");
                    // Any other code logs the service's message. Failures write both a summary row
                    // and a detail row, and the detail row keeps the untruncated request and
                    // response.
                    logMap.put("response", "调用汇联易成本中心接口返回异常！错误信息是" + responseJSON.get("message").toString());
                    id = saveApiLog(logMap);
                    saveDetailApiLog(logMap, id);
                }

            }else {
                logMap.put("status", "false");
                logMap.put("response", "接口返回值为空");
                id = saveApiLog(logMap);
                saveDetailApiLog(logMap, id);
            }

        }




    }



    // 登录操作
    public static String login() {
        // The token path, client id and secret come from system properties that share the
        // yrpg.fi.em.slhly.url prefix.
        String tokenUrl = System.getProperty("yrpg.fi.em.slhly.url")+"oauth/token";
        String clientId = System.getProperty("yrpg.fi.em.slhly.url.clientId");
        String securet = System.getProperty("yrpg.fi.em.slhly.url.securet");


        //设置超时
        int MAX_TIME_OUT=2 * 60 * 1000;
        HttpComponentsClientHttpRequestFactory httpRequestFactory=new HttpComponentsClientHttpRequestFactory();
        httpRequestFactory.setConnectionRequestTimeout(MAX_TIME_OUT);
        httpRequestFactory.setConnectTimeout(MAX_TIME_OUT);
        httpRequestFactory.setReadTimeout(MAX_TIME_OUT);
        RestTemplate restTemplate=new RestTemplate();
        restTemplate.setRequestFactory(httpRequestFactory);
        //设置header token认证
        HttpHeaders httpHeaders = new HttpHeaders();
        // These are HTTP Basic credentials: clientId and secret joined by a colon, so id a and
        // secret b give "a:b", which is then Base64-encoded.
        String authStr=clientId.concat(":").concat(securet);
        // getBytes uses the platform default charset.
        String authStrEnc = new String(Base64.encodeBase64(authStr.getBytes()));
        httpHeaders.set("Authorization","Basic ".concat(authStrEnc));
        // The form body requests a client_credentials grant with write scope. Passing a
        // MultiValueMap makes RestTemplate send it form-encoded.
        MultiValueMap<String, String> formData = new LinkedMultiValueMap<>();
        formData.add("grant_type","client_credentials");//此处填写client_credentials
        formData.add("scope","write");//写
        //构造请求实体
        HttpEntity<MultiValueMap<String, String>> httpEntity = new HttpEntity<>(formData,httpHeaders);
        //请求接口
        ResponseEntity<String> exchange = restTemplate.exchange(tokenUrl, HttpMethod.POST, httpEntity, String.class);
        //结果获取
        String respone = exchange.getBody();
        JSONObject responseJson = JSONObject.parseObject(respone);
        // Returns the access_token field of the reply, or null when the reply has no such field.
        String token = responseJson.getString("access_token");//提取token值
        return token;
    }

    /**
     * 保存日志明细
     *
     * @param logMap 日志内容
     * @param id     日志id
     */
    public static void saveDetailApiLog(Map<String, Object> logMap, long id) {

        // Writes one openapi_log_detail row. Both request and response must be present in logMap
        // because toString is called on each; every call in execute sets both beforehand.
        DynamicObject apiLog = BusinessDataServiceHelper.newDynamicObject("openapi_log_detail");

        apiLog.set("username", logMap.get("username"));
        apiLog.set("opdate", new Date());
        apiLog.set("reqpara_tag", logMap.get("request").toString());
        apiLog.set("resppara_tag", logMap.get("response").toString());
        // Reusing the summary row's id ties the detail record to its summary.
        apiLog.set("id", id);
        SaveServiceHelper.save(new DynamicObject[] { apiLog });

    }

    /**
     * 保存接口日志，请求和响应超过2000字符时截断
     *
     * @param logMap 日志内容
     * @return 日志id
     */
    public static long saveApiLog(Map<String, Object> logMap) {

        DynamicObject apiLog = BusinessDataServiceHelper.newDynamicObject("openapi_log_data");
        // The primary key is assigned before saving so the method can return the id without
        // reading the record back.
        ORM.create().setPrimaryKey(apiLog);
        apiLog.set("opname", logMap.get("opname"));
        apiLog.set("opdesc", logMap.get("opdesc"));
        if (logMap.get("request") != null) {
            // Values longer than 2000 characters keep only their first 2000; for example, a
            // 2500-character request is stored as its first 2000 characters, and shorter values
            // are stored unchanged.
            apiLog.set("request",
                    (logMap.get("request").toString().length() > 2000 ? logMap.get("request").toString().substring(0, 2000) : logMap.get("request")));
        } else {
            // A missing request or response is stored as an empty string instead of null.
            apiLog.set("request", "");
        }
        if (logMap.get("response") != null) {
            apiLog.set("response",
                    (logMap.get("response").toString().length() > 2000 ? logMap.get("response").toString().substring(0, 2000) : logMap.get("response")));
        } else {
            apiLog.set("response", "");
        }
        apiLog.set("opdate", new Date());
        apiLog.set("username", logMap.get("username"));
        apiLog.set("thirdappname", logMap.get("thirdappname"));
        apiLog.set("status", logMap.get("status"));


        SaveServiceHelper.save(new DynamicObject[] { apiLog });
        // Returns the key assigned by setPrimaryKey, which saveDetailApiLog then reuses.
        return apiLog.getLong("id");
    }

}
