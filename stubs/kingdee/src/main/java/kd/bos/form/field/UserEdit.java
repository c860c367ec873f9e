// Stand-in of the Kingdee Cosmic platform: a user field's edit control.
package kd.bos.form.field;

import java.util.function.Consumer;

import kd.bos.list.ListShowParameter;
import kd.bos.list.events.DataSelectEvent;

public class UserEdit extends BasedataEdit {

    private boolean multipleSelect;

    public void setUserF7MultipleSelect(boolean multipleSelect) {
        this.multipleSelect = multipleSelect;
    }

    public void addDataSelectEventListener(Consumer<DataSelectEvent> listener) {
        addListener(listener);
    }

    /** Opens the user F7: the data-select listeners set it up, then the view shows the list. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void showDataSelect() {
        DataSelectEvent e = new DataSelectEvent(this);
        for (Consumer l : listeners(Consumer.class)) {
            l.accept(e);
        }
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_listf7");
        p.setBillFormId("bos_user");
        p.setMultiSelect(e.isMultiple() || multipleSelect);
        p.setCloseCallBack(e.getCloseCallBack());
        p.getListFilterParameter().getQFilters().addAll(getQFilters());
        getView().showForm(p);
    }
}
