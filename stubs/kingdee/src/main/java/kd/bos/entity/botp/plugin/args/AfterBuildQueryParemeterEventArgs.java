// Stand-in of the Kingdee Cosmic platform: after a push builds its source query; plug-ins add source fields.
package kd.bos.entity.botp.plugin.args;

import java.util.ArrayList;
import java.util.List;

public class AfterBuildQueryParemeterEventArgs {

    private final List<String> srcFields = new ArrayList<>();

    public void addSrcField(String fieldKey) {
        if (!srcFields.contains(fieldKey)) {
            srcFields.add(fieldKey);
        }
    }

    public List<String> getSrcFields() {
        return srcFields;
    }
}
