// Stand-in of the Kingdee Cosmic platform: a toolbar whose items raise item clicks.
package kd.bos.form.control;

import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {

    public void addItemClickListener(ItemClickListener listener) {
        addListener(listener);
    }
}
