// Stand-in of the Kingdee Cosmic platform: deletes from the stand-in's store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import standin.Query;
import standin.Store;

public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        int count = 0;
        for (DynamicObject obj : Query.find(entityName, filters, null)) {
            count += Store.delete(entityName, obj.getPkValue()) ? 1 : 0;
        }
        return count;
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        for (Object pk : pks) {
            Store.delete(type.getName(), pk);
        }
    }
}
