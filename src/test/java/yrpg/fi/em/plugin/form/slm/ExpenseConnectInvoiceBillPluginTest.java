/*
 * Tests ExpenseConnectInvoiceBillPlugin on a daily reimbursement bill. The plugin shows the actual
 * rows of the yrpg_ebgt_application that names the bill and lets users link invoice rows to those
 * actuals. Setup saves a bill with two invoices, one expense row and an invoice-to-expense link.
 * It also saves an application with two actual rows, whose one yrpg_realaffiliations pair joins
 * actual row zero to invoice row zero. Links are compared as strings of the form
 * actualRowId:invoiceRowId. The yrpg_correct and yrpg_unbinding toolbar items add and remove
 * links, and row deletion and cost-element changes are checked too.
 */
package yrpg.fi.em.plugin.form.slm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import standin.FormView;
import standin.Forms;
import standin.Host;
import standin.Store;

class ExpenseConnectInvoiceBillPluginTest {

    private DynamicObject bill;
    private DynamicObject app;

    @BeforeEach
    void reset() {
        Host.reset();
        bill = Store.newObject("er_dailyreimbursebill");
        bill.getDynamicObjectCollection("invoiceentry").addNew().set("invoiceno", "INV1");
        bill.getDynamicObjectCollection("invoiceentry").addNew().set("invoiceno", "INV2");
        bill.getDynamicObjectCollection("expenseentryentity").addNew().set("expenseitem", Store.add("er_expenseitemedit", "number", "E0"));
        // The bill is saved before the link row is built, and the link copies the saved rows' ids.
        Store.save(bill);
        DynamicObject link = bill.getDynamicObjectCollection("invoiceandexpense").addNew();
        link.set("invoiceentryid", rowId(bill, "invoiceentry", 0));
        link.set("expenseentryid", rowId(bill, "expenseentryentity", 0));
        Store.save(bill);
        app = Store.newObject("yrpg_ebgt_application");
        app.set("yrpg_ebgt_sourcesys", "er_dailyreimbursebill");
        // The application finds its bill through these two fields: the entity name and the primary
        // key as text.
        app.set("yrpg_ebgt_documentsid", bill.getPkValue().toString());
        app.getDynamicObjectCollection("yrpg_ebgt_authenticity").addNew().set("yrpg_ebgt_invoiceno", "INV1");
        app.getDynamicObjectCollection("yrpg_ebgt_authenticity").addNew().set("yrpg_lineremark", "第二行");
        Store.save(app);
        DynamicObject real = app.getDynamicObjectCollection("yrpg_realaffiliations").addNew();
        // Here the row ids are stored as strings, while invoiceandexpense holds them as longs.
        real.set("yrpg_exryid", String.valueOf(rowId(app, "yrpg_ebgt_authenticity", 0)));
        real.set("yrpg_invoid", String.valueOf(rowId(bill, "invoiceentry", 0)));
        Store.save(app);
    }

    private static long rowId(DynamicObject obj, String entry, int row) {
        return obj.getDynamicObjectCollection(entry).get(row).getLong("id");
    }

    /**
     * Stacks the forms grandParent, then bos_list, then the bill. The grandparent controls whether
     * the actuals panel shows. The toolbar is declared so itemClick can reach it, and the bill is
     * loaded fresh from Store.
     */
    private FormView open(String grandParent) {
        FormView parent = Forms.form("bos_list").parent(Forms.form(grandParent).open(null)).open(null);
        return Forms.bill("er_dailyreimbursebill").parent(parent).control("yrpg_done_advcontoolbarap", Toolbar.class)
                .ref("yrpg_ebgt_realcostelem1", "yrpg_ebgt_costelement").plugin(ExpenseConnectInvoiceBillPlugin.class)
                .open(Store.load("er_dailyreimbursebill", bill.getPkValue()));
    }

    /**
     * Reads the form's links in row order, in the same format that link builds.
     */
    private static List<String> links(FormView view) {
        return ((DynamicObjectCollection) view.getModel().getValue("yrpg_realaffiliations")).stream()
                .map(r -> r.getString("yrpg_exryid") + ":" + r.getString("yrpg_invoid")).collect(Collectors.toList());
    }

    /**
     * Builds the expected string for actual row actualRow joined to invoice row invoiceRow.
     */
    private String link(int actualRow, int invoiceRow) {
        return rowId(app, "yrpg_ebgt_authenticity", actualRow) + ":" + rowId(bill, "invoiceentry", invoiceRow);
    }

    private static void select(FormView view, String entry, int... rows) {
        view.<EntryGrid>getControl(entry).selectRows(rows);
    }

    @Test
    void openingLoadsTheActualsAndTheirInvoiceLinksAndHidesThemOutsideTheBudgetApps() {
        FormView view = open("yrpg_ebgt_application");
        // The form's actual rows carry the application row id and remark, so row one mirrors the
        // application's second row.
        assertEquals(String.valueOf(rowId(app, "yrpg_ebgt_authenticity", 1)), view.getModel().getValue("yrpg_exprealrowid", 1));
        assertEquals("第二行", view.getModel().getValue("yrpg_lineremark", 1));
        assertEquals("INV1", view.getModel().getValue("yrpg_ebgt_invoiceno", 0));
        assertEquals(Arrays.asList(link(0, 0)), links(view));
        assertTrue(view.isVisible("yrpg_authenticity"));
        // Under a daily reimbursement grandparent the actuals panel is hidden.
        assertFalse(open("er_dailyreimbursebill").isVisible("yrpg_authenticity"));
    }

    @Test
    void correctLinksTheSelectedInvoicesToTheSelectedActualsAndUnbindingDropsThem() {
        FormView view = open("yrpg_ebgt_application");
        select(view, "invoiceentry", 0, 1);
        select(view, "yrpg_loauthenticity", 1);
        // With both invoices and actual row one selected, correct adds two links after the
        // existing one. It also joins the invoice numbers into "INV1,INV2".
        view.itemClick("yrpg_done_advcontoolbarap", "yrpg_correct");
        assertEquals("INV1,INV2", view.getModel().getValue("yrpg_ebgt_invoiceno", 1));
        assertEquals(Arrays.asList(link(0, 0), link(1, 0), link(1, 1)), links(view));
        // With the same selection, unbinding removes only row one's links and empties its invoice
        // text.
        view.itemClick("yrpg_done_advcontoolbarap", "yrpg_unbinding");
        assertEquals("", view.getModel().getValue("yrpg_ebgt_invoiceno", 1));
        assertEquals(Arrays.asList(link(0, 0)), links(view));
        // A newly added actual row, once selected, makes correct refuse and ask for a save first.
        select(view, "yrpg_loauthenticity", view.addRow("yrpg_loauthenticity"));
        view.itemClick("yrpg_done_advcontoolbarap", "yrpg_correct");
        // Tips are recorded in the order they were shown.
        assertEquals(Arrays.asList("关联完成", "解绑完成", "请先保存后关联！"), view.tips());
    }

    @Test
    void deletingAnInvoiceOrAnActualDropsItsLinks() {
        FormView view = open("yrpg_ebgt_application");
        select(view, "invoiceentry", 0, 1);
        select(view, "yrpg_loauthenticity", 1);
        view.itemClick("yrpg_done_advcontoolbarap", "yrpg_correct");
        // Deleting invoice row one drops link(1, 1) and trims row one's invoice text to INV1.
        view.deleteRows("invoiceentry", 1);
        assertEquals("INV1", view.getModel().getValue("yrpg_ebgt_invoiceno", 1));
        assertEquals(Arrays.asList(link(0, 0), link(1, 0)), links(view));
        // Deleting actual row one drops its remaining link; row zero's link stays.
        view.deleteRows("yrpg_loauthenticity", 1);
        assertEquals(Arrays.asList(link(0, 0)), links(view));
    }

    @Test
    void anActualsCostElementSetsTheLinkedExpenseRowsItem() {
        DynamicObject elem = Store.add("yrpg_ebgt_costelement", "number", "FY01");
        DynamicObject item = Store.add("er_expenseitemedit", "number", "E1");
        DynamicObject mapping = Store.newObject("yrpg_expenseofcostelem1");
        mapping.set("yrpg_costelem", elem);
        mapping.getDynamicObjectCollection("yrpg_entryentity").addNew().set("yrpg_expenseitemedit", item);
        // Maps cost element FY01 to expense item E1.
        Store.save(mapping);
        FormView view = open("yrpg_ebgt_application");
        // Actual row zero is linked to invoice row zero, which invoiceandexpense ties to expense
        // row zero, so that row's item becomes E1.
        view.setValue("yrpg_ebgt_realcostelem1", elem, 0);
        assertEquals("E1", ((DynamicObject) view.getModel().getValue("expenseitem", 0)).getString("number"));
    }
}
