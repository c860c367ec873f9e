/*
 * Logs in to the travel service and returns its session ticket. It posts a fixed appKey and
 * appSecurity pair as JSON to SwitchAPI/Order/Ticket under the base URL held in system property
 * yrpg.fi.em.slxc.url, then reads Status.ErrorCode from the reply.
 */
package yrpg.fi.em.business.trip.v2.server.htrip;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.util.HttpClientUtils;

public class GetTicketTask {
	
	public static String login() {
		//携程登录接口
		String loginUrl = System.getProperty("yrpg.fi.em.slxc.url") + "SwitchAPI/Order/Ticket";
		Map<String, String> header = new HashMap<>();
		header.put("Content-Type", "application/json;charset=utf-8");
		String postString = "{\"appKey\": \"YOUR_APP_KEY\",\"appSecurity\": \"YOUR_APP_SECRET\"}";
		String reponseStrLogin = "";
		String ticket= "";
	    try {
	    	reponseStrLogin = HttpClientUtils.postjson(loginUrl, header, postString, 20000, 40000);
	    }catch(Exception e) {
    		 throw new KDBizException("调用携程商旅接口异常,错误原因:"+e.getMessage());
	    }
	    JSONObject jsonObject = JSONObject.parseObject(reponseStrLogin);
	    Integer errorCode = jsonObject.getJSONObject("Status").getInteger("ErrorCode");
	    // Only ErrorCode 0 yields the Ticket; a transport error or any other code, e.g. 3, ends in
	    // a KDBizException instead.
	    if(errorCode == 0) {
	    	ticket = jsonObject.getString("Ticket");
	    }else {
	    	throw new KDBizException("调用携程商旅接口异常,错误代码:"+String.valueOf(errorCode));
	    }
	   return ticket;
	}
}
