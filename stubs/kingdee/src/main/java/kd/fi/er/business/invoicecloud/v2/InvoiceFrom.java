// Stand-in of the Kingdee Cosmic platform: where an invoice row came from (invoiceentry.invoicefrom).
package kd.fi.er.business.invoicecloud.v2;

public enum InvoiceFrom {
    InvoiceCloud("1");

    private final String value;

    InvoiceFrom(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
