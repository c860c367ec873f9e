// Stand-in of the Kingdee Cosmic platform: the edit control of a field: its property, entry and must-input flag.
package kd.bos.form.field;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {

    private boolean mustInput;

    public IDataEntityProperty getProperty() {
        return getModel() == null ? null : getModel().getProperty(key);
    }

    /** The key of the entry holding the field, or null for a header field. */
    public String getEntryControlKey() {
        IDataEntityProperty prop = getProperty();
        return prop != null && prop.getParent() instanceof EntryType ? prop.getParent().getName() : null;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }
}
