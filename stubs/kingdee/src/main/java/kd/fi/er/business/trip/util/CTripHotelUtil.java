// Stand-in of the Kingdee Cosmic platform: Ctrip hotel helpers.
package kd.fi.er.business.trip.util;

import com.alibaba.fastjson.JSONObject;

public final class CTripHotelUtil {

    private CTripHotelUtil() {
    }

    /** Price billing type of a Ctrip hotel order: "B" when paid at the hotel (BalanceType FG), else "A". */
    public static String dealInvoiceType(JSONObject hotelObject) {
        return "FG".equals(hotelObject.getString("BalanceType")) ? "B" : "A";
    }
}
