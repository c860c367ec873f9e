/*
 * When yrpg_tripexpenseitem changes on the bill, writes the same value into the tripexpenseitem
 * field of every tripentry row, so all trip rows share the header's expense item.
 */
package yrpg.fi.em.plugin.form;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.sdk.plugin.Plugin;

/**
 * 差旅补充申请单号新增其他费用时费用科目相同修改
 */
public class TripReqClickBillPlugin extends AbstractBillPlugIn implements Plugin {
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		if("yrpg_tripexpenseitem".equals(name)) {
			DynamicObject item = (DynamicObject) this.getModel().getValue("yrpg_tripexpenseitem");
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("tripentry");
			for(DynamicObject row : entryEntity) {
				row.set("tripexpenseitem", item);
			}
			// The rows are set on the data objects directly, so the whole view is refreshed to
			// show the new values.
			this.getView().updateView();
		}
	}
	
}
