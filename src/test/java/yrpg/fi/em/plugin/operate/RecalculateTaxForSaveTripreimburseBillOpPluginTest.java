/*
 * Tests three tax plugins on er_tripreimbursebill: a submit version, an after-operation version
 * and a save version. Each sets invoice deduction values and row taxes, then runs
 * yrpg_pushriminvoice, which InvoicePool records and can cancel. reset stores two yrpg_deductjud
 * rules for this bill type. One is deductible for special tickets of tax class 运输服务; the other is
 * not deductible. bill builds invoices F1 and F2 plus one expense row citing both, and taxes
 * renders the saved values for comparison.
 */
package yrpg.fi.em.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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

class RecalculateTaxForSaveTripreimburseBillOpPluginTest {

    private static final String BILL = "er_tripreimbursebill";

    /**
     * Records the billno it receives and cancels only while down is true. The message is set every
     * time but only shows when cancelled.
     */
    public static class InvoicePool extends AbstractOperationServicePlugIn {
        static List<String> pushed = new ArrayList<>();
        /**
         * Static state; reset restores it before each test so one test's outage does not leak.
         */
        static boolean down;

        @Override
        public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
            pushed.add(e.getDataEntities()[0].getString("billno"));
            e.setCancel(down);
            e.setCancelMessage("全票池不可用");
        }
    }

    @BeforeEach
    void reset() {
        Host.reset();
        InvoicePool.pushed.clear();
        InvoicePool.down = false;
        Operations.register(BILL, "yrpg_pushriminvoice", InvoicePool.class);
        DynamicObject judge = Store.newObject("yrpg_deductjud");
        judge.set("yrpg_billtype", BILL);
        judge.set("yrpg_expensescom", false);
        judge.set("yrpg_specialticket", true);
        judge.set("yrpg_isdeduct", true);
        judge.set("yrpg_bizdeductstatus", true);
        judge.getDynamicObjectCollection("yrpg_taxclass").addNew().set("fbasedataid", Store.add("er_taxclasscode", "name", "运输服务"));
        Store.save(judge);
        Store.add("yrpg_deductjud", "yrpg_billtype", BILL, "yrpg_expensescom", false, "yrpg_specialticket", false,
                "yrpg_isdeduct", false, "yrpg_bizdeductstatus", false);
    }

    private static DynamicObject bill(String outAmount, String f1Out, String f2Out, boolean f2Deductible) {
        DynamicObject company = Store.add("bos_org", "number", "1300");
        DynamicObject bill = Store.newObject(BILL);
        bill.set("billno", "CL01");
        bill.set("company", company);
        bill.set("costcompany", company);
        bill.set("yrpg_tripexpenseitem", Store.add("er_expenseitemedit", "number", "CL"));
        // F1 has type "2", tax 6, a tax code containing the rule's class, and transfer-out f1Out,
        // and it is deductible. F2 has type "1", tax 3 and no tax code, with transfer-out f2Out
        // and deductible flag f2Deductible.
        Object[][] invoices = {{"F1", "2", "6", "运输服务，铁路", f1Out, true}, {"F2", "1", "3", null, f2Out, f2Deductible}};
        for (Object[] i : invoices) {
            DynamicObject row = bill.getDynamicObjectCollection("invoiceentry").addNew();
            row.set("invoiceno", i[0]);
            row.set("invoicetype", i[1]);
            row.set("taxamount_invoice", new BigDecimal((String) i[2]));
            row.set("invoicealltaxcode", i[3]);
            row.set("yrpg_tranouttax", new BigDecimal((String) i[4]));
            row.set("yrpg_bizdeductstatus", i[5]);
        }
        // The single expense row has amount 106, transfer-out outAmount and invoice list "F1,F2".
        DynamicObject expense = bill.getDynamicObjectCollection("tripentry").addNew().getDynamicObjectCollection("entryentity").addNew();
        expense.set("settlementtype", "1");
        expense.set("orientryappamount", new BigDecimal("106"));
        expense.set("iteminoutamount", new BigDecimal(outAmount));
        expense.set("invoiceno_entry", "F1,F2");
        return Store.save(bill);
    }

    /**
     * The plugin instance is passed straight to execute rather than registered by class.
     */
    private static OperationResult run(String op, DynamicObject bill, AbstractOperationServicePlugIn plugin) {
        return Operations.execute(op, BILL, new DynamicObject[]{bill}, null, Collections.singletonList(plugin));
    }

    /**
     * Renders each invoice as "deduct/offset/linkexptax/comeinvoicetax ", then the expense row as
     * "taxamount/approvetax/price/curprice".
     */
    private static String taxes(DynamicObject bill) {
        DynamicObject saved = Store.load(BILL, bill.getPkValue());
        StringBuilder s = new StringBuilder();
        for (DynamicObject i : saved.getDynamicObjectCollection("invoiceentry")) {
            s.append(i.getBoolean("yrpg_bizdeductstatus")).append('/').append(i.getBoolean("offset_invoice")).append('/')
                    .append(i.getBigDecimal("yrpg_linkexptax")).append('/').append(i.getBigDecimal("yrpg_comeinvoicetax")).append(' ');
        }
        DynamicObject row = saved.getDynamicObjectCollection("tripentry").get(0).getDynamicObjectCollection("entryentity").get(0);
        return s.append(row.getBigDecimal("taxamount")).append('/').append(row.getBigDecimal("approvetax")).append('/')
                .append(row.getBigDecimal("price")).append('/').append(row.getBigDecimal("curprice")).toString();
    }

    @Test
    void submitSetsDeductStatusFromTheDeductionRulesAndRecomputesRowTaxes() {
        DynamicObject bill = bill("0", "0", "0", true);
        run("submit", bill, new RecalculateTaxForSubmitTripreimburseBillOpPlugin());
        // The rules make F1 deductible and offset with tax 6, and F2 not deductible with 0. The
        // row gets tax 6 and price 106 - 6 = 100.
        assertEquals("true/true/6/6 false/false/0/0 6/6/100/100", taxes(bill));
        assertEquals("[CL01]", InvoicePool.pushed.toString());
        // Submit sets F2 not deductible from the rules, so F2's transfer-out of 1 is refused even
        // though F2 was created deductible.
        assertEquals("发票业务抵扣状态为不得抵扣,不可进行转出", assertThrows(KDBizException.class,
                () -> run("submit", bill("0", "0", "1", true), new RecalculateTaxForSubmitTripreimburseBillOpPlugin())).getMessage());
    }

    @Test
    void afterOperationVersionRecomputesSavesAndPushes() {
        DynamicObject bill = bill("0", "0", "0", true);
        run("save", bill, new RecalculateTaxForTripreimburseBillOpPlugin());
        // The after-operation version reaches the same values and also pushes CL01 once.
        assertEquals("true/true/6/6 false/false/0/0 6/6/100/100", taxes(bill));
        assertEquals("[CL01]", InvoicePool.pushed.toString());
        InvoicePool.down = true;
        // With the pool down, this version throws the push failure.
        assertEquals("单据CL01推送发票至全票池失败,详细信息为全票池不可用", assertThrows(KDBizException.class,
                () -> run("save", bill("0", "0", "0", true), new RecalculateTaxForTripreimburseBillOpPlugin())).getMessage());
    }

    @Test
    void saveRecomputesTaxesFromTheGivenDeductStatusAndChecksTransferOuts() {
        // Save keeps the given statuses, so F1 stays deductible and F2 does not.
        DynamicObject bill = bill("2", "2", "0", false);
        assertEquals(true, run("save", bill, new RecalculateTaxForSaveTripreimburseBillOpPlugin()).isSuccess());
        // F1 with transfer-out 2 is not offset. The row keeps tax 6 but approvetax is 6 - 2 = 4
        // and price 106 - 4 = 102.
        assertEquals("true/false/6/6 false/false/0/0 6/4/102/102", taxes(bill));
        // The row's transfer-out of 2 differs from the invoice total of 1. The save reports this
        // in its result message rather than throwing.
        OperationResult result = run("save", bill("2", "1", "0", false), new RecalculateTaxForSaveTripreimburseBillOpPlugin());
        assertEquals("费用明细的转出金额总和不等于发票信息的转出不含税金额总和，请检查", result.getMessage());
        InvoicePool.down = true;
        // With the pool down, the save version also reports the push failure in its result instead
        // of throwing.
        assertEquals("单据CL01推送发票至全票池失败,详细信息为全票池不可用",
                run("save", bill("2", "2", "0", false), new RecalculateTaxForSaveTripreimburseBillOpPlugin()).getMessage());
    }
}
