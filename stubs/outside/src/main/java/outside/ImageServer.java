// Replacement of the image system (影像系统) for tests and runs: tokens, file uploads, and the files bound to each bill.
package outside;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

/**
 * The image system at yrpg.fi.em.imagesys.home: a token for the configured client id and sign, then, with that
 * token, uploads (each file gets an id) and the bills' file lists (add, getInfo, delete).
 */
public final class ImageServer extends LocalServer {

    public static final String CLIENT_ID = "image-client";
    public static final String SIGN = UUID.randomUUID().toString();

    /** Uploaded files by fileId: fileName, size. */
    public final Map<String, JSONObject> files = new LinkedHashMap<>();
    /** Bills by fscanBillNo: their files (fileId, fscanType 2 for files bound through this interface, ...). */
    public final Map<String, List<JSONObject>> bills = new LinkedHashMap<>();
    private final Set<String> tokens = new HashSet<>();

    private ImageServer() {
        set("yrpg.imagesys.home", baseUrl());
        set("yrpg.imagesys.clientId", CLIENT_ID);
        set("yrpg.imagesys.sign", SIGN);
    }

    public static ImageServer start() {
        return new ImageServer();
    }

    @Override
    protected Reply handle(Request r) {
        if (r.path.equals("/archivebase/scan/login/token")) {
            JSONObject body = r.json();
            if (!CLIENT_ID.equals(body.getString("clientId")) || !SIGN.equals(body.getString("sign"))) {
                return Reply.ok(json("errcode", "10001", "description", "客户端认证失败"));
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            // The token is kept until the server closes. The expiresTime of 7200 it reports is
            // never checked here.
            return Reply.ok(json("errcode", "0000", "data", json("accessToken", token, "expiresTime", 7200)));
        }
        if (!r.path.startsWith("/imgsys/bill/outside/")) {
            return null;
        }
        if (!tokens.contains(r.param("access_token"))) {
            return Reply.ok(json("errcode", "10002", "description", "token无效"));
        }
        if (r.path.endsWith("/file/upload")) {
            Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(r.body);
            if (!m.find()) {
                return Reply.ok(json("errcode", "10201", "description", "未上传文件"));
            }
            String fileId = UUID.randomUUID().toString();
            // The size recorded is the length in characters of the whole request body, multipart
            // boundaries and headers included, not of the file part alone.
            files.put(fileId, json("fileName", m.group(1), "size", r.body.length()));
            return Reply.ok(json("errcode", "0000", "data", json("fileId", fileId)));
        }
        JSONObject body = r.json();
        String billNo = body.getString("fscanBillNo");
        switch (r.path.substring("/imgsys/bill/outside/".length())) {
            case "scanbill/add":
                JSONArray list = body.getJSONArray("scanOutsideFileVoList");
                for (int i = 0; i < list.size(); i++) {
                    if (!files.containsKey(list.getJSONObject(i).getString("fileId"))) {
                        return Reply.ok(json("errcode", "10103", "description", "文件不存在"));
                    }
                }
                for (int i = 0; i < list.size(); i++) {
                    JSONObject file = list.getJSONObject(i);
                    file.put("fscanType", 2);
                    bills.computeIfAbsent(billNo, k -> new ArrayList<>()).add(file);
                }
                return Reply.ok(json("errcode", "0000", "description", "成功"));
            case "scanbill/getInfo":
                if (!bills.containsKey(billNo)) {
                    return Reply.ok(json("errcode", "10102", "description", "单据不存在"));
                }
                return Reply.ok(json("errcode", "0000", "data",
                        json("fscanBillNo", billNo, "scanOutsideFileVoList", bills.get(billNo))));
            case "scanbill/delete":
                if (!bills.containsKey(billNo)) {
                    return Reply.ok(json("errcode", "10102", "description", "单据不存在"));
                }
                List<String> ids = body.getJSONArray("fileIds").toJavaList(String.class);
                bills.get(billNo).removeIf(f -> ids.contains(f.getString("fileId")));
                return Reply.ok(json("errcode", "0000", "description", "成功"));
            default:
                return null;
        }
    }
}
