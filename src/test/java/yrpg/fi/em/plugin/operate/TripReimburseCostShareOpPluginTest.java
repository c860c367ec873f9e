package yrpg.fi.em.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.Store.row;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.exception.KDBizException;
import standin.Host;
import standin.Operations;
import standin.Store;

class TripReimburseCostShareOpPluginTest {

    private DynamicObject user;
    private DynamicObject center;

    @BeforeEach
    void reset() {
        Host.reset();
        // The user's name and id card number are what the invoice-passenger checks compare
        // against.
        user = Store.add("bos_user", "number", "U01", "name", "张三", "idcard", "310101199001011123");
        center = Store.add("bos_costcenter", "number", "CC01", "name", "成本中心A");
    }

    /**
     * Saves the bill first, so it has a primary key and can be reloaded. It then registers only
     * this plugin for `submit`, because registrations are cleared, and submits the stored copy.
     */
    private static OperationResult run(String entity, Class<? extends AbstractOperationServicePlugIn> plugin, DynamicObject bill) {
        Store.save(bill);
        Operations.clear();
        Operations.register(entity, "submit", plugin);
        return Operations.execute("submit", entity, new DynamicObject[]{Store.load(entity, bill.getPkValue())}, null);
    }

    /**
     * Flattens every validation error into its message text, preserving order, so whole lists can
     * be compared.
     */
    private static List<String> errors(OperationResult result) {
        return result.getValidateResult().getAllErrorInfo().stream().map(i -> i.getMessage()).collect(Collectors.toList());
    }

    /**
     * Builds a reimbursement sourced from a saved requisition whose one share row holds
     * `reqAmount`. Trip rows are 100 with order `T1` and 50 with no order. The share row holds
     * `shareTrain` as train amount plus 50 as non-monthly amount. `history` sets
     * `yrpg_isnohistory` to its negation.
     */
    private DynamicObject reimbursement(int reqAmount, int shareTrain, boolean history) {
        DynamicObject req = Store.newObject("er_tripreqbill");
        DynamicObject reqShare = row(req, "yrpg_shareinfoentry", "yrpg_tripuser", user, "yrpg_costcenter", center, "yrpg_amount", reqAmount);
        Store.save(req);
        DynamicObject bill = Store.newObject("er_tripreimbursebill");
        bill.set("yrpg_isnohistory", !history);
        bill.set("sourcebillid", req.getPkValue().toString());
        DynamicObject trip = row(bill, "tripentry");
        row(trip, "entryentity", "ordernum", "T1", "orientryappamount", 100, "expenseitem", Store.add("er_expenseitemedit", "longnumber", "006"));
        row(trip, "entryentity", "ordernum", "", "orientryappamount", 50);
        // The share row points back to the requisition share row by its key, stored as a string.
        row(bill, "yrpg_shareinfoentry", "yrpg_entryid", reqShare.getPkValue().toString(), "yrpg_trainamount", shareTrain, "yrpg_nomonthamount", 50);
        return bill;
    }

    @Test
    void tripReimbursementSharesWithinTheRequestAndMatchingTheExpensesPass() {
        // The share total of 100 + 50 = 150 stays within the requested 150. The train share of 100
        // equals the trip row with an order number, so no errors occur.
        OperationResult result = run("er_tripreimbursebill", TripReimburseCostShareOpPlugin.class, reimbursement(150, 100, false));
        assertEquals(Collections.emptyList(), errors(result));
        // A passing submit leaves the stored bill with status `B`.
        assertEquals("B", Store.stored("er_tripreimbursebill").get(0).getString("billstatus"));
    }

    @Test
    void tripReimbursementSharesBeyondTheRequestOrUnlikeTheExpensesAreRefused() {
        // A share total of 120 + 50 = 170 exceeds the requested 100, and a train share of 120
        // differs from the trip row amount of 100.
        DynamicObject bill = reimbursement(100, 120, false);
        DynamicObject hotelBill = Store.add("er_hotelbill", "parentordernum", "P1");
        // Two hotel share rows for parent order `P1`: the room total of 300 on one row does not
        // equal the 200 actually shared. The hotel monthly total of 200 also differs from the
        // bill's 0.
        row(bill, "yrpg_shareinfoentry", "yrpg_ishotelshare", true, "yrpg_hotelbill", hotelBill, "yrpg_holtelamount", 300, "yrpg_hotelamount", 0);
        row(bill, "yrpg_shareinfoentry", "yrpg_ishotelshare", true, "yrpg_hotelbill", hotelBill, "yrpg_holtelamount", 0, "yrpg_hotelamount", 200);
        assertEquals(Arrays.asList("申请人(张三)，成本中心(成本中心A)分摊明细总金额(170.0)大于上游申请单对应申请金额(100.0)！",
                "分摊明细第(2,3)行,父订单号(P1),房价总金额(300)不等于该父订单下的分摊总金额(200)！",
                "分摊明细火车票月结总金额(120.0)不等于单据火车月结金额(100.0)！",
                "分摊明细酒店月结总金额(200.0)不等于单据酒店月结金额(0.0)！"),
                errors(run("er_tripreimbursebill", TripReimburseCostShareOpPlugin.class, bill)));
        // The same amounts pass when the bill is flagged as history, so these checks apply only to
        // non-history bills.
        assertEquals(Collections.emptyList(), errors(run("er_tripreimbursebill", TripReimburseCostShareOpPlugin.class, reimbursement(100, 120, true))));
    }

    /**
     * Builds a non-history requisition approved for 800 with one traveller. It has two share rows,
     * one for `shareUser` with `shareAmount` and one for the traveller with 100.
     */
    private DynamicObject tripReq(boolean multi, DynamicObject shareUser, int shareAmount) {
        DynamicObject bill = Store.newObject("er_tripreqbill");
        bill.set("yrpg_isnohistory", true);
        bill.set("yrpg_ismultcostcenter", multi);
        bill.set("applier", user);
        bill.set("std_costcenter", center);
        bill.set("costdept", Store.add("bos_adminorg", "number", "D01"));
        bill.set("approveamount", 800);
        row(row(bill, "tripentry"), "travelers", "fbasedataid", user);
        row(bill, "yrpg_shareinfoentry", "yrpg_tripuser", shareUser, "yrpg_amount", shareAmount);
        row(bill, "yrpg_shareinfoentry", "yrpg_tripuser", user, "yrpg_amount", 100);
        return bill;
    }

    @Test
    void singleCostCentreTripRequestGetsOneFullShareRow() {
        // With the multi-cost-centre flag off, the plugin replaces both share rows with one row.
        // That row holds the traveller, the bill's cost centre, department `D01` and the full
        // approved 800.
        run("er_tripreqbill", TripReqCostShareOpPlugin.class, tripReq(false, user, 1));
        List<String> shares = Store.stored("er_tripreqbill").get(0).getDynamicObjectCollection("yrpg_shareinfoentry").stream()
                .map(r -> r.getString("yrpg_tripuser") + ":" + r.getString("yrpg_costcenter") + ":" + r.getDynamicObject("yrpg_dept").getString("number")
                        + ":" + r.getBigDecimal("yrpg_amount").intValue()).collect(Collectors.toList());
        assertEquals(Collections.singletonList(user.getPkValue() + ":" + center.getPkValue() + ":D01:800"), shares);
    }

    @Test
    void multiCostCentreSharesMustBeTravellersAndAddUpToTheApprovedAmount() {
        // A share of 700 for the traveller plus 100 gives 800, equal to the approved amount, so no
        // errors occur.
        assertEquals(Collections.emptyList(), errors(run("er_tripreqbill", TripReqCostShareOpPlugin.class, tripReq(true, user, 700))));
        // A share for a non-traveller of 600 plus 100 gives 700, which fails both the traveller
        // check and the total check, and nothing is submitted.
        OperationResult result = run("er_tripreqbill", TripReqCostShareOpPlugin.class, tripReq(true, Store.add("bos_user", "number", "U02"), 600));
        assertEquals(Arrays.asList("出差人和分摊明细人员不一致!", "核定金额(800.0)，不等于分摊金额(700.0)！"), errors(result));
        assertTrue(result.getSuccessPkIds().isEmpty());
    }

    /**
     * Adds a trip card whose expense rows have no order number, no invoice number and the given
     * tax amounts.
     */
    private DynamicObject card(DynamicObject bill, int... taxes) {
        DynamicObject trip = row(bill, "tripentry");
        for (int tax : taxes) {
            row(trip, "entryentity", "ordernum", "", "invoiceno_entry", "", "approvetax", tax);
        }
        return trip;
    }

    @Test
    void taxWithoutAnInvoiceIsRefusedNamingTheCardAndItsRow() {
        DynamicObject bill = Store.newObject("er_tripreimbursebill");
        card(bill, 6, 0);
        // The second card's first row has tax but no invoice, while its added row carries invoice
        // `F1` and is accepted.
        row(card(bill, 3), "entryentity", "ordernum", "", "invoiceno_entry", "F1", "approvetax", 9);
        // A row with order number `T1` and no invoice is not reported. Rows with zero tax are not
        // reported either, so only card 1 row 1 and card 2 row 1 appear.
        row(row(bill, "tripentry"), "entryentity", "ordernum", "T1", "invoiceno_entry", "", "approvetax", 9);
        assertEquals(Arrays.asList("行程卡片(1),差旅明细(1)填写了税率、税额，请关联对应发票后提交", "行程卡片(2),差旅明细(1)填写了税率、税额，请关联对应发票后提交"),
                errors(run("er_tripreimbursebill", TripReimburseSubmitTaxVaOpPlugin.class, bill)));
    }

    /**
     * Builds a saved reimbursement with one expense row and one invoice `F1`. The pair is linked
     * through `invoiceandexpense` after saving, so both rows have keys.
     */
    private DynamicObject invoiced(boolean auto, boolean special, String invoiceType) {
        DynamicObject bill = Store.newObject("er_tripreimbursebill");
        bill.set("billno", "CLBX01");
        bill.set("automapinvoice", auto);
        DynamicObject expense = row(row(bill, "tripentry"), "entryentity", "isvactax", special, "invoiceno_entry", "F1", "approvetax", 6);
        DynamicObject invoice = row(bill, "invoiceentry", "invoiceno", "F1", "invoicetype", invoiceType);
        Store.save(bill);
        row(bill, "invoiceandexpense", "expenseentryid", expense.getPkValue(), "invoiceentryid", invoice.getPkValue());
        return bill;
    }

    @Test
    void rowsWhoseSpecialFlagDisagreesWithTheInvoiceAreRecorded() {
        // Of these four flag and type combinations, only the first two are expected to produce a
        // stored record.
        run("er_tripreimbursebill", TripReimburseInvoiceChOpPlugin.class, invoiced(false, false, "2"));
        run("er_tripreimbursebill", TripReimburseInvoiceChOpPlugin.class, invoiced(true, true, "1"));
        run("er_tripreimbursebill", TripReimburseInvoiceChOpPlugin.class, invoiced(false, true, "4"));
        run("er_tripreimbursebill", TripReimburseInvoiceChOpPlugin.class, invoiced(true, false, "26"));
        List<String> saved = Store.stored("yrpg_dailinvoicedisce").stream().map(d -> d.getString("billno") + ":"
                + d.getDynamicObjectCollection("yrpg_expenseentryentity").get(0).getBoolean("yrpg_is_special_invoice") + ":"
                + d.getDynamicObjectCollection("yrpg_invoiceentry").get(0).getString("yrpg_invoicetype")).collect(Collectors.toList());
        assertEquals(Arrays.asList("CLBX01:false:2", "CLBX01:true:1"), saved);
        // A second trip card adds a non-special row linked to invoice `F2` of type `4`.
        DynamicObject twoCards = invoiced(false, false, "2");
        DynamicObject expense = row(row(twoCards, "tripentry"), "entryentity", "isvactax", false, "invoiceno_entry", "F2", "approvetax", 6);
        DynamicObject invoice = row(twoCards, "invoiceentry", "invoiceno", "F2", "invoicetype", "4");
        Store.save(twoCards);
        row(twoCards, "invoiceandexpense", "expenseentryid", expense.getPkValue(), "invoiceentryid", invoice.getPkValue());
        run("er_tripreimbursebill", TripReimburseInvoiceChOpPlugin.class, twoCards);
        // The two-card bill adds a third record holding both expense rows and both invoice rows.
        assertEquals(Arrays.asList("1:1", "1:1", "2:2"), Store.stored("yrpg_dailinvoicedisce").stream().map(d -> d.getDynamicObjectCollection(
                "yrpg_expenseentryentity").size() + ":" + d.getDynamicObjectCollection("yrpg_invoiceentry").size()).collect(Collectors.toList()));
    }

    /**
     * Builds a reimbursement with the given expense item name and one trip card whose traveller is
     * the test user. It has one invoice row with blank passenger and id number, and one row with
     * the given values.
     */
    private DynamicObject claimed(String item, String passenger, String idNumber) {
        DynamicObject bill = Store.newObject("er_tripreimbursebill");
        bill.set("yrpg_tripexpenseitem", Store.add("er_expenseitemedit", "name", item));
        row(row(bill, "tripentry", "startdate", new Date(), "enddate", new Date()), "travelers", "fbasedataid", user);
        row(bill, "invoiceentry", "passengername", "", "customeridnumber", "");
        row(bill, "invoiceentry", "passengername", passenger, "customeridnumber", idNumber);
        return bill;
    }

    @Test
    void travelInvoicesMustNameATravellerAndTheirIdNumber() {
        // A masked id number ending in the traveller's trailing digits is accepted for a travel
        // expense item.
        assertTrue(run("er_tripreimbursebill", TripUserCheckOpPlugin.class, claimed("差旅费", "张三", "****123")).isSuccess());
        // Under a different expense item name, an unknown passenger is not checked.
        assertTrue(run("er_tripreimbursebill", TripUserCheckOpPlugin.class, claimed("会议费", "李四", "999")).isSuccess());
        // An unknown passenger name under the travel item is rejected by exception.
        assertEquals("旅客不在行程信息出差人中！", assertThrows(KDBizException.class,
                () -> run("er_tripreimbursebill", TripUserCheckOpPlugin.class, claimed("差旅费", "李四", "123"))).getMessage());
        // A matching name with an id number that does not match is rejected by a separate message.
        assertEquals("旅客身份证号不在行程信息出差人中！", assertThrows(KDBizException.class,
                () -> run("er_tripreimbursebill", TripUserCheckOpPlugin.class, claimed("差旅费", "张三", "999"))).getMessage());
    }
}
