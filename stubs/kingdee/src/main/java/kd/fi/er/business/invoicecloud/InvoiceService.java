// Stand-in of the Kingdee Cosmic platform: the invoice cloud, not called: it records each request and the invoice
// statuses it was asked to set, and answers success (errcode "0000").
package kd.fi.er.business.invoicecloud;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import kd.fi.er.business.invoicecloud.model.UpdateInvoiceStatusParam;
import kd.fi.er.business.invoicecloud.provider.param.req.DeleteInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;

public class InvoiceService {

    private static final InvoiceService INSTANCE = new InvoiceService();

    private final List<Object> requests = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, InvoiceStatusEnum> statuses = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<Long, String> billNos = Collections.synchronizedMap(new LinkedHashMap<>());

    public static InvoiceService getInstanceService() {
        return INSTANCE;
    }

    public UpdateInvoiceStatusRespParam updateInvoiceStatus(DynamicObject bill, UpdateInvoiceStatusParam param) {
        requests.add(param);
        for (String serialNo : param.getSerialNos()) {
            statuses.put(serialNo, param.getStatus());
        }
        billNos.put(bill.getLong("id"), bill.getString("billno"));
        UpdateInvoiceStatusRespParam resp = new UpdateInvoiceStatusRespParam();
        resp.setErrcode("0000");
        resp.setDescription("success");
        return resp;
    }

    /** Unbinds the bill's invoices (invoiceentry.serialno): they become unused. */
    public DeleteInvoiceRespParam deleteRelationBetweenInvoiceAndBill(DeleteInvoiceReqParam request, DynamicObject bill,
                                                                      Long orgId, Map<String, Object> ext) throws InvoiceCloudException {
        requests.add(request);
        for (DynamicObject invoice : bill.getDynamicObjectCollection("invoiceentry")) {
            statuses.put(invoice.getString("serialno"), InvoiceStatusEnum.unused);
        }
        billNos.remove(bill.getLong("id"));
        DeleteInvoiceRespParam resp = new DeleteInvoiceRespParam();
        resp.setErrcode("0000");
        resp.setDescription("success");
        return resp;
    }

    /** Host side: the requests received, in order (UpdateInvoiceStatusParam, DeleteInvoiceReqParam). */
    public List<Object> getRequests() {
        return requests;
    }

    /** Host side: the status last set for an invoice serial number, or null. */
    public InvoiceStatusEnum getStatus(String serialNo) {
        return statuses.get(serialNo);
    }

    /** The bill number last sent for a bill id, or null. */
    public String getBillNo(long billId) {
        return billNos.get(billId);
    }

    /** Host side: forgets everything (a test's start). */
    public void clear() {
        requests.clear();
        statuses.clear();
        billNos.clear();
    }
}
