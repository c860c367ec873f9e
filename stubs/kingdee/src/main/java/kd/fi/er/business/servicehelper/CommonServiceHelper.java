// Stand-in of the Kingdee Cosmic platform: common expense services, read from the store.
package kd.fi.er.business.servicehelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class CommonServiceHelper {

    private CommonServiceHelper() {
    }

    /** Whether the user is on the enabled business white list (er_businesswhitelist: user, enble). */
    public static Boolean noApprovaWhiteList(Long userId, String type) {
        return QueryServiceHelper.exists("er_businesswhitelist",
            new QFilter[]{new QFilter("user", "=", userId), new QFilter("enble", "=", Boolean.TRUE)});
    }

    /** The orders (of the order entity, e.g. er_trainbill) whose oabillnum is the bill number. */
    public static DynamicObjectCollection getTripOrderByNumber(String orderEntity, String billNo, boolean isReimburse) {
        return QueryServiceHelper.query(orderEntity, "id,ordernum as orderNum,parentordernum,orderstatus,totalamount,server,"
            + "departtime,arrivetime,departcity,arrivecity", new QFilter("oabillnum", "=", billNo).toArray());
    }
}
