/*
 * Tests several checking and filling plugins of expense bills: cost centres against the row's cost
 * company, hotel checking against multi-cost-centre trip requests, income-tax invoice rows, loan
 * payee customer numbers, and the invoice push after a trip reimbursement audit. Each case saves
 * its bill and runs one operation through run, which registers a plugin list once per entity,
 * operation and list, keyed in the bound set. Some refusals arrive as KDBizException thrown from
 * the execute call and others as validation errors in the returned OperationResult. Each test
 * asserts whichever form its plugin produces.
 */
package yrpg.fi.em.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.Store.row;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import standin.Host;
import standin.Operations;
import standin.Store;

class EntryCheckCostCenterOpPluginTest {

    /**
     * JUnit creates a new test instance for each test method, so this set starts empty in every
     * test.
     */
    private final Set<Object> bound = new HashSet<>();

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @AfterEach
    void clearSettings() {
        // The income-tax test sets these system properties, which would otherwise carry over into
        // later tests in the same JVM.
        System.clearProperty("yrpg.fi.em.invoicegoodsname");
        System.clearProperty("yrpg.fi.em.remark_invoice");
    }

    @SafeVarargs
    private final OperationResult run(String op, DynamicObject bill, Class<? extends AbstractOperationServicePlugIn>... plugins) {
        String entity = bill.getDataEntityType().getName();
        // A later call without plugin classes builds a different key, from the empty list, and so
        // registers again with that empty list.
        if (bound.add(entity + op + Arrays.toString(plugins))) {
            Operations.register(entity, op, plugins);
        }
        // The bill is saved first, so each run sees its stored state, including rows added since
        // the previous run.
        return Operations.execute(op, entity, new DynamicObject[]{Store.save(bill)}, null);
    }

    /**
     * Exercises one cost-centre field. Rows whose centre belongs to company 1300, or that have no
     * centre, pass submit; a third row whose centre belongs to org 5290 makes the next submit
     * throw.
     */
    private void assertCostCentreCheck(String centerField, Class<? extends AbstractOperationServicePlugIn> plugin) {
        DynamicObject company = Store.add("bos_org", "number", "1300");
        DynamicObject own = Store.add("bos_costcenter", "accountorg", company);
        DynamicObject foreign = Store.add("bos_costcenter", "accountorg", Store.add("bos_org", "number", "5290"));
        DynamicObject bill = Store.newObject("er_dailyreimbursebill");
        row(bill, "expenseentryentity", "entrycostcompany", company, centerField, own);
        // A row with a cost company but no cost centre is expected to pass.
        row(bill, "expenseentryentity", "entrycostcompany", company);
        assertTrue(run("submit", bill, plugin).isSuccess());
        row(bill, "expenseentryentity", "entrycostcompany", company, centerField, foreign);
        // This run passes no plugin class, so the expected exception comes from the plugin
        // registered by the first run.
        assertEquals("成本中心不在费用承担公司下！", assertThrows(KDBizException.class, () -> run("submit", bill)).getMessage());
    }

    @Test
    void rowCostCentreMustBelongToTheRowsCostCompany() {
        assertCostCentreCheck("entrycostcenter", EntryCheckCostCenterOpPlugin.class);
    }

    @Test
    void rowStandardCostCentreMustBelongToTheRowsCostCompany() {
        assertCostCentreCheck("std_entrycostcenter", ProCostCenterCheckOpPlugin.class);
    }

    /**
     * Settlement JS01 whose OA bill number names a trip request and whose order base carries an
     * order id; the cases below pass an empty id for a settlement without a reimbursement.
     */
    private static DynamicObject hotelBill(String oaBill, String orderId) {
        DynamicObject bill = Store.newObject("er_hotelcheckingbill");
        bill.set("ordernum", "JS01");
        bill.set("oabillnum", oaBill);
        bill.set("allorderbase", Store.add("er_allorderbase", "orderid", orderId));
        return bill;
    }

    @Test
    void hotelCheckingOfMultiCostCentreTripNeedsItsReimbursement() {
        Store.add("er_tripreqbill", "billno", "SQ1", "yrpg_ismultcostcenter", true);
        Store.add("er_tripreqbill", "billno", "SQ2", "yrpg_ismultcostcenter", false);
        // A flagged request with an order id passes, and an unflagged request passes even with an
        // empty id. Only the flagged request with an empty id fails, and that failure comes back
        // as a validation error naming JS01 rather than as an exception.
        assertTrue(run("pay", hotelBill("SQ1", "BX01"), HotelCheckingPayAppCheckCostShareOpPlugin.class).isSuccess());
        assertTrue(run("pay", hotelBill("SQ2", ""), HotelCheckingPayAppCheckCostShareOpPlugin.class).isSuccess());
        OperationResult result = run("pay", hotelBill("SQ1", ""), HotelCheckingPayAppCheckCostShareOpPlugin.class);
        assertEquals("结算单(JS01)未查询到对应报销单，请确认报销是否完成!",
                result.getValidateResult().getAllErrorInfo().get(0).getMessage());
    }

    @Test
    void submitRefusesIncomeTaxInvoiceRowsWithoutVatOrOtherTaxes() {
        // The plugin reads its two keywords from these properties. The remark of every row below
        // contains the remark keyword, and the goods name of the first and third rows contains the
        // goods keyword.
        System.setProperty("yrpg.fi.em.invoicegoodsname", "劳务");
        System.setProperty("yrpg.fi.em.remark_invoice", "个税");
        DynamicObject bill = Store.newObject("er_dailyreimbursebill");
        bill.set("billno", "BX01");
        // Row 1 matches both keywords but carries VAT, and row 2 matches only the remark keyword,
        // so both pass submit.
        row(bill, "invoiceentry", "remark_invoice", "代扣个税", "invoicegoodsname", "劳务费", "yrpg_vat", new BigDecimal("3"));
        row(bill, "invoiceentry", "remark_invoice", "代扣个税", "invoicegoodsname", "办公用品");
        assertTrue(run("submit", bill, InvoiceIncomeTaxOpPlugin.class).isSuccess());
        // Row 3 matches both keywords and has no tax. Save still passes, while submit throws a
        // message carrying BX01 and the 1-based row number 3.
        row(bill, "invoiceentry", "remark_invoice", "个税", "invoicegoodsname", "劳务费");
        assertTrue(run("save", bill, InvoiceIncomeTaxOpPlugin.class).isSuccess());
        assertEquals("提交失败 ! 单据BX01发票信息中第3行增资税，其他税 未填写 ！",
                assertThrows(KDBizException.class, () -> run("submit", bill)).getMessage());
    }

    @Test
    void loanPayeeRowGetsTheCustomerNumberOfItsPayer() {
        // Customer KH001 has yrpg_number U001, equal to the number of the payee's payer user. The
        // stranger's user U002 has no customer, so its row keeps a null yrpg_customnum.
        Store.add("bd_customer", "number", "KH001", "yrpg_number", "U001");
        DynamicObject payee = Store.add("er_payeer", "payer", Store.add("bos_user", "number", "U001"));
        DynamicObject stranger = Store.add("er_payeer", "payer", Store.add("bos_user", "number", "U002"));
        DynamicObject bill = Store.newObject("er_dailyloanbill");
        row(bill, "accountentry", "payer", payee);
        row(bill, "accountentry", "payer", stranger);
        run("save", bill, LoanPayerOpPlugin.class);
        DynamicObject saved = Store.load("er_dailyloanbill", bill.getPkValue());
        assertEquals("KH001", saved.getDynamicObjectCollection("accountentry").get(0).getString("yrpg_customnum"));
        assertEquals(null, saved.getDynamicObjectCollection("accountentry").get(1).getString("yrpg_customnum"));
    }

    /**
     * Counts calls to the push operation and cancels any bill whose number starts with X, with a
     * fixed message; pushed is static and reset by the test.
     */
    public static class InvoicePool extends AbstractOperationServicePlugIn {
        static int pushed;

        @Override
        public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
            pushed++;
            if (e.getDataEntities()[0].getString("billno").startsWith("X")) {
                e.setCancel(true);
                e.setCancelMessage("发票池连接失败");
            }
        }
    }

    @Test
    void auditedTripReimbursementPushesItsInvoicesToThePool() {
        InvoicePool.pushed = 0;
        // Binds the counter as the yrpg_pushriminvoice operation of trip reimbursements, which the
        // audit plugin is expected to call once for CL01.
        Operations.register("er_tripreimbursebill", "yrpg_pushriminvoice", InvoicePool.class);
        DynamicObject bill = Store.newObject("er_tripreimbursebill");
        bill.set("billno", "CL01");
        run("audit", bill, PushToVoucherPoolAfterAuditTripreimburseBillOpPlugin.class);
        assertEquals(1, InvoicePool.pushed);
        DynamicObject failing = Store.newObject("er_tripreimbursebill");
        failing.set("billno", "X02");
        // The push's cancel message appears inside the thrown audit error, after the bill number
        // X02.
        assertEquals("单据X02推送发票至全票池失败,详细信息为发票池连接失败",
                assertThrows(KDBizException.class, () -> run("audit", failing)).getMessage());
    }
}
