/*
 * Pushes one department record to a remote HTTP endpoint as a PushInvoke. execute runs the parent
 * push flow and afterwards hands the inherited tripSyncLogParamList with the same params to
 * TripSyncLogUtils for storage. httpPost sends a three-field body, custDeptNumber, departmentName
 * and parentCustDeptNumber copied from the input, by POST, with the access token both appended to
 * the URL and set as a bearer header.
 */
package yrpg.fi.em.business.trip.v2.server.htrip;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.business.trip.v2.function.PushInvoke;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

/**
 * @Description 主动推送携程部门信息
 */
public class HtripOrgCreateInvoke extends PushInvoke {

    private static final Log logger = LogFactory.getLog(HtripOrgCreateInvoke.class);

    public static final String EXIST_ORG_LIST = "HtripOrgCreateInvoke.EXIST_ORG_LIST";


    @Override
    public Object execute(Map<String,Object> params) {
    	Object execute = super.execute(params);
        //日志数据入库
    	TripSyncLogUtils.sendReqSyncMsgNew(tripSyncLogParamList,params);
        return execute;
    }
    
    public String httpPost(String url, Object o) {
    	String token = ((JSONObject)o).getString("access_token");
    	// The token is concatenated onto url, so url must end exactly where the token value goes.
    	url = url + token;
		//超时时间 120s
		int MAX_TIME_OUT = 2 * 60000;
		HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory();
		httpRequestFactory.setConnectionRequestTimeout(MAX_TIME_OUT);
		httpRequestFactory.setConnectTimeout(MAX_TIME_OUT);
		httpRequestFactory.setReadTimeout(MAX_TIME_OUT);
		RestTemplate restTemplate = new RestTemplate();
		restTemplate.setRequestFactory(httpRequestFactory);
		
		JSONObject jsonObject = new JSONObject();
		// A field missing from the input reads as null and, under fastjson's default
		// serialization, is left out of the body.
		jsonObject.put("custDeptNumber", ((JSONObject)o).getString("custDeptNumber"));
        jsonObject.put("departmentName", ((JSONObject)o).getString("departmentName"));
        jsonObject.put("parentCustDeptNumber", ((JSONObject)o).getString("parentCustDeptNumber"));
        
        HttpHeaders httpHeaders = new HttpHeaders();
		httpHeaders.set("Authorization", "Bearer  ".concat(token));
		httpHeaders.set("Content-Type", "application/json");
		HttpEntity<String> httpEntity = new HttpEntity<>(jsonObject.toJSONString(), httpHeaders);
		
        // Non-2xx replies raise an exception from RestTemplate's default handler; otherwise the
        // body text is returned as is.
        ResponseEntity<String> exchange = restTemplate.exchange(url, HttpMethod.POST, httpEntity, String.class);
		String respone = exchange.getBody();
		return respone;
    }
}
