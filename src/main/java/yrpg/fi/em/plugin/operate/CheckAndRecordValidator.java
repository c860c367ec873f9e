/*
 * Runs each bill of the operation through UpdateCostExecuteUtil, first calling remove on it and
 * then checkLimit or checkLimit1, and turns any exception into an error on that bill. The choice
 * depends on whether the expense entry type has a yrpg_expense_user field and every entry fills
 * it. Two field maps are rebuilt for each bill, because the applier key is added to one map or the
 * other depending on the branch.
 */
package yrpg.fi.em.plugin.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

import yrpg.fi.em.plugin.utils.UpdateCostExecuteUtil;

class CheckAndRecordValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();

            // Keys are the names handed to the utility, and values are the field identifiers on
            // this bill; entryMap does the same for expense entry rows.
            Map<String, String> fieldMap = new HashMap<>();
            fieldMap.put("currency", "currency");
            fieldMap.put("bgdate", "yrpg_bgdate");
            fieldMap.put("company", "company");
            fieldMap.put("entry", "expenseentryentity");
            fieldMap.put("billno", "billno");

            Map<String, String> entryMap = new HashMap<>();
            entryMap.put("expense", "expenseitem");
            entryMap.put("costelem", "yrpg_costelem");
            entryMap.put("amount", "expeapprovecurramount");
            try {
                UpdateCostExecuteUtil.remove(bill);
                // Only bill types whose entry rows declare yrpg_expense_user reach the per-entry
                // read below.
                if (bill.getDynamicObjectCollection("expenseentryentity").getDynamicObjectType().getProperties().containsKey("yrpg_expense_user")){
                    // The flag is set if any entry lacks an expense user, and the loop does not
                    // stop early. For example, with three entries where two have users, the flag
                    // is true and the whole bill falls back to checkLimit.
                    Boolean hasNull=false;
                    for (DynamicObject expenseentryentity : bill.getDynamicObjectCollection("expenseentryentity")){
                        DynamicObject yrpgExpenseUser = expenseentryentity.getDynamicObject("yrpg_expense_user");
                        if (yrpgExpenseUser==null){
                            hasNull=true;
                        }
                    }
                    if (hasNull){
                        fieldMap.put("applier", "applier");
                        UpdateCostExecuteUtil.checkLimit(bill, fieldMap, entryMap);
                    }else{
                        // Here applier goes into entryMap rather than fieldMap, pointing
                        // checkLimit1 at the per-entry user.
                        entryMap.put("applier", "yrpg_expense_user");
                        UpdateCostExecuteUtil.checkLimit1(bill, fieldMap, entryMap);
                    }

                }else{
                    fieldMap.put("applier", "applier");
                    UpdateCostExecuteUtil.checkLimit(bill, fieldMap, entryMap);
                }

            } catch (Exception exp) {
                // A failure in remove or a check marks only this bill with its number and the
                // exception text, and the loop goes on to the next bill.
                addErrorMessage(dataEntity, String.format("单据编号(%s)，错误原因:%s", bill.getString("billno"), exp.getMessage()));
            }

        }
    }

}
