/*
 * Copies the budget type from the parent view's model into this mobile form and, based on that
 * type's number, makes one basedata field mandatory. afterBindData does both once the form's data
 * is bound. A click on the buttonap control copies the parent's value again but leaves the
 * mandatory flags unchanged. Both paths read yrpg_bgtype from the parent view, so this form
 * expects to be opened from a parent whose model holds that field.
 */
package yrpg.fi.em.plugin.form.mobile;

import java.util.EventObject;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;

/*
 * 按父页面的预算类型设置必录字段，并把预算类型带到当前表单
 */
public class BgTypeMobBillPlugin extends AbstractMobBillPlugIn {
    /**
     * 加载数据完成后事件-initialize()->CreateNewData()->afterCreateNewData()->afterBindData();
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = getView().getParentView().getModel(); //获取父页面的业务数据包
        DynamicObject dy = (DynamicObject) model.getValue("yrpg_bgtype"); //父页面的预算类型
        // When the parent has no budget type, no field is made mandatory and yrpg_bgtype1 is left
        // as it was.
        if (dy != null) {
            String Bgtype = dy.getString("number"); //字符串
            if (Bgtype != null) {
                if ("LX002".equals(Bgtype)) {
                    BasedataEdit yrpg_costelem = (BasedataEdit) this.getView().getControl("yrpg_costelem");
                    // Each branch sets the mandatory flag twice: on the BasedataEdit control and
                    // on the BasedataProp it edits. A number other than LX001, LX002 or LX003
                    // leaves all three fields optional.
                    yrpg_costelem.setMustInput(true);
                    BasedataProp yrpg_costelem1 = (BasedataProp) yrpg_costelem.getProperty();
                    yrpg_costelem1.setMustInput(true);
                } else if ("LX003".equals(Bgtype)) {
                    BasedataEdit yrpg_costelem = (BasedataEdit) this.getView().getControl("yrpg_product");
                    yrpg_costelem.setMustInput(true);
                    BasedataProp yrpg_costelem1 = (BasedataProp) yrpg_costelem.getProperty();
                    yrpg_costelem1.setMustInput(true);
                } else if ("LX001".equals(Bgtype)) {
                    BasedataEdit yrpg_costelem = (BasedataEdit) this.getView().getControl("yrpg_business");
                    yrpg_costelem.setMustInput(true);
                    BasedataProp yrpg_costelem1 = (BasedataProp) yrpg_costelem.getProperty();
                    yrpg_costelem1.setMustInput(true);
                }
                // The budget type is copied whatever its number, including numbers that matched no
                // branch.
                this.getView().getModel().setValue("yrpg_bgtype1", dy);
            }
        }
    }

    private static final String BUTTON_AP_KEY = "buttonap";

    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("buttonap");
    }

    @Override
    public void click(EventObject evt) {
        // Unlike afterBindData, this copies the raw value, null included, and does not revisit the
        // mandatory flags. A budget type changed on the parent therefore updates yrpg_bgtype1 but
        // not which field is required.
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (StringUtils.equals(BUTTON_AP_KEY, source.getKey())) {
            IDataModel model = getView().getParentView().getModel(); //获取父页面的业务数据包
            Object dy = model.getValue("yrpg_bgtype");
            this.getView().getModel().setValue("yrpg_bgtype1", dy);
        }
    }
}
