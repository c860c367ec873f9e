// Stand-in of the Kingdee Cosmic platform: sends messages of the message centre (kept by standin.Workflows).
package kd.bos.servicehelper.workflow;

import kd.bos.workflow.engine.msg.info.MessageInfo;
import standin.Workflows;

public final class MessageCenterServiceHelper {

    private MessageCenterServiceHelper() {
    }

    /** Sends the message; returns its id. */
    public static Long sendMessage(MessageInfo message) {
        return Workflows.send(message);
    }
}
