// Stand-in of the Kingdee Cosmic platform: a custom event raised by a control: its key.
package kd.bos.form.events;

import java.util.EventObject;

public class CustomEventArgs extends EventObject {

    private static final long serialVersionUID = 1L;

    private final String key;

    /**
     * The event name and arguments are dropped in this stub; the platform's class also gives them
     * through getEventName and getEventArgs.
     */
    public CustomEventArgs(Object source, String key, String eventName, String eventArgs) {
        super(source);
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
