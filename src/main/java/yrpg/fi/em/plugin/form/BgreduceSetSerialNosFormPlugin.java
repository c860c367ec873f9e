/*
 * Adds the serial numbers returned by an invoice-selection popup to the comma-separated
 * yrpg_serialno field of the bill when that popup closes, then refreshes the view.
 */
package yrpg.fi.em.plugin.form;

import com.alibaba.druid.util.StringUtils;

import java.util.List;
import java.util.Map;

import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.plugin.Plugin;

public class BgreduceSetSerialNosFormPlugin extends AbstractFormPlugin implements Plugin {
    /**
     * 系列号赋值到压降单中
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        Object returnData =closedCallBackEvent.getReturnData();
        // Only the selectinvoice action with a non-null result is handled. The result is read as a
        // map whose invoiceData list holds one map per invoice, each carrying a serialNo.
        if (returnData != null && "selectinvoice".equals(actionId)) {
            Map map = (Map) returnData;
            List invoiceData = (List) map.get("invoiceData");
            String serialNos = (String) this.getModel().getValue("yrpg_serialno");
            for (Object invoiceDatum : invoiceData) {
                Map billmap = (Map) invoiceDatum;
                String serialNo = (String) billmap.get("serialNo");
                // The first number fills an empty field without a leading comma, and later ones
                // follow a comma. For example, an empty field plus A1 and B2 gives A1,B2, and an
                // existing A0 plus A1 gives A0,A1.
                if (StringUtils.isEmpty(serialNos)){
                    serialNos=serialNo;
                    this.getModel().setValue("yrpg_serialno",serialNos);
                    continue;
                }
                serialNos+=","+serialNo;
                this.getModel().setValue("yrpg_serialno",serialNos);
            }
            this.getView().updateView();
        }
    }

}
