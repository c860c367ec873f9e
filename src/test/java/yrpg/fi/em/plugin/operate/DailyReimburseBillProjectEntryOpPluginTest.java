/*
 * Checks the plugins that fill a reimbursement bill's project summary rows from its expense rows.
 * Each bill is saved with one summary row marked OLD and with expense rows built from a list of
 * field names. The test then registers and runs one operation and reloads the bill. Its summary
 * rows are returned as sorted strings, so the tests can tell whether the plugin rebuilt the rows
 * or left them alone.
 */
package yrpg.fi.em.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import standin.Converts;
import standin.Host;
import standin.Operations;
import standin.Store;

class DailyReimburseBillProjectEntryOpPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * The OLD row shows whether the plugin replaced the summary rows: it stays only if the plugin
     * did nothing. Each row array gives values in the order of fields.
     */
    private static DynamicObject bill(String entity, String[] fields, Object[]... rows) {
        DynamicObject bill = Store.newObject(entity);
        bill.getDynamicObjectCollection("yrpg_entryentity").addNew().set("yrpg_entryprojectno", "OLD");
        for (Object[] values : rows) {
            DynamicObject row = bill.getDynamicObjectCollection("expenseentryentity").addNew();
            for (int i = 0; i < fields.length; i++) {
                row.set(fields[i], values[i]);
            }
        }
        return Store.save(bill);
    }

    /**
     * Registers the plugin under the given operation immediately before running it, so one plugin
     * can be tried under several operation keys.
     */
    private static List<String> projectRows(String op, DynamicObject bill, Class<? extends AbstractOperationServicePlugIn> plugin) {
        String entity = bill.getDataEntityType().getName();
        Operations.register(entity, op, plugin);
        Operations.execute(op, entity, new DynamicObject[]{bill}, null);
        List<String> rows = new ArrayList<>();
        for (DynamicObject row : Store.load(entity, bill.getPkValue()).getDynamicObjectCollection("yrpg_entryentity")) {
            rows.add(row.getString("yrpg_entryprojectno") + ":" + row.getLong("yrpg_projectnoid1") + "/"
                    + row.getLong("yrpg_projectnoentryid1") + "=" + row.getBigDecimal("yrpg_wbamount").toPlainString()
                    + "/" + row.getBigDecimal("yrpg_wbcuramount").toPlainString());
        }
        // Sorted because the tests compare against a fixed list and should not depend on the order
        // in which the plugin writes rows.
        rows.sort(null);
        return rows;
    }

    private static BigDecimal dec(String v) {
        return new BigDecimal(v);
    }

    @Test
    void dailySubmitSumsProjectRowsBySourceBillAndEntry() {
        // On the daily bill, project rows are keyed by wbsrcbillid and wbsrcentryid and summed
        // from the approved amount in currency.
        String[] fields = {"wbsrcbillid", "wbsrcentryid", "yrpg_projectno", "expeapprovecurramount"};
        DynamicObject bill = bill("er_dailyreimbursebill", fields, new Object[]{1L, 11L, "XM1", dec("10")},
                new Object[]{1L, 11L, "XM1", dec("5")}, new Object[]{1L, 12L, "XM1", dec("7")},
                new Object[]{2L, 21L, "XM2", dec("3")}, new Object[]{3L, 31L, "", dec("9")});
        // 1/11 sums 10 + 5 = 15, 1/12 keeps 7 and 2/21 keeps 3, with both amount fields set to the
        // same sum. The 3/31 row has an empty project number and gets no summary row, and the OLD
        // row is removed.
        assertEquals("[XM1:1/11=15/15, XM1:1/12=7/7, XM2:2/21=3/3]",
                projectRows("submit", bill, DailyReimburseBillProjectEntryOpPlugin.class).toString());
        // On save the daily plugin leaves the bill alone, so only the seeded OLD row is read back.
        assertEquals("[OLD:0/0=0/0]", projectRows("save", bill("er_dailyreimbursebill", fields,
                new Object[]{1L, 11L, "XM1", dec("10")}), DailyReimburseBillProjectEntryOpPlugin.class).toString());
    }

    @Test
    void reimbursementSaveSumsProjectRowsAndPutsOneProjectNoOnEveryExpenseRow() {
        String[] fields = {"yrpg_projectnoid", "yrpg_projectnoentryid", "entryprojectno", "wbamount"};
        // The third row has no project fields. After save the rows still sum to 10 + 5 = 15 for
        // XM1, and that project number is copied onto the third row.
        DynamicObject bill = bill("er_publicreimbursebill", fields, new Object[]{1L, 11L, "XM1", dec("10")},
                new Object[]{1L, 11L, "XM1", dec("5")}, new Object[]{null, null, null, dec("4")});
        assertEquals("[XM1:1/11=15/15]", projectRows("save", bill, ReimburseBillProjectEntryOpPlugin.class).toString());
        assertEquals("XM1", Store.load("er_publicreimbursebill", bill.getPkValue())
                .getDynamicObjectCollection("expenseentryentity").get(2).getString("entryprojectno"));
        // The same plugin works for the daily bill on audit, reading yrpg_projectno instead of
        // entryprojectno.
        String[] daily = {"yrpg_projectnoid", "yrpg_projectnoentryid", "yrpg_projectno", "expeapprovecurramount"};
        assertEquals("[XM2:2/21=8/8]", projectRows("audit", bill("er_dailyreimbursebill", daily,
                new Object[]{2L, 21L, "XM2", dec("8")}), ReimburseBillProjectEntryOpPlugin.class).toString());
    }

    @Test
    void reimbursementWithoutProjectNoTakesItFromItsSourceContract() {
        DynamicObject contract = Store.newObject("er_contractbill");
        contract.getDynamicObjectCollection("projectentryentity").addNew().set("projectbillno", "XM9");
        Store.save(contract);
        DynamicObject bill = bill("er_publicreimbursebill", new String[]{"wbamount"}, new Object[]{dec("4")});
        // Records a conversion link from the contract to the reimbursement; that link is the only
        // place the reimbursement can find the project number.
        Converts.link("er_contractbill", contract.getPkValue(), "er_publicreimbursebill", bill.getPkValue(), null, null);
        // No expense row carries project ids, so the OLD row is removed and none is added, yet the
        // expense row takes XM9 from the linked contract.
        assertEquals("[]", projectRows("submit", bill, ReimburseBillProjectEntryOpPlugin.class).toString());
        assertEquals("XM9", Store.load("er_publicreimbursebill", bill.getPkValue())
                .getDynamicObjectCollection("expenseentryentity").get(0).getString("entryprojectno"));
    }
}
