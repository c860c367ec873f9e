// Stand-in of the Kingdee Cosmic platform: users from the bos_user records in the store (jobs in "entryentity": "dpt", "ispartjob"); the current user from RequestContext.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import standin.Store;

public class UserServiceHelper {

    public static long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }

    /** The department of the user's main job (the first job that is not part-time); 0 if none. */
    public static long getUserMainOrgId(long userId) {
        List<Long> depts = depts(userId, false);
        return depts.isEmpty() ? 0L : depts.get(0);
    }

    /** User id to the id of the company of the user's main department. */
    public static Map<Long, Long> getCompanyByUserIds(List<Long> userIds) {
        Map<Long, Long> companies = new HashMap<>();
        for (Long userId : userIds) {
            Object company = OrgUnitServiceHelper.getCompanyByAdminOrg(getUserMainOrgId(userId)).get("id");
            if (company != null) {
                companies.put(userId, (Long) company);
            }
        }
        return companies;
    }

    /** The current user's departments (bos_adminorg rows with the selected fields), main job first. */
    public static DynamicObjectCollection getCurrentUserDepts(String selectFields, boolean includePartJob) {
        List<Long> ids = depts(getCurrentUserId(), includePartJob);
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_adminorg", selectFields, new QFilter[]{new QFilter("id", "in", ids)});
        rows.sort((a, b) -> Integer.compare(ids.indexOf(a.getLong("id")), ids.indexOf(b.getLong("id"))));
        return rows;
    }

    private static List<Long> depts(long userId, boolean includePartJob) {
        List<Long> ids = new ArrayList<>();
        DynamicObject user = Store.stored("bos_user", userId);
        if (user != null) {
            for (DynamicObject job : user.getDynamicObjectCollection("entryentity")) {
                DynamicObject dpt = job.getDynamicObject("dpt");
                if (dpt == null) {
                    continue;
                }
                if (!job.getBoolean("ispartjob")) {
                    ids.add(0, dpt.getLong("id"));
                } else if (includePartJob) {
                    ids.add(dpt.getLong("id"));
                }
            }
        }
        return ids;
    }
}
