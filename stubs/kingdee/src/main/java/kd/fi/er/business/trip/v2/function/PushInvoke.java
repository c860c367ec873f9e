// Stand-in of the Kingdee Cosmic platform: trip framework (v2) push: posts each record to the supplier address and logs each call.
package kd.fi.er.business.trip.v2.function;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.fi.er.business.servicehelper.HttpServiceHelper;
import kd.fi.er.business.trip.model.TripSyncLogParam;

public class PushInvoke {

    protected List<TripSyncLogParam> tripSyncLogParamList = new ArrayList<>();

    /** The supplier address of this invoke, from the framework's params ("url"). */
    protected String url;

    /**
     * params: "url" the supplier address, "data" the record to push or a collection of records.
     * Returns batpush's answer for one record, or the list of answers for a collection.
     */
    public Object execute(Map<String, Object> params) {
        url = (String) params.get("url");
        Object data = params.get("data");
        if (!(data instanceof Collection)) {
            return batpush(data);
        }
        List<Object> answers = new ArrayList<>();
        for (Object record : (Collection<?>) data) {
            answers.add(batpush(record));
        }
        return answers;
    }

    /** Pushes one record with httpPost; the call is logged (status A, or B when it throws). */
    public Object batpush(Object t) {
        TripSyncLogParam log = new TripSyncLogParam();
        log.setRequesturl(url);
        log.setRequestdata(t);
        log.setStatus("B");
        tripSyncLogParamList.add(log);
        try {
            String answer = httpPost(url, t);
            log.setResponsedata(answer);
            log.setStatus("A");
            return answer;
        } catch (RuntimeException e) {
            log.setResponsedata(e.getMessage());
            throw e;
        }
    }

    /** Posts the record as JSON. */
    public String httpPost(String url, Object o) {
        return HttpServiceHelper.PostData(url, JSON.toJSONString(o));
    }
}
