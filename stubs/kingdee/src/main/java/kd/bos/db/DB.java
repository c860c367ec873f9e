// Stand-in of the Kingdee Cosmic platform: runs SQL on the stand-in's H2 database, whose tables the test or run creates.
package kd.bos.db;

import kd.bos.algo.DataSet;
import standin.H2;
import standin.H2DataSet;

public final class DB {

    private DB() {
    }

    /**
     * Here the algo key and the route are ignored, and the SQL, rewritten by h2, runs on the one
     * H2 database; the platform uses the route to choose which database a query runs on.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return new H2DataSet(H2.tableOf(h2(sql)));
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new H2DataSet(H2.tableOf(h2(sql), params));
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return new H2DataSet(H2.tableOf(h2(sql.getSQL()), sql.getParams()));
    }

    /** The platform's SQL as H2's: decimal(value, precision, scale) is CAST(value AS DECIMAL(precision, scale)). */
    static String h2(String sql) {
        StringBuilder out = new StringBuilder();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)(?<![\\w.\"])decimal\\s*\\(").matcher(sql);
        int from = 0;
        while (m.find(from)) {
            int depth = 0;
            int end = m.end();
            int lastComma = -1;
            int comma = -1;
            boolean quoted = false;
            for (; end < sql.length(); end++) {
                char c = sql.charAt(end);
                if (c == '\'') {
                    quoted = !quoted;
                } else if (!quoted && c == '(') {
                    depth++;
                } else if (!quoted && c == ')' && depth-- == 0) {
                    break;
                } else if (!quoted && c == ',' && depth == 0) {
                    comma = lastComma;
                    lastComma = end;
                }
            }
            if (comma < 0) {
                out.append(sql, from, m.end());
                from = m.end();
                continue;
            }
            out.append(sql, from, m.start()).append("CAST(").append(h2(sql.substring(m.end(), comma)))
                    .append(" AS DECIMAL(").append(sql, comma + 1, end).append("))");
            from = end + 1;
        }
        return out.append(sql.substring(from)).toString();
    }

    public static boolean execute(DBRoute route, String sql) {
        H2.execute(sql);
        return true;
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        H2.execute(sql, params);
        return true;
    }
}
