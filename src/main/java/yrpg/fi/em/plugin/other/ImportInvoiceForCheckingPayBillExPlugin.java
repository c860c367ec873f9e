/*
 * Adds invoice scan import to the checking payment bill form through a toolbar item.
 * registerListener listens on the advcontoolbarap22 toolbar. Pressing the yrpg_importattach item
 * opens the inherited selected-invoice page with the extended view, under the same key that
 * getCloseCallBackKey returns.
 */
package yrpg.fi.em.plugin.other;

import com.alibaba.druid.util.StringUtils;

import java.util.EventObject;

import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.fi.er.formplugin.invoicecloud.v2.tripbusi.ImportInvoiceForCheckingPayBillPlugin;

/**
 * @Description 对账付款单 发票扫描导入
 */
public class ImportInvoiceForCheckingPayBillExPlugin extends ImportInvoiceForCheckingPayBillPlugin {

    @Override
    public void registerListener(EventObject e) {
        Toolbar control = this.getView().getControl("advcontoolbarap22");
        control.addItemClickListener(this);

    }

    @Override
    protected String getCloseCallBackKey() {
        return "yrpg_importattach";
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        if (StringUtils.equals("yrpg_importattach", evt.getItemKey())) {
            showSelectedInvoicePage(getExtView(), "yrpg_importattach");
        }
    }
}
