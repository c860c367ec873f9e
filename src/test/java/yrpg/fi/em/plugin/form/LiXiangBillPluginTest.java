/*
 * Tests two bill plugins. One is a project bill whose toolbar pushes the checked expense rows to a
 * new loan or public reimbursement and opens it. The other is a market-apply change bill that
 * writes changed amounts back to its linked daily apply on submit and guards rows used by
 * downstream bills. Data is built in Store and linked with Converts.link, and failures are
 * compared by their KDBizException message through error.
 */
package yrpg.fi.em.plugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.Store.row;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Toolbar;
import standin.Converts;
import standin.FormView;
import standin.Forms;
import standin.Host;
import standin.Store;

class LiXiangBillPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Parses through toString so callers can pass plain ints; amount checks use compareTo because
     * the scales may differ.
     */
    private static BigDecimal dec(Object value) {
        return new BigDecimal(value.toString());
    }

    /**
     * Fails the test unless the action throws KDBizException, and returns that exception's message
     * for comparison.
     */
    private static String error(Runnable action) {
        return assertThrows(KDBizException.class, action::run).getMessage();
    }

    @Test
    void projectButtonsPushTheSelectedExpenseRowsToALoanOrPublicReimbursementAndOpenIt() {
        DynamicObject bill = Store.newObject("yrpg_lixiang");
        row(bill, "expenseentryentity", "entryremark", "r1");
        row(bill, "expenseentryentity", "entryremark", "r2");
        // The toolbar control is registered so itemClick on advcontoolbarap3 reaches the plugin.
        FormView view = Forms.bill("yrpg_lixiang").control("advcontoolbarap3", Toolbar.class).plugin(LiXiangBillPlugin.class).open(bill);
        assertEquals("请先勾选费用明细行！", error(() -> view.itemClick("advcontoolbarap3", "yrpg_bar_pushloan")));
        view.selectRow("expenseentryentity", 1);
        assertEquals("下推失败:源单数据不存在", error(() -> view.itemClick("advcontoolbarap3", "yrpg_bar_pushloan")));
        Store.save(bill);
        view.itemClick("advcontoolbarap3", "yrpg_bar_pushloan");
        DynamicObject loan = Store.stored("er_dailyloanbill").get(0);
        assertEquals(1, loan.getDynamicObjectCollection("expenseentryentity").size());
        assertEquals("r2", loan.getDynamicObjectCollection("expenseentryentity").get(0).getString("entryremark"));
        BillShowParameter shown = (BillShowParameter) view.shownForms().get(0);
        assertEquals("er_dailyloanbill", shown.getFormId());
        assertEquals(loan.getPkValue(), shown.getPkId());
        view.itemClick("advcontoolbarap3", "yrpg_bar_pushpubreimburse");
        assertEquals(1, Store.stored("er_publicreimbursebill").size());
        assertEquals("er_publicreimbursebill", view.shownForms().get(1).getFormId());
    }

    /**
     * The apply row starts at 100 amount, 100 balance and 80 loanable. The change row points at it
     * through yrpg_bigintfield and carries the given new amount, the given pushed amount and 20
     * reimbursed; the link runs from apply to change.
     */
    private static DynamicObject applyWithChange(BigDecimal changed, BigDecimal pushed) {
        DynamicObject apply = Store.newObject("er_dailyapplybill");
        DynamicObject src = row(apply, "expenseentryentity", "expenseamount", dec(100), "orgiexpebalanceamount", dec(100), "canloanamount", dec(80));
        Store.save(apply);
        DynamicObject change = Store.newObject("yrpg_marketapplychange");
        row(change, "yrpg_expenseentryentity", "yrpg_bigintfield", src.getPkValue(), "yrpg_expenseamount", changed,
                "yrpg_pushedamount", pushed, "yrpg_reimbursedamount", dec(20));
        Store.save(change);
        Converts.link("er_dailyapplybill", apply.getPkValue(), "yrpg_marketapplychange", change.getPkValue(), null, null);
        return change;
    }

    @Test
    void submittingAChangeWritesTheNewAmountsBackToTheApplyUnlessBelowWhatWasUsed() {
        DynamicObject change = applyWithChange(dec(60), dec(10));
        FormView view = Forms.bill("yrpg_marketapplychange").plugin(MarketApplyChangeBillPlugin.class).open(change);
        view.itemClick("tbmain", "bar_submit", "submit");
        DynamicObject src = Store.stored("er_dailyapplybill").get(0).getDynamicObjectCollection("expenseentryentity").get(0);
        assertEquals(0, dec(60).compareTo(src.getBigDecimal("expenseamount")));
        assertEquals(0, dec(60).compareTo(src.getBigDecimal("orgiexpebalanceamount")));
        assertEquals(0, dec(40).compareTo(src.getBigDecimal("canloanamount")));
        // 29 is below pushed 10 plus reimbursed 20, so the next submit must be refused with the
        // row-1 message.
        view.getModel().setValue("yrpg_expenseamount", dec(29), 0);
        assertEquals("第1行费用明细申请金额小于已借金额与已报销金额之和，不可提交！", error(() -> view.itemClick("tbmain", "bar_submit")));
    }

    @Test
    void rowsWithDownstreamAmountsCannotBeDeletedAndLockOnceEveryDownstreamBillIsPaid() {
        DynamicObject change = applyWithChange(dec(60), dec(10));
        DynamicObject apply = Store.stored("er_dailyapplybill").get(0);
        DynamicObject loan = Store.add("er_dailyloanbill", "notpayamount", dec(5));
        Converts.link("er_dailyapplybill", apply.getPkValue(), "er_dailyloanbill", loan.getPkValue(), null, null);
        Forms form = Forms.bill("yrpg_marketapplychange").control("yrpg_advcontoolbarap6", Toolbar.class).plugin(MarketApplyChangeBillPlugin.class);
        FormView view = form.open(change);
        assertTrue(view.isEnabled("yrpg_expenseitem", 0));
        view.selectRow("yrpg_expenseentryentity", 0);
        assertEquals("第1行选中的费用明细存在下游单据（已借金额、已报销金额不为0），不可删除！",
                error(() -> view.itemClick("yrpg_advcontoolbarap6", "yrpg_deleteloancheck1")));
        loan.set("notpayamount", BigDecimal.ZERO);
        Store.save(loan);
        FormView paid = form.open(change);
        assertFalse(paid.isEnabled("flex_baseinfo"));
        assertFalse(paid.isEnabled("yrpg_expenseitem", 0));
    }
}
