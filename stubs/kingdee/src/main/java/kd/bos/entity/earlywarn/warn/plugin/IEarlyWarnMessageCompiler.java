// Stand-in of the Kingdee Cosmic platform: builds an early warning's messages.
package kd.bos.entity.earlywarn.warn.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.earlywarn.EarlyWarnContext;

public interface IEarlyWarnMessageCompiler {

    /** The message of one warned record. */
    String getSingleMessage(String expression, List<String> fields, DynamicObject dataEntity, EarlyWarnContext context);

    /** The one message of all warned records; null when the single messages are sent. */
    String getMergeMessage(String expression, List<String> fields, EarlyWarnContext context);
}
