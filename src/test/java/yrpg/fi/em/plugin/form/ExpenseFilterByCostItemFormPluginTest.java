/*
 * Tests three plugins that narrow or clear base-data pickers on expense bills according to other
 * fields. They filter the expense item by the row's cost element, the expense item by the academic
 * flag, and the cost element by team type. Each test opens a bill view with one plugin and reads,
 * through f7, the list filter a row's picker would use. It then changes a driving field with
 * setValue and checks that dependent values are cleared and the filters rebuilt. A null f7 result
 * together with a tip is taken as the picker being refused.
 */
package yrpg.fi.em.plugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import standin.FormView;
import standin.Forms;
import standin.Host;
import standin.Store;

class ExpenseFilterByCostItemFormPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Creates a daily reimbursement bill that is not saved, with the given budget type and a
     * single expense row holding one field value.
     */
    private static DynamicObject bill(String bgtype, String field, Object value) {
        DynamicObject bill = Store.newObject("er_dailyreimbursebill");
        bill.set("yrpg_bgtype", Store.add("yrpg_bgtype", "number", bgtype));
        bill.getDynamicObjectCollection("expenseentryentity").addNew().set(field, value);
        return bill;
    }

    /**
     * Returns the first query filter of the picker for the field on row 0; throws if the picker
     * has no filters.
     */
    private static QFilter only(FormView view, String field) {
        return view.f7(field, 0).getListFilterParameter().getQFilters().get(0);
    }

    /**
     * Budget type LX002 turns the mapping on. The mapping record links cost element E1 to items I1
     * and I2, while E2 has no mapping at all.
     */
    @Test
    void infrastructureExpenseItemPickerListsOnlyItemsMappedToTheRowsCostElement() {
        DynamicObject mapped = Store.add("yrpg_costelem", "number", "E1");
        DynamicObject unmapped = Store.add("yrpg_costelem", "number", "E2");
        DynamicObject i1 = Store.add("er_expenseitemedit", "number", "I1");
        DynamicObject i2 = Store.add("er_expenseitemedit", "number", "I2");
        DynamicObject map = Store.newObject("yrpg_expenseofcostelem1");
        map.set("yrpg_costelem", mapped);
        map.getDynamicObjectCollection("yrpg_entryentity").addNew().set("yrpg_expenseitemedit", i1);
        map.getDynamicObjectCollection("yrpg_entryentity").addNew().set("yrpg_expenseitemedit", i2);
        Store.save(map);
        FormView view = Forms.bill("er_dailyreimbursebill").ref("expenseitem", "er_expenseitemedit")
                .plugin(ExpenseFilterByCostItemFormPlugin.class).open(bill("LX002", "expenseitem", i1));
        // With no cost element on the row, the picker is refused with a tip asking for one.
        assertNull(view.f7("expenseitem", 0));
        assertEquals(Arrays.asList("请先选择费用要素!"), view.tips());
        // Choosing a cost element that has no mapping clears the row's existing item I1.
        view.setValue("yrpg_costelem", unmapped, 0);
        assertNull(view.getModel().getValue("expenseitem", 0));
        view.setValue("yrpg_costelem", mapped, 0);
        // For the mapped element the filter reads "id in", with the item ids listed in mapping-row
        // order.
        QFilter filter = only(view, "expenseitem");
        assertEquals("id in", filter.getProperty() + " " + filter.getCP());
        assertEquals(Arrays.asList(i1.getPkValue(), i2.getPkValue()), Arrays.asList((Object[]) filter.getValue()));
        // Switching the header budget type to LX001 removes the filter altogether.
        view.setValue("yrpg_bgtype", Store.add("yrpg_bgtype", "number", "LX001"));
        assertTrue(view.f7("expenseitem", 0).getListFilterParameter().getQFilters().isEmpty());
    }

    /**
     * The filter compares yrpg_isxscost with the bill's academic flag, which reads false while
     * unset. Turning the flag on clears the chosen item and flips the filter to true.
     */
    @Test
    void projectApplicationPicksItemsOfItsAcademicKindAndTogglingItClearsThem() {
        DynamicObject item = Store.add("er_expenseitemedit", "number", "I1");
        DynamicObject bill = Store.newObject("er_applyprojectbill");
        bill.getDynamicObjectCollection("expenseentryentity").addNew().set("expenseitem", item);
        FormView view = Forms.bill("er_applyprojectbill").plugin(FilterAboutIsAcademicForApplyProjectBillPlugin.class).open(bill);
        assertEquals("yrpg_isxscost = false", view.f7("expenseitem", 0).getListFilterParameter().getFilter().toString());
        view.setValue("yrpg_academic", true);
        assertNull(view.getModel().getValue("expenseitem", 0));
        assertEquals("yrpg_isxscost = true", view.f7("expenseitem", 0).getListFilterParameter().getFilter().toString());
    }

    /**
     * On budget type LX002 the team type field is shown and required, and the cost element picker
     * is refused until a team is chosen.
     */
    @Test
    void infrastructureBillsRequireATeamTypeThatFiltersTheirCostElements() {
        DynamicObject elem = Store.add("yrpg_costelem", "number", "E1");
        DynamicObject team = Store.add("yrpg_itemtype", "number", "T1");
        FormView view = Forms.bill("er_dailyreimbursebill").ref("yrpg_costelem", "yrpg_costelem").ref("yrpg_itemtype", "yrpg_itemtype")
                .plugin(ItemTypeAutoFormPlugin.class).open(bill("LX002", "yrpg_costelem", elem));
        BasedataEdit teamEdit = view.getControl("yrpg_itemtype");
        assertTrue(view.isVisible("yrpg_itemtype") && teamEdit.isMustInput());
        assertNull(view.f7("yrpg_costelem", 0));
        assertEquals(Arrays.asList("请先选择队伍类型!"), view.tips());
        // Picking a team clears the row's cost element and restricts elements to that team's id.
        view.setValue("yrpg_itemtype", team);
        assertNull(view.getModel().getValue("yrpg_costelem", 0));
        assertEquals("yrpg_itemtype.id = " + team.getPkValue(), only(view, "yrpg_costelem").toString());
        // Marking the bill academic hides the team field, makes it optional and clears it. The
        // cost element picker is then left unfiltered, so an element can be set freely.
        view.setValue("yrpg_academic", true);
        assertFalse(view.isVisible("yrpg_itemtype") || teamEdit.isMustInput());
        assertNull(view.getModel().getValue("yrpg_itemtype"));
        view.setValue("yrpg_costelem", elem, 0);
        assertSame(elem, view.getModel().getValue("yrpg_costelem", 0));
        assertTrue(view.f7("yrpg_costelem", 0).getListFilterParameter().getQFilters().isEmpty());
    }
}
