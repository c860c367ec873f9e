// Stand-in of the Kingdee Cosmic platform: a hotel order (er_hotelbill).
package kd.fi.er.business.trip.model;

import java.util.Date;

public class HotelOrderModel extends AbstractOrderModel {

    public enum OrderStatus { C, E, G, I }

    public void setOrderStatus(OrderStatus orderStatus) {
        props.put("orderstatus", name(orderStatus));
    }

    public void setCityName(String cityName) {
        props.put("cityname", cityName);
    }

    public void setHotelName(String hotelName) {
        props.put("hotelname", hotelName);
    }

    public void setHotelAddress(String hotelAddress) {
        props.put("hoteladdress", hotelAddress);
    }

    public void setCheckinDate(Date checkinDate) {
        props.put("checkindate", checkinDate);
    }

    public void setCheckoutDate(Date checkoutDate) {
        props.put("checkoutdate", checkoutDate);
    }

    public void setRoomStyleName(String roomStyleName) {
        props.put("roomstylename", roomStyleName);
    }

    public void setRoomCount(int roomCount) {
        props.put("roomcount", roomCount);
    }

    public void setPriceBillingType(String priceBillingType) {
        props.put("pricebillingtype", priceBillingType);
    }
}
