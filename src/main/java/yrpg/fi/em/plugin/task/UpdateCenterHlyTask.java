/*
 * Pushes every cost center record to a remote service's cost-center endpoint on a schedule, and
 * records each call in API log entities. execute gets one client-credentials OAuth token from
 * login, builds the endpoint URL from a system property, queries all bos_costcenter rows, and
 * sends one PUT per row with code, name, enabled flag and a fixed costCenterCode. Each response is
 * sorted into success, unparseable body, error code, or empty body. saveApiLog writes a summary
 * row and returns its id, and saveDetailApiLog writes a detail row under that id, but only on the
 * failure branches.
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

/*
 *成本中心同步汇联易
 */
public class UpdateCenterHlyTask extends AbstractTask implements Plugin {

    /**
     * The token is fetched once before the loop and reused for every record. An exception from
     * login or from exchange is not caught here, so it ends the run and later cost centers are not
     * pushed.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        //定时任务执行 全量推送成本中心数据到汇联易

        String token = login();  //首先调用登录接口获取token

        //PUT api/open/costCenterItem 成本中心数据接口
        String centerUrl = System.getProperty("yrpg.fi.em.slhly.url")+"api/open/costCenterItem?access_token="+token;
        //查询所有的成本中心数据
        QFilter[] filtersHlyAllPerson = new QFilter[]{};
        // An empty filter array places no restriction, so enabled and disabled cost centers alike
        // are returned and each run is a full push.
        DynamicObjectCollection costcenters = QueryServiceHelper.query(
                "bos_costcenter",
                "id,name,number,enable",
                filtersHlyAllPerson
        );
        //遍历成本中心
        for (DynamicObject costcenter : costcenters) {

            // 2 * 60 * 1000 = 120000 ms, or two minutes. This is applied to the pool wait, the
            // connect and the read. A new factory and RestTemplate are built for each record.
            int MAX_TIME_OUT = 2 * 60 * 1000;
            HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory();
            httpRequestFactory.setConnectionRequestTimeout(MAX_TIME_OUT);
            httpRequestFactory.setConnectTimeout(MAX_TIME_OUT);
            httpRequestFactory.setReadTimeout(MAX_TIME_OUT);
            RestTemplate restTemplate = new RestTemplate();
            restTemplate.setRequestFactory(httpRequestFactory);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("code",costcenter.getString("number"));
            jsonObject.put("name",costcenter.getString("name"));
            //是否启用
            boolean iseable =  costcenter.getInt("enable")==1?true :false;
            jsonObject.put("enabled",iseable);
            // The literal "PROJECT" is sent as costCenterCode for every item, so all items are
            // written under the same remote cost center.
            jsonObject.put("costCenterCode","PROJECT");
            HttpHeaders httpHeaders = new HttpHeaders();
            // The token travels twice, as a Bearer header here and as the access_token query
            // parameter in centerUrl.
            httpHeaders.set("Authorization", "Bearer  ".concat(token));

            httpHeaders.set("Content-Type", "application/json");

            HttpEntity<String> httpEntity = new HttpEntity<>(jsonObject.toJSONString(), httpHeaders);
            // With RestTemplate's default error handler, 4xx and 5xx statuses throw instead of
            // returning, so they never reach the logging below.
            ResponseEntity<String> exchange = restTemplate.exchange(centerUrl, HttpMethod.PUT, httpEntity, String.class);
            String respone = exchange.getBody();

            // The generated id is not used.
            DBServiceHelper.genGlobalLongId();
            Map<String, Object> logMap =  new HashMap<>();
            logMap.put("opname", "定时任务更新成本中心到汇联易");
            logMap.put("thirdappname", "汇联易");
            logMap.put("opdesc", centerUrl);
            logMap.put("request", jsonObject.toJSONString());
            // status starts as "true" and is overwritten with "false" on each failure branch.
            logMap.put( "status","true");
            logMap.put("username", "GGBOND");
            if (!StringUtils.isEmpty(respone)) {
                JSONObject responseJSON = null;
                try {
                    // If the body is not JSON, the raw body is logged as the response and the loop
                    // moves on to the next cost center.
                    responseJSON = JSONObject.parseObject(respone); // 转成JSONOBject
                } catch (Exception e) {
                    logMap.put("status", "false");
                    logMap.put("response", respone);
                    saveDetailApiLog(logMap, saveApiLog(logMap));
                    continue;
                }
                // Success is decided only by errorCode being exactly the string "0000". A success
                // writes the summary row alone, with no detail row.
                if ("0000".equals(responseJSON.getString("errorCode"))) {
                    logMap.put("response","推送成本中心至汇联易成功！");
                    saveApiLog(logMap);
                }else{
                    logMap.put("status", "false");
                    logMap.put("response", "调用汇联易成本中心接口返回异常！错误信息是"+responseJSON.get("message").toString());
                    saveDetailApiLog(logMap, saveApiLog(logMap));
                }
            } else {
                logMap.put("status", "false");
                logMap.put("response", "接口返回值为空");
                saveDetailApiLog(logMap, saveApiLog(logMap));
            }
        }
    }

    /**
     * Reads the base URL, client id and secret from system properties, then POSTs a form with
     * grant_type=client_credentials and scope=write to base + "oauth/token". It returns the
     * access_token field of the JSON reply, or null when that field is absent.
     */
    public static String login() {
        String tokenUrl = System.getProperty("yrpg.fi.em.slhly.url")+"oauth/token";
        String clientId = System.getProperty("yrpg.fi.em.slhly.url.clientId");
        String securet = System.getProperty("yrpg.fi.em.slhly.url.securet");

        int MAX_TIME_OUT = 2 * 60 * 1000;
        HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory();
        httpRequestFactory.setConnectionRequestTimeout(MAX_TIME_OUT);
        httpRequestFactory.setConnectTimeout(MAX_TIME_OUT);
        httpRequestFactory.setReadTimeout(MAX_TIME_OUT);
        RestTemplate restTemplate = new RestTemplate();
        restTemplate.setRequestFactory(httpRequestFactory);
        HttpHeaders httpHeaders = new HttpHeaders();
        //base64加密,编码
        String authStr = clientId.concat(":").concat(securet);
        // Basic auth is the Base64 of "clientId:secret", encoded with the platform default charset
        // by getBytes().
        String authStrEnc = new String(Base64.encodeBase64(authStr.getBytes()));
        httpHeaders.set("Authorization", "Basic ".concat(authStrEnc));
        MultiValueMap<String, String> formData = new LinkedMultiValueMap<String, String>();
        formData.add("grant_type", "client_credentials");
        formData.add("scope", "write");
        //封装请求头和参数
        HttpEntity<MultiValueMap<String, String>> httpEntity = new HttpEntity<>(formData, httpHeaders);
        //发送请求
        ResponseEntity<String> exchange = restTemplate.exchange(tokenUrl, HttpMethod.POST, httpEntity, String.class);
        //获得返回参数
        String respone = exchange.getBody();

        JSONObject responseJson = JSONObject.parseObject(respone);
        String token = responseJson.getString("access_token");

        return token;
    }
    /**
     * 保存接口日志明细
     *
     * @param logMap 日志内容
     * @param id 对应接口日志的id
     */
    public static void saveDetailApiLog(Map<String, Object> logMap, long id) {
        // The request and response are stored in full here, untruncated, and toString() requires
        // both keys to be set, as every caller does. The id is the summary row's id, so the detail
        // row shares its key.
        DynamicObject apiLog = BusinessDataServiceHelper.newDynamicObject("openapi_log_detail");
        apiLog.set("username", logMap.get("username"));  //用户名
        apiLog.set("opdate", new Date());    //发起时间
        apiLog.set("reqpara_tag",logMap.get("request").toString());  //请求参数
        apiLog.set("resppara_tag", logMap.get("response").toString()); //响应参数
        apiLog.set("id", id);
        SaveServiceHelper.save(new DynamicObject[] {apiLog});
    }

    /**
     * 保存接口日志
     *
     * @param logMap 日志内容
     * @return 日志id
     */
    public static long saveApiLog(Map<String, Object> logMap) {
        DynamicObject apiLog = BusinessDataServiceHelper.newDynamicObject("openapi_log_data");
        ORM orm = ORM.create();
        // setPrimaryKey assigns the id before saving, which is why getLong("id") at the end
        // returns the same key that saveDetailApiLog reuses.
        orm.setPrimaryKey(apiLog);
        apiLog.set("opname", logMap.get("opname"));  //操作名
        apiLog.set("opdesc", logMap.get("opdesc"));    //描述
        if (logMap.get("request") != null) {
            // Text longer than 2000 characters keeps only its first 2000. For example, a
            // 2500-character request is stored cut to 2000, and a missing request is stored as "".
            apiLog.set("request", logMap.get("request").toString().length() > 2000 ? logMap.get("request").toString().substring(0, 2000):logMap.get("request")); //请求
        }else {
            apiLog.set("request", ""); //请求
        }
        if (logMap.get("response") != null) {
            apiLog.set("response", logMap.get("response").toString().length() > 2000 ? logMap.get("response").toString().substring(0, 2000):logMap.get("response")); //响应
        }else {
            apiLog.set("response", ""); //响应
        }

        apiLog.set("opdate", new Date()); // 请求时间
        apiLog.set("username", logMap.get("username"));  //用户名
        apiLog.set("thirdappname", logMap.get("thirdappname"));  //第三方应用
        apiLog.set("status", logMap.get("status"));  //状态

        SaveServiceHelper.save(new DynamicObject[] {apiLog});
        // Returns the id assigned before the save, so callers can pass it straight into
        // saveDetailApiLog.
        return apiLog.getLong("id");
    }
}
