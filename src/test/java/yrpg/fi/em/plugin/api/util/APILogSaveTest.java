/*
 * Checks that APILogSave.saveApiLog turns one map into exactly one openapi_log_data record. The
 * map holds operation name, third-party app name, status and request. The request text is cut to
 * its first 2000 characters, and a map with no response entry gives an empty response string.
 */
package yrpg.fi.em.plugin.api.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Store;

class APILogSaveTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void savesOneLogRecordWithTheRequestCutTo2000Characters() {
        Map<String, Object> map = new HashMap<>();
        map.put("opname", "SynReqBillToHly");
        map.put("thirdappname", "汇联易");
        map.put("status", "true");
        StringBuilder request = new StringBuilder();
        // Builds 2500 digits, 0123456789 repeated, so the request is 500 characters over the
        // expected limit and the cut point can be seen.
        for (int i = 0; i < 2500; i++) {
            request.append(i % 10);
        }
        // The request goes in as a StringBuilder, not a String, so the saved text has to come from
        // the builder's contents.
        map.put("request", request);
        APILogSave.saveApiLog(map);
        DynamicObject log = Store.stored("openapi_log_data").get(0);
        assertEquals(request.substring(0, 2000), log.getString("request"));
        // No response key was put in the map, yet the stored response is an empty string.
        assertEquals("", log.getString("response"));
        assertEquals("SynReqBillToHly:汇联易:true", log.getString("opname") + ":" + log.getString("thirdappname")
                + ":" + log.getString("status"));
        assertEquals(1, Store.stored("openapi_log_data").size());
    }
}
