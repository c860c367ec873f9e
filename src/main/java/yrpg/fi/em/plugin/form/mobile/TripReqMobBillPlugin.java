/*
 * Copies the header trip expense item onto every row of the trip entry whenever that header field
 * changes, then refreshes the view.
 */
package yrpg.fi.em.plugin.form.mobile;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.sdk.plugin.Plugin;

public class TripReqMobBillPlugin extends AbstractMobBillPlugIn implements Plugin{
	public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("yrpg_tripexpenseitem".equals(name)){
            DynamicObject bg_tripexpenseitem= (DynamicObject)this.getModel().getValue("yrpg_tripexpenseitem");
            DynamicObjectCollection em_trip_entry = this.getModel().getEntryEntity("tripentry");
            for (DynamicObject e1 : em_trip_entry) {
                // Rows are set on the entry's entity objects rather than through model setValue,
                // so updateView below redraws them; a null header value clears each row.
                e1.set("tripexpenseitem",bg_tripexpenseitem);
            }
            this.getView().updateView();
        }
	}
}
