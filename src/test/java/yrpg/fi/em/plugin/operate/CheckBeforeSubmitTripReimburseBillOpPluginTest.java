/*
 * Tests the trip-reimbursement checks on lodging and transport spending against the traveller's
 * reimbursement level. The setup ties the traveller to level L1 through a department under the
 * company. It also stores train and air seat standards for that level, and a lodging rate of 200
 * for an area that contains the destination city. The upstream trip request confirms days 1 to 4
 * of the month that d builds. reimbursement builds a bill with one hotel row and one flight row
 * for that trip. submit runs a single plugin and returns the bill as reloaded from Store.
 */
package yrpg.fi.em.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static standin.Store.row;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.exception.KDBizException;
import standin.Host;
import standin.Operations;
import standin.Store;

class CheckBeforeSubmitTripReimburseBillOpPluginTest {

    private DynamicObject zhang;
    private DynamicObject level;
    private DynamicObject nanjing;
    private DynamicObject beijing;

    @BeforeEach
    void reset() {
        Host.reset();
        DynamicObject company = Store.add("bos_org", "number", "YZJ01", "iscompany", true);
        zhang = Store.add("bos_user", "number", "U001", "name", "张三");
        // The user's only department is a full-time one under the company, which is how the level
        // setting for that company is reached.
        row(zhang, "entryentity", "dpt", Store.add("bos_adminorg", "number", "D01", "parent", company), "ispartjob", false);
        Store.save(zhang);
        level = Store.add("er_reimburselevel", "number", "L1");
        Store.add("er_reimbursesetting_rel", "user", zhang, "company", company, "reimburselevel", level);
        // The train standard is stored first. The older-check test deletes the first stored
        // vehicle standard, so this order decides which standard goes missing.
        standard("er_tripstandard_vehicle", "standardtype", "train", "enable", "1", "cabinstr", "二等座,一等座");
        standard("er_tripstandard_vehicle", "standardtype", "air", "enable", "1", "cabinstr", "经济舱");
        nanjing = Store.add("bd_admindivision", "number", "NJ", "name", "南京");
        beijing = Store.add("bd_admindivision", "number", "BJ", "name", "北京");
        DynamicObject area = Store.add("er_triparea", "number", "A1");
        row(area, "entryentity", "city", beijing);
        Store.save(area);
        DynamicObject lodging = standard("er_tripstand_accmodation");
        // Type number 002 matches the hotel row's expense item number. Area A1 contains the
        // destination city, so the rate is 200 per night.
        row(lodging, "entryentity", "tripstandardtype", Store.add("er_tripstandardtype", "number", "002"),
                "triparea", area, "standardamount", new BigDecimal("200"));
        Store.save(lodging);
        DynamicObject req = Store.add("er_tripreqbill", "billno", "TR001", "yrpg_type", Store.add("bos_billtype", "number", "T1"));
        // The confirmed stay runs from day 1 to day 4, which is 3 nights. At 200 per night, this
        // gives the 600 allowance in the messages.
        row(req, "yrpg_tripconfirmentry", "yrpg_user", zhang, "yrpg_startdate", d(1), "yrpg_enddate", d(4));
        Store.save(req);
    }

    /**
     * Builds a fixed day of one fixed month, so the night count does not depend on when the test
     * runs.
     */
    private static Date d(int day) {
        return Date.from(LocalDate.of(2024, 5, day).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Stores a standard and gives it a reimbursement-level row for L1, so only that level's
     * standards apply.
     */
    private DynamicObject standard(String entity, Object... kv) {
        DynamicObject s = Store.add(entity, kv);
        row(s, "reimburselevel", "fbasedataid", level);
        return Store.save(s);
    }

    private DynamicObject reimbursement(String hotel, String seat) {
        DynamicObject bill = Store.add("er_tripreimbursebill");
        // Links the bill to request TR001 by bill number, which is how the checks are expected to
        // find the upstream request.
        row(bill, "writeoffapply", "applybillno", "TR001");
        DynamicObject trip = row(bill, "tripentry", "from", nanjing, "to", beijing, "startdate", d(1), "enddate", d(4));
        row(trip, "travelers", "fbasedataid", zhang);
        // The hotel row carries the amount that is compared with the lodging allowance. The flight
        // row carries only a seat grade, which is compared with the air standard.
        row(trip, "entryentity", "expenseitem", Store.add("er_expenseitemedit", "number", "002"), "orientryamount", new BigDecimal(hotel));
        DynamicObject flight = row(trip, "entryentity", "expenseitem", Store.add("er_expenseitemedit", "number", "001"), "settlementtype", "1");
        row(flight, "mulseatgrade", "fbasedataid", Store.add("er_seatgrade", "name", seat));
        return Store.save(bill);
    }

    /**
     * Clears registrations so that only the given plugin runs, then reloads the bill so that flags
     * written by the plugin are read as stored.
     */
    private static DynamicObject submit(Class<? extends AbstractOperationServicePlugIn> plugin, DynamicObject bill) {
        Operations.clear();
        Operations.register("er_tripreimbursebill", "submit", plugin);
        Operations.execute("submit", "er_tripreimbursebill", new DynamicObject[]{bill}, null);
        return Store.load("er_tripreimbursebill", bill.getPkValue());
    }

    private static String refused(Class<? extends AbstractOperationServicePlugIn> plugin, DynamicObject bill) {
        return assertThrows(KDBizException.class, () -> submit(plugin, bill)).getMessage();
    }

    @Test
    void hotelSpendAboveTheLodgingAllowanceBlocksSubmit() {
        Class<CheckTripReimCostBillOpPlugin> p = CheckTripReimCostBillOpPlugin.class;
        // 600.01 is above the 600 allowance, so submit is blocked. 600 passes without a flag, and
        // 600 with a seat outside the air standard passes but sets yrpg_isover.
        assertEquals("差旅报销单住宿费总额度为600.00,小于总报销费用600.01,无法提交", refused(p, reimbursement("600.01", "经济舱")));
        assertEquals(false, submit(p, reimbursement("600", "经济舱")).getBoolean("yrpg_isover"));
        assertEquals(true, submit(p, reimbursement("600", "头等舱")).getBoolean("yrpg_isover"));
        // A bill with no request link is refused before any amounts are compared.
        assertEquals("上游出差申请单为空", refused(p, Store.add("er_tripreimbursebill")));
    }

    @Test
    void ownHotelNightsCountAtTheHigherOwnHotelRate() {
        // Registers an own hotel in the destination city at 300, matched by the invoicing
        // company's name.
        Store.add("yrpg_selfhotel", "yrpg_invoicing", "北京自有酒店有限公司", "yrpg_cityname", "北京", "yrpg_amount", new BigDecimal("300"));
        DynamicObject bill = reimbursement("700", "经济舱");
        row(bill, "invoiceentry", "invoiceno", "F001", "makeoutcompname", "北京自有酒店有限公司");
        DynamicObject hotel = bill.getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("entryentity").get(0);
        hotel.set("invoiceno_entry", "F001");
        hotel.set("caldaycount", BigDecimal.ONE);
        // One of the 3 nights is at the own hotel, through invoice F001 and a day count of 1. That
        // gives 2 × 200 + 300 = 700, so 700 passes and 701 is refused.
        assertEquals(false, submit(CheckTripReimCostBillOpPlugin.class, Store.save(bill)).getBoolean("yrpg_isover"));
        hotel.set("orientryamount", new BigDecimal("701"));
        assertEquals("差旅报销单住宿费总额度为700.00,小于总报销费用701.00,无法提交", refused(CheckTripReimCostBillOpPlugin.class, bill));
    }

    @Test
    void olderCheckFlagsOverStandardBillsInsteadOfBlocking() {
        Class<CheckBeforeSubmitTripReimburseBillOpPlugin> p = CheckBeforeSubmitTripReimburseBillOpPlugin.class;
        // The older plugin does not block 650 over the 600 standard. It sets yrpg_isover and
        // stores 600 as yrpg_amountbz.
        DynamicObject over = submit(p, reimbursement("650", "经济舱"));
        assertEquals(true, over.getBoolean("yrpg_isover"));
        assertEquals(0, new BigDecimal("600").compareTo(over.getBigDecimal("yrpg_amountbz")));
        assertEquals(false, submit(p, reimbursement("600", "经济舱")).getBoolean("yrpg_isover"));
        // A seat outside the air standard also sets yrpg_isover under the older plugin.
        assertEquals(true, submit(p, reimbursement("600", "公务舱")).getBoolean("yrpg_isover"));
        // With the train standard gone, the older plugin refuses the bill and names the missing
        // vehicle type.
        Store.delete("er_tripstandard_vehicle", Store.stored("er_tripstandard_vehicle").get(0).getPkValue());
        assertEquals("人员级别对应交通工具标准(火车)未维护!", refused(p, reimbursement("600", "经济舱")));
    }

    @Test
    void ownHotelNightsOfOneBillDoNotRaiseTheAllowanceOfTheNextBillInTheSameSubmit() {
        Store.add("yrpg_selfhotel", "yrpg_invoicing", "北京自有酒店有限公司", "yrpg_cityname", "北京", "yrpg_amount", new BigDecimal("300"));
        // Both bills earn the same 700 allowance. If the own-hotel night of the first bill also
        // counted for the second, the second bill's allowance would rise above 700, and its 701
        // would not be refused.
        DynamicObject[] bills = {reimbursement("700", "经济舱"), reimbursement("701", "经济舱")};
        for (DynamicObject bill : bills) {
            row(bill, "invoiceentry", "invoiceno", "F001", "makeoutcompname", "北京自有酒店有限公司");
            DynamicObject hotel = bill.getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("entryentity").get(0);
            hotel.set("invoiceno_entry", "F001");
            hotel.set("caldaycount", BigDecimal.ONE);
            Store.save(bill);
        }
        Operations.register("er_tripreimbursebill", "submit", CheckTripReimCostBillOpPlugin.class);
        assertEquals("差旅报销单住宿费总额度为700.00,小于总报销费用701.00,无法提交", assertThrows(KDBizException.class,
                () -> Operations.execute("submit", "er_tripreimbursebill", bills, null)).getMessage());
    }
}
