// Stand-in of the Kingdee Cosmic platform: entity types by name (the store's types).
package kd.bos.servicehelper;

import kd.bos.entity.MainEntityType;
import standin.Store;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityName) {
        return Store.type(entityName);
    }
}
