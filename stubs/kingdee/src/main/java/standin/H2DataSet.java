// Stand-in of the Kingdee Cosmic platform (host side): a DataSet whose operations are SQL on the stand-in's H2.
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * Each operation wraps the current SQL in a new SELECT and returns a new data set, so nothing runs
 * until columns, metadata, emptiness or rows are read. Rows are fetched once and cached, and
 * iteration moves a single position forward, so one instance is read through only once. Joins and
 * groupings collect their parts and build their query in finish.
 */
public class H2DataSet implements DataSet {

    private static final Pattern AS = Pattern.compile("(?is)^(.*?)\\s+as\\s+([\\w.]+)\\s*$");

    private final String sql;
    private List<String> columns;
    private List<Map<String, Object>> rows;
    private int position;

    /** A DataSet over a table (or any query) of the stand-in's H2. */
    public H2DataSet(String tableOrQuery) {
        this.sql = tableOrQuery.trim().toUpperCase().startsWith("SELECT") ? tableOrQuery : "SELECT * FROM " + tableOrQuery;
    }

    public String getSql() {
        return sql;
    }

    public List<String> columns() {
        if (columns == null) {
            columns = H2.columns("(" + sql + ") t");
        }
        return columns;
    }

    private DataSet derive(String query) {
        return new H2DataSet(query);
    }

    private String from() {
        return " FROM (" + sql + ") t";
    }

    /** The platform's expression as H2 SQL: dotted field names quoted, == as =. */
    String expr(String expression) {
        List<String> dotted = new ArrayList<>();
        for (String c : columns()) {
            if (c.contains(".")) {
                dotted.add(c);
            }
        }
        // Longer dotted names go first, so a name such as a.b.c is quoted whole before a.b could
        // match inside it.
        dotted.sort(Comparator.comparingInt(String::length).reversed());
        StringBuilder out = new StringBuilder();
        // Splitting on single quotes leaves the text outside literals at even indexes, so names
        // and == are rewritten only there; a doubled quote inside a literal yields an empty even
        // part, which changes nothing.
        String[] parts = expression.split("'", -1);
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (i % 2 == 0) {
                for (String name : dotted) {
                    part = part.replaceAll("(?i)(?<![\\w.\"])" + Pattern.quote(name) + "(?![\\w\"])",
                            Matcher.quoteReplacement(H2.quote(name)));
                }
                part = part.replace("==", "=");
            }
            out.append(i == 0 ? "" : "'").append(part);
        }
        return out.toString();
    }

    /** "expr as alias" or a field name, as a select item. */
    String item(String field, String prefix) {
        Matcher m = AS.matcher(field.trim());
        String expression = m.matches() ? m.group(1).trim() : field.trim();
        String alias = m.matches() ? m.group(2) : field.trim();
        String column = find(expression);
        String sqlExpr = column != null ? prefix + H2.quote(column) : expr(expression);
        return sqlExpr + " AS " + H2.quote(alias);
    }

    String find(String name) {
        for (String c : columns()) {
            if (c.equalsIgnoreCase(name)) {
                return c;
            }
        }
        return null;
    }

    @Override
    public RowMeta getRowMeta() {
        List<Map<String, Object>> data = H2.rows("SELECT *" + from() + " LIMIT 1");
        List<String> names = columns();
        Field[] fields = new Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            Object v = data.isEmpty() ? null : data.get(0).get(names.get(i));
            // Field types are guessed from the first row's values; with no rows, or a null in that
            // row, the field is typed as text.
            fields[i] = new Field(names.get(i), v instanceof Long || v instanceof Integer ? DataType.LongType
                    : v instanceof BigDecimal ? DataType.BigDecimalType
                    : v instanceof Date ? DataType.DateType
                    : v instanceof Boolean ? DataType.BooleanType : DataType.StringType);
        }
        return new RowMeta(fields);
    }

    @Override
    public DataSet filter(String expression) {
        return derive("SELECT *" + from() + " WHERE " + expr(expression));
    }

    @Override
    public DataSet filter(String expression, Map<String, Object> params) {
        String e = expression;
        for (Map.Entry<String, Object> p : params.entrySet()) {
            StringBuilder list = new StringBuilder();
            List<Object> items = Query.items(p.getValue());
            for (Object item : items) {
                list.append(list.length() == 0 ? "" : ", ").append(literal(item));
            }
            boolean many = p.getValue() instanceof java.util.Collection || (p.getValue() != null && p.getValue().getClass().isArray());
            String value = many ? "(" + (items.isEmpty() ? "NULL" : list) + ")" : list.toString();
            // A collection or array parameter becomes a parenthesised list, or (NULL) when empty,
            // for use after IN; the key is replaced only as a whole word.
            e = e.replaceAll("\\b" + Pattern.quote(p.getKey()) + "\\b", Matcher.quoteReplacement(value));
        }
        return filter(e);
    }

    static String literal(Object value) {
        value = Values.plain(value);
        if (value == null) {
            return "NULL";
        }
        if (value instanceof Number || value instanceof Boolean) {
            return value.toString();
        }
        if (value instanceof Date) {
            return "TIMESTAMP '" + Values.timestamp((Date) value) + "'";
        }
        return "'" + value.toString().replace("'", "''") + "'";
    }

    @Override
    public DataSet select(String... fields) {
        if (fields.length == 1 && fields[0].contains(",")) {
            fields = fields[0].split(",");
        }
        StringBuilder items = new StringBuilder();
        for (String f : fields) {
            items.append(items.length() == 0 ? "" : ", ").append(item(f, "t."));
        }
        return derive("SELECT " + items + from());
    }

    @Override
    public DataSet addField(String expression, String alias) {
        Matcher m = AS.matcher(expression.trim());
        String e = m.matches() ? m.group(1) : expression;
        return derive("SELECT t.*, " + expr(e) + " AS " + H2.quote(alias) + from());
    }

    @Override
    public DataSet orderBy(String[] fields) {
        StringBuilder order = new StringBuilder();
        for (String f : fields) {
            String[] words = f.trim().split("\\s+");
            String column = find(words[0]);
            order.append(order.length() == 0 ? "" : ", ").append(column != null ? H2.quote(column) : expr(words[0]))
                    .append(words.length > 1 ? " " + words[1] : "");
        }
        return derive("SELECT *" + from() + " ORDER BY " + order);
    }

    @Override
    public DataSet union(DataSet other) {
        return union(new DataSet[]{other});
    }

    @Override
    public DataSet union(DataSet[] others) {
        StringBuilder union = new StringBuilder("SELECT *" + from());
        for (DataSet other : others) {
            union.append(" UNION ALL SELECT * FROM (").append(((H2DataSet) other).sql).append(") u");
        }
        return derive(union.toString());
    }

    @Override
    public DataSet distinct() {
        return derive("SELECT DISTINCT *" + from());
    }

    @Override
    public DataSet copy() {
        return new H2DataSet(sql);
    }

    @Override
    public GroupbyDataSet groupBy(String[] fields) {
        return new Grouping(this, fields == null ? new String[0] : fields);
    }

    @Override
    public JoinDataSet join(DataSet other) {
        return new Join(this, (H2DataSet) other, "INNER");
    }

    @Override
    public JoinDataSet join(DataSet other, JoinType type) {
        return new Join(this, (H2DataSet) other, type.name());
    }

    @Override
    public JoinDataSet leftJoin(DataSet other) {
        return new Join(this, (H2DataSet) other, "LEFT");
    }

    private List<Map<String, Object>> data() {
        if (rows == null) {
            rows = H2.rows(sql);
        }
        return rows;
    }

    @Override
    public boolean isEmpty() {
        return H2.rows("SELECT 1" + from() + " LIMIT 1").isEmpty();
    }

    @Override
    public boolean hasNext() {
        return position < data().size();
    }

    @Override
    public Row next() {
        return new H2Row(H2.caseInsensitive(data().get(position++)), columns());
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public void print(boolean all) {
        for (Map<String, Object> row : H2.rows(sql)) {
            System.out.println(row);
        }
    }

    @Override
    public void close() {
        rows = Collections.emptyList();
    }

    /** A join: left t1, right t2, conditions from on(...), fields from select(...). */
    static class Join implements JoinDataSet {

        private final H2DataSet left;
        private final H2DataSet right;
        private final String type;
        private final List<String> on = new ArrayList<>();
        private final List<String> fields = new ArrayList<>();

        Join(H2DataSet left, H2DataSet right, String type) {
            this.left = left;
            this.right = right;
            this.type = type;
        }

        @Override
        public JoinDataSet on(String leftField, String rightField) {
            on.add("l." + H2.quote(name(left, leftField)) + " = r." + H2.quote(name(right, rightField)));
            return this;
        }

        private static String name(H2DataSet ds, String field) {
            String column = ds.find(field.trim());
            return column == null ? field.trim() : column;
        }

        @Override
        public JoinDataSet select(String[] leftFields, String[] rightFields) {
            for (String f : leftFields) {
                fields.add(left.item(f, "l."));
            }
            for (String f : rightFields) {
                fields.add(right.item(f, "r."));
            }
            return this;
        }

        @Override
        public JoinDataSet select(String[] leftFields) {
            return select(leftFields, new String[0]);
        }

        @Override
        public DataSet finish() {
            if (fields.isEmpty()) {
                for (String c : left.columns()) {
                    fields.add("l." + H2.quote(c));
                }
                for (String c : right.columns()) {
                    if (left.find(c) == null) {
                        fields.add("r." + H2.quote(c));
                    }
                }
            }
            // With no select, a right column whose name matches a left column, ignoring case, is
            // left out.
            return new H2DataSet("SELECT " + String.join(", ", fields) + " FROM (" + left.sql + ") l " + type
                    + " JOIN (" + right.sql + ") r ON " + (on.isEmpty() ? "1=1" : String.join(" AND ", on)));
        }
    }

    /** A grouping: the group fields, then the aggregates asked for. */
    static class Grouping implements GroupbyDataSet {

        private final H2DataSet source;
        private final String[] groupFields;
        private final List<String> aggregates = new ArrayList<>();

        Grouping(H2DataSet source, String[] groupFields) {
            this.source = source;
            this.groupFields = groupFields;
        }

        @Override
        public GroupbyDataSet sum(String field) {
            return sum(field, field);
        }

        @Override
        public GroupbyDataSet sum(String field, String alias) {
            String column = source.find(field);
            String arg = column == null ? source.expr(field) : H2.quote(column);
            // an empty query's columns are text (no values typed them): the sum reads them as numbers
            if (H2.rows("SELECT 1" + source.from() + " LIMIT 1").isEmpty()) {
                arg = "CAST(" + arg + " AS DECIMAL)";
            }
            aggregates.add("SUM(" + arg + ") AS " + H2.quote(alias));
            return this;
        }

        @Override
        public GroupbyDataSet groupConcat(String field, String orderBy, String separator) {
            String found = source.find(field);
            String column = H2.quote(found == null ? field : found);
            aggregates.add("LISTAGG(" + column + ", " + H2DataSet.literal(separator == null ? "," : separator)
                    + ") WITHIN GROUP (ORDER BY " + column + ") AS " + H2.quote(field));
            return this;
        }

        @Override
        public DataSet finish() {
            List<String> keys = new ArrayList<>();
            for (String f : groupFields) {
                String column = source.find(f);
                keys.add(H2.quote(column == null ? f : column));
            }
            List<String> items = new ArrayList<>(keys);
            items.addAll(aggregates);
            return new H2DataSet("SELECT " + String.join(", ", items) + " FROM (" + source.sql + ") t"
                    + (keys.isEmpty() ? "" : " GROUP BY " + String.join(", ", keys)));
        }
    }
}
