/*
 * Adds invoice scan import to the travel reimbursement PC form. A click on the yrpg_importattach
 * item of the tbmain toolbar opens the inherited selected-invoice page. The page receives the
 * comma-joined serial numbers, such as "S1,S2", and the extended view, and the close callback key
 * is the same value.
 */
package yrpg.fi.em.plugin.other;

import com.alibaba.druid.util.StringUtils;

import java.util.EventObject;

import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.fi.er.formplugin.invoicecloud.v2.ImportInvoiceForTripReimPCPlugin;

/**
 * @Description 差旅报销单导入发票
 */
public class ImportInvoiceForTripReimPCExPlugin extends ImportInvoiceForTripReimPCPlugin {


    @Override
    public void registerListener(EventObject e) {
        Toolbar control = this.getView().getControl("tbmain");
        control.addItemClickListener(this);

    }

    @Override
    protected String getCloseCallBackKey() {
        return "yrpg_importattach";
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if (StringUtils.equals("yrpg_importattach", evt.getItemKey())) {
            showSelectedInvoicePage(String.join(",", getAllSerialNos()), getExtView(), "yrpg_importattach");
        }
    }
}
