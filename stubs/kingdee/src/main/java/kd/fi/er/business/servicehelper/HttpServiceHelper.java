// Stand-in of the Kingdee Cosmic platform: posts JSON to the Ctrip API over real HTTP; the setting kd.fi.er.ctrip.baseurl replaces the https://ct.ctrip.com prefix (required: no call leaves the machine).
package kd.fi.er.business.servicehelper;

import java.io.IOException;
import java.util.Collections;

import kd.bos.exception.KDBizException;
import kd.bos.util.HttpClientUtils;

public class HttpServiceHelper {

    private static final String CTRIP = "https://ct.ctrip.com";

    public static String PostData(String url, String json) {
        String base = System.getProperty("kd.fi.er.ctrip.baseurl");
        if (url.startsWith(CTRIP)) {
            if (base == null) {
                throw new KDBizException("调用携程接口异常：kd.fi.er.ctrip.baseurl 未设置，不连接 " + CTRIP);
            }
            url = base + url.substring(CTRIP.length());
        }
        try {
            return HttpClientUtils.postjson(url,
                    Collections.singletonMap("Content-Type", "application/json;charset=UTF-8"), json);
        } catch (IOException e) {
            throw new KDBizException("调用携程接口异常：" + e.getMessage());
        }
    }
}
