package yrpg.fi.em.plugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static standin.Store.row;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import standin.FormView;
import standin.Forms;
import standin.Host;
import standin.Store;
import standin.Values;

class PaymentConvertCostShareBillPluginTest {

    /**
     * Fixtures recreated before every test, so each test starts from a store holding only this
     * user and this cost centre.
     */
    private DynamicObject u1;
    private DynamicObject cc1;

    @BeforeEach
    void reset() {
        Host.reset();
        u1 = Store.add("bos_user", "number", "U1", "name", "张三");
        cc1 = Store.add("bos_costcenter", "number", "CC1");
    }

    /**
     * Builds an unsaved payment bill whose server matches the `isp` of the invoice settings saved
     * in these tests. It is flagged push-changed before opening, and the plugins run against that
     * state.
     */
    private static DynamicObject payment(Object[]... rows) {
        DynamicObject bill = Store.newObject("er_checkingpaybill");
        bill.set("server", "XIECHENG");
        for (Object[] r : rows) {
            row(bill, "entryentity", r);
        }
        bill.getDataEntityState().setPushChanged(true);
        return bill;
    }

    /**
     * Reads one field from every payment entry row in order, flattening each value with
     * `Values.plain` so it can be compared with raw primary keys.
     */
    private static List<Object> column(FormView view, String field) {
        return view.getModel().getEntryEntity("entryentity").stream().map(r -> Values.plain(r.get(field))).collect(Collectors.toList());
    }

    /**
     * Saves a multi-cost-centre requisition with a single share row, which links the given
     * traveller to the given cost centre under that bill number.
     */
    private static void requisition(String billno, DynamicObject user, DynamicObject centre) {
        DynamicObject req = Store.newObject("er_tripreqbill");
        req.set("billno", billno);
        req.set("yrpg_ismultcostcenter", true);
        row(req, "yrpg_shareinfoentry", "yrpg_tripuser", user, "yrpg_costcenter", centre);
        Store.save(req);
    }

    @Test
    void hotelRoomRowIsSplitPerHotelShareOfTheReimbursementAndTrainRowTakesTheTravellersCentre() {
        DynamicObject u2 = Store.add("bos_user", "number", "U2");
        DynamicObject cca = Store.add("bos_costcenter", "number", "CCA");
        DynamicObject ccb = Store.add("bos_costcenter", "number", "CCB");
        // Requisition `CC01` maps `u1` to `cc1`, and the train settlement below points at `CC01`
        // with `u1` as passenger, so the train row should end up on `cc1`.
        requisition("CC01", u1, cc1);
        DynamicObject hotel = Store.add("er_hotelbill", "ordernum", "HO1");
        // The hotel settlement reaches reimbursement `BX01` through its order base, and reaches
        // hotel order `HO1` through `orderid`.
        Store.add("er_hotelcheckingbill", "ordernum", "HC1", "oabillnum", "CC01", "sourcetravelerid", u1, "ordertype", "N",
                "allorderbase", Store.add("er_allorderbase", "reimbursenum", "BX01", "orderid", hotel.getString("id")));
        Store.add("er_traincheckingbill", "ordernum", "TC1", "oabillnum", "CC01", "passeger", u1);
        DynamicObject reimburse = Store.newObject("er_tripreimbursebill");
        reimburse.set("billno", "BX01");
        // This share row carries no hotel flag, so it does not take part in the hotel split.
        row(reimburse, "yrpg_shareinfoentry", "yrpg_tripuser", u1);
        // Two hotel share rows for the same hotel order, 212 on `CCA` for `u1` and 106 on `CCB`
        // for `u2`.
        row(reimburse, "yrpg_shareinfoentry", "yrpg_ishotelshare", true, "yrpg_hotelbill", hotel, "yrpg_costcenter", cca,
                "yrpg_tripuser", u1, "yrpg_hotelamount", new BigDecimal("212"));
        row(reimburse, "yrpg_shareinfoentry", "yrpg_ishotelshare", true, "yrpg_hotelbill", hotel, "yrpg_costcenter", ccb,
                "yrpg_tripuser", u2, "yrpg_hotelamount", new BigDecimal("106"));
        Store.save(reimburse);
        DynamicObject setting = Store.newObject("er_invoicesetting");
        setting.set("isp", "XIECHENG");
        // A deduct rate of 6 applies to the `TICKET` service item with operation type 1, which is
        // the hotel row's type.
        row(setting, "entryentity", "serviceitem", "TICKET", "invoicetype", "0", "operationtype", "1", "deductrate", new BigDecimal("6"));
        Store.save(setting);
        FormView view = Forms.bill("er_checkingpaybill").plugin(PaymentConvertCostShareBillPlugin.class).open(payment(
                new Object[]{"entry_operationtype", "1", "checkingbillnum", "HC1", "serviceitem", "TICKET"},
                new Object[]{"entry_operationtype", "4", "checkingbillnum", "TC1", "serviceitem", "TICKET"}));
        // The single hotel row becomes two rows in share-row order, followed by the train row,
        // which takes `cc1` from the requisition.
        assertEquals(Arrays.asList(cca.getPkValue(), ccb.getPkValue(), cc1.getPkValue()), column(view, "yrpg_costcenter"));
        // Split rows carry the share row's traveller, while the train row is left without a user.
        assertEquals(Arrays.asList(u1.getPkValue(), u2.getPkValue(), null), column(view, "user"));
        // The header hotel total is the sum of the share amounts: 212 + 106 = 318.
        assertEquals(0, new BigDecimal("318").compareTo((BigDecimal) view.getModel().getValue("hoteltotalamount")));
        // The first split row is 212 gross at 6%: 212 / 1.06 = 200 net and 212 − 200 = 12 tax.
        assertEquals(0, new BigDecimal("200").compareTo((BigDecimal) view.getModel().getValue("notaxoriamount", 0)));
        assertEquals(0, new BigDecimal("12").compareTo((BigDecimal) view.getModel().getValue("taxamount", 0)));
    }

    @Test
    void missingSettlementTaxSettingOrHotelShareStopsTheSplit() {
        // The same form is reopened three times while data is added between attempts. This shows
        // the order in which the plugin checks its inputs: first the settlement, then the tax
        // setting, then the hotel shares.
        Forms form = Forms.bill("er_checkingpaybill").plugin(PaymentConvertCostShareBillPlugin.class);
        Object[] hotelRow = {"entry_operationtype", "1", "checkingbillnum", "HC1", "serviceitem", "TICKET"};
        // The store is still empty, so the settlement `HC1` cannot be found.
        assertEquals("关联结算单查询异常", assertThrows(KDBizException.class, () -> form.open(payment(hotelRow))).getMessage());
        requisition("CC01", u1, cc1);
        DynamicObject hotel = Store.add("er_hotelbill", "ordernum", "HO1");
        Store.add("er_hotelcheckingbill", "ordernum", "HC1", "oabillnum", "CC01", "sourcetravelerid", u1, "ordertype", "N",
                "allorderbase", Store.add("er_allorderbase", "reimbursenum", "BX01", "orderid", hotel.getString("id")));
        // The reimbursement exists but has no share rows, and no invoice setting is saved yet.
        Store.add("er_tripreimbursebill", "billno", "BX01");
        assertEquals("未查询到可抵扣税率，请检查开票设置!", assertThrows(KDBizException.class, () -> form.open(payment(hotelRow))).getMessage());
        DynamicObject setting = Store.newObject("er_invoicesetting");
        setting.set("isp", "XIECHENG");
        row(setting, "entryentity", "serviceitem", "TICKET", "invoicetype", "0", "operationtype", "1", "deductrate", new BigDecimal("6"));
        Store.save(setting);
        // With the tax setting present, the empty share entry is now the failing step, and the
        // message names hotel order `HO1`.
        assertEquals("订单:HO1需要分摊,但是未找到分摊信息", assertThrows(KDBizException.class, () -> form.open(payment(hotelRow))).getMessage());
    }

    @Test
    void pushedPaymentRowsGetTravellerItemsAndCentreFromSettlementAndRequisition() {
        DynamicObject item = Store.add("er_expenseitemedit", "number", "I1");
        // Expense item and cost element numbers are used as defaults when a row has no
        // requisition.
        DynamicObject defaultItem = Store.add("er_expenseitemedit", "number", "EXP014.012");
        DynamicObject product = Store.add("yrpg_product", "number", "P1");
        DynamicObject elem = Store.add("yrpg_costelem", "number", "FY020101");
        Store.add("yrpg_business", "number", "FZXRCYW0001");
        DynamicObject tripElem = Store.add("yrpg_costelem", "number", "E9");
        // Requisition `CC01` supplies bill type `NB`, expense item, product and cost element to
        // any row whose settlement refers to it.
        Store.add("er_tripreqbill", "billno", "CC01", "yrpg_type", Store.add("er_reqbilltype", "number", "NB"),
                "yrpg_tripexpenseitem", item, "yrpg_product", product, "yrpg_costelem", tripElem);
        DynamicObject hotelCheck = Store.add("er_hotelcheckingbill", "oabillnum", "CC01", "std_costcenter", cc1, "server", "XIECHENG",
                "sourcebookedid", u1, "pricebillingtype", "2");
        // The train settlement has a blank `oabillnum`, so its row has no requisition and falls
        // back to the defaults.
        DynamicObject trainCheck = Store.add("er_traincheckingbill", "oabillnum", "", "server", "HLY", "sourcebookedid", u1,
                "ticketprice", new BigDecimal("106"), "allorderbase", Store.add("er_allorderbase", "ordernum", "O1"));
        Store.add("er_trainbill", "ordernum", "O1", "ticketprice", new BigDecimal("106"));
        // These rows identify settlements by `checkingbillid`, unlike the `checkingbillnum` used
        // by the split plugin.
        DynamicObject bill = payment(new Object[]{"entry_operationtype", "1", "checkingbillid", hotelCheck.getPkValue(), "serviceitem", "TICKET"},
                new Object[]{"entry_operationtype", "4", "checkingbillid", trainCheck.getPkValue(), "serviceitem", "TICKET", "taxrate", new BigDecimal("6")});
        FormView view = Forms.bill("er_checkingpaybill").plugin(PaymentConvertInsertBillPlugin.class).open(bill);
        assertEquals(Arrays.asList(u1.getPkValue(), u1.getPkValue()), column(view, "user"));
        assertEquals(Arrays.asList(item.getPkValue(), defaultItem.getPkValue()), column(view, "yrpg_expenseitemed"));
        assertEquals(Arrays.asList(product.getPkValue(), null), column(view, "yrpg_product"));
        assertEquals(Arrays.asList(tripElem.getPkValue(), elem.getPkValue()), column(view, "yrpg_costelem"));
        // Without a requisition, the train row's cost centre is `0L` instead of null.
        assertEquals(Arrays.asList(cc1.getPkValue(), 0L), column(view, "yrpg_costcenter"));
        assertEquals(Arrays.asList(true, false), column(view, "yrpg_ishavereqbill"));
        assertEquals(Arrays.asList("NB", null), column(view, "yrpg_reqbilltype"));
        assertEquals(Arrays.asList(true, null), column(view, "yrpg_sfzp"));
        // A ticket price of 106 at tax rate 6 gives 106 / 1.06 = 100 net, stored with 6 as
        // `yrpg_pmse`.
        assertEquals(0, new BigDecimal("6").compareTo((BigDecimal) view.getModel().getValue("yrpg_pmse", 1)));
        assertEquals(0, new BigDecimal("100").compareTo((BigDecimal) view.getModel().getValue("notaxoriamount", 1)));
        // Submitting from the main toolbar sets `yrpg_bgdate`.
        view.itemClick("tbmain", "bar_submit");
        assertNotNull(view.getModel().getValue("yrpg_bgdate"));
        // Removing the train order makes a fresh open of the same bill fail at the train order
        // lookup.
        Store.delete("er_trainbill", Store.stored("er_trainbill").get(0).getPkValue());
        assertEquals("查询火车订单异常", assertThrows(KDBizException.class, () -> Forms.bill("er_checkingpaybill")
                .plugin(PaymentConvertInsertBillPlugin.class).open(bill)).getMessage());
    }
}
