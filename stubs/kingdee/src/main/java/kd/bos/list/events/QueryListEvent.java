// Stand-in of the Kingdee Cosmic platform: a search in a mobile list (its data: the text).
package kd.bos.list.events;

import java.util.EventObject;

public class QueryListEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private Object data;

    public QueryListEvent(Object source, Object data) {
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
