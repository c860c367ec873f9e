/*
 * Adds a validator to an operation that checks the remark field on each bill's account entry rows
 * and, for two reimbursement bill types, checks that every invoice row is mapped to an expense
 * row. Errors are added per bill through addErrorMessage rather than thrown, so every row of every
 * bill is checked. Both fields the checks read are requested in onPreparePropertys so that they
 * are loaded on the validated entities.
 */
package yrpg.fi.em.plugin.operate;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

public class CheckIsmapexpenseAndUsageBeforeSubmitBillOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("accountentry.yrpg_usage");
        e.getFieldKeys().add("invoiceentry.ismapexpense");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new InvoiceValidator());
    }

    class InvoiceValidator extends AbstractValidator{
        @Override
        public void validate() {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject bill = dataEntity.getDataEntity();
                // The remark check runs for every bill type; only the invoice mapping check
                // depends on the type.
                validInvoiceQ(dataEntity, bill);
                //若实体类型为日常报销单或对公报销单，则校验发票是否匹配费用行
                String billtype = bill.getDataEntityType().getName();
                if("er_dailyreimbursebill".equals(billtype) || "er_publicreimbursebill".equals(billtype)){
                    validInvoiceR(dataEntity, bill);
                }
            }
        }
        /**
         * 校验实体收款信息 行 的 用途附加字段
         * @param dataEntity
         */
        private void validInvoiceQ(ExtendedDataEntity dataEntity,DynamicObject bill){

            DynamicObjectCollection accountentrys = bill.getDynamicObjectCollection("accountentry");

            for (DynamicObject accountentry : accountentrys) {
                String usage = accountentry.getString("yrpg_usage");
                // An empty or null remark skips both the length check and the format check.
                if (!StringUtils.isEmpty(usage)){
                    //计算字符长度是否大于60
                    int chinses = countChineseCha(usage);
                    // Each Han character counts twice, because it is already in length() and
                    // countChineseCha adds it again. For example, 20 Han characters plus 25
                    // letters give 45 + 20 = 65, which is over the limit of 60.
                    if (usage.length() + chinses > 60){
                        this.addErrorMessage(dataEntity, "存在转账附言字段字符长度大于60的收款信息分录,请检查!");
                    }
                    //校验数据是否满足要求
                    Pattern p = Pattern.compile("^[a-z0-9A-Z\u4e00-\u9fa5]+${1,}");
                    // matches() requires the whole remark to consist of ASCII letters, digits and
                    // characters from U+4E00 to U+9FA5, so spaces or punctuation fail. One row can
                    // add both this message and the length message.
                    Matcher m = p.matcher(usage);
                    if (!m.matches()){
                        this.addErrorMessage(dataEntity, "存在转账附言字段不满足格式要求的收款信息分录,转账附言只能由大小写字母、汉字及数字组成,请检查!");
                    }
                }
            }
        }

        /**
         * 校验单据-发票行是否存在 未关联明细的发票
         * @param dataEntity
         */
        private void validInvoiceR(ExtendedDataEntity dataEntity,DynamicObject bill){
            DynamicObjectCollection invoiceentrys = bill.getDynamicObjectCollection("invoiceentry");
            for (DynamicObject invoiceentry : invoiceentrys) {
                String ismapexpense = invoiceentry.getString("ismapexpense");
                // Any value other than the string "1", including empty or null, counts as
                // unmapped, and each such row adds its own error message.
                if (!"1".equals(ismapexpense)){
                    this.addErrorMessage(dataEntity, "存在未关联费用明细行的发票,不允许提交!");
                }
            }
        }
    }

    /**
     * [计算字符串中的中文字符数]
     * @param str
     * @return
     */
    private static int countChineseCha(String str) {
        // Works one char at a time, so a Han character outside the Basic Multilingual Plane,
        // stored as two surrogate chars, is not counted.
        int count = 0;
        char[] ch = str.toCharArray();
        for (char c : ch) {
            if (Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN){
                count ++;
            }
        }
        return count;
    }

}
