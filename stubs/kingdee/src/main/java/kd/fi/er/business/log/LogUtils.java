// Stand-in of the Kingdee Cosmic platform: the expense app's data-log settings (system property er.datalog.level).
package kd.fi.er.business.log;

public final class LogUtils {

    private LogUtils() {
    }

    public static String getDataLogLevel() {
        return System.getProperty("er.datalog.level", "info");
    }

    public static String LogStackTraceStr(StackTraceElement[] stackTrace) {
        StringBuilder text = new StringBuilder();
        for (StackTraceElement element : stackTrace) {
            text.append(element).append('\n');
        }
        return text.toString();
    }
}
