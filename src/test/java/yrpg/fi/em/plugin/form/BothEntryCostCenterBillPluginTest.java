/*
 * Tests bill form plugins that keep cost-centre fields in step with cost company, department and
 * budget type, plus one that fills contract party A. Before each test a department D1 gets two
 * cost-centre mappings, OLD that expired a year ago and CC1 that expires a year ahead, so a plugin
 * that honours expiry resolves D1 to CC1. Each test builds a bill, opens it through Forms with one
 * plugin attached, drives it with setValue, and checks the model. The EPM tests also need a
 * dimension-member mapping from epmMember, and the staff-change plugin needs a
 * yrpg_matrix_checkitem row naming its cost-centre field.
 */
package yrpg.fi.em.plugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static standin.Store.row;

import java.util.Calendar;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import standin.FormView;
import standin.Forms;
import standin.Host;
import standin.Store;

class BothEntryCostCenterBillPluginTest {

    /**
     * Department D1, rebuilt before every test; every mapping made in reset points back to it.
     */
    private DynamicObject dept;
    /**
     * Cost centre CC1, the one whose mapping has not yet expired, so every department lookup is
     * expected to return it.
     */
    private DynamicObject centre;

    @BeforeEach
    void reset() {
        // The reset comes first so the department, centres and mappings below are created after it
        // and each test sees the same set.
        Host.reset();
        dept = Store.add("bos_adminorg", "number", "D1");
        centre = Store.add("bos_costcenter", "number", "CC1");
        // Two mappings for the same department differ only in expiry, which makes the expiry date
        // the only thing that can pick CC1 over OLD.
        Calendar past = Calendar.getInstance();
        past.add(Calendar.YEAR, -1);
        mapping(Store.add("bos_costcenter", "number", "OLD"), past);
        Calendar future = Calendar.getInstance();
        future.add(Calendar.YEAR, 1);
        mapping(centre, future);
    }

    /**
     * Builds and saves a bos_costcentersourcemap whose single entryentity row has D1 as its source
     * data, mapping D1 to the given centre until the given date.
     */
    private void mapping(DynamicObject costCentre, Calendar expires) {
        DynamicObject map = Store.newObject("bos_costcentersourcemap");
        map.set("costcenter", costCentre);
        map.set("expdate", expires.getTime());
        row(map, "entryentity", "sourcedata", dept);
        Store.save(map);
    }

    /**
     * Reads the number of a reference value and returns null for an empty field, so assertions can
     * compare numbers or check for null.
     */
    private static String number(Object value) {
        return value == null ? null : ((DynamicObject) value).getString("number");
    }

    @Test
    void changingARowsCostCompanyClearsOnlyThatRowsCostCentre() {
        DynamicObject bill = Store.newObject("er_contractbill");
        row(bill, "expenseentryentity", "entrycostcompany", null, "entrycostcenter", centre);
        row(bill, "expenseentryentity", "entrycostcompany", null, "entrycostcenter", centre);
        FormView view = Forms.bill("er_contractbill").plugin(BothEntryCostCenterBillPlugin.class).open(bill);
        view.setValue("entrycostcompany", Store.add("bos_org", "number", "C1"), 1);
        assertNull(view.getModel().getValue("entrycostcenter", 1));
        assertEquals(centre, view.getModel().getValue("entrycostcenter", 0));
    }

    @Test
    void changingTheCostCompanyClearsTheHeaderCostCentre() {
        DynamicObject bill = Store.newObject("er_dailyreimbursebill");
        bill.set("std_costcenter", centre);
        FormView view = Forms.bill("er_dailyreimbursebill").plugin(CostCenterBillPlugin.class).open(bill);
        view.setValue("costcompany", Store.add("bos_org", "number", "C1"));
        assertNull(view.getModel().getValue("std_costcenter"));
    }

    /**
     * Covers both paths: a department already on the bill when the form opens, and a department
     * set afterwards on a form opened with null instead of a bill.
     */
    @Test
    void headerCostCentreComesFromTheDepartmentsUnexpiredMapping() {
        DynamicObject bill = Store.newObject("er_dailyreimbursebill");
        bill.set("costdept", dept);
        FormView view = Forms.bill("er_dailyreimbursebill").plugin(DefaultCostCenterBillPlugin.class).open(bill);
        assertEquals("CC1", number(view.getModel().getValue("std_costcenter")));
        view = Forms.bill("er_dailyreimbursebill").plugin(DefaultCostCenterBillPlugin.class).open(null);
        view.setValue("costdept", dept);
        assertEquals("CC1", number(view.getModel().getValue("std_costcenter")));
    }

    /**
     * Row 0 has D1 from the start and must get CC1 on open. Row 1 stays empty until D1 is set,
     * then gets CC1. Row 2 already holds CC9, which must survive the department change, so an
     * existing centre is not overwritten.
     */
    private void entryCentreFromDepartment(Class<? extends AbstractFormPlugin> plugin, String entity, String entry,
                                           String deptField, String centreField) {
        DynamicObject other = Store.add("bos_costcenter", "number", "CC9");
        DynamicObject bill = Store.newObject(entity);
        row(bill, entry, deptField, dept, centreField, null);
        row(bill, entry, deptField, null, centreField, null);
        row(bill, entry, deptField, null, centreField, other);
        FormView view = Forms.bill(entity).plugin(plugin).open(bill);
        assertEquals("CC1", number(view.getModel().getValue(centreField, 0)));
        assertNull(view.getModel().getValue(centreField, 1));
        view.setValue(deptField, dept, 1);
        view.setValue(deptField, dept, 2);
        assertEquals("CC1", number(view.getModel().getValue(centreField, 1)));
        assertEquals("CC9", number(view.getModel().getValue(centreField, 2)));
    }

    @Test
    void expenseRowCostCentreComesFromTheRowDepartment() {
        entryCentreFromDepartment(DefaultEntryCostCenterBillPlugin.class, "er_dailyreimbursebill",
                "expenseentryentity", "entrycostdept", "std_entrycostcenter");
    }

    @Test
    void contractRowCostCentreComesFromTheRowDepartment() {
        entryCentreFromDepartment(ContDefaultEntryCostCenterBillPlugin.class, "er_contractbill",
                "expenseentryentity", "entrycostdept", "entrycostcenter");
    }

    @Test
    void costShareRowCostCentreComesFromTheRowDepartment() {
        entryCentreFromDepartment(CheckCostShareDefaultEntryCostCenterBillPlugin.class, "yrpg_costshare",
                "yrpg_costshareentry", "yrpg_entrycostdept", "yrpg_entrycostcenter");
    }

    /**
     * The cost company is expected in partanew, with partatypenew set to bos_org, and in
     * contractparty of the row whose signcontract is "0". The row with "1" keeps its supplier,
     * even after the company changes from C1 to C2.
     */
    @Test
    void costCompanyBecomesPartyAAndTheOwnSideContractParty() {
        DynamicObject c1 = Store.add("bos_org", "number", "C1");
        DynamicObject c2 = Store.add("bos_org", "number", "C2");
        DynamicObject supplier = Store.add("bd_supplier", "number", "S1");
        DynamicObject bill = Store.newObject("er_contractbill");
        bill.set("costcompany", c1);
        row(bill, "contractpartyentry", "signcontract", "0");
        row(bill, "contractpartyentry", "signcontract", "1", "contractparty", supplier);
        FormView view = Forms.bill("er_contractbill").plugin(ContractOrgBillPlugin.class).open(bill);
        assertEquals(c1, view.getModel().getValue("partanew"));
        assertEquals("bos_org", view.getModel().getValue("partatypenew"));
        assertEquals(c1, view.getModel().getValue("contractparty", 0));
        view.setValue("costcompany", c2);
        assertEquals(c2, view.getModel().getValue("partanew"));
        assertEquals(c2, view.getModel().getValue("contractparty", 0));
        assertEquals(supplier, view.getModel().getValue("contractparty", 1));
    }

    /**
     * Saves an Entity dimension mapping under model YZJ002 that maps biz number CC1 to member
     * YZJ002-CC1, which the EPM-org tests expect to be filled in.
     */
    private void epmMember() {
        DynamicObject member = Store.add("epm_entitymembertree", "number", "YZJ002-CC1");
        DynamicObject map = Store.newObject("eb_dimmembermapping");
        map.set("model", Store.add("epm_model", "shownumber", "YZJ002"));
        map.set("dimnumber", "Entity");
        row(map, "entryentity", "biznumber", "CC1", "dimmember", member);
        Store.save(map);
    }

    @Test
    void budgetStaffChangeRowGetsTheEpmOrgOfItsCostCentreAndLosesItOffType() {
        epmMember();
        Store.add("yrpg_matrix_checkitem", "number", "yrpg_bgempchange", "yrpg_costcenter", "yrpg_entryentity.yrpg_costcenter");
        DynamicObject bill = Store.newObject("yrpg_bgempchange");
        bill.set("yrpg_bgtype", Store.add("yrpg_bgtype", "number", "LX002"));
        row(bill, "yrpg_entryentity", "yrpg_costcenter", null, "yrpg_epm_org", null);
        row(bill, "yrpg_entryentity", "yrpg_costcenter", null, "yrpg_epm_org", null);
        FormView view = Forms.bill("yrpg_bgempchange").plugin(BudgetEmpChangeBillPlugin.class)
                .ref("yrpg_epm_org", "epm_entitymembertree").open(bill);
        view.setValue("yrpg_costcenter", centre, 1);
        assertEquals("YZJ002-CC1", number(view.getModel().getValue("yrpg_epm_org", 1)));
        assertNull(view.getModel().getValue("yrpg_epm_org", 0));
        view.setValue("yrpg_bgtype", Store.add("yrpg_bgtype", "number", "LX001"));
        assertNull(view.getModel().getValue("yrpg_epm_org", 1));
    }

    @Test
    void budgetStaffChangeWithoutCostCentreConfigIsRefused() {
        DynamicObject bill = Store.newObject("yrpg_bgempchange");
        bill.set("yrpg_bgtype", Store.add("yrpg_bgtype", "number", "LX002"));
        FormView view = Forms.bill("yrpg_bgempchange").plugin(BudgetEmpChangeBillPlugin.class).open(bill);
        assertEquals("属性字段配置表中未配置【yrpg_bgempchange】单据的成本中心，请联系管理员！",
                assertThrows(KDBizException.class, () -> view.setValue("yrpg_remark", "x")).getMessage());
    }

    @Test
    void mobileDetailRowGetsTheEpmOrgWhenTheParentTypeIsLx002() {
        epmMember();
        DynamicObject parentBill = Store.newObject("yrpg_bgempchange");
        parentBill.set("yrpg_bgtype", Store.add("yrpg_bgtype", "number", "LX002"));
        FormView parent = Forms.bill("yrpg_bgempchange").open(parentBill);
        DynamicObject detail = Store.newObject("yrpg_bgempchange_mob");
        row(detail, "entryentity", "std_entrycostcenter", null, "yrpg_epm_org", null);
        FormView view = Forms.mobileBill("yrpg_bgempchange_mob").plugin(BudgetEmpChangeDetailMobBillPlugin.class)
                .ref("yrpg_epm_org", "epm_entitymembertree").parent(parent).open(detail);
        view.setValue("std_entrycostcenter", centre, 0);
        assertEquals("YZJ002-CC1", number(view.getModel().getValue("yrpg_epm_org", 0)));
    }
}
