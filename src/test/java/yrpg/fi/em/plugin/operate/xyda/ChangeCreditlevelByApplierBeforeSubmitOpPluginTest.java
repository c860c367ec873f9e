/*
 * Tests that the submit plugins copy the credit level from the task_creditfiles record of the user
 * in the applier or creator field into yrpg_creditlevel. reset stores one user with a credit file
 * at level AAA and one user without a credit file.
 */
package yrpg.fi.em.plugin.operate.xyda;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import standin.Host;
import standin.Operations;
import standin.Store;

class ChangeCreditlevelByApplierBeforeSubmitOpPluginTest {

    private DynamicObject rated;
    private DynamicObject unrated;

    @BeforeEach
    void reset() {
        Host.reset();
        rated = Store.add("bos_user", "number", "U01");
        unrated = Store.add("bos_user", "number", "U02");
        Store.add("task_creditfiles", "user", rated, "creditlevel", Store.add("task_creditlevel", "number", "AAA"));
    }

    /**
     * Stores a daily reimbursement with user in the given field, runs only the plugin under test
     * on submit, then reads the level number back from the stored bill. It returns null when no
     * level is set, so only a persisted change counts.
     */
    private static Object level(Class<? extends AbstractOperationServicePlugIn> plugin, String field, DynamicObject user) {
        DynamicObject bill = Store.add("er_dailyreimbursebill", field, user);
        Operations.clear();
        Operations.register("er_dailyreimbursebill", "submit", plugin);
        Operations.execute("submit", "er_dailyreimbursebill", new DynamicObject[]{Store.load("er_dailyreimbursebill", bill.getPkValue())}, null);
        DynamicObject level = Store.stored("er_dailyreimbursebill", bill.getPkValue()).getDynamicObject("yrpg_creditlevel");
        return level == null ? null : level.getString("number");
    }

    @Test
    void submitTakesTheCreditLevelOfTheApplierOrCreator() {
        assertEquals("AAA", level(ChangeCreditlevelByApplierBeforeSubmitOpPlugin.class, "applier", rated));
        assertEquals("AAA", level(ChangeCreditlevelByCreatorBeforeSubmitOpPlugin.class, "creator", rated));
    }

    @Test
    void aPersonWithoutCreditFileLeavesTheLevelEmpty() {
        // A user with no credit file leaves the level empty and does not make the submit fail.
        assertNull(level(ChangeCreditlevelByApplierBeforeSubmitOpPlugin.class, "applier", unrated));
        assertNull(level(ChangeCreditlevelByCreatorBeforeSubmitOpPlugin.class, "creator", unrated));
    }
}
