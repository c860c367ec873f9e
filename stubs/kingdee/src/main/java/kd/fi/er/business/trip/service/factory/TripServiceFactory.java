// Stand-in of the Kingdee Cosmic platform: hands out the standard trip services; their calls are recorded, not sent.
package kd.fi.er.business.trip.service.factory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.fi.er.business.trip.service.iservice.ITripService;

public final class TripServiceFactory {

    private static final List<String> CALLS = new CopyOnWriteArrayList<>();

    private TripServiceFactory() {
    }

    public static ITripService getTripService(String serviceName) {
        return () -> CALLS.add(serviceName + ".synOrgToTrip");
    }

    /** Host side: the service calls made, e.g. "TTripService.synOrgToTrip"; a test may clear it. */
    public static List<String> calls() {
        return CALLS;
    }
}
