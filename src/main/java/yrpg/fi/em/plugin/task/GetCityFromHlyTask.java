/*
 * Scheduled task that fetches city locations from a remote service and writes their codes into the
 * yrpg_hlycode field of local city records. login gets an access token through the
 * client-credentials grant. execute then pages through the location search 100 entries at a time
 * and collects a name-to-code map. It matches each local record's administrative division name,
 * stripped of a trailing 市, against that map and saves every loaded record. saveApiLog and
 * saveDetailApiLog write header and detail rows of an API log and are independent of execute.
 */
package yrpg.fi.em.plugin.task;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.nacos.common.codec.Base64;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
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

public class GetCityFromHlyTask extends AbstractTask implements Plugin {
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //获取token
        String token = login();
        // Pages start at 1; the loop runs until a page ends it through an empty body, a non-zero
        // code or passing the page count.
        int page = 1;
        boolean hasMoreData = true;
        Map<String, String> citydateMap = new HashMap<>();
        while (hasMoreData) {
            //拼接url
            String urlparms = token + "&vendorType=zhenxuan_train_platform&countryCode=CHN000000000&page=" + page + "&size=100";
            String cityUrl = System.getProperty("yrpg.fi.em.slhly.url") + "api/open/location/search/all/by/vendor?access_token=" + urlparms;
            //连接超时时间设置
            int MAX_TIME_OUT = 120000;
            //取得Http客户端
            HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory();
            //设置连接请求超时时间
            httpRequestFactory.setConnectionRequestTimeout(MAX_TIME_OUT);
            //设置连接超时
            httpRequestFactory.setConnectTimeout(MAX_TIME_OUT);
            //设置读取超时
            httpRequestFactory.setReadTimeout(MAX_TIME_OUT);
            //用HttpClient创建一个RestTemplate客户端
            RestTemplate restTemplate = new RestTemplate();
            //设置请求工厂
            restTemplate.setRequestFactory(httpRequestFactory);
            //请求体参数json格式
            JSONObject jsonObject = new JSONObject();
            //头部信息
            HttpHeaders httpHeaders = new HttpHeaders();
            httpHeaders.set("Authorization", "Bearer  ".concat(token));
            httpHeaders.set("Content-Type", "application/json");
            //拼接头部和请求体
            HttpEntity httpEntity = new HttpEntity(jsonObject.toJSONString(), httpHeaders);
            //发送请求
            ResponseEntity<String> exchange = restTemplate.exchange(cityUrl, HttpMethod.GET, httpEntity, String.class);
            //返回json解析
            String response = exchange.getBody();
            // An empty body ends paging but keeps what was collected, so the local update below
            // still runs.
            if (StringUtils.isEmpty(response)) {
                break;
            }
            JSONObject responseJSON = null;
            try {
                responseJSON = JSONObject.parseObject(response);
            } catch (Exception e1) {
                // A body that is not valid JSON aborts the run with a business exception, before
                // any local record is changed.
                throw new KDBizException(e1.getMessage());
            }
            String errorCode = responseJSON.getString("code");
            // sumpage stays 0 unless the reply code is "0", so any failing reply ends the loop at
            // the check below.
            int sumpage = 0;
            if (errorCode.equals("0")) {

                Double total = responseJSON.getDouble("total");
                // Page count from total at 100 per page: a total of 250 gives ceil(2.5) = 3 pages.
                double ceil = Math.ceil(total/100);
                sumpage = (int) ceil;

                JSONArray locations = responseJSON.getJSONArray("locations");

                Iterator<Object> locationIterator = locations.iterator();
                while (locationIterator.hasNext()) {
                    //收集城市名称与编码
                    JSONObject location = (JSONObject) locationIterator.next();
                    String adName = location.getString("adName");
                    String adCode = location.getString("adCode");
                    // Names map to codes; when a name appears twice, the later code overwrites the
                    // earlier.
                    citydateMap.put(adName,adCode);
                }

            }
            // 返回失败或已到最后一页时结束
            if(++page > sumpage){
                hasMoreData = false;
            }
        }
        //查本地数据记录更新
        String setectProperties = "id,yrpg_hlycode,"
                + "name,nameen,admindivisionid.country.name,admindivisionid.name,"
                + "admindivisionid.fullspell,code,cityID,namePinyin";
        // Every city record is loaded with no filter, and the whole array is saved below,
        // including records whose code did not change.
        DynamicObject[] cityObjMaps = BusinessDataServiceHelper.load(
                "er_city",
                setectProperties,
                new QFilter[0]
        );
        for (DynamicObject cityObjMap:cityObjMaps) {
            String cityname = cityObjMap.getString("admindivisionid.name");
            if (cityname == null) {
                continue;
            }
            // Strips one trailing 市 so a local name like "X市" matches the remote "X"; a name
            // without the suffix is compared unchanged.
            if(cityname.endsWith("市")) {
                cityname = cityname.substring(0, cityname.length() - 1);
            }
            if(citydateMap.containsKey(cityname)){
                cityObjMap.set("yrpg_hlycode",citydateMap.get(cityname));
            }
        }
        SaveServiceHelper.save(cityObjMaps);
    }

    /**
     * Requests a token with HTTP Basic credentials built from two system properties and the
     * client_credentials grant with write scope, returning the access_token field of the reply.
     */
    public static String login(){
        String tokenUrl = System.getProperty("yrpg.fi.em.slhly.url") + "oauth/token";
        String clientId = System.getProperty("yrpg.fi.em.slhly.url.clientId");
        String securet = System.getProperty("yrpg.fi.em.slhly.url.securet");
        //连接超时时间设置
        int MAX_TIME_OUT = 120000;
        //取得Http客户端
        HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory();
        //设置连接请求超时时间
        httpRequestFactory.setConnectionRequestTimeout(MAX_TIME_OUT);
        //设置连接超时
        httpRequestFactory.setConnectTimeout(MAX_TIME_OUT);
        //设置读取超时
        httpRequestFactory.setReadTimeout(MAX_TIME_OUT);
        //用HttpClient创建一个RestTemplate客户端
        RestTemplate restTemplate = new RestTemplate();
        //设置请求工厂
        restTemplate.setRequestFactory(httpRequestFactory);
        //头部信息
        HttpHeaders httpHeaders = new HttpHeaders();
        String authStr = clientId.concat(":").concat(securet);
        // Basic authentication needs clientId:secret Base64-encoded; getBytes uses the platform
        // default charset.
        String authStrEnc = new String(Base64.encodeBase64(authStr.getBytes()));
        httpHeaders.set("Authorization", "Basic ".concat(authStrEnc));
        MultiValueMap<String, String> formData = new LinkedMultiValueMap<>();
        formData.add("grant_type", "client_credentials");
        formData.add("scope", "write");
//拼接头部和请求体
        HttpEntity httpEntity = new HttpEntity(formData,httpHeaders);
//发送请求
        ResponseEntity<String> exchange = restTemplate.exchange(tokenUrl, HttpMethod.POST, httpEntity, String.class);
        String respone = exchange.getBody();
        JSONObject responseJson = JSONObject.parseObject(respone);
        String token = responseJson.getString("access_token");
        return token;
    }

    /**
     * 保存数据详情接口日志
     */
    public static void saveDetailApiLog(Map<String, Object> logMap,long id) {
        //生成日志
        DynamicObject apiLog= BusinessDataServiceHelper.newDynamicObject("openapi_log_detail");
        // logMap must hold non-null request and response entries, since toString is called on
        // both; the record id is set to the value passed in.
        apiLog.set("username",logMap.get("username"));
        apiLog.set("opdate",new Date());
        apiLog.set("reqpara_tag",logMap.get("request").toString());
        apiLog.set("resppara_tag",logMap.get("response").toString());
        apiLog.set("id",id);
        SaveServiceHelper.save(new DynamicObject[]{apiLog});
    }

    /**
     * 保存数据头接口日志
     */
    public static long saveApiLog(Map<String, Object> logMap){
        //生成日志
        DynamicObject apiLog = BusinessDataServiceHelper.newDynamicObject("openapi_log_data");
        // The primary key is assigned before saving so the id can be returned to the caller once
        // the save finishes.
        ORM.create().setPrimaryKey(apiLog);
        apiLog.set("opname",logMap.get("opname"));
        apiLog.set("opdesc",logMap.get("opdesc"));
        if (logMap.get("request") != null){
            // Request and response texts longer than 2000 characters are cut to their first 2000;
            // a missing entry is stored as an empty string.
            apiLog.set("request",logMap.get("request").toString().length()>2000?logMap.get("request").toString().substring(0,2000):logMap.get("request"));
        }else{
            apiLog.set("request","");
        }
        if (logMap.get("response") != null){
            apiLog.set("response",logMap.get("response").toString().length()>2000?logMap.get("response").toString().substring(0,2000):logMap.get("response"));
        }else{
            apiLog.set("response","");
        }
        apiLog.set("opdate",new Date());
        apiLog.set("username",logMap.get("username"));
        apiLog.set("thirdappname",logMap.get("thirdappname"));
        apiLog.set("status",logMap.get("status"));
        SaveServiceHelper.save(new DynamicObject[]{apiLog});
        return apiLog.getLong("id");
    }
}
