// Stand-in of the Kingdee Cosmic platform: localized texts; the stand-in gives the text written in the code.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return text;
    }
}
