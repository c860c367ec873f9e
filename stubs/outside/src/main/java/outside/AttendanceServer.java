// Replacement of the attendance system (考勤, KQ) for tests and runs: the trip attendance records it is sent, added and deleted.
package outside;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The attendance system at yrpg.fi.em.Att.url (its address, then "?" and the environment):
 * /cc/setKqInfoFromTrip and /cc/delKqInfoFromTrip with {tripCode, startDate, endDate, userIds, env}. A delete removes
 * the users' records lying within its dates, of its trip if it names one (one without tripCode needs the dates).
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
        String start = body.getString("startDate");
        String end = body.getString("endDate");
        boolean delete = r.path.equals("/kq/cc/delKqInfoFromTrip");
        if (users == null || users.isEmpty() || trip == null && (!delete || start == null || end == null)) {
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
                for (Map.Entry<String, Map<String, JSONObject>> t : trips.entrySet()) {
                    for (Object user : users) {
                        JSONObject kq = t.getValue().get(String.valueOf(user));
                        if (kq != null && (trip == null || trip.equals(t.getKey())) && (start == null || end == null
                                || start.compareTo(kq.getString("startDate")) <= 0 && end.compareTo(kq.getString("endDate")) >= 0)) {
                            t.getValue().remove(String.valueOf(user));
                            deleted++;
                        }
                    }
                }
                return Reply.ok(json("code", 0, "msg", "成功", "count", deleted));
            default:
                return null;
        }
    }
}
