// Stand-in of the Kingdee Cosmic platform: the gtrip supplier's token request (a push of the sign data to its token address).
package kd.fi.er.business.trip.v2.server.gtrip;

import kd.fi.er.business.trip.v2.function.PushInvoke;

public class GtripGetToken extends PushInvoke {
}
