/*
 * Opens the meeting system's page for this bill's source meeting when toolbar item yrpg_baritemap1
 * is clicked. The click handler requires a source bill number, gets a token through
 * MeetingApiUtil.getToken and loads the current user's number. It then calls getUrl, which builds
 * and signs the request, posts it, records an API log and returns the parsed reply. The reply's
 * pc_url is opened in the view, and the endpoint, client id and signing key come from JVM system
 * properties.
 */
package yrpg.fi.em.plugin.form;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sdk.plugin.Plugin;

import org.json.JSONObject;

import yrpg.fi.em.plugin.utils.MeetingApiUtil;

public class MeetingFormPlugin extends AbstractBillPlugIn implements Plugin {
    /**
     * These are read once when the class initializes, so properties set later are not seen, and an
     * unset property leaves the field null.
     */
    private static final String client_id = System.getProperty("yrpg.fi.em.meetingclient_id");
    private static final String URL = System.getProperty("yrpg.fi.em.meetingurl");
    private static final String sign_key = System.getProperty("yrpg.fi.em.meetingsign_key");

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey  = evt.getItemKey();
        if("yrpg_baritemap1".equals(itemKey)){
            String meetingID = (String) this.getModel().getValue("yrpg_sourcesys_billno");
            // A null or empty source bill number stops here, before any remote call.
            if("".equals(meetingID)||meetingID==null){
                throw new KDBizException("来源系统单据号为空！");
            }
            JSONObject tokenResult = MeetingApiUtil.getToken();
            // Any token reply whose code is not "0" is treated as a failure.
            if(!"0".equals(tokenResult.get("code").toString())){
                throw new KDBizException("获取会议系统token失败！请联系管理员。");
            }else{
                String token = tokenResult.getJSONObject("data").getString("access_token");
                long currentUserId = UserServiceHelper.getCurrentUserId();
                // The current user's number is what the request sends as employee_code.
                DynamicObject applier = BusinessDataServiceHelper.loadSingle("bos_user", new QFilter[]{
                        new QFilter("id", "=", currentUserId)
                });
                JSONObject resultObject = getUrl(token, meetingID, applier.getString("number"));
                System.out.println(resultObject);
                if(!"0".equals(resultObject.get("code").toString())){
                    throw new KDBizException("获取会议系统url失败！请联系管理员。\n错误信息："+resultObject.getString("message"));
                }else{
                    String url = resultObject.getJSONObject("data").getString("pc_url");
                    this.getView().openUrl(url);
                }
            }
         }
    }

    /**
     * Nests the user code and meeting id under user_info and redirect_params, serializes that
     * object, and passes the string through MeetingApiUtil.convertHexadecimal; only that converted
     * string is placed in the body under data.
     */
    private static JSONObject buildBody(String meetingID, String personNumber) {
        JSONObject body = new JSONObject();
        JSONObject dataObject = new JSONObject();
        JSONObject user_info = new JSONObject();
        user_info.put("employee_code", personNumber);
        JSONObject redirect_params = new JSONObject();
        redirect_params.put("meeting_id", meetingID);
        dataObject.put("user_info", user_info);
        dataObject.put("redirect_type", "event_detail");
        dataObject.put("redirect_params", redirect_params);
        String data = MeetingApiUtil.convertHexadecimal(dataObject.toString());
        body.put("data", data);
        return body;
    }

    private static JSONObject getUrl(String token, String meetingID, String personNumber) {
        String url = URL + "/api/user/auto-login/url";
        Date now = new Date();
        // The timestamp is whole seconds since the epoch, and the same string is used in both the
        // header and the signature.
        String time = String.valueOf(now.getTime() / 1000);
        Map<String, String> header = new HashMap();
        header.put("Accept", "application/vnd.hotelgg.v1+json");
        header.put("Content-Type", "application/json");
        header.put("client-id", client_id);
        header.put("timestamp", time);
        header.put("Authorization", token);
        JSONObject body = buildBody(meetingID, personNumber);
        String data = body.getString("data");
        // The signature input is the converted data string followed by the signing key and the
        // timestamp, with no separators.
        String sign = MeetingApiUtil.getMD5Hash(data + sign_key + time);
        header.put("sign", sign);
        String result = MeetingApiUtil.getHttp(body.toString(), url, header);
        // 日志中不记录访问令牌
        Map<String, String> logHeader = new HashMap<>(header);
        logHeader.put("Authorization", "***");
        Map<String, Object> logMap = new HashMap();
        logMap.put("opname", "MeetingGetUrl");
        logMap.put("opdesc", url);
        logMap.put("request", "Head:\n" + logHeader.toString() + "\nBody:\n" + body.toString());
        // The reply is parsed as JSON for the log, so a reply that is not JSON throws
        // JSONException before the log is saved.
        logMap.put("response", new JSONObject(result).toString());
        logMap.put("thirdappname", "会议系统");
        logMap.put("status", "true");
        logMap.put("username", UserServiceHelper.getCurrentUserId());
        MeetingApiUtil.saveApiLog(logMap);
        // The reply is parsed again, and this new object is what the caller reads code, message
        // and pc_url from.
        return new JSONObject(result);
    }
}
