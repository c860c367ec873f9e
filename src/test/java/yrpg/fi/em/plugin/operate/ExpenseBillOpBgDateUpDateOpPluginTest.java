/*
 * Tests the plugins that fill the budget date yrpg_bgdate, the daily budget date yrpg_rjbgdate and
 * the period yrpg_period on daily reimbursements, and the over-budget check on submit. reset
 * creates this month's accounting period by number and the next two months' periods by start date.
 * closeDay sets the app parameter that decides whether a bill falls in this period or the next.
 * Bills are saved drafts unless given other values, run registers the plugins on BILL before each
 * execute, and results are read back from the store.
 */
package yrpg.fi.em.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import standin.Host;
import standin.Operations;
import standin.Store;

class ExpenseBillOpBgDateUpDateOpPluginTest {

    private static final String BILL = "er_dailyreimbursebill";
    private DynamicObject thisPeriod;
    private DynamicObject nextPeriod;

    @BeforeEach
    void reset() {
        Host.reset();
        DynamicObject kjqij = Store.add("bd_periodtype", "number", "kjqij");
        Calendar c = Calendar.getInstance();
        // Numbered yyyyMM for the current month, for example 202405 when run in May 2024.
        thisPeriod = Store.add("bd_period", "number", new SimpleDateFormat("yyyyMM").format(c.getTime()), "periodtype", kjqij);
        // The day is set to 1 before adding months, so the begin dates fall on the first day of a
        // month. Run on 20 May 2024, the period stored here begins 1 July 2024 and nextPeriod
        // begins 1 June 2024.
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.add(Calendar.MONTH, 2);
        Store.add("bd_period", "begindate", c.getTime(), "periodtype", kjqij);
        c.add(Calendar.MONTH, -1);
        nextPeriod = Store.add("bd_period", "begindate", c.getTime(), "periodtype", kjqij);
    }

    private static void closeDay(int day) {
        // The tests use 31 for days before the close day, which gives today and this period, and 0
        // for days after it, which gives the next period and its start date.
        SystemParamServiceHelper.setAppParameter("em", 100000L, "yrpg_emclosedate", day);
    }

    private static String day(Object date) {
        // Compares dates by calendar day only, since the begin dates keep the current time of day;
        // a value that is not a Date fails the cast.
        return new SimpleDateFormat("yyyy-MM-dd").format((Date) date);
    }

    /**
     * Name-value pairs override the default draft status A. Pairs are read two at a time, so an
     * odd count runs past the end of the array.
     */
    private static DynamicObject bill(Object... nameValues) {
        DynamicObject bill = Store.newObject(BILL);
        bill.set("billstatus", "A");
        for (int i = 0; i < nameValues.length; i += 2) {
            bill.set((String) nameValues[i], nameValues[i + 1]);
        }
        return Store.save(bill);
    }

    @SafeVarargs
    private static OperationResult run(String op, DynamicObject[] bills, Class<? extends AbstractOperationServicePlugIn>... plugins) {
        Operations.register(BILL, op, plugins);
        return Operations.execute(op, BILL, bills, null);
    }

    private static DynamicObject saved(DynamicObject bill) {
        return Store.load(BILL, bill.getPkValue());
    }

    /**
     * The same day one year ago, computed on each call; only the day is compared, so separate
     * calls agree.
     */
    private static Date lastYear() {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.YEAR, -1);
        return c.getTime();
    }

    @Test
    void budgetDateTakesTheDailyBudgetDate() {
        DynamicObject bill = bill("yrpg_rjbgdate", lastYear());
        run("save", new DynamicObject[]{bill}, ExpenseBillOpBgDateUpDateOpPlugin.class);
        // The plugin copies the daily budget date into the budget date.
        assertEquals(day(lastYear()), day(saved(bill).get("yrpg_bgdate")));
    }

    @Test
    void draftsGetTodayAndThisPeriodBeforeTheCloseDayAndTheNextPeriodAfterIt() {
        closeDay(31);
        // The draft gets today and this period, while the NEWERP-sourced bill and the audited one
        // (status C) are left without a budget date.
        DynamicObject draft = bill();
        DynamicObject erp = bill("yrpg_sourcesystem", "NEWERP");
        DynamicObject audited = bill("billstatus", "C");
        run("save", new DynamicObject[]{draft, erp, audited}, ExpenseBillOpPlugin.class);
        assertEquals(day(new Date()), day(saved(draft).get("yrpg_bgdate")));
        assertEquals(thisPeriod.getPkValue(), saved(draft).getDynamicObject("yrpg_period").getPkValue());
        assertEquals(null, saved(erp).get("yrpg_bgdate"));
        assertEquals(null, saved(audited).get("yrpg_bgdate"));
        // With close day 0 the same draft moves to nextPeriod and its start date.
        closeDay(0);
        run("save", new DynamicObject[]{draft});
        assertEquals(day(nextPeriod.get("begindate")), day(saved(draft).get("yrpg_bgdate")));
        assertEquals(nextPeriod.getPkValue(), saved(draft).getDynamicObject("yrpg_period").getPkValue());
    }

    /**
     * Sets up a carry-over rule for BILL and bgType keyed on the expense item, plus an expense
     * item whose yrpg_allowcoyear flag decides the case. The bill's parent has last year's budget
     * date and nextPeriod as its period.
     */
    private DynamicObject carriedOver(boolean allowed, DynamicObject bgType) {
        Store.add("yrpg_matrix_checkitem", "number", BILL, "yrpg_expenseitem", "expenseentryentity.expenseitem",
                "yrpg_costelem", "yrpg_costelem");
        Store.add("yrpg_carryoverbillappdate", "yrpg_billtype", BILL, "yrpg_bgtype", bgType,
                "yrpg_expenseitem", true, "yrpg_iscostelem", false);
        DynamicObject item = Store.add("er_expenseitemedit", "yrpg_allowcoyear", allowed);
        DynamicObject bill = bill("yrpg_bgtype", bgType, "yrpg_parentbgdate", lastYear(), "yrpg_parentperiod", nextPeriod);
        bill.getDynamicObjectCollection("expenseentryentity").addNew().set("expenseitem", item);
        return Store.save(bill);
    }

    @Test
    void billOfAParentFromAnEarlierYearKeepsTheParentsDateWhenItsExpenseItemMayCarryOver() {
        closeDay(31);
        DynamicObject bgType = Store.add("yrpg_bgtype", "number", "YS01");
        // With an allowed item the bill keeps the parent's date and period, even though close day
        // 31 would otherwise give today and this period.
        DynamicObject allowed = carriedOver(true, bgType);
        run("save", new DynamicObject[]{allowed}, ExpenseBillOpPlugin.class);
        assertEquals(day(lastYear()), day(saved(allowed).get("yrpg_bgdate")));
        assertEquals(nextPeriod.getPkValue(), saved(allowed).getDynamicObject("yrpg_period").getPkValue());
        // A new budget type with its own rule, but whose item may not carry over, gets today.
        DynamicObject refused = carriedOver(false, Store.add("yrpg_bgtype", "number", "YS02"));
        run("save", new DynamicObject[]{refused});
        assertEquals(day(new Date()), day(saved(refused).get("yrpg_bgdate")));
        DynamicObject untyped = carriedOver(true, bgType);
        // Set on the in-memory object after it was saved, and that object is what the run
        // receives, so it sees no budget type and throws.
        untyped.set("yrpg_bgtype", null);
        assertEquals("请选择预算类型!", assertThrows(KDBizException.class,
                () -> run("save", new DynamicObject[]{untyped})).getMessage());
    }

    @Test
    void submitAsksEpmWhetherTheBillIsOverBudget() {
        closeDay(31);
        JSONObject answer = new JSONObject();
        answer.put("canBeyond", "true");
        answer.put("message", "超出预算10元");
        // The budget service returns the current answer object, or null once it is cleared, so
        // changing answer between runs steers each submit.
        DispatchServiceHelper.register("BgControlService", "isBeyond", p -> answer.isEmpty() ? null : answer);
        DynamicObject bill = bill();
        OperationResult result = run("submit", new DynamicObject[]{bill}, ExpenseTypeOutOpPlugin.class);
        // With canBeyond true, submit passes with the message as a validation entry, marks the
        // bill over budget, and fills the daily budget date and the period.
        assertEquals("超出预算10元", result.getValidateResult().getAllErrorInfo().get(0).getMessage());
        assertEquals(true, saved(bill).get("isoverbudget"));
        assertEquals(day(new Date()), day(saved(bill).get("yrpg_rjbgdate")));
        assertEquals(thisPeriod.getPkValue(), saved(bill).getDynamicObject("yrpg_period").getPkValue());
        // The fifth argument of the first recorded call is an array whose second element is the
        // operation key.
        assertEquals("submit", ((Object[]) DispatchServiceHelper.calls().get(0)[4])[1]);
        answer.put("canBeyond", "false");
        answer.put("message", "预算不足");
        DynamicObject over = bill();
        // With canBeyond false, the same message is thrown as a refusal instead.
        assertEquals("预算不足", assertThrows(KDBizException.class, () -> run("submit", new DynamicObject[]{over})).getMessage());
        answer.clear();
        // A null answer lets submit through and records isoverbudget false for the bill that was
        // refused before.
        run("submit", new DynamicObject[]{over});
        assertEquals(false, saved(over).get("isoverbudget"));
    }

    @Test
    void dailyBudgetDateIsTodayOrTheNextPeriodsStart() {
        closeDay(31);
        DynamicObject bill = bill();
        DynamicObject erp = bill("yrpg_sourcesystem", "NEWERP");
        // The NEWERP bill is skipped here as well, this time by the daily budget date plugin.
        run("save", new DynamicObject[]{bill, erp}, RYJBBillOpPlugin.class);
        assertEquals(day(new Date()), day(saved(bill).get("yrpg_rjbgdate")));
        assertEquals(null, saved(erp).get("yrpg_rjbgdate"));
        closeDay(0);
        run("save", new DynamicObject[]{bill});
        assertEquals(day(nextPeriod.get("begindate")), day(saved(bill).get("yrpg_rjbgdate")));
    }

    @Test
    void dailyBudgetDateIsRenewedUnlessTheBillWasPushedFromAnother() {
        closeDay(0);
        Date old = lastYear();
        DynamicObject own = bill("yrpg_rjbgdate", old);
        DynamicObject pushed = bill("yrpg_rjbgdate", old);
        // A bill tracker row whose tbillid is pushed's id keeps that bill's old date. own and
        // empty both get the next period's start, and audited stays null.
        Store.add("botp_billtracker", "tbillid", pushed.getPkValue());
        DynamicObject empty = bill();
        DynamicObject audited = bill("billstatus", "C");
        run("save", new DynamicObject[]{own, pushed, empty, audited}, RYJBBillUpdateDateOpPlugin.class);
        String next = day(nextPeriod.get("begindate"));
        assertEquals(next, day(saved(own).get("yrpg_rjbgdate")));
        assertEquals(day(old), day(saved(pushed).get("yrpg_rjbgdate")));
        assertEquals(next, day(saved(empty).get("yrpg_rjbgdate")));
        assertEquals(null, saved(audited).get("yrpg_rjbgdate"));
    }
}
