// Stand-in of the Kingdee Cosmic platform (host side): push and write-back: the platform's calls on their plug-ins in order, and the links they leave.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCommitAmountEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public final class Converts {

    /** Convert and write-back plug-ins by "source#target", as the platform's conversion rules bind them. */
    private static final Map<String, List<Class<?>>> PLUGINS = new LinkedHashMap<>();
    /** The links pushed bills leave: source bill to target bill (and target entry row). */
    private static final List<Link> LINKS = new ArrayList<>();

    private Converts() {
    }

    /** A link: a target bill (or one of its entry rows, entryKey/rowId set) made from a source bill. */
    private static final class Link {
        final String source;
        final long sourceId;
        final String target;
        final long targetId;
        final String entryKey;
        final long rowId;

        Link(String source, long sourceId, String target, long targetId, String entryKey, long rowId) {
            this.source = source;
            this.sourceId = sourceId;
            this.target = target;
            this.targetId = targetId;
            this.entryKey = entryKey;
            this.rowId = rowId;
        }
    }

    /** A target bill handed to afterFieldMapping, with the source rows it was made from. */
    private static final class Converted extends ExtendedDataEntity {
        private final List<DynamicObject> sources;

        Converted(DynamicObject bill, int index, List<DynamicObject> sources) {
            super(bill, index);
            this.sources = sources;
        }

        @Override
        public Object getValue(String name) {
            return "ConvertSource".equals(name) ? sources : super.getValue(name);
        }
    }

    /** Binds convert and write-back plug-ins to a source/target pair. */
    public static synchronized void register(String source, String target, Class<?>... plugins) {
        PLUGINS.computeIfAbsent(source + "#" + target, k -> new ArrayList<>()).addAll(Arrays.asList(plugins));
    }

    public static synchronized void clear() {
        PLUGINS.clear();
        LINKS.clear();
    }

    /** Records a link as saving a pushed bill does: bill to bill, or bill to a target entry row. */
    public static synchronized void link(String source, Object sourceId, String target, Object targetId,
                                         String entryKey, Object rowId) {
        LINKS.add(new Link(source, Values.toLong(sourceId), target, Values.toLong(targetId), entryKey,
                entryKey == null ? Values.toLong(targetId) : Values.toLong(rowId)));
    }

    private static synchronized List<Link> links() {
        return new ArrayList<>(LINKS);
    }

    /** The id of the table behind an entity's header (entryKey null) or entry. */
    public static long tableId(String entity, String entryKey) {
        // Derived here from the hash of the entity and entry names, so the ids only match other
        // calls of tableId; the platform takes the table id from the entity's metadata.
        return Math.abs((long) (entity + "." + (entryKey == null ? "" : entryKey)).hashCode());
    }

    /** Pushes the stored source bills with the given plug-ins; returns the target bills (not saved). */
    @SafeVarargs
    public static List<DynamicObject> push(String source, String target, DynamicObject[] sourceBills,
                                           Class<? extends AbstractConvertPlugIn>... plugins) {
        List<ListSelectedRow> rows = new ArrayList<>();
        for (DynamicObject bill : sourceBills) {
            rows.add(new ListSelectedRow(bill.getPkValue()));
        }
        // the targets hold the source's referenced objects as they are: nothing to fill
        return run(source, target, rows, Arrays.asList(plugins)).loadTargetDataObjects((objs, type) -> { }, null);
    }

    /** ConvertServiceHelper.push: the push with the plug-ins registered for the pair. */
    public static ConvertOperationResult push(PushArgs args) {
        return run(args.getSourceEntityNumber(), args.getTargetEntityNumber(), args.getSelectedRows(),
                plugins(args.getSourceEntityNumber() + "#" + args.getTargetEntityNumber()));
    }

    private static synchronized List<Class<?>> plugins(String key) {
        return new ArrayList<>(PLUGINS.getOrDefault(key, new ArrayList<>()));
    }

    private static <T> List<T> create(List<? extends Class<?>> classes, Class<T> kind) {
        List<T> plugins = new ArrayList<>();
        for (Class<?> type : classes) {
            if (kind.isAssignableFrom(type)) {
                try {
                    plugins.add(kind.cast(type.getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return plugins;
    }

    private static ConvertOperationResult run(String source, String target, List<ListSelectedRow> selected,
                                              List<? extends Class<?>> classes) {
        List<AbstractConvertPlugIn> plugins = create(classes, AbstractConvertPlugIn.class);
        MainEntityType srcType = Store.type(source);
        for (AbstractConvertPlugIn p : plugins) {
            p.setContext(srcType, Store.type(target));
        }
        BeforeBuildRowConditionEventArgs condition = new BeforeBuildRowConditionEventArgs(selected);
        for (AbstractConvertPlugIn p : plugins) {
            p.beforeBuildRowCondition(condition);
        }
        // selected bills and, per bill, the selected entry rows by entry
        Map<Long, Map<String, Set<Long>>> selection = new LinkedHashMap<>();
        for (ListSelectedRow row : selected) {
            Map<String, Set<Long>> entries = selection.computeIfAbsent(Values.toLong(row.getPrimaryKeyValue()), k -> new HashMap<>());
            if (row.getEntryEntityKey() != null && row.getEntryPrimaryKeyValue() != null) {
                entries.computeIfAbsent(row.getEntryEntityKey(), k -> new HashSet<>()).add(Values.toLong(row.getEntryPrimaryKeyValue()));
            }
        }
        List<QFilter> filters = new ArrayList<>(condition.getCustQFilters());
        filters.add(new QFilter("id", QCP.in, new ArrayList<>(selection.keySet())));
        Set<Long> passed = new HashSet<>();
        for (DynamicObject bill : Query.find(source, filters.toArray(new QFilter[0]), null)) {
            passed.add(Values.toLong(bill.getPkValue()));
        }
        List<SourceBillReport> reports = new ArrayList<>();
        List<DynamicObject> sourceRows = new ArrayList<>();
        for (Long id : selection.keySet()) {
            DynamicObject bill = Store.load(source, id);
            if (passed.contains(id)) {
                sourceRows.add(bill);
            } else {
                String reason = condition.getCustFilterDesc() != null ? condition.getCustFilterDesc() : "源单数据不存在";
                reports.add(new SourceBillReport(bill == null ? String.valueOf(id) : bill.getString("billno"), false, reason));
            }
        }
        AfterBuildQueryParemeterEventArgs query = new AfterBuildQueryParemeterEventArgs();
        for (AbstractConvertPlugIn p : plugins) {
            p.afterBuildQueryParemeter(query);
        }
        AfterGetSourceDataEventArgs got = new AfterGetSourceDataEventArgs(sourceRows);
        for (AbstractConvertPlugIn p : plugins) {
            p.afterGetSourceData(got);
        }
        List<DynamicObject> targets = new ArrayList<>();
        List<ExtendedDataEntity> extended = new ArrayList<>();
        // Each source bill gives exactly one target bill here. The platform's conversion rules can
        // instead merge several source bills into one target or split one source across several
        // targets.
        for (DynamicObject src : sourceRows) {
            DynamicObject bill = Store.newObject(target);
            map(src, bill, selection.get(Values.toLong(src.getPkValue())), true);
            extended.add(new Converted(bill, targets.size(), new ArrayList<>(Arrays.asList(src))));
            targets.add(bill);
        }
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        set.AddExtendedDataEntities(target, extended);
        Map<String, DynamicProperty> fields = new LinkedHashMap<>();
        for (String name : query.getSrcFields()) {
            fields.put(name, new DynamicProperty(name, srcType));
        }
        AfterFieldMappingEventArgs mapped = new AfterFieldMappingEventArgs(set, fields);
        for (AbstractConvertPlugIn p : plugins) {
            p.afterFieldMapping(mapped);
        }
        for (int i = 0; i < targets.size(); i++) {
            DynamicObject bill = targets.get(i);
            giveIds(bill);
            // Links are recorded as soon as the push builds the targets, before any save, whereas
            // the platform writes them when the target bill is saved. linked and targetRows skip
            // targets not in the store to make up for this.
            link(source, sourceRows.get(i).getPkValue(), target, bill.getPkValue(), null, null);
            for (String name : bill.keys()) {
                if (bill.get(name) instanceof DynamicObjectCollection) {
                    for (DynamicObject row : bill.getDynamicObjectCollection(name)) {
                        link(source, sourceRows.get(i).getPkValue(), target, bill.getPkValue(), name, row.getPkValue());
                    }
                }
            }
            reports.add(new SourceBillReport(sourceRows.get(i).getString("billno"), true, null));
        }
        String message = targets.isEmpty() ? (reports.isEmpty() ? "没有选择源单" : reports.get(0).getFailMessage()) : null;
        return new ConvertOperationResult(targets, reports, message);
    }

    /** The plain field mapping: same-named fields; entries row by row (only the selected rows of an entry). */
    private static void map(DynamicObject src, DynamicObject target, Map<String, Set<Long>> selectedRows, boolean bill) {
        for (String name : src.keys()) {
            Object value = src.get(name);
            if ("id".equals(name) || (bill && ("billno".equals(name) || "billstatus".equals(name)))) {
                continue; // a new bill: no id, number or status of its source
            }
            if (value instanceof DynamicObjectCollection) {
                Set<Long> only = selectedRows.get(name);
                DynamicObjectCollection rows = target.getDynamicObjectCollection(name);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (only == null || only.contains(Values.toLong(row.getPkValue()))) {
                        map(row, rows.addNew(), new HashMap<>(), false);
                    }
                }
            } else {
                target.set(name, value);
            }
        }
    }

    private static void giveIds(DynamicObject obj) {
        if (Values.toLong(obj.getPkValue()) == 0L) {
            obj.set("id", Store.nextId());
        }
        for (String name : new ArrayList<>(obj.keys())) {
            if (obj.get(name) instanceof DynamicObjectCollection) {
                for (DynamicObject row : obj.getDynamicObjectCollection(name)) {
                    giveIds(row);
                }
            }
        }
    }

    /** The bills linked to the given ones: their targets (downstream, saved ones only) or their sources. */
    public static synchronized Map<String, HashSet<Long>> linked(String entity, Long[] ids, boolean downstream) {
        Set<Long> wanted = new HashSet<>(Arrays.asList(ids));
        Map<String, HashSet<Long>> bills = new LinkedHashMap<>();
        for (Link l : LINKS) {
            if (downstream && l.source.equals(entity) && wanted.contains(l.sourceId) && Store.stored(l.target, l.targetId) != null) {
                bills.computeIfAbsent(l.target, k -> new HashSet<>()).add(l.targetId);
            } else if (!downstream && l.target.equals(entity) && wanted.contains(l.targetId)) {
                bills.computeIfAbsent(l.source, k -> new HashSet<>()).add(l.sourceId);
            }
        }
        return bills;
    }

    /** The target entry rows linked to the given source bills, as the bill-flow tracker keeps them. */
    public static synchronized List<BFRow> targetRows(String source, Long[] ids) {
        Set<Long> wanted = new HashSet<>(Arrays.asList(ids));
        List<BFRow> rows = new ArrayList<>();
        for (Link l : LINKS) {
            if (l.source.equals(source) && wanted.contains(l.sourceId) && Store.stored(l.target, l.targetId) != null) {
                rows.add(new BFRow(new BFRowId(tableId(l.target, l.entryKey), l.rowId)));
            }
        }
        return rows;
    }

    /**
     * Write-back after target bills are saved: per linked target entry row, afterCommitAmount on the
     * write-back plug-ins registered for the source/target pair; then afterSaveSourceBill per source entity.
     * (The stand-in has no write-back amount rules, so the source bills stay as they are.)
     */
    public static void writeBack(String target, DynamicObject... targetBills) {
        Map<String, List<AbstractWriteBackPlugIn>> plugins = new LinkedHashMap<>();
        Map<String, Map<Long, DynamicObject>> sources = new LinkedHashMap<>();
        List<Link> links = links();
        for (DynamicObject bill : targetBills) {
            for (Link l : links) {
                if (!l.target.equals(target) || l.targetId != Values.toLong(bill.getPkValue())) {
                    continue;
                }
                DynamicObject src = sources.computeIfAbsent(l.source, k -> new LinkedHashMap<>())
                        .computeIfAbsent(l.sourceId, id -> Store.load(l.source, id));
                List<AbstractWriteBackPlugIn> ps = plugins.computeIfAbsent(l.source, s -> {
                    List<AbstractWriteBackPlugIn> created = create(plugins(s + "#" + target), AbstractWriteBackPlugIn.class);
                    created.forEach(p -> p.setCurrLinkSetItem(s));
                    return created;
                });
                DynamicObject row = l.entryKey == null || src == null ? null : find(bill.getDynamicObjectCollection(l.entryKey), l.rowId);
                if (row != null) {
                    EntityType entry = (EntityType) row.getDataEntityType();
                    entry.setParent(Store.type(target));
                    AfterCommitAmountEventArgs args = new AfterCommitAmountEventArgs(entry, row, Store.type(l.source), src);
                    for (AbstractWriteBackPlugIn p : ps) {
                        p.afterCommitAmount(args);
                    }
                }
            }
        }
        for (Map.Entry<String, Map<Long, DynamicObject>> s : sources.entrySet()) {
            AfterSaveSourceBillEventArgs args = new AfterSaveSourceBillEventArgs(Store.type(s.getKey()),
                    s.getValue().values().toArray(new DynamicObject[0]));
            for (AbstractWriteBackPlugIn p : plugins.get(s.getKey())) {
                p.afterSaveSourceBill(args);
            }
        }
    }

    private static DynamicObject find(DynamicObjectCollection rows, long id) {
        for (DynamicObject row : rows) {
            if (Values.toLong(row.getPkValue()) == id) {
                return row;
            }
        }
        return null;
    }
}
