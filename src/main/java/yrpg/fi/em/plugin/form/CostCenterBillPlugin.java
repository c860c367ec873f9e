/*
 * When costcompany changes, clears std_costcenter and refreshes the whole view.
 */
package yrpg.fi.em.plugin.form;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.sdk.plugin.Plugin;

/**
 * 成本中心录入 表单插件
 */
public class CostCenterBillPlugin extends AbstractBillPlugIn implements Plugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if("costcompany".equals(e.getProperty().getName())) {
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            // The cost center is cleared rather than checked, so any company change forces a new
            // choice.
            dataEntity.set("std_costcenter", null);
            this.getView().updateView();
        }
    }

}
