// Stand-in of the Kingdee Cosmic platform: helpers of the approval page.
package kd.bos.workflow.taskcenter.plugin.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;

public final class ApprovalPluginUtil {

    private ApprovalPluginUtil() {
    }

    /** The person filters that custom-event plug-ins add to the user selection (none in the stand-in). */
    public static List<QFilter> addPersonFiltersCustomEvent(IFormView view, String type) {
        return new ArrayList<>();
    }
}
