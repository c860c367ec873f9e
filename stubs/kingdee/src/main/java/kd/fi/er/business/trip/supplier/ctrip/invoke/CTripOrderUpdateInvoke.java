// Stand-in of the Kingdee Cosmic platform: pulls a Ctrip order again after Ctrip reports a change (same steps as CTripOrderInvoke).
package kd.fi.er.business.trip.supplier.ctrip.invoke;

public class CTripOrderUpdateInvoke extends CTripOrderInvoke {
}
