// Stand-in of the Kingdee Cosmic platform: runs SQL on the stand-in's H2 database, whose tables the test or run creates.
package kd.bos.db;

import kd.bos.algo.DataSet;
import standin.H2;
import standin.H2DataSet;

public final class DB {

    private DB() {
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return new H2DataSet(H2.tableOf(sql));
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return new H2DataSet(H2.tableOf(sql, params));
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        return new H2DataSet(H2.tableOf(sql.getSQL(), sql.getParams()));
    }

    public static boolean execute(DBRoute route, String sql) {
        H2.execute(sql);
        return true;
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        H2.execute(sql, params);
        return true;
    }

    public static long genLongId(String tableName) {
        return standin.Store.nextId();
    }
}
