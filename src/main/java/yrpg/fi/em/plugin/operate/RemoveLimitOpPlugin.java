/*
 * Before the delete transaction starts, this runs UpdateCostExecuteUtil.remove on each selected
 * bill and keeps only the bills for which that call returned without an exception. Each failure is
 * logged and reported as an error in the operation result. The trimmed array is then handed back,
 * so the transaction goes on with the successful bills only.
 */
package yrpg.fi.em.plugin.operate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.plugin.Plugin;

import yrpg.fi.em.plugin.utils.UpdateCostExecuteUtil;

/**
* 说明：删除限制单据
 */
public class RemoveLimitOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    private static Log logger = LogFactory.getLog(RemoveLimitOpPlugin.class);

    //重写此方法，最好把后台如SQL语句的数据也放入字段集，否则可能会遇到脏数据问题
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Makes sure billno is loaded on the entities that are passed to the later operation
        // events.
        e.getFieldKeys().add("billno");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        //存放删除成功的单据
        List<DynamicObject> successObjs = new ArrayList<>();
        // A failure on one bill does not stop the loop; that bill is simply left out of
        // successObjs.
        for (DynamicObject info : dataEntities) {
            try {
                UpdateCostExecuteUtil.remove(info);
                //加入删除成功的单据
                successObjs.add(info);
            } catch (Exception exp) {
                logger.error(exp);
                //获取错误信息并返回
                operationResult.addErrorInfo(buildErrMessage(info, exp));
            }
        }

        //设置删除成功的单据
        e.setDataEntities(successObjs.toArray(new DynamicObject[successObjs.size()]));
    }

    private ValidationErrorInfo buildErrMessage(DynamicObject obj, Exception exp) {
        // 输出错误信息至操作的错误报告中
        Object pkId = obj.getPkValue();
        // Entry and row index are fixed at 0, so the error points at the bill as a whole,
        // identified by pkId, with the exception message as its text.
        int dataIndex = 0;
        int rowIndex = 0;
        ErrorLevel errorLevel = ErrorLevel.Error;
        String msg = exp.getMessage();

        ValidationErrorInfo info = new ValidationErrorInfo("", pkId, dataIndex,
                rowIndex, "503", "删除执行记录失败", msg, errorLevel);
        return info;
    }

}
