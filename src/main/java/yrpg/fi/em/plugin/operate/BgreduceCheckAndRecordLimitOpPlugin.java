/*
 * Checks and records limit use for each bill at the start of the operation's transaction, keeping
 * only the bills that pass. Two maps translate the logical field names passed to
 * UpdateCostExecuteUtil into this bill's own header and entry field keys. Each bill then goes
 * through checkLimit and recordExeCute, in that order. A bill whose calls throw is logged,
 * reported in the operation result and dropped. If every bill fails, the whole operation stops
 * with the combined messages.
 */
package yrpg.fi.em.plugin.operate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.plugin.Plugin;

import yrpg.fi.em.plugin.utils.UpdateCostExecuteUtil;

/**
 * @info 扣减校验并记录
 */
public class BgreduceCheckAndRecordLimitOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    private static Log logger = LogFactory.getLog(BgreduceCheckAndRecordLimitOpPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("billno");// 单据编号
        // 自定义字段报销申请日期
        e.getFieldKeys().add("yrpg_bgdate");
        // 自定义字段报销人员
        e.getFieldKeys().add("yrpg_person");
        // 自定义字段报销申请类型
        e.getFieldKeys().add("yrpg_bgtype");
        e.getFieldKeys().add("org");//单据组织
        e.getFieldKeys().add("yrpg_bgtype");
        e.getFieldKeys().add("entryentity");//分录
        e.getFieldKeys().add("entryentity.yrpg_expense");//业务类型
        e.getFieldKeys().add("entryentity.yrpg_expense.name");//业务类型名称
        e.getFieldKeys().add("entryentity.yrpg_expense.number");//业务类型编码
        e.getFieldKeys().add("entryentity.yrpg_costelem");//成本要素
        e.getFieldKeys().add("entryentity.yrpg_costelem.name");//成本要素名称
        e.getFieldKeys().add("entryentity.yrpg_costelem.number");//成本要素编码
        e.getFieldKeys().add("entryentity.expeapprovecurramount");//报销金额
        //币别
        e.getFieldKeys().add("yrpg_currency1");//币别
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Keys are the logical names handed to the utility, and values are this bill's field keys.
        // For example, "applier" resolves to yrpg_person.
        Map<String, String> fieldMap = new HashMap<>();//单头字段
        fieldMap.put("applier", "yrpg_person");
        fieldMap.put("currency", "yrpg_currency1");
        fieldMap.put("bgdate", "yrpg_bgdate");
        fieldMap.put("company", "org");
        fieldMap.put("entry", "entryentity");
        fieldMap.put("billno", "billno");

        // These map fields on the rows of the entry named by the header map's "entry" key. For
        // example, "costelem" resolves to yrpg_costelem.
        Map<String, String> entryMap = new HashMap<>(); // 单体字段
        entryMap.put("expense", "yrpg_expense");
        entryMap.put("costelem", "yrpg_costelem");
        entryMap.put("amount", "yrpg_amount");

        DynamicObject[] dataEntities = e.getDataEntities();
        List<DynamicObject> successObjs = new ArrayList<>();//校验记录无误扣减金额
        for (DynamicObject dataEntity : dataEntities) {
            try {
                // recordExeCute is reached only when checkLimit returns normally. If recording
                // throws after a passed check, the bill is still treated as failed and left out.
                UpdateCostExecuteUtil.checkLimit(dataEntity, fieldMap, entryMap);
                UpdateCostExecuteUtil.recordExeCute(dataEntity, fieldMap, entryMap);
                successObjs.add(dataEntity);
            } catch (Exception exp) {
                logger.error(exp);
                // The error is added to the operation result instead of being rethrown, so the
                // remaining bills are still processed.
                operationResult.addErrorInfo(buildErrMessage(dataEntity, exp));
            }

        }
        // When no bill passes, every entry in the result's error or validation list is joined into
        // one message, with no separator, and thrown, which stops the operation.
        if (successObjs.size() == 0) {
            String msg = "";
            List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
            for (IOperateInfo err : allErrorOrValidateInfo) {
                msg += err.toString();
            }
            throw new KDBizException(msg);
        } else {
            // Replacing the data entities means the later steps of the operation see only the
            // bills that passed. For example, three bills with one failure continue as two.
            e.setDataEntities(successObjs.toArray(new DynamicObject[successObjs.size()]));
        }

    }


    /**
     * Builds an error-level entry tied to the bill's primary key, with data and row index 0, a
     * fixed code "503" and a fixed title. The exception message becomes its text.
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

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

    }
}
