/*
 * Turns one Ctrip hotel order JSON into order models. It returns an empty list for a null input,
 * for the 未提交 status, and for a pay type outside PAY_TYPE_LIST. Otherwise it fills one base model
 * from the order fields and clones it once per traveler in ClientInfo. A cancelled order also gets
 * a T-type clone per traveler.
 */
package yrpg.fi.em.plugin.other;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.HotelOrderModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.CTripHotelOrderConvert;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.business.trip.util.CTripHotelUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;

/**
 * 携程酒店订单转换：只处理支付方式为公司账户、第三方账户的订单
 *
 */
public class CTripHotelOrderSetNewStatusConvert extends CTripHotelOrderConvert {
    private static final Log logger = LogFactory.getLog(CTripHotelOrderSetNewStatusConvert.class);

    /**
     * The texts come from ResManager under the resource ids shown and are matched against the
     * order's PayType.
     */
    public static final List<String> PAY_TYPE_LIST = Arrays.asList(ResManager.loadKDString("公司账户","CTripHotelOrderConvert_2",
            "fi-er-business", new Object[0]),
            ResManager.loadKDString("第三方账户","CTripHotelOrderConvert_3",
                    "fi-er-business", new Object[0]));


    public static List<AbstractOrderModel> convert(JSONObject hotelObject) throws CloneNotSupportedException {
        // A null input gives an empty list rather than null.
        if (hotelObject == null) {
            return new ArrayList<>();
        }

        logger.info("商旅集成,携程订单,hotelObject:"+hotelObject.toString());

        List<AbstractOrderModel> orders = new ArrayList<>(4);
        HotelOrderModel hotelOrderModel = new HotelOrderModel();
        String orderStatus = hotelObject.getString("OrderStatus");
        // A not-submitted order returns before any model is added, so it is never stored.
        if (ResManager.loadKDString("未提交","CTripHotelOrderConvert_0",
                "fi-er-business", new Object[0]).equals(orderStatus)){//数据不入库
            return orders;
        }
        hotelOrderModel.setServer(Supplier.XIECHENG.name());
        String payType = hotelObject.getString("PayType");
        if(!PAY_TYPE_LIST.contains(payType)){//支付方式不在以上2种
            return new ArrayList<>();
        }
        hotelOrderModel.setOrderDate(hotelObject.getDate("OrderDate"));
        hotelOrderModel.setOrderNum(hotelObject.getString("OrderID"));
        // The parent order number stays the raw OrderID even when per-traveler suffixes are added
        // to the order number below.
        hotelOrderModel.setParentOrderNum(hotelObject.getString("OrderID"));
        hotelOrderModel.setOrderType(AbstractOrderModel.OrderType.O);
        hotelOrderModel.setHappendDate(hotelObject.getDate("OrderDate"));
        // Statuses not listed in setOrderStatus set the order status to null.
        hotelOrderModel.setOrderStatus(setOrderStatus(orderStatus));
        hotelOrderModel.setOrderNatrue(setOrderNatrue(hotelObject.getString("Corp_payType")));
        // PayType already passed PAY_TYPE_LIST here. The switch, however, compares with the
        // literal Chinese texts, so a passing value that differs from those literals maps to B.
        hotelOrderModel.setProductType(setProductType(payType));
        hotelOrderModel.setOverDesc(hotelObject.getString("LowPriceRC_VV"));
        // true gives domestic operation type A with sort A; false gives E with sort B.
        if(hotelObject.getBoolean("IsDomestic")){// 国内/国际 A/E
            hotelOrderModel.setOperationType(AbstractOrderModel.OperationType.A);
            hotelOrderModel.setOrderSort(AbstractOrderModel.OrderSort.A);
        } else {
            hotelOrderModel.setOperationType(AbstractOrderModel.OperationType.E);
            hotelOrderModel.setOrderSort(AbstractOrderModel.OrderSort.B);
        }
        hotelOrderModel.setOaBillNum(hotelObject.getString("JourneyNo"));
        hotelOrderModel.setSourceBookedId(hotelObject.getString("PreEmployeeID"));
        hotelOrderModel.setBookedName(hotelObject.getString("PreEmployeeName"));
        hotelOrderModel.setTravelerName(hotelObject.getString("ClientName"));
        hotelOrderModel.setCityName(hotelObject.getString("CityName"));
        hotelOrderModel.setHotelName(hotelObject.getString("HotelName"));
        hotelOrderModel.setHotelAddress(hotelObject.getString("Address"));
        hotelOrderModel.setCheckinDate(TripCommonUtil.convertToDate(hotelObject.getString("StartTime")));
        hotelOrderModel.setCheckoutDate(TripCommonUtil.convertToDate(hotelObject.getString("EndTime")));
        hotelOrderModel.setRoomStyleName(hotelObject.getString("RoomName"));
        hotelOrderModel.setRoomCount(hotelObject.getIntValue("RoomQuantity"));
        hotelOrderModel.setPriceBillingType(CTripHotelUtil.dealInvoiceType(hotelObject));

        //o单相关信息
        JSONArray travelers = hotelObject.getJSONArray("ClientInfo");
        int size = travelers.size();
        for (int j = 0; j < size; j++) {
            // Each traveler starts from a clone of the base model, so the shared order fields are
            // copied before the traveler's own id, name and amount are set.
            HotelOrderModel hotelTravelersOrderModel = (HotelOrderModel) hotelOrderModel.clone();
            JSONObject traveler = travelers.getJSONObject(j);
            hotelTravelersOrderModel.setSourceTravelerId(traveler.getString("EmployeeID"));
            hotelTravelersOrderModel.setTravelerName(traveler.getString("ClientName"));
            // The amount is reset to ConvertUtil's initial order amount for each traveler model.
            hotelTravelersOrderModel.setTotalAmount(ConvertUtil.getOrderAmountInit());

            // Example: OrderID 123 with two travelers gives order numbers 123-1 and 123-2. A
            // single traveler keeps 123.
            if(size > 1){//若多人多订单信息，订单号加序号
                hotelTravelersOrderModel.setOrderNum(hotelOrderModel.getOrderNum() + "-" + (j + 1));
            }
            orders.add(hotelTravelersOrderModel);

            // A cancelled order adds one refund model per traveler, cloned after the suffix is
            // set. Example: 123-1 gives 123-1-T1, with order and happen dates set to now and the
            // amount reset.
            if(orderStatus.equals(ResManager.loadKDString("已取消","CTripHotelOrderConvert_1",
                    "fi-er-business", new Object[0]))){
                HotelOrderModel hotelRefundOrderModel = (HotelOrderModel) hotelTravelersOrderModel.clone();
                hotelRefundOrderModel.setOrderNum(hotelRefundOrderModel.getOrderNum() + "-T1");
                hotelRefundOrderModel.setOrderDate(new Date());
                hotelRefundOrderModel.setOrderType(AbstractOrderModel.OrderType.T);
                hotelRefundOrderModel.setHappendDate(new Date());
                hotelRefundOrderModel.setTotalAmount(ConvertUtil.getOrderAmountInit());
                orders.add(hotelRefundOrderModel);
            }

        }
        // Example: a cancelled order with two travelers returns four models, two O and two T.
        return orders;
    }

    /**
     * Both company-paid account texts map to A; any other text maps to B.
     */
    private static AbstractOrderModel.ProductType setProductType(String payType) {
        switch (payType){
            case "公司账户":
            case "第三方账户":
                return AbstractOrderModel.ProductType.A;
            default:
                return AbstractOrderModel.ProductType.B;
        }
    }

    /**
     * 公费 maps to A. 自费 and every other value map to B.
     */
    private static AbstractOrderModel.OrderNatrue setOrderNatrue(String corp_payType) {
        switch (corp_payType){
            case "公费":
                return AbstractOrderModel.OrderNatrue.A;
            case "自费":
            default:
                return AbstractOrderModel.OrderNatrue.B;
        }
    }

    // 授权通过与已确认等状态同样视为E
    private static HotelOrderModel.OrderStatus setOrderStatus(String orderStatus) {
        // Any status not listed returns null.
        switch (orderStatus){
            case "已收款":
            case "已付款":
            case "已确认":
                return HotelOrderModel.OrderStatus.E;
            case "授权通过":
                return HotelOrderModel.OrderStatus.E;
            case "已成交":
                return HotelOrderModel.OrderStatus.G;
            case "已取消"://T单类型需要匹配此状态，若切换环境2者都应进行同步
                return HotelOrderModel.OrderStatus.I;
            case "确认中":
                return HotelOrderModel.OrderStatus.C;
            default:
                return null;
        }
    }


}
