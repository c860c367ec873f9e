/*
 * Validator that, on submit only, rejects a bill with invoice rows whose remark and goods name
 * contain configured text while both VAT and other tax are zero. It reports the bill number and
 * the 1-based positions of those rows in one message.
 */
package yrpg.fi.em.plugin.operate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

class InvoiceIncomeTaxVaildator extends AbstractValidator {
    /**
     * Both match strings come from JVM system properties read when the validator is created.
     */
    private String goodsName = System.getProperty("yrpg.fi.em.invoicegoodsname");
    private String remark = System.getProperty("yrpg.fi.em.remark_invoice");

    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        // Every operation key other than "submit" passes without any check.
        if (operateKey.equals("submit")) {
            ExtendedDataEntity[] dataEntities = getDataEntities();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject bill = dataEntity.getDataEntity();
                DynamicObjectCollection invoiceentry = bill.getDynamicObjectCollection("invoiceentry");
                // A row matches only if all four conditions hold. compareTo is used for the
                // amounts, so 0 and 0.00 both count as zero.
                if (invoiceentry.size() > 0) {
                    //备注与货物名称包含配置值，且增值税金额、其他税金额均为0的发票行
                    List<DynamicObject> incomeTaxList = invoiceentry.stream().filter(
                            e -> e.getString("remark_invoice").contains(remark) &&
                                    e.getString("invoicegoodsname").contains(goodsName) &&
                                    e.getBigDecimal("yrpg_vat").compareTo(BigDecimal.ZERO) == 0&&
                                    e.getBigDecimal("yrpg_othertaxes").compareTo(BigDecimal.ZERO) == 0)
                            .collect(Collectors.toList());
                    if (incomeTaxList.size() > 0) {
                        String billno = bill.getString("billno");
                        ArrayList<String> indexs = new ArrayList<>();
                        for (DynamicObject row : incomeTaxList) {
                            // indexOf gives the row's position in the full invoice list, and
                            // adding 1 makes it 1-based, e.g. positions 0 and 2 give "1,3".
                            int i = invoiceentry.indexOf(row) + 1;
                            indexs.add(i+ "");
                        }
                        // Throwing stops the whole validation at the first failing bill, instead
                        // of adding a per-entity error.
                        throw new KDBizException("提交失败 ! 单据" + billno + "发票信息中第" +
                                                 String.join(",", indexs) + "行增资税，其他税 未填写 ！");
                    }
                }
            }
        }
    }
}
