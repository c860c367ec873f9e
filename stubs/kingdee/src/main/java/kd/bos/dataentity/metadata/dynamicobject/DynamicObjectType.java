// Stand-in of the Kingdee Cosmic platform: the type of a DynamicObject: a name and the properties seen on it.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    private String name;
    private final Map<String, DynamicProperty> properties = new LinkedHashMap<>();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Registers a property name the first time a value is set under it. */
    public DynamicProperty registerProperty(String propertyName) {
        return properties.computeIfAbsent(propertyName, n -> new DynamicProperty(n, this));
    }

    /** Host side: a property of a particular kind (e.g. a combo field), as the form's metadata declares it. */
    public void addProperty(DynamicProperty property) {
        properties.put(property.getName(), property);
    }

    public DataEntityPropertyCollection getProperties() {
        return new DataEntityPropertyCollection(properties.values());
    }

    public IDataEntityProperty getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    public IDataEntityProperty findProperty(String propertyName) {
        return properties.get(propertyName);
    }

    @Override
    public String toString() {
        return name;
    }
}
