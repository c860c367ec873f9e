/*
 * Checks the submit validation that CheckAndRecordLimitOpPlugin adds to daily reimbursement bills,
 * comparing the rows of one person against that person's yearly limit per expense item. reset()
 * registers the plugin on submit, and limit() gives the user a current-year limit of 1000 for the
 * item. submit() builds a bill with one row per amount and submits it. It returns either ok plus
 * the number of yrpg_costexecu records or the first validation message.
 */
package yrpg.fi.em.plugin.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.Host;
import standin.Operations;
import standin.Store;
import yrpg.fi.em.plugin.operate.CheckAndRecordLimitOpPlugin;

class UpdateCostExecuteUtilTest {

    /**
     * Taken from the clock, like the bill date in submit(), so the limit's year and the bill's
     * year agree.
     */
    private final int year = Calendar.getInstance().get(Calendar.YEAR);
    private DynamicObject user;
    private DynamicObject item;

    @BeforeEach
    void reset() {
        Host.reset();
        user = Store.add("bos_user", "name", "张三");
        item = Store.add("er_expenseitemedit", "name", "会议费");
        Operations.register("er_dailyreimbursebill", "submit", CheckAndRecordLimitOpPlugin.class);
    }

    private void limit() {
        // An audited, enabled limit of type 1 for this user and year; its single row caps the item
        // at 1000 and is marked as limiting and not expired.
        DynamicObject limit = Store.add("yrpg_personlimit", "number", "PL-1", "yrpg_user", user, "yrpg_year", year, "status", "C",
                "enable", "1", "yrpg_type", "1");
        DynamicObject row = limit.getDynamicObjectCollection("yrpg_entryentity").addNew();
        row.set("yrpg_amount", new BigDecimal("1000"));
        row.set("yrpg_islimit", true);
        row.set("yrpg_isexpired", false);
        row.getDynamicObjectCollection("yrpg_expense").addNew().set("fbasedataid", item);
        Store.save(limit);
    }

    private String submit(String billno, String... amounts) {
        DynamicObject bill = Store.add("er_dailyreimbursebill", "billno", billno, "yrpg_bgdate", new Date(), "applier", user,
                "yrpg_bgtype", Store.add("yrpg_bgtype", "number", "LX001"), "company", Store.add("bos_org"));
        for (String amount : amounts) {
            DynamicObject row = bill.getDynamicObjectCollection("expenseentryentity").addNew();
            row.set("expenseitem", item);
            row.set("expeapprovecurramount", new BigDecimal(amount));
            row.set("yrpg_expense_user", user);
        }
        OperationResult result = Operations.execute("submit", "er_dailyreimbursebill", new DynamicObject[]{Store.save(bill)}, null);
        return result.isSuccess() ? "ok:" + Store.stored("yrpg_costexecu").size()
                : result.getValidateResult().getAllErrorInfo().get(0).getMessage();
    }

    @Test
    void rowsOfOnePersonAreCheckedTogetherAgainstTheirLimit() {
        limit();
        // Each 600 row alone would fit, but together they make 1200, over the 1000 limit, so the
        // bill is refused; the message reports 1000.00 as remaining because nothing has been used
        // yet.
        assertEquals("单据编号(BX001)，错误原因:张三在" + year + "年的人员级别额度会议费不足！剩余1000.00", submit("BX001", "600", "600"));
        // 600 + 400 = 1000 fits exactly, and two cost execution records exist after this accepted
        // bill.
        assertEquals("ok:2", submit("BX002", "600", "400"));
    }

    @Test
    void aMaintainedLevelLimitWithoutThePersonsLimitIsRefused() {
        // An audited level limit names the item, but the user has no personal limit, so even an
        // amount of 1 is refused as not maintained.
        DynamicObject level = Store.add("yrpg_levellimit", "status", "C", "enable", "1");
        level.getDynamicObjectCollection("yrpg_entryentity").addNew().getDynamicObjectCollection("yrpg_expense").addNew().set("fbasedataid", item);
        Store.save(level);
        assertEquals("单据编号(BX003)，错误原因:张三在" + year + "年的人员级别额度没有维护！", submit("BX003", "1"));
    }
}
