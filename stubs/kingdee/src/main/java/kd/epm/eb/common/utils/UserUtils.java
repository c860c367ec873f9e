// Stand-in of the Kingdee Cosmic platform: EPM's access to the current user.
package kd.epm.eb.common.utils;

import kd.bos.context.RequestContext;

public final class UserUtils {

    private UserUtils() {
    }

    public static long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
