/*
 * Rejects a travel reimbursement whose amount exceeds the amount on its source er_tripreqbill;
 * bills without a source are skipped.
 */
package yrpg.fi.em.plugin.operate;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

public class CheckBeforeSubmitTripBillOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        for(DynamicObject bill:bills){
            BigDecimal amount = bill.getBigDecimal("amount");//报销金额
            long sourceId = bill.getLong("sourcebillid");
            // A zero source id means there is no source application, so there is nothing to
            // compare.
            if (sourceId == 0L) {
                continue;
            }
            // Loads the source travel application by id to read its amount.
            DynamicObject erTripreimbursebill = BusinessDataServiceHelper.loadSingle(sourceId,"er_tripreqbill");
            BigDecimal applicationAmount = erTripreimbursebill.getBigDecimal("amount");//申请金额
            // Example: a reimbursement of 1200 against an application of 1000 gives 1 and is
            // rejected. An equal amount gives 0 and passes.
            int result = amount.compareTo(applicationAmount);
            //大于申请单上的金额不允许提交
            if(result>0){
                throw  new  KDBizException("差旅报销合计金额超过申请金额");
            }

        }
    }
}
