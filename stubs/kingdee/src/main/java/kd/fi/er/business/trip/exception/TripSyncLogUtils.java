// Stand-in of the Kingdee Cosmic platform: saves the trip integration's call logs to the store (er_tripsynclog).
package kd.fi.er.business.trip.exception;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.trip.model.TripSyncLogParam;

public final class TripSyncLogUtils {

    private TripSyncLogUtils() {
    }

    public static void sendReqSyncMsgNew(List<TripSyncLogParam> logParams, Map<String, Object> params) {
        List<DynamicObject> logs = new ArrayList<>();
        for (TripSyncLogParam param : logParams) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject("er_tripsynclog");
            log.set("server", params == null ? null : params.get("server"));
            log.set("billid", param.getBillid());
            log.set("billno", param.getBillno());
            log.set("requesturl", param.getRequesturl());
            log.set("requestdata", param.getRequestdata() == null ? null : String.valueOf(param.getRequestdata()));
            log.set("responsedata", param.getResponsedata());
            log.set("status", param.getStatus());
            log.set("createtime", new Date());
            logs.add(log);
        }
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }
}
