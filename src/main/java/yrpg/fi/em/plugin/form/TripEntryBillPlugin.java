/*
 * When a new trip entry is created in a child form, copies the parent form's yrpg_tripexpenseitem
 * value into this form's tripexpenseitem field.
 */
package yrpg.fi.em.plugin.form;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.plugin.Plugin;

public class TripEntryBillPlugin extends AbstractFormPlugin implements Plugin {
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The form must be opened from a parent view whose model has a yrpg_tripexpenseitem field.
		IDataModel parentModel = this.getView().getParentView().getModel();
		DynamicObject item = (DynamicObject)parentModel.getValue("yrpg_tripexpenseitem");
		this.getModel().setValue("tripexpenseitem", item);
	}
}
