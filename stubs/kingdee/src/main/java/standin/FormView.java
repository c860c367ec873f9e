// Stand-in of the Kingdee Cosmic platform (host side): the view of an open form: raises the plug-ins' events for a user's actions and records what it shows.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerInitEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BackPressedEvent;
import kd.bos.list.events.EndSelectEvent;
import kd.bos.list.events.ItemSelectEvent;
import kd.bos.list.events.ListSelectedListener;
import kd.bos.list.events.QueryListEvent;
import kd.bos.list.events.SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;

public class FormView implements IFormView {

    private String entityId;
    private FormShowParameter showParameter;
    private FormModel model;
    private FormView parent;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    final Map<String, Class<? extends Control>> controlTypes = new HashMap<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<String> messages = new ArrayList<>();
    private final List<String> tips = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<ConfirmCallBackListener> confirms = new ArrayList<>();
    private final List<String> urls = new ArrayList<>();
    private final List<String> refreshed = new ArrayList<>();
    private final List<List<Object>> clientActions = new ArrayList<>();
    private final Map<String, String> pageCache = new LinkedHashMap<>();
    private ListSelectedRowCollection selection = new ListSelectedRowCollection();
    final List<FilterColumn> filterColumns = new ArrayList<>();
    QFilter dataPerm;
    private SetFilterEvent filter;
    private ListDataProvider dataProvider;
    private Object returnData;
    private boolean closed;

    void init(String entityId, FormShowParameter parameter, FormView parent, List<AbstractFormPlugin> plugs) {
        this.entityId = entityId;
        this.showParameter = parameter;
        this.parent = parent;
        this.model = new FormModel(entityId, this);
        model.setBill(Store.newObject(entityId));
        plugins.addAll(plugs);
        for (AbstractFormPlugin p : plugs) {
            p.setView(this);
        }
    }

    FormModel model() {
        return model;
    }

    /** Opens the form on the bill (null or unsaved: a new bill): the plug-ins' opening events in the platform's order. */
    void open(DynamicObject bill) {
        boolean isNew = bill == null || Values.isNull(bill.getPkValue()) || Values.same(bill.getPkValue(), 0L);
        model.setBill(bill == null ? Store.newObject(entityId) : bill);
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.initialize();
        }
        for (AbstractFormPlugin p : plugins) {
            p.registerListener(e);
        }
        FilterContainerInitArgs init = new FilterContainerInitArgs(new FilterContainerInitEvent(filterColumns));
        for (AbstractListPlugin p : listPlugins()) {
            p.filterContainerInit(init);
        }
        for (AbstractFormPlugin p : plugins) {
            if (isNew) {
                p.afterCreateNewData(e);
            } else {
                p.afterLoadData(e);
            }
        }
        bind();
        if (this instanceof IListView) {
            // the filter panel's conditions merge into one filter: the first its root, the others and-ed to it
            QFilter panel = null;
            for (FilterColumn c : filterColumns) {
                if (c.getDefaultValue() != null) {
                    QFilter f = new QFilter(c.getFieldName(), "=", c.getDefaultValue());
                    panel = panel == null ? f : panel.and(f);
                }
            }
            List<QFilter> merged = new ArrayList<>();
            if (panel != null) {
                merged.add(panel);
            }
            filter = new SetFilterEvent(new ArrayList<>(), merged);
            filter.setSpecialDataPermQFilter(dataPerm);
            BeforeCreateListDataProviderArgs provider = new BeforeCreateListDataProviderArgs();
            for (AbstractListPlugin p : listPlugins()) {
                p.setFilter(filter);
            }
            for (AbstractListPlugin p : listPlugins()) {
                p.beforeCreateListDataProvider(provider);
            }
            dataProvider = provider.getListDataProvider() == null ? new ListDataProvider() : provider.getListDataProvider();
        }
    }

    private void bind() {
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins) {
            p.beforeBindData(e);
        }
        for (AbstractFormPlugin p : plugins) {
            p.afterBindData(e);
        }
    }

    List<AbstractFormPlugin> plugins() {
        return new ArrayList<>(plugins);
    }

    private List<AbstractListPlugin> listPlugins() {
        List<AbstractListPlugin> found = new ArrayList<>();
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractListPlugin) {
                found.add((AbstractListPlugin) p);
            }
        }
        return found;
    }

    // ---- what a test does: the user's actions ----

    /** The plug-in instance of a class, for a test to read. */
    public <T extends AbstractFormPlugin> T plugin(Class<T> type) {
        for (AbstractFormPlugin p : plugins) {
            if (type.isInstance(p)) {
                return type.cast(p);
            }
        }
        return null;
    }

    /** The user edits a field (on the given entry row: it gets the focus). */
    public void setValue(String key, Object value, int... rows) {
        if (rows.length == 0) {
            model.setValue(key, value);
            return;
        }
        String entry = model.entryOf(key);
        if (entry == null) {
            entry = model.isEntry(key) ? key : entryHolding(key);
        }
        if (entry != null) {
            model.setEntryCurrentRowIndex(entry, rows[0]);
        }
        model.setValue(key, value, rows[0], rows.length > 1 ? rows[1] : -1);
    }

    private String entryHolding(String field) {
        IDataEntityProperty prop = model.getProperty(field);
        return prop != null && prop.getParent() instanceof kd.bos.entity.EntryType ? prop.getParent().getName() : null;
    }

    /** The user focuses (selects) a row of an entry. */
    public void selectRow(String entryKey, int row) {
        model.setEntryCurrentRowIndex(entryKey, row);
        Control grid = getControl(entryKey);
        if (grid instanceof EntryGrid) {
            ((EntryGrid) grid).selectRows(row);
        }
    }

    public int addRow(String entryKey) {
        return model.createNewEntryRow(entryKey);
    }

    public void deleteRows(String entryKey, int... rows) {
        model.deleteEntryRows(entryKey, rows);
    }

    /** The user selects rows of a list by the bills' primary keys. */
    public void select(Object... pks) {
        selection = new ListSelectedRowCollection();
        for (Object pk : pks) {
            selection.add(new ListSelectedRow(pk));
        }
    }

    public ListSelectedRowCollection selection() {
        return selection;
    }

    /** A click on a button (or other control): beforeClick, then click, to its registered listeners. */
    public void click(String key) {
        Control control = getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(control);
        for (ClickListener l : control.listeners(ClickListener.class)) {
            l.beforeClick(before);
        }
        if (!before.isCancel()) {
            for (ClickListener l : control.listeners(ClickListener.class)) {
                l.click(new EventObject(control));
            }
        }
    }

    /** A click on a toolbar item: beforeItemClick, the item's operation (when it has one), then itemClick. */
    public OperationResult itemClick(String toolbarKey, String itemKey, String... operationKey) {
        Control bar = getControl(toolbarKey);
        String op = operationKey.length > 0 ? operationKey[0] : null;
        BeforeItemClickEvent before = new BeforeItemClickEvent(bar, itemKey, op);
        for (ItemClickListener l : bar.listeners(ItemClickListener.class)) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = op == null ? null : invokeOperation(op);
        for (ItemClickListener l : bar.listeners(ItemClickListener.class)) {
            l.itemClick(new ItemClickEvent(bar, itemKey, op));
        }
        return result;
    }

    /** Opens a field's F7 list: beforeF7Select to its listeners; the list's parameter (null if cancelled). */
    public ListShowParameter f7(String field, int... row) {
        int r = row.length > 0 ? row[0] : -1;
        if (r >= 0) {
            String entry = model.entryOf(field) == null ? entryHolding(field) : model.entryOf(field);
            if (entry != null) {
                model.setEntryCurrentRowIndex(entry, r);
            }
        }
        Control control = getControl(field);
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId(refEntity(field, r));
        if (control instanceof BasedataEdit) {
            p.getListFilterParameter().getQFilters().addAll(((BasedataEdit) control).getQFilters());
        }
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(control, model.propertyOf(field), r, p);
        for (BeforeF7SelectListener l : control.listeners(BeforeF7SelectListener.class)) {
            l.beforeF7Select(e);
        }
        p.getListFilterParameter().getQFilters().addAll(e.getCustomQFilters());
        return e.isCancel() ? null : p;
    }

    private String refEntity(String field, int row) {
        String ref = model.refTypes.get(field);
        Object value = row >= 0 ? model.getValue(field, row) : model.getValue(field);
        return ref == null && value instanceof DynamicObject ? ((DynamicObject) value).getDataEntityType().getName() : ref;
    }

    /** An event of a mobile list control (ItemSelectEvent, SelectEvent, EndSelectEvent, QueryListEvent, BackPressedEvent). */
    public void listSelect(String key, EventObject e) {
        for (ListSelectedListener l : getControl(key).listeners(ListSelectedListener.class)) {
            if (e instanceof ItemSelectEvent) {
                l.itemSelect((ItemSelectEvent) e);
            } else if (e instanceof SelectEvent) {
                l.select((SelectEvent) e);
            } else if (e instanceof EndSelectEvent) {
                l.endSelect((EndSelectEvent) e);
            } else if (e instanceof QueryListEvent) {
                l.query((QueryListEvent) e);
            } else if (e instanceof BackPressedEvent) {
                l.backPressed((BackPressedEvent) e);
            }
        }
    }

    /** A click on a hyperlink cell: a list's plug-ins hear billListHyperLinkClick; else the listeners of the field's grid, each once. */
    public void hyperlink(String field, int row) {
        if (this instanceof IListView) {
            BillList list = getControl("billlistap");
            if (row >= 0 && row < selection.size()) {
                list.setCurrentSelectedRowInfo(selection.get(row));
            }
            HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(list, field, row, null));
            for (AbstractListPlugin p : listPlugins()) {
                p.billListHyperLinkClick(args);
            }
            return;
        }
        String entry = model.entryOf(field) == null ? entryHolding(field) : model.entryOf(field);
        DynamicObject rowData = entry == null ? null : model.getEntryRowEntity(entry, row);
        List<Control> grids = new ArrayList<>(controls.values());
        if (entry != null) {
            model.setEntryCurrentRowIndex(entry, row);
            grids = Collections.singletonList(getControl(entry));
        }
        Set<HyperLinkClickListener> heard = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Control c : grids) {
            HyperLinkClickEvent e = new HyperLinkClickEvent(c, field, row, rowData);
            for (HyperLinkClickListener l : c.listeners(HyperLinkClickListener.class)) {
                if (heard.add(l)) {
                    l.hyperLinkClick(e);
                }
            }
        }
    }

    /** The user runs an operation (as a toolbar item bound to it would). */
    public OperationResult operate(String operateKey) {
        return invokeOperation(operateKey);
    }

    /** A form shown with a CloseCallBack closed: its plug-in (else every plug-in) hears closedCallBack. */
    public void closedCallBack(String actionId, Object data) {
        AbstractFormPlugin target = null;
        for (FormShowParameter p : shownForms) {
            if (p.getCloseCallBack() != null && actionId.equals(p.getCloseCallBack().getActionId())) {
                target = p.getCloseCallBack().getPlugin();
            }
        }
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, actionId, data);
        for (AbstractFormPlugin p : target == null ? plugins() : Arrays.asList(target)) {
            p.closedCallBack(e);
        }
    }

    /** The user answers a confirm box: its listener's plug-in (else every plug-in) hears confirmCallBack. */
    public void confirm(String callBackId, MessageBoxResult result) {
        AbstractFormPlugin target = null;
        for (ConfirmCallBackListener l : confirms) {
            if (callBackId.equals(l.getCallBackId())) {
                target = l.getPlugin();
            }
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, callBackId, result);
        for (AbstractFormPlugin p : target == null ? plugins() : Arrays.asList(target)) {
            p.confirmCallBack(e);
        }
    }

    public void customEvent(CustomEventArgs e) {
        for (AbstractFormPlugin p : plugins()) {
            p.customEvent(e);
        }
    }

    // ---- what a test reads ----

    public List<String> messages() {
        return messages;
    }

    public List<String> tips() {
        return tips;
    }

    public List<FormShowParameter> shownForms() {
        return shownForms;
    }

    /** What the client was told to refresh: a control's key, or "" for the whole form. */
    public List<String> refreshed() {
        return refreshed;
    }

    public List<String> urls() {
        return urls;
    }

    /** The calls sent to the client: [method, arguments...]. */
    public List<List<Object>> clientActions() {
        return clientActions;
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, true);
    }

    public boolean isEnabled(String key, int row) {
        return enabled.getOrDefault(key + "#" + row, isEnabled(key));
    }

    public Object returnData() {
        return returnData;
    }

    public boolean isClosed() {
        return closed;
    }

    public List<FilterColumn> filterColumns() {
        return filterColumns;
    }

    /** A list's filters after setFilter: its own, the filter panel's and the plug-ins' custom ones. */
    public List<QFilter> filters() {
        List<QFilter> all = new ArrayList<>(filter.getQFilters());
        all.addAll(filter.getMergeQFilters());
        all.addAll(filter.getCustomQFilters());
        if (filter.getSpecialDataPermQFilter() != null) {
            all.add(filter.getSpecialDataPermQFilter());
        }
        return all;
    }

    /** A list's rows, read through its data provider (a plug-in's, if one set it). */
    public kd.bos.dataentity.entity.DynamicObjectCollection listData(int start, int limit) {
        dataProvider.setQuery(entityId, filters().toArray(new QFilter[0]), null);
        return dataProvider.getData(start, limit);
    }

    // ---- IFormView ----

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = newControl(key);
            control.setKey(key);
            control.setView(this);
            controls.put(key, control);
            OnGetControlArgs args = new OnGetControlArgs(this, key, control);
            for (AbstractFormPlugin p : plugins()) {
                p.onGetControl(args);
            }
            if (args.getControl() != null && args.getControl() != control) {
                control = args.getControl();
                control.setView(this);
                controls.put(key, control);
            }
        }
        return (T) control;
    }

    /** A control of the declared type; else a grid for an entry, a base-data edit for a reference, the main toolbars and list, a field edit for a field. */
    private Control newControl(String key) {
        Class<? extends Control> type = controlTypes.get(key);
        if (type == null) {
            if (model.isEntry(key)) {
                type = EntryGrid.class;
            } else if (model.refTypes.containsKey(key) || refEntity(key, -1) != null) {
                type = BasedataEdit.class;
            } else if (this instanceof IListView && "billlistap".equals(key)) {
                type = BillList.class;
            } else if ("tbmain".equals(key) || "toolbarap".equals(key)) {
                type = Toolbar.class;
            } else {
                type = model.getProperty(key) != null ? FieldEdit.class : Control.class;
            }
        }
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type != IClientViewProxy.class) {
            return null;
        }
        return (T) new IClientViewProxy() {
            @Override
            public void addAction(String actionName, Object param) {
                clientActions.add(Arrays.asList("addAction", actionName, param));
            }

            @Override
            public void invokeControlMethod(String key, String methodName, Object... args) {
                clientActions.add(Arrays.asList("invokeControlMethod", key, methodName, Arrays.asList(args)));
            }

            @Override
            public void setFieldProperty(String key, String property, Object value) {
                clientActions.add(Arrays.asList("setFieldProperty", key, property, value));
            }

            @Override
            public void setEntryFieldValue(EntryGrid grid, String field, int row, Object value) {
                clientActions.add(Arrays.asList("setEntryFieldValue", grid.getKey(), field, row, value));
            }
        };
    }

    @Override
    public void updateView() {
        refreshed.add("");
    }

    @Override
    public void updateView(String key) {
        refreshed.add(key);
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String k : keys) {
            visible.put(k, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String k : keys) {
            enabled.put(k, value);
        }
    }

    @Override
    public void setEnable(Boolean value, int row, String... keys) {
        for (String k : keys) {
            enabled.put(k + "#" + row, value);
        }
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        parameter.setParentFormId(entityId);
        shownForms.add(parameter);
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void showErrorNotification(String message) {
        // The error notification goes into the same list as plain tips, so a test cannot tell the
        // kinds apart; the platform shows each kind to the user in its own style.
        tips.add(message);
    }

    @Override
    public void showSuccessNotification(String message) {
        tips.add(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        // Only the message and listener are recorded and the options are ignored, so no box
        // appears and no answer comes until a test calls confirm; the platform shows a box whose
        // buttons the options choose.
        messages.add(message);
        confirms.add(listener);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        // The confirm types are dropped here as well, unlike the platform, where they set the kind
        // of confirm box shown.
        showConfirm(message, options, listener);
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** beforeDoOperation (cancel stops it), the operation through standin.Operations, afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        FormOperate op = new FormOperate(operateKey, option);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        for (AbstractFormPlugin p : plugins()) {
            p.beforeDoOperation(before);
            if (before.isCancel()) {
                OperationResult cancelled = new OperationResult();
                cancelled.setSuccess(false);
                return cancelled;
            }
        }
        DynamicObject[] bills = this instanceof IListView
                ? Operations.loadAll(entityId, selection.getPrimaryKeyValues())
                : new DynamicObject[]{model.getDataEntity()};
        OperationResult result = Operations.execute(operateKey, entityId, bills, op.getOption());
        if ("refresh".equals(operateKey) && !(this instanceof IListView) && Store.stored(entityId, model.getDataEntity().getPkValue()) != null) {
            model.setBill(Store.load(entityId, model.getDataEntity().getPkValue()));
            for (AbstractFormPlugin p : plugins()) {
                p.afterLoadData(new EventObject(this));
            }
            bind();
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(op, operateKey, result);
        for (AbstractFormPlugin p : plugins()) {
            p.afterDoOperation(after);
        }
        return result;
    }

    @Override
    public void openUrl(String url) {
        urls.add(url);
    }

    /**
     * The body is empty in this stub, so another view's pending changes go nowhere; in the
     * platform this call pushes that view's queued client actions to the browser.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    @Override
    public void close() {
        // Closing only sets a flag for a test to read, and the page stays open; the platform
        // closes the page on the client and returns to the parent.
        closed = true;
    }
}
