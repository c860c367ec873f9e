// Stand-in of the Kingdee Cosmic platform: invoice import on the trip reimbursement bill (PC).
package kd.fi.er.formplugin.invoicecloud.v2;

public class ImportInvoiceForTripReimPCPlugin extends AbstractImportInvoicePlugin {
}
