/*
 * Exercises the contract plugins for the reimbursement, contract and project-application bills
 * through the operation host. The run helper saves a bill and executes one operation on it with
 * the plugins under test. The tests then reload bills from the store or query an embedded JDE
 * database. Other helpers build bills whose amounts are chosen so that each check lands just
 * inside or just outside its limit. Some checks report failures through the operation's validation
 * result and others by throwing a business exception, so each test asserts on the one its plugin
 * uses.
 */
package yrpg.fi.em.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.Store.row;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.exception.KDBizException;
import outside.JdeDatabase;
import standin.Host;
import standin.Operations;
import standin.Store;

class ContractAuditOpPluginTest {

    /**
     * Remembers which entity, operation and plugin-list combinations are already registered, so
     * repeated calls within one test do not register the same plugins twice; JUnit builds a new
     * test instance for each method, so the set starts empty each time.
     */
    private final Set<Object> bound = new HashSet<>();

    @BeforeEach
    void reset() {
        Host.reset();
    }

    private static DynamicObject bill(String entity, Object... nameValues) {
        DynamicObject bill = Store.newObject(entity);
        // Reads the arguments as name, value pairs; an odd count makes the last name read past the
        // end of the array and throw.
        for (int i = 0; i < nameValues.length; i += 2) {
            bill.set((String) nameValues[i], nameValues[i + 1]);
        }
        return bill;
    }

    /**
     * Saves the bill before executing so that it has a primary key. It returns the operation
     * result, so validation failures show up there instead of being thrown.
     */
    @SafeVarargs
    private final OperationResult run(String op, DynamicObject bill, Class<? extends AbstractOperationServicePlugIn>... plugins) {
        String entity = bill.getDataEntityType().getName();
        if (bound.add(entity + op + Arrays.toString(plugins))) {
            Operations.register(entity, op, plugins);
        }
        return Operations.execute(op, entity, new DynamicObject[]{Store.save(bill)}, null);
    }

    private static BigDecimal dec(String v) {
        return new BigDecimal(v);
    }

    @Test
    void auditOfContractBillMarksItsJdeContractsUsed() throws Exception {
        try (JdeDatabase jde = JdeDatabase.start()) {
            // All three contracts start flagged N. The audit should set only C1 and C3, the two
            // named on the bill's expense rows, to Y and leave C2 as N.
            jde.execute("CREATE TABLE " + JdeDatabase.WRITEBACK + " (BMUKID VARCHAR(20), BMEV03 VARCHAR(1))",
                    "INSERT INTO " + JdeDatabase.WRITEBACK + " VALUES ('C1', 'N'), ('C2', 'N'), ('C3', 'N')");
            DynamicObject bill = bill("er_publicreimbursebill", "yrpg_ifcontract", true);
            row(bill, "expenseentryentity", "yrpg_contract", "C1");
            row(bill, "expenseentryentity", "yrpg_contract", "C3");
            assertTrue(run("audit", bill, ContractAuditOpPlugin.class).isSuccess());
            List<String> used = new ArrayList<>();
            try (Connection c = jde.connection(); ResultSet rs = c.createStatement().executeQuery(
                    "SELECT BMUKID FROM " + JdeDatabase.WRITEBACK + " WHERE BMEV03 = 'Y' ORDER BY BMUKID")) {
                while (rs.next()) {
                    used.add(rs.getString(1));
                }
            }
            // Ordered by id, so the list reads the same whatever order the rows were updated in.
            assertEquals("[C1, C3]", used.toString());
        }
    }

    /**
     * Contracted 100 with 500 still open. Only the first expense row is targeted by the change
     * bills, and the second row's 7 is there to show that other rows stay untouched.
     */
    private static DynamicObject applyBill() {
        DynamicObject apply = bill("er_applyprojectbill", "contractamount", dec("100"), "cancontractamount", dec("500"),
                "notpayamount", dec("500"), "balanceamount", dec("500"), "billcanloanamount", dec("500"));
        row(apply, "expenseentryentity", "oriexpcontractamount", dec("100"), "expcancontractamount", dec("500"));
        row(apply, "expenseentryentity", "oriexpcontractamount", dec("7"));
        return Store.save(apply);
    }

    /**
     * The change bill's project row points at the apply bill and its first expense row, carrying
     * the write-off amount that submit or recall moves between the two bills.
     */
    private static DynamicObject change(DynamicObject apply, String changeType, String amount) {
        DynamicObject change = bill("er_changecontractbill", "changetype", changeType,
                "stdbilltype", Store.add("bos_billtype", "number", "er_changecontractbill_BT_S"));
        row(change, "projectentryentity", "sourcebillid", apply.getPkValue(),
                "sourceentryid", apply.getDynamicObjectCollection("expenseentryentity").get(0).getPkValue(),
                "yrpg_writeoffamount", dec(amount));
        return change;
    }

    @Test
    void submitOfSupplementaryChangeTakesWriteOffFromTheApplyBill() {
        DynamicObject apply = applyBill();
        run("submit", change(apply, "C", "30"), ContractBillAfterSubmitOpPlugin.class);
        DynamicObject saved = Store.load("er_applyprojectbill", apply.getPkValue());
        // Supplementary change type C with write-off 30: contracted goes from 100 to 130, and each
        // remaining amount goes from 500 to 470, on the header and on the first row.
        assertEquals(dec("130"), saved.getBigDecimal("contractamount"));
        assertEquals(dec("470"), saved.getBigDecimal("cancontractamount"));
        assertEquals(dec("470"), saved.getBigDecimal("availableamount"));
        assertEquals(dec("470"), saved.getBigDecimal("billcanloanamount"));
        assertEquals(dec("130"), saved.getDynamicObjectCollection("expenseentryentity").get(0).getBigDecimal("oriexpcontractamount"));
        assertEquals(dec("470"), saved.getDynamicObjectCollection("expenseentryentity").get(0).getBigDecimal("expcancontractamount"));
        // The second row is not the change's source entry, so it keeps its 7.
        assertEquals(dec("7"), saved.getDynamicObjectCollection("expenseentryentity").get(1).getBigDecimal("oriexpcontractamount"));
    }

    @Test
    void recallOfSupplementaryChangeGivesWriteOffBackToTheApplyBill() {
        DynamicObject apply = applyBill();
        run("unsubmit", change(apply, "C", "30"), ContractBillAfterRecallOpPlugin.class);
        DynamicObject saved = Store.load("er_applyprojectbill", apply.getPkValue());
        // Recall runs the other way: contracted 100 − 30 = 70 and remaining 500 + 30 = 530.
        assertEquals(dec("70"), saved.getBigDecimal("contractamount"));
        assertEquals(dec("530"), saved.getBigDecimal("availableamount"));
        assertEquals(dec("70"), saved.getDynamicObjectCollection("expenseentryentity").get(0).getBigDecimal("oriexpcontractamount"));
        assertEquals(dec("530"), saved.getDynamicObjectCollection("expenseentryentity").get(0).getBigDecimal("expcancontractamount"));
    }

    @Test
    void otherChangeTypesAndNonPositiveWriteOffsLeaveTheApplyBill() {
        DynamicObject apply = applyBill();
        // Change type A is ignored on submit, and a zero write-off is ignored on recall, so
        // contracted stays at 100 after both.
        run("submit", change(apply, "A", "30"), ContractBillAfterSubmitOpPlugin.class);
        run("unsubmit", change(apply, "C", "0"), ContractBillAfterRecallOpPlugin.class);
        assertEquals(dec("100"), Store.load("er_applyprojectbill", apply.getPkValue()).getBigDecimal("contractamount"));
    }

    /**
     * Both project rows point at apply row 1/11 with 40 plus the given write-off, and the one
     * payment row points there with the given amount.
     */
    private static DynamicObject contract(String writeOff, String payAmount) {
        DynamicObject bill = bill("er_contractbill");
        row(bill, "projectentryentity", "sourcebillid", 1L, "sourceentryid", 11L, "projectwriteoffamount", dec("40"));
        row(bill, "projectentryentity", "sourcebillid", 1L, "sourceentryid", 11L, "projectwriteoffamount", dec(writeOff));
        row(bill, "expenseentryentity", "wbsrcbillid", 1L, "wbsrcentryid", 11L, "acorientryamount", dec(payAmount));
        return bill;
    }

    @Test
    void contractSubmitNeedsProjectAndPaymentAmountsOfEachApplyRowToMatch() {
        // 40 + 60 = 100 matches the payment amount of 100, so submit succeeds. 40 + 50 = 90 does
        // not, and the error comes back in the validation result instead of being thrown.
        assertTrue(run("submit", contract("60", "100"), ContractBillProjectEntryControlOpPlugin.class).isSuccess());
        OperationResult result = run("submit", contract("50", "100"), ContractBillProjectEntryControlOpPlugin.class);
        assertEquals("关联立项分录和付款计划分录对应立项单明细的金额之和不相等！",
                result.getValidateResult().getAllErrorInfo().get(0).getMessage());
    }

    @Test
    void contractSubmitFlagsWhetherItIsLinkedToAProject() {
        DynamicObject linked = contract("60", "100");
        DynamicObject plain = bill("er_contractbill");
        Operations.register("er_contractbill", "submit", ContractBillSubmitOpPlugin.class);
        // Both bills go through one operation call, so the flag is set bill by bill: true for the
        // bill with project rows and false for the bill with none.
        Operations.execute("submit", "er_contractbill", new DynamicObject[]{Store.save(linked), Store.save(plain)}, null);
        assertEquals(true, Store.load("er_contractbill", linked.getPkValue()).get("yrpg_islx"));
        assertEquals(false, Store.load("er_contractbill", plain.getPkValue()).get("yrpg_islx"));
    }

    /**
     * Expense rows match contract rows through yrpg_textfield and contractsrcentryid. The amounts
     * 80 and 50 fit under 100 and 60 but exceed 70 and 40.
     */
    private static DynamicObject reimbursement(boolean writtenOff) {
        DynamicObject bill = bill("er_publicreimbursebill");
        row(bill, "expenseentryentity", "yrpg_textfield", "21", "expenseamount", dec("80"));
        row(bill, "expenseentryentity", "yrpg_textfield", "22", "expenseamount", dec("50"));
        row(bill, "contractentry", "contractsrcentryid", 21L, "yrpg_contractcurrcanamoun", dec("100"), "contractcurrcanamount", dec("70"));
        row(bill, "contractentry", "contractsrcentryid", 22L, "yrpg_contractcurrcanamoun", dec("60"), "contractcurrcanamount", dec("40"));
        // Adding a write-off row is the only difference between the passing bill and the failing
        // one, and with it both rows fail, giving the message that lists rows 1 and 2.
        if (writtenOff) {
            row(bill, "writeoffmoney");
        }
        return bill;
    }

    @Test
    void expenseRowsMayNotExceedTheirContractRowsReimbursableAmount() {
        assertTrue(run("submit", reimbursement(false), ContractCheckMoneySubmitOpPlugin.class).isSuccess());
        KDBizException e = assertThrows(KDBizException.class,
                () -> run("submit", reimbursement(true), ContractCheckMoneySubmitOpPlugin.class));
        assertEquals("第1,2行费用明细报销金额不可超过对应的实际可报销金额！", e.getMessage());
    }

    /**
     * F1 and F2 add up to 60 + 40 = 100. F3's 9 is not linked to the expense row, so it must not
     * count toward the total.
     */
    private static DynamicObject invoiced(boolean contract, String invoices, String amount) {
        DynamicObject bill = bill("er_publicreimbursebill", "yrpg_ifcontract", contract);
        row(bill, "expenseentryentity", "invoiceno_entry", invoices, "expenseamount", dec(amount));
        row(bill, "invoiceentry", "invoiceno", "F1", "totalamount", dec("60"));
        row(bill, "invoiceentry", "invoiceno", "F2", "totalamount", dec("40"));
        row(bill, "invoiceentry", "invoiceno", "F3", "totalamount", dec("9"));
        return bill;
    }

    @Test
    void contractExpenseRowsMustMatchTheirInvoicesTotal() {
        // 100.01 is accepted against the 100 invoice total but 100.02 is refused. A bill without
        // the contract flag and with no invoices passes without the check.
        assertTrue(run("submit", invoiced(true, "F1,F2", "100.01"), ContractSubmitOpPlugin.class).isSuccess());
        assertTrue(run("submit", invoiced(false, "", "5"), ContractSubmitOpPlugin.class).isSuccess());
        assertEquals("费用明细第1行与关联发票总金额不匹配！", assertThrows(KDBizException.class,
                () -> run("submit", invoiced(true, "F1,F2", "100.02"), ContractSubmitOpPlugin.class)).getMessage());
        // A contract bill whose expense row names no invoices fails with the no-invoice message
        // instead of the amount mismatch.
        assertEquals("费用明细第1行未关联发票！", assertThrows(KDBizException.class,
                () -> run("submit", invoiced(true, "", "100"), ContractSubmitOpPlugin.class)).getMessage());
    }
}
