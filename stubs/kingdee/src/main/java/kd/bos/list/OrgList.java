// Stand-in of the Kingdee Cosmic platform: a mobile tree list whose selection events go to its listeners.
package kd.bos.list;

import kd.bos.form.control.Control;
import kd.bos.list.events.ListSelectedListener;

public class OrgList extends Control {

    public void addListSelectedListener(ListSelectedListener listener) {
        addListener(listener);
    }
}
