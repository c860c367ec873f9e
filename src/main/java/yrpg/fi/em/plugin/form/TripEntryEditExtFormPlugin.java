/*
 * Keeps the allowance type and travel location in step between a trip entry edit form and the form
 * that opened it. afterCreateNewData copies both values down from the parent when a parent view
 * exists, and a click on btnok copies the edited values back up.
 */
package yrpg.fi.em.plugin.form;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.plugin.Plugin;

public class TripEntryEditExtFormPlugin extends AbstractFormPlugin implements Plugin{
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] {"btnok"});
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		IDataModel model = this.getModel();
		switch (((Control) evt.getSource()).getKey()) {
		case "btnok":
			IFormView parentView = this.getView().getParentView();
			IDataModel parentModel = parentView.getModel();
			String allowancetypepamo = (String)parentModel.getValue("yrpg_allowancetype");
			String travellocationpamo = (String)parentModel.getValue("yrpg_travellocation");
			// A parent field is overwritten only if it already holds a non-null value; a field
			// that is null in the parent stays null.
			if (allowancetypepamo != null) {
				parentModel.setValue("yrpg_allowancetype",model.getValue("yrpg_allowancetype"));
			}
			if(travellocationpamo != null) {
				parentModel.setValue("yrpg_travellocation",model.getValue("yrpg_travellocation"));
			}
			break;
		}		
	}
	
	//差旅单新增时从主单带出补助类型和出差类型
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		IFormView parentView = this.getView().getParentView();
		// With no parent view, the new entry keeps whatever values the model gave these fields.
		if(parentView!=null) {
			IDataModel parentModel = parentView.getModel();
			IDataModel model = this.getModel();
			model.setValue("yrpg_allowancetype",parentModel.getValue("yrpg_allowancetype"));
			model.setValue("yrpg_travellocation",parentModel.getValue("yrpg_travellocation"));
		}
	}
	
}
