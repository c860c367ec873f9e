/*
 * Turns the applyprojectno cell of the expenseentryentity grid into a link to the referenced
 * academic expense application bill. registerListener attaches this plugin to the grid, and
 * hyperLinkClick then handles only clicks on that field. It reads the bill number from the clicked
 * row and loads er_applyprojectbill by billno. It opens the mobile form as a modal when the
 * current form id contains "_mob", and the desktop form in a new main tab otherwise.
 */
package yrpg.fi.em.plugin.form;

import com.alibaba.druid.util.StringUtils;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ProjectLinkClickFormPlugin extends AbstractBillPlugIn implements HyperLinkClickListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The listener must be added here, during listener registration, or grid link clicks never
        // reach hyperLinkClick.
        EntryGrid expenseentryentity = this.getView().getControl("expenseentryentity");
        expenseentryentity.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        // Clicks on other linked fields of the grid are ignored.
        if(StringUtils.equals("applyprojectno", fieldName)){
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            // The row index comes from the event, so the number is read from the clicked row and
            // not from the focused row.
            String number = (String) getModel().getValue("applyprojectno", rowIndex);
            QFilter qFilter = new QFilter("billno", "=", number);
            // When the number is empty or matches no bill, loadSingle gives null and the click
            // ends with the error below.
            DynamicObject apply = BusinessDataServiceHelper.loadSingle("er_applyprojectbill",new QFilter[]{qFilter});
            String formId = this.getView().getFormShowParameter().getFormId();
            if(apply == null){
                throw new KDBizException("未找到对应学术类费用申请单！");
            }else{
                //如果是移动单据
                if(formId != null && formId.contains("_mob")){
                    MobileBillShowParameter mobileBillShowParameter = new MobileBillShowParameter();
                    mobileBillShowParameter.setFormId("er_applyprojectbill_mob");
                    // The form opens on the loaded bill's primary key, not on its number.
                    mobileBillShowParameter.setPkId(apply.getPkValue());
                    mobileBillShowParameter.setCaption("学术类费用申请单");
                    // The mobile form opens as a modal over the current bill, while the desktop
                    // form opens in a new main tab.
                    mobileBillShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                    this.getView().showForm(mobileBillShowParameter);
                }else{
                    BillShowParameter billShowParameter = new BillShowParameter();
                    billShowParameter.setFormId("er_applyprojectbill");
                    billShowParameter.setPkId(apply.getPkValue());
                    billShowParameter.setCaption("学术类费用申请单");
                    billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(billShowParameter);
                }
            }
        }
    }
}
