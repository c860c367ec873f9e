/*
 * Tests the save plugin that marks a bill's cloud invoices as submitted and drops any bill whose
 * invoice update fails. Every bill has one invoice row, and its company either has a credit code
 * or has none. Saving a bill for the company without a code is expected to fail with an empty
 * tax-number reason. save writes a marker description into each bill before the save operation,
 * and saved reads it back, so null means the edit was not persisted.
 */
package yrpg.fi.em.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import standin.Host;
import standin.Operations;
import standin.Store;

class BillSaveExtOpPluginTest {

    /**
     * The company that has a credit code. Bills made for it are expected to pass the
     * invoice-status update.
     */
    private DynamicObject taxed;
    private DynamicObject untaxed;

    @Test
    void batchSaveInWhichEveryBillFailsSavesNone() {
        // When every bill in a batch fails, no edit is persisted.
        DynamicObject a = bill("BX006", untaxed, "S7");
        DynamicObject b = bill("BX007", untaxed, "S8");
        save(a, b);
        assertNull(saved(a));
        assertNull(saved(b));
    }

    /**
     * Throws at the end of the transaction, after the save plugin has done its work, so that the
     * rollback path runs.
     */
    public static class FailsAfterSave extends AbstractOperationServicePlugIn {
        @Override
        public void endOperationTransaction(EndOperationTransactionArgs e) {
            throw new KDBizException("后续插件失败");
        }
    }

    @BeforeEach
    void reset() {
        Host.reset();
        // Seeds an enabled invoice-cloud provider record that each test expects to be present when
        // the save runs.
        Store.add("er_invoicecloudprovider", "enable", true);
        taxed = Store.add("bos_org", "number", "YZJ01", "uniformsocialcreditcode", "91321200141568000A");
        untaxed = Store.add("bos_org", "number", "YZJ02");
        Operations.register("er_dailyreimbursebill", "save", BillSaveExtOpPlugin.class);
    }

    /**
     * Stores a bill directly through Store, not through the save operation, so its invoice status
     * stays unset until save runs the plugin.
     */
    private static DynamicObject bill(String billno, DynamicObject company, String serialNo) {
        DynamicObject bill = Store.add("er_dailyreimbursebill", "billno", billno, "costcompany", company, "company", company);
        DynamicObject invoice = bill.getDynamicObjectCollection("invoiceentry").addNew();
        invoice.set("serialno", serialNo);
        invoice.set("invoicefrom", "1");
        return Store.save(bill);
    }

    /**
     * Marks every bill before the save, so saved can tell whether that bill's edit was persisted.
     */
    private static OperationResult save(DynamicObject... bills) {
        for (DynamicObject b : bills) {
            b.set("description", "已修改");
        }
        return Operations.execute("save", "er_dailyreimbursebill", bills, null);
    }

    private static String saved(DynamicObject bill) {
        return Store.load("er_dailyreimbursebill", bill.getPkValue()).getString("description");
    }

    @Test
    void saveMarksTheCloudInvoicesSubmitted() {
        // A single bill that fails throws KDBizException, and the message names the bill. The
        // refused invoice keeps a null status.
        save(bill("BX001", taxed, "S1"));
        assertEquals(InvoiceStatusEnum.submitted, InvoiceService.getInstanceService().getStatus("S1"));
        assertEquals("单据BX002执行保存失败。原因：更新发票状态失败, 失败原因:企业税号为空。", assertThrows(KDBizException.class,
                () -> save(bill("BX002", untaxed, "S2"))).getMessage());
        assertNull(InvoiceService.getInstanceService().getStatus("S2"));
    }

    @Test
    void batchSaveDropsTheBillsTheCloudRefused() {
        DynamicObject good = bill("BX003", taxed, "S3");
        DynamicObject bad = bill("BX004", untaxed, "S4");
        // In a batch, the failing bill comes back as an error in the result instead of an
        // exception. The other bill is still saved, and its invoice is still marked.
        OperationResult result = save(good, bad);
        assertEquals("单据BX004执行保存失败。原因：更新发票状态失败, 失败原因:企业税号为空。", result.getAllErrorInfo().get(0).getMessage());
        assertEquals("已修改", saved(good));
        assertNull(saved(bad));
        assertEquals(InvoiceStatusEnum.submitted, InvoiceService.getInstanceService().getStatus("S3"));
    }

    @Test
    void rollbackPutsBackTheStatusOfTheSavedBillInvoices() {
        // Registering a second plugin for the same operation runs both. The failure comes after
        // the save plugin has run.
        Operations.register("er_dailyreimbursebill", "save", FailsAfterSave.class);
        DynamicObject bill = bill("BX005", taxed, "S5");
        // The stored bill holds serial S5 and the edit changes it to S6. After the save fails, S5
        // reads submitted.
        bill.getDynamicObjectCollection("invoiceentry").get(0).set("serialno", "S6");
        assertEquals("后续插件失败", assertThrows(KDBizException.class, () -> save(bill)).getMessage());
        assertEquals(InvoiceStatusEnum.submitted, InvoiceService.getInstanceService().getStatus("S5"));
    }
}
