/*
 * Before the submit transaction, sets yrpg_islx on each bill to true when it has project entry
 * rows and false when it has none. onPreparePropertys adds the field to the loaded properties so
 * it can be written during the operation.
 */
package yrpg.fi.em.plugin.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.sdk.plugin.Plugin;

/**
 * @fileName :  ContractBillSubmitOpPlugin
 * @description : 合同单提交，根据是否存在关联立项分录设置是否立项字段
 */
public class ContractBillSubmitOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("yrpg_islx");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        for (DynamicObject dataEntity : e.getDataEntities()) {
            DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("projectentryentity");
            // The flag is recomputed every time the operation runs, so removing all project rows
            // clears a flag that was set earlier.
            if (entry.isEmpty()) {
                dataEntity.set("yrpg_islx", false);
            } else {
                dataEntity.set("yrpg_islx", true);
            }
        }
    }
}
