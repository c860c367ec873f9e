/*
 * Tests the travel-standard check that runs before submitting a trip reimbursement. The setup ties
 * one user, through a department and a reimbursement setting, to level L1, which has train and
 * economy-air vehicle standards and a lodging standard of 300 for the area holding the destination
 * city, plus a requisition CC01 that the bill writes off. The form plugin stops on missing
 * standards, asks for confirmation when a seat or lodging total goes over the standard, and on Yes
 * marks the bill as over and submits it. The list plugin keeps its pending confirmation in the
 * page cache between the two submits.
 */
package yrpg.fi.em.plugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.Store.row;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import standin.FormView;
import standin.Forms;
import standin.Host;
import standin.Store;

class TripReimburseBillSubmitFormPluginTest {

    /**
     * A first-class seat breaks the economy standard, and 300 per night over the trip's two nights
     * gives the 600 limit that the 800 claim exceeds.
     */
    private static final String OVER = "行程卡片1存在飞机座位超出等级标准的差旅项目\n住宿费总额度为600.00,小于总报销费用800.00\n";

    private DynamicObject user;
    private DynamicObject level;
    private DynamicObject city;
    private DynamicObject airStandard;
    private DynamicObject lodging;

    @BeforeEach
    void reset() {
        Host.reset();
        user = Store.newObject("bos_user");
        user.set("number", "U1");
        // The user's non-part-time department D1 has the same number as the company in the
        // reimbursement setting, which links the user to level L1.
        row(user, "entryentity", "dpt", Store.add("bos_adminorg", "number", "D1"), "ispartjob", false);
        Store.save(user);
        level = Store.add("er_reimburselevel", "number", "L1");
        // The reimbursement level found for the user decides which vehicle and lodging standards
        // apply.
        Store.add("er_reimbursesetting_rel", "user", user, "company", Store.add("bos_org", "number", "D1"), "reimburselevel", level);
        vehicle("train", "二等座,一等座");
        airStandard = vehicle("air", "经济舱");
        city = Store.add("bd_admindivision", "number", "SH", "name", "上海");
        DynamicObject area = Store.newObject("er_triparea");
        area.set("number", "A1");
        row(area, "entryentity", "city", city);
        Store.save(area);
        // Lodging standard for type 002, the hotel expense item number, in area A1, which holds
        // the destination city.
        lodging = Store.newObject("er_tripstand_accmodation");
        row(lodging, "reimburselevel", "fbasedataid", level);
        row(lodging, "entryentity", "tripstandardtype", Store.add("er_tripstandardtype", "number", "002"),
                "triparea", Store.add("er_triparea_ref", "number", "A1"), "standardamount", new BigDecimal("300"));
        Store.save(lodging);
        // Requisition CC01 of the NB type gives the user's confirmed trip period, which the bill
        // points to through writeoffapply.
        DynamicObject req = Store.newObject("er_tripreqbill");
        req.set("billno", "CC01");
        req.set("yrpg_type", Store.add("er_reqbilltype", "number", "er_tripreqbill_NB"));
        row(req, "yrpg_tripconfirmentry", "yrpg_user", user, "yrpg_startdate", "2024-03-01", "yrpg_enddate", "2024-03-03");
        Store.save(req);
    }

    private DynamicObject vehicle(String type, String cabins) {
        DynamicObject standard = Store.newObject("er_tripstandard_vehicle");
        standard.set("standardtype", type);
        standard.set("enable", "1");
        standard.set("cabinstr", cabins);
        row(standard, "reimburselevel", "fbasedataid", level);
        return Store.save(standard);
    }

    /**
     * Builds an unsaved bill with one trip card: a hotel row of item 002 with the given amount and
     * optional order number, and a plane row of item 001 whose seat grade is left out when seat is
     * null.
     */
    private DynamicObject bill(String seat, int hotelAmount, String hotelOrder) {
        DynamicObject bill = Store.newObject("er_tripreimbursebill");
        row(bill, "writeoffapply", "applybillno", "CC01");
        DynamicObject trip = row(bill, "tripentry", "from", Store.add("bd_admindivision", "number", "NJ", "name", "南京"),
                "to", city, "startdate", "2024-03-01", "enddate", "2024-03-03");
        row(trip, "travelers", "fbasedataid", user);
        row(trip, "entryentity", "expenseitem", Store.add("er_expenseitemedit", "number", "002"),
                "orientryamount", new BigDecimal(hotelAmount), "ordernum", hotelOrder);
        // The plane row's seat grade goes in a multi-select child, and the check compares its name
        // with the air standard's cabins.
        DynamicObject plane = row(trip, "entryentity", "expenseitem", Store.add("er_expenseitemedit", "number", "001"), "settlementtype", "1");
        if (seat != null) {
            row(plane, "mulseatgrade", "fbasedataid", Store.add("bd_seatgrade", "name", seat));
        }
        return bill;
    }

    /**
     * Registers bar_submit as a button so the plugin can handle the click.
     */
    private static FormView open(DynamicObject bill) {
        return Forms.bill("er_tripreimbursebill").control("bar_submit", Button.class).plugin(TripReimburseBillSubmitFormPlugin.class).open(bill);
    }

    @Test
    void submitOverTheSeatOrLodgingStandardAsksAndOnYesMarksTheBillOverAndSubmits() {
        FormView view = open(bill("头等舱", 800, null));
        // A null result means the submit operation did not run yet; the plugin shows OVER and
        // waits for an answer.
        assertNull(view.itemClick("tbmain", "bar_submit", "submit"));
        assertEquals(Arrays.asList(OVER), view.messages());
        view.confirm("yrpgconfirmOver", MessageBoxResult.Yes);
        // The Yes answer saves the bill as the first stored reimbursement, with the over flag set
        // and status B.
        DynamicObject saved = Store.stored("er_tripreimbursebill").get(0);
        assertTrue(saved.getBoolean("yrpg_isover"));
        assertEquals("B", saved.getString("billstatus"));
    }

    @Test
    void submitWithinStandardsGoesStraightThrough() {
        FormView view = open(bill("经济舱", 600, null));
        assertTrue(view.itemClick("tbmain", "bar_submit", "submit").isSuccess());
        assertEquals(Collections.emptyList(), view.messages());
    }

    @Test
    void nightsInTheCitysOwnHotelAreAllowedAtItsHigherRate() {
        // A completed order with status 5 at a hotel listed for the destination city allows 450
        // per night, so 900 over two nights passes.
        Store.add("er_hotelbill", "ordernum", "H1", "orderstatus", "5", "hotelname", "自营酒店",
                "checkindate", "2024-03-01", "checkoutdate", "2024-03-03");
        Store.add("yrpg_selfhotel", "yrpg_hotelname", "自营酒店", "yrpg_cityname", "上海", "yrpg_amount", new BigDecimal("450"));
        FormView view = open(bill("经济舱", 900, "H1"));
        assertTrue(view.itemClick("tbmain", "bar_submit", "submit").isSuccess());
    }

    /**
     * Clicks without an operation key and returns the refusal message.
     */
    private static String error(FormView view) {
        return assertThrows(KDBizException.class, () -> view.itemClick("tbmain", "bar_submit")).getMessage();
    }

    @Test
    void missingStandardsOrSeatGradesStopTheSubmit() {
        // Only the seat grade is missing here; the lodging standard is still intact.
        assertEquals("行程卡片1存在飞机座位等级为空的差旅项目", error(open(bill(null, 600, null))));
        lodging.getDynamicObjectCollection("entryentity").get(0).set("standardamount", null);
        lodging.getDynamicObjectCollection("entryentity").get(0).set("triparea", null);
        Store.save(lodging);
        assertEquals("行程卡片1存在住宿补助标准未维护的差旅项目", error(open(bill("经济舱", 600, null))));
        // The lodging standard stays broken, yet the vehicle message wins, so the missing vehicle
        // standard is checked before lodging.
        Store.delete("er_tripstandard_vehicle", airStandard.getPkValue());
        assertEquals("人员级别对应交通工具标准(飞机)未维护!", error(open(bill("经济舱", 600, null))));
    }

    @Test
    void listSubmitAsksOnceAndResubmitsOnYes() {
        DynamicObject bill = Store.save(bill("头等舱", 800, null));
        FormView list = Forms.list("er_tripreimbursebill").plugin(TripReimburseCheckLimitListPlugin.class).open(null);
        list.select(bill.getPkValue());
        // The first list submit fails and shows the same OVER message as the form.
        assertFalse(list.operate("submit").isSuccess());
        assertEquals(Arrays.asList(OVER), list.messages());
        // No clears the cached confirmation, so the next submit asks again instead of going
        // straight through.
        list.confirm("yrpgconfirmOver", MessageBoxResult.No);
        assertNull(list.getPageCache().get("yrpgconfirmOver"));
        assertFalse(list.operate("submit").isSuccess());
        list.confirm("yrpgconfirmOver", MessageBoxResult.Yes);
        assertEquals("B", Store.stored("er_tripreimbursebill", bill.getPkValue()).getString("billstatus"));
        assertNull(list.getPageCache().get("yrpgconfirmOver"));
    }
}
