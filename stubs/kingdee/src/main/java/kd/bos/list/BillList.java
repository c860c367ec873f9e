// Stand-in of the Kingdee Cosmic platform: the list control of a list: selected rows, focused row, hyperlinks.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickListener;

public class BillList extends Control {

    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private ListSelectedRow currentRow;

    /** The rows selected: the list view's selection when this is its list, else this control's own. */
    public ListSelectedRowCollection getSelectedRows() {
        return getView() instanceof IListView ? ((IListView) getView()).getSelectedRows() : selectedRows;
    }

    /** The host's side: the user's selection on a list placed in another form. */
    public void setSelectedRows(ListSelectedRowCollection rows) {
        selectedRows = rows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        if (currentRow != null) {
            return currentRow;
        }
        ListSelectedRowCollection rows = getSelectedRows();
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The host's side: the row the user focused (clicked). */
    public void setCurrentSelectedRowInfo(ListSelectedRow row) {
        currentRow = row;
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        addListener(listener);
    }
}
