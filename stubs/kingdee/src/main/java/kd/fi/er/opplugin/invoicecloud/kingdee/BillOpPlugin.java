// Stand-in of the Kingdee Cosmic platform: base of the expense bills' invoice-cloud operation plug-ins; keeps the operation's
// meta and the bills as saved before, and builds the invoice status requests (InvoiceService records them).
package kd.fi.er.opplugin.invoicecloud.kingdee;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import kd.fi.er.business.invoicecloud.model.UpdateInvoiceStatusParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.utils.ErCommonUtils;

public class BillOpPlugin extends AbstractOperationServicePlugIn {

    protected boolean isAsyncOperation;
    protected Object operationId;
    protected Object icpId;
    protected String billEntityName;
    /** The operation's "key" and "type" (the operation key). */
    protected Map<String, Object> operateMeta = new HashMap<>();
    /** The bills as saved before this operation, by id. */
    protected Map<Object, DynamicObject> oldBillMap = new HashMap<>();

    @Override
    public void initialize(InitOperationArgs e) {
        operateMeta.put("key", e.getOperationKey());
        operateMeta.put("type", e.getOperationKey());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        for (DynamicObject bill : e.getDataEntities()) {
            long id = bill.getLong("id");
            DynamicObject old = id == 0L ? null : BusinessDataServiceHelper.loadSingle(id, bill.getDataEntityType().getName());
            if (old != null) {
                oldBillMap.put(id, old);
            }
        }
    }

    /** Sets the target status of the bill's invoices (invoiceentry.serialno). */
    protected UpdateInvoiceStatusRespParam updateInvoiceStatus(DynamicObject dataEntity, String taxRegNum) throws Exception {
        DynamicObjectCollection invoices = dataEntity.getDynamicObjectCollection("invoiceentry");
        List<String> serialNos = new java.util.ArrayList<>();
        for (DynamicObject invoice : invoices) {
            serialNos.add(invoice.getString("serialno"));
        }
        UpdateInvoiceStatusParam param = buildUpdateInvoiceStatusParam(dataEntity, ErCommonUtils.getPk(getInvoiceOrgDO(dataEntity)),
            getTargetStatus(), serialNos, false, invoices);
        return InvoiceService.getInstanceService().updateInvoiceStatus(dataEntity, param);
    }

    protected UpdateInvoiceStatusParam buildUpdateInvoiceStatusParam(DynamicObject dataEntity, Long orgId, InvoiceStatusEnum status,
                                                                     List<String> serialNos, boolean convertData,
                                                                     DynamicObjectCollection invoices) {
        return new UpdateInvoiceStatusParam(dataEntity.getLong("id"), dataEntity.getString("billno"),
            dataEntity.getDataEntityType().getName(), orgId, status, serialNos, convertData, invoices);
    }

    /** The same request, with the bill's invoice rows to be converted by the cloud. */
    protected UpdateInvoiceStatusParam buildUpdateInvoiceStatusParamWithCovertData(DynamicObject dataEntity, Long orgId,
                                                                                   InvoiceStatusEnum status, List<String> serialNos,
                                                                                   boolean convertData,
                                                                                   DynamicObjectCollection invoices) {
        return buildUpdateInvoiceStatusParam(dataEntity, orgId, status, serialNos, convertData, invoices);
    }

    protected InvoiceStatusEnum getTargetStatus() {
        return InvoiceStatusEnum.submitted;
    }

    protected InvoiceStatusEnum getRollbackStatus(DynamicObject dataEntity) {
        return oldBillMap.containsKey(dataEntity.getLong("id")) ? InvoiceStatusEnum.submitted : InvoiceStatusEnum.unused;
    }

    protected String getOpDesc() {
        return getOpKey();
    }

    /** The invoice org: the bill's cost company. */
    protected DynamicObject getInvoiceOrgDO(DynamicObject dataEntity) {
        return dataEntity.getDynamicObject("costcompany");
    }

    protected DynamicObject getApplyCompany(DynamicObject dataEntity) {
        return dataEntity.getDynamicObject("company");
    }

    /** The invoice org's tax number (bos_org.uniformsocialcreditcode); null when not set. */
    protected String getTaxRegNum(DynamicObject dataEntity) {
        Long orgId = ErCommonUtils.getPk(getInvoiceOrgDO(dataEntity));
        DynamicObject org = orgId == null ? null
            : QueryServiceHelper.queryOne("bos_org", "uniformsocialcreditcode", new QFilter("id", "=", orgId).toArray());
        String taxRegNum = org == null ? null : org.getString("uniformsocialcreditcode");
        return taxRegNum == null || taxRegNum.isEmpty() ? null : taxRegNum;
    }

    /** Reports an error of one bill in the operation result. */
    protected void showInView(DynamicObject dataEntity, String message, String title) {
        OperateErrorInfo info = new OperateErrorInfo("BillOpPlugin", ErrorLevel.Error, dataEntity.getPkValue());
        info.setTitle(title);
        info.setMessage(message);
        getOperationResult().addErrorInfo(info);
    }
}
