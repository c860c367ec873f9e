// Stand-in of the Kingdee Cosmic platform: a meal order (er_mealbill).
package kd.fi.er.business.trip.model;

public class MealOrderModel extends AbstractOrderModel {
}
