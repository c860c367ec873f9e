// Stand-in of the Kingdee Cosmic platform: the back button of a mobile list (its data: the current node).
package kd.bos.list.events;

import java.util.EventObject;

public class BackPressedEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private Object data;

    public BackPressedEvent(Object source, Object data) {
        super(source);
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
