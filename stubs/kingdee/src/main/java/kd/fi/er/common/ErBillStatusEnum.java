// Stand-in of the Kingdee Cosmic platform: expense bill statuses (billstatus values).
package kd.fi.er.common;

public enum ErBillStatusEnum {
    C
}
