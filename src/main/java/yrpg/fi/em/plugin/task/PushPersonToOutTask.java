/*
 * Static helpers that record an outbound API call in two entities. saveApiLog writes the
 * openapi_log_data header and returns its id, and saveDetailApiLog writes the openapi_log_detail
 * row under that id, so the header must be saved first. Both read the same logMap keys.
 */
package yrpg.fi.em.plugin.task;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

public class PushPersonToOutTask extends AbstractTask implements Plugin {

    public static final Log log = LogFactory.getLog(PushPersonToOutTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
    }

    /**
     * Copies opname, opdesc, request, response, username, thirdappname and status from logMap, and
     * stamps the current time. The primary key is assigned before saving, so the returned id is
     * known.
     */
    public static long saveApiLog(Map<String, Object> logMap){
        DynamicObject apiLog = BusinessDataServiceHelper.newDynamicObject("openapi_log_data");
        ORM.create().setPrimaryKey(apiLog);
        apiLog.set("opname", logMap.get("opname"));
        apiLog.set("opdesc", logMap.get("opdesc"));
        if(logMap.get("request")!=null){
            // Long values are truncated: a 3000-character request keeps its first 2000 characters,
            // and a null entry becomes an empty string.
            apiLog.set("request", logMap.get("request").toString().length() > 2000 ? logMap.get("request").toString().substring(0,2000)  : logMap.get("request"));
        }else{
            apiLog.set("request","");
        }
        if(logMap.get("response")!=null){
            apiLog.set("response", logMap.get("response").toString().length() > 2000 ? logMap.get("response").toString().substring(0,2000)  : logMap.get("response"));
        }else{
            apiLog.set("response","");
        }
        apiLog.set("opdate", new Date());
        apiLog.set("username", logMap.get("username"));
        apiLog.set("thirdappname", logMap.get("thirdappname"));
        apiLog.set("status", logMap.get("status"));
        SaveServiceHelper.save(new DynamicObject[]{apiLog});
        return apiLog.getLong("id");
    }

    /**
     * Stores the request and response in full, without the 2000-character cut. Both keys must be
     * present, because toString is called on each.
     */
    public static void saveDetailApiLog(Map<String, Object> logMap, long id){
        DynamicObject apiLog = BusinessDataServiceHelper.newDynamicObject("openapi_log_detail");
        apiLog.set("username", logMap.get("username"));
        apiLog.set("opdate", new Date());
        apiLog.set("reqpara_tag", logMap.get("request").toString());
        apiLog.set("resppara_tag", logMap.get("response").toString());
        apiLog.set("id", id);
        SaveServiceHelper.save(new DynamicObject[]{apiLog});
    }
}
