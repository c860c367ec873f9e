// Stand-in of the Kingdee Cosmic platform: the type of a bill or base-data record.
package kd.bos.entity;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }
}
