/*
 * Clears the expense item on every expense entry row whenever the header's academic flag, budget
 * type or bill type field changes, then refreshes the view. The matching sub-form plugin filters
 * the expense item picker by these three fields, so stale picks must be removed.
 */
package yrpg.fi.em.plugin.form.fyxmfilter.mobile;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.sdk.plugin.Plugin;

/**
 *  对公报销单移动端
 *
 */
public class FilterExpenseitemForDgbxMobBillPlugin extends AbstractMobBillPlugIn implements Plugin{
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if("yrpg_academic".equals(e.getProperty().getName()) || "yrpg_bgtype".equals(e.getProperty().getName()) || "yrpg_billtypefield".equals(e.getProperty().getName())) {
            DynamicObject bill = this.getModel().getDataEntity(true);
            DynamicObjectCollection expenseentryentitys = bill.getDynamicObjectCollection("expenseentryentity");
            for(DynamicObject expenseentryentity : expenseentryentitys) {
                expenseentryentity.set("expenseitem",null);
            }
            // Rows were set on the data entity directly rather than through the model, so the view
            // is refreshed to show the cleared items.
            this.getView().updateView();
        }
    }


}
