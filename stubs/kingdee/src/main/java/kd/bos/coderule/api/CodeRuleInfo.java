// Stand-in of the Kingdee Cosmic platform: the coding rule of an entity.
package kd.bos.coderule.api;

public class CodeRuleInfo {

    private final String bizObjectId;

    public CodeRuleInfo(String bizObjectId) {
        this.bizObjectId = bizObjectId;
    }

    public String getBizObjectId() {
        return bizObjectId;
    }
}
