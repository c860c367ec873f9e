// Stand-in of the Kingdee Cosmic platform (host side): opens a form, bill, mobile bill or list on an entity with its plug-ins, as the form's metadata declares it.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.mvc.list.ListView;

public final class Forms {

    private final String entityId;
    private Class<? extends FormView> viewType;
    private FormShowParameter parameter;
    private FormView parent;
    private final List<Class<? extends AbstractFormPlugin>> pluginTypes = new ArrayList<>();
    private final Map<String, Class<? extends Control>> controls = new LinkedHashMap<>();
    private final List<String[]> entries = new ArrayList<>();
    private final Map<String, String> refs = new LinkedHashMap<>();
    private final List<FilterColumn> filterColumns = new ArrayList<>();
    private kd.bos.orm.query.QFilter dataPerm;
    private final List<String[]> combos = new ArrayList<>();

    private Forms(String entityId, Class<? extends FormView> viewType, FormShowParameter parameter) {
        this.entityId = entityId;
        this.viewType = viewType;
        this.parameter = parameter;
        parameter.setFormId(entityId);
    }

    public static Forms form(String formId) {
        return new Forms(formId, FormView.class, new FormShowParameter());
    }

    public static Forms bill(String entity) {
        return new Forms(entity, FormView.class, new BillShowParameter());
    }

    public static Forms mobileBill(String entity) {
        return new Forms(entity, MobileBillView.class, new MobileBillShowParameter());
    }

    public static Forms list(String entity) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entity);
        return new Forms(entity, ListView.class, p);
    }

    /** Another view class (e.g. a report's view). */
    public Forms view(Class<? extends FormView> type) {
        viewType = type;
        return this;
    }

    @SafeVarargs
    public final Forms plugin(Class<? extends AbstractFormPlugin>... types) {
        pluginTypes.addAll(Arrays.asList(types));
        return this;
    }

    /** The type of a control, as the form's metadata declares it. */
    public Forms control(String key, Class<? extends Control> type) {
        controls.put(key, type);
        return this;
    }

    /** An entry on the header and its fields. */
    public Forms entry(String entryKey, String... fields) {
        return subEntry(null, entryKey, fields);
    }

    /** A sub-entry of an entry and its fields. */
    public Forms subEntry(String parentEntry, String entryKey, String... fields) {
        String[] decl = new String[fields.length + 2];
        decl[0] = parentEntry;
        decl[1] = entryKey;
        System.arraycopy(fields, 0, decl, 2, fields.length);
        entries.add(decl);
        return this;
    }

    /** A combo field and its items: value, name, value, name... */
    public Forms combo(String field, String... valueNames) {
        String[] decl = new String[valueNames.length + 1];
        decl[0] = field;
        System.arraycopy(valueNames, 0, decl, 1, valueNames.length);
        combos.add(decl);
        return this;
    }

    /** A base-data field and its entity: setValue with an id loads the record from the store. */
    public Forms ref(String field, String baseEntity) {
        refs.put(field, baseEntity);
        return this;
    }

    /** A custom parameter of the show parameter the form opens with. */
    public Forms param(String key, Object value) {
        parameter.setCustomParam(key, value);
        return this;
    }

    /** Opens with this show parameter (e.g. one the parent view showed). */
    public Forms with(FormShowParameter showParameter) {
        parameter = showParameter;
        return this;
    }

    public Forms parent(FormView parentView) {
        parent = parentView;
        return this;
    }

    /** The data-permission filter the host puts on a list for the current user (e.g. by org). */
    public Forms dataPerm(kd.bos.orm.query.QFilter filter) {
        dataPerm = filter;
        return this;
    }

    /** A common filter column of a list's filter panel. */
    public Forms filterColumn(String fieldName, String defaultValue) {
        filterColumns.add(new FilterColumn(fieldName, defaultValue));
        return this;
    }

    /** Opens the form on the bill (null or unsaved: a new bill, afterCreateNewData; else afterLoadData). */
    @SuppressWarnings("unchecked")
    public <V extends FormView> V open(DynamicObject bill) {
        try {
            FormView view = viewType.getDeclaredConstructor().newInstance();
            List<AbstractFormPlugin> plugins = new ArrayList<>();
            for (Class<? extends AbstractFormPlugin> type : pluginTypes) {
                plugins.add(type.getDeclaredConstructor().newInstance());
            }
            if (parameter instanceof BillShowParameter && bill != null) {
                ((BillShowParameter) parameter).setPkId(bill.getPkValue());
            }
            view.init(entityId, parameter, parent, plugins);
            for (String[] e : entries) {
                view.model().declareEntry(e[0], e[1], Arrays.copyOfRange(e, 2, e.length));
            }
            view.model().refTypes.putAll(refs);
            for (String[] c : combos) {
                view.model().declareCombo(c[0], Arrays.copyOfRange(c, 1, c.length));
            }
            view.controlTypes.putAll(controls);
            view.filterColumns.addAll(filterColumns);
            view.dataPerm = dataPerm;
            view.open(bill);
            return (V) view;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
