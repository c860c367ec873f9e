/*
 * Stops an operation on change-type expense bills that came from the MeetingBest source system but
 * have no source change-bill number, by throwing a business exception before the operation's
 * transaction runs. The fields read by the check are registered during property preparation so
 * they are loaded on the bills passed to the later hook.
 */
package yrpg.fi.em.plugin.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.sdk.plugin.Plugin;

/**
 * 校验是否手动修改来源于会议系统的费用变更单--检查来源系统：MeetingBest 并且 会议变更单号为空
 */
public class CheckMeetingChangeOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // These keys must be registered here, or the bill objects passed to
        // beforeExecuteOperationTransaction may lack the fields read below.
        e.getFieldKeys().add("detailtype");
        e.getFieldKeys().add("yrpg_sourcesys");
        e.getFieldKeys().add("yrpg_sourcesys_bgbillno");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        // The exception is thrown inside the loop, so one matching bill aborts the whole batch.
        for (DynamicObject bill : bills) {
            //对于来源于会议系统的单据不允许手动变更
            if("biztype_changebill".equals(bill.getString("detailtype"))
            && bill.getDynamicObject("yrpg_sourcesys")!=null
            && "MeetingBest".equals(bill.getDynamicObject("yrpg_sourcesys").getString("number"))
            && ("".equals(bill.getString("yrpg_sourcesys_bgbillno")) || bill.getString("yrpg_sourcesys_bgbillno")==null)){
                throw new KDBizException("来源于会议系统的单据不允许手动变更！");
            }
        }
    }
}
