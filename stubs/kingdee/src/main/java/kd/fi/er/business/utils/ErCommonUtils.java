// Stand-in of the Kingdee Cosmic platform: common expense helpers.
package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Values;

public final class ErCommonUtils {

    private ErCommonUtils() {
    }

    public static Long getPk(DynamicObject obj) {
        return obj == null ? null : Values.toLong(obj.getPkValue());
    }

    /** Whether the company keeps no payee info on its bills (er parameter "storagelimits" of the company). */
    public static boolean storageLimits(Long companyId, String billType) {
        return SystemParamterUtil.getBoolean(companyId, "storagelimits");
    }
}
