// Stand-in of the Kingdee Cosmic platform: before a toolbar item's click; a listener may cancel it.
package kd.bos.form.control.events;

public class BeforeItemClickEvent extends BeforeClickEvent {

    private static final long serialVersionUID = 1L;

    private final String itemKey;
    private final String operationKey;

    public BeforeItemClickEvent(Object source, String itemKey, String operationKey) {
        super(source);
        this.itemKey = itemKey;
        this.operationKey = operationKey;
    }

    public String getItemKey() {
        return itemKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
