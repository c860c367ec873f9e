/*
 * Tests the checks that reimbursement, loan, prepay, cost-share and contract form plugins run
 * before submitting, delaying, printing or deleting expense rows. Each test builds bills and
 * related data in Store after Host.reset(), opens one bill through Forms with a single plugin and,
 * where needed, registers the button, toolbar or combo the plugin expects. It then triggers
 * itemClick, operate, confirm, setValue or deleteRows. Results are read from shown messages,
 * thrown KDBizException messages, or the status of the bill Store saved.
 */
package yrpg.fi.em.plugin.form;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static standin.Store.row;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.plugin.AbstractFormPlugin;
import standin.FormView;
import standin.Forms;
import standin.Host;
import standin.Store;

class BeforeClickSubmitPublicReimburFormPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Unsaved bill of the given entity with header fields from name/value pairs; unlike Store.row,
     * values are set as given.
     */
    private static DynamicObject bill(String entity, Object... nameValues) {
        DynamicObject bill = Store.newObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            bill.set((String) nameValues[i], nameValues[i + 1]);
        }
        return bill;
    }

    private static String submittedStatus(String entity) {
        // Returns the status of the first stored bill of the entity, or null if none was saved. A
        // null result shows the submit did not go through.
        return Store.stored(entity).isEmpty() ? null : Store.stored(entity).get(0).getString("billstatus");
    }

    @Test
    void submitAsksToConfirmWhileALoanOfTheProjectHasABalanceAndYesSubmits() {
        DynamicObject loan = bill("er_dailyloanbill", "billno", "DL1");
        // Loan DL1 has a 100 balance on project P1, so a reimbursement row for P1 is expected to
        // trigger the prompt. The row with an empty project number does not match.
        row(loan, "expenseentryentity", "applyprojectno", "P1", "orgiexpebalanceamount", new BigDecimal("100"));
        Store.save(loan);
        DynamicObject bill = bill("er_publicreimbursebill", "billstatus", "A");
        row(bill, "expenseentryentity", "entryprojectno", "P1");
        row(bill, "expenseentryentity", "entryprojectno", "");
        FormView view = Forms.bill("er_publicreimbursebill").plugin(BeforeClickSubmitPublicReimburFormPlugin.class)
                .control("bar_submit", Button.class).open(bill);
        // itemClick returns null and only the confirmation message is shown, so nothing is saved
        // until the user answers.
        assertNull(view.itemClick("tbmain", "bar_submit", "submit"));
        assertEquals(asList("对公报销单关联的立项单，存在下游借款单DL1借款余额>0,请确认是否提交"), view.messages());
        assertNull(submittedStatus("er_publicreimbursebill"));
        // Answering Yes under this callback id completes the submit, and the stored bill then has
        // status B.
        view.confirm("publicreimburcheckexpebalanceamount", MessageBoxResult.Yes);
        assertEquals("B", submittedStatus("er_publicreimbursebill"));
        // With the loan's balance set to zero, a new bill for the same project submits with no
        // message.
        Store.stored("er_dailyloanbill").get(0).getDynamicObjectCollection("expenseentryentity").get(0)
                .set("orgiexpebalanceamount", BigDecimal.ZERO);
        DynamicObject other = bill("er_publicreimbursebill", "billstatus", "A");
        row(other, "expenseentryentity", "entryprojectno", "P1");
        FormView again = Forms.bill("er_publicreimbursebill").plugin(BeforeClickSubmitPublicReimburFormPlugin.class)
                .control("bar_submit", Button.class).open(other);
        again.itemClick("tbmain", "bar_submit", "submit");
        assertEquals(Collections.emptyList(), again.messages());
    }

    /**
     * Builds a bill whose company and cost centre both have their check flags set, with one
     * expense row of the given item, cost element and amount. It then clicks submit. When cardUsed
     * is set, a card row is added; the public bill and the daily bill use differently named
     * entries for it.
     */
    private FormView cardBill(String entity, String item, String costElem, String amount, boolean cardUsed) {
        DynamicObject company = Store.add("bos_org", "number", "C1", "yrpg_ischeck", true);
        DynamicObject centre = Store.add("bos_costcenter", "number", "CC1", "yrpg_isswcheck", true);
        DynamicObject bill = bill(entity, "billstatus", "A", "costcompany", company);
        row(bill, "expenseentryentity", "expenseitem", Store.add("er_expenseitemedit", "number", item),
                "yrpg_costelem", Store.add("bd_element", "number", costElem), "std_entrycostcenter", centre,
                "expenseamount", new BigDecimal(amount));
        if (cardUsed) {
            row(bill, "er_publicreimbursebill".equals(entity) ? "yrpg_bfinfoentitys" : "yrpg_bfinfoentity", "yrpg_empnum", "E1");
        }
        FormView view = Forms.bill(entity).plugin(CheckSwCardBeforeClickSubmitFormPlugin.class)
                .control("bar_submit", Button.class).open(bill);
        view.itemClick("tbmain", "bar_submit", "submit");
        return view;
    }

    @Test
    void submitAsksToConfirmABigEntertainmentRowWithoutBusinessCardAndYesSubmits() {
        // 2000.01 is just over the 2000 limit, so item EXP014.005 without card rows prompts.
        FormView view = cardBill("er_dailyreimbursebill", "EXP014.005", "X", "2000.01", false);
        assertEquals(asList("存在业务招待费或运营费的单个费用行金额超过2000元的费用明细行，且未使用商务卡流水信息，请确认是否继续提交"),
                view.messages());
        assertNull(submittedStatus("er_dailyreimbursebill"));
        view.confirm("swcardcontentChange", MessageBoxResult.Yes);
        assertEquals("B", submittedStatus("er_dailyreimbursebill"));
    }

    @Test
    void businessCardConfirmOnlyForOperatingCostElementAboveTwoThousandWithoutCards() {
        // For item EXP014.019 only cost element FY020102 prompts; FY020101 at the same 3000 stays
        // quiet.
        assertEquals(1, cardBill("er_publicreimbursebill", "EXP014.019", "FY020102", "3000", false).messages().size());
        // Quiet cases: exactly 2000 is not over the limit, and any card row suppresses the prompt
        // for either bill type. Each one is expected to submit straight to status B.
        Object[][] quiet = {{"er_publicreimbursebill", "EXP014.019", "FY020101", "3000", false},
            {"er_dailyreimbursebill", "EXP014.005", "X", "2000", false},
            {"er_dailyreimbursebill", "EXP014.005", "X", "3000", true},
            {"er_publicreimbursebill", "EXP014.005", "X", "3000", true}};
        for (Object[] q : quiet) {
            // Each case re-adds company C1 and centre CC1, so the host is reset first.
            Host.reset();
            FormView view = cardBill((String) q[0], (String) q[1], (String) q[2], (String) q[3], (Boolean) q[4]);
            assertEquals(Collections.emptyList(), view.messages());
            assertEquals("B", submittedStatus((String) q[0]));
        }
    }

    @Test
    void imageScanIsNeededWhileAnyInvoiceIsNotElectronic() {
        Store.add("er_invoicetype", "name", "增值税电子普通发票", "iseinvoice", true);
        Store.add("er_invoicetype", "name", "增值税专用发票", "iseinvoice", false);
        DynamicObject bill = bill("er_dailyreimbursebill", "billstatus", "A");
        row(bill, "invoiceentry", "invoicetype", "1");
        row(bill, "invoiceentry", "invoicetype", "2");
        FormView view = Forms.bill("er_dailyreimbursebill").plugin(CheckingPayImageNeedFormPlugin.class)
                .combo("invoicetype", "1", "增值税电子普通发票", "2", "增值税专用发票").open(bill);
        view.addRow("invoiceentry");
        // With a type-2 row present, needimagescan is 1. After that row is deleted, leaving type 1
        // and the blank new row, it becomes 2.
        assertEquals("1", view.getModel().getValue("needimagescan"));
        view.deleteRows("invoiceentry", 1);
        assertEquals("2", view.getModel().getValue("needimagescan"));
        // Switching row 0 to type 2 makes the submitted bill store 1 again.
        view.setValue("invoicetype", "2", 0);
        view.operate("submit");
        assertEquals("1", Store.stored("er_dailyreimbursebill").get(0).getString("needimagescan"));
    }

    private static Date daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -days);
        return c.getTime();
    }

    private void delayRules(Class<? extends AbstractFormPlugin> plugin, String entity, String delayEntity, String noun) {
        DynamicObject item = Store.add("er_expenseitemedit", "number", "I1");
        DynamicObject listed = Store.add("er_expenseitemedit", "number", "I2");
        // Loan L1 has status G, a repayment date 10 days ago and item I1. No delay parameter
        // exists yet, so the first attempt names the missing rule for this bill type.
        DynamicObject loan = bill(entity, "billno", "L1", "billstatus", "G", "repaymentdate", daysAgo(10));
        row(loan, "expenseentryentity", "expenseitem", item);
        FormView view = Forms.form(entity).plugin(plugin).open(loan);
        assertEquals("未查询到已审核且适配单据为" + noun + "的延期参数单据，请先维护", delayError(view));
        DynamicObject config = bill("yrpg_delayparamconfig", "billstatus", "C", "auditdate", new Date());
        // Audited rule for this entity: at most 2 delays and 30 days past repayment. Item I2 is
        // listed in yrpg_expenseitemext.
        DynamicObject rule = row(config, "entryentity", "yrpg_adapterbill", entity, "yrpg_allowcount", 2, "yrpg_maxdelaydays", 30);
        row(rule, "yrpg_expenseitemext", "fbasedataid", listed);
        Store.save(config);
        assertDoesNotThrow(() -> view.operate("dailydelay"));
        Store.add(delayEntity, "yrpg_dailyloanbillno", "L1", "billstatus", "C");
        // With one approved delay and repayment 31 days ago, the last allowed day is 31 - 30 = 1
        // day ago, formatted as yyyy-MM-dd.
        loan.set("repaymentdate", daysAgo(31));
        String day = new SimpleDateFormat("yyyy-MM-dd").format(daysAgo(1));
        assertEquals("当前时间已超过最大延期日期" + day + "，已无法发起延期", delayError(view));
        Store.add(delayEntity, "yrpg_dailyloanbillno", "L1", "billstatus", "C");
        // With a second approved delay the count message wins, even though the date is still past.
        assertEquals("延期申请单数量大于等于允许延期次数2,已无法发起延期", delayError(view));
        // Once the row's item is I2, the listed item, the count and date limits no longer block
        // the delay.
        loan.getDynamicObjectCollection("expenseentryentity").get(0).set("expenseitem", listed);
        assertDoesNotThrow(() -> view.operate("dailydelay"));
        Store.add(delayEntity, "yrpg_dailyloanbillno", "L1", "billstatus", "B");
        // A delay in status B blocks any new one, even for the listed item.
        assertEquals("存在暂存/提交状态的延期申请单，无法再次延期", delayError(view));
        loan.set("billstatus", "E");
        // With both an open delay and status E present, the status message is expected, so status
        // is checked first.
        assertEquals("单据不在已付款状态，无法延期", delayError(view));
    }

    private static String delayError(FormView view) {
        return assertThrows(KDBizException.class, () -> view.operate("dailydelay")).getMessage();
    }

    @Test
    void loanDelayNeedsAPaidBillNoOpenDelayAndRoomInCountAndDate() {
        delayRules(CheckBeforeDailyDelayFormPlugin.class, "er_dailyloanbill", "yrpg_dailyloandelaybill", "借款单");
    }

    @Test
    void prepayDelayNeedsAPaidBillNoOpenDelayAndRoomInCountAndDate() {
        delayRules(CheckBeforePrepayBillDelayFormPlugin.class, "er_prepaybill", "yrpg_prepaydelaybill", "预付单");
    }

    private FormView costShare(String status, DynamicObject... items) {
        // The applier is the first stored bos_user, which in the print test is A1, the user
        // granted printing.
        DynamicObject bill = bill("yrpg_costshare", "billstatus", status, "yrpg_applier", Store.stored("bos_user").get(0));
        for (DynamicObject item : items) {
            row(bill, "yrpg_costshareentry", "yrpg_expenseitem", item);
        }
        return Forms.bill("yrpg_costshare").plugin(CheckCostShareBeforePrintBillPlugin.class).open(Store.save(bill));
    }

    private static String printError(FormView view) {
        return assertThrows(KDBizException.class, () -> view.itemClick("tbmain", "bar_print")).getMessage();
    }

    @Test
    void costSharePrintNeedsSubmissionAVoucherOnceAuditedOrAGrantPerItemBefore() {
        DynamicObject applier = Store.add("bos_user", "number", "A1");
        DynamicObject granted = Store.add("er_expenseitemedit", "number", "I1");
        DynamicObject other = Store.add("er_expenseitemedit", "number", "I2");
        DynamicObject grant = bill("yrpg_printcheck", "yrpg_datatype", "yrpg_costshare", "yrpg_expenseitem", granted);
        row(grant, "yrpg_userentry", "yrpg_user", applier);
        Store.save(grant);
        // Status A cannot print. Status D needs a gl_voucher for this bill with a non-empty
        // yrpg_docvoucherno, so the empty one still fails until V001 is saved.
        assertEquals("单据未提交不允许打印！", printError(costShare("A")));
        FormView audited = costShare("D");
        assertEquals("单据未生成凭证，不允许打印！", printError(audited));
        DynamicObject voucher = Store.add("gl_voucher", "sourcebill", audited.getModel().getDataEntity().getPkValue(),
                "yrpg_docvoucherno", "");
        assertEquals("单据未生成凭证，不允许打印！", printError(audited));
        voucher.set("yrpg_docvoucherno", "V001");
        Store.save(voucher);
        assertDoesNotThrow(() -> audited.itemClick("tbmain", "bar_print"));
        // In status B printing passes only when every expense item has a grant for the applier.
        // Adding ungranted I2 fails, and a null item gives its own message.
        assertDoesNotThrow(() -> costShare("B", granted).itemClick("tbmain", "bar_print"));
        assertEquals("单据未审核不允许打印！", printError(costShare("B", granted, other)));
        assertEquals("费用项目为空！", printError(costShare("B", (DynamicObject) null)));
    }

    /**
     * Opens the bill with the toolbar registered and selects the given expense rows in the grid
     * before the delete check runs.
     */
    private static FormView deleteCheck(Class<? extends AbstractFormPlugin> plugin, DynamicObject bill, int... selected) {
        FormView view = Forms.bill(bill.getDataEntityType().getName()).plugin(plugin)
                .control("advcontoolbarap3", Toolbar.class).open(bill);
        ((EntryGrid) view.getControl("expenseentryentity")).selectRows(selected);
        return view;
    }

    @Test
    void contractGeneratedBillKeepsItsLastExpenseRow() {
        DynamicObject bill = bill("er_contractbill", "yrpg_lxcanamount", new BigDecimal("100"));
        row(bill, "expenseentryentity");
        row(bill, "expenseentryentity");
        // With a non-zero yrpg_lxcanamount, selecting both rows would delete the last one and is
        // refused. Selecting one row passes, and a zero amount lets both go.
        assertEquals("关联生成的单据不允许删除最后一条分录！", assertThrows(KDBizException.class,
                () -> deleteCheck(ContractDeleteCheckBillPlugin.class, bill, 0, 1).itemClick("advcontoolbarap3", "deleteloancheck1")).getMessage());
        assertDoesNotThrow(() -> deleteCheck(ContractDeleteCheckBillPlugin.class, bill, 1).itemClick("advcontoolbarap3", "deleteloancheck1"));
        bill.set("yrpg_lxcanamount", BigDecimal.ZERO);
        assertDoesNotThrow(() -> deleteCheck(ContractDeleteCheckBillPlugin.class, bill, 0, 1).itemClick("advcontoolbarap3", "deleteloancheck1"));
    }

    @Test
    void reimbursementLinkedToAContractOrProjectKeepsItsLastExpenseRow() {
        DynamicObject bill = bill("er_dailyreimbursebill");
        row(bill, "expenseentryentity", "yrpg_entrycontractnum", "", "entryprojectno", "");
        DynamicObject linked = row(bill, "expenseentryentity", "yrpg_entrycontractnum", "", "entryprojectno", "");
        assertDoesNotThrow(() -> deleteCheck(DeleteEntryCheckBillPlugin.class, bill, 0, 1).itemClick("advcontoolbarap3", "deleteloancheck1"));
        linked.set("entryprojectno", "P1");
        // Once any row has a project number, selecting every row is refused, while deleting just
        // row 0 still passes.
        assertEquals("关联生成的单据不允许删除最后一条分录！", assertThrows(KDBizException.class,
                () -> deleteCheck(DeleteEntryCheckBillPlugin.class, bill, 0, 1).itemClick("advcontoolbarap3", "deleteloancheck1")).getMessage());
        assertDoesNotThrow(() -> deleteCheck(DeleteEntryCheckBillPlugin.class, bill, 0).itemClick("advcontoolbarap3", "deleteloancheck1"));
    }
}
