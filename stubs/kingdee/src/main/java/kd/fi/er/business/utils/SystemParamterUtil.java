// Stand-in of the Kingdee Cosmic platform: the expense app's ("er") parameters of a company.
package kd.fi.er.business.utils;

import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import standin.Values;

public final class SystemParamterUtil {

    private SystemParamterUtil() {
    }

    public static boolean isMapInvoiceCloudImage(long companyId) {
        return getBoolean(companyId, "mapinvoicecloudimage");
    }

    public static boolean isPaperlessReport(long companyId) {
        return getBoolean(companyId, "paperlessreport");
    }

    static boolean getBoolean(Long companyId, String key) {
        AppParam param = new AppParam();
        param.setAppId(AppMetadataCache.getAppInfo("er").getId());
        param.setOrgId(companyId == null ? 0L : companyId);
        return Values.toBool(SystemParamServiceHelper.loadAppParameterFromCache(param).get(key));
    }
}
