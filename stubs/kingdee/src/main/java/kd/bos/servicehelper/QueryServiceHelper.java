// Stand-in of the Kingdee Cosmic platform: flat queries on the stand-in's store (DataSets on its H2).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.H2;
import standin.H2DataSet;
import standin.Query;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Query.query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return Query.query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        return Query.query(entityName, selectFields, filters, orderBys, top);
    }

    public static DynamicObjectCollection query(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return Query.query(entityName, selectFields, filters, orderBys, -1);
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Query.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !Query.find(entityName, filters, null).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return standin.Store.stored(entityName, pk) != null;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    private static final Pattern ALIASED = Pattern.compile("(?is)^(.*?)\\s+(?:as\\s+)?([\\w.]+)$");
    private static final Pattern NAME = Pattern.compile("(?<![\\w.])[A-Za-z_]\\w*(?:\\.\\w+)*(?![\\w.]|\\s*\\()");
    private static final Set<String> WORDS = new HashSet<>(Arrays.asList(
            "case", "when", "then", "else", "end", "null", "and", "or", "not", "in", "is", "like", "true", "false"));

    /**
     * Select items that are not field paths (literals, null, case when ... end) are SQL on H2, over the
     * values of the paths they name.
     */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        StringBuilder paths = new StringBuilder();
        List<String> items = new ArrayList<>();
        boolean computed = false;
        int hiddenCount = 0;
        for (String part : selectFields.split(",")) {
            Matcher m = ALIASED.matcher(part.trim());
            String expr = m.matches() ? m.group(1).trim() : part.trim();
            String alias = m.matches() ? m.group(2) : expr;
            if (expr.matches("[A-Za-z_][\\w.]*") && !WORDS.contains(expr.toLowerCase())) {
                paths.append(paths.length() == 0 ? "" : ",").append(expr).append(' ').append(alias);
                items.add(H2.quote(alias));
                continue;
            }
            computed = true;
            StringBuilder sql = new StringBuilder();
            String[] pieces = expr.split("'", -1);
            for (int i = 0; i < pieces.length; i++) {
                String piece = pieces[i];
                if (i % 2 == 0) {
                    Matcher n = NAME.matcher(piece);
                    StringBuffer out = new StringBuffer();
                    while (n.find()) {
                        String hidden = n.group();
                        if (!WORDS.contains(hidden.toLowerCase())) {
                            hidden = "__e" + (hiddenCount++);
                            paths.append(paths.length() == 0 ? "" : ",").append(n.group()).append(' ').append(hidden);
                            hidden = H2.quote(hidden);
                        }
                        n.appendReplacement(out, Matcher.quoteReplacement(hidden));
                    }
                    piece = n.appendTail(out).toString();
                }
                sql.append(i == 0 ? "" : "'").append(piece);
            }
            items.add("(" + sql + ") AS " + H2.quote(alias));
        }
        DataSet plain = plainDataSet(entityName, paths.toString(), filters, orderBys, top);
        return computed ? new H2DataSet("SELECT " + String.join(", ", items) + " FROM (" + ((H2DataSet) plain).getSql() + ") t")
                : plain;
    }

    private static DataSet plainDataSet(String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        DynamicObjectCollection rows = Query.query(entityName, selectFields, filters, orderBys, top);
        List<String> names = new ArrayList<>(Query.parseFields(selectFields).keySet());
        List<Object[]> values = new ArrayList<>();
        for (DynamicObject row : rows) {
            Object[] v = new Object[names.size()];
            for (int i = 0; i < v.length; i++) {
                v[i] = row.get(names.get(i));
            }
            values.add(v);
        }
        return new H2DataSet(H2.tableOf(names, null, values));
    }
}
