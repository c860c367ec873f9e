/*
 * Checks XieChengUtil.getXieChengOrderInfo against a local Ctrip server holding two journeys. The
 * query must fail with error 1001 until an app is registered, and after that only journey TR001
 * may count. The flight and hotel builders emit order JSON with just the status, pay-type and
 * amount fields that drive the totals.
 */
package yrpg.fi.em.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;
import kd.bos.exception.KDBizException;
import outside.CtripServer;
import standin.Host;

class XieChengUtilTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    private static String flight(String status, String payType, int amount) {
        return "{\"BasicInfo\":{\"OrderStatusCode\":\"" + status + "\",\"EmployeeID\":\"E1\",\"PreEmployName\":\"张三\"},"
                + "\"FlightOrderFeeDetailList\":[{\"PayType\":\"" + payType + "\",\"TransactionAmount\":" + amount + "}],"
                + "\"TripRecordInfoList\":[{\"RecordStatus\":\"" + status + "\",\"ValidFlag\":true,\"ArrivalTime\":\"2024-03-05 18:30\"}]}";
    }

    /**
     * Each hotel carries a fixed service fee of 20 and two refunds: one to the corporate account
     * and one of 99 in cash.
     */
    private static String hotel(String status, int pay, String refund) {
        return "{\"OrderDetailStatus\":\"" + status + "\",\"CustomPayAmount\":" + pay + ",\"AfterServiceFee\":20,"
                + "\"PreEmployeeID\":\"E1\",\"PreEmployeeName\":\"张三\",\"EndTime\":\"2024-03-07\",\"RefundInfo\":[{\"RefundPaymentList\":"
                + "[{\"RefundChannel\":\"CorpAccount\",\"Amount\":" + refund + "},{\"RefundChannel\":\"Cash\",\"Amount\":99}]}]}";
    }

    @Test
    void orderInfoSumsCompanyPaidAmountsAndListsTheEndDatesOfLiveOrders() throws Exception {
        try (CtripServer ctrip = CtripServer.start()) {
            JSONObject query = new JSONObject();
            query.put("JourneyNo", "TR001");
            assertEquals("调用携程商旅接口异常,错误代码:1001",
                    assertThrows(KDBizException.class, () -> XieChengUtil.getXieChengOrderInfo(query)).getMessage());
            ctrip.apps.put("YOUR_APP_KEY", "YOUR_APP_SECRET");
            ctrip.itineraries.add(JSONObject.parseObject("{\"JourneyNo\":\"TR001\",\"FlightOrderInfoList\":["
                    + flight("S", "ACCNT", 500) + "," + flight("S", "CASH", 100) + "," + flight("C", "ACCNT", 300)
                    + "],\"HotelOrderInfoList\":[" + hotel("Dealed", 400, "50") + "," + hotel("Cancelled", 200, "10") + "]}"));
            ctrip.itineraries.add(JSONObject.parseObject("{\"JourneyNo\":\"TR002\",\"FlightOrderInfoList\":["
                    + flight("S", "ACCNT", 7000) + "]}"));
            JSONObject info = XieChengUtil.getXieChengOrderInfo(query);
            // amount sums company-paid value over all TR001 orders. ACCNT flights give 500+300 =
            // 800. Each hotel adds pay plus fee minus its corporate refund: 400+20-50 = 370 and
            // 200+20-10 = 210, for 580. The total is 1380; the cash flight, the cash refund and
            // TR002 stay out.
            assertEquals(1380.0, info.getDoubleValue("amount"));
            // amountOk keeps only live orders: the S ACCNT flight's 500 plus the Dealed hotel's
            // 370 gives 870.
            assertEquals(870.0, info.getDoubleValue("amountOk"));
            StringBuilder ends = new StringBuilder();
            for (Object end : info.getJSONArray("orderEndTimeList")) {
                JSONObject o = (JSONObject) end;
                ends.append(o.getString("orderType")).append(':').append(o.getString("userName")).append(':').append(o.getString("endTime")).append(';');
            }
            // End dates come only from live orders: both S flights, the cash one included, and the
            // Dealed hotel. Each arrival time is cut to its date part.
            assertEquals("flight:张三:2024-03-05;flight:张三:2024-03-05;hotel:张三:2024-03-07;", ends.toString());
        }
    }
}
