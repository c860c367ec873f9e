/*
 * Tests F7 filter plugins and the value changes that go with them. Each test opens a view with the
 * referenced fields declared and asks for the F7 ListShowParameter of a field, optionally on an
 * entry row. It runs that parameter's filters through Query.find against Store data to get the
 * numbers that would be listed. view01 is recreated after each Host.reset, and org() writes its
 * structure rows under it.
 */
package yrpg.fi.em.plugin.form;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.Store.row;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import standin.FormView;
import standin.Forms;
import standin.Host;
import standin.Query;
import standin.Store;

class ActivityFilterBillPluginTest {

    private DynamicObject view01;

    @BeforeEach
    void reset() {
        Host.reset();
        view01 = Store.add("bos_org_viewschema", "number", "01");
    }

    /**
     * Combines the list QFilters with the single extra filter, when present, and returns the
     * matching numbers in stored order. An empty filter array lists every record of the entity.
     */
    private static List<String> listed(ListShowParameter p, String entity) {
        List<QFilter> filters = new ArrayList<>(p.getListFilterParameter().getQFilters());
        if (p.getListFilterParameter().getFilter() != null) {
            filters.add(p.getListFilterParameter().getFilter());
        }
        return Query.find(entity, filters.toArray(new QFilter[0]), null).stream()
                .map(o -> o.getString("number")).collect(Collectors.toList());
    }

    /**
     * Returns an unsaved object, with nameValues read as alternating field names and values.
     */
    private static DynamicObject bill(String entity, Object... nameValues) {
        DynamicObject bill = Store.newObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            bill.set((String) nameValues[i], nameValues[i + 1]);
        }
        return bill;
    }

    /**
     * Saves an org whose fullname sits in a structure row under view01. The tests expect the
     * company C1 with fullname YZJ and the department with fullname YZJ_财务部 to be listed, while X
     * with fullname YZJX is not, so the match needs the company fullname followed by an
     * underscore.
     */
    private DynamicObject org(String number, String fullname) {
        DynamicObject org = Store.newObject("bos_org");
        org.set("number", number);
        row(org, "structure", "view", view01, "fullname", fullname);
        return Store.save(org);
    }

    @Test
    void activityItemF7ListsTheItemsOfTheChosenGroup() {
        DynamicObject g1 = Store.add("yrpg_activitygroup", "number", "G1");
        Store.add("yrpg_activityitem", "number", "I1", "group", g1);
        Store.add("yrpg_activityitem", "number", "I2", "group", Store.add("yrpg_activitygroup", "number", "G2"));
        FormView view = Forms.bill("er_dailyapplybill").plugin(ActivityFilterBillPlugin.class)
                .ref("yrpg_activityitem", "yrpg_activityitem").open(bill("er_dailyapplybill", "yrpg_activitygroup", g1));
        ListShowParameter p = view.f7("yrpg_activityitem");
        // The list shows only the items of group G1, and the tree filter also narrows the groups
        // to G1.
        assertEquals(asList("I1"), listed(p, "yrpg_activityitem"));
        assertEquals(asList("G1"), Query.find("yrpg_activitygroup",
                p.getTreeFilterParameter().getQFilters().toArray(new QFilter[0]), null).stream()
                .map(o -> o.getString("number")).collect(Collectors.toList()));
    }

    @Test
    void activityGroupF7ListsGroupsOfEveryTickedKind() {
        Store.add("yrpg_activitygroup", "number", "R", "yrpg_isresearchactivities", true, "yrpg_isacademic", false);
        Store.add("yrpg_activitygroup", "number", "A", "yrpg_isresearchactivities", false, "yrpg_isacademic", true);
        Store.add("yrpg_activitygroup", "number", "N", "yrpg_isresearchactivities", false, "yrpg_isacademic", false);
        // Worked cases: ticking research only lists R, ticking both lists R and A, and ticking
        // neither lists all three groups including N.
        boolean[][] ticks = {{true, false}, {true, true}, {false, false}};
        List<List<String>> expected = asList(asList("R"), asList("R", "A"), asList("R", "A", "N"));
        for (int i = 0; i < ticks.length; i++) {
            FormView view = Forms.form("er_applyprojectbill").plugin(ApplyProjectBActGFilterFormPlugin.class)
                    .ref("yrpg_activitygroup", "yrpg_activitygroup").open(bill("er_applyprojectbill",
                            "yrpg_researchactivities", ticks[i][0], "yrpg_academic", ticks[i][1]));
            assertEquals(expected.get(i), listed(view.f7("yrpg_activitygroup"), "yrpg_activitygroup"));
        }
    }

    @Test
    void costShareDepartmentF7ListsTheRowCompanyAndItsSubOrgsAndCentreF7ItsCentres() {
        DynamicObject company = org("C1", "YZJ");
        org("D1", "YZJ_财务部");
        org("X", "YZJX");
        Store.add("bos_costcenter", "number", "CC1", "accountorg", company);
        Store.add("bos_costcenter", "number", "CC2", "accountorg", org("C2", "OTHER"));
        DynamicObject bill = bill("yrpg_costshare");
        // Row 0 has no company and row 1 has C1, so the two rows check both the unfiltered and the
        // filtered F7.
        row(bill, "yrpg_costshareentry", "yrpg_entrycostcompany", null);
        row(bill, "yrpg_costshareentry", "yrpg_entrycostcompany", company);
        FormView view = Forms.bill("yrpg_costshare").plugin(CheckCostShareDepartmentFilterBillPlugin.class)
                .ref("yrpg_entrycostdept", "bos_org").ref("yrpg_entrycostcenter", "bos_costcenter")
                .entry("yrpg_costshareentry", "yrpg_entrycostdept", "yrpg_entrycostcenter").open(bill);
        // For C1 the list holds C1 and its department D1 but not X, and only the cost centre whose
        // accountorg is C1. Row 0 lists all four orgs (C1, D1, X, C2).
        assertEquals(asList("C1", "D1"), listed(view.f7("yrpg_entrycostdept", 1), "bos_org"));
        assertEquals(asList("CC1"), listed(view.f7("yrpg_entrycostcenter", 1), "bos_costcenter"));
        assertEquals(4, listed(view.f7("yrpg_entrycostdept", 0), "bos_org").size());
    }

    @Test
    void costShareExpenseItemF7FollowsAcademicBillTypeAndBudgetType() {
        // Only E1 passes every rule. E2 fails the academic flag "0" and E3 the special flag "0",
        // while E4 fails budget type B3. This shows the list needs an academic value of 1 for an
        // academic bill, a special flag of 1 for this bill type, and a yrpg_budgettype list
        // containing B1.
        Store.add("er_expenseitemedit", "number", "E1", "yrpg_isxscostnew", "0,1", "yrpg_isspecialnew", "1", "yrpg_budgettype", "B1,B2");
        Store.add("er_expenseitemedit", "number", "E2", "yrpg_isxscostnew", "0", "yrpg_isspecialnew", "1", "yrpg_budgettype", "B1");
        Store.add("er_expenseitemedit", "number", "E3", "yrpg_isxscostnew", "1", "yrpg_isspecialnew", "0", "yrpg_budgettype", "B1");
        Store.add("er_expenseitemedit", "number", "E4", "yrpg_isxscostnew", "1", "yrpg_isspecialnew", "1", "yrpg_budgettype", "B3");
        DynamicObject bill = bill("yrpg_costshare", "yrpg_academic", true,
                "yrpg_billtype", Store.add("bos_billtype", "number", "er_dailyreimbursebill_ZXFY"),
                "yrpg_bgtype", Store.add("yrpg_bgtype", "number", "B1"));
        row(bill, "yrpg_costshareentry", "yrpg_expenseitem", Store.stored("er_expenseitemedit").get(0));
        FormView view = Forms.bill("yrpg_costshare").plugin(CheckCostShareFilterExpenseitemBillPlugin.class)
                .ref("yrpg_expenseitem", "er_expenseitemedit").open(bill);
        assertEquals(asList("E1"), listed(view.f7("yrpg_expenseitem", 0), "er_expenseitemedit"));
        // Unticking yrpg_academic must clear the expense item already chosen on row 0.
        view.setValue("yrpg_academic", false);
        assertNull(view.getModel().getValue("yrpg_expenseitem", 0));
    }

    @Test
    void costCentreF7OfEveryBillListsAuditedEnabledCentresWithoutFourCharNumbers() {
        // Only 100101 is listed. 1001 has a four-character number, 100102 has status B, and 100103
        // is not enabled.
        Store.add("bos_costcenter", "number", "1001", "status", "C", "enable", "1");
        Store.add("bos_costcenter", "number", "100101", "status", "C", "enable", "1");
        Store.add("bos_costcenter", "number", "100102", "status", "B", "enable", "1");
        Store.add("bos_costcenter", "number", "100103", "status", "C", "enable", "0");
        String[] fields = {"std_entrycostcenter", "std_entrycostcenter_crule", "sdstd_entrycostcenter", "std_costcenter",
            "travelcostcenter", "std_srcentrycostcenter", "whentrycostcenter", "std_applycostcenter", "entrycostcenter",
            "yrpg_entrycostcenter", "yrpg_std_entrycostcenter"};
        String[][] bills = {{"er_applyprojectbill", "sdstd_entrycostcenter"}, {"er_tripreqbill", "std_costcenter"},
            {"er_repaymentbill", "std_entrycostcenter"}, {"er_dailyapplybill", "std_costcenter"},
            {"er_dailyreimbursebill", "std_entrycostcenter"}, {"er_tripreimbursebill", "travelcostcenter"},
            {"er_publicreimbursebill", "std_applycostcenter"}, {"er_contractbill", "entrycostcenter"},
            {"er_dailyloanbill", "std_entrycostcenter"}, {"er_prepaybill", "std_costcenter"},
            {"yrpg_costshare", "yrpg_entrycostcenter"}, {"yrpg_dailyloandelaybill", "yrpg_std_entrycostcenter"}};
        for (String[] b : bills) {
            Forms forms = Forms.bill(b[0]).plugin(CostCenterF7FilterFormPlugin.class);
            // All eleven cost-centre fields are declared on every bill, so whichever field the
            // plugin binds to resolves. The F7 is then opened on the field paired with that bill,
            // and the bill name is used as the failure message.
            for (String f : fields) {
                forms.ref(f, "bos_costcenter");
            }
            assertEquals(asList("100101"), listed(forms.open(null).f7(b[1]), "bos_costcenter"), b[0]);
        }
    }

    @Test
    void costCentreListHidesFourCharNumbers() {
        Store.add("bos_costcenter", "number", "1001", "status", "C", "enable", "1");
        Store.add("bos_costcenter", "number", "100101", "status", "C", "enable", "1");
        FormView view = Forms.list("bos_costcenter").plugin(CostCenterFilterListPlugin.class).open(null);
        // Both centres are audited and enabled, so only the four-character number rule can remove
        // 1001.
        assertEquals(asList("100101"), Query.find("bos_costcenter", view.filters().toArray(new QFilter[0]), null)
                .stream().map(o -> o.getString("number")).collect(Collectors.toList()));
    }

    @Test
    void departmentF7FollowsTheHeaderCompanyAndChangingItClearsTheDepartment() {
        // The yrpg_expensefilt row, keyed by the bill entity as its number, names the department
        // and company fields and marks both as header fields.
        Store.add("yrpg_expensefilt", "number", "er_dailyreimbursebill", "yrpg_department", "costdept",
                "yrpg_company", "costcompany", "yrpg_ifcompanyhead", true, "yrpg_ifdepartmenthead", true);
        DynamicObject company = org("C1", "YZJ");
        DynamicObject dept = org("D1", "YZJ_财务部");
        org("X", "YZJX");
        FormView view = Forms.bill("er_dailyreimbursebill").plugin(DepartmentFilterBillPlugin.class)
                .ref("costdept", "bos_org").ref("costcompany", "bos_org")
                .open(bill("er_dailyreimbursebill", "costcompany", company, "costdept", dept));
        assertEquals(asList("C1", "D1"), listed(view.f7("costdept"), "bos_org"));
        // Changing the header company to an unrelated org must clear the department.
        view.setValue("costcompany", org("C2", "OTHER"));
        assertNull(view.getModel().getValue("costdept"));
    }

    @Test
    void departmentF7OnEntryRowsFollowsTheRowCompanyAndChangingItClearsTheRow() {
        // This configuration places both fields on the expenseentryentity rows instead of the
        // header.
        Store.add("yrpg_expensefilt", "number", "er_contractbill", "yrpg_department", "entrycostdept",
                "yrpg_company", "entrycostcompany", "yrpg_entry", "expenseentryentity",
                "yrpg_ifcompanyhead", false, "yrpg_ifdepartmenthead", false);
        DynamicObject c1 = org("C1", "YZJ");
        DynamicObject c2 = org("C2", "OTHER");
        DynamicObject dept = org("D1", "YZJ_财务部");
        DynamicObject centre = Store.add("bos_costcenter", "number", "CC1");
        DynamicObject bill = bill("er_contractbill");
        for (int i = 0; i < 2; i++) {
            row(bill, "expenseentryentity", "seq", i + 1, "entrycostcompany", i == 0 ? c2 : c1,
                    "entrycostdept", dept, "entrycostcenter", centre);
        }
        FormView view = Forms.bill("er_contractbill").plugin(DepartmentFilterBillPlugin.class)
                .ref("entrycostdept", "bos_org").open(bill);
        assertEquals(asList("C1", "D1"), listed(view.f7("entrycostdept", 1), "bos_org"));
        // Changing row 1's company clears its department and cost centre, while row 0 keeps its
        // department.
        view.setValue("entrycostcompany", c2, 1);
        assertNull(view.getModel().getValue("entrycostdept", 1));
        assertNull(view.getModel().getValue("entrycostcenter", 1));
        assertEquals(dept, view.getModel().getValue("entrycostdept", 0));
    }

    @Test
    void businessCardF7ListsTheAppliersUnusedRecentUnpickedRecordsAndPicksFillTheCardEntry() {
        DynamicObject applier = Store.add("bos_user", "number", "E01");
        // The date four months back is old enough to exclude B3 from the list.
        Calendar old = Calendar.getInstance();
        old.add(Calendar.MONTH, -4);
        DynamicObject b1 = Store.add("yrpg_bfinformations", "number", "B1", "yrpg_isuse", false,
                "yrpg_trsdte", new java.util.Date(), "yrpg_empnum", "E01", "yrpg_globalserialno", "S1");
        Store.add("yrpg_bfinformations", "number", "B2", "yrpg_isuse", true, "yrpg_trsdte", new java.util.Date(), "yrpg_empnum", "E01");
        Store.add("yrpg_bfinformations", "number", "B3", "yrpg_isuse", false, "yrpg_trsdte", old.getTime(), "yrpg_empnum", "E01");
        Store.add("yrpg_bfinformations", "number", "B4", "yrpg_isuse", false, "yrpg_trsdte", new java.util.Date(), "yrpg_empnum", "E02");
        Store.add("yrpg_bfinformations", "number", "B5", "yrpg_isuse", false, "yrpg_trsdte", new java.util.Date(), "yrpg_empnum", "E01");
        DynamicObject bill = bill("er_dailyreimbursebill", "billstatus", "A", "applier", applier);
        // B5 is already picked on row 0, so it must not be offered on row 1.
        row(bill, "expenseentryentity", "yrpg_bfinfos", picks(Store.stored("yrpg_bfinformations").get(4)));
        row(bill, "expenseentryentity", "yrpg_bfinfos", picks());
        FormView view = Forms.bill("er_dailyreimbursebill").plugin(BfinformationsBillFormPlugin.class)
                .ref("yrpg_bfinfos", "yrpg_bfinformations").ref("applier", "bos_user")
                .entry("yrpg_bfinfoentity", ("yrpg_globalserialno,yrpg_acpname,yrpg_cornum,yrpg_actnum,yrpg_acctnbr,"
                        + "yrpg_bilmon,yrpg_bildate,yrpg_actchinam,yrpg_empnum,yrpg_trsdte,yrpg_trxtim,yrpg_oricuramt,"
                        + "yrpg_oricurcod,yrpg_posdate,yrpg_poscuramt,yrpg_poscurcod").split(",")).open(bill);
        assertFalse(view.isVisible("yrpg_isexistbfinfo"));
        // Only B1 is listed for row 1. B2 is already used, B3 is too old, B4 belongs to employee
        // E02 rather than the applier, and B5 is already picked.
        assertEquals(asList("B1"), listed(view.f7("yrpg_bfinfos", 1), "yrpg_bfinformations"));
        // Picking B1 must leave two card rows with B1's serial S1 at index 1 and set
        // yrpg_isexistbfinfo to true.
        view.setValue("yrpg_bfinfos", picks(b1), 1);
        DynamicObjectCollection cards = view.getModel().getEntryEntity("yrpg_bfinfoentity");
        assertEquals(2, cards.size());
        assertEquals("S1", cards.get(1).getString("yrpg_globalserialno"));
        assertTrue((Boolean) view.getModel().getValue("yrpg_isexistbfinfo"));
        // Changing the applier must empty the card entry and reset the flag to false.
        view.setValue("applier", Store.add("bos_user", "number", "E02"));
        assertEquals(0, view.getModel().getEntryEntity("yrpg_bfinfoentity").size());
        assertFalse((Boolean) view.getModel().getValue("yrpg_isexistbfinfo"));
    }

    /**
     * Builds a multi-select value in the form yrpg_bfinfos holds, with one row per card under
     * fbasedataid.
     */
    private static DynamicObjectCollection picks(DynamicObject... cards) {
        DynamicObjectCollection rows = Store.newObject("er_dailyreimbursebill").getDynamicObjectCollection("yrpg_bfinfos");
        for (DynamicObject card : cards) {
            rows.addNew().set("fbasedataid", card);
        }
        return rows;
    }
}
