/*
 * Tests a set of bill plugins that act on expense, invoice, payee and budget-reduction entries.
 * They react when a bill opens, when a field changes, on a toolbar click or on an operation. Rows
 * are seeded with Store.row, and each bill is opened through Forms with a single plugin. The
 * assertions read entry values, row counts or per-row enabled states back from the view. Several
 * plugins look up other records by number or source id, so each test relies on Host.reset having
 * emptied Store first.
 */
package yrpg.fi.em.plugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.Store.row;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import standin.FormView;
import standin.Forms;
import standin.Host;
import standin.Store;

class ExpenseShareBillPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Collects the field from every row of the entry, in the order the model currently holds them;
     * this is how the travel-order sort is checked.
     */
    private static List<Object> column(FormView view, String entry, String field) {
        List<Object> values = new ArrayList<>();
        for (DynamicObject r : view.getModel().getEntryEntity(entry)) {
            values.add(r.get(field));
        }
        return values;
    }

    /**
     * The expense row's lkwaitentryid is set to the id of the second wait row. confirmshare must
     * therefore copy FY01 and P1 from that row, not from the first row holding FY02.
     */
    @Test
    void confirmShareCopiesCostElementProductAndBusinessFromTheMatchingWaitRow() {
        DynamicObject bill = Store.newObject("er_dailyreimbursebill");
        DynamicObject elem = Store.add("yrpg_costelem", "number", "FY01");
        DynamicObject product = Store.add("yrpg_product", "number", "P1");
        row(bill, "expenseentryentity_wait", "yrpg_costelem", Store.add("yrpg_costelem", "number", "FY02"));
        row(bill, "expenseentryentity_wait", "yrpg_costelem", elem, "yrpg_product", product);
        row(bill, "expenseentryentity");
        Store.save(bill);
        bill.getDynamicObjectCollection("expenseentryentity").get(0)
                .set("lkwaitentryid", bill.getDynamicObjectCollection("expenseentryentity_wait").get(1).getString("id"));
        FormView view = Forms.bill("er_dailyreimbursebill").plugin(ExpenseShareBillPlugin.class).open(bill);
        view.operate("confirmshare");
        assertSame(elem, view.getModel().getValue("yrpg_costelem11", 0));
        assertSame(product, view.getModel().getValue("yrpg_product11", 0));
    }

    /**
     * Two invoices, 100 with tax 6 and 50 with tax 3, are both selected. Mapping them onto the
     * empty expense row is expected to give an approved amount of 150 and a deductible tax of 9.
     */
    @Test
    void mapInvoiceFillsAnEmptyExpenseRowWithTheSelectedInvoicesSums() {
        DynamicObject bill = Store.newObject("er_dailyreimbursebill");
        row(bill, "invoiceentry", "totalamount", new BigDecimal("100"), "taxamount_invoice", new BigDecimal("6"));
        row(bill, "invoiceentry", "totalamount", new BigDecimal("50"), "taxamount_invoice", new BigDecimal("3"));
        row(bill, "expenseentryentity", "expenseamount", BigDecimal.ZERO);
        // The entry builder declares extra expense-row fields, including the two amounts the
        // assertions read back.
        FormView view = Forms.bill("er_dailyreimbursebill").control("advcontoolbarap22", Toolbar.class)
                .entry("expenseentryentity", "expeapproveamount", "expeapprovecurramount", "currexpenseamount", "taxamount",
                        "approvetax", "deductibletax").plugin(MapInvoiceFormPlugin.class).open(bill);
        ((EntryGrid) view.getControl("invoiceentry")).selectRows(new int[]{0, 1});
        view.selectRow("expenseentryentity", 0);
        view.itemClick("advcontoolbarap22", "mapinvoiceentry");
        // Amounts are compared with compareTo, so a result with a different scale, such as 150.00,
        // still counts as equal.
        assertEquals(0, new BigDecimal("150").compareTo((BigDecimal) view.getModel().getValue("expeapproveamount", 0)));
        assertEquals(0, new BigDecimal("9").compareTo((BigDecimal) view.getModel().getValue("deductibletax", 0)));
        // After selecting invoice row 1 and clicking again, the expense amount is expected to read
        // 150, the total of both invoices, not 50.
        view.selectRow("invoiceentry", 1);
        view.itemClick("advcontoolbarap22", "mapinvoiceentry");
        assertEquals(0, new BigDecimal("150").compareTo((BigDecimal) view.getModel().getValue("expenseamount", 0)));
    }

    /**
     * rowcopy is refused both with no selection and with two selected rows. With exactly row 0
     * selected, it appends a copy as row 2 that carries the item, amount 88 and source id 7.
     */
    @Test
    void rowCopyDuplicatesTheOneSelectedExpenseRow() {
        DynamicObject bill = Store.newObject("er_publicreimbursebill");
        DynamicObject item = Store.add("er_expenseitemedit", "number", "EXP01");
        row(bill, "expenseentryentity", "expenseitem", item, "expenseamount", new BigDecimal("88"), "wbsrcbillid", 7L);
        row(bill, "expenseentryentity");
        FormView view = Forms.bill("er_publicreimbursebill").plugin(RowCopyBillPlugin.class).open(bill);
        assertEquals("请选择行", assertThrows(KDBizException.class, () -> view.operate("rowcopy")).getMessage());
        ((EntryGrid) view.getControl("expenseentryentity")).selectRows(new int[]{0, 1});
        assertEquals("只能选择一行数据", assertThrows(KDBizException.class, () -> view.operate("rowcopy")).getMessage());
        view.selectRow("expenseentryentity", 0);
        view.operate("rowcopy");
        assertEquals(3, view.getModel().getEntryRowCount("expenseentryentity"));
        assertSame(item, view.getModel().getValue("expenseitem", 2));
        assertEquals(0, new BigDecimal("88").compareTo((BigDecimal) view.getModel().getValue("expenseamount", 2)));
        assertEquals(7L, view.getModel().getValue("wbsrcbillid", 2));
    }

    /**
     * Rows 0 and 1 share source project row 51. After row 1 changes from 20 to 25, the summary
     * entry holds a single line for P5 with 10 + 25 = 35. Row 2 has no project, and the earlier
     * summary row of 1 is gone.
     */
    @Test
    void changedApprovedAmountsAreSummedPerSourceProjectRowAndDrawingAProjectClearsExpenses() {
        DynamicObject bill = Store.newObject("er_publicreimbursebill");
        bill.set("billstatus", "B");
        row(bill, "expenseentryentity", "yrpg_projectnoid", 5L, "yrpg_projectnoentryid", 51L, "entryprojectno", "P5", "wbamount", new BigDecimal("10"));
        row(bill, "expenseentryentity", "yrpg_projectnoid", 5L, "yrpg_projectnoentryid", 51L, "entryprojectno", "P5", "wbamount", new BigDecimal("20"));
        row(bill, "expenseentryentity", "wbamount", new BigDecimal("99"));
        row(bill, "yrpg_entryentity", "yrpg_wbamount", new BigDecimal("1"));
        FormView view = Forms.bill("er_publicreimbursebill").plugin(PublicReimburseBillProjectEntryFormPlugin.class).open(Store.save(bill));
        view.setValue("wbamount", new BigDecimal("25"), 1);
        DynamicObjectCollection sums = view.getModel().getEntryEntity("yrpg_entryentity");
        assertEquals(1, sums.size());
        assertEquals("P5", sums.get(0).getString("yrpg_entryprojectno"));
        assertEquals(51L, sums.get(0).getLong("yrpg_projectnoentryid1"));
        assertEquals(0, new BigDecimal("35").compareTo(sums.get(0).getBigDecimal("yrpg_wbamount")));
        // deleteproject removes every expense row, including the one without a project.
        view.operate("deleteproject");
        assertEquals(0, view.getModel().getEntryRowCount("expenseentryentity"));
    }

    /**
     * Begin times run B, then C, then A, yet B is expected last. Orders are therefore sorted by
     * begin time, with B's status er_hotelbill_3 placing it after the rest.
     */
    @Test
    void travelOrdersAreSortedByStartWithAbnormalOrdersLastAndCtripCityCodesNamed() {
        // City id 2 maps to an admin division named 上海. Row C carries to = 2 along with its
        // server, operation type and status, and that code is expected to be replaced by the name.
        Store.add("er_city", "cityid", 2, "admindivisionid", Store.add("bos_admindivision", "number", "SH", "name", "上海"));
        DynamicObject bill = Store.newObject("er_travel_up_order");
        row(bill, "entryentity", "ordernum", "A", "begintime", "2024-03-03", "orderstatus", "er_hotelbill_5");
        row(bill, "entryentity", "ordernum", "B", "begintime", "2024-03-01", "orderstatus", "er_hotelbill_3");
        row(bill, "entryentity", "ordernum", "C", "begintime", "2024-03-02", "orderstatus", "er_trainbill_1",
                "operationtype", "1", "server", "XIECHENG", "to", "2");
        FormView view = Forms.form("er_travel_up_order").plugin(SortByBegintimeAfterOpenTravelOrderFormPlugin.class).open(bill);
        assertEquals(java.util.Arrays.asList("C", "A", "B"), column(view, "entryentity", "ordernum"));
        // After sorting, C is row 0, so its to field is read at index 0.
        assertEquals("上海", view.getModel().getValue("to", 0));
    }

    /**
     * The customer whose yrpg_number equals the payer's user number E001 supplies C001. A payer
     * with no such customer, E002, yields an empty string rather than null.
     */
    @Test
    void payeeRowsGetTheCustomerNumberOfTheirPayersEmployee() {
        Store.add("bd_customer", "number", "C001", "yrpg_number", "E001");
        DynamicObject payee = Store.add("er_payeer", "payer", Store.add("bos_user", "number", "E001"));
        DynamicObject other = Store.add("er_payeer", "payer", Store.add("bos_user", "number", "E002"));
        DynamicObject bill = Store.newObject("er_dailyloanbill");
        row(bill, "accountentry", "payer", payee);
        row(bill, "accountentry");
        FormView view = Forms.bill("er_dailyloanbill").plugin(LoanPayerBillPlugin.class).open(bill);
        // Row 0 is filled when the bill opens; row 1 is filled only once its payer is set.
        assertEquals("C001", view.getModel().getValue("yrpg_customnum", 0));
        view.setValue("payer", payee, 1);
        assertEquals("C001", view.getModel().getValue("yrpg_customnum", 1));
        view.setValue("payer", other, 1);
        assertEquals("", view.getModel().getValue("yrpg_customnum", 1));
    }

    /**
     * A row whose payer name is the one-off supplier name locks the account and unlocks the bank.
     * Other rows keep the account open and the account name locked. Retyping row 1 to that name
     * switches it over and unlocks yrpg_payeraccount.
     */
    @Test
    void oneOffSupplierRowsUnlockAccountNameAndBankAndLockTheAccount() {
        DynamicObject bill = Store.newObject("er_publicreimbursebill");
        row(bill, "accountentry", "payername", "一次性供应商");
        row(bill, "accountentry", "payername", "张三");
        FormView view = Forms.bill("er_publicreimbursebill").plugin(PublicEntryControlFormPlugin.class).open(bill);
        assertFalse(view.isEnabled("payeraccount", 0));
        assertTrue(view.isEnabled("payerbank", 0));
        assertTrue(view.isEnabled("payeraccount", 1));
        assertFalse(view.isEnabled("payeraccountname", 1));
        view.setValue("payername", "一次性供应商", 1);
        assertFalse(view.isEnabled("payeraccount", 1));
        assertTrue(view.isEnabled("yrpg_payeraccount", 1));
    }

    /**
     * Account and name start equal to the original row. Changing one of them away from its
     * original locks the other, and putting it back unlocks it again.
     */
    @Test
    void changingAccountOrNameLocksTheOtherUntilItMatchesTheOriginalAgain() {
        DynamicObject bill = Store.newObject("er_accountchangebill");
        row(bill, "originalentry", "payeraccount", "111", "payeraccountname", "张三", "sourcebillid", 5L);
        row(bill, "changeentry", "changepayeraccount", "111", "changepayeraccountname", "张三", "yrpg_mdmadjust", false);
        FormView view = Forms.bill("er_accountchangebill").plugin(RecInfoChangeCtrlFormPlugin.class).open(Store.save(bill));
        // With no other saved change bill for source 5, the adjust flag stays editable.
        assertTrue(view.isEnabled("yrpg_mdmadjust", 0));
        view.setValue("changepayeraccount", "222", 0);
        assertFalse(view.isEnabled("changepayeraccountname", 0));
        view.setValue("changepayeraccount", "111", 0);
        assertTrue(view.isEnabled("changepayeraccountname", 0));
        view.setValue("changepayeraccountname", "李四", 0);
        assertFalse(view.isEnabled("changepayeraccount", 0));
    }

    /**
     * A separate saved change bill with the same source id 5 and an adjust flag of false makes the
     * new bill's flag read-only.
     */
    @Test
    void anotherOpenChangeOfTheSameSourceLocksTheMdmAdjustFlag() {
        DynamicObject other = Store.newObject("er_accountchangebill");
        row(other, "originalentry", "sourcebillid", 5L);
        row(other, "changeentry", "yrpg_mdmadjust", false);
        Store.save(other);
        DynamicObject bill = Store.newObject("er_accountchangebill");
        row(bill, "originalentry", "sourcebillid", 5L);
        FormView view = Forms.bill("er_accountchangebill").plugin(RecInfoChangeCtrlFormPlugin.class).open(Store.save(bill));
        assertFalse(view.isEnabled("yrpg_mdmadjust", 0));
    }

    /**
     * The creator has a part-time department D2 listed first and a main department D1. Rows
     * without a cost admin get D1, while row 1 keeps its D3.
     */
    @Test
    void budgetReductionRowsWithoutCostAdminGetTheCreatorsMainDepartment() {
        DynamicObject main = Store.add("bos_org", "number", "D1");
        DynamicObject part = Store.add("bos_org", "number", "D2");
        DynamicObject set = Store.add("bos_org", "number", "D3");
        DynamicObject user = Store.newObject("bos_user");
        row(user, "entryentity", "dpt", part, "ispartjob", true);
        row(user, "entryentity", "dpt", main, "ispartjob", false);
        DynamicObject bill = Store.newObject("yrpg_bgreduce");
        bill.set("creator", Store.save(user));
        row(bill, "entryentity");
        row(bill, "entryentity", "yrpg_costadmin", set);
        FormView view = Forms.bill("yrpg_bgreduce").plugin(SetCostAdminAfterOpenBgreduceBillFormPlugin.class).open(bill);
        assertEquals("D1", ((DynamicObject) view.getModel().getValue("yrpg_costadmin", 0)).getString("number"));
        assertSame(set, view.getModel().getValue("yrpg_costadmin", 1));
        // A row added later is filled with D1 after the newentry operation runs.
        view.addRow("entryentity");
        view.operate("newentry");
        assertEquals("D1", ((DynamicObject) view.getModel().getValue("yrpg_costadmin", 2)).getString("number"));
    }
}
