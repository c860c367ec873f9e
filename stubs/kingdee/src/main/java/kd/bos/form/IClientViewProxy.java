// Stand-in of the Kingdee Cosmic platform: the actions a view sends its client.
package kd.bos.form;

import kd.bos.form.control.EntryGrid;

public interface IClientViewProxy {

    void addAction(String actionName, Object param);

    void invokeControlMethod(String key, String methodName, Object... args);

    void setFieldProperty(String key, String property, Object value);

    void setEntryFieldValue(EntryGrid grid, String field, int row, Object value);
}
