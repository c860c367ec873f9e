/*
 * Builds signed requests to the meeting system. Business JSON is hex-encoded into a data field,
 * and a sign header carries an MD5 over that hex text, a secret key and a seconds timestamp.
 * getToken assembles such a request from system properties, getHttp posts it and wraps IO
 * failures, and the private toHex serves both the hex and MD5 helpers.
 */
package yrpg.fi.em.plugin.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.util.HttpClientUtils;

import org.json.JSONObject;

import yrpg.fi.em.plugin.api.util.APILogSave;

/**
 * 会议系统(MeetingBest)接口工具
 * 请求体为 {"data": 十六进制编码的业务JSON}，请求头 sign = MD5(data + 签名密钥 + 时间戳)
 */
public class MeetingApiUtil {

    /**
     * 获取会议系统访问令牌
     */
    public static JSONObject getToken() {
        String clientId = System.getProperty("yrpg.fi.em.meetingclient_id");
        String signKey = System.getProperty("yrpg.fi.em.meetingsign_key");
        String url = System.getProperty("yrpg.fi.em.meetingurl") + "/api/oauth/token";
        // Seconds, not milliseconds. The same string goes into the timestamp header and the signed
        // text, so the two must match.
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        JSONObject dataObject = new JSONObject();
        dataObject.put("client_id", clientId);
        String data = convertHexadecimal(dataObject.toString());
        JSONObject body = new JSONObject();
        body.put("data", data);
        Map<String, String> header = new HashMap<>();
        header.put("Accept", "application/vnd.hotelgg.v1+json");
        header.put("Content-Type", "application/json");
        header.put("client-id", clientId);
        header.put("timestamp", time);
        // Signs the hex text rather than the raw JSON, joined in the order data, key, time.
        header.put("sign", getMD5Hash(data + signKey + time));
        // The reply is parsed as a JSON object; a body that is not an object makes org.json throw
        // JSONException.
        return new JSONObject(getHttp(body.toString(), url, header));
    }

    /**
     * POST 请求，返回响应内容
     */
    public static String getHttp(String body, String url, Map<String, String> header) {
        try {
            // 20000 and 40000 are millisecond timeouts handed to postjson.
            return HttpClientUtils.postjson(url, header, body, 20000, 40000);
        } catch (IOException e) {
            throw new KDBizException("调用接口异常,错误原因:" + e.getMessage());
        }
    }

    /**
     * MD5 摘要(小写十六进制)
     */
    public static String getMD5Hash(String source) {
        try {
            return toHex(MessageDigest.getInstance("MD5").digest(source.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new KDBizException("MD5摘要失败：" + e.getMessage());
        }
    }

    /**
     * 字符串按UTF-8转为十六进制
     */
    public static String convertHexadecimal(String source) {
        return toHex(source.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 记录接口日志
     */
    public static void saveApiLog(Map<String, Object> logMap) {
        APILogSave.saveApiLog(logMap);
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // %02x on a byte prints two lower-case digits and treats negatives as unsigned: byte
            // 10 gives "0a" and byte -1 gives "ff", so "{}" becomes "7b7d".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
