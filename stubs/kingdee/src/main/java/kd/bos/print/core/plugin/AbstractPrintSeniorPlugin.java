// Stand-in of the Kingdee Cosmic platform: base of print plug-ins.
package kd.bos.print.core.plugin;

import kd.bos.print.core.plugin.event.DataVisitorEvent;

public abstract class AbstractPrintSeniorPlugin {

    /** Before the data visitor that reads the bills for printing is made. */
    public void beforeInitDataVisitor(DataVisitorEvent event) {
    }
}
