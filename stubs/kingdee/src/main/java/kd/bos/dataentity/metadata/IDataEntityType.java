// Stand-in of the Kingdee Cosmic platform: an entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {

    String getName();
}
