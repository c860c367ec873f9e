/*
 * Checks the task that sends platform users to the HLY server as create-user requests. The server
 * object keeps each received user by number in hly.users and answers a number it already holds
 * with an error. setUp adds accounting company C01, city mappings from divisions 110100 and 310100
 * to HLY codes BJ and SH, and a duty mapping from position 经理 to rank M1. user() builds one user
 * with department, residences and reimbursement level. isfullget 0 pushes only recent users, while
 * 1 pushes all of them and logs refused calls in openapi_log_data.
 */
package yrpg.fi.em.plugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import outside.HlyServer;
import standin.Host;
import standin.Store;
import standin.Tasks;

class PushPersonToHlyTaskTest {

    private HlyServer hly;
    /**
     * C01 is flagged both iscompany and fisaccounting, and every department made by user() hangs
     * under it.
     */
    private DynamicObject company;

    @BeforeEach
    void setUp() {
        Host.reset();
        hly = HlyServer.start();
        company = Store.add("bos_adminorg", "number", "C01", "iscompany", true, "fisaccounting", true);
        Store.add("er_city", "admindivisionid", Store.add("bd_admindivision", "number", "110100"), "yrpg_hlycode", "BJ");
        Store.add("er_city", "admindivisionid", Store.add("bd_admindivision", "number", "310100"), "yrpg_hlycode", "SH");
        Store.add("yrpg_dutymapping", "name", "经理", "yrpg_rank", "M1");
    }

    @AfterEach
    void close() {
        hly.close();
    }

    private void user(String number, Date created, DynamicObject rankCompany) {
        // Each user gets its own department, numbered D plus the user number, so the expected
        // custDeptNumber for user 01 is D01.
        DynamicObject dept = Store.add("bos_adminorg", "number", "D" + number, "parent", company);
        DynamicObject user = Store.newObject("bos_user");
        user.set("number", number);
        user.set("name", "张三" + number);
        user.set("phone", "138" + number);
        user.set("enable", "1");
        user.set("createtime", created);
        user.set("yrpg_empolyeetype", true);
        // The residence is the first stored division, 110100, added first in setUp, and it is
        // expected as BJ in the resident custom field; the extra residence added below is 310100,
        // expected as SH.
        user.set("yrpg_obode", Store.stored("bd_admindivision").get(0));
        user.getDynamicObjectCollection("entryentity").addNew().set("dpt", dept);
        user.getDynamicObjectCollection("entryentity").get(0).set("position", "经理");
        user.getDynamicObjectCollection("entryentity").get(0).set("ispartjob", false);
        user.getDynamicObjectCollection("yrpg_muchobodes").addNew().set("fbasedataid", Store.stored("bd_admindivision").get(1));
        // Links the saved user to reimbursement level L plus its number under rankCompany; the
        // expected rankCode L01 and companyCode C01 come from this record.
        Store.add("er_reimbursesetting_rel", "user", Store.save(user), "company", rankCompany,
                "reimburselevel", Store.add("er_reimburselevel", "number", "L" + number));
    }

    @Test
    void createsUsersMadeSinceYesterdayInHly() {
        user("01", new Date(), company);
        // 3 * 86400_000L milliseconds is three days back, outside the since-yesterday window of an
        // incremental run.
        user("02", new Date(System.currentTimeMillis() - 3 * 86400_000L), company);
        // Created today, but its reimbursement level is tied to C02, which is not flagged
        // iscompany; the assertion below shows that this user is not sent.
        user("03", new Date(), Store.add("bos_adminorg", "number", "C02", "fisaccounting", true));
        Tasks.run(PushPersonToHlyTask.class, Collections.singletonMap("isfullget", "0"));
        assertEquals(Collections.singleton("01"), hly.users.keySet());
        JSONObject sent = hly.users.get("01");
        // The expected email is the user number followed by @163.com, although no email is set on
        // the user; employeeTypeCode TRUE mirrors yrpg_empolyeetype true.
        assertEquals("张三01|13801|D01|L01|C01|M1|TRUE|01@163.com", String.join("|", sent.getString("fullName"),
                sent.getString("mobile"), sent.getString("custDeptNumber"),
                sent.getString("rankCode"), sent.getString("companyCode"), sent.getString("dutyCode"),
                sent.getString("employeeTypeCode"), sent.getString("email")));
        assertEquals("[{\"fieldCode\":\"heliosspc_resident_of_employee\",\"value\":\"BJ\"},"
                + "{\"fieldCode\":\"employeeBaseNonDefault\",\"value\":\"SH\"}]", sent.getString("customFormValues"));
    }

    @Test
    void fullRunPushesEveryUserAndLogsHlyRefusal() {
        user("01", new Date(), company);
        user("02", new Date(System.currentTimeMillis() - 3 * 86400_000L), company);
        // Pre-registering 01 makes the server refuse it as already existing, while 02, three days
        // old, is still pushed by the full run.
        hly.users.put("01", new JSONObject());
        Tasks.run(PushPersonToHlyTask.class, Collections.singletonMap("isfullget", "1"));
        assertEquals("[01, 02]", hly.users.keySet().toString());
        DynamicObject log = Store.stored("openapi_log_data").get(0);
        assertEquals("false", log.getString("status"));
        // The log keeps the server's message behind a fixed prefix with status false, and opdesc
        // holds the URL of the create endpoint that was called.
        assertEquals("调用汇联易人员信息接口返回异常！错误信息是员工工号已存在", log.getString("response"));
        assertEquals(hly.baseUrl() + "/api/open/user/create/v2", log.getString("opdesc"));
    }
}
