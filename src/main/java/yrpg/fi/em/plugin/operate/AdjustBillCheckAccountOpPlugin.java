/*
 * Validates budget adjustment bills, rejecting any bill whose entry rows combine an account tagged
 * FY0201 with one tagged FY0202 or FY0204. onPreparePropertys asks for the account property
 * fields, onAddValidators registers the inner validator, and the validator reloads each row's
 * account with its property entries from cache to read the property numbers.
 */
package yrpg.fi.em.plugin.operate;

import com.alibaba.druid.util.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 预算调剂单校验科目是否在同一张单据
 */
public class AdjustBillCheckAccountOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    /**
     * Requests the adjustment account's property entries and their values as fields to load.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("adjaccount.propertyentry");
        e.getFieldKeys().add("adjaccount.propertyentry.propertyvalue");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AdjustBillCheckAccountOpValidator());
    }

    /**
     * Each bill is checked on its own, and a failing bill gets one error message.
     */
    class AdjustBillCheckAccountOpValidator extends AbstractValidator {
        @Override
        public void validate() {
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                Boolean value1 = false; // FY0201 总额类科目
                Boolean value2 = false; // FY0202 人员类科目
                Boolean value3 = false; // FY0204 管理组织类科目
                String row1 = "";
                String row2 = "";
                String row3 = "";
                DynamicObject bill = dataEntity.getDataEntity();
                // i is the 1-based entry row number shown in the message.
                int i = 1;
                for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
                    DynamicObject adjaccount = entry.getDynamicObject("adjaccount");
                    // The account is reloaded from cache with its property entries, so the check
                    // reads properties from the account member tree record.
                    adjaccount = BusinessDataServiceHelper.loadSingleFromCache(adjaccount.getPkValue(), "epm_accountmembertree", "id,name,number,propertyentry,propertyentry.propertyvalue");
                    for (DynamicObject propertyentry : adjaccount.getDynamicObjectCollection("propertyentry")) {
                        String propertyvalue =  propertyentry.getDynamicObject("propertyvalue").getString("number");
                        if (StringUtils.equals("FY0201", propertyvalue)){
                            // Each label keeps the last row carrying that property; example:
                            // FY0201 on rows 1 and 2 and FY0202 on row 4 give row1 2行 and row2 4行.
                            row1 = i + "行";
                            value1 = true;
                        }
                        if (StringUtils.equals("FY0202", propertyvalue)){
                            row2 = i + "行";
                            value2 = true;
                        }
                        if (StringUtils.equals("FY0204", propertyvalue)){
                            row3 = i + "行";
                            value3 = true;
                        }
                    }
                    i++;
                }
                // && binds tighter than ||, so this is FY0201 with FY0202, or FY0201 with FY0204;
                // FY0202 with FY0204 alone passes, and the label of a property not found stays
                // empty in the message.
                if (value1 && value2 || value1 && value3) {
                    this.addErrorMessage(dataEntity, String.format("总额类科目(%s)，不能与人员类科目(%s)或管理组织类科目(%s)在同一张单据", row1, row2, row3));
                }
            }
        }
    }
}
