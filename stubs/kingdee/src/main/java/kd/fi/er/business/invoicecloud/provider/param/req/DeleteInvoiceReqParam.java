// Stand-in of the Kingdee Cosmic platform: request to delete the relation between a bill and its invoices.
package kd.fi.er.business.invoicecloud.provider.param.req;

public class DeleteInvoiceReqParam {

    private BillOperationInfo billOperationInfo;

    public BillOperationInfo getBillOperationInfo() {
        return billOperationInfo;
    }

    public void setBillOperationInfo(BillOperationInfo billOperationInfo) {
        this.billOperationInfo = billOperationInfo;
    }
}
