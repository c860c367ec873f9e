// Stand-in of the Kingdee Cosmic platform: service items of the invoice setting (er_invoicesetting.serviceitem: 1, 2, 3).
package kd.fi.er.business.servicehelper.invoice;

public enum Serviceitem {
    TICKET("1"), ITINERARY("2"), SERVICE("3");

    private final String value;

    Serviceitem(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The item with this value; null for any other value. */
    public static Serviceitem getItem(String value) {
        for (Serviceitem item : values()) {
            if (item.value.equals(value)) {
                return item;
            }
        }
        return null;
    }
}
