// Stand-in of the Kingdee Cosmic platform: the grid of an entry: selected rows and hyperlink listeners.
package kd.bos.form.control;

import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {

    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows;
    }

    public void selectRows(int[] rows) {
        selectRows = rows.clone();
    }

    public void selectRows(int row) {
        selectRows = new int[]{row};
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        addListener(listener);
    }
}
