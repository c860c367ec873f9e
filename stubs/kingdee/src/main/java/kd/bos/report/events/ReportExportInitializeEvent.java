// Stand-in of the Kingdee Cosmic platform: the start of a report's export; plug-ins set its merge rules.
package kd.bos.report.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

public class ReportExportInitializeEvent extends EventObject {

    private List<MergeColumnRule> mergeColumnRules = new ArrayList<>();

    public ReportExportInitializeEvent(Object source) {
        super(source);
    }

    public List<MergeColumnRule> getMergeColumnRules() {
        return mergeColumnRules;
    }

    public void setMergeColumnRules(List<MergeColumnRule> mergeColumnRules) {
        this.mergeColumnRules = mergeColumnRules;
    }
}
