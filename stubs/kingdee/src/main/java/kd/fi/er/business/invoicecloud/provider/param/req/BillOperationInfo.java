// Stand-in of the Kingdee Cosmic platform: the bill and operation an invoice cloud call is made for.
package kd.fi.er.business.invoicecloud.provider.param.req;

public class BillOperationInfo {

    private Long billId;
    private String billNumber;
    private String billMetadataNumber;
    private Object icpId;
    private Object operationId;
    private boolean async;
    private boolean workflow;
    private Object orgId;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public String getBillMetadataNumber() {
        return billMetadataNumber;
    }

    public void setBillMetadataNumber(String billMetadataNumber) {
        this.billMetadataNumber = billMetadataNumber;
    }

    public Object getIcpId() {
        return icpId;
    }

    public void setIcpId(Object icpId) {
        this.icpId = icpId;
    }

    public Object getOperationId() {
        return operationId;
    }

    public void setOperationId(Object operationId) {
        this.operationId = operationId;
    }

    public boolean isAsync() {
        return async;
    }

    public void setAsync(boolean async) {
        this.async = async;
    }

    public boolean isWorkflow() {
        return workflow;
    }

    public void setWorkflow(boolean workflow) {
        this.workflow = workflow;
    }

    public Object getOrgId() {
        return orgId;
    }

    public void setOrgId(Object orgId) {
        this.orgId = orgId;
    }
}
