/*
 * Registers a validator on this operation that rejects a bill when an expense detail line has a
 * non-zero tax rate or tax amount but no invoice number. onPreparePropertys names the
 * expense-entry and invoice fields to load, and onAddValidators attaches the inner validator. The
 * validator walks every expense entry of every bill in the batch and records one error per
 * offending line against that bill. Lines that have an invoice number pass, as do lines whose tax
 * rate and tax amount are both null or zero.
 */
package yrpg.fi.em.plugin.operate;

import com.alibaba.druid.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.sdk.plugin.Plugin;

public class CheckInvoiceBeforeSubmitDailyReimbursOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only the field keys listed here are loaded onto the bill for the operation, so any field
        // the validator reads must be added to this list.
        e.getFieldKeys().add("expenseentryentity.expenseitem");
        e.getFieldKeys().add("expenseentryentity.invoiceno_entry");
        e.getFieldKeys().add("expenseentryentity.taxrate");
        e.getFieldKeys().add("expenseentryentity.taxamount");
        e.getFieldKeys().add("invoiceentry.invoiceno");
        e.getFieldKeys().add("invoiceentry.invoicetype");
        e.getFieldKeys().add("invoiceandexpense.expenseentryid");
        e.getFieldKeys().add("invoiceandexpense.invoiceentryid");
        e.getFieldKeys().add("invoiceitementry.invoiceheadentryid");
        e.getFieldKeys().add("invoiceitementry.itementryid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator is added per operation; any message it records is tied to the specific
        // ExtendedDataEntity passed to addErrorMessage, so one failing bill does not mark the
        // others in the batch.
        e.getValidators().add(new InvoiceValidator());
    }

    /**
     * The class is non-static, so each instance belongs to the enclosing plugin instance that
     * creates it in onAddValidators.
     */
    class InvoiceValidator extends AbstractValidator {
        @Override
        public void validate() {

            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            // Each bill in the batch is checked on its own, and its errors are recorded against
            // its own wrapper entity.
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject bill = dataEntity.getDataEntity();

                //税额税率校验，允许不填
                this.validTax(dataEntity, bill);

            }
        }

        //发票选择了专票和普票
        private void validInvoiceR(ExtendedDataEntity dataEntity, DynamicObject bill) {
            //发票自动映射，关联关系处理
            boolean isAutoMapInvoice = bill.getBoolean("automapinvoice");

            Map<Long, Set<Long>> longSetMap = null;
            if(isAutoMapInvoice){//发票自动映射勾选了
                longSetMap = InvoiceUtils.autoMapInvoiceMappingInfo(bill);
            }else{
                longSetMap = InvoiceUtils.nonAutoMapInvoiceMappingInfo(bill);
            }
            for (Long expenseentryid : longSetMap.keySet()) {
                ArrayList<String> invoiceTypeList = new ArrayList();
                List<DynamicObject> invoiceInfoByItemId =new ArrayList<>();
                if (isAutoMapInvoice) {
                    invoiceInfoByItemId = InvoiceUtils.getAutoInvoiceInfoByItemId(bill, expenseentryid);
                } else {
                    invoiceInfoByItemId = InvoiceUtils.getNonAutoInvoiceInfoByItemId(bill, expenseentryid);
                }

                for (DynamicObject autoInvoiceInfoByItemId : invoiceInfoByItemId) {
                    String invoiceType = autoInvoiceInfoByItemId.getString("invoicetype");
                    if (invoiceType.equals("2") || invoiceType.equals("4")|| invoiceType.equals("27") || invoiceType.equals("18")) {//控制专票
                        invoiceTypeList.add("专票");
                    } else {
                        invoiceTypeList.add("普票");
                    }
                }

                DynamicObject expenseentryentity = QueryServiceHelper.queryOne(bill.getDataEntityType().getName(), "expenseentryentity,expenseentryentity.is_special_invoice,expenseentryentity.taxrate,expenseentryentity.taxamount",
                        new QFilter[]{new QFilter("expenseentryentity.id", "=", expenseentryid)});

                if(expenseentryentity.getBoolean("expenseentryentity.is_special_invoice")){
                    invoiceTypeList.add("专票");
                }

                if (invoiceTypeList.contains("专票") && invoiceTypeList.contains("普票")) {
                    this.addErrorMessage(dataEntity, "电子发票专票、专用纸质发票、数电发票（增值税专用发票），请与其他发票分行填报;");
                }

            }
        }

        private void validTax(ExtendedDataEntity dataEntity, DynamicObject bill) {
            // Checks each expense detail line separately; a bill with no expense entries records
            // no error.
            for (DynamicObject expenseentryentity : bill.getDynamicObjectCollection("expenseentryentity")) {
                String invoicenoEntry = expenseentryentity.getString("invoiceno_entry");
                // The druid isEmpty treats only null or a zero-length string as empty, so an
                // invoice number made only of spaces counts as filled and skips the tax check.
                if(StringUtils.isEmpty(invoicenoEntry)){
                    //没有填写发票号码的才控制
                    BigDecimal taxrate = expenseentryentity.getBigDecimal("taxrate")==null?BigDecimal.ZERO:expenseentryentity.getBigDecimal("taxrate");
                    // A null tax rate or tax amount is treated as zero, so a line with unset tax
                    // fields passes the same way as one set explicitly to zero.
                    BigDecimal taxamount = expenseentryentity.getBigDecimal("taxamount")==null?BigDecimal.ZERO:expenseentryentity.getBigDecimal("taxamount");
                    // compareTo ignores scale, unlike BigDecimal.equals, so 0.00 and 0 both count
                    // as zero; for example, rate 0.00 with amount 0 passes, while rate 6 with
                    // amount 0 fails.
                    if(taxrate.compareTo(BigDecimal.ZERO)==0 && taxamount.compareTo(BigDecimal.ZERO)==0){//都是0放过
                        continue;
                    }
                    // Records the message once per offending line, so a bill with two such lines
                    // gets the same text twice.
                    this.addErrorMessage(dataEntity, "费用明细行填写了税率、税额，请关联对应发票后提交;");
                }
            }
        }
    }
}
