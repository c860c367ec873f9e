// Stand-in of the Kingdee Cosmic platform: an item of a mobile list was selected.
package kd.bos.list.events;

import java.util.EventObject;

public class ItemSelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private Object data;

    public ItemSelectEvent(Object source, Object data) {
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
