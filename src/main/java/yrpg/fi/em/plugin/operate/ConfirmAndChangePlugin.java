/*
 * After a new bill is created, copies the opening form's trip and change flags into this bill.
 */
package yrpg.fi.em.plugin.operate;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/**
 * 确认或变更
 **/
public class ConfirmAndChangePlugin extends AbstractBillPlugIn {


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Reads from the form that opened this bill, so the flags match the caller's state at
        // creation.
        IFormView parentView = this.getView().getParentView();
        IDataModel parentModel = parentView.getModel();
        Boolean trip = (Boolean) parentModel.getValue("yrpg_trip");
        // The parent's key lacks the yrpg_ prefix; a null value casts to null without error.
        Boolean isChange = (Boolean) parentModel.getValue("ischange");
        // 是否变更
        this.getView().getModel().setValue("yrpg_ischange", isChange);
        // 是否出差
        this.getView().getModel().setValue("yrpg_trip", trip);


    }
}
