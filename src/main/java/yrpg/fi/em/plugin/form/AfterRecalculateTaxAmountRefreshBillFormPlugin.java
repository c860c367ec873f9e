/*
 * Refreshes the whole form after the recalculatetaxamount operation so that values changed by that
 * operation appear on screen; other operations get only the base handling.
 */
package yrpg.fi.em.plugin.form;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.plugin.Plugin;

/**
 * Description: 类型为表单插件，重算税金后刷新界面
 */
public class AfterRecalculateTaxAmountRefreshBillFormPlugin extends AbstractFormPlugin implements Plugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        // The event source is the operation that just ran, and its key, compared ignoring case,
        // decides whether to redraw.
        FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = operate.getOperateKey();
        // 重算税金
        if ("recalculatetaxamount".equalsIgnoreCase(operateKey)) {
            //重算税金操作后，刷新整界面的值
            this.getView().updateView();
        }
    }
}
