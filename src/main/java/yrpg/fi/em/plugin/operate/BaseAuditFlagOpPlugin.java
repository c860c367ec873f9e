/*
 * Operation plugin that only widens which fields the platform loads for the records being operated
 * on; it changes no data itself.
 */
package yrpg.fi.em.plugin.operate;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.sdk.plugin.Plugin;

public class BaseAuditFlagOpPlugin extends AbstractOperationServicePlugIn  implements Plugin{
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Each key added here is loaded onto the entities the operation receives.
        e.getFieldKeys().add("yrpg_hisparent");
        e.getFieldKeys().add("yrpg_isaudit");
        e.getFieldKeys().add("parent");
    }
}
