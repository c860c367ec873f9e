// Stand-in of the Kingdee Cosmic platform: the standard Ctrip hotel order conversion (its own conversion is in CTripOrderInvoke).
package kd.fi.er.business.trip.supplier.ctrip.invoke.convert;

public class CTripHotelOrderConvert {
}
