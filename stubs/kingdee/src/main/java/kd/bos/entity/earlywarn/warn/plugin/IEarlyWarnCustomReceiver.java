// Stand-in of the Kingdee Cosmic platform: chooses who receives an early warning's messages.
package kd.bos.entity.earlywarn.warn.plugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.events.CustomReceiversArgs;

public interface IEarlyWarnCustomReceiver {

    /** The receivers of the messages of the warned records. */
    default List<Long> getReceiverIds(EarlyWarnContext context, DynamicObject[] dataEntities) {
        return new ArrayList<>();
    }

    /** The receivers of the group message. */
    default Set<Long> getGroupMessageReceivers(CustomReceiversArgs args) {
        return new HashSet<>();
    }
}
