// Stand-in of the Kingdee Cosmic platform: adds the caller's encrypted session to a url.
package kd.bos.session;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import kd.bos.context.RequestContext;

public class EncreptSessionUtils {

    public static String encryptSession(String url) {
        String session = Base64.getUrlEncoder().encodeToString(
                RequestContext.get().getUserId().getBytes(StandardCharsets.UTF_8));
        return url + (url.contains("?") ? "&" : "?") + "kdedcba=" + session;
    }
}
