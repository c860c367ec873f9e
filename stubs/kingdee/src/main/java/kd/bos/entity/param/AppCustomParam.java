// Stand-in of the Kingdee Cosmic platform: which custom application parameters to read.
package kd.bos.entity.param;

public class AppCustomParam {

    private final String appId;

    public AppCustomParam(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
