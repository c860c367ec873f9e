/*
 * Checks that the confirm-and-change child form copies values from its parent trip request when it
 * opens. Each test first stores a parent bill that has the trip flag, the change flag and a change
 * type, and opens it. The test then opens the child form with that parent, under one of the two
 * plugin classes, and reads the child's model fields back.
 */
package yrpg.fi.em.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Forms;
import standin.Host;
import standin.Store;

class ConfirmAndChangeBillPluginTest {

    private FormView parent;
    private DynamicObject bgType;

    @BeforeEach
    void reset() {
        // Clears stored data and registrations so that each test starts from an empty store.
        Host.reset();
        bgType = Store.add("yrpg_bgtype", "number", "BG01");
        parent = Forms.bill("er_tripreqbill").open(Store.add("er_tripreqbill", "billno", "T1",
                "yrpg_trip", true, "ischange", true, "yrpg_bgtype", bgType));
    }

    @Test
    void childFormTakesTripChangeFlagAndChangeTypeFromParent() {
        // The child is opened with no data of its own, so every value it shows has to come from
        // the parent view.
        FormView child = Forms.bill("yrpg_confirmchange").plugin(ConfirmAndChangeBillPlugin.class).parent(parent).open(null);
        assertEquals(true, child.getModel().getValue("yrpg_trip"));
        assertEquals(true, child.getModel().getValue("yrpg_ischange"));
        assertEquals(bgType.getPkValue(), ((DynamicObject) child.getModel().getValue("yrpg_bgtype")).getPkValue());
    }

    @Test
    void olderChildFormTakesTripAndChangeFlagFromParent() {
        // The older plugin copies only the two flags, so the change-type field stays null even
        // though the parent has one set.
        FormView child = Forms.bill("yrpg_confirmchange").plugin(ConfirmAndChangePlugin.class).parent(parent).open(null);
        assertEquals(true, child.getModel().getValue("yrpg_trip"));
        assertEquals(true, child.getModel().getValue("yrpg_ischange"));
        assertEquals(null, child.getModel().getValue("yrpg_bgtype"));
    }
}
