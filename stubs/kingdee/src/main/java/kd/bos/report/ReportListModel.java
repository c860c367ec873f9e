// Stand-in of the Kingdee Cosmic platform: the rows a report list shows (row indexes start at 1).
package kd.bos.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ReportListModel {

    private List<DynamicObject> rows = new ArrayList<>();

    /** The host's side: the rows of the report's query. */
    public void setRows(List<DynamicObject> rows) {
        this.rows = rows;
    }

    public int getRowCount() {
        return rows.size();
    }

    public DynamicObject getRowData(int rowIndex) {
        return rowIndex >= 1 && rowIndex <= rows.size() ? rows.get(rowIndex - 1) : null;
    }
}
