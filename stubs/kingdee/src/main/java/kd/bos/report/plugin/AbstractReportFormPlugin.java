// Stand-in of the Kingdee Cosmic platform: base of a report form's plug-ins: a form plug-in with the report's events.
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.IReportView;
import kd.bos.report.events.ReportExportInitializeEvent;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {

    @Override
    public IReportView getView() {
        return (IReportView) super.getView();
    }

    /** Before the query runs; false stops it. */
    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    /** The columns whose equal neighbouring cells the list merges. */
    public void setMergeColums(List<String> columns) {
    }

    public void exportInitialize(ReportExportInitializeEvent event) {
    }
}
