// Stand-in of the Kingdee Cosmic platform: the type of an entry's rows.
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType(String name) {
        super(name);
    }

    public kd.bos.dataentity.metadata.IDataEntityProperty getSeqProperty() {
        return registerProperty("seq");
    }
}
