package yrpg.fi.em.plugin.operate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.nacos.common.codec.Base64;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.org.api.IOrgService;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sdk.plugin.Plugin;

import org.apache.commons.lang.StringUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * Pushes users to the expense system: each selected user is created there, and if creation returns
 * errorCode 120208 the same payload is sent again as an update.
 */
public class ErHlySyncOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    private final String algoKey = this.getClass().getName();

    private static String userUrl = System.getProperty("yrpg.fi.em.slhly.url");

    /**
     * Keyed by user name, so two failed users with the same name keep only the last message. Never
     * cleared, so failures from earlier data entities in the same run are reported again.
     */
    private HashMap<String, Object> failUser = new HashMap<>();


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        for (DynamicObject dataEntity : e.getDataEntities()) {
            String opcode = dataEntity.getString("yrpg_opcode");
            if (!"user".equals(opcode)) {
                continue;
            }
            // One token is fetched per data entity. A login failure is not caught and ends the
            // whole operation.
            String token = login();
            DynamicObjectCollection users = dataEntity.getDynamicObjectCollection("yrpg_users");
            DynamicObjectCollection orgs = dataEntity.getDynamicObjectCollection("yrpg_orgs");
            List<Long> userIds = users.stream().map(dr -> dr.getLong("fbasedataid.id")).collect(Collectors.toList());
            List<Long> orgIds = orgs.stream().map(dr -> dr.getLong("fbasedataid.id")).collect(Collectors.toList());
            IOrgService orgService = ServiceFactory.getService(IOrgService.class);
            List<Long> subOrgIds = orgService.getAllSubordinateOrgs("01", orgIds, true);

            String selectUsersField = "yrpg_empolyeetype,id,name,number,phone,entryentity.dpt.number,entryentity.position,yrpg_obode.number";
            QFilter orgFilter = new QFilter("entryentity.dpt", "in", subOrgIds);
            // Picks users chosen directly or in a department under the chosen orgs (subordinates
            // included), with the part-time and enabled conditions chained onto that filter.
            QFilter qFilter = new QFilter("id", "in", userIds).or(orgFilter)
                    .and(new QFilter("entryentity.ispartjob", "=", false)).and(new QFilter("enable", "=", "1"));
            DataSet usersDataSet = QueryServiceHelper.queryDataSet(algoKey, "bos_user", selectUsersField, qFilter.toArray(), null);

            String selectRankField = "user.number,reimburselevel.number,company.number";
            DataSet reimburseDataSet = QueryServiceHelper.queryDataSet(algoKey, "er_reimbursesetting_rel", selectRankField, new QFilter[]{new QFilter("company.fisaccounting", "=", true)}, null);

            // A left join, so users without a reimbursement setting still come through with a null
            // company.number. doAction then skips them.
            DataSet pushuserDataSet = usersDataSet.leftJoin(reimburseDataSet)
                    .on("number", "user.number")
                    .select(new String[]{"yrpg_empolyeetype", "yrpg_obode.number","id", "name", "number", "phone", "entryentity.dpt.number", "entryentity.position"}, new String[]{"user.number", "reimburselevel.number", "company.number"}).finish();

            while (pushuserDataSet.hasNext()) {
                Row row = pushuserDataSet.next();
                // A failure for one user is recorded and the loop moves on, so the other users are
                // still pushed.
                try {
                    doAction(row,token);
                } catch (KDBizException exp) {
                    failUser.put(row.getString("name"), exp.getMessage());
                }
            }

            if(!failUser.isEmpty()){
                // Up to five failures are listed one per line with their messages. Beyond that
                // only the names are listed and the details stay in the API log.
                if(failUser.size() <= 5){
                    String str = "";
                    for (Map.Entry<String, Object> entry : failUser.entrySet()) {
                        str += entry.getKey() + ":" + entry.getValue()+"\r\n";
                    }
                    operationResult.addErrorInfo(buildErrMessage(dataEntity,str));
                }else{
                    operationResult.addErrorInfo(buildErrMessage(dataEntity,"同步失败的人员:" + StringUtils.join(failUser.keySet(),",") + "(详细信息见调用日志)"));
                }
            }
        }
    }



    /**
     * A user can appear in several joined rows, one per reimbursement setting. Only the row whose
     * setting company equals the user's own company goes on.
     */
    private void doAction(Row next,String token){
        String employeeID = next.getString("number");
        ArrayList userids = new ArrayList<>();
        userids.add(next.getLong("id"));
        Map companyByUserIds = UserServiceHelper.getCompanyByUserIds(userids);
        String companynumber ="";
        if(companyByUserIds != null && companyByUserIds.size()!=0){
            DynamicObject companydata = BusinessDataServiceHelper.loadSingle(companyByUserIds.get(next.getLong("id")), "bos_adminorg");
            companynumber = companydata.getString("number");
        }


        //如果兼任人的兼任公司没有会计核算，后续不推送该用户
        String rankCompany = next.getString("company.number");
        // An empty company number never equals a setting company, so a user with no company is
        // skipped too.
        if(!companynumber.equals(rankCompany)){
            return ;
        }

        String fullName = next.getString("name");
        String mobile = next.getString("phone");
        Boolean empolyeetype = next.getBoolean("yrpg_empolyeetype");
        String custDeptNumber = next.getString("entryentity.dpt.number");
        String email = employeeID+"@163.com";
        String rankCode = next.getString("reimburselevel.number");
        String obode = next.getString("yrpg_obode.number");

        DynamicObject city = BusinessDataServiceHelper.loadSingle("er_city","yrpg_hlycode,admindivisionid.number",new QFilter[]{new QFilter("admindivisionid.number","=",obode)});



        String position = next.getString("entryentity.position");
        DynamicObject dutyDyn = BusinessDataServiceHelper.loadSingle("yrpg_dutymapping","yrpg_rank,name",new QFilter[]{new QFilter("name","=",position)});

        JSONObject data = new JSONObject();
        // dutyCode is sent only when the position name has an entry in the duty mapping.
        if(dutyDyn != null) {
            String dutyCode = dutyDyn.getString("yrpg_rank");
            data.put("dutyCode", dutyCode);
        }
        data.put("employeeID", employeeID);
        data.put("fullName", fullName);
        data.put("custDeptNumber", custDeptNumber);
        data.put("email", email);
        data.put("mobile", mobile);
        data.put("rankCode", rankCode);
        if(empolyeetype){
            data.put("employeeTypeCode", "TRUE");
        }else{
            data.put("employeeTypeCode", "FALSE");
        }
        data.put("companyCode", companynumber);
        JSONArray customFormValues = new JSONArray();
        // The resident-city field goes out only when the user's city has an er_city entry. The
        // code sent is yrpg_hlycode, not the division number.
        if(city != null){
            obode = city.getString("yrpg_hlycode");

            JSONObject customFormValue = new JSONObject();
            customFormValue.put("fieldCode","heliosspc_resident_of_employee");
            customFormValue.put("value",obode);
            customFormValues.add(customFormValue);
            data.put("customFormValues", customFormValues);
        }

        //获取员工所有多属城市编码
        String value="";
        QFilter qFilter = new QFilter("number", "=", employeeID);
        DynamicObject user = BusinessDataServiceHelper.loadSingle("bos_user", "yrpg_muchobodes", qFilter.toArray());
        DynamicObjectCollection muchobodes = user.getDynamicObjectCollection("yrpg_muchobodes");
        List<String> numbers = muchobodes.stream().map(dr -> dr.getString("fbasedataid.number")).collect(Collectors.toList());
        DynamicObject[] erCities = BusinessDataServiceHelper.load("er_city", "yrpg_hlycode,admindivisionid.number", new QFilter[]{new QFilter("admindivisionid.number", "in", numbers)});
        // Non-empty codes are joined with commas, e.g. "A1" and "B2" give "A1,B2". Cities with no
        // code are left out.
        for (DynamicObject erCity : erCities) {
            String yrpgHlycode = erCity.getString("yrpg_hlycode");
            if(!StringUtils.isEmpty(yrpgHlycode)){
                if(StringUtils.isEmpty(value)){
                    value = yrpgHlycode;
                }else{
                    value = value + "," + yrpgHlycode;
                }
            }
        }
        if(!StringUtils.isEmpty(value)){
            JSONObject customFormValue1 = new JSONObject();
            customFormValue1.put("fieldCode","employeeBaseNonDefault");
            customFormValue1.put("value",value);
            customFormValues.add(customFormValue1);
            data.put("customFormValues", customFormValues);
        }


        // Only the create call can return "1". In that case the user is sent again as a PUT update
        // carrying transferToCompanyCode.
        String s = httpPost(token,userUrl+"api/open/user/create/v2?access_token="+token,data,true);
        if("1".equals(s)) {
            data.put("transferToCompanyCode", companynumber);
            httpPost(token, userUrl+"api/open/user/v2?access_token="+token, data, false);
        }

    }


    /**
     * tip selects POST (true) or PUT (false). It returns "1" only for errorCode 120208 on a POST,
     * and null on success. Every other outcome throws KDBizException. Each outcome writes a
     * summary log row and a detail log row first.
     */
    private String httpPost(String token,String userUrl,JSONObject data,Boolean tip) {
        // 2 * 60 * 1000 = 120000 ms, i.e. two minutes for each of pool wait, connect and read.
        int MAX_TIME_OUT = 2 * 60 * 1000;
        HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory();
        httpRequestFactory.setConnectionRequestTimeout(MAX_TIME_OUT);
        httpRequestFactory.setConnectTimeout(MAX_TIME_OUT);
        httpRequestFactory.setReadTimeout(MAX_TIME_OUT);
        RestTemplate restTemplate = new RestTemplate();
        restTemplate.setRequestFactory(httpRequestFactory);
        HttpHeaders httpHeaders = new HttpHeaders();

        httpHeaders.set("Authorization", "Bearer  ".concat(token));
        httpHeaders.set("Content-Type", "application/json");

        HttpEntity httpEntity = new HttpEntity(data.toJSONString(), httpHeaders);
        ResponseEntity<String> exchange;
        String respone = "";
        DBServiceHelper.genGlobalLongId();
        Map<String, Object> logMap = new HashMap<>();
        logMap.put("opname", "手工同步人员信息");
        logMap.put("thirdappname", "汇联易");

        // the access token is masked before the url is written to the log
        logMap.put("opdesc", StringUtils.isEmpty(token) ? userUrl : userUrl.replace(token, "***"));
        logMap.put("request", data.toJSONString());
        logMap.put("status", "true");
        logMap.put("username","apiuser");

        try {
            if (tip) {
                exchange = restTemplate.exchange(userUrl, HttpMethod.POST, httpEntity, String.class);
            }else{
                exchange = restTemplate.exchange(userUrl, HttpMethod.PUT, httpEntity, String.class);
            }
            respone = exchange.getBody();
        } catch (Exception ex) {
            logMap.put("status", "false");
            logMap.put("response", "调用汇联易接口异常");
            saveDetailApiLog(logMap, saveApiLog(logMap));
            throw new KDBizException("调用汇联易接口异常");
        }
        if (kd.bos.util.StringUtils.isEmpty(respone)) {
            logMap.put("status", "false");
            logMap.put("response", "接口返回值为空");
            saveDetailApiLog(logMap, saveApiLog(logMap));
            throw new KDBizException("接口返回值为空");
        } else {
            JSONObject responseJSON = null;
            try {
                responseJSON = JSONObject.parseObject(respone);
                logMap.put("response", responseJSON);
            } catch (Exception e) {
                logMap.put("status", "false");
                logMap.put("response", "解析汇联易接口返回值异常！返回值信息：" + respone);
                saveDetailApiLog(logMap, saveApiLog(logMap));

                throw new KDBizException("解析汇联易接口返回值异常！返回值信息：" + respone);
            }

            if (!responseJSON.getString("errorCode").equals("0000")) {
                logMap.put("status", "false");
                saveDetailApiLog(logMap, saveApiLog(logMap));
                // This code is logged as a failure even though the caller goes on with an update.
                if("120208".equals(responseJSON.getString("errorCode"))&&tip){
                    return "1";
                }
                throw new KDBizException("调用汇联易人员信息接口返回异常！错误信息:" + responseJSON.get("message").toString());
            } else {
                saveDetailApiLog(logMap, saveApiLog(logMap));
                return null;
            }
        }
    }

    private String login() {
        String tokenUrl = System.getProperty("yrpg.fi.em.slhly.url") + "oauth/token";
        String clientId = System.getProperty("yrpg.fi.em.slhly.url.clientId");
        String securet = System.getProperty("yrpg.fi.em.slhly.url.securet");

        int MAX_TIME_OUT = 2 * 60 * 1000;
        HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory();
        httpRequestFactory.setConnectionRequestTimeout(MAX_TIME_OUT);
        httpRequestFactory.setConnectTimeout(MAX_TIME_OUT);
        httpRequestFactory.setReadTimeout(MAX_TIME_OUT);
        RestTemplate restTemplate = new RestTemplate();
        restTemplate.setRequestFactory(httpRequestFactory);
        HttpHeaders httpHeaders = new HttpHeaders();

        // Client credentials are sent as HTTP Basic, i.e. Base64 of "clientId:secret".
        String authStr = clientId.concat(":").concat(securet);
        String authStrEnc = new String(Base64.encodeBase64(authStr.getBytes()));
        httpHeaders.set("Authorization", "Basic ".concat(authStrEnc));
        MultiValueMap<String, String> formData = new LinkedMultiValueMap<String, String>();
        formData.add("grant_type", "client_credentials");
        formData.add("scope", "write");

        HttpEntity httpEntity = new HttpEntity(formData, httpHeaders);
        ResponseEntity<String> exchange = restTemplate.exchange(tokenUrl, HttpMethod.POST, httpEntity, String.class);
        String respone = exchange.getBody();
        JSONObject responseJson = JSONObject.parseObject(respone);
        String token = responseJson.getString("access_token");
        return token;
    }
    /**
     * The detail row reuses the summary row's id, which links the two. logMap must already hold
     * non-null "request" and "response".
     */
    private void saveDetailApiLog(Map<String, Object> logMap, long id) {
        DynamicObject apiLog = BusinessDataServiceHelper.newDynamicObject("openapi_log_detail");
        apiLog.set("username", logMap.get("username"));
        apiLog.set("opdate", new Date());
        apiLog.set("reqpara_tag", logMap.get("request").toString());
        apiLog.set("resppara_tag", logMap.get("response").toString());
        apiLog.set("id", id);
        SaveServiceHelper.save(new DynamicObject[]{apiLog});
    }

    private long saveApiLog(Map<String, Object> logMap) {
        DynamicObject apiLog = BusinessDataServiceHelper.newDynamicObject("openapi_log_data");
        // The key is assigned before saving, so the id is known and can be returned for the detail
        // row.
        ORM.create().setPrimaryKey(apiLog);
        apiLog.set("opname", logMap.get("opname"));
        apiLog.set("opdesc", logMap.get("opdesc"));
        if (logMap.get("request") != null) {
            // Only the summary row is cut to 2000 characters. The detail row keeps the full text.
            apiLog.set("request", logMap.get("request").toString().length() > 2000 ? logMap.get("request").toString().substring(0, 2000) : logMap.get("request"));
        } else {
            apiLog.set("request", "");
        }

        if (logMap.get("response") != null) {
            apiLog.set("response", logMap.get("response").toString().length() > 2000 ? logMap.get("response").toString().substring(0, 2000) : logMap.get("response"));
        } else {
            apiLog.set("response", "");
        }

        apiLog.set("opdate", new Date());
        apiLog.set("username", logMap.get("username"));
        apiLog.set("thirdappname", logMap.get("thirdappname"));
        apiLog.set("status", logMap.get("status"));

        SaveServiceHelper.save(new DynamicObject[]{apiLog});
        return apiLog.getLong("id");
    }

    /**
     * The message is attached to the data entity's primary key with data and row index 0.
     */
    private ValidationErrorInfo buildErrMessage(DynamicObject obj, String msg){
        Object pkId = obj.getPkValue();
        int dataIndex = 0 ;
        int rowIndex = 0;
        ErrorLevel errorLevel = ErrorLevel.Error;
        ValidationErrorInfo info = new ValidationErrorInfo("",pkId,dataIndex,rowIndex,"999","同步失败",msg,errorLevel);
        return info;
    }
}
