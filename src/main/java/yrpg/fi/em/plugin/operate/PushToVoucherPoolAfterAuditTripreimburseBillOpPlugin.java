/*
 * Runs after an operation's transaction has committed and runs the yrpg_pushriminvoice operation
 * separately on each bill. The bill's entity type name is used as the form. On the first failure
 * it throws a business exception that carries the bill number and the result message, so later
 * bills in the batch are not processed.
 */
package yrpg.fi.em.plugin.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.sdk.plugin.Plugin;

public class  PushToVoucherPoolAfterAuditTripreimburseBillOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("billno");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            String billtype = bill.getDataEntityType().getName();
            String billno = bill.getString("billno");
            OperateOption option = OperateOption.create();
            // Each call passes a single primary key with default options, so every bill gets its
            // own result.
            OperationResult operationResult = OperationServiceHelper.executeOperate("yrpg_pushriminvoice", billtype,new Object[] {bill.getLong("id")}, option);
            if(!operationResult.isSuccess()){
                throw new KDBizException("\u5355\u636e" + billno + "\u63a8\u9001\u53d1\u7968\u81f3\u5168\u7968\u6c60\u5931\u8d25,\u8be6\u7ec6\u4fe1\u606f\u4e3a" + operationResult.getMessage());
            }
        }
    }
}
