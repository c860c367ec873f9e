// Stand-in of the Kingdee Cosmic platform: a list is about to query: its filters, which plug-ins change.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent {

    private final List<QFilter> qFilters;
    private final List<QFilter> mergeQFilters;
    private final List<QFilter> customQFilters = new ArrayList<>();
    private QFilter specialDataPermQFilter;

    /** The list's filters, and the ones merged in from its filter panel. */
    public SetFilterEvent(List<QFilter> qFilters, List<QFilter> mergeQFilters) {
        this.qFilters = qFilters;
        this.mergeQFilters = mergeQFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public List<QFilter> getMergeQFilters() {
        return mergeQFilters;
    }

    /** The main organisation's filter: none in the stand-in. */
    public QFilter getMainOrgQFilter() {
        return null;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public QFilter getSpecialDataPermQFilter() {
        return specialDataPermQFilter;
    }

    public void setSpecialDataPermQFilter(QFilter filter) {
        specialDataPermQFilter = filter;
    }
}
