/*
 * Builds one openapi_log_data record from a caller-supplied map and saves it at once, copying
 * operation name, description, user, third-party app and status as given and stamping the current
 * time.
 */
package yrpg.fi.em.plugin.api.util;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class APILogSave {

    public static void saveApiLog(Map<String, Object> map) {
        DynamicObject apiLog = BusinessDataServiceHelper.newDynamicObject("openapi_log_data");
        apiLog.set("opname", map.get("opname"));
        apiLog.set("opdesc", map.get("opdesc"));
        // Request and response are cut to their first 2000 characters, so a 2500-character request
        // keeps characters 0 to 1999; shorter values are stored as the original object, and a
        // missing entry becomes an empty string.
        if (map.get("request") != null) {
            apiLog.set("request", map.get("request").toString().length() > 2000
                    ? map.get("request").toString().substring(0, 2000) : map.get("request"));
        } else {
            apiLog.set("request", "");
        }
        if (map.get("response") != null) {
            apiLog.set("response", map.get("response").toString().length() > 2000
                    ? map.get("response").toString().substring(0, 2000) : map.get("response"));
        }else {
            apiLog.set("response", "");
        }
        apiLog.set("opdate", new Date());
        apiLog.set("username", map.get("username"));
        apiLog.set("thirdappname", map.get("thirdappname"));
        apiLog.set("status", map.get("status"));
        SaveServiceHelper.save(new DynamicObject[]{apiLog});
    }
}
