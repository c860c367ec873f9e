// Stand-in of the Kingdee Cosmic platform (host side): calls custom open-API controllers and the plug-ins of save and query open APIs as the platform does (JSON bodies through fastjson; no bean validation).
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.openapi.api.plugin.ApiQueryPlugin;
import kd.bos.openapi.api.plugin.ApiSavePlugin;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class OpenApi {

    private OpenApi() {
    }

    /**
     * POSTs the body to the controller's method mapped to the path (with or without the controller's
     * own mapping before it). An @ApiRequestBody parameter gets the whole body as its model; other
     * parameters get the body's values in order.
     */
    public static CustomApiResult<?> post(Object controller, String path, String body) {
        Method method = find(controller.getClass(), path);
        JSONObject json = JSON.parseObject(body == null ? "{}" : body, Feature.OrderedField);
        Iterator<Object> values = json.values().iterator();
        Parameter[] params = method.getParameters();
        Object[] args = new Object[params.length];
        for (int i = 0; i < params.length; i++) {
            Object value = params[i].isAnnotationPresent(ApiRequestBody.class) ? json : (values.hasNext() ? values.next() : null);
            args[i] = value == null ? null : JSON.parseObject(JSON.toJSONString(value), params[i].getParameterizedType());
        }
        try {
            return (CustomApiResult<?>) method.invoke(controller, args);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Method find(Class<?> type, String path) {
        ApiMapping base = type.getAnnotation(ApiMapping.class);
        for (Method m : type.getMethods()) {
            ApiPostMapping post = m.getAnnotation(ApiPostMapping.class);
            ApiMapping mapping = m.getAnnotation(ApiMapping.class);
            String value = post != null ? post.value() : (mapping != null ? mapping.value() : null);
            if (value != null && (strip(path).equals(strip(value))
                    || base != null && strip(path).equals(strip(base.value()) + "/" + strip(value)))) {
                return m;
            }
        }
        throw new IllegalArgumentException("no open API " + path + " on " + type.getName());
    }

    private static String strip(String path) {
        return path.replaceAll("^/+|/+$", "");
    }

    /** A save open API: the plug-ins pre-handle the body's "data" rows, which are then saved as records. */
    public static OperationResult save(String entityName, String body, ApiSavePlugin... plugins) {
        Map<String, Object> request = plain(JSON.parseObject(body, Feature.OrderedField));
        List<Map<String, Object>> rows = rows(request.get("data"));
        for (ApiSavePlugin plugin : plugins) {
            rows = plugin.preHandleRequestData(rows);
        }
        List<DynamicObject> bills = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            DynamicObject bill = Store.newObject(entityName);
            fill(bill, row);
            bills.add(bill);
        }
        return SaveServiceHelper.saveOperate(entityName, bills.toArray(new DynamicObject[0]), OperateOption.create());
    }

    /** A query open API: the plug-in may replace the filter built from the request; then the query runs. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter filter, String body,
                                                ApiQueryPlugin plugin) {
        Map<String, Object> request = plain(JSON.parseObject(body, Feature.OrderedField));
        QFilter f = plugin.getFilter(filter, request);
        return QueryServiceHelper.query(entityName, selectFields, f == null ? new QFilter[0] : new QFilter[]{f});
    }

    private static void fill(DynamicObject obj, Map<String, Object> values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            if (e.getValue() instanceof List) {
                DynamicObjectCollection entry = obj.getDynamicObjectCollection(e.getKey());
                for (Map<String, Object> row : rows(e.getValue())) {
                    fill(entry.addNew(), row);
                }
            } else {
                obj.set(e.getKey(), e.getValue());
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> rows(Object value) {
        return value == null ? new ArrayList<>() : (List<Map<String, Object>>) value;
    }

    /** JSON as the platform hands it to plug-ins: HashMaps and ArrayLists. */
    @SuppressWarnings("unchecked")
    private static <T> T plain(Object json) {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            ((JSONObject) json).forEach((k, v) -> map.put(k, plain(v)));
            return (T) map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (Object v : (JSONArray) json) {
                list.add(plain(v));
            }
            return (T) list;
        }
        return (T) json;
    }
}
