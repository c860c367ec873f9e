// Stand-in of the Kingdee Cosmic platform: a combo (drop-down) field with its items (value to name).
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ComboProp extends DynamicProperty {

    private final Map<String, String> items = new LinkedHashMap<>();

    public ComboProp(String name, DynamicObjectType parent) {
        super(name, parent);
    }

    /** Host side: adds an item, as the field's metadata lists it. */
    public void addItem(String value, String name) {
        items.put(value, name);
    }

    /** The name of the item with the value. */
    public String getItemByName(String value) {
        return items.get(value);
    }
}
