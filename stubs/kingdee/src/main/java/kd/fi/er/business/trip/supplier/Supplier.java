// Stand-in of the Kingdee Cosmic platform: the trip suppliers (their names are the er_tripservice numbers).
package kd.fi.er.business.trip.supplier;

public enum Supplier {
    XIECHENG, CHAILVYIHAO
}
