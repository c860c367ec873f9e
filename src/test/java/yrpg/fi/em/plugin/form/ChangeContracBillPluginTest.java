/*
 * Tests form plugins for contract, change, application and reimbursement bills. Each test opens a
 * bill in a FormView, clicks toolbar items, sets values, deletes rows or follows hyperlinks. It
 * then checks entry columns, tips, shown forms and stored bills. The helpers build entry rows with
 * Integer values turned into BigDecimal and read an amount column back as ints. One opens a bill
 * with its toolbar and expense grid and selects given rows, which the push tests need.
 */
package yrpg.fi.em.plugin.form;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.plugin.AbstractFormPlugin;
import standin.Converts;
import standin.FormView;
import standin.Forms;
import standin.Host;
import standin.Store;

class ChangeContracBillPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Going through toString gives scale 0 for integers, so dec(80) equals a stored BigDecimal of
     * 80 under assertEquals, which compares scale.
     */
    private static BigDecimal dec(Object value) {
        return new BigDecimal(value.toString());
    }

    /**
     * seq is set to the new row count, so the first row is 1. Values come in name/value pairs;
     * Integers become BigDecimal, while Longs such as 7L and strings are kept as they are.
     */
    private static DynamicObject row(DynamicObject bill, String entry, Object... nameValues) {
        DynamicObject row = bill.getDynamicObjectCollection(entry).addNew();
        row.set("seq", bill.getDynamicObjectCollection(entry).size());
        for (int i = 0; i < nameValues.length; i += 2) {
            Object v = nameValues[i + 1];
            row.set((String) nameValues[i], v instanceof Integer ? new BigDecimal((Integer) v) : v);
        }
        return row;
    }

    private static List<Integer> column(FormView view, String entry, String field) {
        // intValueExact throws if an amount has a fraction, and a null amount throws as well.
        return view.getModel().getEntryEntity(entry).stream().map(r -> r.getBigDecimal(field).intValueExact())
                .collect(Collectors.toList());
    }

    /**
     * The change bill gets the er_changecontractbill_BT_S bill type, the given change type, and
     * one expense row per amount.
     */
    private static DynamicObject change(String changeType, int... expenses) {
        DynamicObject bill = Store.newObject("er_changecontractbill");
        bill.set("stdbilltype", Store.add("bos_billtype", "number", "er_changecontractbill_BT_S"));
        bill.set("changetype", changeType);
        for (int e : expenses) {
            row(bill, "expenseentryentity", "expenseamount", e);
        }
        return bill;
    }

    @Test
    void submittingAnAmountChangeSpreadsItOverTheProjectRows() {
        // Change type A, adding 50 against project rows with 20 (100 - 80) and 100 still open.
        DynamicObject bill = change("A", 50);
        row(bill, "projectentryentity", "yrpg_projectamount", 100, "yrpg_oriwriteoffamount", 80);
        row(bill, "projectentryentity", "yrpg_projectamount", 100, "yrpg_oriwriteoffamount", 0);
        FormView view = Forms.bill("er_changecontractbill").plugin(ChangeContracBillPlugin.class).open(bill);
        view.itemClick("tbmain", "bar_submit");
        // The first row takes its open 20 and the second the remaining 30, in both write-off
        // fields.
        assertEquals(asList(20, 30), column(view, "projectentryentity", "yrpg_writeoffamount"));
        assertEquals(asList(20, 30), column(view, "projectentryentity", "oriprojectwriteoffamount"));
    }

    @Test
    void submittingAReductionTakesItFromTheLastProjectRowsFirst() {
        // A reduction of 30 against rows already written off by 40 and 10.
        DynamicObject bill = change("A", -30);
        row(bill, "projectentryentity", "yrpg_projectamount", 100, "yrpg_oriwriteoffamount", 40);
        row(bill, "projectentryentity", "yrpg_projectamount", 100, "yrpg_oriwriteoffamount", 10);
        FormView view = Forms.bill("er_changecontractbill").plugin(ChangeContracBillPlugin.class).open(bill);
        view.itemClick("tbmain", "bar_submit");
        // The last row gives up all its 10 and the first row the remaining 20.
        assertEquals(asList(-20, -10), column(view, "projectentryentity", "yrpg_writeoffamount"));
        assertEquals(asList(-20, -10), column(view, "projectentryentity", "oriprojectwriteoffamount"));
    }

    @Test
    void changingTheAmountAllocatesTheTotalWithinEachProjectRowsAvailableAmount() {
        // Change type C under the form plugin; the rows have 20 and 90 available.
        DynamicObject bill = change("C", 0);
        row(bill, "projectentryentity", "yrpg_projectamount", 100, "yrpg_projectcanamount", 20);
        row(bill, "projectentryentity", "yrpg_projectamount", 100, "yrpg_projectcanamount", 90);
        FormView view = Forms.bill("er_changecontractbill").plugin(ChangeContracFormPlugin.class).open(bill);
        view.setValue("expenseamount", new BigDecimal(50), 0);
        // 50 is split as 20 (the first row's limit) and 30.
        assertEquals(asList(20, 30), column(view, "projectentryentity", "yrpg_writeoffamount"));
        view.setValue("expenseamount", new BigDecimal(-30), 0);
        assertEquals(asList(-20, -10), column(view, "projectentryentity", "projectwriteoffamount"));
        view.setValue("expenseamount", BigDecimal.ZERO, 0);
        // Setting the amount back to zero clears both rows, and the project entry is refreshed on
        // the form.
        assertEquals(asList(0, 0), column(view, "projectentryentity", "yrpg_writeoffamount"));
        assertTrue(view.refreshed().contains("projectentryentity"));
    }

    /**
     * The application row has 500 balance and 100 reimbursed. The change row points at it through
     * yrpg_bigintfield, with the old contract amount 100 and the new amount as expense. The change
     * bill is linked from the application and submitted, and the application row is reloaded to
     * read the result.
     */
    private DynamicObject[] applyAndChange(int expense) {
        DynamicObject apply = Store.newObject("er_dailyapplybill");
        DynamicObject applyRow = row(apply, "expenseentryentity", "orgiexpebalanceamount", 500, "reimbursedamount", 100);
        Store.save(apply);
        DynamicObject bill = Store.newObject("er_changecontractbill");
        row(bill, "expenseentryentity", "yrpg_bigintfield", applyRow.getPkValue(), "expenseamount", expense,
                "entrycontractamount", 100);
        Store.save(bill);
        Converts.link("er_dailyapplybill", apply.getPkValue(), "er_contractbill", bill.getPkValue(), null, null);
        Forms.bill("er_changecontractbill").plugin(ContractBillChangeBillPlugin.class).open(bill)
                .itemClick("tbmain", "bar_submit");
        return new DynamicObject[]{apply, Store.load("er_dailyapplybill", apply.getPkValue())
                .getDynamicObjectCollection("expenseentryentity").get(0)};
    }

    @Test
    void contractChangeShiftsTheApplyRowsReimbursedAmountAndBalance() {
        // Changing 100 to 80 sets reimbursed to 80 and moves the 20 back to the balance: 500 + 20
        // = 520.
        DynamicObject row = applyAndChange(80)[1];
        assertEquals(dec(80), row.getBigDecimal("reimbursedamount"));
        assertEquals(dec(520), row.getBigDecimal("orgiexpebalanceamount"));
        Host.reset();
        // Changing to 150 moves 50 the other way: balance 500 - 50 = 450.
        row = applyAndChange(150)[1];
        assertEquals(dec(150), row.getBigDecimal("reimbursedamount"));
        assertEquals(dec(450), row.getBigDecimal("orgiexpebalanceamount"));
        // Each run starts over from Host.reset so rows from the earlier run do not interfere.
        Host.reset();
        assertEquals("合同变更金额不能大于申请单对应费用明细可报销金额",
                assertThrows(KDBizException.class, () -> applyAndChange(501)).getMessage());
    }

    @Test
    void deletingProjectRowsDeletesTheirExpenseRows() {
        DynamicObject bill = Store.newObject("er_contractbill");
        row(bill, "projectentryentity", "projectbillno", "LX1", "yrpg_projectseq", "1");
        row(bill, "projectentryentity", "projectbillno", "LX1", "yrpg_projectseq", "2");
        row(bill, "projectentryentity", "projectbillno", "LX2", "yrpg_projectseq", "1");
        // Expense rows name their project row by billno and seq, and LX1/1 is named twice.
        String[][] links = {{"LX1", "1"}, {"LX1", "2"}, {"LX2", "1"}, {"LX1", "1"}};
        for (String[] l : links) {
            row(bill, "expenseentryentity", "yrpg_projectbillno", l[0], "yrpg_seq", l[1], "expenseamount", 1);
        }
        FormView view = Forms.bill("er_contractbill").plugin(ContractBillProjectEntryControlFormPlugin.class).open(bill);
        // Deleting project rows 0 and 2 (LX1/1 and LX2/1) removes every expense row that names
        // them, leaving only LX1-2.
        view.deleteRows("projectentryentity", 0, 2);
        assertEquals(asList("LX1-2"), view.getModel().getEntryEntity("expenseentryentity").stream()
                .map(r -> r.getString("yrpg_projectbillno") + "-" + r.getString("yrpg_seq")).collect(Collectors.toList()));
        assertEquals(1, view.getModel().getEntryRowCount("projectentryentity"));
    }

    @Test
    void paymentPlanAboveTheProjectRowsAvailableAmountIsRefusedAndCleared() {
        DynamicObject bill = Store.newObject("er_contractbill");
        // The project row links source bill 7, entry 70, with 100 available; both expense rows
        // point at it.
        row(bill, "projectentryentity", "sourcebillid", 7L, "sourceentryid", 70L, "projectcanamount", 100);
        row(bill, "expenseentryentity", "wbsrcbillid", 7L, "wbsrcentryid", 70L, "expenseamount", 60);
        row(bill, "expenseentryentity", "wbsrcbillid", 7L, "wbsrcentryid", 70L, "expenseamount", 0);
        FormView view = Forms.bill("er_contractbill").plugin(ContractBillProjectEntryControlFormPlugin.class).open(bill);
        // 60 + 40 = 100 stays within the limit, so no tip is shown.
        view.setValue("expenseamount", new BigDecimal(40), 1);
        assertEquals(asList(), view.tips());
        view.setValue("expenseamount", new BigDecimal(41), 1);
        // 60 + 41 exceeds 100, so a tip is shown and the amount is cleared to null.
        assertEquals(asList("付款计划金额大于关联立项分录行可用合同金额！"), view.tips());
        assertNull(view.getModel().getValue("expenseamount", 1));
        // Pointed at entry 71, which no project row has, the same 41 is accepted.
        view.setValue("wbsrcentryid", 71L, 1);
        view.setValue("expenseamount", new BigDecimal(41), 1);
        assertEquals(new BigDecimal(41), view.getModel().getValue("expenseamount", 1));
    }

    @Test
    void reimbursementWritesOffEachContractEntryWithTheSumOfItsExpenseRows() {
        DynamicObject bill = Store.newObject("er_dailyreimbursebill");
        // Expense rows point at contract entries through yrpg_textfield, given as text; both rows
        // name entry 11, and none name entry 12.
        row(bill, "contractentry", "contractsrcentryid", 11L);
        row(bill, "contractentry", "contractsrcentryid", 12L);
        row(bill, "expenseentryentity", "yrpg_textfield", "11", "expenseamount", 30);
        row(bill, "expenseentryentity", "yrpg_textfield", "11", "expenseamount", 0);
        FormView view = Forms.bill("er_dailyreimbursebill").plugin(ContractPushReimburseBillPlugin.class).open(bill);
        view.setValue("expenseamount", new BigDecimal(20), 1);
        // Entry 11 gets 30 + 20 = 50 in both write-off fields, and entry 12 gets 0.
        assertEquals(asList(50, 0), column(view, "contractentry", "contractcurrwriteoff"));
        assertEquals(asList(50, 0), column(view, "contractentry", "contractwriteoff"));
        view.deleteRows("expenseentryentity", 0);
        // Deleting the 30 row leaves entry 11 with 20.
        assertEquals(asList(20, 0), column(view, "contractentry", "contractwriteoff"));
    }

    @Test
    void contractNumberLinkOpensTheContract() {
        DynamicObject contract = Store.add("er_contractbill", "billno", "HT1");
        DynamicObject bill = Store.newObject("er_dailyreimbursebill");
        row(bill, "expenseentryentity", "yrpg_entrycontractnum", "HT1");
        FormView view = Forms.bill("er_dailyreimbursebill").plugin(ContractNoRedirectHyperClickBillPlugin.class).open(bill);
        // Clicking the contract number finds contract HT1 by billno and shows its form by primary
        // key with the caption 合同台账单.
        view.hyperlink("yrpg_entrycontractnum", 0);
        assertEquals(1, view.shownForms().size());
        BillShowParameter shown = (BillShowParameter) view.shownForms().get(0);
        assertEquals("er_contractbill", shown.getFormId());
        assertEquals(contract.getPkValue(), shown.getPkId());
        assertEquals("合同台账单", shown.getCaption());
    }

    private void redInvoicesAreMatchedToExpenseRows(Class<? extends AbstractFormPlugin> plugin, Forms forms) {
        // Matching rules: 服务 invoices of type 自开 for range A; 货物 invoices of type 代开 for ranges B
        // and C.
        Store.add("yrpg_contractmatch", "yrpg_project", "服务", "yrpg_type", "自开", "yrpg_range", "A");
        Store.add("yrpg_contractmatch", "yrpg_project", "货物", "yrpg_type", "代开", "yrpg_range", "B,C");
        DynamicObject bill = Store.newObject("er_dailyreimbursebill");
        bill.set("yrpg_ifcontract", true);
        // Expense rows are 50 at 13% in range B and 100 at 6% in range A. INV1 is 服务 at 6% for 100
        // and INV2 is 货物 at 13% for 50.
        row(bill, "expenseentryentity", "expenseamount", 50, "taxrate", 13, "yrpg_range", "B");
        row(bill, "expenseentryentity", "expenseamount", 100, "taxrate", 6, "yrpg_range", "A");
        row(bill, "invoiceentry", "invoiceno", "INV1", "invoicecode", "c1", "invoicegoodsname", "服务",
                "alltaxrate", 6, "totalamount", 100, "makeoutcompname", "甲公司");
        row(bill, "invoiceentry", "invoiceno", "INV2", "invoicecode", "c2", "invoicegoodsname", "货物",
                "alltaxrate", 13, "totalamount", 50, "makeoutcompname", "泰州税务局");
        Store.save(bill);
        FormView view = forms.plugin(plugin).entry("expenseentryentity", "invoiceno_entry").open(bill);
        view.setValue("isred", true);
        // Turning on the red flag gives expense row 0 invoice INV2 and row 1 INV1, matched on
        // amount, rate and range.
        assertEquals(asList("INV2", "INV1"), view.getModel().getEntryEntity("expenseentryentity").stream()
                .map(r -> r.getString("invoiceno_entry")).collect(Collectors.toList()));
        List<DynamicObject> links = view.getModel().getEntryEntity("invoiceandexpense");
        assertEquals(bill.getDynamicObjectCollection("invoiceentry").get(1).getPkValue(), links.get(0).get("invoiceentryid"));
        assertEquals(bill.getDynamicObjectCollection("expenseentryentity").get(0).getPkValue(), links.get(0).get("expenseentryid"));
        // 其他 matches no rule, so turning the flag off is refused.
        bill.getDynamicObjectCollection("invoiceentry").get(0).set("invoicegoodsname", "其他");
        assertEquals("发票不属于匹配范围", assertThrows(KDBizException.class, () -> view.setValue("isred", false)).getMessage());
    }

    @Test
    void redFlagMatchesInvoicesToExpenseRows() {
        // The desktop and mobile plugins must behave the same, so both run this one scenario.
        redInvoicesAreMatchedToExpenseRows(ContractBillPlugin.class, Forms.bill("er_dailyreimbursebill"));
    }

    @Test
    void mobileRedFlagMatchesInvoicesToExpenseRows() {
        redInvoicesAreMatchedToExpenseRows(ContractBillMobBillPlugin.class, Forms.mobileBill("er_dailyreimbursebill"));
    }

    /**
     * Registers the toolbar and expense grid controls before opening, then selects the given row
     * indexes; passing no indexes leaves nothing selected.
     */
    private static FormView pushView(Class<? extends AbstractFormPlugin> plugin, DynamicObject bill, int... rows) {
        FormView view = Forms.bill(bill.getDataEntityType().getName()).plugin(plugin)
                .control("advcontoolbarap3", Toolbar.class).control("expenseentryentity", EntryGrid.class).open(bill);
        ((EntryGrid) view.getControl("expenseentryentity")).selectRows(rows);
        return view;
    }

    @Test
    void contractPushesTheSelectedRowsSavesTheTargetAndOpensIt() {
        DynamicObject bill = Store.newObject("er_contractbill");
        row(bill, "expenseentryentity", "expenseamount", 10);
        row(bill, "expenseentryentity", "expenseamount", 20);
        Store.save(bill);
        // Only row 1, the 20 row, is selected.
        FormView view = pushView(ContractBillBillPlugin.class, bill, 1);
        view.itemClick("advcontoolbarap3", "yrpg_barprepay");
        // The prepayment push saves its target with just the selected row and then opens it by
        // primary key.
        DynamicObject target = Store.stored("er_prepaybill").get(0);
        assertEquals(asList(20), target.getDynamicObjectCollection("expenseentryentity").stream()
                .map(r -> r.getBigDecimal("expenseamount").intValueExact()).collect(Collectors.toList()));
        assertEquals(target.getPkValue(), ((BillShowParameter) view.shownForms().get(0)).getPkId());
        // The 对公 reimbursement button opens a public reimbursement form and stores one such bill.
        view.itemClick("advcontoolbarap3", "yrpg_baritemap");
        assertEquals("er_publicreimbursebill", view.shownForms().get(1).getFormId());
        assertEquals(1, Store.stored("er_publicreimbursebill").size());
        // With no rows selected the push is refused.
        assertEquals("请先勾选费用明细行！", assertThrows(KDBizException.class,
                () -> pushView(ContractBillBillPlugin.class, bill).itemClick("advcontoolbarap3", "yrpg_barprepay")).getMessage());
        DynamicObject unsaved = Store.newObject("er_contractbill");
        row(unsaved, "expenseentryentity", "expenseamount", 10);
        // A bill never saved has no source data to push from.
        assertEquals("下推失败:源单数据不存在", assertThrows(KDBizException.class,
                () -> pushView(ContractBillBillPlugin.class, unsaved, 0)
                        .itemClick("advcontoolbarap3", "yrpg_barprepay")).getMessage());
    }

    private static DynamicObject apply(String status) {
        DynamicObject bill = Store.newObject("er_dailyapplybill");
        bill.set("billstatus", status);
        row(bill, "expenseentryentity", "expenseamount", 10);
        return Store.save(bill);
    }

    @Test
    void auditedApplyPushesTheSelectedRowsToEachTargetAndOpensItUnsaved() {
        // The application is audited (E); each button must open its target form with nothing saved
        // to the store.
        DynamicObject bill = apply("E");
        String[][] targets = {{"yrpg_baoxiao", "er_dailyreimbursebill"}, {"yrpg_jiekuan", "er_dailyloanbill"},
            {"yrpg_duigong", "er_publicreimbursebill"}, {"yrpg_activity_change", "yrpg_marketapplychange"},
            {"yrpg_hetong", "er_contractbill"}};
        for (String[] t : targets) {
            FormView view = pushView(DailyApplyBillPlugin.class, bill, 0);
            view.itemClick("advcontoolbarap3", t[0]);
            assertEquals(t[1], view.shownForms().get(0).getFormId());
            assertTrue(Store.stored(t[1]).isEmpty());
        }
        // A status C application is refused.
        assertEquals("只有审核通过才可以进行变更/报销/借款/下推合同等操作！", assertThrows(KDBizException.class,
                () -> pushView(DailyApplyBillPlugin.class, apply("C"), 0).itemClick("advcontoolbarap3", "yrpg_baoxiao")).getMessage());
    }

    @Test
    void activityChangeIsRefusedWhileADownstreamBillIsOpen() {
        DynamicObject bill = apply("E");
        // Each case is one downstream type, with the field and value that keep it open and the
        // message expected.
        Object[][] open = {{"er_dailyloanbill", "notpayamount", 5, "该单据已存在在途中的借款单"},
            {"er_dailyreimbursebill", "notpayamount", 5, "该单据已存在在途中的报销单"},
            {"er_publicreimbursebill", "notpayamount", 5, "该单据已存在在途中的对公报销单"},
            {"er_contractbill", "billstatus", "B", "该单据已存在在途中的合同台账单"}};
        for (Object[] o : open) {
            // The store is reset for each case and the application saved again, so only that
            // case's downstream bill is linked to it.
            Host.reset();
            Store.save(bill);
            // Integers become BigDecimal amounts; the "B" status is kept as a string.
            Object value = o[2] instanceof Integer ? new BigDecimal((Integer) o[2]) : o[2];
            DynamicObject target = Store.add((String) o[0], "notpayamount", BigDecimal.ZERO, (String) o[1], value);
            Converts.link("er_dailyapplybill", bill.getPkValue(), (String) o[0], target.getPkValue(), null, null);
            assertEquals(o[3], assertThrows(KDBizException.class, () -> pushView(DailyApplyBillPlugin.class, bill, 0)
                    .itemClick("advcontoolbarap3", "yrpg_activity_change")).getMessage());
        }
    }
}
