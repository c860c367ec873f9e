// Stand-in of the Kingdee Cosmic platform: the workflow's configured names.
package kd.bos.workflow.engine;

public final class WfConfigurationUtil {

    private WfConfigurationUtil() {
    }

    /** The name of the circulation (传阅) action, the platform's default. */
    public static String getCirculationName() {
        return "传阅";
    }
}
