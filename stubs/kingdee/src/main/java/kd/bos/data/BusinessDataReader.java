// Stand-in of the Kingdee Cosmic platform: fills the referenced objects of data entities from the store.
package kd.bos.data;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import standin.Store;

public class BusinessDataReader {

    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
        for (Object obj : dataEntities) {
            fill((DynamicObject) obj);
        }
    }

    private static void fill(DynamicObject obj) {
        for (String name : new ArrayList<>(obj.keys())) {
            Object value = obj.get(name);
            if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                DynamicObject saved = Store.load(ref.getDataEntityType().getName(), ref.getPkValue());
                if (saved != null) {
                    obj.set(name, saved);
                }
            } else if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    fill(row);
                }
            }
        }
    }
}
