/*
 * Token step of this flow: execute only delegates to HtripCommonInvoke, while batpush reparses the
 * incoming object from its string form into a Map, logs it, and passes a new fastjson object built
 * from that Map to the parent's batpush.
 */
package yrpg.fi.em.business.trip.v2.server.htrip;

import com.alibaba.fastjson.JSON;

import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.v2.server.gtrip.GtripGetToken;

public class HtripGetToken extends HtripCommonInvoke {

    private static final Log logger = LogFactory.getLog(GtripGetToken.class);
    
    @Override
    public Object execute(Map<String,Object> params) {
    	Object execute = super.execute(params);
        return execute;
    }
    
    @Override
    public Object batpush(Object t) {
    	 
        //将请求参数转化为Map类型，再转换回JSON对象传给父类
        Map<String,Object> signMap = (Map<String, Object>) JSON.parseObject(t.toString(), Map.class);
        Object userInfo = signMap.get("userInfo");
        logger.info("返回list："+SerializationUtils.toJsonString(signMap));
        // The round trip through a string hands the parent a JSONObject whatever the runtime type
        // of t.
        Object batpush = super.batpush(JSON.parseObject(JSON.toJSONString(signMap)));
        return batpush;
    }
}
