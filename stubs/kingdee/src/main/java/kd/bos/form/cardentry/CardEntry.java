// Stand-in of the Kingdee Cosmic platform: a mobile card entry: visibility and enabling of fields per row.
package kd.bos.form.cardentry;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {

    private final Map<String, Boolean> childVisible = new HashMap<>();

    public void setChildVisible(boolean visible, int row, String... keys) {
        for (String k : keys) {
            childVisible.put(k + "#" + row, visible);
        }
    }

    public boolean isChildVisible(String key, int row) {
        return childVisible.getOrDefault(key + "#" + row, true);
    }

    public void setChildEnable(boolean enable, int row, String... keys) {
        getView().setEnable(enable, row, keys);
    }
}
