/*
 * Pushes employee records to a remote service's user endpoint on a schedule. execute logs in once,
 * then picks a full or incremental filter from the isfullget job parameter. It queries enabled,
 * non-part-time bos_user rows and left-joins them by user number with reimbursement settings of
 * accounting companies. Each joined row whose company matches the user's company becomes a JSON
 * payload, enriched by per-row lookups of company, location code mapping, duty mapping and the
 * multi-location field. httpPost sends each payload as a PUT and records the outcome through
 * saveApiLog and saveDetailApiLog, writing a detail row only on failure. A user with several
 * setting rows yields several joined rows, and each is checked separately.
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
import kd.bos.orm.query.QCP;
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

/**
 * 人员同步汇联易
 */
public class UpdatePersonHlyTask extends AbstractTask implements Plugin {


    /**
     * The class name serves as the algo key for both queryDataSet calls in execute.
     */
    private final String algoKey = this.getClass().getName();
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //定时任务执行 推送人员数据到汇联易

        String token = login();  //首先调用登录接口获取token


        //PUT api/open/user/v2 人员数据接口
        String userUrl = System.getProperty("yrpg.fi.em.slhly.url")+"api/open/user/v2?access_token="+token;
        // The job parameter isfullget must be present and numeric. A value of 1 selects the full
        // push, and any other value selects the incremental one.
        int isfullget = Integer.valueOf(map.get("isfullget").toString());
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // yesterday is now minus one calendar day at the same time of day. For example, a run at
        // 02:00 picks up users modified since 02:00 the day before.
        calendar.add(Calendar.DATE, -1);
        Date yesterday = calendar.getTime();
        //查询人员数据(不包含兼职)，非全量时只取昨天以来修改的

        QFilter[] filtersHlyAllPerson = new QFilter[]{};
        // Both branches exclude part-time entries and require enable "1". Only the incremental
        // branch adds modifytime >= yesterday.
        if (isfullget != 1){
            QFilter modifytimefi = new QFilter("modifytime", QCP.large_equals ,yesterday);
            QFilter isnopartjob = modifytimefi.and("entryentity.ispartjob", QCP.equals ,false);//排除兼职
            QFilter enablefi = isnopartjob.and("enable", QCP.equals ,"1");  //启用的

            filtersHlyAllPerson = new QFilter[]{enablefi};
        }else {
            QFilter isnopartjob = new QFilter("entryentity.ispartjob", QCP.equals ,false);//排除兼职
            QFilter enablefi = isnopartjob.and("enable", QCP.equals ,"1");  //启用的

            filtersHlyAllPerson = new QFilter[]{enablefi};
        }

        String selectUserField = "yrpg_empolyeetype,id,name,number,phone,"
                + "entryentity.dpt.number,entryentity.position,yrpg_obode.number";

        DataSet userDataSet = QueryServiceHelper.queryDataSet(algoKey, "bos_user", selectUserField, filtersHlyAllPerson, null);

        //根据公司为核算公司过滤
        String selectRankField = "user.number,reimburselevel.number,company.number";
        // Only reimbursement settings whose company is flagged as an accounting company take part
        // in the join.
        QFilter[] filtersRank = {
                new QFilter("company.fisaccounting", QCP.equals,true),  //过滤核算公司
        };
        DataSet rankDataSet = QueryServiceHelper.queryDataSet(algoKey, "er_reimbursesetting_rel", selectRankField, filtersRank, null);



        //人员左连接费用标准
        DataSet pushuserDataSet = userDataSet.leftJoin(rankDataSet).on("number",
                "user.number").select(new String[]{"yrpg_empolyeetype","yrpg_obode.number","id","name","number","phone","entryentity.dpt.number","entryentity.position"}, new String[]{"user.number", "reimburselevel.number","company.number"}).finish();
        //遍历人员
        while(pushuserDataSet.hasNext()) {
            Row next = pushuserDataSet.next();
            //获取员工工号 作为员工id
            String employeeID = next.getString("number");
            //首先过滤掉核算公司不一致的人员
            //获取人员所属的公司
            List<Long> userids = new ArrayList<>();
            userids.add(next.getLong("id"));
            // The company is resolved per row, which costs one service call plus one bos_adminorg
            // load. The returned map is keyed by user id.
            Map compayid  =  UserServiceHelper.getCompanyByUserIds(userids);
            String companynumber = "";
            if (compayid !=null && compayid.get(next.getLong("id")) != null){
                // If no company id is found, or the load returns null, companynumber stays "" and
                // the row can only pass the check below if rankCompany is also "".
                DynamicObject dymcompany = BusinessDataServiceHelper.loadSingle(compayid.get(next.getLong("id")), "bos_adminorg");
              companynumber = dymcompany != null ? dymcompany.getString("number") : "";
            }
            //如果人员所属的公司和限定的费用标准不一致则过滤
            String rankCompany =  next.getString("company.number");
            // For example, a user whose company is C01 is skipped on a joined row whose setting
            // company is C02, and sent on the row where it is C01.
            if (!companynumber.equals(rankCompany)){
                continue;
            }
            //获取人员全名
            String fullName = next.getString("name");
            //获取手机号码
            String mobile = next.getString("phone");
            //根据员工获取主部门编码
            String custDeptNumber =  next.getString("entryentity.dpt.number"); //部门编码
            //获取员工类型
            Boolean empolyeetype =  next.getBoolean("yrpg_empolyeetype");
            //员工邮箱 使用工号拼接默认邮箱
            String email = employeeID+"@163.com";
            //根据工号获取人员对应的费用标准
            String rankCode= next.getString("reimburselevel.number");
            //根据工号获取员工的归属地(此时应该转换为汇联易的归属地编码)
            String obode = next.getString("yrpg_obode.number");

            //根据归属地获取城市
            DynamicObject city = BusinessDataServiceHelper.loadSingle("er_city", "yrpg_hlycode,admindivisionid.number", new QFilter[]{new QFilter("admindivisionid.number", QCP.equals, obode)});



            //员工所在职位
            String position =  next.getString("entryentity.position"); //职位
            //查询职务映射 获取职务对应的编码(如果没有 则不传递)
            DynamicObject dutyDyn = BusinessDataServiceHelper.loadSingle("yrpg_dutymapping", "yrpg_rank,name", new QFilter[]{new QFilter("name", QCP.equals, position)});
            //组装成json对象
            JSONObject data = new JSONObject();
            if (dutyDyn != null){
                String dutyCode = dutyDyn.getString("yrpg_rank");
                data.put("dutyCode",dutyCode);
            }
            data.put("employeeID",employeeID);
            data.put("fullName",fullName);
            data.put("custDeptNumber",custDeptNumber);
            data.put("email",email);
            data.put("mobile",mobile);
            //费用标准编码
            data.put("rankCode", rankCode);
            //员工类型编码
            if (empolyeetype){
                data.put("employeeTypeCode","TRUE");
            }else{
                data.put("employeeTypeCode","FALSE");
            }
            //费用承担公司编码
            data.put("companyCode", companynumber);
            //费用承担公司编码2
            data.put("transferToCompanyCode", companynumber);

            //自定义扩展字段：报销人员口岸，报销人员口岸(多值)
            JSONArray customFormValues = new JSONArray();
            // obode is reused to hold the mapped remote code. The field entry is added only when a
            // city was found.
            if (city != null){
                obode =city.getString("yrpg_hlycode");
                JSONObject customFormValue = new JSONObject();
                customFormValue.put("fieldCode","heliosspc_resident_of_employee");
                customFormValue.put("value",obode);
                customFormValues.add(customFormValue);

                data.put("customFormValues",customFormValues);

            }

            //多口岸：根据人员编码获取多归属地，拼接对应的汇联易编码
            String value = "";
            QFilter qFilter = new QFilter("number", "=", employeeID);
            // The user is reloaded by number to read the multi-select yrpg_muchobodes. Each
            // element's fbasedataid.number is an administrative division number.
            DynamicObject user = BusinessDataServiceHelper.loadSingle("bos_user", "yrpg_muchobodes", qFilter.toArray());
            DynamicObjectCollection muchobodes = user.getDynamicObjectCollection("yrpg_muchobodes");

             List<String> numbers = muchobodes.stream()
                    .map(dr -> {
                        return dr.getString("fbasedataid.number");
                    })
                    .collect(Collectors.toList());

            // All mapped cities are loaded in one query using an IN filter on those division
            // numbers.
            DynamicObject[] erCities = BusinessDataServiceHelper.load("er_city", "yrpg_hlycode,admindivisionid.number", new QFilter[]{new QFilter("admindivisionid.number", QCP.in,numbers)});
            for (DynamicObject erCity : erCities) {
                String yrpgHlycode = erCity.getString("yrpg_hlycode");
                // Empty codes are skipped, and the remaining ones are joined with commas. For
                // example, "A", "" and "B" give "A,B".
                if (!StringUtils.isEmpty(yrpgHlycode)){
                    if (StringUtils.isEmpty(value)){
                        value = yrpgHlycode;
                    }else{
                        value = value+","+yrpgHlycode;
                    }
                }
            }
            // A second entry is added to the same array. This put sets customFormValues even when
            // no home city was found above, and otherwise replaces it with the same, now larger,
            // array.
            if (!StringUtils.isEmpty(value)){
                JSONObject customFormValue1 = new JSONObject();
                customFormValue1.put("fieldCode","employeeBaseNonDefault");
                customFormValue1.put("value",value);
                customFormValues.add(customFormValue1);
                data.put("customFormValues",customFormValues);
            }

            // One PUT is sent per surviving row. Because httpPost catches RestClientException, one
            // failed call does not stop the remaining users.
            httpPost(token,userUrl,data);
        }


    }

    /**
     * Sends one user payload as a JSON PUT with a two-minute timeout, then logs the call. The
     * outcome falls into success (errorCode "0000"), unparseable body, error code, or empty body.
     */
    public static void httpPost( String token,String userUrl,JSONObject data) {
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

        //封装请求头和参数
        HttpEntity<String> httpEntity = new HttpEntity<>(data.toJSONString(), httpHeaders);
        //发送请求
        String respone;
        try {
            ResponseEntity<String> exchange = restTemplate.exchange(userUrl, HttpMethod.PUT, httpEntity, String.class);
            //获得返回参数
            respone = exchange.getBody();
        } catch (RestClientException e) {
            // 无法解析的返回值在下方记录日志后结束
            respone = String.valueOf(e.getMessage());
        }
        JSONObject responseJSON = null;
        // The generated id is not used.
        DBServiceHelper.genGlobalLongId();
        Map<String, Object> logMap =  new HashMap<>();
        logMap.put("opname", "定时任务更新人员到汇联易");
        logMap.put("thirdappname", "汇联易");
        logMap.put("opdesc", userUrl);
        logMap.put("request", data.toJSONString());
        logMap.put( "status","true");
        logMap.put("username", "GGBOND");
        // The fully qualified kd.bos StringUtils is needed here because the imported StringUtils
        // is the druid one.
        if (!kd.bos.util.StringUtils.isEmpty(respone)) {

            try {
                responseJSON = JSONObject.parseObject(respone); // 转成JSONOBject
            } catch (Exception e) {
                logMap.put("status", "false");
                logMap.put("response", respone);
                saveDetailApiLog(logMap, saveApiLog(logMap));
                // A parse failure writes both log rows and returns without checking an error code.
                return;
            }
            // Success is decided only by errorCode being exactly "0000". It writes the summary row
            // alone.
            if ("0000".equals(responseJSON.getString("errorCode"))) {
                logMap.put("response","推送人员信息至汇联易成功！");
                saveApiLog(logMap);
            }else{
                logMap.put("status", "false");
                logMap.put("response", "调用汇联易人员信息接口返回异常！错误信息是"+responseJSON.get("message").toString());
                saveDetailApiLog(logMap, saveApiLog(logMap));
            }
        } else {
            logMap.put("status", "false");
            logMap.put("response", "接口返回值为空");
            saveDetailApiLog(logMap, saveApiLog(logMap));
        }
    }


    /**
     * Fetches a client-credentials token: Basic auth from the Base64 of "clientId:secret", a form
     * body with grant_type and scope=write, and the access_token field of the reply, or null when
     * it is absent.
     */
    public static String login() {
        String tokenUrl = System.getProperty("yrpg.fi.em.slhly.url")+"oauth/token";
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
        //base64加密,编码
        String authStr = clientId.concat(":").concat(securet);
        String authStrEnc = new String(Base64.encodeBase64(authStr.getBytes()));
        httpHeaders.set("Authorization", "Basic ".concat(authStrEnc));
        MultiValueMap<String, String> formData = new LinkedMultiValueMap<String, String>();
        formData.add("grant_type", "client_credentials");
        formData.add("scope", "write");
        //封装请求头和参数
        HttpEntity<MultiValueMap<String, String>> httpEntity = new HttpEntity<>(formData, httpHeaders);
        //发送请求
        ResponseEntity<String> exchange = restTemplate.exchange(tokenUrl, HttpMethod.POST, httpEntity, String.class);
        //获得返回参数
        String respone = exchange.getBody();

        JSONObject responseJson = JSONObject.parseObject(respone);
        String token = responseJson.getString("access_token");

        return token;
    }
    /**
     * 保存接口日志明细
     *
     * @param logMap 日志内容
     * @param id 对应接口日志的id
     */
    public static void saveDetailApiLog(Map<String, Object> logMap, long id) {
        // The request and response are stored untruncated, and both keys must be set, because
        // toString() is called on each. The detail row takes the summary row's id as its own.
        DynamicObject apiLog = BusinessDataServiceHelper.newDynamicObject("openapi_log_detail");
        apiLog.set("username", logMap.get("username"));  //用户名
        apiLog.set("opdate", new Date());    //发起时间
        apiLog.set("reqpara_tag",logMap.get("request").toString());  //请求参数
        apiLog.set("resppara_tag", logMap.get("response").toString()); //响应参数
        apiLog.set("id", id);
        SaveServiceHelper.save(new DynamicObject[] {apiLog});
    }

    /**
     * 保存接口日志
     *
     * @param logMap 日志内容
     * @return 日志id
     */
    public static long saveApiLog(Map<String, Object> logMap) {
        DynamicObject apiLog = BusinessDataServiceHelper.newDynamicObject("openapi_log_data");
        ORM orm = ORM.create();
        // The id is assigned before saving, so the getLong("id") at the end returns it.
        orm.setPrimaryKey(apiLog);
        apiLog.set("opname", logMap.get("opname"));  //操作名
        apiLog.set("opdesc", logMap.get("opdesc"));    //描述
        if (logMap.get("request") != null) {
            // Anything over 2000 characters is cut to its first 2000. For example, 2600 characters
            // are stored as 2000, and null is stored as "".
            apiLog.set("request", logMap.get("request").toString().length() > 2000 ? logMap.get("request").toString().substring(0, 2000):logMap.get("request")); //请求
        }else {
            apiLog.set("request", ""); //请求
        }
        if (logMap.get("response") != null) {
            apiLog.set("response", logMap.get("response").toString().length() > 2000 ? logMap.get("response").toString().substring(0, 2000):logMap.get("response")); //响应
        }else {
            apiLog.set("response", ""); //响应
        }

        apiLog.set("opdate", new Date()); // 请求时间
        apiLog.set("username", logMap.get("username"));  //用户名
        apiLog.set("thirdappname", logMap.get("thirdappname"));  //第三方应用
        apiLog.set("status", logMap.get("status"));  //状态

        SaveServiceHelper.save(new DynamicObject[] {apiLog});
        // Returns the id assigned before the save, so callers can pass it straight into
        // saveDetailApiLog.
        return apiLog.getLong("id");
    }
}
