/*
 * On save and submit, the form puts the option variable updateAttachRelation with value "1" on the
 * operation, so it travels with that operation's options.
 */
package yrpg.fi.em.plugin.other;

import java.util.EventObject;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 *附件改造，保存、提交时设置更新附件关联关系
 */
public class AdjustAttachFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        // Listens for item clicks on the toolbar control "toolbarap".
        this.addItemClickListeners(new String[] { "toolbarap" });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        // "submit" falls through to "save", so both get the same variable. Every other operation
        // key leaves the options untouched.
        switch (key) {
            case "submit":
            case "save":
                operate.getOption().setVariableValue("updateAttachRelation","1");
                break;

            default:
                break;
        }
    }
}
