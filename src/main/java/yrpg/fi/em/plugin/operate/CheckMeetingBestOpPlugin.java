/*
 * Stops an operation on any bill whose source-system reference has one fixed number, unless the
 * current user has one fixed user name. The check runs in beforeExecuteOperationTransaction, so a
 * KDBizException thrown for a single bill stops the operation for the whole batch before its
 * transaction starts.
 */
package yrpg.fi.em.plugin.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 禁止用户手工操作MeetingBest来源的单据
 */
public class CheckMeetingBestOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // The source-system reference must be requested here for getDynamicObject below to return
        // it on the operated bills.
        e.getFieldKeys().add("yrpg_sourcesys");
        e.getFieldKeys().add("creator");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject sourcesys = dataEntity.getDynamicObject("yrpg_sourcesys");
            // A bill with no source-system reference, or with another number, passes without any
            // user lookup; for each matching bill the current user is loaded again.
            if(sourcesys != null && "MeetingBest".equals(sourcesys.getString("number"))){
                //获取当前用户id
                long currentUserId = UserServiceHelper.getCurrentUserId();
                //获取用户信息
                DynamicObject user = BusinessDataServiceHelper.loadSingle(currentUserId, "bos_user");
                //判断是否时会议系统的用户
                if(!"meetingbest".equals(user.getString("username"))){
                    throw new KDBizException("来源于会议系统的单据不允许手动操作！");
                }
            }
        }
    }
}
