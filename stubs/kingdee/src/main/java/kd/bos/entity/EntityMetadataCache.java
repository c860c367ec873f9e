// Stand-in of the Kingdee Cosmic platform: entity types by name (the store's types) and their tables.
package kd.bos.entity;

import kd.bos.entity.botp.runtime.TableDefine;
import standin.Converts;
import standin.Store;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return Store.type(entityName);
    }

    /** The table of the entity's entry (its header when entryKey is the entity's own name or null). */
    public static TableDefine loadTableDefine(String entityName, String entryKey) {
        return new TableDefine(Converts.tableId(entityName, entityName.equals(entryKey) ? null : entryKey));
    }
}
