/*
 * On submit, registers a validator that reports each expense detail row that has no order number
 * and no linked invoice number but carries a non-zero approved tax, adding one message per such
 * row and throwing nothing.
 */
package yrpg.fi.em.plugin.operate;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

/**
 * 出差费用报销单提交时校验发票，发票信息填了税率、税额，必须关联发票
 *
 */
public class TripReimburseSubmitTaxVaOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new InvoiceValidator());
    }

    class InvoiceValidator extends AbstractValidator {
        @Override
        public void validate() {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject bill = dataEntity.getDataEntity();
                validInvoiceR(dataEntity, bill);
            }
        }

        private void validInvoiceR(ExtendedDataEntity dataEntity, DynamicObject bill) {
            // i counts trip cards and j counts rows within the current card, both starting from 1,
            // so a message points to, for example, trip card 2, detail 3.
            int i = 0;
            int j = 0;
            for (DynamicObject tripentry : bill.getDynamicObjectCollection("tripentry")) {
                i += 1;
                j = 0;
                //费用明细
                for (DynamicObject entryEntity : tripentry.getDynamicObjectCollection("entryentity")) {
                    j += 1;
                    // 订单号为空且未关联发票时，填写了税额则报错
                    String orderNum = entryEntity.getString("ordernum");
                    if (StringUtils.isEmpty(orderNum)) {
                        // 关联发票
                        String invoicenoentry = entryEntity.getString("invoiceno_entry");
                        if (StringUtils.isEmpty(invoicenoentry)) {
                            BigDecimal approvetax = entryEntity.getBigDecimal("approvetax");
                            // A null or zero tax passes; any other value, including a negative
                            // one, is reported.
                            if (approvetax != null && approvetax.compareTo(BigDecimal.ZERO) != 0) {
                                this.addErrorMessage(dataEntity,
                                        String.format("行程卡片(%s),差旅明细(%s)填写了税率、税额，请关联对应发票后提交", i, j));
                            }
                        }
                    }
                }
            }
        }
    }
}
