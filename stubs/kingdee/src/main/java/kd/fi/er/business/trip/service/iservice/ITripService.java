// Stand-in of the Kingdee Cosmic platform: a trip supplier's standard service.
package kd.fi.er.business.trip.service.iservice;

public interface ITripService {

    void synOrgToTrip();
}
