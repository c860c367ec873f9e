/*
 * Tests generating yearly per-person limits from level limits, and checking and recording usage of
 * those limits when reimbursements are submitted. reset creates one person, a meal expense item
 * and a 2024 level limit with one 5000 meal row. generate runs yrpg_genlimit on a new person-level
 * record, while limit and submit build an existing limit with some usage and submit bills against
 * it. Usage is recorded in yrpg_costexecu; as the expected messages show, what remains of a row is
 * its amount less the usage recorded against it.
 */
package yrpg.fi.em.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import standin.Host;
import standin.Operations;
import standin.Store;

class GenPersonlimitOpPluginTest {

    /**
     * Entity, operation and plugin keys already registered in this test instance, so each plugin
     * is bound once per bill entity.
     */
    private final Set<Object> bound = new HashSet<>();

    private DynamicObject person;
    private DynamicObject meal;
    private DynamicObject levelRow;

    @BeforeEach
    void reset() {
        Host.reset();
        person = Store.add("bos_user", "name", "张三", "number", "U1");
        meal = Store.add("er_expenseitemedit", "name", "餐费");
        DynamicObject level = Store.newObject("yrpg_levellimit");
        level.set("yrpg_year", 2024);
        level.set("yrpg_level", "二级");
        level.set("yrpg_type", "1");
        // The level row whose id the generated limit row is expected to record as yrpg_srcentryid.
        levelRow = level.getDynamicObjectCollection("yrpg_entryentity").addNew();
        levelRow.set("yrpg_amount", new BigDecimal("5000"));
        levelRow.getDynamicObjectCollection("yrpg_expense").addNew().set("fbasedataid", meal);
        Store.save(level);
        Operations.register("yrpg_personlevel", "yrpg_genlimit", GenPersonlimitOpPlugin.class);
    }

    /**
     * Adds a 2024 person-level record for the person with the given level and status and runs
     * generation on it; C is the audited status and A the unaudited one.
     */
    private OperationResult generate(String level, String status) {
        DynamicObject info = Store.add("yrpg_personlevel", "yrpg_person", person, "yrpg_year", 2024,
                "yrpg_level", level, "yrpg_type", "1", "status", status, "enable", "1");
        return Operations.execute("yrpg_genlimit", "yrpg_personlevel", new DynamicObject[]{info}, null);
    }

    @Test
    void auditedPersonLevelGetsTheYearsLimitsOfItsLevel() {
        // An existing 2024 limit for the person with one row. Generation is expected to reuse this
        // limit, mark that row expired and append a row copied from the level.
        DynamicObject old = Store.newObject("yrpg_personlimit");
        old.set("yrpg_user", person);
        old.set("yrpg_year", 2024);
        old.getDynamicObjectCollection("yrpg_entryentity").addNew().set("yrpg_srcentryid", "1");
        Store.save(old);
        generate("二级", "C");
        List<DynamicObject> limits = Store.stored("yrpg_personlimit");
        assertEquals(1, limits.size());
        DynamicObject limit = Store.load("yrpg_personlimit", limits.get(0).getPkValue());
        assertEquals("二级", limit.getString("yrpg_level"));
        DynamicObject expired = limit.getDynamicObjectCollection("yrpg_entryentity").get(0);
        DynamicObject row = limit.getDynamicObjectCollection("yrpg_entryentity").get(1);
        assertEquals(true, expired.getBoolean("yrpg_isexpired"));
        assertEquals(new BigDecimal("5000"), row.getBigDecimal("yrpg_amount"));
        assertEquals(levelRow.getPkValue().toString(), row.getString("yrpg_srcentryid"));
        assertEquals(meal.getPkValue(), row.getDynamicObjectCollection("yrpg_expense").get(0).getDynamicObject("fbasedataid").getPkValue());
    }

    @Test
    void newLimitIsNamedAfterYearAndPersonAndFirstLevelDisablesIt() {
        generate("二级", "C");
        DynamicObject limit = Store.stored("yrpg_personlimit").get(0);
        // Number and name join the year with the person's number and name respectively.
        assertEquals("2024U1", limit.getString("number"));
        assertEquals("2024张三", limit.getString("name"));
        assertEquals("1", limit.getString("enable"));
        // A level limit with no rows; generating from it sets the existing limit's enable to 0.
        Store.add("yrpg_levellimit", "yrpg_year", 2024, "yrpg_level", "一级", "yrpg_type", "1");
        generate("一级", "C");
        assertEquals("0", Store.stored("yrpg_personlimit").get(0).getString("enable"));
    }

    @Test
    void unauditedRecordsAndLevelsWithoutLimitsAreReported() {
        // Status A, and a level with no level limit at all, are both reported among the result's
        // errors, and neither creates a limit.
        assertEquals("张三在2024年数据未审核！", generate("二级", "A").getAllErrorInfo().get(0).getMessage());
        assertEquals("级别三级在2024年数据没有额度！", generate("三级", "C").getAllErrorInfo().get(0).getMessage());
        assertEquals(0, Store.stored("yrpg_personlimit").size());
    }

    /**
     * An audited, enabled 2024 limit numbered 2024U1 with a 1000 meal row, plus one usage of 300
     * from BX00 against that row, so 700 remain.
     */
    private DynamicObject limit() {
        DynamicObject limit = Store.newObject("yrpg_personlimit");
        for (Object[] kv : new Object[][]{{"yrpg_user", person}, {"yrpg_year", 2024}, {"status", "C"}, {"enable", "1"},
                {"yrpg_type", "1"}, {"number", "2024U1"}}) {
            limit.set((String) kv[0], kv[1]);
        }
        DynamicObject row = limit.getDynamicObjectCollection("yrpg_entryentity").addNew();
        row.set("yrpg_amount", new BigDecimal("1000"));
        row.set("yrpg_islimit", true);
        row.set("yrpg_isexpired", false);
        row.getDynamicObjectCollection("yrpg_expense").addNew().set("fbasedataid", meal);
        Store.save(limit);
        Store.add("yrpg_costexecu", "yrpg_limitid", limit.getPkValue(), "yrpg_sourceentryid", "1", "yrpg_expense", meal,
                "yrpg_amount", new BigDecimal("300"), "yrpg_limitentryid", row.getPkValue(), "yrpg_srcbillno", "BX00");
        return limit;
    }

    private OperationResult submit(String entity, String billno, String amount, boolean rowUser,
                                   Class<? extends AbstractOperationServicePlugIn> plugin) {
        DynamicObject bill = Store.newObject(entity);
        bill.set("billno", billno);
        // The deprecated Date constructor counts years from 1900 and months from 0, so this gives
        // 1 June 2024, inside the limit's year.
        bill.set("yrpg_bgdate", new Date(124, 5, 1));
        bill.set("applier", person);
        // Each call adds a fresh budget type LX001.
        bill.set("yrpg_bgtype", Store.add("yrpg_bgtype", "number", "LX001"));
        DynamicObject row = bill.getDynamicObjectCollection("expenseentryentity").addNew();
        row.set("expenseitem", meal);
        row.set("expeapprovecurramount", new BigDecimal(amount));
        // Without a row user the check is expected to charge the applier, since BX03 is refused
        // against the same person's limit.
        if (rowUser) {
            row.set("yrpg_expense_user", person);
        }
        if (bound.add(entity + "submit" + plugin)) {
            Operations.register(entity, "submit", plugin);
        }
        return Operations.execute("submit", entity, new DynamicObject[]{Store.save(bill)}, null);
    }

    private static String error(OperationResult result) {
        return result.getValidateResult().getAllErrorInfo().get(0).getMessage();
    }

    @Test
    void submitRecordsUsageWithinThePersonsLimitAndRefusesWhatExceedsIt() {
        limit();
        // 600 of the remaining 700 is used and recorded as a second usage row, which leaves 100.
        assertEquals(true, submit("er_dailyreimbursebill", "BX01", "600", true, PubCheckAndRecordLimitOpPlugin.class).isSuccess());
        assertEquals(2, Store.stored("yrpg_costexecu").size());
        assertEquals(new BigDecimal("600"), Store.stored("yrpg_costexecu").get(1).getBigDecimal("yrpg_amount"));
        // 200 exceeds the remaining 100, and the message shows the remainder with two decimals.
        assertEquals("单据编号(BX02)，错误原因:张三在2024年的人员级别额度餐费不足！剩余100.00",
                error(submit("er_dailyreimbursebill", "BX02", "200", true, PubCheckAndRecordLimitOpPlugin.class)));
        // A public reimbursement with no row user hits the same 100 remainder.
        assertEquals("单据编号(BX03)，错误原因:张三在2024年的人员级别额度餐费不足！剩余100.00",
                error(submit("er_publicreimbursebill", "BX03", "150", false, PubCheckAndRecordLimitOpPlugin.class)));
    }

    /**
     * A plugin whose only step is adding PubCheckAndRecordValidator, so the validator is exercised
     * on its own.
     */
    public static class TopLevelValidator extends AbstractOperationServicePlugIn {
        @Override
        public void onAddValidators(AddValidatorsEventArgs e) {
            e.addValidator(new PubCheckAndRecordValidator());
        }
    }

    @Test
    void standaloneValidatorRefusesWhatExceedsThePersonsLimit() {
        limit();
        // 800 exceeds the 700 left after BX00, so the message reports 700.00.
        assertEquals("单据编号(BX02)，错误原因:张三在2024年的人员级别额度餐费不足！剩余700.00",
                error(submit("er_dailyreimbursebill", "BX02", "800", true, TopLevelValidator.class)));
    }
}
