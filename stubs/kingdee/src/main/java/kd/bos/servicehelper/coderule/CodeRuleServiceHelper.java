// Stand-in of the Kingdee Cosmic platform: bill numbers from an in-memory counter per entity ("entity-000001").
package kd.bos.servicehelper.coderule;

import java.util.HashMap;
import java.util.Map;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final Map<String, Integer> COUNTERS = new HashMap<>();

    public static CodeRuleInfo getCodeRule(String entityName, DynamicObject dataEntity, String orgId) {
        return new CodeRuleInfo(entityName);
    }

    public static String getNumber(CodeRuleInfo codeRule, DynamicObject dataEntity) {
        return next(codeRule.getBizObjectId());
    }

    public static String getNumber(String entityName, DynamicObject dataEntity, String orgId) {
        return next(entityName);
    }

    private static synchronized String next(String entityName) {
        int n = COUNTERS.merge(entityName, 1, Integer::sum);
        return String.format("%s-%06d", entityName, n);
    }
}
