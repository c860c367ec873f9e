// Stand-in of the Kingdee Cosmic platform: calls to other clouds' services; each call is recorded and handed to the handler a test registered for "service.method" (null when there is none).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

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
        return handler == null ? null : handler.apply(params);
    }
}
