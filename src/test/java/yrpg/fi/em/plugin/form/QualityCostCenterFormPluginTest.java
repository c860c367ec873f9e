/*
 * Tests the plugins that handle a product field on expense and trip bills when an internal budget
 * type meets a quality cost centre. A cost centre counts as quality only when its quality record
 * is enabled, so of the two centres set up, only CC1 qualifies. On PC and mobile forms the plugins
 * show the product field while any quality centre is present, lock it or clear it for other rows,
 * require it on submit or save, and narrow the product picker to Z800 products. Row-level forms
 * read the entry cost centre; trip forms read the header cost centre.
 */
package yrpg.fi.em.plugin.form;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import standin.FormView;
import standin.Forms;
import standin.Host;
import standin.Store;

class QualityCostCenterFormPluginTest {

    /**
     * The row number in ROW_MSG is 1-based: entry index 0 is reported as row 1.
     */
    private static final String ROW_MSG = "预算类型为内线时，明细第%d行中成本中心属于质量信息化成本中心，产品字段必填！";
    private static final String HEAD_MSG = "预算类型为内线时，该成本中心属于质量信息化成本中心，产品字段必填！";

    private DynamicObject quality;
    private DynamicObject plain;
    private DynamicObject product;

    @BeforeEach
    void reset() {
        Host.reset();
        quality = Store.add("bos_costcenter", "number", "CC1");
        plain = Store.add("bos_costcenter", "number", "CC2");
        product = Store.add("yrpg_product", "number", "P1");
        // Both centres have an audited quality record; only the enable flag differs, and that flag
        // decides which one is treated as quality.
        Store.add("yrpg_quality_costcenter", "yrpg_costcenter", quality, "status", "C", "enable", "1");
        Store.add("yrpg_quality_costcenter", "yrpg_costcenter", plain, "status", "C", "enable", "0");
    }

    /**
     * Takes cost centre and product pairs, one entry row per pair, on a bill whose budget type is
     * the internal LX001 type; the bill is left unsaved.
     */
    private static DynamicObject bill(Object... centersAndProducts) {
        DynamicObject bill = Store.newObject("er_dailyreimbursebill");
        bill.set("yrpg_bgtype", Store.add("yrpg_bgtype", "number", "LX001"));
        for (int i = 0; i < centersAndProducts.length; i += 2) {
            DynamicObject row = bill.getDynamicObjectCollection("expenseentryentity").addNew();
            row.set("std_entrycostcenter", centersAndProducts[i]);
            row.set("yrpg_product", centersAndProducts[i + 1]);
        }
        return bill;
    }

    /**
     * Builds a bill with no entry rows and sets only the header cost centre, as the trip-form
     * plugins read it.
     */
    private static DynamicObject header(DynamicObject center) {
        DynamicObject bill = bill();
        bill.set("std_costcenter", center);
        return bill;
    }

    /**
     * Runs the click, requires a KDBizException and returns its message.
     */
    private static String submitError(Runnable click) {
        return assertThrows(KDBizException.class, click::run).getMessage();
    }

    @Test
    void pcBillShowsProductForQualityRowsLocksItElsewhereAndRequiresItOnSubmit() {
        FormView view = Forms.bill("er_dailyreimbursebill").plugin(QualityCostCenterFormPlugin.class).open(bill(quality, null, quality, product));
        assertTrue(view.isVisible("yrpg_product"));
        // Row 1 becomes a plain centre, so its product is locked while quality row 0 stays
        // editable.
        view.setValue("std_entrycostcenter", plain, 1);
        assertTrue(view.isEnabled("yrpg_product", 0));
        assertFalse(view.isEnabled("yrpg_product", 1));
        // Row 0 has a quality centre but no product, so the message names row 1; row 1 has a
        // product and is not checked.
        assertEquals(String.format(ROW_MSG, 1), submitError(() -> view.itemClick("tbmain", "bar_submit")));
        view.getModel().setValue("yrpg_product", product, 0);
        assertDoesNotThrow(() -> view.itemClick("tbmain", "bar_submit"));
        // With no quality row left, the product column is hidden.
        view.setValue("std_entrycostcenter", plain, 0);
        assertFalse(view.isVisible("yrpg_product"));
    }

    @Test
    void mobileSaveRequiresProductOnQualityRows() {
        FormView view = Forms.mobileBill("er_dailyreimbursebill").plugin(QualityCostCenterMobFormPlugin.class)
                .open(bill(plain, null, quality, null));
        // Row index 1 is the quality row without a product, so the mobile save reports row 2.
        assertEquals(String.format(ROW_MSG, 2), submitError(() -> view.click("btn_save")));
    }

    @Test
    void mobileDetailClearsAndLocksProductOutsideQualityCostCentres() {
        FormView parent = Forms.mobileBill("er_dailyreimbursebill").open(bill());
        // The detail form opens under a parent bill view, and on load it clears the product on
        // plain row 1 while keeping it on quality row 0.
        FormView view = Forms.mobileBill("er_dailyreimbursebill").parent(parent).plugin(QualityDetailMobFormPlugin.class)
                .open(bill(quality, product, plain, product));
        assertTrue(view.isVisible("yrpg_product"));
        assertSame(product, view.getModel().getValue("yrpg_product", 0));
        assertNull(view.getModel().getValue("yrpg_product", 1));
        assertFalse(view.isEnabled("yrpg_product", 1));
        view.setValue("std_entrycostcenter", plain, 0);
        // Switching row 0 to a plain centre clears its product at once, not only on save.
        assertNull(view.getModel().getValue("yrpg_product", 0));
        assertFalse(view.isVisible("yrpg_product"));
    }

    /**
     * Quality row 0 gets the Z800 filter; plain row 1 gets no filter at all.
     */
    private static void assertRowProductFilter(FormView view) {
        assertEquals("yrpg_iotype = Z800", view.f7("yrpg_product", 0).getListFilterParameter().getFilter().toString());
        assertNull(view.f7("yrpg_product", 1).getListFilterParameter().getFilter());
    }

    @Test
    void productPickerOfAQualityRowOffersOnlyZ800ProductsOnPcAndMobile() {
        // Both PC and mobile pickers are checked on the same two-row bill; the mobile one sits on
        // an expense detail view under a parent bill.
        assertRowProductFilter(Forms.bill("er_dailyreimbursebill").ref("yrpg_product", "yrpg_product")
                .plugin(QualityProductBillPlugin.class).open(bill(quality, null, plain, null)));
        FormView parent = Forms.mobileBill("er_dailyreimbursebill").open(bill());
        assertRowProductFilter(Forms.mobileBill("er_reimburse_expense_mb").parent(parent).ref("yrpg_product", "yrpg_product")
                .plugin(QualityProductMobBillPlugin.class).open(bill(quality, null, plain, null)));
    }

    @Test
    void tripBillShowsAndRequiresProductForAQualityHeaderCostCentre() {
        FormView view = Forms.bill("er_tripreqbill").plugin(QualityTripCostCenterFormPlugin.class).open(header(quality));
        assertTrue(view.isVisible("yrpg_product"));
        // The PC trip bill checks on bar_submit1 and uses the header-level message.
        assertEquals(HEAD_MSG, submitError(() -> view.itemClick("tbmain", "bar_submit1")));
        view.setValue("std_costcenter", plain);
        assertFalse(view.isVisible("yrpg_product"));
        assertDoesNotThrow(() -> view.itemClick("tbmain", "bar_submit1"));
    }

    @Test
    void mobileTripBillRequiresProductOnSubmitClick() {
        // The mobile trip bill starts hidden for a plain centre and reacts to the header change
        // without reopening.
        FormView view = Forms.bill("er_tripreqbill_mob").plugin(QualityTripCostCenterMobFormPlugin.class).open(header(plain));
        assertFalse(view.isVisible("yrpg_product"));
        view.setValue("std_costcenter", quality);
        assertTrue(view.isVisible("yrpg_product"));
        assertEquals(HEAD_MSG, submitError(() -> view.click("submit")));
    }

    @Test
    void tripProductPickerOffersOnlyZ800ProductsForAQualityHeaderCostCentre() {
        // The same form builder opens two views, one per header centre, to compare their filters.
        Forms form = Forms.bill("er_tripreqbill").ref("yrpg_product", "yrpg_product").plugin(QualityTripProductBillPlugin.class);
        assertEquals("yrpg_iotype = Z800", form.open(header(quality)).f7("yrpg_product").getListFilterParameter().getFilter().toString());
        assertNull(form.open(header(plain)).f7("yrpg_product").getListFilterParameter().getFilter());
    }
}
