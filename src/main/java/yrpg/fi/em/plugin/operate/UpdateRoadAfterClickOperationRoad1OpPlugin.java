/*
 * After the operation's transaction completes, sets yrpg_road to "节点1" on every bill in the
 * operation. onPreparePropertys makes sure that field is loaded, so it can be set.
 */
package yrpg.fi.em.plugin.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

public class UpdateRoadAfterClickOperationRoad1OpPlugin extends AbstractOperationServicePlugIn implements Plugin {

	@Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("yrpg_road");
    }
	
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		
		DynamicObject[] bills = e.getDataEntities();
		for(DynamicObject bill : bills) {
			bill.set("yrpg_road", "节点1");
		}
		// All bills are written back in a single update call, after the loop.
		SaveServiceHelper.update(bills);
	}
}
