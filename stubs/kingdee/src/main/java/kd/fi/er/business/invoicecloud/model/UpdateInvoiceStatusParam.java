// Stand-in of the Kingdee Cosmic platform: request to set the status of a bill's invoices in the invoice cloud.
package kd.fi.er.business.invoicecloud.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import kd.fi.er.business.invoicecloud.provider.param.req.BillOperationInfo;

public class UpdateInvoiceStatusParam {

    private Long billId;
    private String billNo;
    private String billType;
    private Long orgId;
    private InvoiceStatusEnum status;
    private List<String> serialNos = new ArrayList<>();
    private boolean convertData;
    private DynamicObjectCollection invoices;
    private BillOperationInfo billOperation;

    public UpdateInvoiceStatusParam(Long billId, String billNo, String billType, Long orgId, InvoiceStatusEnum status,
                                    List<String> serialNos, boolean convertData, DynamicObjectCollection invoices) {
        this.billId = billId;
        this.billNo = billNo;
        this.billType = billType;
        this.orgId = orgId;
        this.status = status;
        this.serialNos = serialNos == null ? new ArrayList<>() : serialNos;
        this.convertData = convertData;
        this.invoices = invoices;
    }

    public Long getBillId() {
        return billId;
    }

    public String getBillNo() {
        return billNo;
    }

    public String getBillType() {
        return billType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public InvoiceStatusEnum getStatus() {
        return status;
    }

    public List<String> getSerialNos() {
        return serialNos;
    }

    public boolean isConvertData() {
        return convertData;
    }

    public DynamicObjectCollection getInvoices() {
        return invoices;
    }

    public BillOperationInfo getBillOperation() {
        return billOperation;
    }

    public void setBillOperation(BillOperationInfo billOperation) {
        this.billOperation = billOperation;
    }
}
