/*
 * Tests the audit plugins on yrpg_busiline that push a record into the budget model YZJ001.
 * BaseAuditToBGOpPlugin calls MemberService addnew, update and move for dimension JTYW through
 * DispatchServiceHelper. BaseAuditToBGPropertyOpPlugin calls PropertyValueService add or update
 * for property YJYSZX on the Entity dimension. The services are registered as lambdas that log
 * into calls, so the assertions compare the call sequence and its parameters. A service error
 * comes back as a KDBizException carrying that error's text.
 */
package yrpg.fi.em.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import standin.Host;
import standin.Operations;
import standin.Store;

class BaseAuditFlagOpPluginTest {

    /**
     * Recorded service calls, in call order, each as
     * method:model/dimension/number/parent/property.
     */
    private final List<String> calls = new ArrayList<>();
    private DynamicObject model;

    @BeforeEach
    void reset() {
        Host.reset();
        model = Store.add("epm_model", "name", "扬子江预算模型", "shownumber", "YZJ001");
        for (String method : new String[]{"addnew", "update", "move"}) {
            // Every MemberService method records its call and replies with null, which lets the
            // audit finish.
            DispatchServiceHelper.register("MemberService", method, p -> record(method, (Map<?, ?>) p[0]));
        }
    }

    private Object record(String method, Map<?, ?> params) {
        // Only the first entry of the members list is recorded.
        Map<?, ?> member = (Map<?, ?>) ((List<?>) params.get("members")).get(0);
        calls.add(method + ":" + params.get("modelNumber") + "/" + params.get("dimNumber") + "/" + member.get("number")
                + "/" + member.get("parent") + "/" + member.get("prop.JTYWYXJZ.number"));
        return null;
    }

    private static void audit(DynamicObject record) {
        Operations.execute("audit", "yrpg_busiline", new DynamicObject[]{record}, null);
    }

    @Test
    void auditedRecordIsAddedToTheBudgetDimension() {
        // Run together with BaseAuditFlagOpPlugin, an unknown member is first added and then
        // updated. Its parent P01 comes from the record's parent, and yrpg_allow true gives the
        // property value JTYWY01.
        Operations.register("yrpg_busiline", "audit", BaseAuditFlagOpPlugin.class, BaseAuditToBGOpPlugin.class);
        DynamicObject parent = Store.add("yrpg_busiline", "number", "P01");
        audit(Store.add("yrpg_busiline", "number", "C01", "name", "研发线", "parent", parent, "yrpg_allow", true));
        assertEquals("[addnew:YZJ001/JTYW/C01/P01/JTYWY01, update:YZJ001/JTYW/C01/P01/JTYWY01]", calls.toString());
    }

    @Test
    void knownMemberIsUpdatedAndMovedWhenItsParentChanged() {
        Operations.register("yrpg_busiline", "audit", BaseAuditToBGOpPlugin.class);
        // C01 already exists in this model and dimension under P00.
        Store.add("epm_userdefinedmembertree", "number", "C01", "model", model, "dimension", Store.add("epm_dimension", "number", "JTYW"),
                "parent", Store.add("epm_userdefinedmembertree", "number", "P00"));
        audit(Store.add("yrpg_busiline", "number", "C01", "name", "研发线", "yrpg_allow", false));
        // With no parent on the record, JTYW is sent as the parent, and yrpg_allow false gives
        // JTYWY02. Because the stored parent differs, a move follows the update.
        assertEquals("[update:YZJ001/JTYW/C01/JTYW/JTYWY02, move:YZJ001/JTYW/C01/JTYW/null]", calls.toString());
        // An update reply with an errors map keyed by member number makes the audit fail with that
        // map's text.
        DispatchServiceHelper.register("MemberService", "update", p -> Collections.singletonMap("errors",
                Collections.singletonMap("C01", "成员编码已存在")));
        assertEquals("成员编码已存在", assertThrows(KDBizException.class,
                () -> audit(Store.add("yrpg_busiline", "number", "C01", "yrpg_allow", false))).getMessage());
    }

    @Test
    void auditedRecordBecomesAnEntityPropertyValue() {
        Operations.register("yrpg_busiline", "audit", BaseAuditToBGPropertyOpPlugin.class);
        // A second model exists, yet the add below still targets YZJ001.
        Store.add("epm_model", "name", "其他模型", "shownumber", "QT001");
        DispatchServiceHelper.register("PropertyValueService", "add", p -> {
            Map<?, ?> m = (Map<?, ?>) p[0];
            calls.add("add:" + m.get("modelNumber") + "/" + m.get("dimensionNumber") + "/" + m.get("propertyNumber") + "/" + m.get("number") + "/" + m.get("name"));
            return "{success=true}";
        });
        // A plain string reply from update becomes the exception message.
        DispatchServiceHelper.register("PropertyValueService", "update", p -> "属性值不存在");
        audit(Store.add("yrpg_busiline", "number", "C01", "name", "研发线"));
        // C01 has no stored eb_custompropertyvalue, so it is added with its number and name.
        assertEquals("[add:YZJ001/Entity/YJYSZX/C01/研发线]", calls.toString());
        // C02 already exists under YJYSZX in this model and dimension, so update is called, and
        // its text becomes the exception message.
        Store.add("eb_custompropertyvalue", "number", "C02", "property", Store.add("eb_customproperty", "number", "YJYSZX",
                "model", model, "dimension", Store.add("epm_dimension", "number", "Entity")));
        assertEquals("属性值不存在", assertThrows(KDBizException.class,
                () -> audit(Store.add("yrpg_busiline", "number", "C02", "name", "销售线"))).getMessage());
    }
}
