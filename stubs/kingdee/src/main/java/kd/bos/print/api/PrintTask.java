// Stand-in of the Kingdee Cosmic platform: one print task: a template and the bills to print with it.
package kd.bos.print.api;

import java.util.List;

public class PrintTask {

    private String tplId;
    private List<Object> pkIds;

    public String getTplId() {
        return tplId;
    }

    public void setTplId(String tplId) {
        this.tplId = tplId;
    }

    public List<Object> getPkIds() {
        return pkIds;
    }

    public void setPkIds(List<Object> pkIds) {
        this.pkIds = pkIds;
    }
}
