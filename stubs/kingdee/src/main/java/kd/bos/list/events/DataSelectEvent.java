// Stand-in of the Kingdee Cosmic platform: a user F7 is about to open: multiple choice, preselected values, callback.
package kd.bos.list.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.form.CloseCallBack;

public class DataSelectEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private boolean multiple;
    private List<Object> selectedValues = new ArrayList<>();
    private CloseCallBack closeCallBack;

    public DataSelectEvent(Object source) {
        super(source);
    }

    public boolean isMultiple() {
        return multiple;
    }

    public void setMultiple(boolean multiple) {
        this.multiple = multiple;
    }

    public void setSelectedValues(List<Object> selectedValues) {
        this.selectedValues = selectedValues;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
