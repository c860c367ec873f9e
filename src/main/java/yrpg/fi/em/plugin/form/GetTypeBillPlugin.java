/*
 * When a new bill is opened from a parent page, copies the name of the parent's yrpg_type base
 * data into this bill's yrpg_billtype field; with no parent view or an empty type the new bill is
 * left as created.
 */
package yrpg.fi.em.plugin.form;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class GetTypeBillPlugin extends AbstractBillPlugIn {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        IFormView parentView = this.getView().getParentView();
        if (parentView == null) {
            return;
        }
        // 获得父页面单据模型数据
        IDataModel parentModel = parentView.getModel();
        // 获取数据
        DynamicObject typeBill = (DynamicObject)parentModel.getValue("yrpg_type");
        if (typeBill == null) {
            return;
        }
        String type = typeBill.getString("name");
        this.getModel().setValue("yrpg_billtype",type);
        this.getView().updateView();
    }
}
