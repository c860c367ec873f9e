/*
 * Tests two form plugins. The first test checks which bill operations AdjustAttachFormPlugin flags
 * with the updateAttachRelation option. The second checks that the checking-pay list is narrowed
 * by the cost-centre mapping of the current user.
 */
package yrpg.fi.em.plugin.other;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import standin.FormView;
import standin.Forms;
import standin.Host;
import standin.Operations;
import standin.Store;

class AdjustAttachFormPluginTest {

    /**
     * An empty plugin, registered so each operation actually runs and its option can be read back
     * through lastPlugins.
     */
    public static class Operation extends AbstractOperationServicePlugIn {
    }

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void saveAndSubmitAskForTheAttachmentLinksToBeUpdated() {
        FormView view = Forms.bill("er_dailyreimbursebill").plugin(AdjustAttachFormPlugin.class).open(null);
        StringBuilder flags = new StringBuilder();
        for (String op : new String[]{"save", "submit", "audit"}) {
            Operations.register("er_dailyreimbursebill", op, Operation.class);
            view.operate(op);
            // "-" is appended when the operation carries no updateAttachRelation variable.
            flags.append(Operations.lastPlugins().get(0).getOption().getVariableValue("updateAttachRelation", "-"));
        }
        // Save and submit are flagged with 1; audit is not flagged.
        assertEquals("11-", flags.toString());
    }

    /**
     * Opens the list filtered on status C and on the company's id, then joins the bill numbers of
     * up to ten rows.
     */
    private static String list(DynamicObject company) {
        FormView view = Forms.list("er_checkingpaybill").plugin(BaseDataRuleCommonFilterListPlugin.class)
                .filterColumn("billstatus", "C").filterColumn("company", company.getString("id")).open(null);
        StringBuilder s = new StringBuilder();
        for (DynamicObject row : view.listData(0, 10)) {
            s.append(row.getString("billno"));
        }
        return s.toString();
    }

    @Test
    void listShowsTheUsersMappedCostCentresInAnyCompany() {
        DynamicObject user = Store.add("bos_user", "name", "张三");
        RequestContext.get().setCurrUserId(user.getLong("id"));
        DynamicObject[] centres = {Store.add("bos_costcenter", "number", "CC1"), Store.add("bos_costcenter", "number", "CC2"),
                Store.add("bos_costcenter", "number", "CC3")};
        DynamicObject c100 = Store.add("bos_org", "number", "C100");
        DynamicObject c200 = Store.add("bos_org", "number", "C200");
        Store.add("er_checkingpaybill", "billno", "A", "billstatus", "C", "std_costcenter", centres[0], "company", c200);
        Store.add("er_checkingpaybill", "billno", "B", "billstatus", "C", "std_costcenter", centres[2], "company", c100);
        Store.add("er_checkingpaybill", "billno", "C", "billstatus", "A", "std_costcenter", centres[1], "company", c100);
        // With no mapping, both status-C bills appear even though A belongs to C200 and the
        // company filter names C100. C is left out by its status.
        assertEquals("AB", list(c100));
        DynamicObject mapping = Store.add("yrpg_costcentermapping", "yrpg_user", user);
        for (int i = 0; i < 2; i++) {
            mapping.getDynamicObjectCollection("yrpg_entryentity").addNew().set("yrpg_costcenterfield", centres[i]);
        }
        Store.save(mapping);
        // After the user is mapped to CC1 and CC2, B drops out because it is in CC3. A stays
        // because it is in CC1, and C stays excluded by its status.
        assertEquals("A", list(c100));
    }
}
