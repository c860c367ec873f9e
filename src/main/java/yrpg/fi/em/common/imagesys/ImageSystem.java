/*
 * Wraps the HTTP endpoints of an external image system and records some of the calls as API log
 * rows. Callers first call getToken. The accessToken it returns is passed to every other call,
 * which adds it to the query string. A typical flow uploads local files (after createTempDir) or
 * remote URLs to get file ids, binds them to a bill number with bandingBill, and later reads,
 * deletes, re-flags or opens them with getInfo, deleteImage, updateImageStatus and getImageUrl.
 * The three static config fields are the only shared state. Every failure ends as a
 * KDBizException, and getToken and the local-file upload first write a log row through saveApiLog.
 */
package yrpg.fi.em.common.imagesys;

import cn.hutool.http.HttpUtil;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.StringUtils;

import yrpg.fi.em.common.imagesys.bo.ImageSystemBody;
import yrpg.fi.em.common.imagesys.bo.ScanOutsideFile;

public class ImageSystem {


    /**
     * Read once from JVM system properties when the class is loaded, so changing the property
     * later has no effect on this class. IMAGE_SYSTEM is the base URL that every endpoint path is
     * appended to.
     */
    private static String IMAGE_SYSTEM = System.getProperty("yrpg.imagesys.home");
    private static String IMAGE_CLIENT_ID = System.getProperty("yrpg.imagesys.clientId");
    /**
     * Sent in clear text in the token request body, so getToken masks it before the body is
     * logged.
     */
    private static String IMAGE_SIGN= System.getProperty("yrpg.imagesys.sign");

    /**
     * 获取影像系统Token
     * @return token 及其过期时间
     */
    public static Map<String,Object> getToken(){
        String loginUrl = IMAGE_SYSTEM + "/archivebase/scan/login/token";
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json;charset=utf-8");
        // The JSON body is assembled by hand. The timestamp is the current epoch millisecond, so
        // each request differs even with the same clientId and sign.
        String postString = "{\n" +
                "\"clientId\": \"" + IMAGE_CLIENT_ID + "\",\n" +
                "\"sign\": \"" + IMAGE_SIGN + "\",\n" +
                "\"timestamp\": " + System.currentTimeMillis() +",\n" +
                "\"fphoneNumber\": \"18000000000\",\n" +
                "\"language\": \" zh-CN\",\n" +
                "\"fsource\": \"99\"\n" +
                "}";
        String reponseStrLogin = "";
        String token = "";

        // Collects the fields that saveApiLog copies into one log row. The same map is filled in
        // on every exit path, so each token request leaves exactly one row.
        Map<String, Object> logMap = new HashMap<>();
        logMap.put("opname", "er_annexmiddle/save");
        logMap.put("thirdappname", "会议系统");
        logMap.put("opdesc", loginUrl);
        // 日志中不记录签名
        logMap.put("request", StringUtils.isNotEmpty(IMAGE_SIGN) ? postString.replace(IMAGE_SIGN, "******") : postString);
        try {
            // A transport failure is logged and then rethrown as a business exception, so callers
            // never get an empty map.
            reponseStrLogin = HttpClientUtils.postjson(loginUrl, header, postString, 20000, 40000);
        } catch (Exception e) {
            logMap.put("status", "false");
            logMap.put("response", "推送er_annexmiddle/save,异常信息为" + e.getMessage());
            saveApiLog(logMap);
            throw new KDBizException("获取影像系统token异常,错误原因:" + e.getMessage());
        }
        Map<String,Object> map = new HashMap<>();
        if (StringUtils.isNotEmpty(reponseStrLogin)) {
            JSONObject jsonObject = JSONObject.parseObject(reponseStrLogin);
            String errorCode = jsonObject.getString("errcode");
            // Only an errcode of "0000" counts as success. A missing errcode gives null and falls
            // into the failure branch.
            if ("0000".equals(errorCode)){
                token = jsonObject.getJSONObject("data").getString("accessToken");
                Long expiresTime = jsonObject.getJSONObject("data").getLong("expiresTime");
                map.put("token",token);
                map.put("expiresTime",expiresTime);
                logMap.put("status", "true");
                // 日志中不记录token
                logMap.put("response", StringUtils.isNotEmpty(token) ? reponseStrLogin.replace(token, "******") : reponseStrLogin);
                saveApiLog(logMap);
            }else {
                logMap.put("status", "false");
                logMap.put("response", "推送er_annexmiddle/save,异常信息获取影像系统token异常,错误代码:"+errorCode);
                saveApiLog(logMap);
                throw new KDBizException("获取影像系统token异常,错误代码:"+errorCode);
            }
            
        }else {
            logMap.put("status", "false");
            logMap.put("response", "推送er_annexmiddle/save,异常信息获取影像系统token异常,返回结果为空");
            saveApiLog(logMap);
            throw new KDBizException("获取影像系统token异常,返回结果为空");
        }
        return map;
    }


    /**
     * 新建临时目录，存放待上传影像系统的文件，避免同名文件互相覆盖
     */
    public static File createTempDir() {
        // Files.createTempDirectory adds a random suffix to the "imagesys" prefix, so concurrent
        // callers get separate directories. uploadImage deletes only the file, so the directory
        // itself is left behind.
        try {
            return Files.createTempDirectory("imagesys").toFile();
        } catch (IOException ioException) {
            throw new KDBizException(ioException.getMessage());
        }
    }

    /**
     * 上传文件到影像系统，上传后删除本地文件
     *
     * @return 影像系统文件id
     */
    public static String uploadImage(String accessToken, File file) {
        // The token travels as a query parameter. That is why the logged opdesc below is built
        // without the query string.
        String loginUrl = IMAGE_SYSTEM + "/imgsys/bill/outside/file/upload?access_token=" + accessToken;
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "multipart/form-data;charset=utf-8");
        Map<String, Object> map = new HashMap<>();
        // Putting a File object into the form map makes Hutool's HttpUtil.post send a multipart
        // upload. The header map above is not passed to that call.
        map.put("file", file);
        map.put("hashType", 2);
        String reponseStrLogin = "";
        String fileId = "";

        Map<String, Object> logMap = new HashMap<>();
        logMap.put("opname", "uploadImage");
        // 日志中不记录access_token
        logMap.put("opdesc", IMAGE_SYSTEM + "/imgsys/bill/outside/file/upload");
        try {
            reponseStrLogin = HttpUtil.post(loginUrl, map);
        } catch (Exception e) {
            logMap.put("request", map.toString());
            logMap.put("thirdappname", "影像");
            logMap.put("status", "false");
            logMap.put("username", UserServiceHelper.getCurrentUserId());
            saveApiLog(logMap);
            throw new KDBizException("上传影像系统异常,错误原因:" + e.getMessage());
        }finally {
            // The local file is deleted in finally, whether the upload succeeded or failed. A
            // caller that needs to retry must recreate the file.
            if (file != null && file.exists() && file.isFile()){
                file.delete();
            }
        }
        // Parsing happens after the finally block, so by this point the file is already gone. The
        // later file.delete() on success just returns false.
        JSONObject jsonObject = JSONObject.parseObject(reponseStrLogin);
        String errorCode = jsonObject.getString("errcode");
        if ("0000".equals(errorCode)){
            logMap.put("request", map.toString());
            logMap.put("response", jsonObject.toString());
            logMap.put("thirdappname", "影像");
            logMap.put("status", "true");
            logMap.put("username", UserServiceHelper.getCurrentUserId());
            saveApiLog(logMap);
            fileId = jsonObject.getJSONObject("data").getString("fileId");
            file.delete();
        }else {
            logMap.put("request", map.toString());
            logMap.put("response", jsonObject.toString());
            logMap.put("thirdappname","影像");
            logMap.put("status", "false");
            logMap.put("username", UserServiceHelper.getCurrentUserId());
            saveApiLog(logMap);
            throw new KDBizException("上传影像系统异常,错误代码:"+errorCode);
        }
        return fileId;
    }

    /**
     * Asks the image system to fetch the file from a URL itself. Unlike the File overload, this
     * overload writes no API log row.
     */
    public static String uploadImage(String accessToken, String url, String fileName) {
        String loginUrl = IMAGE_SYSTEM + "/imgsys/bill/outside/file/uploadByUrl?access_token=" + accessToken;
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json; charset=utf-8");
        // String.valueOf turns a null argument into the text "null", and JSON.toJSONString then
        // quotes and escapes it. For example, a url containing a double quote stays valid JSON.
        String postString = "{\n"
                + "    \"url\":" + JSON.toJSONString(String.valueOf(url)) + ",\n"
                + "    \"hashType\":2,\n"
                + "    \"fileName\": " + JSON.toJSONString(String.valueOf(fileName)) + "\n"
                + "}";
        String reponseStrLogin = "";
        String fileId = "";
        try {
            reponseStrLogin = HttpClientUtils.postjson(loginUrl, header, postString, 20000, 40000);
        } catch (Exception e) {
            throw new KDBizException("上传影像系统异常,错误原因:" + e.getMessage());
        }
        JSONObject jsonObject = JSONObject.parseObject(reponseStrLogin);
        String errorCode = jsonObject.getString("errcode");
        if ("0000".equals(errorCode)){
            fileId = jsonObject.getJSONObject("data").getString("fileId");
        }else {
            throw new KDBizException("上传影像系统异常,错误代码:"+errorCode);
        }
        return fileId;
    }

    /**
     * 绑定单据与影像文件
     *
     * @return 错误代码
     */
    public static String bandingBill(String accessToken, String billNo, List<ScanOutsideFile> ScanOutsideFileList) {
        // The bill number and file list are serialized from an ImageSystemBody by fastjson, so the
        // JSON keys follow that bean's getters.
        String loginUrl = IMAGE_SYSTEM + "/imgsys/bill/outside/scanbill/add?access_token=" + accessToken;
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json;charset=utf-8");
        ImageSystemBody imageSystemBody = new ImageSystemBody();
        imageSystemBody.setFscanBillNo(billNo);
        imageSystemBody.setScanOutsideFileVoList(ScanOutsideFileList);
        String postString = JSON.toJSONString(imageSystemBody);
        String reponseStrLogin = "";
        String errorCode = "";
        try {
            reponseStrLogin = HttpClientUtils.postjson(loginUrl, header, postString, 20000, 40000);
        } catch (Exception e) {
            throw new KDBizException("绑定影像系统异常,错误原因:" + e.getMessage());
        }
        JSONObject jsonObject = JSONObject.parseObject(reponseStrLogin);
        errorCode = jsonObject.getString("errcode");
        // The empty success branch means the method returns "0000" whenever it returns at all.
        // Every other code is thrown.
        if ("0000".equals(errorCode)) {
        } else {
            throw new KDBizException("绑定影像系统异常,错误代码:" + errorCode);
        }
        return errorCode;
    }

    /**
     * 获取影像信息
     *
     * @return fscanType 为 2 的文件id列表，错误代码为 10102 时返回 null
     */
    public static List<String> getInfo(String accessToken, String billNo) {
        // Returns the ids of the files bound to a bill whose fscanType is 2. Entries of other
        // types are skipped.
        String loginUrl = IMAGE_SYSTEM + "/imgsys/bill/outside/scanbill/getInfo?access_token=" + accessToken;
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json;charset=utf-8");
        String postString = "{\n"
                + "    \"fscanBillNo\": " + JSON.toJSONString(String.valueOf(billNo)) + "\n"
                +"}";
        String reponseStrLogin = "";
        String errorCode = "";
        try {
            reponseStrLogin = HttpClientUtils.postjson(loginUrl, header, postString, 20000, 40000);
        } catch (Exception e) {
            throw new KDBizException("删除影像系统异常,错误原因:" + e.getMessage());
        }
        JSONObject jsonObject = JSONObject.parseObject(reponseStrLogin);
        errorCode = jsonObject.getString("errcode");
        if ("0000".equals(errorCode)) {
            List<String>fileIds = new ArrayList<>();
            JSONObject data = jsonObject.getJSONObject("data");
            JSONArray scanOutsideFileVoList = data.getJSONArray("scanOutsideFileVoList");
            // Each element is turned back into text and reparsed, so elements that fastjson
            // returns as maps or as JSONObjects are handled alike.
            Iterator<Object> iterator = scanOutsideFileVoList.iterator();
            while (iterator.hasNext()) {
                JSONObject scanOutsideFile = JSON.parseObject(iterator.next().toString());
                // Going through toString before parseInt accepts fscanType whether the server
                // sends the number 2 or the string "2".
                if (Integer.parseInt(scanOutsideFile.get("fscanType").toString()) == 2){
                    fileIds.add(scanOutsideFile.get("fileId").toString());
                }
            }
            return fileIds;
        } else if("10102".equals(errorCode)){
            return null;
        }else {
            throw new KDBizException("删除影像系统异常," + jsonObject.get("description"));
        }
    }

    /**
     * 删除影像
     *
     * @return 错误代码
     */
    public static String deleteImage(String accessToken, String billNo, List<String> fileIds) {
        // Sends the bill number and the file ids to remove together in one ImageSystemBody.
        // Success returns "0000" and any other code is thrown.
        String loginUrl = IMAGE_SYSTEM + "/imgsys/bill/outside/scanbill/delete?access_token=" + accessToken;
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json;charset=utf-8");
        ImageSystemBody imageSystemBody = new ImageSystemBody();
        imageSystemBody.setFscanBillNo(billNo);
        imageSystemBody.setFileIds(fileIds);
        String postString = JSON.toJSONString(imageSystemBody);
        String reponseStrLogin = "";
        String errorCode = "";
        try {
            reponseStrLogin = HttpClientUtils.postjson(loginUrl, header, postString, 20000, 40000);
        } catch (Exception e) {
            throw new KDBizException("删除影像系统异常,错误原因:" + e.getMessage());
        }
        JSONObject jsonObject = JSONObject.parseObject(reponseStrLogin);
        errorCode = jsonObject.getString("errcode");
        if ("0000".equals(errorCode)) {
        } else {
            throw new KDBizException("删除影像系统异常,错误代码:" + errorCode);
        }
        return errorCode;
    }
    /**
     * 更改影像状态
     *
     * @return 错误代码
     */
    public static String updateImageStatus(String accessToken, String billNo, Integer fscanStatus, String rejectReason) {
        // fscanStatus and rejectReason are sent as given, inside the same ImageSystemBody shape
        // that the bind and delete calls use.
        String loginUrl = IMAGE_SYSTEM + "/imgsys/bill/outside/scanbill/updateStatus?access_token=" + accessToken;
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json;charset=utf-8");
        ImageSystemBody imageSystemBody = new ImageSystemBody();
        imageSystemBody.setFscanBillNo(billNo);
        imageSystemBody.setFscanStatus(fscanStatus);
        imageSystemBody.setRejectReason(rejectReason);
        String postString = JSON.toJSONString(imageSystemBody);
        String reponseStrLogin = "";
        String errorCode = "";
        try {
            reponseStrLogin = HttpClientUtils.postjson(loginUrl, header, postString, 20000, 40000);
        } catch (Exception e) {
            throw new KDBizException("更改影像状态异常,错误原因:" + e.getMessage());
        }
        JSONObject jsonObject = JSONObject.parseObject(reponseStrLogin);
        errorCode = jsonObject.getString("errcode");
        if ("0000".equals(errorCode)) {
        } else {
            throw new KDBizException("更改影像状态异常,错误代码:" + errorCode);
        }
        return errorCode;
    }
    /**
     * 获取影像地址
     *
     * @return 影像地址
     */
    public static String getImageUrl(String accessToken, List<String> billNos) {
        String loginUrl = IMAGE_SYSTEM + "/imgsys/bill/outside/scanbill/updateStatus?access_token=" + accessToken;
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json;charset=utf-8");
        // A null or empty list is rejected before any request is built. Without this check, the
        // substring below would be called with an end index of -1 and throw.
        if (billNos == null || billNos.size() == 0) {
            throw new KDBizException("请填入正确的单据编号！");
        }
        StringBuffer billNosString = new StringBuffer();
        for (String billNo : billNos) {
            billNosString.append(billNo).append(",");
        }
        // Drops the trailing comma added by the loop. For example, ["A","B"] builds "A,B," and
        // becomes "A,B".
        String substring = billNosString.substring(0,billNosString.length()-1);
        // The viewer options are fixed here: editing is allowed, while rescanning and remarks are
        // not. fetchSource is sent as JSON null.
        String postString = "{\n"
                + "    \"scanBillNo\":" + JSON.toJSONString(substring) +",\n"
                + "    \"fetchSource\":null,\n"
                + "    \"isAllowRescan\": false,\n"
                + "    \"isAllowEdit\": true,\n"
                + "    \"isAllowRemark\": false\n"
                + "}";
        String reponseStrLogin = "";
        String url = "";
        try {
            reponseStrLogin = HttpClientUtils.postjson(loginUrl, header, postString, 20000, 40000);
        } catch (Exception e) {
            throw new KDBizException("更改影像状态异常,错误原因:" + e.getMessage());
        }
        JSONObject jsonObject = JSONObject.parseObject(reponseStrLogin);
        String errorCode = jsonObject.getString("errcode");
        if ("0000".equals(errorCode)) {
            // Returns the "url" field from the response data. Any errcode other than "0000" is
            // thrown instead.
            url = jsonObject.getJSONObject("data").getString("url");
        } else {
            throw new KDBizException("更改影像状态异常,错误代码:" + errorCode);
        }
        return url;
    }
    /**
     * Writes one openapi_log_data row from the keys of logMap. Keys that are absent become null
     * fields, except request and response, which become empty strings.
     */
    public static void saveApiLog(Map<String, Object> logMap) {
        DynamicObject apiLog = BusinessDataServiceHelper.newDynamicObject("openapi_log_data");
        apiLog.set("opname", logMap.get("opname"));
        apiLog.set("opdesc", logMap.get("opdesc"));
        if (logMap.get("request") != null) {
            // Request and response text are cut to their first 2000 characters. For example, a
            // 2500-character response keeps characters 0 to 1999.
            apiLog.set("request", logMap.get("request").toString().length() > 2000
                    ? logMap.get("request").toString().substring(0, 2000) : logMap.get("request"));
        } else {
            apiLog.set("request", "");
        }
        if (logMap.get("response") != null) {
            apiLog.set("response", logMap.get("response").toString().length() > 2000
                    ? logMap.get("response").toString().substring(0, 2000) : logMap.get("response"));
        } else {
            apiLog.set("response", "");
        }
        apiLog.set("opdate", new Date());
        apiLog.set("username", logMap.get("username"));
        apiLog.set("thirdappname", logMap.get("thirdappname"));
        apiLog.set("status", logMap.get("status"));
        // TX.requiresNew opens its own transaction, so the log row is committed or rolled back on
        // its own, apart from any transaction the caller holds.
        try (TXHandle h = TX.requiresNew()) {
            try {
                // Any Throwable from the save is caught and only marks this inner transaction for
                // rollback. A failed log write therefore does not interrupt the caller, which then
                // goes on to return or throw its own result.
                SaveServiceHelper.save(new DynamicObject[] { apiLog });
            } catch (Throwable e) {
                // 标记事务回滚
                h.markRollback();
            }

        }
    }


}
