// Stand-in of the Kingdee Cosmic platform: an uploaded file to bind to a bill's attachment panel.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.LocaleString;

public class AttDto {

    private String path;
    private String attKey;
    private LocaleString description;
    private long size;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getAttKey() {
        return attKey;
    }

    public void setAttKey(String attKey) {
        this.attKey = attKey;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
