/*
 * Checks a group of small mobile bill plugins that copy header values into child forms, restrict
 * pickers, open linked contracts, lock fields and fill cost centres. Child forms are opened under
 * a parent daily reimbursement view whose bill is built from name and value pairs. Picker filters
 * are run with QueryServiceHelper, so results are compared as record numbers. Each test stores
 * only the objects it needs after Host.reset.
 */
package yrpg.fi.em.plugin.form.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.FormView;
import standin.Forms;
import standin.Host;
import standin.Store;

class BgTypeMobBillPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Takes alternating field names and values; an odd count makes nameValues[i + 1] run past the
     * end of the array.
     */
    private static DynamicObject bill(String entity, Object... nameValues) {
        DynamicObject bill = Store.newObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            bill.set((String) nameValues[i], nameValues[i + 1]);
        }
        return bill;
    }

    /**
     * Opens the parent with no plugin of its own; it serves only as the view the child reads.
     */
    private static FormView parent(Object... nameValues) {
        return Forms.mobileBill("er_dailyreimbursebill").open(bill("er_dailyreimbursebill", nameValues));
    }

    /**
     * Each ref becomes a bd_ref reference field on the child and starts null, so a control exists
     * for the plugin to mark or fill. The child bill is new and unsaved.
     */
    private static FormView sub(FormView parent, Class<? extends AbstractFormPlugin> plugin, String... refs) {
        Forms form = Forms.mobileBill("er_sub_mob").parent(parent).plugin(plugin);
        DynamicObject bill = Store.newObject("er_sub_mob");
        for (String ref : refs) {
            form.ref(ref, "bd_ref");
            bill.set(ref, null);
        }
        return form.open(bill);
    }

    /**
     * Runs only the main filter, not the extra QFilters. A null filter passes a null array, so the
     * query returns every stored record.
     */
    private static List<String> offered(ListShowParameter p, String entity) {
        QFilter filter = p.getListFilterParameter().getFilter();
        return QueryServiceHelper.query(entity, "number", filter == null ? null : new QFilter[]{filter}).stream()
                .map(r -> r.getString("number")).collect(Collectors.toList());
    }

    @Test
    void bgTypeMakesTheFieldOfTheParentsBudgetTypeMandatoryAndCopiesIt() {
        DynamicObject lx002 = Store.add("yrpg_bgtype", "number", "LX002");
        FormView parent = parent("yrpg_bgtype", lx002);
        FormView view = sub(parent, BgTypeMobBillPlugin.class, "yrpg_costelem", "yrpg_product");
        // With LX002 on the parent, yrpg_costelem is made mandatory and yrpg_product is not.
        assertTrue(view.<FieldEdit>getControl("yrpg_costelem").isMustInput());
        assertFalse(view.<FieldEdit>getControl("yrpg_product").isMustInput());
        assertSame(lx002, view.getModel().getValue("yrpg_bgtype1"));
        DynamicObject lx003 = Store.add("yrpg_bgtype", "number", "LX003");
        parent.getModel().setValue("yrpg_bgtype", lx003);
        // After the parent switches to LX003, clicking buttonap copies the new budget type into
        // yrpg_bgtype1.
        view.click("buttonap");
        assertSame(lx003, view.getModel().getValue("yrpg_bgtype1"));
        // A child under the LX003 parent that holds only yrpg_product gets that field mandatory.
        assertTrue(sub(parent, BgTypeMobBillPlugin.class, "yrpg_product").<FieldEdit>getControl("yrpg_product").isMustInput());
    }

    @Test
    void confirmAndChangeCopiesTheParentsConfirmChangeAndBudgetType() {
        DynamicObject bgtype = Store.add("yrpg_bgtype", "number", "LX001");
        // yrpg_isconfirm goes to yrpg_trip1, ischange to yrpg_ischange, and the budget type to
        // yrpg_bgtype1, all on create.
        FormView view = sub(parent("yrpg_isconfirm", true, "ischange", true, "yrpg_bgtype", bgtype), ConfirmAndChangeMobBillPlugin.class);
        assertEquals(true, view.getModel().getValue("yrpg_trip1"));
        assertEquals(true, view.getModel().getValue("yrpg_ischange"));
        assertSame(bgtype, view.getModel().getValue("yrpg_bgtype1"));
    }

    @Test
    void costApplyDetailCopiesTheBudgetTypeOnCreateAndOnTheButton() {
        DynamicObject lx001 = Store.add("yrpg_bgtype", "number", "LX001");
        FormView parent = parent("yrpg_bgtype", lx001);
        FormView view = sub(parent, CostApplyDetailMobBillPlugin.class);
        assertSame(lx001, view.getModel().getValue("yrpg_bgtype1"));
        // The button copies a null parent value too, which clears yrpg_bgtype1.
        parent.getModel().setValue("yrpg_bgtype", null);
        view.click("buttonap");
        assertNull(view.getModel().getValue("yrpg_bgtype1"));
    }

    @Test
    void getTypeCopiesTheParentTypesNameOnCreateAndOnAddSection() {
        FormView parent = parent("yrpg_type", Store.add("bos_billtype", "name", "日常报销"));
        FormView view = sub(parent, GetTypeMobBillPlugin.class);
        // The copied value is the bill type's name text, not the bill type object.
        assertEquals("日常报销", view.getModel().getValue("yrpg_type1"));
        parent.getModel().setValue("yrpg_type", Store.add("bos_billtype", "name", "招待费"));
        view.click("btn_addsection");
        assertEquals("招待费", view.getModel().getValue("yrpg_type1"));
    }

    @Test
    void tripEntryTakesTheParentsTripExpenseItemOnCreateAndOnNewRows() {
        DynamicObject item = Store.add("er_expenseitemedit", "number", "EXP014");
        // The parent's trip expense item is copied into the child's header field on create.
        FormView view = sub(parent("yrpg_tripexpenseitem", item), TripEntryMobBillPlugin.class);
        assertSame(item, view.getModel().getValue("tripexpenseitem"));
        int row = view.addRow("tripentry");
        // A row added later also gets the parent's trip expense item.
        assertSame(item, view.getModel().getEntryRowEntity("tripentry", row).get("tripexpenseitem"));
    }

    @Test
    void tripCopiesTravellersForOutsiderTripsAndFiltersThemByTheOutsiderDepartment() {
        // U1's post is in WBRY and U2's in YF01; both departments are enabled.
        DynamicObject wbry = Store.add("bos_adminorg", "number", "WBRY", "enable", "1");
        DynamicObject other = Store.add("bos_adminorg", "number", "YF01", "enable", "1");
        DynamicObject outsider = Store.newObject("bos_user");
        outsider.set("number", "U1");
        outsider.getDynamicObjectCollection("entryentity").addNew().set("dpt", wbry);
        Store.save(outsider);
        DynamicObject insider = Store.newObject("bos_user");
        insider.set("number", "U2");
        insider.getDynamicObjectCollection("entryentity").addNew().set("dpt", other);
        Store.save(insider);
        FormView wb = sub(parent("yrpg_type", Store.add("bos_billtype", "number", "er_tripreqbill_WB"), "travelers", outsider),
                TripMobBillPlugin.class, "travelers");
        // With the er_tripreqbill_WB type, the parent's traveller is copied and only WBRY users
        // are offered.
        assertSame(outsider, wb.getModel().getValue("travelers"));
        assertEquals(Arrays.asList("U1"), offered(wb.f7("travelers"), "bos_user"));
        FormView nb = sub(parent("yrpg_type", Store.add("bos_billtype", "number", "er_tripreqbill_NB"), "travelers", outsider),
                TripMobBillPlugin.class, "travelers");
        // With the NB type, nothing is copied and only U2, outside WBRY, is offered.
        assertNull(nb.getModel().getValue("travelers"));
        assertEquals(Arrays.asList("U2"), offered(nb.f7("travelers"), "bos_user"));
    }

    @Test
    void tripReqItemFilterLeavesOutTheOtherKindsTripItem() {
        Store.add("er_expenseitemedit", "number", "EXP014.005");
        Store.add("er_expenseitemedit", "number", "EXP014.012");
        FormView nb = Forms.mobileBill("er_tripreqbill").ref("yrpg_tripexpenseitem", "er_expenseitemedit")
                .plugin(TripReqItemFilterMobBillPlugin.class)
                .open(bill("er_tripreqbill", "yrpg_type", Store.add("bos_billtype", "number", "er_tripreqbill_NB")));
        // The NB type offers only EXP014.012. After the type changes to WB, the same picker offers
        // only EXP014.005, without reopening the form.
        assertEquals(Arrays.asList("EXP014.012"), offered(nb.f7("yrpg_tripexpenseitem"), "er_expenseitemedit"));
        nb.setValue("yrpg_type", Store.add("bos_billtype", "number", "er_tripreqbill_WB"));
        assertEquals(Arrays.asList("EXP014.005"), offered(nb.f7("yrpg_tripexpenseitem"), "er_expenseitemedit"));
    }

    @Test
    void tripReqCopiesTheTripExpenseItemToEveryTripRow() {
        DynamicObject bill = bill("er_tripreqbill");
        bill.getDynamicObjectCollection("tripentry").addNew();
        bill.getDynamicObjectCollection("tripentry").addNew();
        FormView view = Forms.mobileBill("er_tripreqbill").plugin(TripReqMobBillPlugin.class).open(bill);
        DynamicObject item = Store.add("er_expenseitemedit", "number", "EXP014");
        view.setValue("yrpg_tripexpenseitem", item);
        // Row 1, the second of two existing rows, receives the item set on the header.
        assertSame(item, view.getModel().getValue("tripexpenseitem", 1));
    }

    /**
     * Row 1 points at HT02, which has a stored contract, so clicking opens er_contractbill_mob
     * with that contract's pk and caption. Row 0 points at HT01, which has none, and the click
     * throws.
     */
    private static void assertOpensContract(FormView view, String field, DynamicObject contract) {
        view.hyperlink(field, 1);
        MobileBillShowParameter shown = (MobileBillShowParameter) view.shownForms().get(0);
        assertEquals("er_contractbill_mob", shown.getFormId());
        assertEquals(contract.getPkValue(), shown.getPkId());
        assertEquals("合同台账单", shown.getCaption());
        assertEquals("未找到对应合同！", assertThrows(KDBizException.class, () -> view.hyperlink(field, 0)).getMessage());
    }

    @Test
    void contractLinkOnAnExpenseRowOpensItsContract() {
        DynamicObject contract = Store.add("er_contractbill", "contractcode", "HT02");
        DynamicObject bill = bill("er_publicreimbursebill");
        // On expense rows the contract number sits in entrycontractno.
        bill.getDynamicObjectCollection("expenseentryentity").addNew().set("entrycontractno", "HT01");
        bill.getDynamicObjectCollection("expenseentryentity").addNew().set("entrycontractno", "HT02");
        assertOpensContract(Forms.mobileBill("er_publicreimbursebill").plugin(ContractHyperLinkClick2MobBillPlugin.class).open(bill),
                "entrycontractno", contract);
    }

    @Test
    void contractLinkOnAContractRowOpensItsContract() {
        DynamicObject contract = Store.add("er_contractbill", "contractcode", "HT02");
        DynamicObject bill = bill("er_publicreimbursebill");
        // The click lands on contractname, but each row is matched by its contractcode.
        bill.getDynamicObjectCollection("contractentry").addNew().set("contractcode", "HT01");
        bill.getDynamicObjectCollection("contractentry").addNew().set("contractcode", "HT02");
        bill.getDynamicObjectCollection("contractentry").get(0).set("contractname", "甲");
        assertOpensContract(Forms.mobileBill("er_publicreimbursebill").plugin(ContractHyperLinkClickMobBillPlugin.class).open(bill),
                "contractname", contract);
    }

    @Test
    void contractOrgMakesTheCostCompanyPartyAAndTheOwnSignatory() {
        DynamicObject company = Store.add("bos_org", "number", "C1");
        DynamicObject bill = bill("er_contractbill", "costcompany", company);
        // Row 0 signs with 0 and row 1 with 1; only row 0 takes the company as its party.
        bill.getDynamicObjectCollection("contractpartyentry").addNew().set("signcontract", "0");
        bill.getDynamicObjectCollection("contractpartyentry").addNew().set("signcontract", "1");
        FormView view = Forms.mobileBill("er_contractbill").plugin(ContractOrgMobBillPlugin.class).open(bill);
        // The cost company is written to partanew, with partatypenew set to bos_org, as soon as
        // the bill opens.
        assertSame(company, bill.get("partanew"));
        assertEquals("bos_org", bill.get("partatypenew"));
        assertSame(company, view.getModel().getValue("contractparty", 0));
        DynamicObject other = Store.add("bos_org", "number", "C2");
        // Changing the cost company updates partanew and row 0's party, while row 1 stays null.
        view.setValue("costcompany", other);
        assertSame(other, bill.get("partanew"));
        assertSame(other, view.getModel().getValue("contractparty", 0));
        assertNull(view.getModel().getValue("contractparty", 1));
    }

    @Test
    void onlyTheFirstContractRowStaysOnANewBillThatIsNotSaved() {
        for (String status : new String[]{"B", "A"}) {
            DynamicObject bill = bill("er_publicreimbursebill", "billstatus", status);
            for (String code : new String[]{"HT01", "HT02", "HT03"}) {
                bill.getDynamicObjectCollection("contractentry").addNew().set("contractcode", code);
            }
            FormView view = Forms.mobileBill("er_publicreimbursebill")
                    .plugin(OnlyOneContractEntryAfterOpenPublicreimburForMobFormPlugin.class).open(bill);
            // Status B trims the entry to its first row, and status A keeps all three. Either way
            // HT01 remains first.
            assertEquals("B".equals(status) ? 1 : 3, view.getModel().getEntryRowCount("contractentry"));
            assertEquals("HT01", view.getModel().getValue("contractcode", 0));
        }
    }

    @Test
    void invoiceRowLocksTheReceivedAmountOfTheFirstAccountCard() {
        for (String invoiceNo : new String[]{"0001", ""}) {
            DynamicObject bill = bill("er_dailyreimbursebill");
            bill.getDynamicObjectCollection("accountentry").addNew().set("yrpg_invoiceno", invoiceNo);
            FormView view = Forms.mobileBill("er_dailyreimbursebill").control("accountentry", CardEntry.class)
                    .plugin(InvoiceDailyreimrecelockMobFormPlugin.class).open(bill);
            // Invoice number 0001 locks orireceiveamount in the first card, while an empty number
            // leaves it editable.
            assertEquals(invoiceNo.isEmpty(), view.isEnabled("orireceiveamount", 0));
        }
    }

    @Test
    void entryCostCenterComesFromTheDepartmentsLiveCostCentreMap() {
        DynamicObject dept = Store.add("bos_adminorg", "number", "D1");
        DynamicObject center = Store.add("bos_costcenter", "number", "CC1");
        DynamicObject map = Store.newObject("bos_costcentersourcemap");
        // This map expires a day from now and ties D1 to CC1. The next map expired a day ago and
        // ties D0 to CC0, so only a live map may be used.
        map.set("expdate", new Date(System.currentTimeMillis() + 86400000L));
        map.set("costcenter", center);
        map.getDynamicObjectCollection("entryentity").addNew().set("sourcedata", dept);
        Store.save(map);
        DynamicObject expired = Store.newObject("bos_costcentersourcemap");
        expired.set("expdate", new Date(System.currentTimeMillis() - 86400000L));
        expired.set("costcenter", Store.add("bos_costcenter", "number", "CC0"));
        expired.getDynamicObjectCollection("entryentity").addNew().set("sourcedata", Store.add("bos_adminorg", "number", "D0"));
        Store.save(expired);
        DynamicObject bill = bill("er_dailyreimbursebill");
        bill.getDynamicObjectCollection("expenseentryentity").addNew().set("entrycostdept", dept);
        FormView view = Forms.mobileBill("er_dailyreimbursebill").ref("entrycostdept", "bos_adminorg")
                .entry("expenseentryentity", "entrycostdept", "std_entrycostcenter").plugin(EntryCostCenterMobBillPlugin.class).open(bill);
        // The existing row's cost centre is filled when the bill opens.
        assertEquals("CC1", ((DynamicObject) view.getModel().getValue("std_entrycostcenter", 0)).getString("number"));
        view.addRow("expenseentryentity");
        // The stored adminorg at index 1 is D0, which only the expired map covers, so no cost
        // centre is set.
        view.setValue("entrycostdept", Store.stored("bos_adminorg").get(1), 1);
        assertNull(view.getModel().getValue("std_entrycostcenter", 1));
        view.setValue("entrycostdept", dept, 1);
        assertEquals("CC1", ((DynamicObject) view.getModel().getValue("std_entrycostcenter", 1)).getString("number"));
    }

    @Test
    void expenseItemsOfTheRowsCostElementGoToThePageCacheForLx002() {
        DynamicObject elem = Store.add("yrpg_costelem", "number", "FY01");
        DynamicObject item = Store.add("er_expenseitemedit", "number", "E1");
        // The mapping lists expense item E1 under cost element FY01.
        DynamicObject mapping = Store.newObject("yrpg_expenseofcostelem1");
        mapping.set("yrpg_costelem", elem);
        mapping.getDynamicObjectCollection("yrpg_entryentity").addNew().set("yrpg_expenseitemedit", item);
        Store.save(mapping);
        FormView view = Forms.mobileBill("er_sub_mob").parent(parent("yrpg_bgtype", Store.add("yrpg_bgtype", "number", "LX002")))
                .entry("expenseentryentity", "yrpg_costelem", "expenseitem").ref("expenseitem", "er_expenseitemedit")
                .plugin(ExpenseFilterByCostItemMobBillPlugin.class).open(null);
        view.addRow("expenseentryentity");
        // Opening the item picker before the row has a cost element throws.
        assertEquals("请先选择费用要素!", assertThrows(KDBizException.class, () -> view.f7("expenseitem", 0)).getMessage());
        view.setValue("yrpg_costelem", elem, 0);
        view.f7("expenseitem", 0);
        // With FY01 chosen, the page cache key cusFilter holds E1's pk as a string.
        assertEquals(item.getPkValue().toString(), view.getPageCache().get("cusFilter"));
    }

    @Test
    void itemTypeIsRequiredForNonAcademicLx002AndFiltersTheCostElements() {
        DynamicObject team = Store.add("yrpg_itemtype", "number", "T1");
        DynamicObject bill = bill("er_dailyreimbursebill", "yrpg_bgtype", Store.add("yrpg_bgtype", "number", "LX002"), "yrpg_academic", false);
        bill.getDynamicObjectCollection("expenseentryentity").addNew().set("yrpg_costelem", Store.add("yrpg_costelem", "number", "FY01"));
        FormView view = Forms.mobileBill("er_dailyreimbursebill").ref("yrpg_itemtype", "yrpg_itemtype").ref("yrpg_costelem", "yrpg_costelem")
                .entry("expenseentryentity", "yrpg_costelem").plugin(ItemTypeAutoMobBillPlugin.class).open(bill);
        // LX002 with academic false shows yrpg_itemtype and makes it mandatory.
        assertTrue(view.isVisible("yrpg_itemtype"));
        assertTrue(view.<FieldEdit>getControl("yrpg_itemtype").isMustInput());
        // With no item type chosen, the cost element picker does not open: null is returned and a
        // tip is shown.
        assertNull(view.f7("yrpg_costelem", 0));
        assertEquals(Arrays.asList("请先选择队伍类型!"), view.tips());
        // Choosing an item type clears the row's cost element and filters the picker on
        // yrpg_itemtype.id.
        view.setValue("yrpg_itemtype", team);
        assertNull(view.getModel().getValue("yrpg_costelem", 0));
        assertEquals(new QFilter("yrpg_itemtype.id", "=", team.getLong("id")).toString(),
                view.f7("yrpg_costelem", 0).getListFilterParameter().getQFilters().get(0).toString());
        // Academic true hides and clears the item type and removes the cost element filter.
        view.setValue("yrpg_academic", true);
        assertFalse(view.isVisible("yrpg_itemtype"));
        assertNull(view.getModel().getValue("yrpg_itemtype"));
        assertTrue(view.f7("yrpg_costelem", 0).getListFilterParameter().getQFilters().isEmpty());
    }

    @Test
    void costCentreF7OffersAuditedEnabledCentresWithoutFourCharacterNumbers() {
        Store.add("bos_costcenter", "number", "CC0101", "status", "C", "enable", "1");
        Store.add("bos_costcenter", "number", "CC01", "status", "C", "enable", "1");
        Store.add("bos_costcenter", "number", "CC0102", "status", "A", "enable", "1");
        Store.add("bos_costcenter", "number", "CC0103", "status", "C", "enable", "0");
        FormView view = Forms.mobileBill("er_tripreimbursebill").ref("std_costcenter", "bos_costcenter").ref("sdstd_entrycostcenter", "bos_costcenter")
                .plugin(CostCenterF7MobFilterMobFormPlugin.class).open(null);
        ListShowParameter p = view.f7("std_costcenter");
        // Only CC0101 passes: CC01 has four characters, CC0102 has status A, and CC0103 has enable
        // 0.
        assertEquals(Arrays.asList("CC0101"), QueryServiceHelper.query("bos_costcenter", "number",
                p.getListFilterParameter().getQFilters().toArray(new QFilter[0])).stream().map(r -> r.getString("number"))
                .collect(Collectors.toList()));
    }
}
