// Stand-in of the Kingdee Cosmic platform (host side): the model of an open form: one bill, its entries, focused rows; changes raise the plug-ins' events.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormModel implements IDataModel {

    private final String entityName;
    private final FormView view;
    private DynamicObject bill;
    /** Entry name to its parent entry (null: on the header), as declared or seen in the bill. */
    private final Map<String, String> entries = new LinkedHashMap<>();
    /** Reference fields to their base-data entity, as declared. */
    final Map<String, String> refTypes = new HashMap<>();
    private final Map<String, Integer> focus = new HashMap<>();

    FormModel(String entityName, FormView view) {
        this.entityName = entityName;
        this.view = view;
    }

    void setBill(DynamicObject bill) {
        this.bill = bill;
        focus.clear();
    }

    /** Declares an entry (parent null: on the header) and its fields, as the form's metadata would. */
    void declareEntry(String parent, String entry, String... fields) {
        entries.put(entry, parent);
        for (String f : fields) {
            entryType(entry).registerProperty(f);
        }
    }

    /** Declares a combo field and its items (value, name, value, name...), as the form's metadata would. */
    void declareCombo(String field, String... valueNames) {
        DynamicObjectType parent = (DynamicObjectType) propertyOf(field).getParent();
        kd.bos.entity.property.ComboProp combo = new kd.bos.entity.property.ComboProp(field, parent);
        for (int i = 0; i + 1 < valueNames.length; i += 2) {
            combo.addItem(valueNames[i], valueNames[i + 1]);
        }
        parent.addProperty(combo);
    }

    private void scan(DynamicObject obj, String parent) {
        for (String k : new ArrayList<>(obj.keys())) {
            Object v = obj.get(k);
            if (v instanceof DynamicObjectCollection && !refTypes.containsKey(k)) {
                entries.putIfAbsent(k, parent);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    scan(row, k);
                }
            }
        }
    }

    private DynamicObjectType entryType(String entry) {
        String parent = entries.get(entry);
        return Store.entryType(parent == null ? Store.type(entityName) : entryType(parent), entry);
    }

    boolean isEntry(String key) {
        scan(bill, null);
        return entries.containsKey(key);
    }

    /** The entry holding a field, or null for a header field. */
    String entryOf(String field) {
        scan(bill, null);
        return entries.containsKey(field) || bill.getDataEntityType().getProperty(field) != null ? null : holder(field);
    }

    private String holder(String field) {
        scan(bill, null);
        for (String entry : entries.keySet()) {
            if (entryType(entry).getProperty(field) != null) {
                return entry;
            }
        }
        for (String entry : entries.keySet()) {
            if (entries.get(entry) == null && rows(entry, -1).stream().anyMatch(r -> r.containsProperty(field))) {
                return entry;
            }
        }
        return null;
    }

    /** The entry of a field read or written on a row: the one holding it, else the only entry. */
    private String rowEntryOf(String field) {
        String entry = holder(field);
        if (entry == null && bill.getDataEntityType().getProperty(field) == null && entries.size() == 1) {
            entry = entries.keySet().iterator().next();
        }
        if (entry == null) {
            throw new IllegalStateException("No entry holds field " + field + ": declare it with Forms.entry");
        }
        return entry;
    }

    /** The rows of an entry; a sub-entry's rows under the given (or focused) parent row. */
    DynamicObjectCollection rows(String entry, int parentRow) {
        scan(bill, null);
        String parent = entries.get(entry);
        if (parent == null) {
            return bill.getDynamicObjectCollection(entry);
        }
        int p = parentRow < 0 ? getEntryCurrentRowIndex(parent) : parentRow;
        return rows(parent, -1).get(p).getDynamicObjectCollection(entry);
    }

    private IDataEntityProperty entryProp(String entry) {
        String parent = entries.get(entry);
        return (parent == null ? Store.type(entityName) : entryType(parent)).registerProperty(entry);
    }

    /** The property of a field, registered where it lives when not yet seen. */
    IDataEntityProperty propertyOf(String key) {
        IDataEntityProperty prop = getProperty(key);
        return prop != null ? prop : bill.getDataEntityType().registerProperty(key);
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        if (entry == null) {
            return isEntry(key) ? rows(key, -1) : bill.get(key);
        }
        int row = getEntryCurrentRowIndex(entry);
        return row < 0 ? null : getValue(key, row, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        return getValue(key, row, -1);
    }

    @Override
    public Object getValue(String key, int row, int parentRow) {
        String entry = holder(key);
        if (entry == null) {
            return bill.get(key);
        }
        DynamicObjectCollection rows = rows(entry, parentRow);
        return row >= 0 && row < rows.size() ? rows.get(row).get(key) : null;
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        if (entry == null) {
            change(bill, key, value, 0, -1);
        } else {
            setValue(key, value, getEntryCurrentRowIndex(entry), -1);
        }
    }

    @Override
    public void setValue(String key, Object value, int row) {
        setValue(key, value, row, -1);
    }

    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        String entry = rowEntryOf(key);
        change(rows(entry, parentRow).get(row), key, value, row, parentRow);
    }

    /** Writes a value (ids of reference fields loaded from the store) and raises propertyChanged when it changed. */
    private void change(DynamicObject target, String key, Object value, int row, int parentRow) {
        Object old = target.get(key);
        Object converted = convert(key, old, value);
        target.set(key, converted);
        if (!Values.same(old, converted)) {
            PropertyChangedArgs args = new PropertyChangedArgs(propertyOf(key),
                    new ChangeData[]{new ChangeData(target, row, parentRow, old, converted)});
            for (AbstractFormPlugin p : view.plugins()) {
                p.propertyChanged(args);
            }
        }
    }

    private Object convert(String key, Object old, Object value) {
        if (value instanceof DynamicObject || value instanceof DynamicObjectCollection) {
            return value;
        }
        String ref = refTypes.get(key);
        if (ref == null && old instanceof DynamicObject) {
            ref = ((DynamicObject) old).getDataEntityType().getName();
        }
        if (ref != null) {
            return Values.isNull(value) || Values.same(value, 0L) ? null : Store.load(ref, value);
        }
        if (old instanceof java.math.BigDecimal && value != null) {
            return Values.toDecimal(value);
        }
        return value;
    }

    @Override
    public DynamicObject getDataEntity() {
        return bill;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return bill;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return Store.type(entityName);
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        IDataEntityProperty prop = bill.getDataEntityType().getProperty(key);
        if (prop == null) {
            String entry = holder(key);
            prop = entry == null ? null : entryType(entry).getProperty(key);
        }
        return prop == null || prop instanceof BasedataProp || !refTypes.containsKey(key) ? prop : basedata(prop);
    }

    /** A declared base-data field's property as a BasedataProp, as the form's metadata has it. */
    private static IDataEntityProperty basedata(IDataEntityProperty prop) {
        DynamicObjectType parent = (DynamicObjectType) prop.getParent();
        BasedataProp basedata = new BasedataProp(prop.getName(), parent);
        parent.addProperty(basedata);
        return basedata;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return rows(entryKey, -1);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return rows(entryKey, -1).size();
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        int size = rows(entryKey, -1).size();
        Integer row = focus.get(entryKey);
        return row != null && row < size ? row : (size > 0 ? 0 : -1);
    }

    void setEntryCurrentRowIndex(String entryKey, int row) {
        focus.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return batchCreateNewEntryRow(entryKey, 1)[0];
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        int[] indexes = new int[rowCount];
        RowDataEntity[] added = new RowDataEntity[rowCount];
        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = rows.addNew();
            indexes[i] = rows.size() - 1;
            added[i] = new RowDataEntity(indexes[i], row);
        }
        AfterAddRowEventArgs args = new AfterAddRowEventArgs(entryProp(entryKey), added);
        for (AbstractFormPlugin p : view.plugins()) {
            p.afterAddRow(args);
        }
        return indexes;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[]{row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexes) {
        BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(entryProp(entryKey), rowIndexes);
        for (AbstractFormPlugin p : view.plugins()) {
            p.beforeDeleteRow(before);
        }
        if (before.isCancel()) {
            return;
        }
        DynamicObjectCollection rows = rows(entryKey, -1);
        List<DynamicObject> removed = new ArrayList<>();
        for (int i : rowIndexes) {
            if (i >= 0 && i < rows.size()) {
                removed.add(rows.get(i));
            }
        }
        rows.removeIf(r -> removed.stream().anyMatch(x -> x == r));
        renumber(rows);
        AfterDeleteRowEventArgs after = new AfterDeleteRowEventArgs(entryProp(entryKey), rowIndexes);
        for (AbstractFormPlugin p : view.plugins()) {
            p.afterDeleteRow(after);
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        BeforeDeleteEntryEventArgs before = new BeforeDeleteEntryEventArgs(entryProp(entryKey));
        for (AbstractFormPlugin p : view.plugins()) {
            p.beforeDeleteEntry(before);
        }
        if (!before.isCancel()) {
            rows(entryKey, -1).clear();
        }
    }

    @Override
    public void moveEntryRowDown(String entryKey, int row) {
        DynamicObjectCollection rows = rows(entryKey, -1);
        if (row >= 0 && row + 1 < rows.size()) {
            rows.add(row + 1, rows.remove(row));
            renumber(rows);
        }
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    @Override
    public void updateCache() {
    }

    @Override
    public void updateEntryCache(DynamicObjectCollection rows) {
    }

    /**
     * The flag is dropped here and nothing reads it back; the platform's model records it, so that
     * after setDataChanged(false) closing the form does not ask to save.
     */
    @Override
    public void setDataChanged(boolean changed) {
    }
}
