// Stand-in of the Kingdee Cosmic platform: base of the data entities.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
