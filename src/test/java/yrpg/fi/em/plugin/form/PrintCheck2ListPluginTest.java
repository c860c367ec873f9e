/*
 * Tests the print guards on expense bills, covering two list plugins and one bill-form plugin, by
 * building bills in the in-memory store, opening a list or bill view and clicking the print
 * button. A guard that blocks printing throws KDBizException, and the test compares its message.
 * Together the tests show the rule order: an unsubmitted bill is refused; an audited or paid bill
 * needs a voucher with a document number unless nothing is paid out in cash; a bill in approval
 * needs a permit only once a check-item row exists for its entity.
 */
package yrpg.fi.em.plugin.form;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import standin.FormView;
import standin.Forms;
import standin.Host;
import standin.Store;

class PrintCheck2ListPluginTest {

    /**
     * Expected guard messages, compared exactly, so any change to the plugins' wording must be
     * copied here.
     */
    private static final String UNSUBMITTED = "单据未提交不允许打印！";
    private static final String NO_VOUCHER = "单据未生成凭证，不允许打印！";
    private static final String NOT_PERMITTED = "单据未审核不允许打印！";

    private DynamicObject applier;
    private DynamicObject item;

    @BeforeEach
    void reset() {
        Host.reset();
        applier = Store.add("bos_user", "number", "U1");
        item = Store.add("er_expenseitemedit", "number", "EXP01");
    }

    /**
     * Builds and saves a bill owned by the shared applier with one expense row for the shared
     * item; extra name/value pairs are applied after the defaults, so they can override them.
     */
    private DynamicObject bill(String entity, String status, Object... fieldValues) {
        DynamicObject bill = Store.newObject(entity);
        bill.set("billstatus", status);
        bill.set("applier", applier);
        bill.getDynamicObjectCollection("expenseentryentity").addNew().set("expenseitem", item);
        // Pairs are read two at a time, so an odd-length argument list would fail on the missing
        // value.
        for (int i = 0; i < fieldValues.length; i += 2) {
            bill.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        return Store.save(bill);
    }

    /**
     * Links a general-ledger voucher to the bill through sourcebill, carrying the given document
     * number.
     */
    private static void voucher(DynamicObject bill, String docNo) {
        Store.add("gl_voucher", "sourcebill", bill.getPkValue(), "yrpg_docvoucherno", docNo);
    }

    /**
     * Grants print permission for the given entity and expense item to the applier alone, through
     * a user entry on a printcheck record.
     */
    private void permit(String entity) {
        DynamicObject check = Store.newObject("yrpg_printcheck");
        check.set("yrpg_datatype", entity);
        check.set("yrpg_expenseitem", item);
        check.getDynamicObjectCollection("yrpg_userentry").addNew().set("yrpg_user", applier);
        Store.save(check);
    }

    /**
     * Returns null when the click passes the guard and the exception message when it is refused,
     * so each test can compare one value.
     */
    private static String listPrint(Class<? extends kd.bos.list.plugin.AbstractListPlugin> plugin, String button, DynamicObject bill) {
        FormView list = Forms.list(bill.getDataEntityType().getName()).plugin(plugin).open(null);
        list.select(bill.getPkValue());
        try {
            list.itemClick("toolbarap", button);
            return null;
        } catch (KDBizException e) {
            return e.getMessage();
        }
    }

    private static String print2(DynamicObject bill) {
        return listPrint(PrintCheck2ListPlugin.class, "baritemap_print", bill);
    }

    @Test
    void listPrintNeedsSubmissionAVoucherNumberAfterAuditAndAPermitWhileInApproval() {
        String e = "er_dailyreimbursebill";
        assertEquals(UNSUBMITTED, print2(bill(e, "A")));
        DynamicObject audited = bill(e, "E");
        assertEquals(NO_VOUCHER, print2(audited));
        // A voucher with an empty document number still counts as missing.
        voucher(audited, "");
        assertEquals(NO_VOUCHER, print2(audited));
        DynamicObject paid = bill(e, "F");
        voucher(paid, "V02");
        assertEquals(null, print2(paid));
        // Status C passes here only because no check-item row exists yet for this entity.
        DynamicObject inApproval = bill(e, "C");
        assertEquals(null, print2(inApproval));
        // The check item gives the entry-level path to the expense item, so the guard looks up
        // permits by each row's item.
        Store.add("yrpg_matrix_checkitem", "number", e, "yrpg_expenseitem", "expenseentryentity.expenseitem");
        assertEquals(NOT_PERMITTED, print2(inApproval));
        permit(e);
        assertEquals(null, print2(inApproval));
    }

    @Test
    void listPrintOfATripReimbursementWithoutCashNeedsNoVoucher() {
        String t = "er_tripreimbursebill";
        // With a cash amount of zero no voucher is needed; ten needs one.
        assertEquals(null, print2(bill(t, "E", "encashamount", BigDecimal.ZERO)));
        assertEquals(NO_VOUCHER, print2(bill(t, "E", "encashamount", BigDecimal.TEN)));
    }

    @Test
    void firstListPrintCheckAppliesTheSameRules() {
        String t = "er_tripreimbursebill";
        // The first list plugin answers on the tblprint button instead of baritemap_print, and
        // here status G is treated like an audited status.
        assertEquals(null, listPrint(PrintCheckListPlugin.class, "tblprint", bill(t, "G", "encashamount", BigDecimal.ZERO)));
        assertEquals(NO_VOUCHER, listPrint(PrintCheckListPlugin.class, "tblprint", bill(t, "G", "encashamount", BigDecimal.TEN)));
        assertEquals(UNSUBMITTED, listPrint(PrintCheckListPlugin.class, "tblprint", bill(t, "D")));
        Store.add("yrpg_matrix_checkitem", "number", t, "yrpg_expenseitem", "expenseentryentity.expenseitem");
        // Status B counts as in approval: the check item alone, with no permit, blocks printing.
        assertEquals(NOT_PERMITTED, listPrint(PrintCheckListPlugin.class, "tblprint", bill(t, "B")));
    }

    @Test
    void billPrintChecksTheHeaderExpenseItemPermitWhileInApproval() {
        String e = "er_dailyloanbill";
        // This check item points to the header expense item, and the bill plugin reads it from
        // there.
        Store.add("yrpg_matrix_checkitem", "number", e, "yrpg_expenseitem", "expenseitem");
        FormView view = Forms.bill(e).plugin(PrintCheckBillPlugin.class).open(bill(e, "B", "expenseitem", item));
        assertEquals("单据未审核不允许打印", assertThrows(KDBizException.class, () -> view.itemClick("tbmain", "bar_print")).getMessage());
        permit(e);
        assertDoesNotThrow(() -> view.itemClick("tbmain", "bar_print"));
        // Once the status changes to H the permit no longer matters and the voucher rule applies.
        view.getModel().setValue("billstatus", "H");
        assertEquals(NO_VOUCHER, assertThrows(KDBizException.class, () -> view.itemClick("tbmain", "bar_print")).getMessage());
    }
}
