// Stand-in of the Kingdee Cosmic platform: string helpers of the early-warning kit.
package kd.bos.entity.earlywarn.kit;

public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** Splits on the literal separator. */
    public static String[] split(String s, String separator) {
        return s == null ? new String[0] : s.split(java.util.regex.Pattern.quote(separator));
    }

    public static String toSafeString(Object value) {
        return value == null ? "" : value.toString();
    }
}
