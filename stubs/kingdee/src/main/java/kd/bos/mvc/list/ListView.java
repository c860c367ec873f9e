// Stand-in of the Kingdee Cosmic platform: the view of a list form: its bill form and the rows the user selected.
package kd.bos.mvc.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.IListView;
import standin.FormView;

public class ListView extends FormView implements IListView {

    @Override
    public String getBillFormId() {
        return getEntityId();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selection();
    }
}
