// Stand-in of the Kingdee Cosmic platform: Ctrip authentication; gets a ticket with the XIECHENG supplier's appkey/appsecurity.
package kd.fi.er.business.trip.supplier.ctrip.systemexternal;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

public final class CorpSync {

    static final String TICKET_URL = "https://ct.ctrip.com/SwitchAPI/Order/Ticket";

    private CorpSync() {
    }

    /** {"AppKey": ..., "Ticket": ...} for a Ctrip request's "Auth". */
    public static JSONObject getAuthentification() {
        Map<String, Object> corp = TripCommonUtil.getTripServiceInfo(Supplier.XIECHENG.name());
        JSONObject login = new JSONObject();
        login.put("appKey", corp.get("appkey"));
        login.put("appSecurity", corp.get("appsecurity"));
        String answer = HttpServiceHelper.PostData(TICKET_URL, login.toJSONString());
        JSONObject json = JSONObject.parseObject(answer);
        JSONObject status = json == null ? null : json.getJSONObject("Status");
        if (status == null || status.getIntValue("ErrorCode") != 0 || json.getString("Ticket") == null) {
            throw new TripException("Ctrip ticket failed: " + answer);
        }
        JSONObject auth = new JSONObject();
        auth.put("AppKey", corp.get("appkey"));
        auth.put("Ticket", json.getString("Ticket"));
        return auth;
    }
}
