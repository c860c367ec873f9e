// Stand-in of the Kingdee Cosmic platform (host side): the view of a report form (Forms.form(id).view(ReportView.class)): its query, search, list and export.
package standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.report.IReportView;
import kd.bos.report.ReportList;
import kd.bos.report.events.MergeColumnRule;
import kd.bos.report.events.ReportExportInitializeEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportView extends FormView implements IReportView {

    private final ReportQueryParam queryParam = new ReportQueryParam();
    private Class<? extends AbstractReportListDataPlugin> dataPlugin;

    public ReportView() {
        controlTypes.put("reportlistap", ReportList.class);
    }

    @Override
    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    /** The user sets a filter item. */
    public ReportView filter(String key, Object value) {
        queryParam.getFilter().addFilterItem(key, value);
        return this;
    }

    private List<AbstractReportFormPlugin> reportPlugins() {
        List<AbstractReportFormPlugin> found = new ArrayList<>();
        for (AbstractFormPlugin p : plugins()) {
            if (p instanceof AbstractReportFormPlugin) {
                found.add((AbstractReportFormPlugin) p);
            }
        }
        return found;
    }

    /**
     * The user searches: verifyQuery on the plug-ins (false stops it), then the report's data plug-in's
     * query (standin.Reports) and its rows into the list "reportlistap". Returns whether the query ran.
     */
    public boolean search(Class<? extends AbstractReportListDataPlugin> dataPluginClass) {
        dataPlugin = dataPluginClass;
        for (AbstractReportFormPlugin p : reportPlugins()) {
            if (!p.verifyQuery(queryParam)) {
                return false;
            }
        }
        DataSet data = Reports.query(dataPluginClass, queryParam);
        ReportList list = getControl("reportlistap");
        list.getReportModel().setRows(data == null ? new ArrayList<>() : Reports.rows(data));
        return true;
    }

    /** "refresh" runs the last search again. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        if ("refresh".equals(operateKey) && dataPlugin != null) {
            search(dataPlugin);
            return new OperationResult();
        }
        return super.invokeOperation(operateKey, option);
    }

    /** A hyperlink cell of the report list clicked (rows start at 1): its listeners hear hyperLinkClick with the row's data. */
    @Override
    public void hyperlink(String field, int row) {
        ReportList list = getControl("reportlistap");
        HyperLinkClickEvent e = new HyperLinkClickEvent(list, field, row, list.getReportModel().getRowData(row));
        for (HyperLinkClickListener l : list.listeners(HyperLinkClickListener.class)) {
            l.hyperLinkClick(e);
        }
    }

    /** The columns the list merges (setMergeColums on the plug-ins). */
    public List<String> mergeColumns() {
        List<String> columns = new ArrayList<>();
        for (AbstractReportFormPlugin p : reportPlugins()) {
            p.setMergeColums(columns);
        }
        return columns;
    }

    /** The user exports: exportInitialize on the plug-ins; returns the merge rules they set. */
    public List<MergeColumnRule> export() {
        ReportExportInitializeEvent event = new ReportExportInitializeEvent(this);
        for (AbstractReportFormPlugin p : reportPlugins()) {
            p.exportInitialize(event);
        }
        return event.getMergeColumnRules();
    }
}
