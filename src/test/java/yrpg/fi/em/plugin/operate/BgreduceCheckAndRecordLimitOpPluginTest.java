/*
 * Tests the person-limit check that records spending against a user's yearly limit for an expense
 * item. Each test starts with Host.reset and gets a limit of 1000 per user for one expense item. A
 * test may add earlier spending with spent, then submit a budget reduction or a reimbursement
 * through the plugin under test. It then reads the recorded execution rows back with records. A
 * reduction that is refused throws KDBizException. A refused reimbursement instead returns an
 * OperationResult that carries the validation error and has no successful ids.
 */
package yrpg.fi.em.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.exception.KDBizException;
import standin.Host;
import standin.Operations;
import standin.Store;

class BgreduceCheckAndRecordLimitOpPluginTest {

    /**
     * The current year, because the limits and the expected refusal messages both carry the year
     * in which the check runs.
     */
    private final int year = Calendar.getInstance().get(Calendar.YEAR);
    private DynamicObject user;
    private DynamicObject other;
    private DynamicObject item;
    private DynamicObject type;
    private DynamicObject limit;

    /**
     * The second row repeats the first row's item and amount, so one bill draws 800 in total from
     * a single limit entry.
     */
    @Test
    void resubmittingAReductionOfTwoRowsOnOneLimitCountsThemOnce() {
        Operations.register("yrpg_bgreduce", "submit", BgreduceCheckAndRecordLimitOpPlugin.class);
        DynamicObject bill = reduction("KJ003", "400");
        bill.getDynamicObjectCollection("entryentity").addNew().set("yrpg_expense", item);
        bill.getDynamicObjectCollection("entryentity").get(1).set("yrpg_amount", new BigDecimal("400"));
        // The same saved bill is submitted twice. The expected two records are one per row, not
        // one per submit, so resubmitting must not add a second set.
        for (int i = 0; i < 2; i++) {
            Operations.execute("submit", "yrpg_bgreduce", new DynamicObject[]{Store.save(bill)}, null);
        }
        assertEquals("[张三:400:true, 张三:400:true]", records("KJ003").toString());
    }

    /**
     * Adds CheckAndRecordValidator directly in onAddValidators, so the last test runs the
     * validator without CheckAndRecordLimitOpPlugin around it.
     */
    public static class AddsTopLevelValidator extends AbstractOperationServicePlugIn {
        @Override
        public void onAddValidators(AddValidatorsEventArgs e) {
            e.addValidator(new CheckAndRecordValidator());
        }
    }

    @BeforeEach
    void reset() {
        Host.reset();
        user = Store.add("bos_user", "name", "张三");
        other = Store.add("bos_user", "name", "李四");
        item = Store.add("er_expenseitemedit", "name", "差旅费");
        type = Store.add("yrpg_bgtype", "number", "LX001");
        // Only the first user's limit is kept, because records compares each row's yrpg_limitid
        // with this limit's key. The second user's limit exists so that rows naming that user have
        // a limit of their own to draw on.
        limit = limit(user);
        limit(other);
    }

    /**
     * Builds an enabled limit of 1000 on the one expense item for the current year, with the
     * status and type values these plugins look for. Its bill number comes from the owner's name,
     * so the two limits stay distinct.
     */
    private DynamicObject limit(DynamicObject owner) {
        DynamicObject limit = Store.add("yrpg_personlimit", "number", "PL-" + owner.getString("name"), "yrpg_user", owner,
                "yrpg_year", year, "status", "C", "enable", "1", "yrpg_type", "1");
        DynamicObject row = limit.getDynamicObjectCollection("yrpg_entryentity").addNew();
        row.set("yrpg_amount", new BigDecimal("1000"));
        row.set("yrpg_islimit", true);
        row.set("yrpg_isexpired", false);
        row.getDynamicObjectCollection("yrpg_expense").addNew().set("fbasedataid", item);
        return Store.save(limit);
    }

    /**
     * Seeds earlier spending on the first user's limit entry under the bill number OLD, so records
     * for the new bill numbers never include it.
     */
    private void spent(String amount) {
        Store.add("yrpg_costexecu", "yrpg_limitid", limit.getPkValue(), "yrpg_expense", item, "yrpg_sourceentryid", "1",
                "yrpg_limitentryid", limit.getDynamicObjectCollection("yrpg_entryentity").get(0).getPkValue(),
                "yrpg_srcbillno", "OLD", "yrpg_amount", new BigDecimal(amount));
    }

    /**
     * Turns each execution row of one source bill into name:amount:flag. The flag is true only
     * when the row draws on the first user's limit, so the expected strings show both who was
     * charged and which limit was used.
     */
    private List<String> records(String billno) {
        List<String> found = new ArrayList<>();
        for (DynamicObject r : Store.stored("yrpg_costexecu")) {
            if (billno.equals(r.getString("yrpg_srcbillno"))) {
                found.add(r.getDynamicObject("yrpg_user").getString("name") + ":" + r.getBigDecimal("yrpg_amount").toPlainString()
                        + ":" + limit.getPkValue().equals(r.get("yrpg_limitid")));
            }
        }
        return found;
    }

    /**
     * A one-row reduction on the first user, dated now so that it falls in the limit's year.
     */
    private DynamicObject reduction(String billno, String amount) {
        DynamicObject bill = Store.add("yrpg_bgreduce", "billno", billno, "yrpg_bgdate", new Date(), "yrpg_person", user,
                "yrpg_bgtype", type, "org", Store.add("bos_org"));
        DynamicObject row = bill.getDynamicObjectCollection("entryentity").addNew();
        row.set("yrpg_expense", item);
        row.set("yrpg_amount", new BigDecimal(amount));
        return Store.save(bill);
    }

    @Test
    void budgetReductionRecordsItsExecutionWithinThePersonLimit() {
        Operations.register("yrpg_bgreduce", "submit", BgreduceCheckAndRecordLimitOpPlugin.class);
        // With 600 spent, the 300 fits. That leaves 1000 - 600 - 300 = 100, so the next request of
        // 101 is refused and the message reports 100.00 remaining.
        spent("600");
        Operations.execute("submit", "yrpg_bgreduce", new DynamicObject[]{reduction("KJ001", "300")}, null);
        assertEquals("[张三:300:true]", records("KJ001").toString());
        assertEquals("张三在" + year + "年的人员级别额度差旅费不足！剩余100.00", assertThrows(KDBizException.class,
                () -> Operations.execute("submit", "yrpg_bgreduce", new DynamicObject[]{reduction("KJ002", "101")}, null)).getMessage());
        // The refused reduction leaves no execution rows behind.
        assertEquals("[]", records("KJ002").toString());
    }

    /**
     * A one-row reimbursement whose applier is the first user. When rowUser is given, the row
     * names its own user, which the check is expected to charge instead of the applier.
     */
    private DynamicObject reimbursement(String billno, String amount, DynamicObject rowUser) {
        DynamicObject bill = Store.add("er_dailyreimbursebill", "billno", billno, "yrpg_bgdate", new Date(), "applier", user,
                "yrpg_bgtype", type, "company", Store.add("bos_org"));
        DynamicObject row = bill.getDynamicObjectCollection("expenseentryentity").addNew();
        row.set("expenseitem", item);
        row.set("expeapprovecurramount", new BigDecimal(amount));
        if (rowUser != null) {
            row.set("yrpg_expense_user", rowUser);
        }
        return Store.save(bill);
    }

    /**
     * Clears earlier registrations first, so each submit runs only the plugin passed in, even
     * after a test has used another one.
     */
    private OperationResult submit(Class<? extends AbstractOperationServicePlugIn> plugin, DynamicObject bill) {
        Operations.clear();
        Operations.register("er_dailyreimbursebill", "submit", plugin);
        return Operations.execute("submit", "er_dailyreimbursebill", new DynamicObject[]{bill}, null);
    }

    @Test
    void reimbursementChecksThenRecordsAgainstTheApplierLimit() {
        // 600 spent plus this 400 uses the whole 1000, so an amount exactly equal to what remains
        // passes.
        spent("600");
        DynamicObject bill = reimbursement("BX001", "400", null);
        assertTrue(submit(CheckAndRecordLimitOpPlugin.class, bill).isSuccess());
        assertEquals("[张三:400:true]", records("BX001").toString());
        // Resubmitting the same bill leaves a single record, so a repeat submit replaces the
        // earlier record or skips it rather than adding a second one.
        assertTrue(submit(CheckAndRecordLimitOpPlugin.class, bill).isSuccess());
        assertEquals("[张三:400:true]", records("BX001").toString());
        // With nothing left, even 0.01 is refused. The validation error is prefixed with the bill
        // number, and no id counts as successful.
        OperationResult refused = submit(CheckAndRecordLimitOpPlugin.class, reimbursement("BX002", "0.01", null));
        assertEquals("单据编号(BX002)，错误原因:张三在" + year + "年的人员级别额度差旅费不足！剩余0.00",
                refused.getValidateResult().getAllErrorInfo().get(0).getMessage());
        assertTrue(refused.getSuccessPkIds().isEmpty());
        assertEquals("[]", records("BX002").toString());
    }

    @Test
    void rowsThatAllNameTheirUserAreRecordedAgainstThatUser() {
        // Every row names the second user, so 700 is charged to that user's own 1000 limit, and
        // the flag reads false.
        assertTrue(submit(CheckAndRecordLimitOpPlugin.class, reimbursement("BX003", "700", other)).isSuccess());
        assertEquals("[李四:700:false]", records("BX003").toString());
    }

    @Test
    void topLevelValidatorChecksTheSameLimit() {
        // The whole limit is already spent, so 1 is refused for the applier. The same amount on a
        // row naming the second user passes, because that user's limit is untouched.
        spent("1000");
        OperationResult refused = submit(AddsTopLevelValidator.class, reimbursement("BX004", "1", null));
        assertEquals("单据编号(BX004)，错误原因:张三在" + year + "年的人员级别额度差旅费不足！剩余0.00",
                refused.getValidateResult().getAllErrorInfo().get(0).getMessage());
        assertTrue(submit(AddsTopLevelValidator.class, reimbursement("BX005", "1", other)).isSuccess());
    }
}
