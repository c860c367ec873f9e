/*
 * Tests that auditing carry-over bills through BgToNextYearPushOpPlugin writes one carry-over log
 * per bill. The test builds a model, a version and two year members with Store, then registers the
 * plugin for the audit operation and executes it over both bills. It reads the logs back with
 * Store.stored and checks them against the bills in order.
 */
package yrpg.fi.em.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Operations;
import standin.Store;

class BgToNextYearPushOpPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void eachCarriedOverBillGetsOneCarryOverLog() {
        DynamicObject model = Store.add("epm_model", "number", "YZJ001");
        DynamicObject version = Store.add("epm_versionmembertree", "number", "V1");
        DynamicObject y2024 = Store.add("epm_yearmembertree", "number", "FY2024");
        DynamicObject y2025 = Store.add("epm_yearmembertree", "number", "FY2025");
        // The two bills differ only in year, so a log copied from the wrong bill shows up as a
        // year mismatch in the loop below.
        DynamicObject[] bills = {Store.add("yrpg_bgcarryover", "yrpg_model", model, "yrpg_version", version, "yrpg_year", y2024),
            Store.add("yrpg_bgcarryover", "yrpg_model", model, "yrpg_version", version, "yrpg_year", y2025)};
        Operations.register("yrpg_bgcarryover", "audit", BgToNextYearPushOpPlugin.class);
        Operations.execute("audit", "yrpg_bgcarryover", bills, null);
        List<DynamicObject> logs = Store.stored("yrpg_carryoverlog");
        // Logs are matched to bills by index, which relies on Store.stored returning them in the
        // order the plugin wrote them.
        assertEquals(2, logs.size());
        for (int i = 0; i < 2; i++) {
            DynamicObject log = logs.get(i);
            assertEquals(bills[i].getDynamicObject("yrpg_year"), log.getDynamicObject("yrpg_year"));
            assertEquals(model, log.getDynamicObject("yrpg_model"));
            assertEquals(version, log.getDynamicObject("yrpg_version"));
            assertEquals("4", log.getString("yrpg_type"));
            assertEquals("A", log.getString("billstatus"));
            assertTrue(log.getString("billno").startsWith("yrpg_carryoverlog-"));
            // The source bill is reloaded from Store, so the flag is checked as the plugin
            // persisted it rather than on the array element.
            assertTrue(Store.load("yrpg_bgcarryover", bills[i].getPkValue()).getBoolean("yrpg_ishasbgadjust"));
        }
        // Distinct bill numbers show that each log is numbered on its own, not given one shared
        // number for the batch.
        assertNotEquals(logs.get(0).getString("billno"), logs.get(1).getString("billno"));
    }
}
