/*
 * Pushes platform users to a remote user-creation API, one request per user. The job gets an OAuth
 * token first. It then queries enabled, non-part-time users (all of them, or only those created in
 * the last day) and left-joins their reimbursement settings for accounting companies. A row is
 * kept only when the setting's company equals the user's own company. Each kept row becomes a JSON
 * payload with duty, rank, employee type and city custom fields, posted with the same token.
 * Failed or unreadable responses go to the API log header and detail entities; successful ones are
 * not logged.
 */
package yrpg.fi.em.plugin.task;

import com.alibaba.druid.util.StringUtils;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.nacos.common.codec.Base64;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sdk.plugin.Plugin;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

public class PushPersonToHlyTask extends AbstractTask implements Plugin {

    /**
     * The class name, used as the algo key for both DataSet queries.
     */
    private final String algoKey=this.getClass().getName();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // One login per run, with no error handling, so a failed token request ends execute before
        // any user is queried.
        String token = login();
        String userUrl = System.getProperty("yrpg.fi.em.slhly.url") + "api/open/user/create/v2?access_token="+token;

        // The isfullget parameter must be present and parse as an int; 1 means a full push, and
        // any other value means a push of recently created users only.
        int isfullget = Integer.valueOf(map.get("isfullget").toString());
        Date date=new Date();
        Calendar calendar=Calendar.getInstance();
        calendar.setTime(date);
        // The cutoff is exactly one day before now, so a run at 02:00 selects users created since
        // 02:00 the previous day; the filter checks createtime, so later edits to older users are
        // not picked up.
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        Date yesterday=calendar.getTime();

        QFilter[] filters = new QFilter[0];
        if(isfullget != 1) {
            QFilter modifytimefi = new QFilter("createtime", ">=", yesterday);
            modifytimefi.and(new QFilter("entryentity.ispartjob", "=", false));
            modifytimefi.and(new QFilter("enable", "=", "1"));
            filters = new QFilter[]{modifytimefi};
        } else {
            filters = new QFilter[]{new QFilter("entryentity.ispartjob", "=", false).and(new QFilter("enable", "=", "1"))};
        }
        String selectUsersField = "yrpg_empolyeetype,id,name,number,phone,entryentity.dpt.number,entryentity.position,yrpg_obode.number";
        DataSet usersDataSet = QueryServiceHelper.queryDataSet(algoKey, "bos_user", selectUsersField, filters, null);


        String selectRankField = "user.number,reimburselevel.number,company.number";
        DataSet reimburseDataSet = QueryServiceHelper.queryDataSet(algoKey, "er_reimbursesetting_rel", selectRankField, new QFilter[]{new QFilter("company.fisaccounting","=",true)}, null);

        // The left join keeps users with no setting, with a null company.number, and the company
        // check below then drops them. A user with settings in two accounting companies yields two
        // rows, and only the row whose company matches the user's own company survives.
        DataSet pushuserDataSet = usersDataSet.leftJoin(reimburseDataSet).on("number", "user.number")
                .select(new String[]{"yrpg_empolyeetype", "yrpg_obode.number", "id", "name", "number", "phone", "entryentity.dpt.number", "entryentity.position"}, new String[]{"user.number","reimburselevel.number","company.number"}).finish();

        while(pushuserDataSet.hasNext()){
            Row next = pushuserDataSet.next();
            String employeeID = next.getString("number");

            ArrayList userids = new ArrayList();
            userids.add(next.getLong("id"));
            // The helper returns a map keyed by user id; its value is the primary key used to load
            // the bos_adminorg record for its number. If the map is null or empty, companynumber
            // stays empty and the row is skipped unless the rank company is also empty.
            Map companyByUserIds = UserServiceHelper.getCompanyByUserIds(userids);
            String companynumber = "";
            if (companyByUserIds != null && companyByUserIds.size() != 0) {
                DynamicObject companydata = BusinessDataServiceHelper.loadSingle(companyByUserIds.get(next.getLong("id")), "bos_adminorg");
                companynumber=companydata.getString("number");
            }

            String rankCompany = next.getString("company.number");
            if(!companynumber.equals(rankCompany)){
                continue;
            }

            String fullName = next.getString("name");
            String mobile = next.getString("phone");
            Boolean empolyeetype = next.getBoolean("yrpg_empolyeetype");
            String custDeptNumber = next.getString("entryentity.dpt.number");

            // The email is not read from the user record; it is built from the employee number and
            // a fixed domain.
            String email = employeeID + "@163.com";

            String rankCode = next.getString("reimburselevel.number");
            String obode = next.getString("yrpg_obode.number");

            // Maps the resident base division number to an er_city record to get its remote code;
            // if none matches, that custom field is left out.
            DynamicObject city = BusinessDataServiceHelper.loadSingle("er_city", "yrpg_hlycode,admindivisionid.number", new QFilter[]{new QFilter("admindivisionid.number", "=", obode)});
            String position = next.getString("entryentity.position");
            // The position text is matched by name; with no mapping, dutyCode is absent from the
            // payload.
            DynamicObject dutyDyn = BusinessDataServiceHelper.loadSingle("yrpg_dutymapping", "yrpg_rank,name", new QFilter[]{new QFilter("name", "=", position)});

            JSONObject data = new JSONObject();
            if (dutyDyn != null) {
                String dutyCode = dutyDyn.getString("yrpg_rank");
                data.put("dutyCode", dutyCode);
            }
            data.put("employeeID", employeeID);
            data.put("fullName", fullName);
            data.put("custDeptNumber", custDeptNumber);
            data.put("email", email);
            data.put("mobile", mobile);
            data.put("rankCode", rankCode);
            if (empolyeetype) {
                data.put("employeeTypeCode", "TRUE");
            } else {
                data.put("employeeTypeCode", "FALSE");
            }
            data.put("companyCode", companynumber);
            // A single array holds both custom fields, and it is put into data only after one of
            // them is added.
            JSONArray customFormValues = new JSONArray();

            if (city!=null) {
                obode = city.getString("yrpg_hlycode");
                JSONObject customFormValue = new JSONObject();
                customFormValue.put("fieldCode", "heliosspc_resident_of_employee");
                customFormValue.put("value", obode);
                customFormValues.add(customFormValue);

                data.put("customFormValues", customFormValues);
            }
            String value = "";
            QFilter qFilter = new QFilter("number", "=", employeeID);
            // Reloads the same user to read the multi-valued yrpg_muchobodes field, which the
            // DataSet query did not select.
            DynamicObject user = BusinessDataServiceHelper.loadSingle("bos_user", "yrpg_muchobodes", qFilter.toArray());
            DynamicObjectCollection muchobodes = user.getDynamicObjectCollection("yrpg_muchobodes");
            List<String> numbers = (List)muchobodes.stream().map(dr -> dr.getString("fbasedataid.number")).collect(Collectors.toList());
            DynamicObject[] erCities = BusinessDataServiceHelper.load("er_city", "yrpg_hlycode,admindivisionid.number", new QFilter[]{new QFilter("admindivisionid.number", "in", numbers)});

            // Non-empty codes are joined with commas in load order: codes X, empty and Y give
            // "X,Y".
            for (DynamicObject erCity : erCities) {
                String yrpgHlycode = erCity.getString("yrpg_hlycode");
                if (!StringUtils.isEmpty(yrpgHlycode)) {
                    if (StringUtils.isEmpty(value)) {
                        value = yrpgHlycode;
                    } else {
                        value = value + "," + yrpgHlycode;
                    }
                }
            }
            if (!StringUtils.isEmpty(value)) {

                JSONObject customFormValue = new JSONObject();
                customFormValue.put("fieldCode", "employeeBaseNonDefault");
                customFormValue.put("value", value);
                customFormValues.add(customFormValue);

                data.put("customFormValues", customFormValues);
            }
            // httpPost catches transport and JSON parse failures itself, so those do not stop the
            // loop over users.
            httpPost(token,userUrl,data);
        }
    }

    /**
     * Posts the payload as a JSON string with a Bearer header. It waits up to 120000 ms (120 s)
     * each for a pooled connection, for connecting and for reading. A RestClientException's text
     * is handled like a response body.
     */
    public static void httpPost(String token, String userUrl,JSONObject data) {
        int MAX_TIME_OUT = 120000;
        HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory();

        httpRequestFactory.setConnectionRequestTimeout(MAX_TIME_OUT);
        httpRequestFactory.setConnectTimeout(MAX_TIME_OUT);
        httpRequestFactory.setReadTimeout(MAX_TIME_OUT);

        RestTemplate restTemplate = new RestTemplate();

        restTemplate.setRequestFactory(httpRequestFactory);
        HttpHeaders httpHeaders = new HttpHeaders();
        httpHeaders.set("Authorization","Bearer  ".concat(token));

        httpHeaders.set("Content-Type","application/json");

        HttpEntity httpEntity = new HttpEntity(data.toJSONString(),httpHeaders);
        String respone;
        try {
            ResponseEntity<String> exchange = restTemplate.exchange(userUrl, HttpMethod.POST, httpEntity,String.class);
            respone = exchange.getBody();
        } catch (RestClientException e) {
            respone = e.toString();
        }
        long apiId = DBServiceHelper.genGlobalLongId();
        Map<String, Object> logMap = new HashMap<>();
        logMap.put("opname", "定时任务推送人员到汇联易");
        logMap.put("thirdappname", "汇联易");
        // the access token in the query string stays out of the log
        logMap.put("opdesc", userUrl.split("\\?")[0]);
        logMap.put("request", data.toJSONString());
        logMap.put("status", "true");
        logMap.put("username", "TASKUSER");
        JSONObject responseJSON = null;
        // Log records are written only on failure: an empty body, a body that does not parse as
        // JSON, or an errorCode other than "0000". The header is saved first so its id can key the
        // detail row.
        if(!kd.bos.util.StringUtils.isEmpty(respone)){
            try{
                responseJSON = JSONObject.parseObject(respone);
            }catch (Exception e){
                logMap.put("status", "false");
                logMap.put("response", respone);
                apiId = saveApiLog(logMap);
                saveDetailApiLog(logMap, apiId);
                // Return here because responseJSON is still null, and the errorCode check below
                // needs it.
                return;
            }

            if(!responseJSON.getString("errorCode").equals("0000")){
                logMap.put("status", "false");
                logMap.put("response", "调用汇联易人员信息接口返回异常！错误信息是"+responseJSON.get("message").toString());
                apiId = saveApiLog(logMap);
                saveDetailApiLog(logMap, apiId);
            }
        }else{
            logMap.put("status", "false");
            logMap.put("response", "接口返回值为空");
            apiId = saveApiLog(logMap);
            saveDetailApiLog(logMap, apiId);
        }
    }



    /**
     * Joins the client id and secret from system properties as "id:secret" and Base64-encodes them
     * into a Basic header. Posts form data with grant type client_credentials and scope write,
     * then returns access_token from the JSON body. A missing id or secret property, or an HTTP
     * error, propagates to the caller.
     */
    public static String login(){
        String tokenUrl = System.getProperty("yrpg.fi.em.slhly.url") + "oauth/token";
        String clientId = System.getProperty("yrpg.fi.em.slhly.url.clientId");
        String securet = System.getProperty("yrpg.fi.em.slhly.url.securet");

        int MAX_TIME_OUT = 120000;
        HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory();
        httpRequestFactory.setConnectionRequestTimeout(MAX_TIME_OUT);
        httpRequestFactory.setConnectTimeout(MAX_TIME_OUT);
        httpRequestFactory.setReadTimeout(MAX_TIME_OUT);

        RestTemplate restTemplate = new RestTemplate();

        restTemplate.setRequestFactory(httpRequestFactory);
        HttpHeaders httpHeaders = new HttpHeaders();

        String authStr = clientId.concat(":").concat(securet);

        String authStrEnc = new String(Base64.encodeBase64(authStr.getBytes()));

        httpHeaders.set("Authorization","Basic ".concat(authStrEnc));


        MultiValueMap<String, String> formData = new LinkedMultiValueMap<String, String>();
        formData.add("grant_type","client_credentials");
        formData.add("scope","write");


        HttpEntity httpEntity = new HttpEntity(formData,httpHeaders);
        ResponseEntity<String> exchange = restTemplate.exchange(tokenUrl, HttpMethod.POST, httpEntity,String.class);
        String respone = exchange.getBody();
        JSONObject responseJson = JSONObject.parseObject(respone);
        String token = responseJson.getString("access_token");

        return token;
    }

    /**
     * Writes the detail row under the header's id, with the full request and response; both map
     * entries must be non-null, because toString is called on them.
     */
    public static void saveDetailApiLog(Map<String, Object> logMap, long id){
        DynamicObject apiLog = BusinessDataServiceHelper.newDynamicObject("openapi_log_detail");
        apiLog.set("username", logMap.get("username"));
        apiLog.set("opdate", new Date());
        apiLog.set("reqpara_tag", logMap.get("request").toString());
        apiLog.set("resppara_tag", logMap.get("response").toString());
        apiLog.set("id", id);
        SaveServiceHelper.save(new DynamicObject[]{apiLog});
    }

    public static long saveApiLog(Map<String, Object> logMap){
        DynamicObject apiLog = BusinessDataServiceHelper.newDynamicObject("openapi_log_data");
        // The primary key is assigned before saving, so the id can be returned for the detail row.
        ORM.create().setPrimaryKey(apiLog);
        apiLog.set("opname", logMap.get("opname"));
        apiLog.set("opdesc", logMap.get("opdesc"));
        if(logMap.get("request")!=null){
            // Request and response are cut to 2000 characters, so a 2500-character value keeps its
            // first 2000, and a missing entry is stored as empty.
            apiLog.set("request", logMap.get("request").toString().length() > 2000 ? logMap.get("request").toString().substring(0,2000)  : logMap.get("request"));
        }else{
            apiLog.set("request","");
        }
        if(logMap.get("response")!=null){
            apiLog.set("response", logMap.get("response").toString().length() > 2000 ? logMap.get("response").toString().substring(0,2000)  : logMap.get("response"));
        }else{
            apiLog.set("response","");
        }
        apiLog.set("opdate", new Date());
        apiLog.set("username", logMap.get("username"));
        apiLog.set("thirdappname", logMap.get("thirdappname"));
        apiLog.set("status", logMap.get("status"));
        SaveServiceHelper.save(new DynamicObject[]{apiLog});
        return apiLog.getLong("id");
    }
}
