/*
 * Registers a validator that walks every trip entry of each bill and its expense detail rows. It
 * rejects the operation when a row with expense item number "002" and settlement type "1" has no
 * trip city. The first such row throws a KDBizException, so later rows are not reported.
 */
package yrpg.fi.em.plugin.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.sdk.plugin.Plugin;

public class CheckDownLineStayBonusOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the expense item number, settlement type and trip city that the validator reads.
        e.getFieldKeys().add("tripentry.entryentity.expenseitem.number");//费用类型
        e.getFieldKeys().add("tripentry.entryentity.settlementtype");//结算方式
        e.getFieldKeys().add("tripentry.entryentity.yrpg_tripcity");//行程城市
        e.getFieldKeys().add("tripentry.entryentity.orientryamount");//申请金额
        e.getFieldKeys().add("tripentry.entryentity.yrpg_staystand");//住宿标准 住宿津贴
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator runs during the operation's validation on the bills it is given.
        e.getValidators().add(new InvoiceValidator());
    }

    class InvoiceValidator extends AbstractValidator {

        //提交
        @Override
        public void validate() {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            // Bills are handled in turn, and a throw in one bill stops the rest.
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject bill = dataEntity.getDataEntity();
                validInvoiceR(dataEntity, bill);
            }
        }

        /**
         * 费用项目编码为002且结算方式为1的差旅明细，行程城市不能为空：
         * “行程卡片{行程卡片行号}差旅明细分录{差旅明细行号}的差旅城市为空，请填写后提交”
         */
        private void validInvoiceR(ExtendedDataEntity dataEntity, DynamicObject bill) {
            DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
            for (int i = 0; i < tripentrys.size(); i++) {
                DynamicObject tripentry = tripentrys.get(i);
                DynamicObjectCollection entryentitys = tripentry.getDynamicObjectCollection("entryentity");
                for (int j = 0; j < entryentitys.size(); j++) {
                    DynamicObject entryentity = entryentitys.get(j);
                    // Defaults to an empty number, so a row without an expense item never matches
                    // "002".
                    String expenseitemno = "";
                    DynamicObject expenseitem = entryentity.getDynamicObject("expenseitem");
                    if (expenseitem != null) {
                        expenseitemno = expenseitem.getString("number");
                    }
                    String settlementtype = entryentity.getString("settlementtype");
                    // Both values are compared as exact strings, so "002" must match including its
                    // leading zeros.
                    if ("002".equals(expenseitemno) && "1".equals(settlementtype)) {
                        DynamicObject tripcity = entryentity.getDynamicObject("yrpg_tripcity");
                        if (tripcity == null) {
                            // Trip card and detail row numbers are shown 1-based: for example, i =
                            // 0 and j = 2 read as trip card 1, detail row 3.
                            throw new KDBizException("行程卡片" + (i + 1) + "差旅明细分录" + (j + 1) + "的差旅城市为空，请填写后提交");
                        }
                    }
                }
            }
        }

    }


}
