/*
 * Stops the "deletxcqreentry" operation with KDBizException when the current row of
 * yrpg_tripconfirmentry has yrpg_isconfirm set; rows that are not confirmed delete normally.
 */
package yrpg.fi.em.plugin.form;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.plugin.Plugin;

/**
 * @Description 出差报销单-取费信息录入界面-点击删除按钮时，判断是否是已确认状态，是则抛异常拦截
 */
public class CheckBeforeDeleteTripConfirmFormPlugin extends AbstractFormPlugin implements Plugin {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("deletxcqreentry".equalsIgnoreCase(operateKey)) {//删除分录
            checkBeforeDeleteTripConfirm();
        }
    }

    public void checkBeforeDeleteTripConfirm() {
        // Only the current row index is examined, and no other row in the entry is checked.
        int index = this.getModel().getEntryCurrentRowIndex("yrpg_tripconfirmentry");
        DynamicObject selectedData = this.getModel().getEntryRowEntity("yrpg_tripconfirmentry", index);//选中的行
        // The boxed Boolean is unboxed by the if below.
        Boolean isconfirm = selectedData.getBoolean("yrpg_isconfirm");
        if (isconfirm) {
            throw new KDBizException("该行已确认无法删除");
        }
    }
}
