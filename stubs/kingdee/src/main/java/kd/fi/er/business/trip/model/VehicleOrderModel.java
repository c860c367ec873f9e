// Stand-in of the Kingdee Cosmic platform: a car order (er_vehiclebill).
package kd.fi.er.business.trip.model;

public class VehicleOrderModel extends AbstractOrderModel {
}
