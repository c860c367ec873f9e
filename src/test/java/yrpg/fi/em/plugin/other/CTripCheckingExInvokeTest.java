/*
 * Tests the Ctrip integration classes against a CtripServer that is started before each test and
 * closed after it. The setup stores a trip service whose key and secret the server accepts, a user
 * E1 mapped to cost centre CC-U, and trip request TR001 of 1000 in centre CC-T with a budget type
 * and cost element. The tests cover importing checking details, keeping train seat names,
 * converting hotel orders, and approving or rejecting orders against the trip request amount.
 */
package yrpg.fi.em.plugin.other;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import outside.CtripServer;
import standin.Host;
import standin.Store;

class CTripCheckingExInvokeTest {

    private CtripServer ctrip;
    private DynamicObject userCenter;
    private DynamicObject tripCenter;

    @BeforeEach
    void reset() {
        Host.reset();
        ctrip = CtripServer.start();
        ctrip.apps.put("K", "S");
        ctrip.apps.put("YOUR_APP_KEY", "YOUR_APP_SECRET");
        Store.add("er_tripservice", "number", "XIECHENG", "appkey", "K", "appsecurity", "S");
        DynamicObject user = Store.add("bos_user", "number", "E1", "name", "张三");
        userCenter = Store.add("bos_costcenter", "number", "CC-U");
        tripCenter = Store.add("bos_costcenter", "number", "CC-T");
        Store.add("yrpg_usercostcentermap", "yrpg_user", user, "yrpg_costcenter", userCenter);
        Store.add("er_tripreqbill", "billno", "TR001", "amount", new java.math.BigDecimal("1000"), "std_costcenter", tripCenter,
                "yrpg_bgtype", Store.add("yrpg_bgtype", "number", "LX001", "yrpg_platform", "B"),
                "yrpg_costelem", Store.add("yrpg_costelem", "number", "CE1"));
    }

    @AfterEach
    void stop() {
        ctrip.close();
    }

    private static JSONObject json(String text) {
        // Lets the tests write JSON with single quotes. Every apostrophe becomes a double quote,
        // so values cannot contain one.
        return JSONObject.parseObject(text.replace('\'', '"'));
    }

    /**
     * Reports the first stored record with that order number as "centre:budget type:cost element".
     * The final get() throws when no record exists, so a missing record fails the test.
     */
    private static String detail(String entity, String orderNum) {
        DynamicObject d = Store.stored(entity).stream().filter(o -> orderNum.equals(o.getString("ordernum"))).findFirst().get();
        return d.getString("std_costcenter.number") + ":" + d.getString("yrpg_bgtype.number") + ":" + d.getString("yrpg_costelem.number");
    }

    @Test
    void checkingDetailsTakeTheTripRequestsCentreElseTheBookersMapping() {
        // F1 names an existing trip request and takes its centre, budget type and cost element.
        // F2's journey TR404 matches no trip request, so F2 falls back to the centre mapped to the
        // booker's name and gets nothing else. F3 has neither a journey nor a mapped booker, so
        // every field stays null.
        ctrip.settlements.put("FlightSettlementList", Arrays.asList(json("{'OrderID':'F1','JourneyNo':'TR001','PreEmployeeName':'李四'}"),
                json("{'OrderID':'F2','JourneyNo':'TR404','PreEmployeeName':'张三'}"), json("{'OrderID':'F3','PreEmployeeName':'李四'}")));
        ctrip.settlements.put("TrainSettlementList", Collections.singletonList(json("{'OrderID':'T1','PreEmployeeName':'张三'}")));
        // H1 has an unmapped name but employee id E1 and gets CC-U. H2 has a mapped name but the
        // unknown id E9 and gets nothing, so hotel details match the booker by employee id.
        ctrip.settlements.put("HotelSettlementList", Arrays.asList(json("{'OrderID':'H1','PreEmployeeID':'E1','PreEmployeeName':'X'}"),
                json("{'OrderID':'H2','PreEmployeeID':'E9','PreEmployeeName':'张三'}")));
        new CTripCheckingExInvoke().execute(new HashMap<>());
        assertEquals("CC-T:LX001:CE1", detail("er_planecheckingbill", "F1"));
        assertEquals("CC-U:null:null", detail("er_planecheckingbill", "F2"));
        assertEquals("null:null:null", detail("er_planecheckingbill", "F3"));
        assertEquals("CC-U:null:null", detail("er_traincheckingbill", "T1"));
        assertEquals("CC-U:null:null", detail("er_hotelcheckingbill", "H1"));
        assertEquals("null:null:null", detail("er_hotelcheckingbill", "H2"));
    }

    @Test
    void trainOrdersKeepASeatNameTheMappingLacks() {
        // Three train orders: T1 keeps its seat name, T2's seat name must not be stored unchanged,
        // and T3 has no ticket block but is still stored.
        ctrip.itineraries.add(json("{'TrainOrderInfoList':[{'BasicInfo':{'OrderID':'T1'},'TrainSettlementTicket':{'FirstSeatTypeName':'一等卧'}},"
                + "{'BasicInfo':{'OrderID':'T2'},'TrainSettlementTicket':{'FirstSeatTypeName':'二等座'}},{'BasicInfo':{'OrderID':'T3'}}]}"));
        Map<String, Object> params = new HashMap<>();
        new CTripOrderExtInvoke().execute(params);
        assertEquals("一等卧", Store.stored("er_trainbill").get(0).getString("trainseat"));
        assertNotEquals("二等座", Store.stored("er_trainbill").get(1).getString("trainseat"));
        assertEquals(3, Store.stored("er_trainbill").size());
    }

    private static String hotels(List<AbstractOrderModel> models) {
        StringBuilder s = new StringBuilder();
        for (AbstractOrderModel m : models) {
            Map<String, Object> p = m.getProps();
            s.append(p.get("ordernum")).append(':').append(p.get("orderstatus")).append(':').append(p.get("ordertype")).append(':')
                    .append(p.get("travelername")).append(':').append(p.get("ordernatrue")).append(':').append(p.get("operationtype")).append(';');
        }
        return s.toString();
    }

    @Test
    void hotelConvertTakesCompanyPaidOrdersOneATravellerAndARefundForCancelled() throws Exception {
        // The template is filled with the order status, the pay type, the domestic flag and any
        // extra client entries.
        String order = "{'OrderID':'H1','OrderStatus':'%s','PayType':'%s','Corp_payType':'公费','IsDomestic':%s,"
                + "'ClientInfo':[{'ClientName':'张三'}%s]}";
        // An authorised company-paid order gives one model per traveller, numbered -1 and -2. A
        // cancelled order gives the order plus a refund model with suffix -T1 and type T. Personal
        // payment and an unsubmitted status give no models.
        assertEquals("H1-1:E:O:张三:A:A;H1-2:E:O:李四:A:A;", hotels(CTripHotelOrderSetNewStatusConvert.convert(
                json(String.format(order, "授权通过", "公司账户", "true", ",{'ClientName':'李四'}")))));
        assertEquals("H1:I:O:张三:A:E;H1-T1:I:T:张三:A:E;", hotels(CTripHotelOrderSetNewStatusConvert.convert(
                json(String.format(order, "已取消", "第三方账户", "false", "")))));
        assertEquals("", hotels(CTripHotelOrderSetNewStatusConvert.convert(json(String.format(order, "已确认", "个人支付", "true", "")))));
        assertEquals("", hotels(CTripHotelOrderSetNewStatusConvert.convert(json(String.format(order, "未提交", "公司账户", "true", "")))));
    }

    /**
     * A ticketed order with an ACCNT debit of debit, an ACCNT refund of -100 and a CASH debit of
     * 999. With debit 500 the order is approved; with 1200 it is rejected.
     */
    private static String flight(String id, String journey, int debit) {
        return "{'BasicInfo':{'OrderID':'" + id + "','JourneyID':'" + journey + "','OrderStatus':'已出票','PreEmployeeID':'E1'},"
                + "'FlightOrderFeeDetailList':[{'TransactionType':'D','PayType':'ACCNT','TransactionAmount':" + debit + "},"
                + "{'TransactionType':'R','PayType':'ACCNT','TransactionAmount':-100},{'TransactionType':'D','PayType':'CASH','TransactionAmount':999}]}";
    }

    private static Map<String, Object> order(String id) {
        Map<String, Object> params = new HashMap<>();
        params.put("orderId", id);
        return params;
    }

    private String audit(String orderId) {
        JSONObject a = ctrip.audits.get(orderId);
        return a.getString("OrderType") + ":" + a.getString("AuditType") + ":" + a.getString("AuditDesc");
    }

    @Test
    void ordersWithinTheTripRequestAmountAreApprovedAndPulledWithTheirCostCentre() {
        // F1 passes against the limit of 1000 even though 500 plus the CASH 999 would exceed it,
        // so the CASH fee is left out of the total.
        ctrip.itineraries.add(json("{'JourneyNo':'TR001','FlightOrderInfoList':[" + flight("F1", "TR001", 500) + "]}"));
        ctrip.itineraries.add(json("{'JourneyNo':'TR001','HotelOrderInfoList':[{'OrderID':'H1','JourneyNo':'TR001','OrderDetailStatusName':'已确认','CityID':'2',"
                + "'PaymentInfo':{'PaymentItemList':[{'PrePayType':'ACCNT','Amount':200}]},'ClientInfo':[{'ActualCheckInTime':'2024-03-01',"
                + "'ActualDepartureTime':'2024-03-03','ShareRefundAmount':100},{'ShareRefundAmount':100},{'ShareRefundAmount':101}]}]}"));
        ctrip.itineraries.add(json("{'FlightOrderInfoList':[" + flight("F2", "", 100) + "]}"));
        new EmpowerAmountPlugin().execute(order("F1"));
        assertEquals("1:T:", audit("F1"));
        assertEquals("CC-T:null:null", detail("er_planebill", "F1"));
        assertEquals("CC-U:null:null", detail("er_planebill", "F2"));
        StringBuilder hotels = new StringBuilder();
        for (DynamicObject h : Store.stored("er_hotelbill")) {
            hotels.append(h.getString("ordernum")).append(':').append(h.getString("yrpg_cityid")).append(':')
                    .append(h.getBigDecimal("yrpg_totalamount")).append(':').append(h.getString("std_costcenter.number")).append(';');
        }
        // H1 is split into one record per client. The three rows total 301.00, which is also the
        // sum of the ShareRefundAmount values: 100.33 each, with the leftover cent on the last
        // row.
        assertEquals("H1-1:2:100.33:CC-T;H1-2:2:100.33:CC-T;H1-3:2:100.34:CC-T;", hotels.toString());
        // The first hotel record's actual checkout date equals the first client's
        // ActualDepartureTime.
        assertEquals("2024-03-03", new java.text.SimpleDateFormat("yyyy-MM-dd").format(Store.stored("er_hotelbill").get(0).getDate("yrpg_actcheckoutdate")));
    }

    @Test
    void anOrderBeyondTheTripRequestAmountIsRejected() {
        // A debit of 1200 less the 100 refund still exceeds 1000. The plugin throws, sends a
        // rejecting audit with its own description, and pulls no plane bill.
        ctrip.itineraries.add(json("{'JourneyNo':'TR001','FlightOrderInfoList':[" + flight("F1", "TR001", 1200) + "]}"));
        assertEquals("订单金额超过申请金额,授权不通过！",
                assertThrows(KDBizException.class, () -> new EmpowerAmountPlugin().execute(order("F1"))).getMessage());
        assertEquals("1:F:订单总金额超过申请金额,授权不通过！", audit("F1"));
        assertEquals(0, Store.stored("er_planebill").size());
    }
}
