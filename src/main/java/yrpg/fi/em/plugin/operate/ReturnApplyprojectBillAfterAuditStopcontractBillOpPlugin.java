/*
 * After a stop-contract bill is audited, this returns the stopped amounts to the project-approval
 * bill (er_applyprojectbill) that its project rows came from. First, the bill's balanceamount is
 * spread over the rows in order, with each row capped at its projectwriteoffamount, and each row's
 * share is stored in yrpg_invalamoun. Then oriapplyamount is added to five header balances of the
 * first row's project bill, and each row's yrpg_invalamoun is added to the expense row it points
 * at. The project bill is saved once per stop bill, and all stop bills are saved together at the
 * end so the stored shares persist.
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
* 说明：审核终止合同单归还项目立项金额
 */
public class ReturnApplyprojectBillAfterAuditStopcontractBillOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The bill type number, the applied amount and the row link fields are loaded here for use
        // after the transaction.
        e.getFieldKeys().add("stdbilltype.number");
        e.getFieldKeys().add("oriapplyamount");
        e.getFieldKeys().add("projectentryentity.projectbillno");
        e.getFieldKeys().add("projectentryentity.sourcebillid");
        e.getFieldKeys().add("projectentryentity.sourceentryid");
        e.getFieldKeys().add("projectentryentity.projectcanamount");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        for(DynamicObject bill : bills){
            DynamicObject billtype = bill.getDynamicObject("stdbilltype");  //终止合同单
            BigDecimal oriapplyamount = bill.getBigDecimal("oriapplyamount"); //本次冲销金额
            // Only bills whose type number is er_stopcontractbill_BT_S are processed. Other bills
            // are neither allocated nor applied to a project bill, though they are still included
            // in the final update.
            if("er_stopcontractbill_BT_S".equals(billtype.getString("number"))){
                DynamicObjectCollection projectentryentitys = bill.getDynamicObjectCollection("projectentryentity");  //项目立项状态
                BigDecimal balanceamount = bill.getBigDecimal("balanceamount");  //余额
                // Allocation runs only when the balance is positive; otherwise no row gets a new
                // yrpg_invalamoun.
                if(balanceamount.compareTo(BigDecimal.ZERO)>0){
                    for(DynamicObject projectentryentity :projectentryentitys){
                        BigDecimal projectwriteoffamount = projectentryentity.getBigDecimal("projectwriteoffamount");  //本次作废冲销
                        if(projectwriteoffamount.compareTo(BigDecimal.ZERO) > 0){
                            // Each row takes its full write-off while the balance allows it, and
                            // the next row gets whatever remains. With a balance of 150 and
                            // write-offs of 100 and 80, the rows get 100 and 50 and the balance
                            // ends at 0. Rows after that point, and rows with a write-off of zero
                            // or less, keep their existing yrpg_invalamoun.
                            if(balanceamount.compareTo(projectwriteoffamount) >= 0){  //余额大于等于本次作废冲销
                                projectentryentity.set("yrpg_invalamoun",projectwriteoffamount);
                                balanceamount = balanceamount.subtract(projectwriteoffamount);  //余额-本次作废冲销
                            }else if(balanceamount.compareTo(BigDecimal.ZERO) > 0){
                                projectentryentity.set("yrpg_invalamoun",balanceamount);
                                balanceamount = BigDecimal.ZERO;   //余额为0
                            }
                        }
                    }
                }
                if(projectentryentitys.size()>0){
                    // Only the first row's sourcebillid selects the project bill, and every row's
                    // sourceentryid is then matched against that bill's expense rows.
                    long sourcebillid = projectentryentitys.get(0).getLong("sourcebillid");   //来源单据
                    DynamicObject applyprojectbill = BusinessDataServiceHelper.loadSingle(sourcebillid, "er_applyprojectbill");  //应收项目立项
                    // The header balances grow by oriapplyamount as a whole, while the expense
                    // rows grow by each row's allocated share.
                    applyprojectbill.set("cancontractamount", applyprojectbill.getBigDecimal("cancontractamount").add(oriapplyamount)); //可使用合同额
                    applyprojectbill.set("availableamount", applyprojectbill.getBigDecimal("availableamount").add(oriapplyamount)); //项目可用金额
                    applyprojectbill.set("balanceamount", applyprojectbill.getBigDecimal("balanceamount").add(oriapplyamount)); //余额
                    applyprojectbill.set("billcanloanamount", applyprojectbill.getBigDecimal("billcanloanamount").add(oriapplyamount)); //单据可借款余额
                    applyprojectbill.set("notpayamount", applyprojectbill.getBigDecimal("notpayamount").add(oriapplyamount)); //未支付金额
                    for(DynamicObject projectentryentity : projectentryentitys){
                        long sourceentryid = projectentryentity.getLong("sourceentryid"); //应收项目立项明细
                        BigDecimal invalamoun = projectentryentity.getBigDecimal("yrpg_invalamoun"); //作废金额
                        DynamicObjectCollection expenseentryentitys = applyprojectbill.getDynamicObjectCollection("expenseentryentity");
                        if(expenseentryentitys.size()>0){
                            for(DynamicObject expenseentryentity : expenseentryentitys){
                                // A row whose sourceentryid matches no expense row changes
                                // nothing.
                                if(expenseentryentity.getLong("id") == sourceentryid){
                                    expenseentryentity.set("oriexpcancontractamount",expenseentryentity.getBigDecimal("oriexpcancontractamount").add(invalamoun)); //原币可用合同额
                                    expenseentryentity.set("expcancontractamount",expenseentryentity.getBigDecimal("expcancontractamount").add(invalamoun)); // 可用合同金额(本位币)
                                    expenseentryentity.set("orgiexpebalanceamount", expenseentryentity.getBigDecimal("orgiexpebalanceamount").add(invalamoun)); //无合同可用余额
                                    expenseentryentity.set("expebalanceamount", expenseentryentity.getBigDecimal("expebalanceamount").add(invalamoun)); // 无合同可用余额本位币
                                    expenseentryentity.set("canloanamount", expenseentryentity.getBigDecimal("canloanamount").add(invalamoun)); //  单据可借款余额原币
                                    expenseentryentity.set("canloancurramount", expenseentryentity.getBigDecimal("canloancurramount").add(invalamoun)); //单据可借款余额(本位币)
                                }
                            }
                        }
                    }
                    SaveServiceHelper.update(applyprojectbill);
                }
            }
        }
        // Saves the stop bills so that the yrpg_invalamoun shares set above are stored.
        SaveServiceHelper.update(bills);
    }
}
