// Stand-in of the Kingdee Cosmic platform: string checks.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isBlank(Object s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object s) {
        return !isBlank(s);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String leftPad(String s, int size, String pad) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        while (sb.length() + s.length() < size) {
            sb.append(pad);
        }
        return sb.substring(0, Math.max(0, size - s.length())) + s;
    }
}
