// Stand-in of the Kingdee Cosmic platform: one rule case handed to the EPM rule execution service.
package kd.epm.eb.formplugin.ruleexec.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class RuleCaseExecContext {

    private final Long modelId;
    private final DynamicObject ruleCase;
    private final Long logId;

    public RuleCaseExecContext(Long modelId, DynamicObject ruleCase, Long logId) {
        this.modelId = modelId;
        this.ruleCase = ruleCase;
        this.logId = logId;
    }
}
