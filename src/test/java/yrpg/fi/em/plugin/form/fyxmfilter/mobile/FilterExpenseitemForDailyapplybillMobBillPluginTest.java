/*
 * Checks the daily apply bill's two mobile plugins. The header plugin clears each expense row's
 * item once the budget type changes. The detail plugin builds the expense item picker filter from
 * the parent apply's academic flag, bill type and budget type.
 */
package yrpg.fi.em.plugin.form.fyxmfilter.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Forms;
import standin.Host;
import standin.Store;

class FilterExpenseitemForDailyapplybillMobBillPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void changingTheApplysKindClearsItsExpenseItems() {
        DynamicObject bill = Store.newObject("er_dailyapplybill");
        // One expense row already holds item I1, so the assertion below can see it removed.
        bill.getDynamicObjectCollection("expenseentryentity").addNew().set("expenseitem", Store.add("er_expenseitemedit", "number", "I1"));
        FormView view = Forms.mobileBill("er_dailyapplybill_mob").plugin(FilterExpenseitemForDailyapplybillMobBillPlugin.class).open(bill);
        view.setValue("yrpg_bgtype", Store.add("yrpg_bgtype", "number", "LX001"));
        // Null in row 0 means the budget type change cleared the item.
        assertNull(view.getModel().getValue("expenseitem", 0));
    }

    @Test
    void detailExpenseItemPickerFiltersByAcademicSpecialAndBudgetTypeOfTheApply() {
        DynamicObject apply = Store.newObject("er_dailyapplybill");
        apply.set("yrpg_academic", true);
        apply.set("yrpg_type", Store.add("er_dailyapplybilltype", "number", "er_dailyapplybill_ZXFY"));
        FormView parent = Forms.mobileBill("er_dailyapplybill_mob").open(apply);
        // The detail form is opened under the parent view, so the picker filter is read from the
        // parent's values each time detail.open runs.
        Forms detail = Forms.mobileBill("er_dailyapply_expense_mb").parent(parent).ref("expenseitem", "er_expenseitemedit")
                .plugin(FilterExpenseitemForDailyapplybillSonMobBillPlugin.class);
        // Academic true gives the academic clause %1% and the ZXFY type adds the special clause
        // %1%; with no budget type there is no budget clause.
        assertEquals("yrpg_isxscostnew like %1% and (yrpg_isspecialnew like %1%)",
                detail.open(null).f7("expenseitem").getListFilterParameter().getFilter().toString());
        // The parent's model is changed directly and the detail is then reopened. Academic false
        // turns the first clause into %0% and LX001 appends a budgettype clause, so the filter
        // follows the parent's current values.
        parent.getModel().setValue("yrpg_academic", false);
        parent.getModel().setValue("yrpg_bgtype", Store.add("yrpg_bgtype", "number", "LX001"));
        assertEquals("yrpg_isxscostnew like %0% and (yrpg_isspecialnew like %1%) and (yrpg_budgettype like %LX001%)",
                detail.open(null).f7("expenseitem").getListFilterParameter().getFilter().toString());
    }
}
