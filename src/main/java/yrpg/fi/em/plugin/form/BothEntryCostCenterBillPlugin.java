/*
 * Clears entrycostcenter on the current expenseentryentity row whenever entrycostcompany changes,
 * then refreshes the whole view.
 */
package yrpg.fi.em.plugin.form;

import java.util.Iterator;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.sdk.plugin.Plugin;

public class BothEntryCostCenterBillPlugin extends AbstractBillPlugIn implements Plugin {
    /*
    单据体字段联动：费用所属主体、费用所属部门
     */
    @Override
    public void  propertyChanged(PropertyChangedArgs e){
        super.propertyChanged(e);
        String name =e.getProperty().getName();
       if("entrycostcompany".equals(name)){
                // The row to clear is the grid's current row. It is not taken from the change set.
                int index = this.getModel().getEntryCurrentRowIndex("expenseentryentity");
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("expenseentryentity");
                Iterator rowIterator = entryEntity.iterator();

                while(rowIterator.hasNext()) {
                    DynamicObject row = (DynamicObject)rowIterator.next();
                    // seq is one-based and the current row index is zero-based, so seq minus one
                    // is compared. For index 2, only the row with seq 3 is cleared.
                    if (index == row.getInt("seq") - 1) {
                        row.set("entrycostcenter", null);
                    }
                }

            this.getView().updateView();

        }
    }
}
