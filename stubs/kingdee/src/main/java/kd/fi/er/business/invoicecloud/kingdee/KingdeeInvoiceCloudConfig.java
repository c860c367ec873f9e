// Stand-in of the Kingdee Cosmic platform: whether the Kingdee invoice cloud is on (an enabled er_invoicecloudprovider in the store).
package kd.fi.er.business.invoicecloud.kingdee;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class KingdeeInvoiceCloudConfig {

    private KingdeeInvoiceCloudConfig() {
    }

    public static boolean isEnabled(Long orgId) {
        return QueryServiceHelper.exists("er_invoicecloudprovider", new QFilter("enable", "=", true).toArray());
    }
}
