// Stand-in of the Kingdee Cosmic platform: trip sync settings, read from the store (er_tripsyncconfig: key, value).
package kd.fi.er.business.trip.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Values;

public final class TripSyncConfigUtil {

    private TripSyncConfigUtil() {
    }

    public static boolean getBoolean(String key) {
        DynamicObject row = QueryServiceHelper.queryOne("er_tripsyncconfig", "value", new QFilter("key", "=", key).toArray());
        return row != null && Values.toBool(row.get("value"));
    }
}
