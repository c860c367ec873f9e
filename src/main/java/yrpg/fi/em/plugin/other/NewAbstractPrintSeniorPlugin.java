/*
 * Print plugin that raises the number of entry rows a print job may load to 20000 before the data
 * visitor is set up.
 */
package yrpg.fi.em.plugin.other;

import kd.bos.print.core.plugin.AbstractPrintSeniorPlugin;
import kd.bos.print.core.plugin.event.DataVisitorEvent;

public class NewAbstractPrintSeniorPlugin extends AbstractPrintSeniorPlugin {
    @Override
    public void beforeInitDataVisitor(DataVisitorEvent event) {
        // 设置最大可打印的分录行数
        event.setMaxEntrySize(20000);
    }

}
