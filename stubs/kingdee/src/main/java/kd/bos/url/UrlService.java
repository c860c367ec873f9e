// Stand-in of the Kingdee Cosmic platform: full urls of the server's resources.
package kd.bos.url;

import kd.bos.context.RequestContext;

public class UrlService {

    public static String getAttachmentFullUrl(String path) {
        String prefix = RequestContext.get().getClientFullContextPath();
        return (prefix.endsWith("/") ? prefix : prefix + "/") + "attachment/download.do?path=" + path;
    }
}
