// Stand-in of the Kingdee Cosmic platform (host side): QFilter evaluated on the store, and flat query rows.
package standin;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * QFilter conditions, select lists and order-by strings are evaluated in Java over the objects
 * held in Store, not sent as SQL to a database; a filter that names an entry field is tried
 * against every combination of entry rows, and only the compare operators listed in compare are
 * understood, any other throwing IllegalArgumentException.
 */
public final class Query {

    private Query() {
    }

    /** The saved objects of an entity that match all filters (the stored objects, not copies). */
    public static List<DynamicObject> find(String entityName, QFilter[] filters, String orderBy) {
        return sorted(matching(entityName, filters).keySet(), orderBy);
    }

    public static DynamicObject[] load(String entityName, QFilter[] filters, String orderBy) {
        Map<DynamicObject, List<Map<String, DynamicObject>>> matching = matching(entityName, filters);
        List<DynamicObject> found = sorted(matching.keySet(), orderBy);
        DynamicObject[] loaded = new DynamicObject[found.size()];
        for (int i = 0; i < loaded.length; i++) {
            loaded[i] = Store.loaded(found.get(i), 2);
            keepMatchingRows(found.get(i), loaded[i], matching.get(found.get(i)));
        }
        return loaded;
    }

    /** Each saved object that matches, with the combinations of its entry rows that match. */
    private static Map<DynamicObject, List<Map<String, DynamicObject>>> matching(String entityName, QFilter[] filters) {
        Map<DynamicObject, List<Map<String, DynamicObject>>> matching = new LinkedHashMap<>();
        List<String> paths = filterPaths(filters);
        for (DynamicObject obj : Store.stored(entityName)) {
            for (Map<String, DynamicObject> ctx : contexts(obj, paths)) {
                if (matches(obj, ctx, filters)) {
                    matching.computeIfAbsent(obj, k -> new ArrayList<>()).add(ctx);
                }
            }
        }
        return matching;
    }

    private static List<DynamicObject> sorted(Collection<DynamicObject> objects, String orderBy) {
        List<DynamicObject> found = new ArrayList<>(objects);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            found.sort(comparator(orderBy, (o, path) -> resolve(o, normalize(o, path), Collections.emptyMap())));
        }
        return found;
    }

    /** An entry that the filters name holds only its rows that match, as the platform loads it. */
    private static void keepMatchingRows(DynamicObject obj, DynamicObject copy, List<Map<String, DynamicObject>> matched) {
        Map<String, Set<DynamicObject>> kept = new HashMap<>();
        for (Map<String, DynamicObject> ctx : matched) {
            ctx.forEach((entry, row) -> kept.computeIfAbsent(entry, k -> Collections.newSetFromMap(new IdentityHashMap<>())).add(row));
        }
        for (Map.Entry<String, Set<DynamicObject>> entry : kept.entrySet()) {
            if (entry.getKey().contains(".")) {
                continue;
            }
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(entry.getKey());
            for (int r = rows.size() - 1; r >= 0; r--) {
                if (!entry.getValue().contains(rows.get(r))) {
                    copy.getDynamicObjectCollection(entry.getKey()).remove(r);
                }
            }
        }
    }

    /** Flat rows keyed by the selected names (or their aliases); one row per entry row of a selected entry. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
                                                String orderBy, int top) {
        Map<String, String> fields = parseFields(selectFields);
        DynamicObjectType rowType = new DynamicObjectType(entityName);
        List<DynamicObject> rows = new ArrayList<>();
        List<String> filterPaths = filterPaths(filters);
        for (DynamicObject obj : Store.stored(entityName)) {
            List<String> paths = new ArrayList<>(filterPaths);
            Map<String, String> normalized = new LinkedHashMap<>();
            for (Map.Entry<String, String> field : fields.entrySet()) {
                String path = normalize(obj, field.getValue());
                normalized.put(field.getKey(), path);
                paths.add(path);
            }
            for (Map<String, DynamicObject> ctx : contexts(obj, paths)) {
                if (!matches(obj, ctx, filters)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (Map.Entry<String, String> field : normalized.entrySet()) {
                    row.set(field.getKey(), Values.plain(resolve(obj, field.getValue(), ctx)));
                }
                rows.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows.sort(comparator(orderBy, DynamicObject::get));
        }
        if (top > 0 && rows.size() > top) {
            rows = new ArrayList<>(rows.subList(0, top));
        }
        return new DynamicObjectCollection(rowType, null, rows);
    }

    /** Select list: alias to path. "a.b as c", "a.b c" and "a.b" (alias "a.b"). */
    public static Map<String, String> parseFields(String selectFields) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (selectFields == null) {
            return fields;
        }
        for (String part : selectFields.split(",")) {
            String f = part.trim();
            if (f.isEmpty()) {
                continue;
            }
            String[] words = f.split("\\s+(?i:as\\s+)?");
            String path = words[0];
            fields.put(words.length > 1 ? words[words.length - 1] : path, path);
        }
        return fields;
    }

    interface Getter<T> {
        Object get(T item, String path);
    }

    private static <T> Comparator<T> comparator(String orderBy, Getter<T> getter) {
        Comparator<T> result = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            if (words[0].isEmpty()) {
                continue;
            }
            String path = words[0];
            Comparator<T> c = (a, b) -> Values.compare(getter.get(a, path), getter.get(b, path));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                c = c.reversed();
            }
            result = result == null ? c : result.thenComparing(c);
        }
        return result == null ? (a, b) -> 0 : result;
    }

    private static List<String> filterPaths(QFilter[] filters) {
        List<String> paths = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                collectPaths(f, paths);
            }
        }
        return paths;
    }

    private static void collectPaths(QFilter f, List<String> paths) {
        if (f == null) {
            return;
        }
        paths.add(f.getProperty());
        for (QFilter.QFilterNest nest : f.getNests(false)) {
            collectPaths(nest.getFilter(), paths);
        }
    }

    /** Puts an entry's name before a field named without it, when the header has no such field. */
    static String normalize(DynamicObject obj, String path) {
        if (path == null) {
            return null;
        }
        String first = path.split("\\.")[0];
        if (obj.containsProperty(first) || "id".equals(first)) {
            return path;
        }
        for (String name : obj.keys()) {
            Object value = obj.get(name);
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (row.containsProperty(first)) {
                        return name + "." + path;
                    }
                }
            }
        }
        return path;
    }

    /** Every combination of entry rows that the paths go through (an empty entry gives one empty row). */
    static List<Map<String, DynamicObject>> contexts(DynamicObject obj, List<String> paths) {
        List<Map<String, DynamicObject>> done = new ArrayList<>();
        List<Map<String, DynamicObject>> todo = new ArrayList<>();
        todo.add(new HashMap<>());
        List<String> normalized = new ArrayList<>();
        for (String path : paths) {
            normalized.add(normalize(obj, path));
        }
        while (!todo.isEmpty()) {
            Map<String, DynamicObject> ctx = todo.remove(todo.size() - 1);
            Object[] unbound = null;
            for (String path : normalized) {
                unbound = unbound(obj, path, ctx);
                if (unbound != null) {
                    break;
                }
            }
            if (unbound == null) {
                done.add(ctx);
                continue;
            }
            DynamicObjectCollection rows = (DynamicObjectCollection) unbound[1];
            List<DynamicObject> choices = new ArrayList<>(rows);
            if (choices.isEmpty()) {
                choices.add(null);
            }
            for (int i = choices.size() - 1; i >= 0; i--) {
                Map<String, DynamicObject> next = new HashMap<>(ctx);
                next.put((String) unbound[0], choices.get(i));
                todo.add(next);
            }
        }
        return done;
    }

    private static Object[] unbound(DynamicObject obj, String path, Map<String, DynamicObject> ctx) {
        if (path == null) {
            return null;
        }
        String[] segs = path.split("\\.");
        Object cur = obj;
        String prefix = "";
        for (String seg : segs) {
            if (!(cur instanceof DynamicObject)) {
                return null;
            }
            prefix = prefix.isEmpty() ? seg : prefix + "." + seg;
            Object value = ((DynamicObject) cur).get(seg);
            if (value instanceof DynamicObjectCollection) {
                if (!ctx.containsKey(prefix)) {
                    return new Object[]{prefix, value};
                }
                cur = ctx.get(prefix);
            } else if (value instanceof DynamicObject) {
                cur = Store.current((DynamicObject) value);
            } else {
                return null;
            }
        }
        return null;
    }

    /** The value at a dotted path, entries read at the rows bound in ctx. */
    static Object resolve(DynamicObject obj, String path, Map<String, DynamicObject> ctx) {
        String[] segs = path.split("\\.");
        Object cur = obj;
        String prefix = "";
        for (int i = 0; i < segs.length; i++) {
            String seg = segs[i];
            if (cur == null) {
                return null;
            }
            DynamicObject o = (DynamicObject) cur;
            prefix = prefix.isEmpty() ? seg : prefix + "." + seg;
            Object value = "id".equals(seg) && o.get("id") == null ? null : o.get(seg);
            if (value instanceof DynamicObjectCollection) {
                DynamicObject row = ctx.get(prefix);
                if (i == segs.length - 1) {
                    return row == null ? null : row.getPkValue();
                }
                cur = row;
            } else if (value instanceof DynamicObject) {
                cur = Store.current((DynamicObject) value);
                if (i == segs.length - 1) {
                    return cur;
                }
            } else {
                return i == segs.length - 1 ? value : null;
            }
        }
        return cur;
    }

    static boolean matches(DynamicObject obj, Map<String, DynamicObject> ctx, QFilter[] filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !matches(obj, ctx, f)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Base condition and its nests, and binding tighter than or. */
    static boolean matches(DynamicObject obj, Map<String, DynamicObject> ctx, QFilter f) {
        boolean any = false;
        boolean group = test(obj, ctx, f);
        for (QFilter.QFilterNest nest : f.getNests(false)) {
            boolean value = matches(obj, ctx, nest.getFilter());
            if ("or".equalsIgnoreCase(nest.getOp())) {
                any = any || group;
                group = value;
            } else {
                group = group && value;
            }
        }
        return any || group;
    }

    private static boolean test(DynamicObject obj, Map<String, DynamicObject> ctx, QFilter f) {
        String property = f.getProperty();
        if (property == null || property.trim().isEmpty()) {
            return true;
        }
        if ("1".equals(property.trim())) {
            return compare(1L, f.getCP(), f.getValue());
        }
        Object actual = resolve(obj, normalize(obj, property), ctx);
        return compare(actual, f.getCP(), f.getValue());
    }

    public static boolean compare(Object actual, String cp, Object expected) {
        switch (cp) {
            case "=":
                return Values.same(actual, expected);
            case "!=":
            case "<>":
                return !Values.same(actual, expected);
            case ">":
                return actual != null && Values.compare(actual, expected) > 0;
            case ">=":
                return actual != null && Values.compare(actual, expected) >= 0;
            case "<":
                return actual != null && Values.compare(actual, expected) < 0;
            case "<=":
                return actual != null && Values.compare(actual, expected) <= 0;
            case "in":
                return in(actual, expected);
            case "not in":
                return !in(actual, expected);
            case "like":
                return like(actual, expected);
            case "not like":
                return !like(actual, expected);
            case "is null":
                return Values.isNull(actual);
            case "is not null":
                return !Values.isNull(actual);
            // Compare types other than the ones above are not evaluated in this stub and fail with
            // an exception instead of a result.
            default:
                throw new IllegalArgumentException("QFilter: unsupported compare " + cp);
        }
    }

    private static boolean in(Object actual, Object expected) {
        for (Object item : items(expected)) {
            if (Values.same(actual, item)) {
                return true;
            }
        }
        return false;
    }

    public static List<Object> items(Object value) {
        List<Object> items = new ArrayList<>();
        if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
        } else if (value instanceof String && ((String) value).contains(",")) {
            for (String s : ((String) value).split(",")) {
                items.add(s.trim());
            }
        } else {
            items.add(value);
        }
        return items;
    }

    private static boolean like(Object actual, Object pattern) {
        if (actual == null || pattern == null) {
            return false;
        }
        StringBuilder regex = new StringBuilder();
        char[] chars = pattern.toString().toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char c = chars[i];
            if (c == '\\' && i + 1 < chars.length) {
                regex.append(Pattern.quote(String.valueOf(chars[++i])));
            } else if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(Values.toStr(actual)).matches();
    }
}
