// Replacement of HLY (汇联易) and its middleware for tests and runs: OAuth tokens, users, cost-centre items, cities, travel applications, end dates, order states.
package outside;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import com.alibaba.fastjson.JSONObject;

/**
 * HLY's open API under yrpg.fi.em.slhly.url, and the HLY middleware (yrpg.fi.em.midhly.url, .hly.pushenddateurl,
 * .slhly.checkurl, .slhly.falseurl), whose calls carry the signature of SignatureCryptUtil: the client id and a
 * time, AES-encrypted with a key from the client secret.
 */
public final class HlyServer extends LocalServer {

    public static final String CLIENT_ID = "hly-client";
    public static final String SECRET = UUID.randomUUID().toString();
    public static final String SCENE = "EXP_TRAVEL";

    private final Set<String> tokens = new HashSet<>();
    /** HLY: users by employeeID, cost-centre items by code, travel applications by businessCode. */
    public final Map<String, JSONObject> users = new LinkedHashMap<>();
    public final Map<String, JSONObject> costCenterItems = new LinkedHashMap<>();
    /** HLY's trip side (htrip): legal entities by companyCode, departments by custDeptNumber. */
    public final Map<String, JSONObject> legalEntities = new LinkedHashMap<>();
    public final Map<String, JSONObject> departments = new LinkedHashMap<>();
    public final Map<String, JSONObject> applications = new LinkedHashMap<>();
    /** HLY cities (adName, adCode) served page by page. */
    public final List<JSONObject> locations = new ArrayList<>();
    /** Middleware: applications by businessCode; per businessCode the orders (type, orderStatus) and the failed pushes. */
    public final Map<String, JSONObject> midApplications = new LinkedHashMap<>();
    public final Map<String, List<JSONObject>> orders = new LinkedHashMap<>();
    public final Map<String, List<JSONObject>> failedPushes = new LinkedHashMap<>();

    private HlyServer() {
        set("yrpg.fi.em.slhly.url", baseUrl() + "/");
        set("yrpg.fi.em.slhly.url.clientId", CLIENT_ID);
        set("yrpg.fi.em.slhly.url.securet", SECRET);
        set("yrpg.fi.em.slhly.url.scene", SCENE);
        set("yrpg.fi.em.slhly.ddurl.app", baseUrl() + "/sso?code=");
        set("yrpg.fi.em.midhly.url", baseUrl() + "/mid/application?signature=");
        set("yrpg.fi.em.hly.pushenddateurl", baseUrl() + "/mid/enddate");
        set("yrpg.fi.em.slhly.checkurl", baseUrl() + "/mid/orders?signature=");
        set("yrpg.fi.em.slhly.falseurl", baseUrl() + "/mid/failed?signature=");
    }

    public static HlyServer start() {
        return new HlyServer();
    }

    @Override
    protected Reply handle(Request r) {
        if (r.path.equals("/oauth/token")) {
            String expected = "Basic " + Base64.getEncoder().encodeToString(
                    (CLIENT_ID + ":" + SECRET).getBytes(StandardCharsets.UTF_8));
            if (!expected.equals(r.headers.get("Authorization")) || !r.body.contains("grant_type=client_credentials")) {
                return new Reply(401, "{\"error\":\"invalid_client\",\"error_description\":\"Bad client credentials\"}");
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            // Tokens are kept until the server closes. The expires_in of 7199 it reports is never
            // checked here, though in OAuth 2.0 that field is the token's lifetime in seconds.
            return Reply.ok(json("access_token", token, "token_type", "bearer", "expires_in", 7199, "scope", "write"));
        }
        if (r.path.startsWith("/api/open/")) {
            String auth = r.headers.get("Authorization");
            String token = r.param("access_token") != null ? r.param("access_token")
                    : auth == null ? null : auth.replaceFirst("^Bearer\\s+", "");
            if (!tokens.contains(token)) {
                return new Reply(401, "{\"error\":\"invalid_token\",\"error_description\":\"Invalid access token\"}");
            }
            return Reply.ok(open(r));
        }
        if (r.path.startsWith("/mid/")) {
            String signature = r.param("signature");
            if (!validSignature(signature)) {
                return Reply.ok(json("returnCode", "1001", "returnMessage", "签名校验失败"));
            }
            return Reply.ok(middleware(r));
        }
        return null;
    }

    private Object open(Request r) {
        String p = r.path.substring("/api/open/".length());
        if (p.equals("location/search/all/by/vendor")) {
            int page = Integer.parseInt(r.param("page"));
            int size = Integer.parseInt(r.param("size"));
            List<JSONObject> slice = locations.subList(Math.min((page - 1) * size, locations.size()),
                    Math.min(page * size, locations.size()));
            return json("code", "0", "total", locations.size(), "locations", slice);
        }
        if (p.equals("application/invalid")) {
            JSONObject app = applications.get(r.param("businessCode"));
            if (app == null || !Objects.equals(r.param("employeeID"), app.getJSONObject("applicant").getString("employeeID"))) {
                return json("errorCode", "130101", "message", "申请单不存在");
            }
            app.put("status", "1012");
            return json("errorCode", "0000", "message", "成功");
        }
        JSONObject body = r.json();
        switch (r.method + " " + p) {
            case "POST user/create/v2":
                return create(users, body.getString("employeeID"), body, "120208", "员工工号已存在");
            case "PUT user/v2":
                return update(users, body.getString("employeeID"), body, "120201", "员工不存在");
            case "POST costCenterItem":
                return create(costCenterItems, body.getString("code"), body, "110101", "成本中心项编码已存在");
            case "PUT costCenterItem":
                return update(costCenterItems, body.getString("code"), body, "110102", "成本中心项不存在");
            case "POST legalEntity":
                return create(legalEntities, body.getString("companyCode"), body, "140101", "法人实体编码已存在");
            case "POST department":
                return create(departments, body.getString("custDeptNumber"), body, "150101", "部门编码已存在");
            case "POST travelApplication/create":
                if (applications.containsKey(body.getString("businessCode"))) {
                    return json("errorCode", "130102", "message", "单据编号已存在");
                }
                body.put("applicationOID", UUID.randomUUID().toString());
                applications.put(body.getString("businessCode"), body);
                return json("businessCode", body.getString("businessCode"), "applicationOID", body.get("applicationOID"));
            default:
                return json("errorCode", "404", "message", "接口不存在");
        }
    }

    private static Object create(Map<String, JSONObject> records, String key, JSONObject body, String code, String message) {
        if (key == null || records.containsKey(key)) {
            return json("errorCode", code, "message", message);
        }
        records.put(key, body);
        return json("errorCode", "0000", "message", "成功", "data", body);
    }

    private static Object update(Map<String, JSONObject> records, String key, JSONObject body, String code, String message) {
        if (!records.containsKey(key)) {
            return json("errorCode", code, "message", message);
        }
        records.get(key).putAll(body);
        return json("errorCode", "0000", "message", "成功", "data", records.get(key));
    }

    private Object middleware(Request r) {
        JSONObject body = r.json();
        String code = body.getString("businessCode");
        switch (r.path) {
            case "/mid/application":
                midApplications.put(code, body);
                return json("returnCode", "1000", "returnMessage", "成功");
            case "/mid/enddate":
                if (!midApplications.containsKey(code)) {
                    return json("returnCode", "1002", "returnMessage", "申请单不存在");
                }
                midApplications.get(code).put("endDate", body.getString("endDate"));
                return json("returnCode", "1000", "returnMessage", "成功");
            case "/mid/orders":
                return json("returnCode", "1000", "returnMessage", "成功", "data", orders.getOrDefault(code, new ArrayList<>()));
            case "/mid/failed":
                return json("returnCode", "1000", "returnMessage", "成功", "data", failedPushes.getOrDefault(code, new ArrayList<>()));
            default:
                return json("returnCode", "1404", "returnMessage", "接口不存在");
        }
    }

    // the signature is Base64(iv + AES-CBC("clientId-millis")) with the key MD5(secret), valid for 10 minutes
    private static boolean validSignature(String signature) {
        try {
            byte[] raw = Base64.getDecoder().decode(signature);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            byte[] key = MessageDigest.getInstance("MD5").digest(SECRET.getBytes(StandardCharsets.UTF_8));
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(Arrays.copyOf(raw, 16)));
            String plain = new String(cipher.doFinal(raw, 16, raw.length - 16), StandardCharsets.UTF_8);
            int dash = plain.lastIndexOf('-');
            long age = System.currentTimeMillis() - Long.parseLong(plain.substring(dash + 1));
            return CLIENT_ID.equals(plain.substring(0, dash)) && age >= 0 && age < 600_000;
        } catch (Exception e) {
            return false;
        }
    }
}
