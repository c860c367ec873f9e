// Stand-in of the Kingdee Cosmic platform: a control of a form, keeping its key, its view and its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {

    protected String key;
    private IFormView view;
    private final List<Object> listeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view == null ? null : view.getModel();
    }

    public void addClickListener(ClickListener listener) {
        addListener(listener);
    }

    public void setVisible(boolean visible) {
        view.setVisible(visible, key);
    }

    /** The host's side: a listener a plug-in registered on this control. */
    protected void addListener(Object listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** The host's side: the registered listeners of a kind, for the view to call. */
    public <T> List<T> listeners(Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Object l : listeners) {
            if (type.isInstance(l)) {
                found.add(type.cast(l));
            }
        }
        return found;
    }
}
