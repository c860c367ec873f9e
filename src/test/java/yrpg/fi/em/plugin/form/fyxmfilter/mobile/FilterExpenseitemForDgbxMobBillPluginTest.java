/*
 * Checks mobile expense item plugins for public, daily and trip reimbursement bills against five
 * stored expense items. Header plugins are opened on a bill and one field is changed to see
 * whether row 0's item is cleared. Detail plugins are opened under a parent view, and the picker
 * filter they set is run as a real query, so tests compare item numbers rather than filter text.
 */
package yrpg.fi.em.plugin.form.fyxmfilter.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.FormView;
import standin.Forms;
import standin.Host;
import standin.Store;

class FilterExpenseitemForDgbxMobBillPluginTest {

    private DynamicObject lx001;

    @BeforeEach
    void reset() {
        Host.reset();
        // Items by number, academic flag, special flag and budget type: A 1/0/LX001, B 0/0/LX001,
        // C 1/1/LX001, D 1/0/LX002, E 0/1/LX001. Each item can therefore be singled out by one
        // attribute.
        lx001 = Store.add("yrpg_bgtype", "number", "LX001");
        item("A", "1", "0", "LX001");
        item("B", "0", "0", "LX001");
        item("C", "1", "1", "LX001");
        item("D", "1", "0", "LX002");
        item("E", "0", "1", "LX001");
    }

    private static void item(String number, String academic, String special, String bgtype) {
        Store.add("er_expenseitemedit", "number", number, "yrpg_isxscostnew", academic,
                "yrpg_isspecialnew", special, "yrpg_budgettype", bgtype);
    }

    /**
     * Builds an unsaved bill; a null type leaves the type field empty instead of creating a bill
     * type. The one expense row gets the first stored item, A, so a clearing plugin has something
     * to remove.
     */
    private DynamicObject bill(String entity, boolean academic, DynamicObject bgtype, String typeField, String type) {
        DynamicObject bill = Store.newObject(entity);
        bill.set("yrpg_academic", academic);
        bill.set("yrpg_bgtype", bgtype);
        bill.set(typeField, type == null ? null : Store.add("bos_billtype", "number", type));
        bill.getDynamicObjectCollection("expenseentryentity").addNew().set("expenseitem", Store.stored("er_expenseitemedit").get(0));
        return bill;
    }

    /**
     * Joins the extra QFilters with the main filter, since a plugin may set either, and queries
     * er_expenseitemedit. The expected lists rely on results coming back in the order the items
     * were added.
     */
    private static List<String> offered(ListFilterParameter p) {
        List<QFilter> filters = new ArrayList<>(p.getQFilters());
        if (p.getFilter() != null) {
            filters.add(p.getFilter());
        }
        return QueryServiceHelper.query("er_expenseitemedit", "number", filters.toArray(new QFilter[0])).stream()
                .map(r -> r.getString("number")).collect(Collectors.toList());
    }

    /**
     * The child form is opened with a null bill under the parent, so every filter input has to
     * come from the parent bill.
     */
    private List<String> sonF7(Class<? extends AbstractFormPlugin> plugin, DynamicObject parentBill) {
        FormView parent = Forms.mobileBill(parentBill.getDataEntityType().getName()).open(parentBill);
        FormView view = Forms.mobileBill("er_expense_mob").parent(parent).ref("expenseitem", "er_expenseitemedit")
                .plugin(plugin).open(null);
        return offered(view.f7("expenseitem").getListFilterParameter());
    }

    /**
     * Opens a daily reimbursement with academic false, no budget type and no bill type, changes
     * one field and returns row 0's item; null means the change cleared it.
     */
    private Object itemAfterChange(Class<? extends AbstractFormPlugin> plugin, String field, Object value) {
        FormView view = Forms.mobileBill("er_dailyreimbursebill").plugin(plugin)
                .open(bill("er_dailyreimbursebill", false, null, "yrpg_billtypefield", null));
        view.setValue(field, value);
        return view.getModel().getValue("expenseitem", 0);
    }

    @Test
    void dgbxClearsTheRowsExpenseItemsWhenTheBillTypeChanges() {
        // A bos_billtype with no fields is enough here, since any new object differs from the
        // empty starting value.
        assertNull(itemAfterChange(FilterExpenseitemForDgbxMobBillPlugin.class, "yrpg_billtypefield", Store.add("bos_billtype")));
        assertNull(itemAfterChange(FilterExpenseitemForDgbxMobBillPlugin.class, "yrpg_academic", true));
    }

    @Test
    void fybxClearsTheRowsExpenseItemsWhenTheBudgetTypeChanges() {
        assertNull(itemAfterChange(FilterExpenseitemForFybxMobBillPlugin.class, "yrpg_bgtype", lx001));
        assertNull(itemAfterChange(FilterExpenseitemForFybxMobBillPlugin.class, "yrpg_billtypefield", Store.add("bos_billtype")));
    }

    @Test
    void genericClearerWatchesAcademicAndBudgetTypeOnly() {
        assertNull(itemAfterChange(FilterExpenseitemMobBillPlugin.class, "yrpg_academic", true));
        // The generic plugin does not react to the bill type field, so the item survives.
        assertNotNull(itemAfterChange(FilterExpenseitemMobBillPlugin.class, "yrpg_billtypefield", Store.add("bos_billtype")));
    }

    @Test
    void dgbxSonOffersTheItemsOfTheParentsAcademicFlagSpecialTypeAndBudgetType() {
        // Academic true, LX001 and the non-ZXFY type BZ leave only A: C drops out on its special
        // flag and D on its budget type.
        assertEquals(Arrays.asList("A"), sonF7(FilterExpenseitemForDgbxSonMobBillPlugin.class,
                bill("er_publicreimbursebill", true, lx001, "yrpg_billtypefield", "er_publicreimbursebill_BZ")));
        // With academic false and the ZXFY type, only E matches, the one non-academic special
        // LX001 item.
        assertEquals(Arrays.asList("E"), sonF7(FilterExpenseitemForDgbxSonMobBillPlugin.class,
                bill("er_publicreimbursebill", false, lx001, "yrpg_billtypefield", "er_publicreimbursebill_ZXFY")));
    }

    @Test
    void fybxSonTakesItsOwnBillTypeAsTheSpecialOne() {
        // The bill's own daily ZXFY type counts as special, giving C; the public ZXFY number does
        // not, giving A.
        assertEquals(Arrays.asList("C"), sonF7(FilterExpenseitemForFybxSonMobBillPlugin.class,
                bill("er_dailyreimbursebill", true, lx001, "yrpg_billtypefield", "er_dailyreimbursebill_ZXFY")));
        assertEquals(Arrays.asList("A"), sonF7(FilterExpenseitemForFybxSonMobBillPlugin.class,
                bill("er_dailyreimbursebill", true, lx001, "yrpg_billtypefield", "er_publicreimbursebill_ZXFY")));
    }

    @Test
    void sonFiltersByAcademicFlagAndBudgetType() {
        // This plugin ignores the special flag. Academic true with LX001 gives A and C. Academic
        // false with no budget type drops the budget clause and gives B and E, while D stays out
        // on its academic flag.
        assertEquals(Arrays.asList("A", "C"), sonF7(FilterExpenseitemSonMobBillPlugin.class,
                bill("er_dailyreimbursebill", true, lx001, "yrpg_billtypefield", null)));
        assertEquals(Arrays.asList("B", "E"), sonF7(FilterExpenseitemSonMobBillPlugin.class,
                bill("er_dailyreimbursebill", false, null, "yrpg_billtypefield", null)));
    }

    @Test
    void tripExpenseItemIsClearedOnChangeAndFilteredByTheBillsOwnFields() {
        DynamicObject bill = bill("er_tripreimbursebill", true, lx001, "yrpg_billtypefield", null);
        // The trip header field also starts as item A so that its clearing can be checked.
        bill.set("yrpg_tripexpenseitem", Store.stored("er_expenseitemedit").get(0));
        FormView view = Forms.mobileBill("er_tripreimbursebill").ref("yrpg_tripexpenseitem", "er_expenseitemedit")
                .plugin(FilterFyxmForClbxOrCcsqMobBillPlugin.class).open(bill);
        assertEquals(Arrays.asList("A", "C"), offered(view.f7("yrpg_tripexpenseitem").getListFilterParameter()));
        // Clearing the budget type clears yrpg_tripexpenseitem and removes the budget clause from
        // the filter, which lets D in.
        view.setValue("yrpg_bgtype", null);
        assertNull(view.getModel().getValue("yrpg_tripexpenseitem"));
        assertEquals(Arrays.asList("A", "C", "D"), offered(view.f7("yrpg_tripexpenseitem").getListFilterParameter()));
    }
}
