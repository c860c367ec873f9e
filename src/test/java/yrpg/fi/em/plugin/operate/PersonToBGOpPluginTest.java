/*
 * Tests two save plugins on bos_user. PersonToBGOpPlugin makes a person a budget member through
 * DispatchServiceHelper calls. ReimbursementLevelSynchronousOpPlugin maps the person's yrpg_rank
 * to a reimbursement level in each company the person belongs to. reset clears Host and stores an
 * epm_model whose shownumber YZJ002 appears as the model number of each dispatched call. The
 * helpers build departments under companies, save user U1 with one entry row per department, and
 * run save with the chosen plugin. call renders a recorded dispatch as "method model/dim
 * member->parent".
 */
package yrpg.fi.em.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import standin.Host;
import standin.Operations;
import standin.Store;

class PersonToBGOpPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
        Store.add("epm_model", "shownumber", "YZJ002");
    }

    /**
     * For "1300" this stores company "C1300" with iscompany true and yrpg_companynum "1300", and
     * department "D1300" whose parent is that company.
     */
    private static DynamicObject dept(String companyNumber) {
        DynamicObject company = Store.add("bos_org", "number", "C" + companyNumber, "iscompany", true, "yrpg_companynum", companyNumber);
        return Store.add("bos_org", "number", "D" + companyNumber, "parent", company);
    }

    /**
     * Each department becomes one entryentity row under dpt, in the order given.
     */
    private static DynamicObject person(String rank, DynamicObject... depts) {
        DynamicObject user = Store.newObject("bos_user");
        user.set("number", "U1");
        user.set("name", "张三");
        user.set("yrpg_rank", rank);
        for (DynamicObject dept : depts) {
            user.getDynamicObjectCollection("entryentity").addNew().set("dpt", dept);
        }
        return Store.save(user);
    }

    /**
     * Registers the plugin under test before each save, so one test never runs the other's plugin.
     */
    private static void save(DynamicObject user, Class<? extends AbstractOperationServicePlugIn> plugin) {
        Operations.register("bos_user", "save", plugin);
        Operations.execute("save", "bos_user", new DynamicObject[]{user}, null);
    }

    /**
     * call[3] holds the method name and the first element of call[4] holds the parameter map. Only
     * the first entry of "members" is read.
     */
    @SuppressWarnings("unchecked")
    private static String call(int i) {
        Object[] call = DispatchServiceHelper.calls().get(i);
        Map<String, Object> params = (Map<String, Object>) ((Object[]) call[4])[0];
        Map<String, Object> member = ((List<Map<String, Object>>) params.get("members")).get(0);
        return call[3] + " " + params.get("modelNumber") + "/" + params.get("dimNumber") + " " + member.get("number")
                + "->" + member.get("parent");
    }

    @Test
    void personInAGroupCompanyBecomesABudgetMemberUnderIt() {
        // Two departments still give exactly one addnew call, whose parent is 1300, the company of
        // the first department.
        save(person("", dept("1300"), dept("8888")), PersonToBGOpPlugin.class);
        assertEquals(1, DispatchServiceHelper.calls().size());
        assertEquals("addnew YZJ002/RY U1->1300", call(0));
    }

    @Test
    void existingMemberIsUpdatedAndMovedToItsNewCompany() {
        // A member tree row for U1 in dimension RY of the stored model, under parent 5290, makes
        // the person an existing member.
        Store.add("epm_userdefinedmembertree", "number", "U1", "dimension", Store.add("epm_dimension", "number", "RY"),
                "model", Store.stored("epm_model").get(0), "parent", Store.add("epm_member", "number", "5290"));
        save(person("", dept("7600")), PersonToBGOpPlugin.class);
        // Saving with a department in 7600 then sends update first and move second, both naming
        // 7600 as parent.
        assertEquals("update YZJ002/RY U1->7600", call(0));
        assertEquals("move YZJ002/RY U1->7600", call(1));
    }

    @Test
    void budgetServiceErrorStopsTheSave() {
        // The addnew handler answers with an errors map keyed by member number U1. The save must
        // fail with a KDBizException carrying that error text.
        DispatchServiceHelper.register("MemberService", "addnew",
                p -> Collections.singletonMap("errors", Collections.singletonMap("U1", "上级成员不存在")));
        assertEquals("上级成员不存在", assertThrows(KDBizException.class,
                () -> save(person("", dept("5290")), PersonToBGOpPlugin.class)).getMessage());
    }

    @Test
    void rankSetsTheReimbursementLevelInEachCompanyOfThePerson() {
        // Rank P5 maps through the yrpg_reimbursement row to level L5.
        DynamicObject level = Store.add("er_reimburselevel", "number", "L5");
        Store.add("yrpg_reimbursement", "number", "P5", "yrpg_level", level);
        DynamicObject own = dept("1300");
        DynamicObject other = dept("5290");
        // U1 already has a setting with level L1 in the company of 1300.
        DynamicObject setting = Store.add("er_reimbursesetting_rel", "user", Store.add("bos_user", "number", "U1"),
                "company", own.getDynamicObject("parent"), "reimburselevel", Store.add("er_reimburselevel", "number", "L1"));
        save(person("P5", own, other), ReimbursementLevelSynchronousOpPlugin.class);
        List<DynamicObject> settings = Store.stored("er_reimbursesetting_rel");
        // After the save that setting now holds L5, and a second setting exists for the company of
        // 5290 with level L5 and user U1, giving two rows.
        assertEquals(2, settings.size());
        assertEquals(level.getPkValue(), Store.load("er_reimbursesetting_rel", setting.getPkValue()).getDynamicObject("reimburselevel").getPkValue());
        assertEquals(other.getDynamicObject("parent").getPkValue(), settings.get(1).getLong("company"));
        assertEquals(level.getPkValue(), settings.get(1).getDynamicObject("reimburselevel").getPkValue());
        assertEquals("U1", settings.get(1).getDynamicObject("user").getString("number"));
    }
}
