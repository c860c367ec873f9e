// Stand-in of the Kingdee Cosmic platform: the list control of a report: its rows and the selected ones.
package kd.bos.report;

import kd.bos.form.control.EntryGrid;

public class ReportList extends EntryGrid {

    private final ReportListModel reportModel = new ReportListModel();

    public ReportListModel getReportModel() {
        return reportModel;
    }

    public GridState getEntryState() {
        return new GridState(getSelectRows());
    }

    public void selectRows(int[] rows, int focusRow) {
        selectRows(rows);
    }

    /** The state of the list's rows: the selected row indexes. */
    public static class GridState {

        private final int[] selectedRows;

        GridState(int[] selectedRows) {
            this.selectedRows = selectedRows;
        }

        public int[] getSelectedRows() {
            return selectedRows.clone();
        }
    }
}
