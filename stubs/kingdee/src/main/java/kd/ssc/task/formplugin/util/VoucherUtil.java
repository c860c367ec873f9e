// Stand-in of the Kingdee Cosmic platform: vouchers generated from a bill, read from the store's DAP tracker (ai_daptracker).
package kd.ssc.task.formplugin.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class VoucherUtil {

    private VoucherUtil() {
    }

    public static List<Long> getVouncheridByBillid(long billId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("ai_daptracker", "voucherid",
                new QFilter("sourcebillid", "=", billId).toArray())) {
            long id = row.getLong("voucherid");
            if (id != 0L && !ids.contains(id)) {
                ids.add(id);
            }
        }
        return ids;
    }
}
