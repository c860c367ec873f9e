/*
 * Picks one receiver for a payment bill early warning by rotating through the users of role
 * FBK001. The last pick is stored in its own cache region, payChainRegion, so this rotation runs
 * separately from customRegion even though the key name is the same. The chosen user is saved to
 * yrpg_chain_user on the first warned bill and returned as the only receiver.
 */
package yrpg.fi.em.plugin.other;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.events.CustomReceiversArgs;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnCustomReceiver;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 付款单预警接收人插件
 **/
public class PayChainBillReceiverPlugin implements IEarlyWarnCustomReceiver {

    @Override
    public Set<Long> getGroupMessageReceivers(CustomReceiversArgs customReceiversArgs) {
        return IEarlyWarnCustomReceiver.super.getGroupMessageReceivers(customReceiversArgs);
    }

    public List<Long> getReceiverIds(EarlyWarnContext earlyWarnContext, DynamicObject[] dynamicObjects) {

        List<Long> receiverIds = new ArrayList<>();
        List<Long> userIds = PermissionServiceHelper.getUsersByRoleNum("FBK001");
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("payChainRegion");

        Long currentReceiverId = null;
        if (cache.get("currentReceiverId") != null) {
            currentReceiverId = Long.parseLong((String) cache.get("currentReceiverId"));
        }

        // With users [A,B,C], a cached B yields C, a cached C wraps to A, and a missing entry
        // yields A. A cached id that is no longer in the role falls through to the first user
        // below.
        Long lastReceiverId = userIds.get(userIds.size() - 1);
        for (Long userId : userIds) {
            if (currentReceiverId == null || currentReceiverId.equals(lastReceiverId)) {
                receiverIds.add(userId);
                cache.put("currentReceiverId", userId + "");
                break;
            }
            lastReceiverId = userId;
        }
        // 上次分配的人员已不在角色中时，从第一位重新开始
        if (receiverIds.isEmpty()) {
            receiverIds.add(userIds.get(0));
            cache.put("currentReceiverId", userIds.get(0) + "");
        }

        // Only the first warned object is updated. Its payment bill is loaded with the id, billno
        // and chain-user fields, and the result is saved back.
        Long id = dynamicObjects[0].getLong("id");
        QFilter casFilter = new QFilter("id", "=", id);
        QFilter[] casFilters = {casFilter};
        DynamicObject[] paybills = BusinessDataServiceHelper.load("cas_paybill", "id,billno,yrpg_chain_user", casFilters);
        for (DynamicObject paybill : paybills) {
            paybill.set("yrpg_chain_user", receiverIds.get(0));
        }
        SaveServiceHelper.update(paybills);

        return receiverIds;
    }

}
