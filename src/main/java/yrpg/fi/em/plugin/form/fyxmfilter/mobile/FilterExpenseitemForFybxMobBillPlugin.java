/*
 * Clears the expense item on all expense entry rows when the header's academic flag, budget type
 * or bill type field changes, then refreshes the view. Those three fields drive the expense item
 * filter in the sub-form plugin, so earlier picks could no longer fit.
 */
package yrpg.fi.em.plugin.form.fyxmfilter.mobile;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.sdk.plugin.Plugin;

/**
 *  费用报销单移动端
 *
 */
public class FilterExpenseitemForFybxMobBillPlugin extends AbstractMobBillPlugIn implements Plugin{
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if("yrpg_academic".equals(e.getProperty().getName()) || "yrpg_bgtype".equals(e.getProperty().getName()) || "yrpg_billtypefield".equals(e.getProperty().getName())) {
            DynamicObject bill = this.getModel().getDataEntity(true);
            DynamicObjectCollection expenseentryentitys = bill.getDynamicObjectCollection("expenseentryentity");
            // 清空所有分录行的费用项目
            for(DynamicObject expenseentryentity : expenseentryentitys) {
                expenseentryentity.set("expenseitem",null);
            }
            // The rows were updated on the data entity itself, so a full view refresh is needed
            // for the cleared items to appear.
            this.getView().updateView();
        }
    }


}
