/*
 * Fills the trip expense item on a mobile trip child form from the yrpg_tripexpenseitem value of
 * its parent form. The value is set once when the form's data is created, and again on every row
 * added to tripentry, so new rows inherit the parent's item. A null parent value leaves the field
 * as it is.
 */
package yrpg.fi.em.plugin.form.mobile;

import java.util.EventObject;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.IFormView;
import kd.sdk.plugin.Plugin;

public class TripEntryMobBillPlugin extends AbstractMobBillPlugIn implements Plugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);//引入商旅明细数据
        IFormView parentView = this.getView().getParentView();
        IDataModel parentModel = parentView.getModel();
        DynamicObject item = (DynamicObject) parentModel.getValue("yrpg_tripexpenseitem");
        if (item != null) {
            this.getModel().setValue("tripexpenseitem",item);
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        if ("tripentry".equals(e.getEntryProp().getName())) {

            IFormView parentView = this.getView().getParentView();
            IDataModel parentModel = parentView.getModel();
            DynamicObject item = (DynamicObject) parentModel.getValue("yrpg_tripexpenseitem");
            if (item != null) {
                for (RowDataEntity rowDataEntity : e.getRowDataEntities()) {
                    DynamicObject row = rowDataEntity.getDataEntity();
                    // The rows are changed through DynamicObject.set rather than through the
                    // model, so updateView is called afterwards to show the new values.
                    row.set("tripexpenseitem", item);
                }
                this.getView().updateView();
            }
        }
    }


}
