// Stand-in of the Kingdee Cosmic platform: a mobile list's selection.
package kd.bos.list.events;

import java.util.EventObject;

public class SelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private Object data;

    public SelectEvent(Object source, Object data) {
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
