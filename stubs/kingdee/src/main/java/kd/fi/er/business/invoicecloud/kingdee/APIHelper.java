// Stand-in of the Kingdee Cosmic platform: helpers of the Kingdee invoice cloud calls.
package kd.fi.er.business.invoicecloud.kingdee;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.invoicecloud.InvoiceService;

public final class APIHelper {

    private APIHelper() {
    }

    /** The bill number the invoice cloud last got for this bill (null if none). */
    public static String getBillNoCachedInCloud(DynamicObject bill) {
        return InvoiceService.getInstanceService().getBillNo(bill.getLong("id"));
    }
}
