// Stand-in of the Kingdee Cosmic platform: application parameters, kept in memory by app id (and org) as a test sets them.
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.param.AppCustomParam;
import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {

    private static final Map<String, Map<String, Object>> PARAMS = new HashMap<>();
    private static final Map<String, Map<String, String>> CUSTOM_PARAMS = new HashMap<>();

    /** Host side: sets an application parameter of the app for one org. */
    public static synchronized void setAppParameter(String appId, long orgId, String key, Object value) {
        PARAMS.computeIfAbsent(appId + "#" + orgId, k -> new HashMap<>()).put(key, value);
    }

    /** Host side: sets a custom application parameter of the app. */
    public static synchronized void setAppCustomParameter(String appId, String key, String value) {
        CUSTOM_PARAMS.computeIfAbsent(appId, k -> new HashMap<>()).put(key, value);
    }

    /** Host side: forgets every parameter. */
    public static synchronized void clear() {
        PARAMS.clear();
        CUSTOM_PARAMS.clear();
    }

    public static synchronized Map<String, Object> loadAppParameterFromCache(AppParam param) {
        return new HashMap<>(PARAMS.getOrDefault(param.getAppId() + "#" + param.getOrgId(), new HashMap<>()));
    }

    public static synchronized Map<String, String> loadAppCustomParameterFromCache(AppCustomParam param) {
        return new HashMap<>(CUSTOM_PARAMS.getOrDefault(param.getAppId(), new HashMap<>()));
    }
}
