/*
 * Tests the trip request form plugins that rebuild the trip-confirmation rows, block deleting
 * confirmed rows and check a trip line's cities against its allowance type. Each test starts from
 * Host.reset() and users saved in Store. It builds a bill with Store.row, opens it through Forms
 * with a single plugin and drives it with operate, click or selectRow before reading the model
 * back. One shared assertion helper checks three entry points against the same bill.
 */
package yrpg.fi.em.plugin.form;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static standin.Store.row;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import standin.FormView;
import standin.Forms;
import standin.Host;
import standin.Store;

class AfterGetTripMessageFormPluginTest {

    /**
     * Users U1 to U3 are re-added after every reset, so tripRequest and the assertions always
     * refer to the current test's objects.
     */
    private DynamicObject u1;
    private DynamicObject u2;
    private DynamicObject u3;

    @BeforeEach
    void reset() {
        Host.reset();
        u1 = Store.add("bos_user", "number", "U1");
        u2 = Store.add("bos_user", "number", "U2");
        u3 = Store.add("bos_user", "number", "U3");
    }

    /**
     * Parses a yyyy-MM-dd day to midnight in the default time zone. The checked parse error is
     * rethrown unchecked so lambdas and helpers can call it.
     */
    private static Date date(String day) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(day);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Builds an unsaved bill with the given status. It has two trip rows covering 2024-01-01 to
     * 2024-01-05, with U1 and U2 as travellers on the first row only. It also has confirm rows for
     * U1 (confirmed, start 2024-01-02) and U3 (not confirmed).
     */
    private DynamicObject tripRequest(String status) {
        DynamicObject bill = Store.newObject("er_tripreqbill");
        bill.set("billstatus", status);
        bill.set("istravelers", true);
        DynamicObject trip = row(bill, "tripentry", "startdate", date("2024-01-01"), "enddate", date("2024-01-03"));
        row(trip, "travelers", "fbasedataid", u1);
        row(trip, "travelers", "fbasedataid", u2);
        row(bill, "tripentry", "startdate", date("2024-01-04"), "enddate", date("2024-01-05"));
        row(bill, "yrpg_tripconfirmentry", "yrpg_user", u1, "yrpg_isconfirm", true, "yrpg_startdate", date("2024-01-02"));
        row(bill, "yrpg_tripconfirmentry", "yrpg_user", u3, "yrpg_isconfirm", false);
        return bill;
    }

    /**
     * Expected rebuild: U1's confirmed row is kept with its own start of 2024-01-02 and U3's
     * unconfirmed row is dropped. U2 is added spanning 2024-01-01, the first trip start, to
     * 2024-01-05, which is the end of the second trip row even though that row lists no
     * travellers.
     */
    private void confirmRowsKeepTheConfirmedAndAddTheOtherTravellers(Function<DynamicObject, FormView> run) {
        FormView view = run.apply(tripRequest("E"));
        List<DynamicObject> rows = view.getModel().getEntryEntity("yrpg_tripconfirmentry");
        assertEquals(asList("U1", "U2"), rows.stream().map(r -> r.getDynamicObject("yrpg_user").getString("number"))
                .collect(Collectors.toList()));
        assertEquals(date("2024-01-02"), rows.get(0).getDate("yrpg_startdate"));
        assertEquals(date("2024-01-01"), rows.get(1).getDate("yrpg_startdate"));
        assertEquals(date("2024-01-05"), rows.get(1).getDate("yrpg_enddate"));
    }

    @Test
    void getTripMessageRebuildsTheConfirmRows() {
        confirmRowsKeepTheConfirmedAndAddTheOtherTravellers(bill -> {
            FormView view = Forms.form("er_tripreqbill").plugin(AfterGetTripMessageFormPlugin.class).open(bill);
            view.operate("gettripmessage");
            return view;
        });
    }

    @Test
    void mobileGetTripMessageRebuildsTheConfirmRows() {
        confirmRowsKeepTheConfirmedAndAddTheOtherTravellers(bill -> {
            FormView view = Forms.form("er_tripreqbill").plugin(AfterGetTripMessageMobFormPlugin.class).open(bill);
            view.operate("gettripmessage");
            return view;
        });
    }

    @Test
    void openingAnApprovingTripRequestRebuildsTheConfirmRows() {
        // Just opening a bill whose status is E, with no operation, is expected to give the same
        // rows.
        confirmRowsKeepTheConfirmedAndAddTheOtherTravellers(
            bill -> Forms.bill("er_tripreqbill").plugin(AfterOpenTripreqBillPlugin.class).open(bill));
    }

    @Test
    void withoutTravellersTheApplierIsConfirmedUntilTodayAtTheLatest() throws Exception {
        // No istravelers flag and no traveller rows, so the applier U3 is the one expected on the
        // confirm row.
        DynamicObject bill = Store.newObject("er_tripreqbill");
        bill.set("applier", u3);
        row(bill, "tripentry", "startdate", date("2024-01-01"), "enddate", date("2999-01-01"));
        FormView view = Forms.form("er_tripreqbill").plugin(AfterGetTripMessageFormPlugin.class).open(bill);
        view.operate("gettripmessage");
        DynamicObject row = view.getModel().getEntryRowEntity("yrpg_tripconfirmentry", 0);
        assertEquals(u3.getPkValue(), row.getDynamicObject("yrpg_user").getPkValue());
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        // The trip ends in 2999, yet the expected end is today at midnight. Formatting now and
        // parsing it back drops the time of day, so the end is capped at today.
        assertEquals(day.parse(day.format(new Date())), row.getDate("yrpg_enddate"));
    }

    @Test
    void openingLeavesOtherStatusesAloneAndHidesReimburseButtonsForWholeTrips() {
        // With status C the two original confirm rows (U1 and U3) are expected to stay as they
        // are.
        DynamicObject bill = tripRequest("C");
        bill.set("yrpg_tripall", true);
        FormView view = Forms.bill("er_tripreqbill").plugin(AfterOpenTripreqBillPlugin.class).open(bill);
        assertEquals(2, view.getModel().getEntryRowCount("yrpg_tripconfirmentry"));
        // With yrpg_tripall set, every one of the four reimburse-related controls must be hidden.
        // The key doubles as the assertion message so a failure names the control.
        for (String key : new String[]{"yrpg_toreimburse", "yrpg_mbaritemap", "yrpg_mbaritemap1", "yrpg_mbaritemap2"}) {
            assertFalse(view.isVisible(key), key);
        }
    }

    @Test
    void aConfirmedRowCannotBeDeleted() {
        FormView view = Forms.form("er_tripreqbill").plugin(CheckBeforeDeleteTripConfirmFormPlugin.class)
                .open(tripRequest("E"));
        // Row 0 is U1's confirmed row, so the delete operation throws. Row 1 is U3's unconfirmed
        // row and deletes without error.
        view.selectRow("yrpg_tripconfirmentry", 0);
        assertEquals("该行已确认无法删除", assertThrows(KDBizException.class,
                () -> view.operate("deletxcqreentry")).getMessage());
        view.selectRow("yrpg_tripconfirmentry", 1);
        assertDoesNotThrow(() -> view.operate("deletxcqreentry"));
    }

    @Test
    void tripLineCitiesMustSuitTheAllowanceType() {
        DynamicObject tz = Store.add("bd_admindivision", "number", "321200", "name", "泰州市");
        DynamicObject nj = Store.add("bd_admindivision", "number", "320100", "name", "南京市");
        // Two allowance bills map tz to different locations. The one with the later auditdate
        // gives L2, so only L2 passes for type D.
        DynamicObject older = Store.newObject("yrpg_travelallowancebill");
        older.set("auditdate", date("2023-01-01"));
        row(older, "yrpg_cityentryentity", "yrpg_city", tz, "yrpg_travellocation", "L1");
        Store.save(older);
        DynamicObject latest = Store.newObject("yrpg_travelallowancebill");
        latest.set("auditdate", date("2024-01-01"));
        row(latest, "yrpg_cityentryentity", "yrpg_city", tz, "yrpg_travellocation", "L2");
        Store.save(latest);
        // Each case holds allowance type, from, to, location and the expected message, where null
        // means btnok passes. D needs from equal to to plus the latest location, B needs tz as
        // destination, C forbids tz as destination, and A needs two different cities.
        Object[][] cases = {
            {"D", tz, tz, "L2", null},
            {"D", tz, tz, "L1", "市内交通地域填写错误，请检查后确认"},
            {"D", nj, tz, "L2", "市内出差出发地与目的地须为同一个城市，请检查后确认"},
            {"B", nj, tz, "", null},
            {"B", tz, nj, "", "常驻地出差（泰州内）目的地须为泰州市，请检查后确认"},
            {"C", tz, nj, "", null},
            {"C", nj, tz, "", "常驻地出差（泰州外）目的地不可为泰州市，请检查后确认"},
            {"A", tz, nj, "", null},
            {"A", nj, nj, "", "跨市出差出发地与目的地须为不同城市，请检查后确认"}};
        for (Object[] c : cases) {
            DynamicObject line = Store.newObject("er_tripline");
            line.set("yrpg_allowancetype", c[0]);
            line.set("from", c[1]);
            line.set("to", c[2]);
            line.set("yrpg_travellocation", c[3]);
            FormView view = Forms.form("er_tripline").plugin(CheckBeforeCityTripConfirmFormPlugin.class).open(line);
            if (c[4] == null) {
                assertDoesNotThrow(() -> view.click("btnok"));
            } else {
                assertEquals(c[4], assertThrows(KDBizException.class, () -> view.click("btnok")).getMessage());
            }
        }
    }
}
