/*
 * Stops a payment change on a change contract bill when the requested expense total exceeds the
 * available balance of the project entries. For bills of type er_changecontractbill_BT_S with
 * change type C, beforeExecuteOperationTransaction sums the expense entry amounts and the project
 * available amounts and throws before the transaction.
 */
package yrpg.fi.em.plugin.operate;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.sdk.plugin.Plugin;

public class ChangeContracOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the bill type, the change type and the entry amounts that the check reads.
        e.getFieldKeys().add("stdbilltype");
        e.getFieldKeys().add("changetype");
        e.getFieldKeys().add("expenseentryentity.expenseamount");
        e.getFieldKeys().add("projectentryentity.yrpg_projectcanamount");
        e.getFieldKeys().add("projectentryentity.yrpg_writeoffamount");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            // 获取单据类型
            DynamicObject stdbilltype = bill.getDynamicObject("stdbilltype");
            String stdbilltypeNumber = stdbilltype.getString("number");
            String changetype = bill.getString("changetype");
            // Only this bill type with change type C is checked; every other bill passes.
            if ("er_changecontractbill_BT_S".equals(stdbilltypeNumber)) {
                if ("C".equals(changetype)) {
                    DynamicObjectCollection expenseentryentity = bill.getDynamicObjectCollection("expenseentryentity");
                    BigDecimal sumExenseamount = BigDecimal.ZERO;
                    String error = "";
                    for (DynamicObject expenseentry : expenseentryentity) {
                        BigDecimal expenseamount = expenseentry.getBigDecimal("expenseamount");
                        BigDecimal expebalanceamount = expenseentry.getBigDecimal("expebalanceamount");
                        sumExenseamount = sumExenseamount.add(expenseamount);
                    }
                    // 汇总立项可用余额
                    DynamicObjectCollection projectentryentity = bill.getDynamicObjectCollection("projectentryentity");
                    BigDecimal sumprojectcanamount = BigDecimal.ZERO;

                    // The comparison runs only for a positive expense total and at least one
                    // project entry; with no project entries, any amount passes.
                    if (sumExenseamount.compareTo(new BigDecimal(0)) > 0) {
                        if (projectentryentity.size() > 0) {
                            for (int i = 0; i < projectentryentity.size(); i++) {
                                DynamicObject endprojectentry = projectentryentity.get(i);
                                sumprojectcanamount = endprojectentry.getBigDecimal("yrpg_projectcanamount").add(sumprojectcanamount);
                            }
                            // Example: expenses of 300 and 200 give 500 and projects of 250 and
                            // 150 give 400, so 500 > 400 throws. Equal totals pass.
                            if (sumExenseamount.compareTo(sumprojectcanamount) > 0) {
                                throw new KDBizException("付款变更金额不能大于立项可用余额，请重新填写！");
                            }
                        }
                    } else if (sumExenseamount.compareTo(new BigDecimal(0)) == 0) {

                    }
                }
            }
        }
    }
}
