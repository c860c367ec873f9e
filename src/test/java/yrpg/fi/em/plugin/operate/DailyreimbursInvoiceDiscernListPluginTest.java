/*
 * Checks two daily reimbursement plugins that deal with invoices. The first, on submit, writes a
 * record of the expense rows whose special-invoice flag disagrees with their invoices' types,
 * along with those invoices. The second, on audit, unbinds the invoices of the bill that a
 * reversal bill reverses. It does this through the invoice cloud service and logs the call. Each
 * test saves bills, runs the operation and reads the stored record or the service state.
 */
package yrpg.fi.em.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.Store.row;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import kd.fi.er.business.invoicecloud.provider.param.req.DeleteInvoiceReqParam;
import standin.Host;
import standin.Operations;
import standin.Store;

class DailyreimbursInvoiceDiscernListPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void expenseRowsWhoseSpecialInvoiceFlagDisagreesWithTheirInvoicesAreRecorded() {
        // Each expense row names one invoice, and each invoice row gives that invoice's type code,
        // so the flag of each row is compared with one invoice.
        DynamicObject bill = Store.newObject("er_dailyreimbursebill");
        bill.set("billno", "RC01");
        row(bill, "expenseentryentity", "is_special_invoice", false, "invoiceno_entry", "F1", "expenseitem", "差旅");
        row(bill, "expenseentryentity", "is_special_invoice", true, "invoiceno_entry", "F2", "expenseitem", "办公");
        row(bill, "expenseentryentity", "is_special_invoice", true, "invoiceno_entry", "F3", "expenseitem", "会议");
        row(bill, "invoiceentry", "invoiceno", "F1", "invoicetype", "2");
        row(bill, "invoiceentry", "invoiceno", "F2", "invoicetype", "27");
        row(bill, "invoiceentry", "invoiceno", "F3", "invoicetype", "1");
        // The check does not block submit: the operation succeeds and the outcome is only the
        // stored record.
        Operations.register("er_dailyreimbursebill", "submit", DailyreimbursInvoiceDiscernListPlugin.class);
        assertTrue(Operations.execute("submit", "er_dailyreimbursebill", new DynamicObject[]{Store.save(bill)}, null).isSuccess());
        DynamicObject record = Store.stored("yrpg_dailinvoicedisce").get(0);
        assertEquals("RC01", record.getString("billno"));
        List<String> rows = new ArrayList<>();
        for (DynamicObject r : record.getDynamicObjectCollection("yrpg_expenseentryentity")) {
            rows.add(r.getString("yrpg_expenseitem") + r.get("yrpg_is_special_invoice"));
        }
        for (DynamicObject r : record.getDynamicObjectCollection("yrpg_invoiceentry")) {
            rows.add(r.getString("yrpg_invoiceno") + ":" + r.getString("yrpg_invoicetype"));
        }
        // Only the F1 and F3 rows and invoices are recorded, in bill order. The F2 row is left
        // out.
        assertEquals("[差旅false, 会议true, F1:2, F3:1]", rows.toString());
    }

    @Test
    void reversalBillUnbindsTheInvoicesOfTheBillItReverses() {
        // An enabled provider record is stored first, as the unbinding runs through the invoice
        // cloud service.
        Store.add("er_invoicecloudprovider", "enable", true);
        DynamicObject reversed = Store.newObject("er_dailyreimbursebill");
        reversed.set("billno", "RC01");
        reversed.set("costcompany", Store.add("bos_org", "number", "1300"));
        // The reversed bill's invoice is known by its serial number S1, which is what the service
        // is asked about afterwards.
        row(reversed, "invoiceentry", "serialno", "S1");
        Store.save(reversed);
        // Only RC02 carries the reversal flag and the id of the bill it reverses; RC03 has
        // neither.
        DynamicObject reversal = Store.add("er_dailyreimbursebill", "billno", "RC02", "yrpg_iscxbill", true,
                "yrpg_cxbillid", reversed.getPkValue());
        DynamicObject plain = Store.add("er_dailyreimbursebill", "billno", "RC03");
        Operations.register("er_dailyreimbursebill", "audit", DeleteRelationAboutInvoiceAndBillOpPlugin.class);
        // Both bills go through one audit, yet only RC02 leads to a request, so the service sees
        // exactly one delete, made under RC01's bill number.
        Operations.execute("audit", "er_dailyreimbursebill", new DynamicObject[]{reversal, plain}, null);
        InvoiceService cloud = InvoiceService.getInstanceService();
        assertEquals(InvoiceStatusEnum.unused, cloud.getStatus("S1"));
        assertEquals(1, cloud.getRequests().size());
        assertEquals("RC01", ((DeleteInvoiceReqParam) cloud.getRequests().get(0)).getBillOperationInfo().getBillNumber());
        DynamicObject log = Store.stored("openapi_log_data").get(0);
        assertEquals("解绑关联关系", log.getString("opname"));
        // The logged request text carries the entity key, the reversal flag and the id of the
        // reversed bill.
        assertEquals("单据标识:er_dailyreimbursebill;是否冲销:true;被冲销单据id:" + reversed.getPkValue(), log.getString("request"));
    }
}
