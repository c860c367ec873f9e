/*
 * Copies the budget type from the parent view's yrpg_bgtype into this form's yrpg_bgtype1. This
 * happens once when new data is created and again each time the buttonap control is clicked, so
 * the user can re-pull a value changed on the parent.
 */
package yrpg.fi.em.plugin.form.mobile;

import java.util.EventObject;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

/*
 * 打开表单时将父页面的预算类型赋予当前表单
 */
public class CostApplyDetailMobBillPlugin extends AbstractMobBillPlugIn {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = getView().getParentView().getModel(); //获取父页面的业务数据包
        Object dy = model.getValue("yrpg_bgtype");
        // The raw value is copied, null included, so a parent without a budget type clears
        // yrpg_bgtype1.
        this.getView().getModel().setValue("yrpg_bgtype1", dy);
    }

    private static final String BUTTON_AP_KEY = "buttonap";

    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("buttonap");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        // The button does the same copy as afterCreateNewData, reading the parent's current value
        // at click time.
        if (StringUtils.equals(BUTTON_AP_KEY, source.getKey())) {
            IDataModel model = getView().getParentView().getModel(); //获取父页面的业务数据包
            Object dy = model.getValue("yrpg_bgtype");
            this.getView().getModel().setValue("yrpg_bgtype1", dy);
        }
    }
}
