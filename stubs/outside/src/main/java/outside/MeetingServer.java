// Replacement of the meeting system (MeetingBest) for tests and runs: tokens, auto-login urls and the bill payment results it is sent.
package outside;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

/**
 * The meeting system at yrpg.fi.em.meetingurl. Every call carries client-id, timestamp and
 * sign = MD5(data + sign key + timestamp), where data is the hex of a JSON object; calls other than the token one
 * carry a token it issued in Authorization.
 */
public final class MeetingServer extends LocalServer {

    public static final String CLIENT_ID = "meeting-client";
    public static final String SIGN_KEY = UUID.randomUUID().toString();

    /** Meeting ids the system knows (meeting_id / related_number). */
    public final Set<String> meetings = new HashSet<>();
    /** The bill payment results received (decoded data), in order. */
    public final List<JSONObject> paymentResults = new ArrayList<>();
    private final Set<String> tokens = new HashSet<>();

    private MeetingServer() {
        set("yrpg.fi.em.meetingurl", baseUrl());
        set("yrpg.fi.em.meetingclient_id", CLIENT_ID);
        set("yrpg.fi.em.meetingsign_key", SIGN_KEY);
    }

    public static MeetingServer start() {
        return new MeetingServer();
    }

    @Override
    protected Reply handle(Request r) {
        String hex = r.json().getString("data");
        String time = r.headers.get("timestamp");
        if (!CLIENT_ID.equals(r.headers.get("client-id")) || time == null || hex == null
                || !md5(hex + SIGN_KEY + time).equals(r.headers.get("sign"))
                || Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(time)) > 300) {
            return Reply.ok(json("code", 40101, "message", "签名错误"));
        }
        JSONObject data = JSON.parseObject(new String(unhex(hex), StandardCharsets.UTF_8));
        if (r.path.equals("/api/oauth/token")) {
            if (!CLIENT_ID.equals(data.getString("client_id"))) {
                return Reply.ok(json("code", 40103, "message", "客户端不存在"));
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            return Reply.ok(json("code", 0, "message", "SUCCESS", "data", json("access_token", token, "expires_in", 7200)));
        }
        if (!tokens.contains(r.headers.get("Authorization"))) {
            return Reply.ok(json("code", 40102, "message", "token无效"));
        }
        switch (r.path) {
            case "/api/user/auto-login/url":
                String meeting = data.getJSONObject("redirect_params").getString("meeting_id");
                if (!meetings.contains(meeting)) {
                    return Reply.ok(json("code", 40400, "message", "会议不存在"));
                }
                String url = baseUrl() + "/event/" + meeting + "?employee="
                        + data.getJSONObject("user_info").getString("employee_code") + "&ticket=" + UUID.randomUUID();
                return Reply.ok(json("code", 0, "message", "SUCCESS", "data", json("pc_url", url)));
            case "/api/bill/payment/result":
                if (!meetings.contains(data.getString("related_number"))) {
                    return Reply.ok(json("code", 40400, "message", "会议不存在"));
                }
                paymentResults.add(data);
                return Reply.ok(json("code", 0, "message", "SUCCESS"));
            default:
                return null;
        }
    }

    private static byte[] unhex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
