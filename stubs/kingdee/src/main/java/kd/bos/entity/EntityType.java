// Stand-in of the Kingdee Cosmic platform: an entity type (main entity or entry).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }

    /** The entity an entry belongs to (null for a main entity). */
    private EntityType parent;

    public EntityType getParent() {
        return parent;
    }

    public void setParent(EntityType parent) {
        this.parent = parent;
        if (parent != null) {
            parent.entries.put(getName(), this);
        }
    }

    private final java.util.Map<String, EntityType> entries = new java.util.LinkedHashMap<>();

    /** The entries seen under this entity, by name. */
    public java.util.Map<String, EntityType> getEntries() {
        return entries;
    }
}
