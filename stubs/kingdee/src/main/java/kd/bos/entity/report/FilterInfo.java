// Stand-in of the Kingdee Cosmic platform: the values of a report's filter items, by item key.
package kd.bos.entity.report;

import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import standin.Values;

public class FilterInfo {

    private final Map<String, Object> items = new LinkedHashMap<>();

    public void addFilterItem(String propName, Object value) {
        items.put(propName, value);
    }

    public String getString(String propName) {
        return Values.toStr(items.get(propName));
    }

    public Date getDate(String propName) {
        return Values.toDate(items.get(propName));
    }

    public DynamicObject getDynamicObject(String propName) {
        Object value = items.get(propName);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    /** A multi-select item's values; null when the item has none. */
    @SuppressWarnings("unchecked")
    public DynamicObjectCollection getDynamicObjectCollection(String propName) {
        Object value = items.get(propName);
        if (value instanceof DynamicObjectCollection || value == null) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection();
        rows.addAll((Collection<DynamicObject>) value);
        return rows;
    }
}
