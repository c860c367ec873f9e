/*
 * Tests TripReqSubmitOpPlugin on submit of a changed trip request. It rejects a traveller list
 * that differs from the change history. The new amount and dates must also cover orders already
 * placed. For a bgtype with platform B those orders come from a local Ctrip server. For platform A
 * they come from stored hotel, train and plane bills. setUp registers the app key and secret both
 * on the server and as an er_tripservice record. submit() returns "ok" or the message of the
 * KDBizException thrown.
 */
package yrpg.fi.em.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Date;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import outside.CtripServer;
import standin.Host;
import standin.Operations;
import standin.Store;

class TripReqSubmitOpPluginTest {

    private CtripServer ctrip;
    private DynamicObject zhang;

    @BeforeEach
    void setUp() {
        Host.reset();
        ctrip = CtripServer.start();
        ctrip.apps.put("yrpg-app", "app-secret");
        Store.add("er_tripservice", "number", "XIECHENG", "appkey", "yrpg-app", "appsecurity", "app-secret");
        zhang = Store.add("bos_user", "number", "0001");
        Operations.register("er_tripreqbill", "submit", TripReqSubmitOpPlugin.class);
    }

    @AfterEach
    void close() {
        ctrip.close();
    }

    /**
     * The bill is flagged as changed and has one trip from May 2 to May 5 with zhang as traveller.
     * Its one history row names oldTraveler, so passing anyone other than zhang makes the
     * traveller lists differ.
     */
    private Object bill(String platform, String amount, DynamicObject oldTraveler) {
        DynamicObject bill = Store.newObject("er_tripreqbill");
        bill.set("billno", "TR001");
        bill.set("ischange", true);
        bill.set("amount", new BigDecimal(amount));
        bill.set("yrpg_bgtype", Store.add("yrpg_bgtype", "yrpg_platform", platform));
        DynamicObject row = bill.getDynamicObjectCollection("tripentry").addNew();
        row.set("startdate", Date.valueOf("2024-05-02"));
        row.set("enddate", Date.valueOf("2024-05-05"));
        row.getDynamicObjectCollection("travelers").addNew().set("fbasedataid", zhang);
        bill.getDynamicObjectCollection("tripchangehistoryentry").addNew()
                .getDynamicObjectCollection("historytripchangetravel").addNew().set("fbasedataid", oldTraveler);
        return Store.save(bill).getPkValue();
    }

    private static String submit(Object pk) {
        try {
            OperationServiceHelper.executeOperate("submit", "er_tripreqbill", new Object[]{pk}, OperateOption.create());
            return "ok";
        } catch (KDBizException e) {
            return e.getMessage();
        }
    }

    @Test
    void ctripOrdersPaidByTheCompanyBoundTheChangedAmount() {
        // The lowest accepted amount is 1200, matching the company-paid flight net of 800 - 100,
        // the confirmed hotel's 300 and the train's DealAmount of 200. The card-paid 50, the
        // cancelled hotel and the 5 service fee are outside that sum.
        ctrip.itineraries.add(JSON.parseObject("{JourneyNo:'TR001',FlightOrderInfoList:[{BasicInfo:{JourneyID:'TR001',"
                + "OrderStatus:'已出票'},FlightOrderFeeDetailList:[{TransactionType:'D',PayType:'ACCNT',TransactionAmount:800},"
                + "{TransactionType:'R',PayType:'ACCNT',TransactionAmount:-100},{TransactionType:'D',PayType:'CCARD',"
                + "TransactionAmount:50}]}],HotelOrderInfoList:[{JourneyNo:'TR001',OrderDetailStatusName:'已确认',PaymentInfo:"
                + "{PaymentItemList:[{PrePayType:'ACCNT',Amount:300}]}},{JourneyNo:'TR001',OrderDetailStatusName:'已取消'}],"
                + "TrainOrderInfoList:[{BasicInfo:{NewOrderStatusName:'已出票'},CorpOrderInfo:{JourneyID:'TR001'},"
                + "OrderPaymentList:[{PaymentType:'ACCNT',FeeCode:'DealAmount',FeeAmount:200},"
                + "{PaymentType:'ACCNT',FeeCode:'ServiceFee',FeeAmount:5}]}]}"));
        assertEquals("金额不得少于已有订单金额", submit(bill("B", "1199.99", zhang)));
        assertEquals("ok", submit(bill("B", "1200", zhang)));
        // The order search must go to this path with the journey number and the app key from the
        // er_tripservice record.
        JSONObject search = ctrip.received("/switchapi/Order/SearchOrder").get(0).json();
        assertEquals("TR001", search.getString("JourneyNo"));
        assertEquals("yrpg-app", search.getJSONObject("Auth").getString("AppKey"));
        // The logged response is expected to start with the order total 1200.
        assertTrue(Store.stored("openapi_log_data").get(0).getString("response").startsWith("1200----"));
    }

    @Test
    void travellersMayNotChange() {
        // A changed traveller is refused before any request reaches the Ctrip server.
        assertEquals("出差人不允许变更！", submit(bill("B", "1", Store.add("bos_user", "number", "0002"))));
        assertTrue(ctrip.requests.isEmpty());
    }

    @Test
    void hlyOrdersBoundTheChangedAmountAndDates() {
        // The hotel order lies within the May 2 to 5 trip, so only its 500 total binds the amount.
        Store.add("er_hotelbill", "oabillnum", "TR001", "totalamount", new BigDecimal("500"),
                "checkindate", Date.valueOf("2024-05-02"), "checkoutdate", Date.valueOf("2024-05-05"));
        assertEquals("金额不得少于已有订单金额", submit(bill("A", "499", zhang)));
        assertEquals("ok", submit(bill("A", "500", zhang)));
        // The train arrives May 6, after the trip's May 5 end.
        Store.add("er_trainbill", "oabillnum", "TR001", "departtime", Date.valueOf("2024-05-03"),
                "arrivetime", Date.valueOf("2024-05-06"));
        assertEquals("结束时间不得早于已有订单终止日期！", submit(bill("A", "500", zhang)));
        // The plane leaves May 1, before the May 2 start. Although the train order still breaks
        // the end date, the start-date message is reported.
        Store.add("er_planebill", "oabillnum", "TR001", "takeofftime", Date.valueOf("2024-05-01"));
        assertEquals("出发时间不得晚于已有订单起始日期！", submit(bill("A", "500", zhang)));
        assertTrue(ctrip.requests.isEmpty());
    }
}
