// Stand-in of the Kingdee Cosmic platform: invoice import on the daily reimbursement bill (PC).
package kd.fi.er.formplugin.invoicecloud.v2;

public class ImportInvoiceForDailyReimPCPlugin extends AbstractImportInvoicePlugin {
}
