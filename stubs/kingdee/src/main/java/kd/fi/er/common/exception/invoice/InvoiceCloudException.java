// Stand-in of the Kingdee Cosmic platform: a failed call to the invoice cloud.
package kd.fi.er.common.exception.invoice;

public class InvoiceCloudException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvoiceCloudException(String message) {
        super(message);
    }
}
