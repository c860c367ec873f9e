/*
 * Tests the limit plugins of the expense module against records held in Store. One plugin removes
 * usage records on unsubmit. Another checks trip requests against a person's yearly limit and
 * records their usage. A third builds person limits from level limits and rejects bad level
 * records. Each test resets Host, creates the user and expense item, and seeds the records it
 * needs. It then runs one plugin through run. Assertions read back the stored yrpg_costexecu usage
 * records, the stored yrpg_personlimit rows, or the OperationResult errors.
 */
package yrpg.fi.em.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.exception.KDBizException;
import standin.Host;
import standin.Operations;
import standin.Store;

class RemoveLimitOpPluginTest {

    /**
     * Read once from the current calendar; the limit records and the expected error texts both
     * embed it, so the plugins must match on the current year for the checks to line up.
     */
    private final int year = Calendar.getInstance().get(Calendar.YEAR);
    private DynamicObject user;
    private DynamicObject item;

    @BeforeEach
    void reset() {
        Host.reset();
        user = Store.add("bos_user", "number", "U01", "name", "张三");
        item = Store.add("er_expenseitemedit", "number", "E01", "name", "住宿费");
    }

    /**
     * Clears earlier registrations so only the given plugin handles the operation. Each bill is
     * reloaded from Store by primary key, so the plugin sees the persisted state rather than the
     * objects passed in. The returned result holds per-bill errors and the ids that passed.
     */
    private static OperationResult run(String entity, String op, Class<? extends AbstractOperationServicePlugIn> plugin, DynamicObject... bills) {
        Operations.clear();
        Operations.register(entity, op, plugin);
        DynamicObject[] loaded = new DynamicObject[bills.length];
        for (int i = 0; i < bills.length; i++) {
            loaded[i] = Store.load(entity, bills[i].getPkValue());
        }
        return Operations.execute(op, entity, loaded, null);
    }

    /**
     * Renders each usage record as "billno:amount" with the integer part only, in stored order, so
     * one equality check covers both which records survive and their amounts.
     */
    private static List<String> records() {
        return Store.stored("yrpg_costexecu").stream().map(r -> r.getString("yrpg_srcbillno") + ":" + r.getBigDecimal("yrpg_amount").intValue())
                .collect(Collectors.toList());
    }

    @Test
    void removeDeletesTheBillsUsageRecords() {
        // Two of the three records belong to CCSQ01; unsubmitting CCSQ01 must delete both, leaving
        // only "CCSQ02:2".
        Store.add("yrpg_costexecu", "yrpg_srcbillno", "CCSQ01", "yrpg_amount", 1);
        Store.add("yrpg_costexecu", "yrpg_srcbillno", "CCSQ02", "yrpg_amount", 2);
        Store.add("yrpg_costexecu", "yrpg_srcbillno", "CCSQ01", "yrpg_amount", 3);
        run("er_tripreqbill", "unsubmit", RemoveLimitOpPlugin.class, Store.add("er_tripreqbill", "billno", "CCSQ01"));
        assertEquals(Collections.singletonList("CCSQ02:2"), records());
    }

    /**
     * Each request gets a new budget type numbered LX001, today's date, the shared user as applier
     * and the shared item as trip expense item, so it matches the limit built by limit().
     */
    private DynamicObject tripReq(String billno, int amount) {
        return Store.add("er_tripreqbill", "billno", billno, "yrpg_bgdate", new Date(), "applier", user, "approveamount", amount,
                "yrpg_bgtype", Store.add("yrpg_bgtype", "number", "LX001"), "yrpg_tripexpenseitem", item);
    }

    /**
     * Builds one audited (status C), enabled person limit for the user and year, with a single
     * unexpired, limited row of amount for the item. It also stores an "OLD" usage record of used
     * against that limit row, so the remaining balance is amount minus used.
     */
    private void limit(int amount, int used) {
        DynamicObject limit = Store.newObject("yrpg_personlimit");
        limit.set("number", "L01");
        limit.set("yrpg_user", user);
        limit.set("yrpg_year", year);
        limit.set("status", "C");
        limit.set("enable", "1");
        limit.set("yrpg_type", "1");
        DynamicObject row = limit.getDynamicObjectCollection("yrpg_entryentity").addNew();
        row.set("yrpg_amount", amount);
        row.set("yrpg_isexpired", false);
        row.set("yrpg_islimit", true);
        row.getDynamicObjectCollection("yrpg_expense").addNew().set("fbasedataid", item);
        Store.save(limit);
        Store.add("yrpg_costexecu", "yrpg_srcbillno", "OLD", "yrpg_amount", used, "yrpg_expense", item,
                "yrpg_limitid", limit.getPkValue(), "yrpg_limitentryid", row.getPkValue(), "yrpg_sourceentryid", 1L);
    }

    @Test
    void triCheckRecordsUsageWithinTheLimitAndDropsTheBillBeyondIt() {
        // Remaining is 1000 - 700 = 300. CCSQ01 at 200 fits and is recorded, leaving 100. CCSQ02
        // at 400 then exceeds it, so the error reports 100.00 remaining and only one bill
        // succeeds. Usage taken earlier in the same batch therefore counts against later bills.
        limit(1000, 700);
        OperationResult result = run("er_tripreqbill", "submit", TriCheckAndRecordLimitOpPlugin.class, tripReq("CCSQ01", 200), tripReq("CCSQ02", 400));
        assertEquals("张三在" + year + "年的人员级别额度住宿费不足！剩余100.00", result.getAllErrorInfo().get(0).getMessage());
        assertEquals(Arrays.asList("OLD:700", "CCSQ01:200"), records());
        assertEquals(1, result.getSuccessPkIds().size());
    }

    @Test
    void triCheckFailsWhenEveryBillIsBeyondTheLimit() {
        // Only 100 remains and the single bill needs 200; when no bill passes, the operation
        // throws KDBizException with the shortage text instead of returning a result.
        limit(1000, 900);
        KDBizException e = assertThrows(KDBizException.class,
                () -> run("er_tripreqbill", "submit", TriCheckAndRecordLimitOpPlugin.class, tripReq("CCSQ01", 200)));
        assertEquals("张三在" + year + "年的人员级别额度住宿费不足！剩余100.00", e.getMessage());
    }

    /**
     * Returns the new row so its primary key can be matched against the yrpg_srcentryid values
     * copied into person limit rows.
     */
    private DynamicObject levelLimitRow(DynamicObject levellimit, int amount) {
        DynamicObject row = levellimit.getDynamicObjectCollection("yrpg_entryentity").addNew();
        row.set("yrpg_amount", amount);
        row.getDynamicObjectCollection("yrpg_expense").addNew().set("fbasedataid", item);
        return row;
    }

    @Test
    void sgGenBuildsThePersonLimitFromTheLevelAndExpiresDroppedRows() {
        DynamicObject levellimit = Store.newObject("yrpg_levellimit");
        levellimit.set("yrpg_year", year);
        levellimit.set("yrpg_level", "L3");
        levellimit.set("yrpg_type", "1");
        DynamicObject kept = levelLimitRow(levellimit, 1000);
        DynamicObject added = levelLimitRow(levellimit, 500);
        Store.save(levellimit);
        DynamicObject old = Store.newObject("yrpg_personlimit");
        old.set("yrpg_user", user);
        old.set("yrpg_year", year);
        // One existing row points at the kept level row; the other points at "999", which matches
        // no level row and so must be treated as dropped.
        old.getDynamicObjectCollection("yrpg_entryentity").addNew().set("yrpg_srcentryid", kept.getPkValue().toString());
        old.getDynamicObjectCollection("yrpg_entryentity").addNew().set("yrpg_srcentryid", "999");
        Store.save(old);
        DynamicObject source = Store.add("yrpg_personlevel", "yrpg_person", user, "yrpg_year", year, "yrpg_level", "L3",
                "yrpg_type", "1", "status", "C", "enable", "1");
        run("yrpg_personlevel", "genlimit", SGGenPersonlimitOpPlugin.class, source);
        List<String> rows = Store.stored("yrpg_personlimit", old.getPkValue()).getDynamicObjectCollection("yrpg_entryentity").stream()
                .map(r -> r.getString("yrpg_srcentryid") + ":" + r.getBigDecimal("yrpg_amount").intValue() + ":" + r.getBoolean("yrpg_isexpired"))
                .collect(Collectors.toList());
        // Expected order is the updated kept row (1000, not expired), then the dropped row zeroed
        // and marked expired, then the new level row appended with 500.
        assertEquals(Arrays.asList(kept.getPkValue() + ":1000:false", "999:0:true", added.getPkValue() + ":500:false"), rows);

        // With no person limit left, genlimit must create one whose name is the year followed by
        // the user's name, with one row per level row.
        Store.delete("yrpg_personlimit", old.getPkValue());
        run("yrpg_personlevel", "genlimit", SGGenPersonlimitOpPlugin.class, source);
        DynamicObject created = Store.stored("yrpg_personlimit").get(0);
        assertEquals(year + "张三", created.getString("name"));
        assertEquals(2, created.getDynamicObjectCollection("yrpg_entryentity").size());
    }

    @Test
    void sgGenRefusesDisabledUnauditedOrUnlimitedLevels() {
        // Each level record fails a different check: enable "0", status "A", and level L9, which
        // has no level limit. The errors come back in that bill order, nothing succeeds, and no
        // yrpg_personlimit entity is ever stored.
        DynamicObject off = Store.add("yrpg_personlevel", "yrpg_person", user, "yrpg_year", year, "yrpg_level", "L3", "status", "C", "enable", "0");
        DynamicObject draft = Store.add("yrpg_personlevel", "yrpg_person", user, "yrpg_year", year, "yrpg_level", "L3", "status", "A", "enable", "1");
        DynamicObject none = Store.add("yrpg_personlevel", "yrpg_person", user, "yrpg_year", year, "yrpg_level", "L9", "status", "C", "enable", "1");
        OperationResult result = run("yrpg_personlevel", "genlimit", SGGenPersonlimitOpPlugin.class, off, draft, none);
        assertEquals(Arrays.asList("张三在" + year + "年数据不可用！", "张三在" + year + "年数据未审核！", "级别L9在" + year + "年数据没有额度！"),
                result.getAllErrorInfo().stream().map(i -> i.getMessage()).collect(Collectors.toList()));
        assertTrue(result.getSuccessPkIds().isEmpty());
        assertFalse(Store.entityNames().contains("yrpg_personlimit"));
    }
}
