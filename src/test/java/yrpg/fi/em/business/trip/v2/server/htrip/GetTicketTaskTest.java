/*
 * Exercises the Ctrip login and the Huilianyi token and push invokes against local HTTP servers
 * that record what they receive. Each test opens a fresh server in try-with-resources. Push tests
 * fetch a token first and merge it into the payload. They then check both the server's stored
 * record and the er_tripsynclog entries written per call.
 */
package yrpg.fi.em.business.trip.v2.server.htrip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;
import kd.bos.exception.KDBizException;
import outside.CtripServer;
import outside.HlyServer;
import standin.Host;
import standin.Store;

class GetTicketTaskTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void loginReturnsTheTicketCtripIssuedForThePlaceholderApp() {
        try (CtripServer ctrip = CtripServer.start()) {
            // The first login is made before any app is registered, so the server answers with
            // error code 1001 and login throws. After an app key and secret are registered, the
            // retry succeeds.
            assertEquals("调用携程商旅接口异常,错误代码:1001",
                    assertThrows(KDBizException.class, GetTicketTask::login).getMessage());
            ctrip.apps.put("YOUR_APP_KEY", "YOUR_APP_SECRET");
            String ticket = GetTicketTask.login();
            assertTrue(ticket.length() > 0);
            // get(1) is the retry, because the failed attempt was recorded as request 0; it must
            // carry the registered secret as appSecurity.
            assertEquals("YOUR_APP_SECRET", ctrip.received("/SwitchAPI/Order/Ticket").get(1).json().getString("appSecurity"));
        }
    }

    private static JSONObject token() {
        return (JSONObject) new HtripGetToken().execute(new HashMap<>());
    }

    private static Map<String, Object> push(HlyServer hly, String path, JSONObject data) {
        // Token fields are merged into the payload itself; the user test checks that access_token
        // does not reach the stored record.
        data.putAll(token());
        Map<String, Object> params = new HashMap<>();
        params.put("url", hly.baseUrl() + "/api/open/" + path + "?access_token=");
        params.put("data", data);
        // This server name is what er_tripsynclog records, which is why log() reports HUILIANYI.
        params.put("server", "HUILIANYI");
        return params;
    }

    private static String log() {
        StringBuilder s = new StringBuilder();
        for (kd.bos.dataentity.entity.DynamicObject log : Store.stored("er_tripsynclog")) {
            // One "server:status;" pair per stored log in stored order, so a single call reads
            // "HUILIANYI:A;".
            s.append(log.getString("server")).append(':').append(log.getString("status")).append(';');
        }
        return s.toString();
    }

    @Test
    void getTokenAsksHlyWithTheClientCredentials() {
        try (HlyServer hly = HlyServer.start()) {
            JSONObject token = token();
            assertEquals("write", token.getString("scope"));
            // The token request is form-encoded, so the grant type appears as
            // grant_type=client_credentials in the raw body.
            assertTrue(hly.received("/oauth/token").get(0).body.contains("grant_type=client_credentials"));
            // With a wrong secret the server refuses the credentials, and the token call must
            // throw.
            System.setProperty("yrpg.fi.em.slhly.url.securet", "wrong");
            assertThrows(RuntimeException.class, GetTicketTaskTest::token);
        }
    }

    @Test
    void companyCreatePostsTheLegalEntityAndLogsTheCall() {
        try (HlyServer hly = HlyServer.start()) {
            JSONObject company = new JSONObject();
            company.put("name", "益瑞制药");
            company.put("companyCode", "1000");
            company.put("legalEntityOID", "LE-1");
            String answer = (String) new HtripCompanyCreateInvoke().execute(push(hly, "legalEntity", company));
            assertEquals("0000", JSONObject.parseObject(answer).getString("errorCode"));
            // The server stores the entity under companyCode, with a start date and a country code
            // added to the three posted fields.
            assertEquals(JSONObject.parseObject("{\"name\":\"益瑞制药\",\"companyCode\":\"1000\",\"legalEntityOID\":\"LE-1\","
                    + "\"startDateActive\":\"1900-01-01\",\"countryCode\":\"CN\"}"), hly.legalEntities.get("1000"));
            assertEquals("HUILIANYI:A;", log());
        }
    }

    @Test
    void orgCreatePostsTheDepartmentWithItsParent() {
        try (HlyServer hly = HlyServer.start()) {
            JSONObject dept = new JSONObject();
            dept.put("custDeptNumber", "D01");
            dept.put("departmentName", "财务部");
            dept.put("parentCustDeptNumber", "D00");
            // other is not a department field, so the stored record must hold only the three known
            // ones.
            dept.put("other", "x");
            new HtripOrgCreateInvoke().execute(push(hly, "department", dept));
            assertEquals(JSONObject.parseObject("{\"custDeptNumber\":\"D01\",\"departmentName\":\"财务部\",\"parentCustDeptNumber\":\"D00\"}"),
                    hly.departments.get("D01"));
            assertEquals("HUILIANYI:A;", log());
        }
    }

    @Test
    void userCreatePostsOrPutsThePersonWithAMadeUpEmail() {
        try (HlyServer hly = HlyServer.start()) {
            JSONObject user = new JSONObject();
            user.put("synType", "POST");
            user.put("employeeID", "E001");
            user.put("fullName", "张三");
            new HtripUserCreateInvoke().execute(push(hly, "user/create/v2", user));
            JSONObject created = hly.users.get("E001");
            // No email was sent, so the stored one must be built from employeeID plus a fixed mail
            // domain.
            assertEquals("E001@163.com", created.getString("email"));
            // Neither the merged token nor synType may be forwarded in the user record.
            assertEquals(false, created.containsKey("access_token") || created.containsKey("synType"));
            JSONObject change = new JSONObject();
            change.put("synType", "PUT");
            change.put("employeeID", "E001");
            change.put("fullName", "张三丰");
            new HtripUserCreateInvoke().execute(push(hly, "user/v2", change));
            assertEquals("张三丰", hly.users.get("E001").getString("fullName"));
            // synType PUT switches the HTTP method, and the update goes to the user/v2 path.
            assertEquals("PUT", hly.received("/api/open/user/v2").get(0).method);
            assertEquals("HUILIANYI:A;HUILIANYI:A;", log());
        }
    }
}
