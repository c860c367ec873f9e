// Stand-in of the Kingdee Cosmic platform: EPM's JSON helper.
package kd.epm.eb.common.utils.base;

import com.alibaba.fastjson.JSON;

public final class JsonUtils {

    private JsonUtils() {
    }

    public static String getJsonString(Object value) {
        return JSON.toJSONString(value);
    }
}
