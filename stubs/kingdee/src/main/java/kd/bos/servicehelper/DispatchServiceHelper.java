// Stand-in of the Kingdee Cosmic platform: calls to other clouds' services; each call is recorded and handed to the handler a test registered for "service.method"; without one, the invoice cloud's FpzsService.queryAttach answers from the store's rim_attach records, any other call null.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class DispatchServiceHelper {

    private static final Map<String, Function<Object[], Object>> HANDLERS = new HashMap<>();
    private static final List<Object[]> CALLS = new ArrayList<>();

    /** Host side: the handler of a service's method; it gets the call's parameters. */
    public static synchronized void register(String serviceName, String methodName, Function<Object[], Object> handler) {
        HANDLERS.put(serviceName + "." + methodName, handler);
    }

    /** Host side: the calls made: {cloudId, appId, serviceName, methodName, params}. */
    public static synchronized List<Object[]> calls() {
        return CALLS;
    }

    /** Host side: forgets handlers and calls. */
    public static synchronized void clear() {
        HANDLERS.clear();
        CALLS.clear();
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Function<Object[], Object> handler;
        synchronized (DispatchServiceHelper.class) {
            CALLS.add(new Object[]{cloudId, appId, serviceName, methodName, params});
            handler = HANDLERS.get(serviceName + "." + methodName);
        }
        if (handler != null) {
            return handler.apply(params);
        }
        return "FpzsService.queryAttach".equals(serviceName + "." + methodName) ? queryAttach((Map<?, ?>) params[0]) : null;
    }

    /** The bill's attachments in the invoice cloud: rim_attach records naming it by billid and entityid, as {"data":[{"attachId":…}]}. */
    private static JSONObject queryAttach(Map<?, ?> param) {
        JSONArray data = new JSONArray();
        for (DynamicObject attach : Store.stored("rim_attach")) {
            if (String.valueOf(param.get("billId")).equals(attach.getString("billid"))
                    && String.valueOf(param.get("entityId")).equals(attach.getString("entityid"))) {
                data.add(new JSONObject().fluentPut("attachId", attach.getPkValue()));
            }
        }
        return new JSONObject().fluentPut("data", data);
    }
}
