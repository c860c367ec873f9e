// Stand-in of the Kingdee Cosmic platform: object-relational helpers over the stand-in's store.
package kd.bos.orm;


import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.IDataEntityType;
import standin.H2DataSet;
import standin.Store;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(IDataEntityType type) {
        return Store.nextId();
    }

    public void setPrimaryKey(DynamicObject obj) {
        if (Store.isEmptyPk(obj.get("id"))) {
            obj.set("id", Store.nextId());
        }
    }

    public DynamicObject newDynamicObject(String entityName) {
        return Store.newObject(entityName);
    }

    /** The rows of a DataSet as plain objects keyed by the DataSet's field names. */
    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        DynamicObjectType type = new DynamicObjectType("plain");
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        // Only an H2DataSet works here; any other DataSet fails the cast with a
        // ClassCastException, whereas the platform's ORM takes any DataSet.
        java.util.List<String> columns = ((H2DataSet) dataSet).columns();
        for (Row row : dataSet) {
            DynamicObject obj = new DynamicObject(type);
            for (String column : columns) {
                obj.set(column, row.get(column));
            }
            rows.add(obj);
        }
        return rows;
    }
}
