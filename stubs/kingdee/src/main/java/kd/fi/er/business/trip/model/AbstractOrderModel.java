// Stand-in of the Kingdee Cosmic platform: a trip order converted from a supplier's answer; values kept by order-entity property name.
package kd.fi.er.business.trip.model;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class AbstractOrderModel implements Cloneable {

    public enum OrderType { O, T }

    public enum OperationType { A, E }

    public enum OrderSort { A, B }

    public enum ProductType { A, B }

    public enum OrderNatrue { A, B }

    protected Map<String, Object> props = new LinkedHashMap<>();
    private Map<String, Object> extPropMap = new LinkedHashMap<>();

    /** The order's values by the order entity's property names (enums as their names). */
    public Map<String, Object> getProps() {
        return props;
    }

    protected static String name(Enum<?> value) {
        return value == null ? null : value.name();
    }

    public String getOrderNum() {
        return (String) props.get("ordernum");
    }

    public void setOrderNum(String orderNum) {
        props.put("ordernum", orderNum);
    }

    public void setParentOrderNum(String parentOrderNum) {
        props.put("parentordernum", parentOrderNum);
    }

    public void setServer(String server) {
        props.put("server", server);
    }

    public void setOrderDate(Date orderDate) {
        props.put("orderdate", orderDate);
    }

    public void setHappendDate(Date happendDate) {
        props.put("happenddate", happendDate);
    }

    public void setOrderType(OrderType orderType) {
        props.put("ordertype", name(orderType));
    }

    public void setOrderNatrue(OrderNatrue orderNatrue) {
        props.put("ordernatrue", name(orderNatrue));
    }

    public void setProductType(ProductType productType) {
        props.put("producttype", name(productType));
    }

    public void setOperationType(OperationType operationType) {
        props.put("operationtype", name(operationType));
    }

    public void setOrderSort(OrderSort orderSort) {
        props.put("ordersort", name(orderSort));
    }

    public void setOverDesc(String overDesc) {
        props.put("overdesc", overDesc);
    }

    public void setOaBillNum(String oaBillNum) {
        props.put("oabillnum", oaBillNum);
    }

    public void setSourceBookedId(String sourceBookedId) {
        props.put("sourcebookedid", sourceBookedId);
    }

    public void setBookedName(String bookedName) {
        props.put("bookedname", bookedName);
    }

    public void setSourceTravelerId(String sourceTravelerId) {
        props.put("sourcetravelerid", sourceTravelerId);
    }

    public void setTravelerName(String travelerName) {
        props.put("travelername", travelerName);
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        props.put("totalamount", totalAmount);
    }

    public Map<String, Object> getExtPropMap() {
        return extPropMap;
    }

    public void setExtPropMap(Map<String, Object> extPropMap) {
        this.extPropMap = extPropMap;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        AbstractOrderModel copy = (AbstractOrderModel) super.clone();
        copy.props = new LinkedHashMap<>(props);
        copy.extPropMap = new LinkedHashMap<>(extPropMap);
        return copy;
    }
}
