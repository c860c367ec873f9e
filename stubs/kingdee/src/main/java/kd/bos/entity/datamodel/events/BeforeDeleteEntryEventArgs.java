// Stand-in of the Kingdee Cosmic platform: the argument of beforeDeleteEntry: the entry about to be emptied.
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BeforeDeleteEntryEventArgs {

    private final IDataEntityProperty entryProp;
    private boolean cancel;

    public BeforeDeleteEntryEventArgs(IDataEntityProperty entryProp) {
        this.entryProp = entryProp;
    }

    public IDataEntityProperty getEntryProp() {
        return entryProp;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
