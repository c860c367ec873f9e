/*
 * Tests the trip reimbursement plugins that work out hotel savings, stay bonuses and travel-order
 * rows, either when the bill opens or when a stay row is edited. reset saves the master data: user
 * U1 in department D1 under company C1, level General-01 tied to U1 and C1, and a 300
 * accommodation standard for area A2, which holds the city. tripRequestWithHotelNight saves the
 * upstream request, an allowance bill and one 200 hotel night. reimbursement and stayTrip build
 * the bill under test, and results are compared through money.
 */
package yrpg.fi.em.plugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import standin.FormView;
import standin.Forms;
import standin.Host;
import standin.Store;

class AfterOpenTripReimburseBillFormPluginTest {

    private DynamicObject user;
    private DynamicObject city;
    private DynamicObject level;
    private DynamicObject company;

    @BeforeEach
    void reset() {
        Host.reset();
        company = Store.add("bos_org", "number", "C1", "iscompany", true);
        DynamicObject dept = Store.add("bos_org", "number", "D1", "parent", company);
        // The department row places U1 in D1, and D1's parent is the company C1 named by the level
        // relation below.
        user = Store.newObject("bos_user");
        user.set("number", "U1");
        row(user, "entryentity", "dpt", dept, "ispartjob", false);
        Store.save(user);
        level = Store.add("er_reimburselevel", "number", "General-01");
        Store.add("er_reimbursesetting_rel", "user", user, "company", company, "reimburselevel", level);
        city = Store.add("bd_admindivision", "number", "320100", "name", "南京市");
        DynamicObject area = Store.newObject("er_triparea");
        area.set("number", "A2");
        row(area, "entryentity", "city", city);
        Store.save(area);
        // A 300 standard for General-01 in area A2 with standard type 002. The stay tests' 300 per
        // day, and 600 for two days, follow from it.
        DynamicObject stand = Store.newObject("er_tripstand_accmodation");
        row(stand, "reimburselevel", "fbasedataid", level);
        row(stand, "entryentity", "tripstandardtype", Store.add("er_tripstandardtype", "number", "002"),
                "triparea", area, "standardamount", new BigDecimal(300));
        Store.save(stand);
    }

    /**
     * Unlike Store.row used in the other tests, this helper turns Integer values into BigDecimal,
     * so amounts can be written as plain ints.
     */
    private static DynamicObject row(DynamicObject bill, String entry, Object... nameValues) {
        DynamicObject row = bill.getDynamicObjectCollection(entry).addNew();
        for (int i = 0; i < nameValues.length; i += 2) {
            Object v = nameValues[i + 1];
            row.set((String) nameValues[i], v instanceof Integer ? new BigDecimal((Integer) v) : v);
        }
        return row;
    }

    private static Date at(String time) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(time);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Scales to two places with HALF_UP so comparisons ignore scale; BigDecimal.equals treats 40
     * and 40.00 as different.
     */
    private static BigDecimal money(Object value) {
        return new BigDecimal(value.toString()).setScale(2, RoundingMode.HALF_UP);
    }

    private static DynamicObject item(String number) {
        return Store.add("er_expenseitemedit", "number", number);
    }

    /**
     * Saves trip request TR1 with the given bgtype number. U1 is confirmed until 2024-03-02, and
     * one type-A trip row goes to the city for that night. An allowance bill of status C gives 100
     * for type A, and a 200 hotel order for U1 covers 2024-03-01 to 2024-03-02.
     */
    private void tripRequestWithHotelNight(String bgType) {
        DynamicObject req = Store.newObject("er_tripreqbill");
        req.set("billno", "TR1");
        req.set("yrpg_type", Store.add("bos_billtype", "number", "er_tripreqbill_BT"));
        req.set("yrpg_bgtype", Store.add("yrpg_bgtype", "number", bgType));
        row(req, "yrpg_tripconfirmentry", "yrpg_user", user, "yrpg_enddate", at("2024-03-02 00:00"));
        DynamicObject trip = row(req, "tripentry", "to", city, "startdate", at("2024-03-01 00:00"),
                "enddate", at("2024-03-02 00:00"), "yrpg_allowancetype", "A", "yrpg_travellocation", "");
        row(trip, "travelers", "fbasedataid", user);
        Store.save(req);
        DynamicObject allowance = Store.newObject("yrpg_travelallowancebill");
        allowance.set("billstatus", "C");
        row(allowance, "yrpg_typeentryentity", "yrpg_allowancetype", "A", "yrpg_amount", 100, "yrpg_firstcityamount", 120);
        Store.save(allowance);
        Store.add("er_hotelbill", "oabillnum", "TR1", "sourcetravelerid", user.getPkValue(), "ordertype", "O",
                "orderstatus", "7", "checkindate", at("2024-03-01 00:00"), "checkoutdate", at("2024-03-02 00:00"),
                "totalamount", new BigDecimal(200), "server", "OTHER", "cityname", "南京", "hotelname", "H1",
                "travelername", "张三", "parentordernum", "P0");
    }

    /**
     * Unsaved reimbursement for the same night with two zero-amount expense rows (items 999 and
     * 998). Only withApply links it to TR1 through writeoffapply.
     */
    private DynamicObject reimbursement(boolean withApply) {
        DynamicObject bill = Store.newObject("er_tripreimbursebill");
        bill.set("billstatus", "A");
        if (withApply) {
            row(bill, "writeoffapply", "applybillno", "TR1");
        }
        DynamicObject trip = row(bill, "tripentry", "to", city, "startdate", at("2024-03-01 00:00"),
                "enddate", at("2024-03-02 00:00"), "tripamount", 0);
        row(trip, "travelers", "fbasedataid", user);
        row(trip, "entryentity", "expenseitem", item("999"), "taxrate", 0, "orientryamount", 0,
                "orientryappamount", 0, "taxamount", 0, "price", 0);
        row(trip, "entryentity", "expenseitem", item("998"), "taxrate", 0, "orientryamount", 0,
                "orientryappamount", 0, "taxamount", 0, "price", 0);
        return bill;
    }

    private FormView open(Class<? extends AbstractFormPlugin> plugin, DynamicObject bill) {
        return Forms.bill("er_tripreimbursebill").plugin(plugin).open(bill);
    }

    @Test
    void openingANewTripReimbursementSetsHotelSavingAndAllowanceAndListsTheOrders() {
        tripRequestWithHotelNight("LX002");
        FormView view = open(AfterOpenTripReimburseBillFormPlugin.class, reimbursement(true));
        // Row 0 gets 40, which is 40% of the 100 by which the 200 hotel stays under the 300
        // standard. Row 1 gets the 200 hotel amount, and the trip total is 40 + 200 = 240.
        assertEquals(money(40), money(view.getModel().getValue("orientryamount", 0, 0)));
        assertEquals(money(200), money(view.getModel().getValue("orientryamount", 1, 0)));
        assertEquals(money(240), money(view.getModel().getValue("tripamount", 0)));
        // The hotel order becomes the first travel-order row, carrying the allowance amount 100,
        // the 300 standard and the 40 saving.
        DynamicObject order = view.getModel().getEntryRowEntity("yrpg_travelorderentry", 0);
        assertEquals("国内酒店", order.getString("yrpg_biztype"));
        assertEquals("张三", order.getString("yrpg_useperson"));
        assertEquals(money(200), money(order.getBigDecimal("yrpg_ticketprice")));
        assertEquals(money(100), money(order.getBigDecimal("yrpg_travelsubsidy")));
        assertEquals(money(300), money(order.getBigDecimal("yrpg_staystandard")));
        assertEquals(money(40), money(order.getBigDecimal("yrpg_staysubsidy")));
    }

    @Test
    void openingRefusesWithoutApplyLevelOrAllowanceBill() {
        tripRequestWithHotelNight("LX002");
        // Without a writeoffapply row the request is refused even though every other input exists.
        assertEquals("上游出差申请单为空", assertThrows(KDBizException.class,
                () -> open(AfterOpenTripReimburseBillFormPlugin.class, reimbursement(false))).getMessage());
        Store.delete("yrpg_travelallowancebill", Store.stored("yrpg_travelallowancebill").get(0).getPkValue());
        assertEquals("请先维护差旅补助维护单", assertThrows(KDBizException.class,
                () -> open(AfterOpenTripReimburseBillFormPlugin.class, reimbursement(true))).getMessage());
        // The allowance bill is still deleted here, yet the level message is expected, so the
        // level check runs before the allowance check.
        Store.delete("er_reimbursesetting_rel", Store.stored("er_reimbursesetting_rel").get(0).getPkValue());
        assertEquals("人员报销级别未维护，请维护好后重新进行报销", assertThrows(KDBizException.class,
                () -> open(AfterOpenTripReimburseBillFormPlugin.class, reimbursement(true))).getMessage());
    }

    @Test
    void olderVariantListsTheOrdersOfOfflineTripsAndDropsRowsOfEmptyTrips() {
        tripRequestWithHotelNight("LX001");
        // With bgtype LX001 this plugin lists an order with end place and a stay subsidy of 100,
        // and it empties the trip's expense rows.
        FormView view = open(AfterOpenTripReimburseBillPlugin.class, reimbursement(true));
        DynamicObject order = view.getModel().getEntryRowEntity("yrpg_travelorderentry", 0);
        assertEquals("南京市", order.getString("yrpg_endplace"));
        assertEquals(money(100), money(order.getBigDecimal("yrpg_staysubsidy")));
        assertEquals(0, view.getModel().getEntryRowEntity("tripentry", 0).getDynamicObjectCollection("entryentity").size());
        // reset() is called directly to rebuild the master data before the LX002 run, where no
        // order is listed and both expense rows stay.
        reset();
        tripRequestWithHotelNight("LX002");
        view = open(AfterOpenTripReimburseBillPlugin.class, reimbursement(true));
        assertEquals(0, view.getModel().getEntryRowCount("yrpg_travelorderentry"));
        assertEquals(2, view.getModel().getEntryRowEntity("tripentry", 0).getDynamicObjectCollection("entryentity").size());
    }

    /**
     * Adds a trip with a stay row at index 0 (item 002, settlementtype 1, two days, no city yet).
     * It also adds a saving row at index 1 (item 999, 100, at 6% tax).
     */
    private DynamicObject stayTrip(DynamicObject bill) {
        DynamicObject trip = row(bill, "tripentry", "tripamount", 0);
        row(trip, "travelers", "fbasedataid", user);
        row(trip, "entryentity", "expenseitem", item("002"), "settlementtype", "1", "caldaycount", 2,
                "yrpg_tripcity", null, "orientryappamount", 0, "yrpg_staystand", 0, "yrpg_staybonus", 0, "taxrate", 0);
        row(trip, "entryentity", "expenseitem", item("999"), "orientryappamount", 100, "orientryamount", 100,
                "entryamount", 100, "taxrate", 6, "taxamount", 0, "price", 0);
        return bill;
    }

    @Test
    void stayBonusIsFortyPercentOfTheSavingAndMovesTheSavingRow() {
        FormView view = Forms.bill("er_tripreimbursebill").plugin(CountDownLineStayBonusBillPlugin.class)
                .open(stayTrip(Store.newObject("er_tripreimbursebill")));
        // The city's area A2 gives 300 per day, times 2 days, which is 600.
        view.setValue("yrpg_tripcity", city, 0, 0);
        assertEquals(money(600), money(view.getModel().getValue("yrpg_staystand", 0, 0)));
        // Claiming 400 against 600 leaves a 200 saving. 40% of it is the 80 bonus, which lifts the
        // saving row from 100 to 180.
        view.setValue("orientryappamount", new BigDecimal(400), 0, 0);
        assertEquals(money(80), money(view.getModel().getValue("yrpg_staybonus", 0, 0)));
        assertEquals(money(180), money(view.getModel().getValue("orientryamount", 1, 0)));
        // Tax is taken out of the tax-inclusive 180 at 6%: 180 × 6 / 106 = 10.188..., which rounds
        // to 10.19.
        assertEquals(money(10.19), money(view.getModel().getValue("taxamount", 1, 0)));
        view.selectRow("entryentity", 0);
        // After delexpense on the selected stay row, the value read at index 1 is back to 100 with
        // the 80 bonus removed.
        view.click("delexpense");
        assertEquals(money(100), money(view.getModel().getValue("orientryamount", 1, 0)));
    }

    @Test
    void stayBonusIsZeroForGeneral05AndNeedsAreaAndLevel() {
        // With the level renamed General-05, the same 200 saving is expected to give a bonus of 0.
        level.set("number", "General-05");
        Store.save(level);
        FormView view = Forms.bill("er_tripreimbursebill").plugin(CountDownLineStayBonusBillPlugin.class)
                .open(stayTrip(Store.newObject("er_tripreimbursebill")));
        view.setValue("yrpg_tripcity", city, 0, 0);
        view.setValue("orientryappamount", new BigDecimal(400), 0, 0);
        assertEquals(money(0), money(view.getModel().getValue("yrpg_staybonus", 0, 0)));
        Store.delete("er_reimbursesetting_rel", Store.stored("er_reimbursesetting_rel").get(0).getPkValue());
        assertEquals("人员报销级别未维护，请维护好后重新进行报销", assertThrows(KDBizException.class,
                () -> view.setValue("caldaycount", new BigDecimal(3), 0, 0)).getMessage());
        // The relation is still deleted here, yet a city in no area raises the area message
        // instead of the level one.
        assertEquals("差旅城市所属地域未维护，请维护好后重新进行报销", assertThrows(KDBizException.class,
                () -> view.setValue("yrpg_tripcity", Store.add("bd_admindivision", "number", "999999"), 0, 0)).getMessage());
    }

    @Test
    void mobileStayBonusMovesTheSavingRowOfTheParentBill() {
        // The parent is opened with no plugin. The mobile form edits its own line and writes the
        // bonus into the parent's saving row.
        FormView parent = Forms.bill("er_tripreimbursebill").open(stayTrip(Store.newObject("er_tripreimbursebill")));
        DynamicObject detail = Store.newObject("er_tripreimbursebill_mob");
        DynamicObject line = row(detail, "entryentity", "expenseitem", item("002"), "settlementtype", "1",
                "caldaycount", 2, "yrpg_tripcity", null, "orientryamount", 0, "yrpg_staystand", 0, "yrpg_staybonus", 0);
        row(line, "trip2travelers", "fbasedataid", user);
        FormView view = Forms.mobileBill("er_tripreimbursebill_mob").plugin(CountDownLineStayBonusMobBillPlugin.class)
                .parent(parent).open(detail);
        view.setValue("yrpg_tripcity", city, 0);
        // On mobile the claimed amount field is orientryamount. 400 against 600 again gives 80,
        // and the parent's saving row goes from 100 to 180 with 10.19 tax.
        view.setValue("orientryamount", new BigDecimal(400), 0);
        assertEquals(money(80), money(view.getModel().getValue("yrpg_staybonus", 0)));
        assertEquals(money(180), money(parent.getModel().getValue("orientryamount", 1, 0)));
        assertEquals(money(10.19), money(parent.getModel().getValue("taxamount", 1, 0)));
    }

    @Test
    void mobileDeletingAStayRowTakesItsBonusOffTheSavingRow() {
        DynamicObject bill = stayTrip(Store.newObject("er_tripreimbursebill"));
        // billkind 1 and a stay row preset with an 80 bonus, as if it had already been computed.
        bill.set("billkind", "1");
        bill.getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("entryentity").get(0)
                .set("yrpg_staybonus", new BigDecimal(80));
        FormView view = Forms.mobileBill("er_tripreimbursebill").plugin(CountDownLineStayBonusForDeleteMobBillPlugin.class)
                .open(bill);
        // After row 0 is deleted the saving row sits at index 0. Its 100 loses the 80 bonus to
        // become 20, and 20 × 6 / 106 = 1.132 rounds to 1.13 tax.
        view.deleteRows("entryentity", 0);
        assertEquals(money(20), money(view.getModel().getValue("orientryamount", 0, 0)));
        assertEquals(money(1.13), money(view.getModel().getValue("taxamount", 0, 0)));
    }

    @Test
    void openingWithMoreConfirmedTravellersThanTripRowsSetsTheRowsAmounts() {
        tripRequestWithHotelNight("LX002");
        DynamicObject req = Store.stored("er_tripreqbill").get(0);
        // A second confirmed user U2 is added to TR1. The expected stay saving on row 0 then drops
        // from 40 to 20, while the hotel row keeps 200.
        row(req, "yrpg_tripconfirmentry", "yrpg_user", Store.add("bos_user", "number", "U2"));
        Store.save(req);
        FormView view = open(AfterOpenTripReimburseBillFormPlugin.class, reimbursement(true));
        assertEquals(money(20), money(view.getModel().getValue("orientryamount", 0, 0)));
        assertEquals(money(200), money(view.getModel().getValue("orientryamount", 1, 0)));
    }
}
