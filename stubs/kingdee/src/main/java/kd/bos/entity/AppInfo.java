// Stand-in of the Kingdee Cosmic platform: an application's metadata; the stand-in's app id is its number.
package kd.bos.entity;

public class AppInfo {

    private final String id;

    public AppInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
