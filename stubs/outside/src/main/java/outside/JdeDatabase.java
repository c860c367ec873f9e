// Replacement of JDE's Oracle database for tests and runs: a JDBC driver for jdbc:oracle:thin: that hands on to H2 in Oracle mode.
package outside;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * Registered with DriverManager by start(), which also sets yrpg.fi.em.jdecontract.* (host, port, service, username,
 * password, view, writeback). Connections to that address with those credentials go to one in-memory H2 database
 * in Oracle mode, where the test creates the view's table (VIEW) and the write-back table (WRITEBACK).
 */
public final class JdeDatabase implements Driver, AutoCloseable {

    public static final String H2_URL = "jdbc:h2:mem:jde;MODE=Oracle;DB_CLOSE_DELAY=-1";
    public static final String VIEW = "V_JDE_CONTRACT";
    public static final String WRITEBACK = "F55_CONTRACT";
    static final String HOST = "127.0.0.1";
    static final String PORT = "1521";
    static final String SERVICE = "JDEPD";
    static final String USER = "jde";
    static final String PASSWORD = UUID.randomUUID().toString();

    private final List<String> settings = new ArrayList<>();

    private JdeDatabase() {
    }

    public static JdeDatabase start() {
        JdeDatabase db = new JdeDatabase();
        try {
            DriverManager.registerDriver(db);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        db.set("yrpg.fi.em.jdecontract.host", HOST);
        db.set("yrpg.fi.em.jdecontract.port", PORT);
        db.set("yrpg.fi.em.jdecontract.service", SERVICE);
        db.set("yrpg.fi.em.jdecontract.username", USER);
        db.set("yrpg.fi.em.jdecontract.password", PASSWORD);
        db.set("yrpg.fi.em.jdecontract.view", VIEW);
        db.set("yrpg.fi.em.jdecontract.writeback", WRITEBACK);
        return db;
    }

    private void set(String key, String value) {
        System.setProperty(key, value);
        settings.add(key);
    }

    /** A connection straight to the H2 database, for the test's own SQL. */
    public Connection connection() throws SQLException {
        return DriverManager.getConnection(H2_URL);
    }

    /** Runs statements on the H2 database (e.g. CREATE TABLE and INSERT for the view). */
    public void execute(String... sql) throws SQLException {
        try (Connection conn = connection(); Statement st = conn.createStatement()) {
            for (String s : sql) {
                st.execute(s);
            }
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        // Only the host:port/service URL form is accepted here. Oracle's thin driver also takes
        // host:port:SID and full connect descriptors, which this stub refuses with ORA-12514.
        if (!url.equals("jdbc:oracle:thin:@" + HOST + ":" + PORT + "/" + SERVICE)) {
            throw new SQLException("ORA-12514: TNS:listener does not currently know of service requested in connect descriptor");
        }
        // The user name must match exactly here, while Oracle ignores case in an unquoted user
        // name.
        if (!USER.equals(info.getProperty("user")) || !PASSWORD.equals(info.getProperty("password"))) {
            throw new SQLException("ORA-01017: invalid username/password; logon denied");
        }
        // Every accepted connection opens the same in-memory H2 database, not a network session to
        // an Oracle listener.
        return oracleLike(connection());
    }

    /** Like Oracle's thin driver, a prepared statement's executeQuery also runs DML (and gives an empty result). */
    private static Connection oracleLike(Connection conn) {
        return (Connection) Proxy.newProxyInstance(JdeDatabase.class.getClassLoader(), new Class<?>[]{Connection.class},
                (proxy, method, args) -> {
                    Object result = invoke(conn, method, args);
                    if (!(result instanceof PreparedStatement)) {
                        return result;
                    }
                    PreparedStatement ps = (PreparedStatement) result;
                    return Proxy.newProxyInstance(JdeDatabase.class.getClassLoader(), new Class<?>[]{PreparedStatement.class},
                            (p, m, a) -> {
                                try {
                                    return invoke(ps, m, a);
                                } catch (SQLException e) {
                                    if (!m.getName().equals("executeQuery") || a != null || e.getErrorCode() != 90002) {
                                        throw e;
                                    }
                                    ps.execute();
                                    return conn.createStatement().executeQuery("SELECT 1 FROM DUAL WHERE 1 = 0");
                                }
                            });
                });
    }

    private static Object invoke(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    @Override
    public boolean acceptsURL(String url) {
        return url != null && url.startsWith("jdbc:oracle:thin:");
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    /** Drops every table, deregisters the driver and clears the settings. */
    @Override
    public void close() throws SQLException {
        execute("DROP ALL OBJECTS");
        DriverManager.deregisterDriver(this);
        settings.forEach(System::clearProperty);
    }
}
