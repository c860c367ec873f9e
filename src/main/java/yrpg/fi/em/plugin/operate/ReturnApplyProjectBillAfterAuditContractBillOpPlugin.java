/*
 * After a change-contract bill is audited, this hands amounts back to the project-approval bill
 * (er_applyprojectbill) that each project row came from. It handles only bills whose type number
 * is er_changecontractbill_BT_S and whose change type is "C", and only rows with a negative
 * yrpg_writeoffamount. For such a row, the source project bill is loaded by sourcebillid. Its
 * header totals and the expense row whose id equals sourceentryid are adjusted by that amount, and
 * the project bill is saved on its own. The change bill itself is not written back.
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
* 说明：变更合同退回项目立项金额
 */
public class ReturnApplyProjectBillAfterAuditContractBillOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The fields read in afterExecuteOperationTransaction, including the row link fields and
        // yrpg_writeoffamount, are declared here so they are loaded with the bill.
        e.getFieldKeys().add("stdbilltype");
        e.getFieldKeys().add("changetype");
        e.getFieldKeys().add("projectentryentity.sourcebillid");
        e.getFieldKeys().add("projectentryentity.sourceentryid");
        e.getFieldKeys().add("projectentryentity.yrpg_writeoffamount");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        for(DynamicObject bill:bills){
            DynamicObject biiltype = bill.getDynamicObject("stdbilltype"); //变更合同
            String billtypeno = biiltype.getString("number");
            String changetype = bill.getString("changetype");   //变更类型
            if("er_changecontractbill_BT_S".equals(billtypeno) && "C".equals(changetype)){
                DynamicObjectCollection projectentryentitys = bill.getDynamicObjectCollection("projectentryentity");
                if(projectentryentitys.size()>0){
                    for(DynamicObject projectentryentity:projectentryentitys){
                        long sourceid = projectentryentity.getLong("sourcebillid"); //应收立项id
                        long sourceentryid = projectentryentity.getLong("sourceentryid");   //单据体
                        BigDecimal projectwriteoffamount = projectentryentity.getBigDecimal("yrpg_writeoffamount");
                        // The test reads as 0 > amount, so rows with a zero or positive write-off
                        // amount are skipped.
                        if(new BigDecimal(0).compareTo(projectwriteoffamount)>0){
                            // Each qualifying row loads and saves the project bill separately, so
                            // several rows that point at the same project bill are applied one
                            // after another.
                            DynamicObject applyprojectbill = BusinessDataServiceHelper.loadSingle(sourceid,"er_applyprojectbill");  //应收项目立项
                            BigDecimal contractamount = applyprojectbill.getBigDecimal("contractamount");  //合同总额
                            // Because the amount is negative, adding it lowers the contract total,
                            // while subtracting it raises the other balances. With -100, a
                            // contract total of 1000 becomes 900 and a usable contract amount of
                            // 300 becomes 400.
                            applyprojectbill.set("contractamount",contractamount.add(projectwriteoffamount));
                            BigDecimal cancontractamount = applyprojectbill.getBigDecimal("cancontractamount");  //可使用合同额
                            applyprojectbill.set("cancontractamount",cancontractamount.subtract(projectwriteoffamount));
                            BigDecimal notpayamount = applyprojectbill.getBigDecimal("notpayamount");  //未支付金额
                            applyprojectbill.set("notpayamount",notpayamount.subtract(projectwriteoffamount));
                            BigDecimal balanceamount = applyprojectbill.getBigDecimal("balanceamount");  //余额
                            applyprojectbill.set("balanceamount",balanceamount.subtract(projectwriteoffamount));
                            BigDecimal billcanloanamount = applyprojectbill.getBigDecimal("billcanloanamount");  //单据可借款余额
                            applyprojectbill.set("billcanloanamount",billcanloanamount.subtract(projectwriteoffamount));
                            // This uses the value of cancontractamount read before the update, so
                            // availableamount ends up equal to the new usable contract amount.
                            applyprojectbill.set("availableamount",cancontractamount.subtract(projectwriteoffamount));
                            DynamicObjectCollection expenseentryentitys = applyprojectbill.getDynamicObjectCollection("expenseentryentity"); //费用分录
                            if(expenseentryentitys.size()>0){
                                for(DynamicObject expenseentryentity:expenseentryentitys){
                                    // Only the expense row whose id matches sourceentryid is
                                    // changed; if no row matches, only the header amounts move.
                                    if(expenseentryentity.getLong("id")==sourceentryid){
                                        BigDecimal oriexpcontractamount = expenseentryentity.getBigDecimal("oriexpcontractamount"); //原币合同金额
                                        // The same sign rule as the header applies here: the two
                                        // contract-amount fields drop by the magnitude, and the
                                        // usable, loanable and no-contract balances in both
                                        // original and local currency rise by it.
                                        expenseentryentity.set("oriexpcontractamount",oriexpcontractamount.add(projectwriteoffamount));
                                        BigDecimal expcontractamount = expenseentryentity.getBigDecimal("expcontractamount"); //合同金额本位币
                                        expenseentryentity.set("expcontractamount",expcontractamount.add(projectwriteoffamount));
                                        BigDecimal oriexpcancontractamount = expenseentryentity.getBigDecimal("oriexpcancontractamount"); //原币可用合同
                                        expenseentryentity.set("oriexpcancontractamount",oriexpcancontractamount.subtract(projectwriteoffamount));
                                        BigDecimal expcancontractamount = expenseentryentity.getBigDecimal("expcancontractamount"); //可用合同额(本位币)
                                        expenseentryentity.set("expcancontractamount",expcancontractamount.subtract(projectwriteoffamount));
                                        BigDecimal canloanamount = expenseentryentity.getBigDecimal("canloanamount"); //单据可借款余额原币
                                        expenseentryentity.set("canloanamount",canloanamount.subtract(projectwriteoffamount));
                                        BigDecimal canloancurramount = expenseentryentity.getBigDecimal("canloancurramount");  //单据可借款余额(本位币)
                                        expenseentryentity.set("canloancurramount",canloancurramount.subtract(projectwriteoffamount));
                                        BigDecimal orgiexpebalanceamount = expenseentryentity.getBigDecimal("orgiexpebalanceamount");  //无合同原币
                                        expenseentryentity.set("orgiexpebalanceamount",orgiexpebalanceamount.subtract(projectwriteoffamount));
                                        BigDecimal expebalanceamount = expenseentryentity.getBigDecimal("expebalanceamount");  //无合同可用(本位币)
                                        expenseentryentity.set("expebalanceamount",expebalanceamount.subtract(projectwriteoffamount));
                                    }
                                }
                            }
                            // The update for this project bill is issued inside the row loop,
                            // right after its fields are set.
                            SaveServiceHelper.update(applyprojectbill);
                        }
                    }
                }
            }
        }
    }
}
