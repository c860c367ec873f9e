/*
 * Tests four bill plugins. Audits of checking-pay and daily reimbursement bills write deduction
 * fields onto rim_invoice records. Submit checks each expense item's mandatory attachment types.
 * Paying a prepay bill sends the attachments of its meeting contract and project sources to a
 * local image server. run() saves the bill, binds one plugin and executes it on a reloaded copy.
 * invoice() adds invoice rows with matching rim_invoice records, and rim() lists stored records as
 * pipe-joined field values in store order.
 */
package yrpg.fi.em.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;


import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import outside.ImageServer;
import standin.Converts;
import standin.Host;
import standin.Operations;
import standin.Store;

class UpdateRimInvoiceForCheckingpayBillOpPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    private static OperationResult run(String entity, String op, Class<? extends AbstractOperationServicePlugIn> plugin, DynamicObject bill) {
        Store.save(bill);
        Operations.clear();
        Operations.register(entity, op, plugin);
        return Operations.execute(op, entity, new DynamicObject[]{Store.load(entity, bill.getPkValue())}, null);
    }

    private static void invoice(DynamicObject bill, Object... nameValues) {
        DynamicObject row = bill.getDynamicObjectCollection("invoiceentry").addNew();
        for (int i = 0; i < nameValues.length; i += 2) {
            row.set((String) nameValues[i], nameValues[i + 1]);
        }
        // A record is added only while fewer are stored than the bill has invoice rows. With an
        // empty store, each row therefore gets one record numbered like it, with the preset flag
        // x.
        if (Store.stored("rim_invoice").size() < bill.getDynamicObjectCollection("invoiceentry").size()) {
            Store.add("rim_invoice", "invoice_no", row.get("invoiceno"), "yrpg_deduction_flag", "x");
        }
    }

    private static List<String> rim(String... fields) {
        return Store.stored("rim_invoice").stream().map(r -> Arrays.stream(fields).map(f -> r.getString(f))
                .collect(Collectors.joining("|"))).collect(Collectors.toList());
    }

    @Test
    void checkingPayWritesEachInvoicesDeductionFlag() {
        DynamicObject bill = Store.newObject("er_checkingpaybill");
        invoice(bill, "invoiceno", "F1", "offset_invoice", true);
        invoice(bill, "invoiceno", "F2", "offset_invoice", false);
        // F3 is not on the bill, so its flag must stay x.
        Store.add("rim_invoice", "invoice_no", "F3", "yrpg_deduction_flag", "x");
        run("er_checkingpaybill", "audit", UpdateRimInvoiceForCheckingpayBillOpPlugin.class, bill);
        assertEquals(Arrays.asList("F1|1", "F2|0", "F3|x"), rim("invoice_no", "yrpg_deduction_flag"));
    }

    @Test
    void reimbursementWritesDeductionAndTransferredOutTaxToItsInvoices() {
        DynamicObject bill = Store.newObject("er_dailyreimbursebill");
        invoice(bill, "invoiceno", "F1", "offset_invoice", true, "yrpg_comeinvoicetax", 6, "yrpg_tranouttax", 0,
                "yrpg_bizdeductstatus", true, "invoicetype", "2", "taxamount_invoice", 6);
        invoice(bill, "invoiceno", "F2", "offset_invoice", false, "yrpg_comeinvoicetax", 0, "yrpg_tranouttax", 3,
                "yrpg_bizdeductstatus", false, "invoicetype", "4", "taxamount_invoice", 3);
        invoice(bill, "invoiceno", "F3", "offset_invoice", false, "yrpg_comeinvoicetax", 0, "yrpg_tranouttax", 0,
                "yrpg_bizdeductstatus", false, "invoicetype", "1", "taxamount_invoice", 5);
        run("er_dailyreimbursebill", "audit", UpdateRimInvoiceOpPlugin.class, bill);
        // F1, offset with 6 come-in tax, gets 6 as effective and entry amount and deduction flags
        // 1. F2, with 3 transferred-out tax, gets 3 as output and non-deductible transfer amount.
        // F3 has neither, so it gets all zeros even though its invoice tax is 5.
        assertEquals(Arrays.asList("1|6|6|0|1|0", "0|0|0|3|0|3", "0|0|0|0|0|0"), rim("deduction_flag", "effective_tax_amount",
                "entry_amount", "output_amount", "yrpg_deduction_flag", "yrpg_transferoutnonded"));
    }

    /**
     * Saves one rule for billType that requires attachment type 合同 for item E01 under bgtype
     * LX001. The matrix flag controls whether the approval-matrix record mapping the daily bill to
     * its expense-item field exists. One daily bill, numbered FYBX01 onwards, is built per
     * uploadedTypes array, with one attachment per listed type. 合同 reuses the rule's type record,
     * while any other name gets a new one. All bills are submitted together and the validation
     * messages are returned.
     */
    private static List<String> attachCheck(String billType, boolean matrix, String[]... uploadedTypes) {
        DynamicObject bgtype = Store.add("yrpg_bgtype", "number", "LX001");
        DynamicObject item = Store.add("er_expenseitemedit", "number", "E01");
        DynamicObject contract = Store.add("bdm_attach_type", "name", "合同");
        DynamicObject rule = Store.newObject("yrpg_attexpense");
        rule.set("yrpg_billtype", Store.add("bos_entityobject", "number", billType));
        rule.set("yrpg_expenseitem", item);
        rule.set("group", bgtype);
        rule.getDynamicObjectCollection("yrpg_attach_type_must").addNew().set("fbasedataid", contract);
        Store.save(rule);
        if (matrix) {
            Store.add("yrpg_matrix_checkitem", "number", "er_dailyreimbursebill", "yrpg_expenseitem", "expenseentryentity.expenseitem");
        }
        DynamicObject[] bills = new DynamicObject[uploadedTypes.length];
        for (int i = 0; i < bills.length; i++) {
            bills[i] = Store.newObject("er_dailyreimbursebill");
            bills[i].set("billno", "FYBX0" + (i + 1));
            bills[i].set("yrpg_bgtype", bgtype);
            bills[i].getDynamicObjectCollection("expenseentryentity").addNew().set("expenseitem", item);
            Store.save(bills[i]);
            for (String type : uploadedTypes[i]) {
                DynamicObject attachType = "合同".equals(type) ? contract : Store.add("bdm_attach_type", "name", type);
                Store.add("rim_attach", "attach_category", attachType, "billid", bills[i].getPkValue(), "entityid", "er_dailyreimbursebill");
            }
        }
        Operations.clear();
        Operations.register("er_dailyreimbursebill", "submit", VertifyattachCategoryOpPlugin.class);
        return Operations.execute("submit", "er_dailyreimbursebill", bills, null).getValidateResult().getAllErrorInfo()
                .stream().map(i -> i.getMessage()).collect(Collectors.toList());
    }

    @Test
    void submitNeedsEveryMandatoryAttachmentTypeOfItsExpenseItems() {
        // FYBX01 has only 发票 and fails, while FYBX02 also has 合同 and passes.
        assertEquals(Collections.singletonList("单据(FYBX01)校验必传附件失败!必传附件类型(合同)未传"),
                attachCheck("er_dailyreimbursebill", true, new String[]{"发票"}, new String[]{"发票", "合同"}));
    }

    @Test
    void billTypesWithoutAttachmentRulesPassAndRulesNeedTheMatrixSetting() {
        // The rule targets trip reimbursements, so the daily bill passes with no attachments.
        assertEquals(Collections.emptyList(), attachCheck("er_tripreimbursebill", true, new String[0]));
        // The reset drops the first call's records before attachCheck adds its fixtures again.
        // Without the matrix record, the bill then fails with the matrix message.
        Host.reset();
        assertEquals(Collections.singletonList("单据(FYBX01)校验失败!该单据类型未维护[审批矩阵单据属性]表单!"), attachCheck("er_dailyreimbursebill", false, new String[0]));
    }

    /**
     * Adds a source bill from source system MeetingBest and uploads a file at /att/ plus the file
     * name. A middle bill then links that file to the source by bill number and entity.
     */
    private static DynamicObject meetingSource(String entity, String billno, String file) {
        DynamicObject source = Store.add(entity, "yrpg_sourcesys_billno", billno, "yrpg_sourcesys", Store.add("yrpg_sourcesys", "number", "MeetingBest"));
        FileServiceFactory.getAttachmentFileService().upload(new FileItem(file, "/att/" + file,
                new ByteArrayInputStream(file.getBytes(StandardCharsets.UTF_8))));
        DynamicObject middle = Store.newObject("yrpg_er_annexmiddlebill");
        middle.set("yrpg_source_billno", billno);
        middle.set("yrpg_source_type", entity);
        middle.getDynamicObjectCollection("entryentity").addNew().getDynamicObjectCollection("yrpg_annex_x").addNew()
                .set("fbasedataid", Store.add("bd_attachment", "name", file, "url", "/att/" + file));
        Store.save(middle);
        return source;
    }

    @Test
    void prepayFromMeetingContractAndProjectSendsTheirAttachmentsToTheImageSystem() {
        try (ImageServer image = ImageServer.start()) {
            DynamicObject contract = meetingSource("er_contractbill", "HT01", "合同.pdf");
            DynamicObject project = meetingSource("er_applyprojectbill", "LX01", "立项.pdf");
            DynamicObject bill = Store.add("er_prepaybill", "billno", "YFD01", "yrpg_isattachmenttoim", "0");
            DynamicObject plain = Store.add("er_prepaybill", "billno", "YFD02", "yrpg_isattachmenttoim", "0");
            // Only bill is linked to the contract and project sources; plain has none.
            Converts.link("er_contractbill", contract.getPkValue(), "er_prepaybill", bill.getPkValue(), null, null);
            Converts.link("er_applyprojectbill", project.getPkValue(), "er_prepaybill", bill.getPkValue(), null, null);
            run("er_prepaybill", "pay", YFDMeetingAttachmentOpPlugin.class, bill);
            run("er_prepaybill", "pay", YFDMeetingAttachmentOpPlugin.class, plain);
            DynamicObject saved = Store.stored("er_prepaybill", bill.getPkValue());
            // After pay, the linked bill is expected to have flag 1 and image number YES followed
            // by its bill number. The image server holds both files in upload order under that one
            // number, and plain gets no image number.
            assertEquals("1|YESYFD01", saved.getString("yrpg_isattachmenttoim") + "|" + saved.getString("imageno"));
            assertEquals("[合同.pdf, 立项.pdf]", image.files.values().stream().map(f -> f.getString("fileName")).collect(Collectors.toList()).toString());
            assertEquals(Collections.singleton("YESYFD01"), image.bills.keySet());
            assertEquals(2, image.bills.get("YESYFD01").size());
            assertTrue(Store.stored("er_prepaybill", plain.getPkValue()).get("imageno") == null);
        }
    }
}
