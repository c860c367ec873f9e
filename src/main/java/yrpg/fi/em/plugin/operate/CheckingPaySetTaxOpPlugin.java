/*
 * Fills the tax on every social-insurance row (entry_operationtype "2") of each payment bill, so
 * that the row taxes add up to the tax on the summed amount. Tax is amount × 0.06 / 1.06, rounded
 * half up to two places. The method first computes the rounded tax on the total amount. It then
 * sets each row's tax and subtracts it from that total. Any leftover is added to the first
 * type-"2" row.
 */
package yrpg.fi.em.plugin.operate;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.sdk.plugin.Plugin;

/**
 * 付款申请单-社保付款分录-保险费用 计算税额=保险费用金额*6%/1.06，汇总误差补入分录
 */
public class CheckingPaySetTaxOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    /**
     * The three entry fields are loaded so that the loops below can read the amount and type and
     * write the tax.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        //分录-费用流水类型
        e.getFieldKeys().add("entryentity.entry_operationtype");
        //分录-保险费用-税额
        e.getFieldKeys().add("entryentity.yrpg_assurancetax");
        //分录-保险费用-金额
        e.getFieldKeys().add("entryentity.assuranceamount");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // 获取要保存的单据数据
        DynamicObject[] dynamicObjects = e.getDataEntities();
        // 循环处理每个单据
        for (DynamicObject dynamicObject : dynamicObjects) {
            // 获取所有分录
            DynamicObjectCollection entryrow = dynamicObject.getDynamicObjectCollection("entryentity");
            //税额总和
            BigDecimal taxTotal = BigDecimal.ZERO;
            //循环分录计算分录的税额总和
            for(DynamicObject entry : entryrow){
                // Rows of other types, and null amounts, are left out of the sum.
                String entryOperationtype = entry.getString("entry_operationtype");
                if("2".equals(entryOperationtype)){
                    BigDecimal assuranceamount = entry.getBigDecimal("assuranceamount");
                    if(assuranceamount != null){
                        taxTotal = taxTotal.add(assuranceamount);
                    }
                }
            }
            //汇总之和*6%   /1.06并保留两位小数
            taxTotal = taxTotal.multiply(BigDecimal.valueOf(0.06)).divide(BigDecimal.valueOf(1.06),2, BigDecimal.ROUND_HALF_UP);

            //循环分录取税额
            for(DynamicObject entry : entryrow){
                String entryOperationtype = entry.getString("entry_operationtype");
                if("2".equals(entryOperationtype)){
                    BigDecimal assuranceamount = entry.getBigDecimal("assuranceamount");
                    // Rows with a null or zero amount keep their current tax and subtract nothing.
                    if(assuranceamount != null&&assuranceamount.compareTo(BigDecimal.ZERO) != 0){
                        //税额=保险费用金额*6%  /1.06并保留两位小数
                        BigDecimal tax = assuranceamount.multiply(BigDecimal.valueOf(0.06)).divide(BigDecimal.valueOf(1.06),2, BigDecimal.ROUND_HALF_UP);
                        entry.set("yrpg_assurancetax",tax);
                        //减去已计算过的,留下误差
                        taxTotal =  taxTotal.subtract(tax);
                    }
                }
            }
            //误差不为0的时候存在小数点后两位的,使其在第一个分录补上误差
            if(taxTotal.compareTo(BigDecimal.ZERO) != 0) {
                for (DynamicObject entry : entryrow) {
                    String entryOperationtype = entry.getString("entry_operationtype");
                    // The residual goes to the first type-"2" row in entry order, whatever its
                    // amount, and break keeps it to that one row.
                    if ("2".equals(entryOperationtype)) {
                        BigDecimal yrpg_assurancetax = entry.getBigDecimal("yrpg_assurancetax");
                        entry.set("yrpg_assurancetax",yrpg_assurancetax.add(taxTotal));
                        break;
                    }
                }
            }
        }
    }
}
