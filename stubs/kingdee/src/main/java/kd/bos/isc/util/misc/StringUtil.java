// Stand-in of the Kingdee Cosmic platform: string comparison (integration cloud).
package kd.bos.isc.util.misc;

public class StringUtil {

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
