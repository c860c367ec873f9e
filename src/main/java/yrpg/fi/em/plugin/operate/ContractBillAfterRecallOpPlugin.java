/*
 * Reverses a supplementary contract change (bill type er_changecontractbill_BT_S, change type C)
 * on its source project application after the change is recalled. Each project row with a positive
 * write-off amount returns that amount to the application. On the header, the contract amount
 * drops by the amount while the contractable, unpaid, balance and loanable amounts rise by it. The
 * matching expense row gets the same reversal across its contract, contractable, loanable and
 * balance fields. The submit plugin applies exactly the opposite adjustments, so the figures
 * return to their earlier values when a recall carries the same row amounts as the submit before
 * it.
 */
package yrpg.fi.em.plugin.operate;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 申请单&借款单-工程项目已经写开合同，合同变更-补充合同（变更类型C）撤回后回冲申请单金额：
 * 合同金额减去本次核销金额，可用金额加回本次核销金额
 */
public class ContractBillAfterRecallOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads what is needed to pick qualifying bills and to find the source application and its
        // row.
        e.getFieldKeys().add("stdbilltype"); //标准单据类型
        e.getFieldKeys().add("changetype"); //合同变更类型
        e.getFieldKeys().add("projectentryentity.sourcebillid");//申请单/借款单id
        e.getFieldKeys().add("projectentryentity.sourceentryid");//申请单/借款单分录id
        e.getFieldKeys().add("projectentryentity.yrpg_writeoffamount");//本次核销金额
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        for(DynamicObject bill:bills){
            DynamicObject biiltype = bill.getDynamicObject("stdbilltype");
            String billtypeno = biiltype.getString("number");
            String changetype = bill.getString("changetype");
            // Bills of other types, or with other change types, are left untouched.
            if("er_changecontractbill_BT_S".equals(billtypeno) && "C".equals(changetype)){
                //获取合同变更分录，并且本次核销金额大于0
                DynamicObjectCollection projectentryentitys = bill.getDynamicObjectCollection("projectentryentity");
                if(projectentryentitys.size()>0){
                    for(DynamicObject projectentryentity:projectentryentitys){
                        long sourceid = projectentryentity.getLong("sourcebillid");
                        long sourceentryid = projectentryentity.getLong("sourceentryid");
                        BigDecimal projectwriteoffamount = projectentryentity.getBigDecimal("yrpg_writeoffamount");
                        // Only strictly positive write-off amounts are reversed, so a row with 0
                        // changes nothing.
                        if(new BigDecimal(0).compareTo(projectwriteoffamount)<0){
                           // 根据sourceid获取申请单
                            DynamicObject applyprojectbill = BusinessDataServiceHelper.loadSingle(sourceid,"er_applyprojectbill");
                            BigDecimal contractamount = applyprojectbill.getBigDecimal("contractamount");
                            // Example: contract amount 1000 with a write-off of 200 becomes 800.
                            applyprojectbill.set("contractamount",contractamount.subtract(projectwriteoffamount));
                            BigDecimal cancontractamount = applyprojectbill.getBigDecimal("cancontractamount");
                            // Example: contractable amount 300 with a write-off of 200 becomes
                            // 500.
                            applyprojectbill.set("cancontractamount",cancontractamount.add(projectwriteoffamount));
                            BigDecimal notpayamount = applyprojectbill.getBigDecimal("notpayamount");
                            applyprojectbill.set("notpayamount",notpayamount.add(projectwriteoffamount));
                            BigDecimal balanceamount = applyprojectbill.getBigDecimal("balanceamount");
                            applyprojectbill.set("balanceamount",balanceamount.add(projectwriteoffamount));
                            BigDecimal billcanloanamount = applyprojectbill.getBigDecimal("billcanloanamount");
                            applyprojectbill.set("billcanloanamount",billcanloanamount.add(projectwriteoffamount));
                            // The available amount is derived from the old contractable amount
                            // plus the write-off, so it equals the new contractable amount (300 +
                            // 200 = 500) whatever its previous value was.
                            applyprojectbill.set("availableamount",cancontractamount.add(projectwriteoffamount));
                            // 从单据的费用明细中获取到申请单分录，并把申请单分录中的一些费用完成情况加回本次金额
                            DynamicObjectCollection expenseentryentitys = applyprojectbill.getDynamicObjectCollection("expenseentryentity");

                            if(expenseentryentitys.size()>0){
                                for(DynamicObject expenseentryentity:expenseentryentitys){
                                    // Only the expense row whose id equals sourceentryid is
                                    // changed; if no row matches, only the header changes are
                                    // saved.
                                    if(expenseentryentity.getLong("id")==sourceentryid){
                                        // 原币金额的参数
                                        BigDecimal oriexpcontractamount = expenseentryentity.getBigDecimal("oriexpcontractamount");
                                        // On this row, the contract amounts fall and the
                                        // contractable, loanable and balance amounts rise by the
                                        // write-off, mirroring the header.
                                        expenseentryentity.set("oriexpcontractamount",oriexpcontractamount.subtract(projectwriteoffamount));
                                        BigDecimal expcontractamount = expenseentryentity.getBigDecimal("expcontractamount");
                                        expenseentryentity.set("expcontractamount",expcontractamount.subtract(projectwriteoffamount));
                                        BigDecimal oriexpcancontractamount = expenseentryentity.getBigDecimal("oriexpcancontractamount");
                                        expenseentryentity.set("oriexpcancontractamount",oriexpcancontractamount.add(projectwriteoffamount));
                                        BigDecimal expcancontractamount = expenseentryentity.getBigDecimal("expcancontractamount");
                                        expenseentryentity.set("expcancontractamount",expcancontractamount.add(projectwriteoffamount));
                                        BigDecimal canloanamount = expenseentryentity.getBigDecimal("canloanamount");
                                        expenseentryentity.set("canloanamount",canloanamount.add(projectwriteoffamount));
                                        BigDecimal canloancurramount = expenseentryentity.getBigDecimal("canloancurramount");
                                        expenseentryentity.set("canloancurramount",canloancurramount.add(projectwriteoffamount));
                                        BigDecimal orgiexpebalanceamount = expenseentryentity.getBigDecimal("orgiexpebalanceamount");
                                        expenseentryentity.set("orgiexpebalanceamount",orgiexpebalanceamount.add(projectwriteoffamount));
                                        BigDecimal expebalanceamount = expenseentryentity.getBigDecimal("expebalanceamount");
                                        expenseentryentity.set("expebalanceamount",expebalanceamount.add(projectwriteoffamount));
                                    }
                                }
                            }

                            // The application is saved once for each qualifying project row, right
                            // after that row's adjustment.
                            SaveServiceHelper.update(applyprojectbill);
                        }
                    }
                }
            }
        }
    }
}
