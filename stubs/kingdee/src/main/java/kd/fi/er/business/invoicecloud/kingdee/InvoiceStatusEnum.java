// Stand-in of the Kingdee Cosmic platform: invoice statuses in the Kingdee invoice cloud.
package kd.fi.er.business.invoicecloud.kingdee;

public enum InvoiceStatusEnum {
    unused("0"), submitted("1");

    private final String key;

    InvoiceStatusEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
