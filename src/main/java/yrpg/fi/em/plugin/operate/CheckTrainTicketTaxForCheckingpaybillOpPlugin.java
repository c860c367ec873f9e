/*
 * Before an operation's transaction, sums yrpg_pmse over the entryentity rows whose operation type
 * is "4" and whose service item is TICKET, and sums the tax amount of every invoice row. When the
 * two totals differ, it throws a business exception. Property preparation loads the four fields
 * read here. The first bill whose totals differ aborts the whole batch.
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

public class CheckTrainTicketTaxForCheckingpaybillOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("entryentity.entry_operationtype");
        e.getFieldKeys().add("entryentity.serviceitem");
        e.getFieldKeys().add("entryentity.yrpg_pmse");
        e.getFieldKeys().add("invoiceentry.taxamount_invoice");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            DynamicObjectCollection entryentitys = bill.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection invoiceentrys = bill.getDynamicObjectCollection("invoiceentry");
            BigDecimal sumpmse = new BigDecimal(0);
            BigDecimal suminvotaxamount = new BigDecimal(0);
            // Rows failing either condition add nothing. Both strings are compared exactly, so a
            // service item written in another case would not count.
            for (DynamicObject entryentity : entryentitys) {
                //汇总火车票分录税额，与发票税额比对
                if("4".equals(entryentity.getString("entry_operationtype")) && "TICKET".equals(entryentity.getString("serviceitem"))){
                    sumpmse = sumpmse.add(entryentity.getBigDecimal("yrpg_pmse"));
                }
            }
            // Unlike the entry rows, every invoice row is counted, with no filter.
            for (DynamicObject invoiceentry : invoiceentrys) {
                suminvotaxamount = suminvotaxamount.add(invoiceentry.getBigDecimal("taxamount_invoice"));
            }
            // compareTo ignores scale. Example: matching rows of 1.20 and 0.80 total 2.00, which
            // equals an invoice total of 2.0. A bill with no matching rows but an invoice tax of
            // 0.50 compares 0 with 0.50 and is rejected.
            if(sumpmse.compareTo(suminvotaxamount)!=0){
                throw new KDBizException("关联信息分录税额总额与发票信息税额总额不一致,请检查");
            }
        }
    }
}
