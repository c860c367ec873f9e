// Stand-in of the Kingdee Cosmic platform (host side): the calls an early-warning run makes on its plug-ins for the warned records of an entity: messages, receivers, write-out.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.events.CustomReceiversArgs;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnCustomReceiver;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnMessageCompiler;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnWriteOut;

public final class EarlyWarnings {

    private EarlyWarnings() {
    }

    /** The messages sent: the merged message when the compiler gives one, else one message a record. */
    public static List<String> messages(IEarlyWarnMessageCompiler compiler, String entityName, String expression,
                                        List<String> fields, DynamicObject... data) {
        EarlyWarnContext context = new EarlyWarnContext(entityName);
        List<String> messages = new ArrayList<>();
        for (DynamicObject obj : data) {
            messages.add(compiler.getSingleMessage(expression, fields, obj, context));
        }
        String merged = compiler.getMergeMessage(expression, fields, context);
        return merged == null ? messages : new ArrayList<>(Arrays.asList(merged));
    }

    /** The receivers of the records' messages. */
    public static List<Long> receivers(IEarlyWarnCustomReceiver receiver, String entityName, DynamicObject... data) {
        return receiver.getReceiverIds(new EarlyWarnContext(entityName), data);
    }

    /** The receivers of the group message. */
    public static Set<Long> groupReceivers(IEarlyWarnCustomReceiver receiver, String entityName, DynamicObject... data) {
        EarlyWarnContext context = new EarlyWarnContext(entityName);
        return receiver.getGroupMessageReceivers(new CustomReceiversArgs(context, collection(entityName, data)));
    }

    /** The write-out after the warning was sent. */
    public static void writeOut(IEarlyWarnWriteOut writeOut, String entityName, DynamicObject... data) {
        writeOut.writeOut(collection(entityName, data), new EarlyWarnContext(entityName));
    }

    private static DynamicObjectCollection collection(String entityName, DynamicObject... data) {
        return new DynamicObjectCollection(Store.type(entityName), null, Arrays.asList(data));
    }
}
