// Replacement of the attendance system (考勤, KQ) for tests and runs: the trip attendance records it is sent, added and deleted.
package outside;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The attendance system at yrpg.fi.em.Att.url (its address, then "?" and the environment):
 * /cc/setKqInfoFromTrip and /cc/delKqInfoFromTrip with {tripCode, startDate, endDate, userIds, env}.
 */
public final class AttendanceServer extends LocalServer {

    public static final String ENV = "env=test";

    /** Trip attendance by tripCode, then by user number: {startDate, endDate, env}. */
    public final Map<String, Map<String, JSONObject>> trips = new LinkedHashMap<>();

    private AttendanceServer() {
        set("yrpg.fi.em.Att.url", baseUrl() + "/kq?" + ENV);
    }

    public static AttendanceServer start() {
        return new AttendanceServer();
    }

    @Override
    protected Reply handle(Request r) {
        JSONObject body = r.json();
        String trip = body.getString("tripCode");
        JSONArray users = body.getJSONArray("userIds");
        if (trip == null || users == null || users.isEmpty()) {
            return Reply.ok(json("code", 1, "msg", "参数错误：tripCode、userIds不能为空"));
        }
        switch (r.path) {
            case "/kq/cc/setKqInfoFromTrip":
                for (Object user : users) {
                    trips.computeIfAbsent(trip, k -> new LinkedHashMap<>()).put(String.valueOf(user),
                            json("startDate", body.getString("startDate"), "endDate", body.getString("endDate"),
                                    "env", body.getString("env")));
                }
                return Reply.ok(json("code", 0, "msg", "成功"));
            case "/kq/cc/delKqInfoFromTrip":
                int deleted = 0;
                for (Object user : users) {
                    deleted += trips.containsKey(trip) && trips.get(trip).remove(String.valueOf(user)) != null ? 1 : 0;
                }
                return Reply.ok(json("code", 0, "msg", "成功", "count", deleted));
            default:
                return null;
        }
    }
}
