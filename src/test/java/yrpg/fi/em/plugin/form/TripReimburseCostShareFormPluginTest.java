/*
 * Tests cost sharing on trip reimbursements and trip requisitions. For a reimbursement pushed from
 * an order, the plugin totals each trip entry by expense item and order type into share rows, adds
 * the order service fees, and shows the total in a label; in multi-centre mode it splits amounts
 * per traveller, and hotel-share rows hold hotel costs. For a requisition it keeps one share row
 * per distinct traveller, makes the department required, resets sharing when travellers are turned
 * off, and limits the cost centre and department pickers to the cost company.
 */
package yrpg.fi.em.plugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.Store.row;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Button;
import kd.bos.form.control.Label;
import kd.bos.form.field.AmountEdit;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.RefBillEdit;
import kd.bos.orm.query.QFilter;
import standin.FormView;
import standin.Forms;
import standin.Host;
import standin.Store;

class TripReimburseCostShareFormPluginTest {

    private DynamicObject u1;
    private DynamicObject u2;

    @BeforeEach
    void reset() {
        Host.reset();
        u1 = Store.add("bos_user", "number", "U1");
        u2 = Store.add("bos_user", "number", "U2");
    }

    /**
     * Reads a money field from the view model as a double so the expected values can be written as
     * doubles.
     */
    private static double amount(FormView view, String field, int row) {
        return ((BigDecimal) view.getModel().getValue(field, row)).doubleValue();
    }

    private DynamicObject reimbursement(boolean multi) {
        // Air and train orders carry service fees of 20 and 5 and belong to U1; the hotel order
        // has a fee of 10 and no traveller.
        Store.add("er_planebill", "ordernum", "P1", "servicefee", new BigDecimal("20"), "sourcetravelerid", u1);
        Store.add("er_trainbill", "ordernum", "T1", "servicefee", new BigDecimal("5"), "passeger", u1);
        Store.add("er_hotelbill", "ordernum", "H1", "servicefee", new BigDecimal("10"));
        DynamicObject bill = Store.newObject("er_tripreimbursebill");
        bill.set("yrpg_isnohistory", true);
        bill.set("yrpg_ismultcostcenter", multi);
        DynamicObject trip = row(bill, "tripentry");
        // Each row gives an order number, an expense item long number and an amount: air 1000,
        // train 200, hotel 300, and 50 of item 003 with no order.
        Object[][] rows = {{"P1", "001", 1000}, {"T1", "006", 200}, {"H1", "002", 300}, {null, "003", 50}};
        for (Object[] r : rows) {
            row(trip, "entryentity", "ordernum", r[0], "expenseitem", Store.add("er_expenseitemedit", "longnumber", r[1]),
                    "orientryappamount", new BigDecimal((Integer) r[2]));
        }
        // Marks the bill as pushed, which the plugin needs before it fills the share rows.
        bill.getDataEntityState().setPushChanged(true);
        return bill;
    }

    /**
     * The reimbursement form is given a traveller reference, a hotel order field and the total
     * label that the plugin uses.
     */
    private static Forms reimburseForm() {
        return Forms.bill("er_tripreimbursebill").ref("yrpg_tripuser", "bos_user").control("yrpg_hotelbill", RefBillEdit.class)
                .control("yrpg_labelap1", Label.class).plugin(TripReimburseCostShareFormPlugin.class);
    }

    @Test
    void pushedSingleCentreReimbursementTotalsTrainAirHotelAndOtherOnTheShareRow() {
        DynamicObject bill = reimbursement(false);
        row(bill, "yrpg_shareinfoentry");
        FormView view = reimburseForm().open(bill);
        assertFalse(view.isEnabled("yrpg_shareinfoentry"));
        // With a single centre, all four amounts go into one locked share row.
        assertEquals(200.0, amount(view, "yrpg_trainamount", 0));
        assertEquals(1000.0, amount(view, "yrpg_airticketamount", 0));
        assertEquals(300.0, amount(view, "yrpg_hotelamount", 0));
        assertEquals(50.0, amount(view, "yrpg_nomonthamount", 0));
        // The sum 1550 is 200 + 1000 + 300 + 50; the service fees are kept apart as 20 + 5 + 10 =
        // 35.
        assertEquals(1550.0, amount(view, "yrpg_sumamount", 0));
        assertEquals(35.0, amount(view, "yrpg_serviceamount", 0));
        // After this edit the label still reads 1550.0, so the label does not just total the
        // edited row's amounts.
        view.setValue("yrpg_nomonthamount", new BigDecimal("7"), 0);
        assertEquals("￥1550.0", ((Label) view.getControl("yrpg_labelap1")).getText());
    }

    @Test
    void multiCentreReimbursementSharesPerTravellerAndHotelShareRowsAddTheirServiceFee() {
        DynamicObject bill = reimbursement(true);
        // In multi-centre mode U1's row keeps its own other amount of 30 instead of taking the 50.
        row(bill, "yrpg_shareinfoentry", "yrpg_tripuser", u1, "yrpg_nomonthamount", new BigDecimal("30"));
        row(bill, "yrpg_shareinfoentry", "yrpg_ishotelshare", true, "yrpg_hotelamount", new BigDecimal("300"), "yrpg_serviceamount", new BigDecimal("10"));
        FormView view = reimburseForm().open(bill);
        assertTrue(view.isEnabled("yrpg_shareinfoentry"));
        assertEquals(1000.0, amount(view, "yrpg_airticketamount", 0));
        assertEquals(25.0, amount(view, "yrpg_serviceamount", 0));
        // U1's row takes the air and train orders and their fees: 1000 + 200 + 30 + 25 = 1255, so
        // in this mode the sum includes the service fee.
        assertEquals(1255.0, amount(view, "yrpg_sumamount", 0));
        // The hotel-share row adds its 10 fee to the 300 hotel amount, giving 310.
        assertEquals(310.0, amount(view, "yrpg_sumamount", 1));
    }

    private static Forms requisitionForm() {
        return Forms.bill("er_tripreqbill").entry("yrpg_shareinfoentry", "yrpg_tripuser", "yrpg_costcenter", "yrpg_dept", "yrpg_amount").ref("yrpg_tripuser", "bos_user").ref("yrpg_costcenter", "bos_costcenter")
                .ref("yrpg_dept", "bos_org").control("yrpg_getcoshare", Button.class).control("yrpg_amount", AmountEdit.class)
                .control("yrpg_labelap1", Label.class).plugin(TripReqCostShareFormPlugin.class);
    }

    /**
     * The first trip card has U1 and U2 and the second has U1 again, so there are three traveller
     * entries and two distinct travellers.
     */
    private DynamicObject requisition() {
        DynamicObject bill = Store.newObject("er_tripreqbill");
        bill.set("yrpg_ismultcostcenter", false);
        bill.set("istravelers", true);
        DynamicObject trip = row(bill, "tripentry");
        row(trip, "travelers", "fbasedataid", u1);
        row(trip, "travelers", "fbasedataid", u2);
        // The repeated U1 checks that the plugin builds share rows without duplicates.
        row(row(bill, "tripentry"), "travelers", "fbasedataid", u1);
        return bill;
    }

    private static List<Object> travellers(FormView view) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject r : view.getModel().getEntryEntity("yrpg_shareinfoentry")) {
            ids.add(r.getDynamicObject("yrpg_tripuser").getPkValue());
        }
        return ids;
    }

    @Test
    void requisitionCostSharingKeepsOneRequiredRowPerTraveller() {
        DynamicObject bill = requisition();
        FormView view = requisitionForm().open(bill);
        assertEquals(true, view.getModel().getValue("yrpg_isnohistory"));
        // Turning on multi-centre sharing fills one row per distinct traveller, in the order they
        // first appear.
        view.setValue("yrpg_ismultcostcenter", true);
        assertEquals(Arrays.asList(u1.getPkValue(), u2.getPkValue()), travellers(view));
        assertTrue(((BasedataEdit) view.getControl("yrpg_dept")).isMustInput());
        // The traveller list changes underneath the view; only the refresh button rebuilds the
        // rows, dropping U2.
        bill.getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("travelers").remove(1);
        view.click("yrpg_getcoshare");
        assertEquals(Arrays.asList(u1.getPkValue()), travellers(view));
        view.setValue("yrpg_amount", new BigDecimal("120"), 0);
        assertEquals("￥120.0", ((Label) view.getControl("yrpg_labelap1")).getText());
        // Turning travellers off clears the multi-centre flag and all share rows.
        view.setValue("istravelers", false);
        assertEquals(false, view.getModel().getValue("yrpg_ismultcostcenter"));
        assertEquals(0, view.getModel().getEntryRowCount("yrpg_shareinfoentry"));
    }

    @Test
    void shareCostCentreAndDepartmentPickersKeepToTheCostCompany() {
        // The company's structure row provides the full name and view number that the department
        // filter is built from.
        DynamicObject company = Store.newObject("bos_org");
        row(company, "structure", "view", Store.add("bos_orgview", "number", "01"), "fullname", "集团_南京公司");
        Store.save(company);
        DynamicObject centre = Store.add("bos_costcenter", "accountorg", company);
        Store.add("bos_costcenter", "accountorg", Store.add("bos_org", "number", "X"));
        DynamicObject bill = requisition();
        row(bill, "yrpg_shareinfoentry");
        FormView view = requisitionForm().open(bill);
        // Without a cost company the cost-centre picker does not open, and a tip asks for the
        // company first.
        assertNull(view.f7("yrpg_costcenter", 0));
        assertEquals(Arrays.asList("请先选择费用承担公司!"), view.tips());
        view.getModel().setValue("costcompany", company);
        // The cost-centre filter holds the ids of centres whose accounting org is the chosen
        // company, so the centre of company X is left out.
        QFilter centres = view.f7("yrpg_costcenter", 0).getListFilterParameter().getQFilters().get(0);
        assertEquals(Arrays.asList(centre.getPkValue()), Arrays.asList((Object[]) centres.getValue()));
        // Departments are limited to those under the company's full name in org view 01.
        assertEquals("structure.fullname like %集团_南京公司% and (structure.view.number = 01)",
                view.f7("yrpg_dept", 0).getListFilterParameter().getFilter().toString());
    }
}
