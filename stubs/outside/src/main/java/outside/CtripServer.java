// Replacement of Ctrip (携程商旅) for tests and runs: tickets, order search, order audit and statement details.
package outside;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * Ctrip's API under yrpg.fi.em.slxc.url, and the https://ct.ctrip.com address of the stand-in's HttpServiceHelper
 * (kd.fi.er.ctrip.baseurl). A ticket is issued for a registered app key and security; searches and audits must
 * carry a ticket it issued, and an audit the MD5 signature of its order with the app's security.
 */
public final class CtripServer extends LocalServer {

    /** Registered apps: appKey to appSecurity. */
    public final Map<String, String> apps = new HashMap<>();
    /** Itineraries searched by JourneyNo or OrderID (matched on any field of that name inside). */
    public final List<JSONObject> itineraries = new ArrayList<>();
    /** Statement details served to a ticketed search, by list name (FlightSettlementList, HotelSettlementList, ...). */
    public final Map<String, List<JSONObject>> settlements = new LinkedHashMap<>();
    /** Accepted audits by OrderId (the request bodies). */
    public final Map<String, JSONObject> audits = new LinkedHashMap<>();
    private final Map<String, String> tickets = new HashMap<>();

    private CtripServer() {
        set("yrpg.fi.em.slxc.url", baseUrl() + "/");
        set("kd.fi.er.ctrip.baseurl", baseUrl());
    }

    public static CtripServer start() {
        return new CtripServer();
    }

    @Override
    protected Reply handle(Request r) {
        JSONObject body = r.json();
        switch (r.path.toLowerCase()) {
            case "/switchapi/order/ticket":
                String key = body.getString("appKey");
                if (!apps.containsKey(key) || !apps.get(key).equals(body.getString("appSecurity"))) {
                    return Reply.ok(json("Status", status(1001, "AppKey或AppSecurity错误")));
                }
                String ticket = UUID.randomUUID().toString();
                tickets.put(ticket, key);
                return Reply.ok(json("Status", status(0, ""), "Ticket", ticket));
            case "/switchapi/order/searchorder":
                if (appOf(body) == null) {
                    return Reply.ok(json("Status", status(1002, "Ticket无效")));
                }
                JSONArray found = new JSONArray();
                for (JSONObject itinerary : itineraries) {
                    if (matches(itinerary, "JourneyNo", body.getString("JourneyNo"))
                            && matches(itinerary, "OrderID", body.getString("OrderID"))) {
                        found.add(itinerary);
                    }
                }
                return Reply.ok(json("Status", status(0, ""), "ItineraryList", found));
            case "/switchapi/settlement/searchsettlementdetail":
                if (appOf(body) == null) {
                    return Reply.ok(json("Status", status(1002, "Ticket无效")));
                }
                JSONObject details = json("Status", status(0, ""));
                details.putAll(settlements);
                return Reply.ok(details);
            case "/corpservice/auditservice/audit":
                String app = appOf(body);
                if (app == null) {
                    return Reply.ok(json("Status", status(1002, "Ticket无效")));
                }
                String sign = md5(body.getString("OrderId") + body.getString("OrderType") + body.getString("AuditType")
                        + md5(apps.get(app)));
                if (!sign.equals(body.getString("Signature"))) {
                    return Reply.ok(json("Status", status(1003, "签名错误")));
                }
                audits.put(body.getString("OrderId"), body);
                return Reply.ok(json("Status", status(0, "")));
            default:
                return null;
        }
    }

    // the app key of a valid Auth, or null
    private String appOf(JSONObject body) {
        JSONObject auth = body.getJSONObject("Auth");
        String app = auth == null ? null : tickets.get(auth.getString("Ticket"));
        return app != null && app.equals(auth.getString("AppKey")) ? app : null;
    }

    private static JSONObject status(int code, String message) {
        return json("Success", code == 0, "ErrorCode", code, "Message", message);
    }

    // true if no value is asked for, or a field of that name (any case, at any depth) holds it
    private static boolean matches(Object json, String name, String value) {
        if (value == null) {
            return true;
        }
        if (json instanceof JSONObject) {
            for (Map.Entry<String, Object> e : ((JSONObject) json).entrySet()) {
                if (e.getKey().equalsIgnoreCase(name) && value.equals(String.valueOf(e.getValue()))
                        || matches(e.getValue(), name, value)) {
                    return true;
                }
            }
        } else if (json instanceof JSONArray) {
            for (Object o : (JSONArray) json) {
                if (matches(o, name, value)) {
                    return true;
                }
            }
        }
        return false;
    }
}
