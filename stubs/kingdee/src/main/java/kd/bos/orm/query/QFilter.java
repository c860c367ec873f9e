// Stand-in of the Kingdee Cosmic platform: a query condition; and/or change it in place and return it.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QFilter {

    private String property;
    private String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? QCP.equals : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    private static final Pattern SIMPLE = Pattern.compile(
            "\\s*([\\w.]+)\\s*(=|!=|<>|>=|<=|>|<|not in|in|not like|like|is not null|is null)\\s*(\\?|\\(\\s*\\?\\s*\\))?\\s*",
            Pattern.CASE_INSENSITIVE);

    /** Reads a simple condition "property op ?" with its parameter. */
    public static QFilter of(String expression, Object... params) {
        // This stub accepts only a single condition with at most one placeholder, and uses only
        // the first parameter. The platform's QFilter.of also takes expressions such as "1=1",
        // which throw IllegalArgumentException here.
        Matcher m = SIMPLE.matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("QFilter.of: unsupported expression " + expression);
        }
        Object param = params == null || params.length == 0 ? null : params[0];
        return new QFilter(m.group(1), m.group(2), param);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null);
    }

    public static QFilter isNotNull(String property) {
        return new QFilter(property, QCP.is_notnull);
    }

    public static QFilter like(String property, String value) {
        return new QFilter(property, QCP.like, "%" + value + "%");
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("and", filter, this));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("or", filter, this));
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public List<QFilterNest> getNests(boolean includeChildren) {
        List<QFilterNest> all = new ArrayList<>();
        for (QFilterNest nest : nests) {
            all.add(nest);
            if (includeChildren) {
                all.addAll(nest.getFilter().getNests(true));
            }
        }
        return all;
    }

    public String toCurrentString() {
        return toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(property).append(' ').append(cp).append(' ').append(value);
        for (QFilterNest nest : nests) {
            sb.append(' ').append(nest.getOp()).append(" (").append(nest.getFilter()).append(')');
        }
        return sb.toString();
    }

    /** One condition joined to a filter by and/or. */
    public static class QFilterNest {

        private final String op;
        private final QFilter filter;
        private final QFilter owner;

        public QFilterNest(String op, QFilter filter, QFilter owner) {
            this.op = op;
            this.filter = filter;
            this.owner = owner;
        }

        /** Takes this condition out of the filter it joins. */
        public void remove() {
            owner.nests.remove(this);
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }

        @Override
        public String toString() {
            return op + " " + filter;
        }
    }
}
