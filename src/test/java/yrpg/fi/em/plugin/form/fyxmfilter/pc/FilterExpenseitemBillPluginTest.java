/*
 * Checks the PC expense item plugins. Each is opened on a bill with academic true, budget type
 * LX001, a chosen bill type, and item A in both the trip header field and the first expense row.
 * The row 0 picker filter is then run against four stored items, and field changes are checked for
 * clearing.
 */
package yrpg.fi.em.plugin.form.fyxmfilter.pc;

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

class FilterExpenseitemBillPluginTest {

    private DynamicObject lx001;

    @BeforeEach
    void reset() {
        Host.reset();
        // Items by number, academic, special and budget type: A 1/0/LX001, B 0/0/LX001, C
        // 1/1/LX001, D 1/0/LX002.
        lx001 = Store.add("yrpg_bgtype", "number", "LX001");
        item("A", "1", "0", "LX001");
        item("B", "0", "0", "LX001");
        item("C", "1", "1", "LX001");
        item("D", "1", "0", "LX002");
    }

    private static void item(String number, String academic, String special, String bgtype) {
        Store.add("er_expenseitemedit", "number", number, "yrpg_isxscostnew", academic,
                "yrpg_isspecialnew", special, "yrpg_budgettype", bgtype);
    }

    private FormView open(Class<? extends AbstractFormPlugin> plugin, String entity, String typeField, String type) {
        DynamicObject bill = Store.newObject(entity);
        bill.set("yrpg_academic", true);
        bill.set("yrpg_bgtype", lx001);
        // The given number lands on a new bos_billtype so each plugin sees the type it reacts to;
        // the value x matches no special type.
        bill.set(typeField, Store.add("bos_billtype", "number", type));
        bill.set("yrpg_tripexpenseitem", Store.stored("er_expenseitemedit").get(0));
        bill.getDynamicObjectCollection("expenseentryentity").addNew().set("expenseitem", Store.stored("er_expenseitemedit").get(0));
        return Forms.bill(entity).ref("expenseitem", "er_expenseitemedit").ref("yrpg_tripexpenseitem", "er_expenseitemedit")
                .plugin(plugin).open(bill);
    }

    /**
     * Reads the picker for row 0 and runs its QFilters plus its main filter as a query, returning
     * item numbers in stored order.
     */
    private static List<String> offered(FormView view, String field) {
        ListFilterParameter p = view.f7(field, 0).getListFilterParameter();
        List<QFilter> filters = new ArrayList<>(p.getQFilters());
        if (p.getFilter() != null) {
            filters.add(p.getFilter());
        }
        return QueryServiceHelper.query("er_expenseitemedit", "number", filters.toArray(new QFilter[0])).stream()
                .map(r -> r.getString("number")).collect(Collectors.toList());
    }

    /**
     * Returns row 0's item after the change; null means the plugin cleared it.
     */
    private static Object changed(FormView view, String field, Object value) {
        view.setValue(field, value);
        return view.getModel().getValue("expenseitem", 0);
    }

    @Test
    void baseFiltersByAcademicAndBudgetTypeAndClearsOnTheirChange() {
        FormView view = open(FilterExpenseitemBillPlugin.class, "er_dailyreimbursebill", "yrpg_type", "x");
        // Academic 1 and LX001 give A and C, because the special flag is not filtered by this
        // plugin.
        assertEquals(Arrays.asList("A", "C"), offered(view, "expenseitem"));
        // This plugin does not watch yrpg_type, so the item stays.
        assertNotNull(changed(view, "yrpg_type", Store.add("bos_billtype")));
        assertNull(changed(view, "yrpg_academic", false));
        // After academic false, only B is both academic 0 and LX001.
        assertEquals(Arrays.asList("B"), offered(view, "expenseitem"));
    }

    @Test
    void dailyApplyAddsTheSpecialFilterForItsZxfyTypeAndClearsOnTypeChange() {
        FormView view = open(FilterExpenseitemForDailyapplybillBillPlugin.class, "er_dailyapplybill", "yrpg_type", "er_dailyapplybill_ZXFY");
        // The ZXFY type restricts the picker to special items, leaving C. A new unnumbered type
        // clears the row and drops back to the non-special A.
        assertEquals(Arrays.asList("C"), offered(view, "expenseitem"));
        assertNull(changed(view, "yrpg_type", Store.add("bos_billtype")));
        assertEquals(Arrays.asList("A"), offered(view, "expenseitem"));
    }

    @Test
    void dgbxAddsTheSpecialFilterForThePublicZxfyType() {
        FormView view = open(FilterExpenseitemForDgbxBillPlugin.class, "er_publicreimbursebill", "yrpg_billtypefield", "er_publicreimbursebill_ZXFY");
        // Public ZXFY gives C; clearing the type to null clears the row and gives A.
        assertEquals(Arrays.asList("C"), offered(view, "expenseitem"));
        assertNull(changed(view, "yrpg_billtypefield", null));
        assertEquals(Arrays.asList("A"), offered(view, "expenseitem"));
    }

    @Test
    void fybxAddsTheSpecialFilterForTheDailyZxfyTypeOnly() {
        FormView view = open(FilterExpenseitemForFybxBillPlugin.class, "er_dailyreimbursebill", "yrpg_billtypefield", "er_publicreimbursebill_ZXFY");
        // Only the daily ZXFY number is treated as special here, so the public number yields A and
        // switching to the daily one yields C.
        assertEquals(Arrays.asList("A"), offered(view, "expenseitem"));
        assertNull(changed(view, "yrpg_billtypefield", Store.add("bos_billtype", "number", "er_dailyreimbursebill_ZXFY")));
        assertEquals(Arrays.asList("C"), offered(view, "expenseitem"));
    }

    @Test
    void tripExpenseItemIsFilteredAndClearedOnTheHeader() {
        FormView view = open(FilterFyxmForClbxOrCcsqBillPlugin.class, "er_tripreqbill", "yrpg_type", "x");
        assertEquals(Arrays.asList("A", "C"), offered(view, "yrpg_tripexpenseitem"));
        // Clearing the budget type clears only the header trip item and leaves the expense row's
        // item alone; it also drops the budget clause, so D is offered.
        view.setValue("yrpg_bgtype", null);
        assertNull(view.getModel().getValue("yrpg_tripexpenseitem"));
        assertNotNull(view.getModel().getValue("expenseitem", 0));
        assertEquals(Arrays.asList("A", "C", "D"), offered(view, "yrpg_tripexpenseitem"));
    }
}
