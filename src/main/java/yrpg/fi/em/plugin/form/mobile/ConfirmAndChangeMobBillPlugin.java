/*
 * On new data, copies three values from the parent view's model into this form: the confirmed flag
 * yrpg_isconfirm into yrpg_trip1, ischange into yrpg_ischange, and the budget type into
 * yrpg_bgtype1.
 */
package yrpg.fi.em.plugin.form.mobile;

import java.util.EventObject;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

/*
 * 打开行程确认单还原行程信息
 */
public class ConfirmAndChangeMobBillPlugin extends AbstractMobBillPlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView view = this.getView().getParentView();
        IDataModel model = view.getModel(); //获取父页面的业务数据包
        Boolean trip = (Boolean) model.getValue("yrpg_isconfirm"); //父页面的是否确认
        Boolean isChange = (Boolean) model.getValue("ischange");
        DynamicObject bgtype = (DynamicObject) model.getValue("yrpg_bgtype");
        // Values are copied as they stand, nulls included. The casts above throw if a parent field
        // holds another type.
        this.getView().getModel().setValue("yrpg_ischange", isChange);
        this.getView().getModel().setValue("yrpg_trip1", trip);
        this.getView().getModel().setValue("yrpg_bgtype1", bgtype);
    }
}
