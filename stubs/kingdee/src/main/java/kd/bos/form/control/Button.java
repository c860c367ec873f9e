// Stand-in of the Kingdee Cosmic platform: a button; clicks and item clicks go to its listeners.
package kd.bos.form.control;

import kd.bos.form.control.events.ItemClickListener;

public class Button extends Control {

    public void addItemClickListener(ItemClickListener listener) {
        addListener(listener);
    }
}
