// Stand-in of the Kingdee Cosmic platform: the type of a bill or base-data record.
package kd.bos.entity;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }

    private String appId;

    /** The app the entity belongs to: set, or the name before its last "_". */
    public String getAppId() {
        String name = getName();
        return appId != null ? appId : name.contains("_") ? name.substring(0, name.lastIndexOf('_')) : name;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /** The entity itself and its entries, by name. */
    public java.util.Map<String, EntityType> getAllEntities() {
        java.util.Map<String, EntityType> all = new java.util.LinkedHashMap<>();
        all.put(getName(), this);
        all.putAll(getEntries());
        return all;
    }

    /** The fields by name: the header properties seen so far. */
    public java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> getAllFields() {
        java.util.Map<String, kd.bos.dataentity.metadata.IDataEntityProperty> fields = new java.util.LinkedHashMap<>();
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : getProperties()) {
            fields.put(p.getName(), p);
        }
        return fields;
    }
}
