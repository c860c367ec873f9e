// Stand-in of the Kingdee Cosmic platform: counts a bill's attachments (its attachmentpanel).
package kd.fi.er.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.AttachmentServiceHelper;

public final class AttachmentCountUtils {

    private AttachmentCountUtils() {
    }

    public static int getInvoiceAttachmentCount(DynamicObject bill) {
        return AttachmentServiceHelper.getAttachments(bill.getDataEntityType().getName(), bill.getPkValue(), "attachmentpanel").size();
    }
}
