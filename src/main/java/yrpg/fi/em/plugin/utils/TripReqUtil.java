/*
 * Totals the plane, hotel and train orders recorded against one application number and reports
 * their overall time span. findOrders runs one query per entry in ORDER_BILLS, filtering on
 * oabillnum. It folds each order into a running amount, an order count, the earliest start and the
 * latest end.
 */
package yrpg.fi.em.plugin.utils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 出差申请单工具：汇总申请单下已有的商旅订单（机票、酒店、火车票）
 */
public class TripReqUtil {

    /** 订单单据，及其开始时间、结束时间字段 */
    private static final String[][] ORDER_BILLS = {
            {"er_planebill", "takeofftime", "landingtime"},
            {"er_hotelbill", "checkindate", "checkoutdate"},
            {"er_trainbill", "departtime", "arrivetime"}};

    /**
     * 查询申请单已有订单
     *
     * @param billno 申请单号（订单上的 oabillnum）
     * @param index  商旅平台：A 汇联易，B 携程；其它平台没有商旅订单
     * @return isEmpty 是否没有订单，amount 订单总金额，begin 最早开始时间，end 最晚结束时间
     */
    public Map<String, Object> findOrders(String billno, String index) {
        Map<String, Object> result = new HashMap<>();
        BigDecimal amount = BigDecimal.ZERO;
        Date begin = null;
        Date end = null;
        int count = 0;
        // For any other platform no query runs, and the result is isEmpty true, amount zero, and
        // begin and end null.
        if ("A".equals(index) || "B".equals(index)) {
            for (String[] bill : ORDER_BILLS) {
                DynamicObjectCollection orders = QueryServiceHelper.query(bill[0], "totalamount," + bill[1] + "," + bill[2],
                        new QFilter[]{new QFilter("oabillnum", "=", billno)});
                for (DynamicObject order : orders) {
                    // Counted even when its amount is null, so an order without an amount still
                    // makes isEmpty false.
                    count++;
                    if (order.getBigDecimal("totalamount") != null) {
                        amount = amount.add(order.getBigDecimal("totalamount"));
                    }
                    Date from = order.getDate(bill[1]);
                    Date to = order.getDate(bill[2]);
                    // Null times are ignored. A flight taking off on day 2 and a hotel checked
                    // into on day 1 give begin day 1.
                    if (from != null && (begin == null || from.before(begin))) {
                        begin = from;
                    }
                    if (to != null && (end == null || to.after(end))) {
                        end = to;
                    }
                }
            }
        }
        result.put("isEmpty", count == 0);
        result.put("amount", amount);
        result.put("begin", begin);
        result.put("end", end);
        return result;
    }
}
