/*
 * Tests BfInformationOpPlugin on daily and public reimbursements that reference
 * yrpg_bfinformations card-flow records from an expense row's multi-base field. Submit sets
 * yrpg_isuse on each referenced flow, and unsubmit or noapprive clears it. Submit is refused when
 * a flow is already used, too old, or referenced by two bills in one batch.
 */
package yrpg.fi.em.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import standin.Host;
import standin.Operations;
import standin.Store;

class BfInformationOpPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
        // Registers all three operations on both entities, so every test below runs through the
        // plugin.
        for (String entity : new String[]{"er_dailyreimbursebill", "er_publicreimbursebill"}) {
            for (String op : new String[]{"submit", "unsubmit", "noapprive"}) {
                Operations.register(entity, op, BfInformationOpPlugin.class);
            }
        }
    }

    private static DynamicObject flow(int monthsAgo, boolean used) {
        // Local midnight, monthsAgo months and one more day before today, so each flow is just
        // past its month mark.
        Date date = Date.from(LocalDate.now().minusMonths(monthsAgo).minusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant());
        return Store.add("yrpg_bfinformations", "yrpg_trsdte", date, "yrpg_isuse", used);
    }

    /**
     * The key is yrpg_bfinfos on daily bills and yrpg_bfinfog on public ones; each flow goes in
     * fbasedataid.
     */
    private static DynamicObject bill(String entity, String key, DynamicObject... flows) {
        DynamicObject bill = Store.add(entity);
        DynamicObject row = bill.getDynamicObjectCollection("expenseentryentity").addNew();
        for (DynamicObject f : flows) {
            row.getDynamicObjectCollection(key).addNew().set("fbasedataid", f);
        }
        return Store.save(bill);
    }

    private static void run(String op, DynamicObject... bills) {
        // The entity name comes from the first bill, so all bills passed together must share one
        // entity.
        Operations.execute(op, bills[0].getDataEntityType().getName(), bills, null);
    }

    /**
     * Reloads the flow to see the flag as saved.
     */
    private static boolean used(DynamicObject flow) {
        return Store.load("yrpg_bfinformations", flow.getPkValue()).getBoolean("yrpg_isuse");
    }

    @Test
    void submitMarksTheCardFlowsUsedAndUnsubmitFreesThem() {
        DynamicObject f1 = flow(1, false);
        DynamicObject f2 = flow(2, false);
        DynamicObject daily = bill("er_dailyreimbursebill", "yrpg_bfinfos", f1);
        run("submit", daily);
        assertEquals(true, used(f1));
        run("unsubmit", daily);
        assertEquals(false, used(f1));
        DynamicObject pub = bill("er_publicreimbursebill", "yrpg_bfinfog", f2);
        run("submit", pub);
        assertEquals(true, used(f2));
        run("noapprive", pub);
        assertEquals(false, used(f2));
    }

    @Test
    void submitRefusesUsedExpiredOrSharedFlows() {
        String stale = "提交失败 ! 商务卡流水字段里面存在 已使用或者过期 的商务卡流水信息单";
        assertEquals(stale, assertThrows(KDBizException.class,
                () -> run("submit", bill("er_dailyreimbursebill", "yrpg_bfinfos", flow(1, true)))).getMessage());
        // A flow three months and a day old is refused while a two-month one passes, so the age
        // limit falls between them.
        assertEquals(stale, assertThrows(KDBizException.class,
                () -> run("submit", bill("er_dailyreimbursebill", "yrpg_bfinfos", flow(3, false)))).getMessage());
        DynamicObject shared = flow(1, false);
        assertEquals("提交失败 ! 单据中存在相同的商务卡流水信息单 ", assertThrows(KDBizException.class, () -> run("submit",
                bill("er_dailyreimbursebill", "yrpg_bfinfos", shared), bill("er_dailyreimbursebill", "yrpg_bfinfos", shared))).getMessage());
        // The refused submit leaves the shared flow unused.
        assertEquals(false, used(shared));
    }
}
