// Stand-in of the Kingdee Cosmic platform: a flight order (er_planebill).
package kd.fi.er.business.trip.model;

public class PlaneOrderModel extends AbstractOrderModel {
}
