/*
 * Tests plugins that copy values between parent and child forms, and that fill or filter fields on
 * trip requisitions, account change bills and reimbursements. The parent helper builds an
 * er_tripreqbill from alternating field names and values and opens it. Child forms opened with
 * .parent(...) then read from that view. Other tests open a bill directly and check values filled
 * in on open and values spread to each entry row after a header change. They also check the filter
 * text of F7 pickers.
 */
package yrpg.fi.em.plugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.ListShowParameter;
import standin.FormView;
import standin.Forms;
import standin.Host;
import standin.Store;

class GetTypeBillPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Takes field names and values in pairs. An odd argument count throws
     * ArrayIndexOutOfBoundsException on the last name, and a name that is not a String throws
     * ClassCastException.
     */
    private static FormView parent(Object... fieldValues) {
        DynamicObject bill = Store.newObject("er_tripreqbill");
        for (int i = 0; i < fieldValues.length; i += 2) {
            bill.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return Forms.bill("er_tripreqbill").open(bill);
    }

    /**
     * Saves a bill type whose name is its number followed by 名, so the copied name is predictable.
     */
    private static DynamicObject type(String number) {
        return Store.add("er_reqbilltype", "number", number, "name", number + "名");
    }

    /**
     * Two plugins run on the child; between them, the type name and the trip expense item both
     * come from the parent.
     */
    @Test
    void childFormsCopyTheParentsTypeNameAndTripExpenseItem() {
        DynamicObject item = Store.add("er_expenseitemedit", "number", "EXP014");
        FormView parent = parent("yrpg_type", type("er_tripreqbill_NB"), "yrpg_tripexpenseitem", item);
        FormView child = Forms.bill("er_tripentry").parent(parent).plugin(GetTypeBillPlugin.class, TripEntryBillPlugin.class).open(null);
        assertEquals("er_tripreqbill_NB名", child.getModel().getValue("yrpg_billtype"));
        assertSame(item, child.getModel().getValue("tripexpenseitem"));
    }

    /**
     * The dialog copies yrpg_allowancetype from the parent, and btnok writes the changed value B
     * back. yrpg_travellocation was never set on the parent and stays null there.
     */
    @Test
    void tripEntryEditDialogCopiesFromParentAndWritesBackOnlyFieldsTheParentHad() {
        FormView parent = parent("yrpg_allowancetype", "A");
        FormView child = Forms.form("er_tripentryedit").parent(parent).plugin(TripEntryEditExtFormPlugin.class).open(null);
        assertEquals("A", child.getModel().getValue("yrpg_allowancetype"));
        child.setValue("yrpg_allowancetype", "B");
        child.setValue("yrpg_travellocation", "南京");
        child.click("btnok");
        assertEquals("B", parent.getModel().getValue("yrpg_allowancetype"));
        assertNull(parent.getModel().getValue("yrpg_travellocation"));
    }

    /**
     * For a type ending in _WB, the child takes the parent's travelers collection object itself.
     * The picker is limited to users in department WBRY and rooted at that org's id.
     */
    @Test
    void outsideTravelEntryTakesTheParentsTravelersAndPicksOnlyOutsiders() {
        DynamicObject wbry = Store.add("bos_adminorg", "number", "WBRY", "enable", "1");
        DynamicObjectCollection travelers = Store.newObject("er_tripreqbill").getDynamicObjectCollection("travelers");
        travelers.addNew().set("fbasedataid", Store.add("bos_user", "number", "U1"));
        FormView parent = parent("yrpg_type", type("er_tripreqbill_WB"), "travelers", travelers);
        FormView child = Forms.bill("er_tripentry").parent(parent).ref("travelers", "bos_user").plugin(TripreqBillPlugin.class).open(null);
        assertSame(travelers, child.getModel().getValue("travelers"));
        ListShowParameter f7 = child.f7("travelers");
        assertEquals("entryentity.dpt.number = WBRY", f7.getListFilterParameter().getFilter().toString());
        assertEquals(wbry.getString("id"), f7.getCustomParam("initRootOrgId"));
    }

    /**
     * For an _NB type no travelers are copied, and WBRY users are excluded from the picker.
     */
    @Test
    void insideTravelEntryExcludesOutsiders() {
        Store.add("bos_adminorg", "number", "WBRY", "enable", "1");
        FormView parent = parent("yrpg_type", type("er_tripreqbill_NB"));
        FormView child = Forms.bill("er_tripentry").parent(parent).ref("travelers", "bos_user").plugin(TripreqBillPlugin.class).open(null);
        assertNull(child.getModel().getValue("travelers"));
        assertEquals("entryentity.dpt.number != WBRY", child.f7("travelers").getListFilterParameter().getFilter().toString());
    }

    /**
     * Setting the header item fills tripexpenseitem on both existing trip rows.
     */
    @Test
    void requisitionHeaderExpenseItemGoesToEveryTripRow() {
        DynamicObject bill = Store.newObject("er_tripreqbill");
        bill.getDynamicObjectCollection("tripentry").addNew();
        bill.getDynamicObjectCollection("tripentry").addNew();
        FormView view = Forms.bill("er_tripreqbill").plugin(TripReqClickBillPlugin.class).open(bill);
        DynamicObject item = Store.add("er_expenseitemedit", "number", "EXP014");
        view.setValue("yrpg_tripexpenseitem", item);
        assertSame(item, view.getModel().getValue("tripexpenseitem", 0));
        assertSame(item, view.getModel().getValue("tripexpenseitem", 1));
    }

    /**
     * The hidden item depends on the type: EXP014.005 for _NB and EXP014.012 for _WB. The filter
     * is rebuilt each time the type changes.
     */
    @Test
    void requisitionExpenseItemPickerHidesTheItemOfTheOtherTravelType() {
        FormView nb = Forms.bill("er_tripreqbill").ref("yrpg_tripexpenseitem", "er_expenseitemedit")
                .plugin(TripReqItemFilterBillPlugin.class).open(null);
        nb.setValue("yrpg_type", type("er_tripreqbill_NB"));
        assertEquals("number != EXP014.005", nb.f7("yrpg_tripexpenseitem").getListFilterParameter().getFilter().toString());
        nb.setValue("yrpg_type", type("er_tripreqbill_WB"));
        assertEquals("number != EXP014.012", nb.f7("yrpg_tripexpenseitem").getListFilterParameter().getFilter().toString());
    }

    /**
     * The company is read from the repayment bill named by the first original row's sourcebillid
     * and sourcebilltype.
     */
    @Test
    void accountChangeBillWithoutCompanyTakesTheFirstSourceBillsCompany() {
        DynamicObject company = Store.add("bos_org", "number", "YZJ01");
        DynamicObject source = Store.add("er_repaymentbill", "company", company);
        DynamicObject bill = Store.newObject("er_accountchangebill");
        bill.getDynamicObjectCollection("originalentry").addNew().set("sourcebillid", source.getPkValue());
        bill.getDynamicObjectCollection("originalentry").get(0).set("sourcebilltype", "er_repaymentbill");
        FormView view = Forms.bill("er_accountchangebill").plugin(GiveCompanyAfterOpenAccountchangeBillPlugin.class).open(Store.save(bill));
        assertEquals(company.getPkValue(), ((DynamicObject) view.getModel().getValue("company")).getPkValue());
    }

    /**
     * A bill without a sourcebillid takes the applier's management org, while the one with
     * sourcebillid "123" keeps yrpg_manageorg null.
     */
    @Test
    void manualBillTakesTheAppliersManagementOrgButAPushedOneDoesNot() {
        DynamicObject org = Store.add("bos_org", "number", "GL01");
        DynamicObject applier = Store.add("bos_user", "number", "U1", "managementorg", org);
        DynamicObject manual = Store.add("er_dailyreimbursebill", "applier", applier);
        DynamicObject pushed = Store.add("er_dailyreimbursebill", "applier", applier, "sourcebillid", "123");
        // One builder serves both opens, so both bills run the same plugin.
        Forms f = Forms.bill("er_dailyreimbursebill").plugin(SetManageorgByApplierFormPlugin.class);
        assertEquals(org.getPkValue(), ((DynamicObject) f.open(manual).getModel().getValue("yrpg_manageorg")).getPkValue());
        assertNull(f.open(pushed).getModel().getValue("yrpg_manageorg"));
    }
}
