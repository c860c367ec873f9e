/*
 * For bills whose yrpg_ifcontract flag is set, requires every expense row to name at least one
 * invoice, and its amount to match the summed totals of those invoices within 0.01. The validator
 * reads invoiceno_entry as a comma-separated list of invoice numbers. It sums totalamount over the
 * invoice rows whose invoiceno appears in that list and compares the result with expenseamount.
 * The first row that fails throws a KDBizException, which ends validation for the whole batch
 * instead of marking a single bill.
 */
package yrpg.fi.em.plugin.operate;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.sdk.plugin.Plugin;

/**
 * @fileName :  ContractSubmitOpPlugin
 * @description : 提交时校验费用明细的报销金额是否与关联发票总金额匹配
 */
public class ContractSubmitOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("yrpg_ifcontract");
        e.getFieldKeys().add("expenseentryentity.expenseamount");
        e.getFieldKeys().add("expenseentryentity.taxrate");
        e.getFieldKeys().add("expenseentryentity.invoiceno_entry");
        e.getFieldKeys().add("expenseentryentity.seq");
        e.getFieldKeys().add("invoiceentry.invoiceno");
        e.getFieldKeys().add("invoiceentry.totalamount");
        e.getFieldKeys().add("invoiceentry.alltaxrate");
    }

    /**
     * 费用明细报销金额须与关联发票总金额之和一致（允许0.01误差）
     *
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator is added before the base class handler is called.
        e.addValidator(new ContractValidator());
        super.onAddValidators(e);
    }

    class ContractValidator extends AbstractValidator {
        @Override
        public String getEntityKey() {
            return entityKey;
        }

        @Override
        public void validate() {
            for (ExtendedDataEntity extendedDataEntity : dataEntities) {
                DynamicObject dataEntity = extendedDataEntity.getDataEntity();
                // Bills without the flag skip every check, including the invoice-link requirement.
                if (!dataEntity.getBoolean("yrpg_ifcontract")) {
                    continue;
                }
                DynamicObjectCollection expenseEntry = dataEntity.getDynamicObjectCollection("expenseentryentity");
                DynamicObjectCollection invoiceEntry = dataEntity.getDynamicObjectCollection("invoiceentry");
                for (DynamicObject expenseRow : expenseEntry) {
                    int expenseSeq = expenseRow.getInt("seq");
                    String invoiceNumbers = expenseRow.getString("invoiceno_entry");
                    BigDecimal expenseAmount = expenseRow.getBigDecimal("expenseamount");
                    // An empty invoice number string counts as no linked invoice.
                    if (invoiceNumbers.isEmpty()) {
                        throw new KDBizException("费用明细第" + expenseSeq + "行未关联发票！");
                    } else {
                        // Split pieces are not trimmed, so each piece must match an invoice number
                        // exactly as written, including any spaces.
                        List<String> numbers = Arrays.asList(invoiceNumbers.split(","));
                        BigDecimal invoiceAmount = BigDecimal.ZERO;
                        for (DynamicObject invoiceRow : invoiceEntry) {
                            String invoiceNo = invoiceRow.getString("invoiceno");
                            // The test runs once per invoice row. Two invoice rows with the same
                            // number are both counted, while a number listed twice in the string
                            // is counted once.
                            if (numbers.contains(invoiceNo)) {
                                invoiceAmount = invoiceAmount.add(invoiceRow.getBigDecimal("totalamount"));
                            }
                        }
                        // Passes when the amount lies within invoiceAmount ± 0.01 inclusive.
                        // Example: invoices total 99.99, so the range is [99.98, 100.00] and
                        // 100.00 passes. With a total of 99.98 the range is [99.97, 99.99] and
                        // 100.00 fails.
                        if (expenseAmount.compareTo(invoiceAmount.add(BigDecimal.valueOf(0.01))) > 0 || expenseAmount.compareTo(invoiceAmount.subtract(BigDecimal.valueOf(0.01))) < 0) {
                            throw new KDBizException("费用明细第" + expenseSeq + "行与关联发票总金额不匹配！");
                        }
                    }
                }
            }
        }
    }
}
