/*
 * Saves a mobile trip-request bill with a single trip row through its save button and checks which
 * message, if any, CheckBeforeCityTripConfirmMobBillPlugin raises. Setup stores two cities, budget
 * type LX001 and two Taizhou allowance bills. Only the bill audited later lists 高港区. save returns
 * null when the click passes and the exception text when it throws, so each assertion reads as one
 * case.
 */
package yrpg.fi.em.plugin.form.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import standin.FormView;
import standin.Forms;
import standin.Host;
import standin.Store;

class CheckBeforeCityTripConfirmMobBillPluginTest {

    private DynamicObject taizhou;
    private DynamicObject nanjing;
    private DynamicObject lx001;

    @BeforeEach
    void reset() {
        Host.reset();
        taizhou = Store.add("bd_admindivision", "number", "TZ", "name", "泰州市");
        nanjing = Store.add("bd_admindivision", "number", "NJ", "name", "南京市");
        lx001 = Store.add("yrpg_bgtype", "number", "LX001");
        // The two bills differ only in audit date and location. A test can therefore tell whether
        // the check looks at every bill or only the latest one.
        allowanceBill(new Date(1000L), "城区");
        allowanceBill(new Date(2000L), "高港区");
    }

    private void allowanceBill(Date audited, String location) {
        DynamicObject bill = Store.newObject("yrpg_travelallowancebill");
        bill.set("auditdate", audited);
        DynamicObject row = bill.getDynamicObjectCollection("yrpg_cityentryentity").addNew();
        row.set("yrpg_city", taizhou);
        row.set("yrpg_travellocation", location);
        Store.save(bill);
    }

    /**
     * Each argument maps onto one trip-row field, and null leaves that field unset. This lets
     * every case isolate the one rule it breaks.
     */
    private String save(DynamicObject from, DynamicObject to, String type, String location, DynamicObject bgtype) {
        DynamicObject bill = Store.newObject("er_tripreqbill");
        DynamicObject row = bill.getDynamicObjectCollection("tripentry").addNew();
        row.set("from", from);
        row.set("to", to);
        row.set("yrpg_allowancetype", type);
        row.set("yrpg_travellocation", location);
        row.set("yrpg_bgtype1", bgtype);
        FormView view = Forms.mobileBill("er_tripreqbill").plugin(CheckBeforeCityTripConfirmMobBillPlugin.class).open(bill);
        try {
            view.click("btn_save");
            return null;
        } catch (KDBizException e) {
            return e.getMessage();
        }
    }

    @Test
    void cityTripLocationMustBeOneOfTheLatestAllowanceBills() {
        // 城区 appears only on the earlier-audited bill, so it is rejected, while 高港区 from the later
        // bill passes.
        assertEquals("市内交通地域填写错误，请检查后确认", save(taizhou, taizhou, "D", "城区", lx001));
        assertNull(save(taizhou, taizhou, "D", "高港区", lx001));
        // An empty location fails under LX001 but passes under a freshly added LX002, so the
        // location check depends on the budget type.
        assertEquals("市内交通地域未填写", save(taizhou, taizhou, "D", "", lx001));
        assertNull(save(taizhou, taizhou, "D", "", Store.add("yrpg_bgtype", "number", "LX002")));
        // A missing budget type is reported even though the location is valid.
        assertEquals("请先选择预算类型！", save(taizhou, taizhou, "D", "高港区", null));
        // Type D also requires departure and destination to be the same city.
        assertEquals("市内出差出发地与目的地须为同一个城市，请检查后确认", save(nanjing, taizhou, "D", "高港区", lx001));
    }

    @Test
    void placesAndAllowanceTypeMustBeFilledAndFitTheType() {
        // A missing departure is reported before anything about the allowance type A.
        assertEquals("请先选择出发地与目的地！", save(null, taizhou, "A", null, lx001));
        assertEquals("请选择补助类型！", save(nanjing, taizhou, null, null, lx001));
        // Type B needs Taizhou as destination, type C forbids it, and type A needs two different
        // cities. The null asserts are the passing counterpart of each rule.
        assertEquals("常驻地出差（泰州内）目的地须为泰州市，请检查后确认", save(taizhou, nanjing, "B", null, lx001));
        assertNull(save(nanjing, taizhou, "B", null, lx001));
        assertEquals("常驻地出差（泰州外）目的地不可为泰州市，请检查后确认", save(nanjing, taizhou, "C", null, lx001));
        assertEquals("跨市出差出发地与目的地须为不同城市，请检查后确认", save(nanjing, nanjing, "A", null, lx001));
        assertNull(save(taizhou, nanjing, "A", null, lx001));
    }
}
