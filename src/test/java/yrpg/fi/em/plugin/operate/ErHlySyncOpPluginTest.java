/*
 * Tests that the yrpg_sync operation on yrpg_hlysync records pushes users to the HlyServer started
 * for each test. reset builds two cities mapped to admin divisions, a duty mapping, and three
 * users in three accounting companies, each with a department and a reimbursement level. U1 is
 * picked directly, U2 belongs to the picked company 1300 and already exists on the server, and U3
 * is picked by neither. The tests then read back what the server stored under each employee ID.
 */
package yrpg.fi.em.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import outside.HlyServer;
import standin.Host;
import standin.Operations;
import standin.Store;

class ErHlySyncOpPluginTest {

    private HlyServer hly;
    private DynamicObject chosenUser;
    private DynamicObject chosenCompany;

    @BeforeEach
    void reset() {
        Host.reset();
        hly = HlyServer.start();
        DynamicObject beijing = Store.add("bd_admindivision", "number", "110000");
        DynamicObject shanghai = Store.add("bd_admindivision", "number", "310000");
        // City codes BJ and SH appear in U1's custom form values for its residence and its
        // additional base.
        Store.add("er_city", "yrpg_hlycode", "BJ", "admindivisionid", beijing);
        Store.add("er_city", "yrpg_hlycode", "SH", "admindivisionid", shanghai);
        // The duty mapping's name equals the position every user is given, which is why U1's
        // dutyCode is expected to be M1.
        Store.add("yrpg_dutymapping", "name", "经理", "yrpg_rank", "M1");
        chosenUser = user("U1", "张三", company("5290"), "L3");
        chosenUser.set("yrpg_obode", beijing);
        chosenUser.set("yrpg_empolyeetype", true);
        chosenUser.getDynamicObjectCollection("yrpg_muchobodes").addNew().set("fbasedataid", shanghai);
        Store.save(chosenUser);
        chosenCompany = company("1300");
        user("U2", "李四", chosenCompany, "L1");
        user("U3", "王五", company("7600"), "L1");
        // U2 is present on the server before the sync, and its record is expected to carry
        // transferToCompanyCode 1300 afterwards.
        JSONObject existing = new JSONObject();
        existing.put("employeeID", "U2");
        hly.users.put("U2", existing);
        Operations.register("yrpg_hlysync", "yrpg_sync", ErHlySyncOpPlugin.class);
    }

    @AfterEach
    void stop() {
        hly.close();
    }

    /**
     * Adds an accounting company and a child department numbered D plus the company number; user
     * depends on that department being the last bos_adminorg stored.
     */
    private static DynamicObject company(String number) {
        DynamicObject company = Store.add("bos_adminorg", "number", number, "iscompany", true, "fisaccounting", true);
        Store.add("bos_adminorg", "number", "D" + number, "parent", company);
        return company;
    }

    private static DynamicObject user(String number, String name, DynamicObject company, String level) {
        DynamicObject user = Store.newObject("bos_user");
        user.set("number", number);
        user.set("name", name);
        user.set("phone", "1380000" + number);
        user.set("enable", "1");
        DynamicObject job = user.getDynamicObjectCollection("entryentity").addNew();
        // Takes the most recently stored bos_adminorg, which is the department that company added
        // just before, because each user call follows a company call (for U1 as its argument).
        // Adding another adminorg in between would put the user in that org instead.
        job.set("dpt", Store.stored("bos_adminorg").get(Store.stored("bos_adminorg").size() - 1));
        job.set("position", "经理");
        job.set("ispartjob", false);
        Store.save(user);
        // The reimbursement setting ties the user to its company and level, which the expected
        // companyCode and rankCode follow: 5290 and L3 for U1.
        Store.add("er_reimbursesetting_rel", "user", user, "company", company,
                "reimburselevel", Store.add("er_reimburselevel", "number", level));
        return user;
    }

    /**
     * A sync record with an operation code, one picked user and one picked org, saved before it is
     * executed.
     */
    private static DynamicObject record(String opcode, DynamicObject user, DynamicObject org) {
        DynamicObject record = Store.newObject("yrpg_hlysync");
        record.set("yrpg_opcode", opcode);
        record.getDynamicObjectCollection("yrpg_users").addNew().set("fbasedataid", user);
        record.getDynamicObjectCollection("yrpg_orgs").addNew().set("fbasedataid", org);
        return Store.save(record);
    }

    @Test
    void chosenUsersAndUsersOfChosenOrgsArePushedToHly() {
        Operations.execute("yrpg_sync", "yrpg_hlysync", new DynamicObject[]{record("user", chosenUser, chosenCompany)}, null);
        JSONObject u1 = hly.users.get("U1");
        // Email is expected to be the user number at 163.com, and custDeptNumber to be the job
        // department D5290.
        assertEquals("张三/D5290/L3/M1/TRUE/5290/U1@163.com", u1.getString("fullName") + "/" + u1.getString("custDeptNumber") + "/"
                + u1.getString("rankCode") + "/" + u1.getString("dutyCode") + "/" + u1.getString("employeeTypeCode") + "/"
                + u1.getString("companyCode") + "/" + u1.getString("email"));
        assertEquals("[{\"fieldCode\":\"heliosspc_resident_of_employee\",\"value\":\"BJ\"},"
                + "{\"fieldCode\":\"employeeBaseNonDefault\",\"value\":\"SH\"}]", u1.getJSONArray("customFormValues").toJSONString());
        assertEquals("1300/L1", hly.users.get("U2").getString("transferToCompanyCode") + "/" + hly.users.get("U2").getString("rankCode"));
        // Three calls in total across the create and update endpoints, matched by three rows in
        // openapi_log_data.
        assertEquals(3, hly.received("/api/open/user/create/v2").size() + hly.received("/api/open/user/v2").size());
        assertEquals(3, Store.stored("openapi_log_data").size());
    }

    @Test
    void otherSyncRecordsInTheBatchDoNotStopTheUserSync() {
        // A costcenter record earlier in the batch must not block the user record's push. U3 stays
        // absent, and U2 was there from the start.
        Operations.execute("yrpg_sync", "yrpg_hlysync", new DynamicObject[]{record("costcenter", chosenUser, chosenCompany),
                record("user", chosenUser, chosenCompany)}, null);
        assertEquals("[U2, U1]", hly.users.keySet().toString());
    }
}
