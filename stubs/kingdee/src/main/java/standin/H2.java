// Stand-in of the Kingdee Cosmic platform (host side): the in-memory H2 database behind DataSet and DB.
package standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.DataType;

/**
 * Holds one JDBC connection to a named in-memory H2 database that outlives closed connections,
 * opened lazily under a lock, with helpers that run parameterised SQL and copy a query result or a
 * list of rows into a fresh numbered table; any SQLException becomes an IllegalStateException that
 * carries the SQL.
 */
public final class H2 {

    public static final String URL = "jdbc:h2:mem:kingdee;DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE;"
            + "CASE_INSENSITIVE_IDENTIFIERS=TRUE;NON_KEYWORDS=YEAR,MONTH,DAY,VALUE,KEY,USER,TYPE,NUMBER,NAME,DATE,TIME";
    private static final AtomicInteger TABLES = new AtomicInteger();
    private static Connection connection;

    private H2() {
    }

    public static synchronized Connection connection() {
        try {
            if (connection == null || connection.isClosed()) {
                connection = DriverManager.getConnection(URL, "sa", "");
                functions();
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The functions of the platform's databases that H2 lacks: to_number(text) (decimal(x, p, s): kd.bos.db.DB). */
    public static void functions() {
        // Registers toNumber as TO_NUMBER each time a new connection opens; blank or null text
        // gives null.
        execute("CREATE ALIAS IF NOT EXISTS TO_NUMBER FOR 'standin.H2.toNumber'");
    }

    public static java.math.BigDecimal toNumber(String text) {
        return text == null || text.trim().isEmpty() ? null : new java.math.BigDecimal(text.trim());
    }

    public static String quote(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /** Runs an update (or DDL) with its parameters; returns the count of rows changed. */
    public static int execute(String sql, Object... params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    private static void bind(PreparedStatement ps, Object... params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object p = Values.plain(params[i]);
            ps.setObject(i + 1, p instanceof Date && !(p instanceof java.sql.Timestamp) ? Values.timestamp((Date) p) : p);
        }
    }

    /** Reads rows of a query; names as the result set labels them. */
    public static List<Map<String, Object>> rows(String sql, Object... params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                List<Map<String, Object>> rows = new ArrayList<>();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        row.put(md.getColumnLabel(i), rs.getObject(i));
                    }
                    rows.add(row);
                }
                return rows;
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static List<String> columns(String table) {
        try (Statement st = connection().createStatement();
             ResultSet rs = st.executeQuery("SELECT * FROM " + table + " WHERE 1=0")) {
            ResultSetMetaData md = rs.getMetaData();
            List<String> names = new ArrayList<>();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                names.add(md.getColumnLabel(i));
            }
            return names;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + table + "]", e);
        }
    }

    /** Keeps a query's result in a new table and returns its name. */
    public static String tableOf(String sql, Object... params) {
        String table = "ds_" + TABLES.incrementAndGet();
        execute("CREATE TABLE " + table + " AS " + sql, params);
        return table;
    }

    /** Keeps rows in a new table, a column per name, typed from the given types or the values. */
    public static String tableOf(List<String> names, List<DataType> types, List<Object[]> rows) {
        String table = "ds_" + TABLES.incrementAndGet();
        StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(table).append(" (");
        StringBuilder insert = new StringBuilder("INSERT INTO ").append(table).append(" VALUES (");
        for (int i = 0; i < names.size(); i++) {
            // With no declared types, each column's SQL type comes from DataType.of over that
            // column's values.
            DataType type = types != null ? types.get(i) : DataType.of(rows, i);
            ddl.append(i == 0 ? "" : ", ").append(quote(names.get(i))).append(' ').append(type.getSqlType());
            insert.append(i == 0 ? "?" : ", ?");
        }
        execute(ddl.append(')').toString());
        String sql = insert.append(')').toString();
        for (Object[] row : rows) {
            Object[] values = new Object[row.length];
            for (int i = 0; i < row.length; i++) {
                values[i] = Values.plain(row[i]);
            }
            execute(sql, values);
        }
        return table;
    }

    public static Map<String, Object> caseInsensitive(Map<String, Object> row) {
        Map<String, Object> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        map.putAll(row);
        return map;
    }
}
