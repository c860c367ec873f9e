/*
 * Tests four tasks against a local HlyServer: fetching city codes, pushing cost centres, updating
 * cost centres and updating users. json() builds ordered JSONObjects so their printed form follows
 * insertion order. Tests seed the server's maps and Store, run a task, then compare server-side
 * records, reloaded rows and openapi_log_data entries. log(i) reads the i-th stored log row.
 */
package yrpg.fi.em.plugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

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

class GetCityFromHlyTaskTest {

    private HlyServer hly;

    @BeforeEach
    void setUp() {
        Host.reset();
        hly = HlyServer.start();
    }

    @AfterEach
    void close() {
        hly.close();
    }

    private static JSONObject json(Object... keyValues) {
        JSONObject o = new JSONObject(true);
        for (int i = 0; i < keyValues.length; i += 2) {
            o.put((String) keyValues[i], keyValues[i + 1]);
        }
        return o;
    }

    private DynamicObject city(String division) {
        return Store.add("er_city", "admindivisionid", Store.add("bd_admindivision", "name", division));
    }

    @Test
    void writesHlyTrainCityCodesOnCitiesOfTheSameNameFromEveryPage() {
        // 121 locations are enough to need a second page, and exactly two search requests are
        // expected.
        for (int i = 0; i < 120; i++) {
            hly.locations.add(json("adName", "城" + i, "adCode", "C" + i));
        }
        hly.locations.add(json("adName", "北京", "adCode", "BJ"));
        // The division name has one more trailing character than the location name and is still
        // expected to get BJ.
        DynamicObject beijing = city("北京市");
        DynamicObject first = city("城0");
        // A division with no matching location is left without a code.
        DynamicObject other = city("拉萨市");
        Tasks.run(GetCityFromHlyTask.class, null);
        assertEquals("BJ", Store.load("er_city", beijing.getPkValue()).getString("yrpg_hlycode"));
        assertEquals("C0", Store.load("er_city", first.getPkValue()).getString("yrpg_hlycode"));
        assertNull(Store.load("er_city", other.getPkValue()).get("yrpg_hlycode"));
        assertEquals(2, hly.received("/api/open/location/search/all/by/vendor").size());
    }

    private DynamicObject log(int index) {
        return Store.stored("openapi_log_data").get(index);
    }

    @Test
    void pushesEveryCostCentreToHlyAndLogsRefusals() {
        Store.add("bos_costcenter", "number", "CC1", "name", "一部", "enable", "1");
        Store.add("bos_costcenter", "number", "CC2", "name", "二部", "enable", "0");
        // CC2 already exists on the server, so pushing it should be refused and logged as a
        // failure.
        hly.costCenterItems.put("CC2", new JSONObject());
        Tasks.run(PushCenterToHlyTask.class, null);
        // The pushed item maps number to code, name to name and enable "1" to enabled true, and
        // always carries costCenterCode PROJECT.
        assertEquals(json("code", "CC1", "name", "一部", "enabled", true, "costCenterCode", "PROJECT"), hly.costCenterItems.get("CC1"));
        assertEquals("true|推送成本中心至汇联易成功！|" + hly.baseUrl() + "/api/open/costCenterItem",
                log(0).getString("status") + "|" + log(0).getString("response") + "|" + log(0).getString("opdesc"));
        assertEquals("false|调用汇联易成本中心接口返回异常！错误信息是成本中心项编码已存在", log(1).getString("status") + "|" + log(1).getString("response"));
        // The failure's detail row is expected to share its pk with the failed log row.
        assertEquals(log(1).getPkValue(), Store.stored("openapi_log_detail").get(0).getPkValue());
    }

    @Test
    void updatesEveryCostCentreInHlyAndLogsUnknownOnes() {
        Store.add("bos_costcenter", "number", "CC1", "name", "新名", "enable", "0");
        Store.add("bos_costcenter", "number", "CC2", "name", "二部", "enable", "1");
        // Only CC1 exists on the server; it should be rewritten with the new name and enabled
        // false, while CC2 is logged as unknown.
        hly.costCenterItems.put("CC1", json("code", "CC1", "name", "旧名", "enabled", true));
        Tasks.run(UpdateCenterHlyTask.class, null);
        assertEquals(json("code", "CC1", "name", "新名", "enabled", false, "costCenterCode", "PROJECT"), hly.costCenterItems.get("CC1"));
        assertEquals("true|定时任务更新成本中心到汇联易", log(0).getString("status") + "|" + log(0).getString("opname"));
        assertEquals("false|调用汇联易成本中心接口返回异常！错误信息是成本中心项不存在", log(1).getString("status") + "|" + log(1).getString("response"));
    }

    @Test
    void updatesHlyUsersChangedSinceYesterdayWithRankCompanyAndCities() {
        DynamicObject company = Store.add("bos_adminorg", "number", "C01", "iscompany", true, "fisaccounting", true);
        DynamicObject beijing = Store.add("bd_admindivision", "number", "110100");
        DynamicObject shanghai = Store.add("bd_admindivision", "number", "310100");
        Store.add("er_city", "admindivisionid", beijing, "yrpg_hlycode", "BJ");
        Store.add("er_city", "admindivisionid", shanghai, "yrpg_hlycode", "SH");
        Store.add("yrpg_dutymapping", "name", "经理", "yrpg_rank", "M1");
        for (String number : new String[]{"01", "02", "03"}) {
            DynamicObject user = Store.newObject("bos_user");
            user.set("number", number);
            user.set("name", "李四" + number);
            user.set("phone", "139" + number);
            user.set("enable", "1");
            // User 02 was modified three days ago, so with isfullget "0" it is expected to be
            // skipped, and its server record stays unchanged.
            user.set("modifytime", "02".equals(number) ? new Date(System.currentTimeMillis() - 3 * 86400_000L) : new Date());
            user.set("yrpg_empolyeetype", false);
            user.set("yrpg_obode", beijing);
            DynamicObject job = user.getDynamicObjectCollection("entryentity").addNew();
            job.set("dpt", Store.add("bos_adminorg", "number", "D" + number, "parent", company));
            job.set("position", "经理");
            job.set("ispartjob", false);
            user.getDynamicObjectCollection("yrpg_muchobodes").addNew().set("fbasedataid", shanghai);
            // The reimburse setting ties each user to the company and to a level numbered "L" +
            // number, which becomes rankCode.
            Store.add("er_reimbursesetting_rel", "user", Store.save(user), "company", company,
                    "reimburselevel", Store.add("er_reimburselevel", "number", "L" + number));
            hly.users.put(number, json("employeeID", number));
        }
        // User 03 is missing on the server, so its update should fail and be logged second.
        hly.users.remove("03");
        Tasks.run(UpdatePersonHlyTask.class, Collections.singletonMap("isfullget", "0"));
        JSONObject sent = hly.users.get("01");
        // Expected mapping: department number D01, level L01, the company's number as both company
        // codes, M1 found through the duty mapping whose name equals the position, and FALSE from
        // the employee-type flag.
        assertEquals("李四01|13901|D01|L01|C01|C01|M1|FALSE", String.join("|", sent.getString("fullName"), sent.getString("mobile"),
                sent.getString("custDeptNumber"), sent.getString("rankCode"), sent.getString("companyCode"),
                sent.getString("transferToCompanyCode"), sent.getString("dutyCode"), sent.getString("employeeTypeCode")));
        // The residence division yields the BJ city code and the extra residence entry yields SH,
        // in that order.
        assertEquals("[{\"fieldCode\":\"heliosspc_resident_of_employee\",\"value\":\"BJ\"},"
                + "{\"fieldCode\":\"employeeBaseNonDefault\",\"value\":\"SH\"}]", sent.getString("customFormValues"));
        assertEquals(json("employeeID", "02"), hly.users.get("02"));
        // Two log rows are expected: success for 01 and failure for 03, none for the skipped 02.
        assertEquals(2, Store.stored("openapi_log_data").size());
        assertEquals("false|调用汇联易人员信息接口返回异常！错误信息是员工不存在", log(1).getString("status") + "|" + log(1).getString("response"));
    }
}
