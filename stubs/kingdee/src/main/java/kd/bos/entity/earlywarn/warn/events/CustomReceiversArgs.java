// Stand-in of the Kingdee Cosmic platform: what a custom receiver gets for a group message.
package kd.bos.entity.earlywarn.warn.events;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.earlywarn.EarlyWarnContext;

public class CustomReceiversArgs {

    private final EarlyWarnContext context;
    private final DynamicObjectCollection dataEntities;

    public CustomReceiversArgs(EarlyWarnContext context, DynamicObjectCollection dataEntities) {
        this.context = context;
        this.dataEntities = dataEntities;
    }

    public EarlyWarnContext getContext() {
        return context;
    }

    public DynamicObjectCollection getDataEntities() {
        return dataEntities;
    }
}
