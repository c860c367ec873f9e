// Stand-in of the Kingdee Cosmic platform: invoice import on the public reimbursement bill (PC).
package kd.fi.er.formplugin.invoicecloud.v2.pubreim;

import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoicePlugin;

public class ImportInvoiceForPubReimPCPlugin extends AbstractImportInvoicePlugin {
}
