// Stand-in of the Kingdee Cosmic platform: the expense app's standard settings, read from the store (er_stdconfig: key, value).
package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class ErStdConfig {

    private ErStdConfig() {
    }

    private static String get(String key) {
        DynamicObject row = QueryServiceHelper.queryOne("er_stdconfig", "value", new QFilter("key", "=", key).toArray());
        return row == null ? null : row.getString("value");
    }

    /** How project applications relate to bills (key "applyprojectbillRelated"). */
    public static String getApplyprojectbillRelated() {
        return get("applyprojectbillRelated");
    }
}
