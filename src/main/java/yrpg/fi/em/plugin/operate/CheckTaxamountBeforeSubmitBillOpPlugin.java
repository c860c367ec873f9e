/*
 * Adds a validator to an operation on expense reimbursement bills. The validator sums the
 * expense-detail tax amounts and the invoice tax amounts of each bill and reports an error on any
 * bill where the two differ. Red-offset bills are skipped. Property preparation loads the two
 * entry tax fields and the red-offset flag so the validator can read them. Unlike a thrown
 * exception, the validator attaches its message to the individual failing bill and lets the other
 * bills be checked.
 */
package yrpg.fi.em.plugin.operate;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.sdk.plugin.Plugin;

/**
 * 费用报销单校验：
 *         费用明细税额合计 = 发票税额合计（冲销单除外）
 *
 */
public class CheckTaxamountBeforeSubmitBillOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Entry fields are named with their entry key as prefix, so the entry rows are loaded with
        // these columns.
        e.getFieldKeys().add("expenseentryentity.taxamount");
        e.getFieldKeys().add("invoiceentry.taxamount_invoice");
        e.getFieldKeys().add("isredoffset");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Registering the validator here makes the platform call its validate() for the bills of
        // this operation.
        e.addValidator(new CheckTaxAmountValidator());
    }
    /**
     * This is a non-static inner class, so each instance belongs to the enclosing plugin instance.
     * Its validate() goes through every bill handed to it.
     */
    class CheckTaxAmountValidator extends AbstractValidator {

        @Override
        public void validate() {
            RowDataModel rowDataModel = new RowDataModel(this.entityKey,
                    this.getValidateContext().getSubEntityType());

            for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
                rowDataModel.setRowContext(rowDataEntity.getDataEntity());
                DynamicObject bill = rowDataEntity.getDataEntity();
                // Red-offset bills skip both sums and never receive an error.
                boolean isredoffset = bill.getBoolean("isredoffset");
                //冲销单不进行校验
                if(!isredoffset){
                    // Both sums start at zero, so a bill with no expense rows and no invoice rows
                    // compares 0 with 0 and passes.
                    BigDecimal sumtaxamount = new BigDecimal(0);
                    BigDecimal sumtaxamountinvoice = new BigDecimal(0);
                    DynamicObjectCollection expenseentryentitys = bill.getDynamicObjectCollection("expenseentryentity");
                    if(expenseentryentitys.size()>0){
                        //费用明细分录行的税额总和
                        for (DynamicObject expenseentryentity : expenseentryentitys) {
                            BigDecimal taxamount = expenseentryentity.getBigDecimal("taxamount");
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
                    // compareTo compares values regardless of scale, so 10.00 and 10.0 count as
                    // equal. Example: expense rows of 6.00 and 4.00 total 10.00, and invoice rows
                    // of 3.00 and 6.00 total 9.00, so that bill gets an error while the remaining
                    // bills are still checked.
                    if(sumtaxamount.compareTo(sumtaxamountinvoice)!=0)
                        this.addErrorMessage(rowDataEntity, "发票税额不等于费用明细中总发票税额，不允许提交");
                }

            }
        }
    }

}
