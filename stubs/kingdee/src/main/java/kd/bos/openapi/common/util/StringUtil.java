// Stand-in of the Kingdee Cosmic platform: string checks (open API).
package kd.bos.openapi.common.util;

public class StringUtil {

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
