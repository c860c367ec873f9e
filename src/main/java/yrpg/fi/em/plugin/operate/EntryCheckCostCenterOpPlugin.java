/*
 * Stops an operation when an expense entry row's cost center belongs to a different accounting
 * organization than that row's cost-bearing company. It first has both entry fields loaded, then
 * checks every row of every bill before the operation's transaction runs.
 */
package yrpg.fi.em.plugin.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.sdk.plugin.Plugin;

/**
 * 校验费用明细中的成本中心是否属于费用承担公司
 */

public class EntryCheckCostCenterOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Both fields are added so that they are loaded for the check even when the operation
        // would not load them otherwise.
        e.getFieldKeys().add("expenseentryentity.entrycostcompany");
        e.getFieldKeys().add("expenseentryentity.entrycostcenter");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        for(DynamicObject dataEntity : e.getDataEntities()){
            DynamicObjectCollection expenseentryentity = dataEntity.getDynamicObjectCollection("expenseentryentity");
            for(DynamicObject row:expenseentryentity){
                long companyID = row.getDynamicObject("entrycostcompany").getLong("id");
                DynamicObject costCenter = row.getDynamicObject("entrycostcenter");
                // Rows without a cost center pass. A single mismatch throws and aborts the
                // operation for every bill in the batch.
                if(costCenter!=null){
                    long id = costCenter.getDynamicObject("accountorg").getLong("id");
                    if(companyID!=id){
                        throw  new KDBizException("成本中心不在费用承担公司下！");
                    }
                }

            }
        }
    }


}
