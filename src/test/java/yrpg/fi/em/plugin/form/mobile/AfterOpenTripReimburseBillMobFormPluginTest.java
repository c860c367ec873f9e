/*
 * Checks the mobile trip reimbursement plugins that run on open and on submit. setUp stores a user
 * whose post sits in a department under company C1, links that user to level General-03 at C1, and
 * adds a 400 accommodation standard for an area holding the destination city. It also stores an
 * audited allowance bill paying 100 for type A, trip request CCSQ-1 with a confirmation for the
 * user, and one hotel and one train order pointing at CCSQ-1. Reimbursement bills reach the
 * request only through the application number in their write-off row.
 */
package yrpg.fi.em.plugin.form.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.plugin.AbstractFormPlugin;
import standin.FormView;
import standin.Forms;
import standin.Host;
import standin.Store;

class AfterOpenTripReimburseBillMobFormPluginTest {

    private DynamicObject user;
    private DynamicObject level;
    private DynamicObject city;

    @BeforeEach
    void reset() {
        Host.reset();
        // C1 is flagged as a company and becomes the parent of the user's department D1.
        DynamicObject company = Store.add("bos_org", "number", "C1", "iscompany", true);
        user = Store.newObject("bos_user");
        user.set("number", "U1");
        DynamicObject post = user.getDynamicObjectCollection("entryentity").addNew();
        post.set("dpt", Store.add("bos_adminorg", "number", "D1", "parent", company));
        // The post is marked as the main job, not a part-time one.
        post.set("ispartjob", false);
        Store.save(user);
        level = Store.add("er_reimburselevel", "number", "General-03");
        // This relation ties the user and company C1 to the level.
        Store.add("er_reimbursesetting_rel", "user", user, "company", company, "reimburselevel", level);
        // The stored city is both the trip destination and the member of trip area YZJ-02.
        city = Store.add("bd_admindivision", "number", "NJ", "name", "南京市");
        DynamicObject area = Store.newObject("er_triparea");
        area.set("number", "YZJ-02");
        area.getDynamicObjectCollection("entryentity").addNew().set("city", city);
        Store.save(area);
        // One accommodation row for standard type 002 in area YZJ-02 at 400, tied to the level.
        DynamicObject standard = levelled("er_tripstand_accmodation");
        DynamicObject row = standard.getDynamicObjectCollection("entryentity").addNew();
        row.set("tripstandardtype", Store.add("er_tripstandardtype", "number", "002"));
        row.set("triparea", area);
        row.set("standardamount", new BigDecimal("400"));
        Store.save(standard);
        // Status C with an audit date. Its allowance row pays 100 for type A, the type set on the
        // request's trip row.
        DynamicObject allowance = Store.add("yrpg_travelallowancebill", "billstatus", "C", "auditdate", day(1));
        DynamicObject type = allowance.getDynamicObjectCollection("yrpg_typeentryentity").addNew();
        type.set("yrpg_allowancetype", "A");
        type.set("yrpg_amount", new BigDecimal("100"));
        Store.save(allowance);
        DynamicObject req = Store.newObject("er_tripreqbill");
        req.set("billno", "CCSQ-1");
        req.set("yrpg_type", Store.add("bos_billtype", "number", "er_tripreqbill_NB"));
        req.set("yrpg_bgtype", Store.add("yrpg_bgtype", "number", "LX001"));
        // The confirmation covers the user from day 1 to day 3, the same span as the trip row.
        DynamicObject confirm = req.getDynamicObjectCollection("yrpg_tripconfirmentry").addNew();
        confirm.set("yrpg_user", user);
        confirm.set("yrpg_startdate", day(1));
        confirm.set("yrpg_enddate", day(3));
        trip(req, BigDecimal.ONE).set("yrpg_allowancetype", "A");
        Store.save(req);
        // The hotel order matches the request by bill number and the traveller by user id. It runs
        // from day 1 to day 3 for one room and costs 300.
        Store.add("er_hotelbill", "oabillnum", "CCSQ-1", "sourcetravelerid", user.getLong("id"), "checkindate", day(1),
                "checkoutdate", day(3), "orderstatus", "7", "ordertype", "O", "totalamount", new BigDecimal("300"), "roomcount",
                BigDecimal.ONE, "hotelname", "如家", "cityname", "南京市", "travelername", "张三", "server", "");
        // A train order for the same request and user. The expected order rows list it but leave
        // its standard and subsidy fields empty.
        Store.add("er_trainbill", "oabillnum", "CCSQ-1", "passeger", user.getLong("id"), "orderstatus", "1", "ordertype", "O",
                "departtime", day(1), "arrivetime", day(1), "passegername", "张三", "totalamount", BigDecimal.TEN);
    }

    /**
     * Midnight of day n in one fixed month in the system time zone, so two calls differ by whole
     * days.
     */
    private static Date day(int n) {
        return Date.from(LocalDate.of(2024, 5, n).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * A standard applies to a level through rows of its reimburselevel multi-select.
     */
    private DynamicObject levelled(String entity) {
        DynamicObject standard = Store.newObject(entity);
        standard.getDynamicObjectCollection("reimburselevel").addNew().set("fbasedataid", level);
        return standard;
    }

    /**
     * Adds a trip row from TZ to the stored city over day 1 to day 3 with the user as its only
     * traveller.
     */
    private DynamicObject trip(DynamicObject bill, BigDecimal amount) {
        DynamicObject trip = bill.getDynamicObjectCollection("tripentry").addNew();
        trip.getDynamicObjectCollection("travelers").addNew().set("fbasedataid", user);
        trip.set("from", Store.add("bd_admindivision", "number", "TZ", "name", "泰州市"));
        trip.set("to", city);
        trip.set("startdate", day(1));
        trip.set("enddate", day(3));
        trip.set("tripamount", amount);
        return trip;
    }

    /**
     * Builds a new bill in status A, linked to CCSQ-1 by its write-off row, with one trip and one
     * zero-amount, zero-tax expense row per item number.
     */
    private DynamicObject reimbursement(BigDecimal tripAmount, String... items) {
        DynamicObject bill = Store.newObject("er_tripreimbursebill");
        bill.set("billstatus", "A");
        bill.getDynamicObjectCollection("writeoffapply").addNew().set("applybillno", "CCSQ-1");
        DynamicObject trip = trip(bill, tripAmount);
        for (String item : items) {
            DynamicObject row = trip.getDynamicObjectCollection("entryentity").addNew();
            row.set("expenseitem", Store.add("er_expenseitemedit", "number", item));
            row.set("taxrate", BigDecimal.ZERO);
            row.set("orientryamount", BigDecimal.ZERO);
        }
        return bill;
    }

    /**
     * Declares the trip amount and the sub-entry amount fields so the view knows them on the trip
     * entry and its nested entry.
     */
    private static FormView open(Class<? extends AbstractFormPlugin> plugin, DynamicObject bill) {
        return Forms.mobileBill("er_tripreimbursebill").entry("tripentry", "tripamount")
                .subEntry("tripentry", "entryentity", "orientryamount", "entryamount", "orientryappamount", "taxrate", "taxamount", "price")
                .plugin(plugin).open(bill);
    }

    /**
     * Formats each travel order row as the chosen fields joined by colons. Decimals are rounded
     * half up to two places and stripped of trailing zeros, so 200.00 prints as 200; nulls print
     * as empty.
     */
    private static List<String> orders(DynamicObject bill, String... fields) {
        return bill.getDynamicObjectCollection("yrpg_travelorderentry").stream().map(r -> Arrays.stream(fields)
                .map(f -> r.get(f) instanceof BigDecimal ? r.getBigDecimal(f).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
                        : r.get(f) == null ? "" : r.getString(f))
                .collect(Collectors.joining(":"))).collect(Collectors.toList());
    }

    /**
     * Original amount of the given expense row in the first trip.
     */
    private static BigDecimal amount(DynamicObject bill, int row) {
        return bill.getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("entryentity").get(row)
                .getBigDecimal("orientryamount");
    }

    @Test
    void openingANewBillWritesTheHotelSavingBonusAndTheAllowanceAndListsTheOrders() {
        // A fresh bill whose two item rows start at zero, so any amounts seen afterwards were
        // written by the plugin.
        DynamicObject bill = reimbursement(BigDecimal.ZERO, "999", "998");
        open(AfterOpenTripReimburseBillMobFormPlugin.class, bill);
        // Row 0 gets 80 and row 1 gets 300, and the bill's expense amount 380 is their sum. The
        // data sets the type A allowance to 100 over a trip from day 1 to day 3.
        assertEquals(0, new BigDecimal("80").compareTo(amount(bill, 0)));
        assertEquals(0, new BigDecimal("300").compareTo(amount(bill, 1)));
        assertEquals(0, new BigDecimal("380").compareTo(bill.getBigDecimal("expenseamount")));
        // The hotel row expects travel standard 100, 2 days, travel subsidy 200, stay standard 400
        // and stay subsidy 80; the train row leaves those fields empty.
        assertEquals(Arrays.asList("国内酒店:已离店:100:2:200:400:80", "国内火车:已出票:::::"), orders(bill, "yrpg_biztype",
                "yrpg_orderstatus", "yrpg_travelstandard", "yrpg_traveldays", "yrpg_travelsubsidy", "yrpg_staystandard", "yrpg_staysubsidy"));
        // The flag is set by the open. The next test shows that a bill with this flag already set
        // gets no order rows.
        assertTrue(bill.getBoolean("yrpg_issetreward"));
    }

    @Test
    void bonusAndAllowanceAreZeroForTopLevelAndNeedTheRequestAndAllowanceBill() {
        // With the level renumbered General-05, the plugin writes nothing: the expense amount
        // stays zero and both item rows are removed.
        level.set("number", "General-05");
        Store.save(level);
        DynamicObject bill = reimbursement(BigDecimal.ZERO, "999", "998");
        open(AfterOpenTripReimburseBillMobFormPlugin.class, bill);
        assertEquals(0, BigDecimal.ZERO.compareTo(bill.getBigDecimal("expenseamount")));
        assertTrue(bill.getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("entryentity").isEmpty());
        // With yrpg_issetreward already true, no order rows are added.
        DynamicObject saved = reimbursement(BigDecimal.ZERO, "999");
        saved.set("yrpg_issetreward", true);
        open(AfterOpenTripReimburseBillMobFormPlugin.class, saved);
        assertTrue(saved.getDynamicObjectCollection("yrpg_travelorderentry").isEmpty());
        // Without a write-off row there is no upstream request, and opening throws.
        DynamicObject orphan = reimbursement(BigDecimal.ZERO);
        orphan.getDynamicObjectCollection("writeoffapply").clear();
        assertEquals("上游出差申请单为空", assertThrows(KDBizException.class,
                () -> open(AfterOpenTripReimburseBillMobFormPlugin.class, orphan)).getMessage());
        // Once the allowance bill is deleted, opening a linked bill throws a different message.
        Store.delete("yrpg_travelallowancebill", Store.stored("yrpg_travelallowancebill").get(0).getPkValue());
        assertEquals("请先维护差旅补助维护单", assertThrows(KDBizException.class,
                () -> open(AfterOpenTripReimburseBillMobFormPlugin.class, reimbursement(BigDecimal.ZERO, "999"))).getMessage());
    }

    @Test
    void olderVariantListsTheOrdersWithTheFullStaySubsidyOnlyForLx001Requests() {
        DynamicObject bill = reimbursement(BigDecimal.ZERO, "999");
        open(AfterOpenTripReimburseMobBillPlugin.class, bill);
        // The older plugin adds the end place and shows a stay subsidy of 200 where the newer one
        // shows 80. It also empties the item rows.
        assertEquals(Arrays.asList("国内酒店:南京市:100:200:400:200", "国内火车:::::"), orders(bill, "yrpg_biztype", "yrpg_endplace",
                "yrpg_travelstandard", "yrpg_travelsubsidy", "yrpg_staystandard", "yrpg_staysubsidy"));
        assertTrue(bill.getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("entryentity").isEmpty());
        DynamicObject req = Store.stored("er_tripreqbill").get(0);
        // Re-saving the request with LX002 makes this plugin leave the bill alone: no order rows,
        // and the one item row is kept.
        req.set("yrpg_bgtype", Store.add("yrpg_bgtype", "number", "LX002"));
        Store.save(req);
        DynamicObject other = reimbursement(BigDecimal.ZERO, "999");
        open(AfterOpenTripReimburseMobBillPlugin.class, other);
        assertEquals(Collections.emptyList(), orders(other));
        assertEquals(1, other.getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("entryentity").size());
    }

    /**
     * Stores an enabled vehicle standard for the level. seats holds the allowed seat names, comma
     * separated as in the later test.
     */
    private void vehicle(String type, String seats) {
        DynamicObject standard = levelled("er_tripstandard_vehicle");
        standard.set("standardtype", type);
        standard.set("enable", "1");
        standard.set("cabinstr", seats);
        Store.save(standard);
    }

    /**
     * Trip amount one and items 002 and 006. Row 1 gets a seat grade named by seat, and row 0
     * takes the given amount as its original amount.
     */
    private DynamicObject submitBill(String seat, String hotelAmount) {
        DynamicObject bill = reimbursement(BigDecimal.ONE, "002", "006");
        DynamicObject trip = bill.getDynamicObjectCollection("tripentry").get(0);
        trip.getDynamicObjectCollection("entryentity").get(1).getDynamicObjectCollection("mulseatgrade").addNew()
                .set("fbasedataid", Store.add("er_seatgrade", "name", seat));
        trip.getDynamicObjectCollection("entryentity").get(0).set("orientryamount", new BigDecimal(hotelAmount));
        return bill;
    }

    @Test
    void submitOverStandardAsksAndSubmitsMarkedOverOnYes() {
        vehicle("train", "二等座");
        vehicle("air", "经济舱");
        FormView view = open(TripReimburseBillSubmitMobFormPlugin.class, submitBill("一等座", "1000"));
        // The seat is outside the train standard and 1000 exceeds the lodging total, so submit
        // stops. One message carries both lines, quoting 800.00 against 1000.00.
        assertFalse(view.operate("submit").isSuccess());
        assertEquals(Arrays.asList("行程卡片1存在火车座位超出等级标准的差旅项目\n住宿费总额度为800.00,小于总报销费用1000.00\n"), view.messages());
        // Nothing has been saved before the user answers.
        assertTrue(Store.stored("er_tripreimbursebill").isEmpty());
        // A Yes on the yrpgconfirmOver box submits the bill: status becomes B, yrpg_isover is
        // true, and the cache key is removed.
        view.confirm("yrpgconfirmOver", MessageBoxResult.Yes);
        DynamicObject saved = Store.stored("er_tripreimbursebill").get(0);
        assertEquals(Arrays.asList("B", true), Arrays.asList(saved.getString("billstatus"), saved.getBoolean("yrpg_isover")));
        assertEquals(null, view.getPageCache().get("yrpgconfirmOver"));
    }

    @Test
    void submitWithinStandardGoesThroughAndMissingStandardsStopIt() {
        // Both seat names are now allowed and 800 does not exceed the 800.00 total, but with no
        // air standard the submit throws.
        vehicle("train", "二等座,一等座");
        FormView view = open(TripReimburseBillSubmitMobFormPlugin.class, submitBill("一等座", "800"));
        assertEquals("人员级别对应交通工具标准(飞机)未维护!", assertThrows(KDBizException.class, () -> view.operate("submit")).getMessage());
        vehicle("air", "经济舱");
        // With both vehicle standards present, the same submit succeeds and shows no message.
        assertTrue(view.operate("submit").isSuccess());
        assertTrue(view.messages().isEmpty());
        DynamicObject noItem = submitBill("一等座", "800");
        // A row with no expense item makes submit throw.
        noItem.getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("entryentity").get(0).set("expenseitem", null);
        assertEquals("存在费用项目为空的报销分录，请检查后再提交", assertThrows(KDBizException.class,
                () -> open(TripReimburseBillSubmitMobFormPlugin.class, noItem).operate("submit")).getMessage());
        // Deleting the accommodation standard makes submit throw for the first trip card.
        Store.delete("er_tripstand_accmodation", Store.stored("er_tripstand_accmodation").get(0).getPkValue());
        assertEquals("行程卡片1存在住宿补助标准未维护的差旅项目", assertThrows(KDBizException.class,
                () -> open(TripReimburseBillSubmitMobFormPlugin.class, submitBill("一等座", "800")).operate("submit")).getMessage());
    }

    @Test
    void aRequestWithoutConfirmationsOpensWithTheWholeTripsAllowance() {
        // With no confirmation rows, the allowance row still comes out at 300, as in the case with
        // the day 1 to day 3 confirmation.
        DynamicObject req = Store.stored("er_tripreqbill").get(0);
        req.getDynamicObjectCollection("yrpg_tripconfirmentry").clear();
        Store.save(req);
        DynamicObject bill = reimbursement(BigDecimal.ZERO, "999", "998");
        open(AfterOpenTripReimburseBillMobFormPlugin.class, bill);
        assertEquals(0, new BigDecimal("300").compareTo(amount(bill, 1)));
    }
}
