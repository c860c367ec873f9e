/*
 * Checks and records expense limits for expense bills during an operation, through
 * UpdateCostExecuteUtil. onPreparePropertys loads the header and expense-entry fields that both
 * stages read. The validator added in onAddValidators calls UpdateCostExecuteUtil.remove and then
 * a checkLimit variant for each bill. beginOperationTransaction later calls a recordExeCute
 * variant for each bill. Both stages pick the variant by the same rule: when the entry type has
 * yrpg_expense_user and every entry has it filled, the methods ending in 1 run with a per-entry
 * applier, and otherwise the header applier is used.
 */
package yrpg.fi.em.plugin.operate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.plugin.Plugin;

import yrpg.fi.em.plugin.utils.UpdateCostExecuteUtil;

public class CheckAndRecordLimitOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    /**
     * Shared by the operation and its inner validator to log caught exceptions.
     */
    private static Log logger = LogFactory.getLog(CheckAndRecordLimitOpPlugin.class);

    /**
     * These keys are loaded onto the bills the operation receives, so a property read below or by
     * the utility that is not listed here may be absent from the bill.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        //预置字段 单据编号
        e.getFieldKeys().add("billno");
        //预算扣减时间
        e.getFieldKeys().add("yrpg_bgdate");
        //申请人
        e.getFieldKeys().add("applier");
        //报销人所属公司
        e.getFieldKeys().add("company");
        e.getFieldKeys().add("yrpg_bgtype");
        //费用条目
        e.getFieldKeys().add("expenseentryentity");
        e.getFieldKeys().add("expenseentryentity.expenseitem");
        //费用项目
        e.getFieldKeys().add("expenseentryentity.expenseitem.name");
        e.getFieldKeys().add("expenseentryentity.expenseitem.number");
        //费用要素
        e.getFieldKeys().add("expenseentryentity.yrpg_costelem");
        e.getFieldKeys().add("expenseentryentity.yrpg_costelem.name");
        e.getFieldKeys().add("expenseentryentity.yrpg_costelem.number");
        //报销金额(原币)
        e.getFieldKeys().add("expenseentryentity.expeapprovecurramount");
        // The per-entry applier whose presence decides which utility variant runs.
        e.getFieldKeys().add("expenseentryentity.yrpg_expense_user");
        //币别
        e.getFieldKeys().add("currency");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 添加校验器
        e.getValidators().add(new CheckAndRecordLimitOpPlugin.CheckAndRecordValidator());
    }

    /**
     * Records each bill inside the operation transaction. When recording a bill throws, the bill
     * is logged, reported through operationResult and left out of the array handed back to the
     * event. Only bills recorded without an exception continue in the operation.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // Maps logical names that the utility looks up to this bill type's header property keys;
        // the applier mapping is added inside the loop.
        Map<String, String> fieldMap = new HashMap<>();
        fieldMap.put("currency", "currency");
        fieldMap.put("bgdate", "yrpg_bgdate");
        fieldMap.put("company", "company");
        fieldMap.put("entry", "expenseentryentity");
        fieldMap.put("billno", "billno");

        // Maps logical names to expense-entry property keys.
        Map<String, String> entryMap = new HashMap<>();
        entryMap.put("expense", "expenseitem");
        entryMap.put("costelem", "yrpg_costelem");
        entryMap.put("amount", "expeapprovecurramount");

        DynamicObject[] dataEntities = e.getDataEntities();

        List<DynamicObject> successObjs = new ArrayList<>();

        for (DynamicObject dataEntity : dataEntities) {

            try {
                // 费用条目中存在费用申请人为空时，取单据头申请人字段
                if (dataEntity.getDynamicObjectCollection("expenseentryentity").getDynamicObjectType().getProperties().containsKey("yrpg_expense_user")) {
                    // Becomes true when any entry lacks an expense user, and one empty entry is
                    // enough to use the header applier for the whole bill. With no entries it
                    // stays false, so the per-entry path is taken.
                    Boolean hasNull = false;
                    for (DynamicObject expenseentryentity : dataEntity.getDynamicObjectCollection("expenseentryentity")) {
                        DynamicObject yrpgExpenseUser = expenseentryentity.getDynamicObject("yrpg_expense_user");//费用申请人
                        if( yrpgExpenseUser == null){
                            hasNull =true;
                        }
                    }
                    if(hasNull){
                        fieldMap.put("applier", "applier");
                        UpdateCostExecuteUtil.recordExeCute(dataEntity, fieldMap, entryMap);
                    }else {
                        // Every entry has an expense user, so the applier is read per entry
                        // through the entry map.
                        entryMap.put("applier", "yrpg_expense_user");
                        UpdateCostExecuteUtil.recordExeCute1(dataEntity, fieldMap, entryMap);
                    }
                }else {
                    // The entry type has no expense-user property, so only the header applier can
                    // be used.
                    fieldMap.put("applier", "applier");
                    UpdateCostExecuteUtil.recordExeCute(dataEntity, fieldMap, entryMap);
                }

                successObjs.add(dataEntity);
            }catch (Exception exp) {
                logger.error(exp);
                operationResult.addErrorInfo(buildErrMessage(dataEntity, exp));
            }
        }
        // Replaces the event's entities with the successful ones, so a bill that failed above
        // drops out of the rest of the operation.
        e.setDataEntities(successObjs.toArray(new DynamicObject[successObjs.size()]));
    }

    /**
     * Wraps an exception as an error entry for operationResult, keyed by the bill's primary key.
     * It uses a fixed data and row index of 0, code 503, and the exception message as text, which
     * may be null.
     */
    private ValidationErrorInfo buildErrMessage(DynamicObject obj, Exception exp) {
        Object pkId = obj.getPkValue();
        int dataIndex = 0;
        int rowIndex = 0;

        ErrorLevel errorLevel = ErrorLevel.Error;
        String msg = exp.getMessage();

        ValidationErrorInfo info = new ValidationErrorInfo("", pkId, dataIndex, rowIndex, "503", "提交失败", msg, errorLevel);
        return info;
    }

    /**
     * 校验器
     */
    class CheckAndRecordValidator extends AbstractValidator{
        /**
         * 具体校验逻辑
         */
        @Override
        public void validate() {
            // For each bill, calls UpdateCostExecuteUtil.remove and then checkLimit or
            // checkLimit1, chosen by the same expense-user rule as beginOperationTransaction. Any
            // exception becomes a validation error that names the bill number.
            ExtendedDataEntity[] dataEntities = this.getDataEntities();

            for (ExtendedDataEntity dataEntity : dataEntities) {
                // 单据数据
                DynamicObject bill = dataEntity.getDataEntity();

                // The maps are built fresh for each bill here, so the applier mapping added below
                // applies to this bill only.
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
                    // Runs first for every bill, whichever limit check follows.
                    UpdateCostExecuteUtil.remove(bill);
                    if (bill.getDynamicObjectCollection("expenseentryentity").getDynamicObjectType().getProperties().containsKey("yrpg_expense_user")) {
                        Boolean hasNull = false;
                        for (DynamicObject expenseentryentity : bill.getDynamicObjectCollection("expenseentryentity")) {
                            DynamicObject yrpgExpenseUser = expenseentryentity.getDynamicObject("yrpg_expense_user");//费用申请人
                            if( yrpgExpenseUser == null){
                                hasNull =true;
                            }
                        }
                        // If any entry has no expense user, the header applier is checked for the
                        // whole bill.
                        if(hasNull){
                            fieldMap.put("applier", "applier");
                            UpdateCostExecuteUtil.checkLimit(bill, fieldMap, entryMap);
                        }else {
                            entryMap.put("applier", "yrpg_expense_user");
                            UpdateCostExecuteUtil.checkLimit1(bill, fieldMap, entryMap);
                        }
                    }else {
                        fieldMap.put("applier", "applier");
                        UpdateCostExecuteUtil.checkLimit(bill, fieldMap, entryMap);
                    }

                }catch (Exception exp){
                    logger.error(exp);
                    // The message carries the bill number and the exception text, so a batch
                    // submission shows which bill failed.
                    this.addErrorMessage(dataEntity, String.format(
                            "单据编号(%s)，错误原因:%s", bill.getString("billno"), exp.getMessage()));
                }
            }
        }
    }

}
