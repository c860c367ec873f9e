/*
 * Opens the matching contract bill in a modal mobile form when the user taps a contract-name
 * hyperlink in the contractentry grid. registerListener attaches this plugin to that grid.
 * hyperLinkClick reads the clicked row's contractcode, loads the er_contractbill with that code,
 * and shows er_contractbill_mob for that record's primary key.
 */
package yrpg.fi.em.plugin.form.mobile;

import com.alibaba.druid.util.StringUtils;

import java.util.EventObject;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/*
 * 由合同名称超链接打开合同台账单*/
public class ContractHyperLinkClickMobBillPlugin extends AbstractMobBillPlugIn implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("contractentry");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        // Clicks on any other hyperlink column are ignored.
        if (StringUtils.equals("contractname", fieldName)) {
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            // The link sits on contractname, but the lookup uses the same row's contractcode. A
            // row whose code matches no contract throws below even if its name is right.
            String number = (String) this.getModel().getValue("contractcode", rowIndex);
            QFilter qFilter = new QFilter("contractcode", "=", number);
            // When no contract has this code, the exception stops the click with a message and no
            // form opens.
            DynamicObject contract = BusinessDataServiceHelper.loadSingle("er_contractbill", new QFilter[]{qFilter});
            if (contract == null) {
                throw new KDBizException("未找到对应合同！");
            }
            MobileBillShowParameter mobileBillShowParameter = new MobileBillShowParameter();
            mobileBillShowParameter.setFormId("er_contractbill_mob");
            // The form is opened by primary key, so it shows the stored contract record.
            mobileBillShowParameter.setPkId(contract.getPkValue());
            mobileBillShowParameter.setCaption("合同台账单");
            mobileBillShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(mobileBillShowParameter);
        }
    }
}
