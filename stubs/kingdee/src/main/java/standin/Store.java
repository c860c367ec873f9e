// Stand-in of the Kingdee Cosmic platform (host side): the one in-memory store of saved objects by entity name.
package standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;

public final class Store {

    private static final Map<String, Map<Object, DynamicObject>> DATA = new LinkedHashMap<>();
    private static final Map<String, DynamicObjectType> TYPES = new LinkedHashMap<>();
    private static final AtomicLong SEQUENCE = new AtomicLong(100000L);

    private Store() {
    }

    /** Empties the store and forgets the properties seen on each type (a test's or run's start). */
    public static synchronized void clear() {
        DATA.clear();
        TYPES.clear();
    }

    public static long nextId() {
        return SEQUENCE.incrementAndGet();
    }

    public static synchronized MainEntityType type(String entityName) {
        return (MainEntityType) TYPES.computeIfAbsent(entityName, BillEntityType::new);
    }

    public static synchronized DynamicObjectType entryType(DynamicObjectType parent, String entryName) {
        String key = (parent == null ? "" : parent.getName()) + "#" + entryName;
        return TYPES.computeIfAbsent(key, k -> {
            EntryType entry = new EntryType(entryName);
            if (parent instanceof kd.bos.entity.EntityType) {
                entry.setParent((kd.bos.entity.EntityType) parent);
            }
            return entry;
        });
    }

    public static DynamicObject newObject(String entityName) {
        return new DynamicObject(type(entityName));
    }

    /** Puts a new record: pairs of property name and value; the id is given unless set. */
    public static DynamicObject add(String entityName, Object... nameValues) {
        return save(set(newObject(entityName), nameValues));
    }

    /** Adds a row to an object's entry: pairs of property name and value. */
    public static DynamicObject row(DynamicObject owner, String entry, Object... nameValues) {
        return set(owner.getDynamicObjectCollection(entry).addNew(), nameValues);
    }

    private static DynamicObject set(DynamicObject obj, Object... nameValues) {
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            obj.set((String) nameValues[i], nameValues[i + 1]);
        }
        return obj;
    }

    static Object key(Object pk) {
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d+")) {
            return Long.valueOf((String) pk);
        }
        return pk;
    }

    public static boolean isEmptyPk(Object pk) {
        return pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0L);
    }

    /** Saves the object: gives ids to it and its entry rows, and keeps a copy. */
    public static synchronized DynamicObject save(DynamicObject obj) {
        giveIds(obj);
        String name = obj.getDataEntityType().getName();
        DATA.computeIfAbsent(name, k -> new LinkedHashMap<>()).put(key(obj.getPkValue()), copy(obj));
        return obj;
    }

    private static void giveIds(DynamicObject obj) {
        obj.getDataEntityState().setFromDatabase(true);
        if (isEmptyPk(obj.get("id"))) {
            obj.set("id", nextId());
        }
        for (String name : new ArrayList<>(obj.keys())) {
            Object value = obj.get(name);
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    giveIds(row);
                }
            }
        }
    }

    public static synchronized boolean delete(String entityName, Object pk) {
        Map<Object, DynamicObject> rows = DATA.get(entityName);
        return rows != null && rows.remove(key(pk)) != null;
    }

    /** The saved objects themselves (not copies), in the order they were first saved. */
    public static synchronized List<DynamicObject> stored(String entityName) {
        Map<Object, DynamicObject> rows = DATA.get(entityName);
        return rows == null ? new ArrayList<>() : new ArrayList<>(rows.values());
    }

    public static synchronized DynamicObject stored(String entityName, Object pk) {
        Map<Object, DynamicObject> rows = DATA.get(entityName);
        return rows == null || pk == null ? null : rows.get(key(pk));
    }

    /** A loaded copy of a saved object, its references read again from the store. */
    public static DynamicObject load(String entityName, Object pk) {
        DynamicObject obj = stored(entityName, pk);
        return obj == null ? null : loaded(obj, 2);
    }

    static DynamicObject loaded(DynamicObject obj, int depth) {
        DynamicObject copy = copy(obj);
        if (depth > 0) {
            refresh(copy, depth);
        }
        return copy;
    }

    private static void refresh(DynamicObject obj, int depth) {
        for (String name : new ArrayList<>(obj.keys())) {
            Object value = obj.get(name);
            if (value instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) value;
                DynamicObject saved = stored(ref.getDataEntityType().getName(), ref.getPkValue());
                if (saved != null && saved != obj) {
                    obj.set(name, loaded(saved, depth - 1));
                }
            } else if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    refresh(row, depth);
                }
            }
        }
    }

    /** The saved version of a referenced object, or the object itself when it was never saved. */
    public static DynamicObject current(DynamicObject ref) {
        DynamicObject saved = stored(ref.getDataEntityType().getName(), ref.getPkValue());
        return saved == null ? ref : saved;
    }

    /** A copy holding copies of its entry rows and the same referenced objects. */
    public static DynamicObject copy(DynamicObject obj) {
        DynamicObject copy = new DynamicObject(obj.getDataEntityType());
        copy.getDataEntityState().setFromDatabase(obj.getDataEntityState().getFromDatabase());
        for (String name : obj.keys()) {
            Object value = obj.get(name);
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = (DynamicObjectCollection) value;
                DynamicObjectCollection copied = new DynamicObjectCollection(rows.getDynamicObjectType(), copy);
                for (DynamicObject row : rows) {
                    DynamicObject rowCopy = copy(row);
                    rowCopy.setParent(copy);
                    copied.add(rowCopy);
                }
                value = copied;
            }
            copy.set(name, value);
        }
        return copy;
    }

    public static synchronized Collection<String> entityNames() {
        return new ArrayList<>(DATA.keySet());
    }
}
