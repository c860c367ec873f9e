// Stand-in of the Kingdee Cosmic platform: the print data visitor's settings, before it is made.
package kd.bos.print.core.plugin.event;

public class DataVisitorEvent {

    /** The stand-in's default of the entry rows printed per entry. */
    public static final int DEFAULT_MAX_ENTRY_SIZE = 1000;

    private int maxEntrySize = DEFAULT_MAX_ENTRY_SIZE;

    public int getMaxEntrySize() {
        return maxEntrySize;
    }

    public void setMaxEntrySize(int maxEntrySize) {
        this.maxEntrySize = maxEntrySize;
    }
}
