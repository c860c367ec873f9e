// Stand-in of the Kingdee Cosmic platform: travelno1's value mappings (train seat name to the seat number).
package kd.fi.er.business.trip.supplier.travelno1.systemexternal;

import java.util.LinkedHashMap;
import java.util.Map;

public final class TTripPropMapping {

    private static final String[] SEATS = {"商务座", "特等座", "一等座", "二等座", "高级软卧", "软卧", "动卧", "硬卧",
        "软座", "硬座", "无座"};

    private TTripPropMapping() {
    }

    public static Map<String, String> trainSeatMap() {
        Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < SEATS.length; i++) {
            map.put(SEATS[i], String.valueOf(i + 1));
        }
        return map;
    }
}
