// Stand-in of the Kingdee Cosmic platform: invoice import on the trip checking payment bill (PC).
package kd.fi.er.formplugin.invoicecloud.v2.tripbusi;

import kd.fi.er.formplugin.invoicecloud.v2.AbstractImportInvoicePlugin;

public class ImportInvoiceForCheckingPayBillPlugin extends AbstractImportInvoicePlugin {
}
