/*
 * Obtains a Huilianyi OAuth access token with the client-credentials grant and hands it back as a
 * parsed JSON object. execute fills in a default token URL and default data in a copy of the
 * request map, then passes it to the PushInvoke base. batpush checks the base class's raw response
 * for an access_token. httpPost performs the HTTP exchange itself, using HTTP Basic credentials
 * read from system properties. The base URL, client ID and secret properties must be set before
 * any call.
 */
package yrpg.fi.em.business.trip.v2.server.htrip;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.v2.function.PushInvoke;

import org.apache.commons.codec.binary.Base64;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * @Description 汇联易商旅(htrip)公共调用：用客户端凭证获取 access_token，供推送人员、部门、法人使用
 */
public class HtripCommonInvoke extends PushInvoke {

    private static final Log logger = LogFactory.getLog(HtripCommonInvoke.class);

    @Override
    public Object execute(Map<String,Object> params) {
        // Works on a copy so the defaults added below never leak into the caller's map; an
        // explicit url or data in params wins over the default.
        Map<String, Object> request = new HashMap<>(params);
        //未指定地址时取汇联易的 token 地址
        if (request.get("url") == null) {
            // The configured base must end with a slash, because "oauth/token" is appended
            // directly: a base of X/ yields X/oauth/token.
            request.put("url", System.getProperty("yrpg.fi.em.slhly.url") + "oauth/token");
        }
        //未指定推送数据时以入参作为签名数据
        if (request.get("data") == null) {
            // Built from the original params, not the copy, so it never contains the url default
            // added just above.
            request.put("data", new JSONObject(params));
        }
        return super.execute(request);
    }

    @Override
    public Object batpush(Object t) {
        Object respone = super.batpush(t);
        JSONObject token = JSON.parseObject(String.valueOf(respone));
        // A reply that parses to null or lacks access_token fails the whole call, with the raw
        // reply in the message for diagnosis.
        if (token == null || token.getString("access_token") == null) {
            throw new KDBizException("获取汇联易token失败,返回结果:" + respone);
        }
        // expires_in is only logged here; nothing in this class keeps the token between calls.
        logger.info("获取汇联易token成功,有效期:" + token.getString("expires_in"));
        return token;
    }

    @Override
    public String httpPost(String url, Object o) {
        String clientId = System.getProperty("yrpg.fi.em.slhly.url.clientId");
        String securet = System.getProperty("yrpg.fi.em.slhly.url.securet");
        //超时时间 120s
        int MAX_TIME_OUT = 2 * 60000;
        HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory();
        httpRequestFactory.setConnectionRequestTimeout(MAX_TIME_OUT);
        httpRequestFactory.setConnectTimeout(MAX_TIME_OUT);
        httpRequestFactory.setReadTimeout(MAX_TIME_OUT);
        RestTemplate restTemplate = new RestTemplate();
        restTemplate.setRequestFactory(httpRequestFactory);

        HttpHeaders httpHeaders = new HttpHeaders();
        String authStr = clientId.concat(":").concat(securet);
        // Basic scheme: Base64 of "clientId:secret", so "a:b" becomes "Basic YTpi"; getBytes uses
        // the platform default charset.
        httpHeaders.set("Authorization", "Basic ".concat(new String(Base64.encodeBase64(authStr.getBytes()))));

        // RestTemplate writes a MultiValueMap body as application/x-www-form-urlencoded, which
        // puts grant_type=client_credentials into the raw request text.
        MultiValueMap<String, String> formData = new LinkedMultiValueMap<String, String>();
        formData.add("grant_type", "client_credentials");
        formData.add("scope", "write");

        HttpEntity<MultiValueMap<String, String>> httpEntity = new HttpEntity<>(formData, httpHeaders);
        // With RestTemplate's default error handler, a 4xx or 5xx reply raises an exception
        // instead of returning a body.
        ResponseEntity<String> exchange = restTemplate.exchange(url, HttpMethod.POST, httpEntity, String.class);
        return exchange.getBody();
    }
}
