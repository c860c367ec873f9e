// Stand-in of the Kingdee Cosmic platform: helpers of the Ctrip order conversion.
package kd.fi.er.business.trip.supplier.ctrip.invoke.convert;

import java.math.BigDecimal;

public final class ConvertUtil {

    private ConvertUtil() {
    }

    /** The amount a converted order starts with. */
    public static BigDecimal getOrderAmountInit() {
        return BigDecimal.ZERO;
    }
}
