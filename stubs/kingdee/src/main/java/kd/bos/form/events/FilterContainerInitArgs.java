// Stand-in of the Kingdee Cosmic platform: the argument of filterContainerInit.
package kd.bos.form.events;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs {

    private final FilterContainerInitEvent filterContainerInitEvent;

    public FilterContainerInitArgs(FilterContainerInitEvent filterContainerInitEvent) {
        this.filterContainerInitEvent = filterContainerInitEvent;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() {
        return filterContainerInitEvent;
    }

    public FilterColumn getFilterColumn(String fieldName) {
        for (FilterColumn column : filterContainerInitEvent.getCommonFilterColumns()) {
            if (fieldName.equals(column.getFieldName())) {
                return column;
            }
        }
        return null;
    }
}
