// Stand-in of the Kingdee Cosmic platform: EPM rule execution logs, saved to the store (eb_ruleexeclog).
package kd.epm.eb.formplugin.ruleexec.service;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class RuleExecLogService {

    private static final RuleExecLogService INSTANCE = new RuleExecLogService();

    public static RuleExecLogService getInstance() {
        return INSTANCE;
    }

    /** Saves a new job log of the model and returns its id. */
    public Long createJonLog(Long modelId, String name) {
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("eb_ruleexeclog");
        log.set("model", modelId);
        log.set("name", name);
        log.set("creator", RequestContext.get().getCurrUserId());
        log.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{log});
        return (Long) log.getPkValue();
    }
}
