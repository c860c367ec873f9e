/*
 * When a new bill is created from a parent bill page, copies the parent's change type, change flag
 * and trip flag into it as default values.
 */
package yrpg.fi.em.plugin.operate;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class ConfirmAndChangeBillPlugin extends AbstractBillPlugIn  {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 父单据页面
        IFormView parentView = this.getView().getParentView();
        IDataModel parentModel = parentView.getModel();
        Boolean trip = (Boolean) parentModel.getValue("yrpg_trip");
        Boolean isChange = (Boolean) parentModel.getValue("ischange");
        /**
         * 默认带出父单据的变更类型
         */
        DynamicObject bgtype = (DynamicObject)parentModel.getValue("yrpg_bgtype");
        this.getView().getModel().setValue("yrpg_bgtype",bgtype);
        this.getView().getModel().setValue("yrpg_ischange",isChange);
        this.getView().getModel().setValue("yrpg_trip",trip);
    }
}
