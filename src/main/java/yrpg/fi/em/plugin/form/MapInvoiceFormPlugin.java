/*
 * Handles the "mapinvoiceentry" toolbar item before its click goes through. It sums the total
 * amount and the invoice tax over the selected invoice rows and copies the sums into the first
 * selected expense row. The copy happens only when that row's expense amount is empty or zero.
 */
package yrpg.fi.em.plugin.form;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.plugin.Plugin;

public class MapInvoiceFormPlugin extends AbstractFormPlugin implements Plugin {

    private static Log logger = LogFactory.getLog(MapInvoiceFormPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("advcontoolbarap22");

    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if ("mapinvoiceentry".equals(itemKey)) {
            DynamicObjectCollection billEntry = getModel().getEntryEntity("invoiceentry");
            EntryGrid entryGrid = getControl("invoiceentry");
            EntryGrid expentryGrid = getControl("expenseentryentity");
            int[] exptRowsIndex = expentryGrid.getSelectRows();
            int[] selectRowsIndex = entryGrid.getSelectRows();
            BigDecimal totalamount = null;
            BigDecimal taxamount_invoice = null;
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal totalTaxAmount = BigDecimal.ZERO;
            // Example: selected invoices with totals 100 and 50 and taxes 6 and 3 give amount 150
            // and totalTaxAmount 9.
            for (int rowIndex : selectRowsIndex) {
                DynamicObject selectEntry = billEntry.get(rowIndex);
                totalamount = selectEntry.getBigDecimal("totalamount");
                amount = amount.add(totalamount);

                taxamount_invoice = selectEntry.getBigDecimal("taxamount_invoice");
                totalTaxAmount = totalTaxAmount.add(taxamount_invoice);
            }
            // With no expense row selected nothing is written; with several selected, only the
            // first receives the sums.
            if (exptRowsIndex.length > 0) {
                DynamicObject expenseentryentity = getModel().getEntryEntity("expenseentryentity").get(exptRowsIndex[0]);
                BigDecimal expenseamount = expenseentryentity.getBigDecimal("expenseamount");
                // An expense amount that is already non-zero is left as is, so entered amounts are
                // not overwritten.
                if (expenseamount == null || expenseamount.compareTo(BigDecimal.ZERO) == 0) {
                    // The invoice total goes into the four amount fields and the tax total into
                    // the three tax fields; with no invoice row selected both sums are zero.
                    getModel().setValue("expenseamount",amount,exptRowsIndex[0]);
                    getModel().setValue("expeapproveamount",amount,exptRowsIndex[0]);
                    getModel().setValue("expeapprovecurramount",amount,exptRowsIndex[0]);
                    getModel().setValue("currexpenseamount",amount,exptRowsIndex[0]);
                    getModel().setValue("taxamount",totalTaxAmount,exptRowsIndex[0]);
                    getModel().setValue("approvetax",totalTaxAmount,exptRowsIndex[0]);
                    getModel().setValue("deductibletax",totalTaxAmount,exptRowsIndex[0]);
                }
            }
        }

    }
}
