// Stand-in of the Kingdee Cosmic platform: upstream bills used by bills still in progress (status A-D), read from the store.
package kd.fi.er.business.pub;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.model.EntityInfo;

public final class PublicUpBillUtil {

    private PublicUpBillUtil() {
    }

    /** Of the given upstream bill ids, those a bill of info's entity in progress refers to (entry.sourceName). */
    public static Set<Long> getProjectHasOnWayBills(Long[] upBillIds, EntityInfo info) {
        String source = info.getEntryName() + "." + info.getSourceName();
        QFilter filter = new QFilter(source, "in", upBillIds).and(new QFilter("billstatus", "in", new String[]{"A", "B", "C", "D"}));
        Set<Long> ids = new LinkedHashSet<>();
        for (DynamicObject row : QueryServiceHelper.query(info.getEntityName(), source, filter.toArray())) {
            ids.add(row.getLong(source));
        }
        return ids;
    }
}
