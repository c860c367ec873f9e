// Stand-in of the Kingdee Cosmic platform: org lookups on the bos_adminorg records in the store (tree by "parent"; a company is an org with iscompany = true).
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class OrgUnitServiceHelper {

    /** The platform's fixed id of the root org. */
    public static long getRootOrgId() {
        return 100000L;
    }

    /** The company the org belongs to (itself or the nearest above it): id, number, name; empty if none. */
    public static Map<String, Object> getCompanyByAdminOrg(long orgId) {
        Map<String, Object> company = new HashMap<>();
        DynamicObject org = org(orgId);
        while (org != null && !org.getBoolean("iscompany")) {
            DynamicObject parent = org.getDynamicObject("parent");
            org = parent == null || parent.getPkValue().equals(org.getPkValue()) ? null : org(parent.getPkValue());
        }
        if (org != null) {
            company.put("id", org.getLong("id"));
            company.put("number", org.getString("number"));
            company.put("name", org.getString("name"));
        }
        return company;
    }

    public static Map<String, Object> getCompanyfromOrg(Object orgId) {
        return getCompanyByAdminOrg(standin.Values.toLong(orgId));
    }

    /** An org record: from bos_adminorg, else bos_org. */
    private static DynamicObject org(Object orgId) {
        DynamicObject org = Store.stored("bos_adminorg", orgId);
        return org != null ? org : Store.stored("bos_org", orgId);
    }
}
