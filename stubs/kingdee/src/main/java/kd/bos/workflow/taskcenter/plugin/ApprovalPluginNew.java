// Stand-in of the Kingdee Cosmic platform: the plug-in of the approval page; extensions override its events.
package kd.bos.workflow.taskcenter.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ApprovalPluginNew extends AbstractFormPlugin {

    protected Log logger = LogFactory.getLog(getClass());

    /** Shows the page's extension buttons of a kind (e.g. imagereview). */
    protected void showExtenBtns(String type) {
        getView().setVisible(true, type);
    }
}
