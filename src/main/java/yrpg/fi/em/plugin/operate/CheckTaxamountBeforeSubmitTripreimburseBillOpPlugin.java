/*
 * Rejects a travel reimbursement bill when the sum of the original-currency tax totals across its
 * itinerary rows differs from the sum of its invoice tax amounts. Property preparation loads the
 * two entry fields. The check runs before the operation's transaction and throws a business
 * exception, so the first mismatching bill stops the whole batch.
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

/**
 * 差旅报销单校验：
 *          行程分录税额合计(原币) taxamounttotalori = 发票税额合计 taxamount_invoice
 */
public class CheckTaxamountBeforeSubmitTripreimburseBillOpPlugin  extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("tripentry.taxamounttotalori");
        e.getFieldKeys().add("invoiceentry.taxamount_invoice");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            // Both sums are reset for each bill and start at zero. A bill with neither itinerary
            // rows nor invoice rows therefore compares 0 with 0 and passes.
            BigDecimal sumtaxamount = new BigDecimal(0);
            BigDecimal sumtaxamountinvoice = new BigDecimal(0);

            DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
            // The size guard only skips the loop; an empty collection would add nothing anyway.
            if(tripentrys.size()>0){
                //行程分录行的原币税额合计总和
                for (DynamicObject tripentry : tripentrys) {
                    BigDecimal taxamount = tripentry.getBigDecimal("taxamounttotalori");
                    sumtaxamount = sumtaxamount.add(taxamount);
                }
            }

            DynamicObjectCollection invoiceentrys = bill.getDynamicObjectCollection("invoiceentry");
            if(invoiceentrys.size()>0){
                //发票信息行税额总和
                for (DynamicObject invoiceentry : invoiceentrys) {
                    BigDecimal taxamountinvoice = invoiceentry.getBigDecimal("taxamount_invoice");
                    sumtaxamountinvoice = sumtaxamountinvoice.add(taxamountinvoice);
                }
            }

            // compareTo compares numeric value regardless of scale. Example: itinerary totals of
            // 5.00 and 1.50 give 6.50, so invoices totalling 6.5 match, while invoices totalling
            // 6.00 cause a rejection. Unlike the expense-bill validator, no red-offset bills are
            // exempt.
            if(sumtaxamount.compareTo(sumtaxamountinvoice)!=0){
                throw new KDBizException("发票税额不等于费用明细中总发票税额，不允许提交");
            }

        }
    }
}
