// Stand-in of the Kingdee Cosmic platform: common base of the bills' invoice-import plug-ins: opens the invoice cloud's
// selection (er_invoice_select) and adds the invoices it closes with as invoiceentry rows.
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;

public abstract class AbstractImportInvoicePlugin extends AbstractBillPlugIn {

    /** The action id the selection closes with. */
    protected String getCloseCallBackKey() {
        return "importinvoice";
    }

    protected IFormView getExtView() {
        return getView();
    }

    /** Serial numbers of the bill's invoice rows (invoiceentry.serialno). */
    protected List<String> getAllSerialNos() {
        List<String> serialNos = new ArrayList<>();
        for (DynamicObject invoice : getModel().getEntryEntity("invoiceentry")) {
            serialNos.add(invoice.getString("serialno"));
        }
        return serialNos;
    }

    /** Opens the selection (modal) with custom param "serialNos" (the invoices the bill has); closes with callbackKey. */
    protected void showSelectedInvoicePage(String serialNos, IFormView view, String callbackKey) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("er_invoice_select");
        parameter.setCustomParam("serialNos", serialNos);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCloseCallBack(new CloseCallBack(this, callbackKey));
        view.showForm(parameter);
    }

    protected void showSelectedInvoicePage(IFormView view, String callbackKey) {
        showSelectedInvoicePage("", view, callbackKey);
    }

    /** The selected invoices (maps of invoiceentry values) become invoiceentry rows. */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (!getCloseCallBackKey().equals(e.getActionId()) || !(e.getReturnData() instanceof Collection)) {
            return;
        }
        for (Object invoice : (Collection<?>) e.getReturnData()) {
            int row = getModel().createNewEntryRow("invoiceentry");
            for (Map.Entry<?, ?> value : ((Map<?, ?>) invoice).entrySet()) {
                getModel().setValue(String.valueOf(value.getKey()), value.getValue(), row);
            }
        }
    }
}
