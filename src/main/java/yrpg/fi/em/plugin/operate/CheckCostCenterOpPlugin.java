/*
 * Before the operation's transaction, checks that each expense entry's cost center belongs,
 * through its accountorg, to the bill's cost-bearing company, and aborts on the first mismatch.
 */
package yrpg.fi.em.plugin.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.sdk.plugin.Plugin;

public class CheckCostCenterOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the company and each entry's cost center, which the check reads.
        super.onPreparePropertys(e);
        e.getFieldKeys().add("costcompany");//费用承担公司
        e.getFieldKeys().add("expenseentryentity.std_entrycostcenter");//分录成本中心
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            long companyID = dataEntity.getDynamicObject("costcompany").getLong("id");
            DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("expenseentryentity");
            for (DynamicObject row : dynamicObjectCollection) {
                DynamicObject costCenter = row.getDynamicObject("std_entrycostcenter");
                // Entries without a cost center are skipped; a cost center is expected to carry an
                // accountorg, and the bill a costcompany.
                if (costCenter != null) {
                    long id = costCenter.getDynamicObject("accountorg").getLong("id");
                    // Ids are compared as primitive longs, so equal ids match by value.
                    if (companyID != id) {
                        throw new KDBizException("成本中心不在费用承担公司下！");
                    }
                }
            }
        }

    }
}
