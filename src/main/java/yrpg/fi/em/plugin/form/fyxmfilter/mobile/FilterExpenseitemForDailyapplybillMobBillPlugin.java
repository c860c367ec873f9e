/*
 * Clears the expense item on every expense entry row whenever the header's academic flag, budget
 * type or yrpg_type field changes, then refreshes the view. The matching sub-form plugin builds
 * its expense item list filter from these same three fields, so the cleared rows must be picked
 * again under the new filter.
 */
package yrpg.fi.em.plugin.form.fyxmfilter.mobile;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.sdk.plugin.Plugin;

/**
 *  日常费用申请单移动端
 *
 */
public class FilterExpenseitemForDailyapplybillMobBillPlugin extends AbstractMobBillPlugIn implements Plugin{
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if("yrpg_academic".equals(e.getProperty().getName()) || "yrpg_bgtype".equals(e.getProperty().getName()) || "yrpg_type".equals(e.getProperty().getName())) {
            DynamicObject bill = this.getModel().getDataEntity(true);
            DynamicObjectCollection expenseentryentitys = bill.getDynamicObjectCollection("expenseentryentity");
            for(DynamicObject expenseentryentity : expenseentryentitys) {
                expenseentryentity.set("expenseitem",null);
            }
            // Rows were changed on the data entity directly rather than through the model, so the
            // whole view is refreshed to show the cleared items.
            this.getView().updateView();
        }
    }


}
