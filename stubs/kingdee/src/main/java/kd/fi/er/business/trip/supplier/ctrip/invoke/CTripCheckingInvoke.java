// Stand-in of the Kingdee Cosmic platform: pulls Ctrip statement details and saves them to the checking bills.
package kd.fi.er.business.trip.supplier.ctrip.invoke;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.exception.TripSyncLogUtils;
import kd.fi.er.business.trip.model.TripSyncLogParam;
import kd.fi.er.business.trip.supplier.Supplier;

public class CTripCheckingInvoke {

    static final String SETTLEMENT_URL = "https://ct.ctrip.com/switchapi/Settlement/SearchSettlementDetail";

    /** Answer list, checking entity, operationtype. */
    private static final String[][] TYPES = {
        {"FlightSettlementList", "er_planecheckingbill", "2"}, {"HotelSettlementList", "er_hotelcheckingbill", "1"},
        {"CarSettlementList", "er_vehiclecheckingbill", "5"}, {"TrainSettlementList", "er_traincheckingbill", "6"},
        {"MealSettlementList", "er_mealcheckingbill", "7"}};

    protected TripSyncLogParam tripSyncLogParam = new TripSyncLogParam();

    protected String supplier() {
        return Supplier.XIECHENG.name();
    }

    /**
     * The platform's call: process, then each statement detail saved (by ordernum) to its checking entity with
     * server, ordernum, oabillnum, bookedname, sourcebookedid, operationtype, amount; handleAfterSave; the call logged.
     */
    public Map<String, DynamicObject> execute(Map<String, Object> params) {
        tripSyncLogParam.setStatus("B");
        JSONObject answer = process(params);
        Map<String, DynamicObject> details = new LinkedHashMap<>();
        for (String[] type : TYPES) {
            for (JSONObject item : answer == null ? Collections.<JSONObject>emptyList() : CTripOrderInvoke.list(answer, type[0])) {
                String orderNum = item.getString("OrderID");
                DynamicObject detail = CTripOrderInvoke.record(type[1], orderNum);
                detail.set("server", supplier());
                detail.set("ordernum", orderNum);
                detail.set("oabillnum", item.getString("JourneyNo"));
                detail.set("bookedname", item.getString("PreEmployeeName"));
                detail.set("sourcebookedid", CTripOrderInvoke.user(item.getString("PreEmployeeID")));
                detail.set("operationtype", type[2]);
                detail.set("amount", item.getBigDecimal("Amount"));
                SaveServiceHelper.save(new DynamicObject[]{detail});
                details.put(orderNum, detail);
            }
        }
        handleAfterSave(details);
        TripSyncLogUtils.sendReqSyncMsgNew(Collections.singletonList(tripSyncLogParam), params);
        return details;
    }

    /** Searches Ctrip's statement details with the caller's parameters; null unless Status.Success. */
    protected JSONObject process(Map params) {
        JSONObject post = new JSONObject();
        for (Object key : params.keySet()) {
            post.put(String.valueOf(key), params.get(key));
        }
        return CTripOrderInvoke.search(tripSyncLogParam, SETTLEMENT_URL, post);
    }

    /** After the details are saved: ordernum -> saved detail. */
    protected void handleAfterSave(Map<String, DynamicObject> checkingbillDetailMapping) {
    }
}
