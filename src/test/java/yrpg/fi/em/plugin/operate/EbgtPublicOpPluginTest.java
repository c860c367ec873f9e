/*
 * Tests that the reimbursement operation plugins tie a bill made from a yrpg_ebgt_reimbursement
 * form to that form's attachments and invoices. Each case builds one form in reset, derives a bill
 * from it with bill, and runs one operation with the plugin under test through run. It then reads
 * the outcome through relations, which flattens the relation table rows and the saved bill's link
 * entries into one comparable string. Every bill starts with an old relation row and a link entry
 * that points at no expense row, so the expected strings show both are replaced.
 */
package yrpg.fi.em.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import standin.H2;
import standin.Host;
import standin.Operations;
import standin.Store;

class EbgtPublicOpPluginTest {

    private DynamicObject ebgt;
    private DynamicObject rimAttach;

    @BeforeEach
    void reset() {
        Host.reset();
        // Columns match what bill inserts and relations queries; fexpense_id holds the bill id as
        // text.
        H2.execute("CREATE TABLE t_rim_attach_relation (fid BIGINT, fattach_id VARCHAR(20), frelation_type CHAR(1), fexpense_id VARCHAR(20))");
        rimAttach = Store.add("rim_attach", "attach_no", "A001");
        ebgt = Store.newObject("yrpg_ebgt_reimbursement");
        // The form's single affiliation row pairs expense source id 11 with invoice source id 21.
        // The bill gives its expense row wbsrcentryid 11 and invoice F1 invoicesrcentryid 21,
        // which matches the F1-only link expected after submit and audit.
        DynamicObject rel = ebgt.getDynamicObjectCollection("yrpg_realaffiliations1").addNew();
        rel.set("yrpg_exryid1", 11L);
        rel.set("yrpg_invoid1", 21L);
        Store.save(ebgt);
        // The uid suffix of this attachment equals the attach_no of rimAttach, and the expected
        // relation row is rimAttach's id with type 2. A later test adds rc_B001, which has no
        // rim_attach row, and expects the same output.
        Store.add("bos_attachment", "fbilltype", "yrpg_ebgt_reimbursement", "finterid", String.valueOf(ebgt.getPkValue()),
                "fattachmentpanel", "attachmentpanel", "uid", "rc_A001");
    }

    /**
     * Saves a bill of the given entity that points at the form through yrpg_ebgt_id, with one
     * expense row listing invoices F1 and F2 and three invoice rows F1 to F3. It also gets a link
     * entry to expense entry 99, which no expense row has, so relations would render it as "?" if
     * it survived.
     */
    private DynamicObject bill(String entity) {
        DynamicObject bill = Store.newObject(entity);
        bill.set("yrpg_ebgt_id", String.valueOf(ebgt.getPkValue()));
        DynamicObject expense = bill.getDynamicObjectCollection("expenseentryentity").addNew();
        expense.set("wbsrcentryid", 11L);
        expense.set("invoiceno_entry", "F1,F2");
        for (String[] no : new String[][]{{"F1", "21"}, {"F2", "22"}, {"F3", "23"}}) {
            DynamicObject invoice = bill.getDynamicObjectCollection("invoiceentry").addNew();
            invoice.set("invoiceno", no[0]);
            invoice.set("invoicesrcentryid", Long.valueOf(no[1]));
        }
        bill.getDynamicObjectCollection("invoiceandexpense").addNew().set("expenseentryid", 99L);
        Store.save(bill);
        // An old type-2 relation to attachment OLD; the expected strings hold only rimAttach, so
        // the operation must remove it.
        H2.execute("INSERT INTO t_rim_attach_relation VALUES (1, 'OLD', '2', ?)", bill.getString("id"));
        return bill;
    }

    private static void run(String op, DynamicObject bill, Class<? extends AbstractOperationServicePlugIn> plugin) {
        String entity = bill.getDataEntityType().getName();
        Operations.register(entity, op, plugin);
        Operations.execute(op, entity, new DynamicObject[]{bill}, null);
    }

    /**
     * Renders each relation row of the bill as attachId/type, then, for each saved link entry, E
     * when it points at the first expense row (else ?) followed by the numbers of invoices whose
     * id equals its invoiceentryid, and last the expense row's invoiceno_entry. For example, a
     * relation to attachment 5 plus one link to F1 with invoiceno_entry F1 gives "[5/2, E, F1,
     * F1]".
     */
    private static String relations(DynamicObject bill) {
        List<String> found = new ArrayList<>();
        for (Map<String, Object> row : H2.rows("SELECT fattach_id, frelation_type FROM t_rim_attach_relation WHERE fexpense_id = ?",
                bill.getString("id"))) {
            found.add(row.get("fattach_id") + "/" + row.get("frelation_type"));
        }
        // Reloaded from the store so link entries and invoiceno_entry reflect what the operation
        // saved, not the in-memory bill.
        DynamicObject saved = Store.load(bill.getDataEntityType().getName(), bill.getPkValue());
        DynamicObject expense = saved.getDynamicObjectCollection("expenseentryentity").get(0);
        for (DynamicObject row : saved.getDynamicObjectCollection("invoiceandexpense")) {
            found.add(row.getLong("expenseentryid") == expense.getLong("id") ? "E" : "?");
            for (DynamicObject invoice : saved.getDynamicObjectCollection("invoiceentry")) {
                if (invoice.getLong("id") == row.getLong("invoiceentryid")) {
                    found.add(invoice.getString("invoiceno"));
                }
            }
        }
        found.add(expense.getString("invoiceno_entry"));
        return found.toString();
    }

    /**
     * Submit must create the relation, a single link to F1, cut invoiceno_entry down to F1 and
     * write the bill id into the form's yrpg_reim_id1. Audit must then rebuild the same picture.
     */
    private void assertEbgtBillLinked(String entity, Class<? extends AbstractOperationServicePlugIn> plugin) {
        DynamicObject bill = bill(entity);
        run("submit", bill, plugin);
        assertEquals("[" + rimAttach.getPkValue() + "/2, E, F1, F1]", relations(bill));
        assertEquals(String.valueOf(bill.getPkValue()), Store.load("yrpg_ebgt_reimbursement", ebgt.getPkValue()).getString("yrpg_reim_id1"));
        // Emptying the table makes the second check prove that audit itself recreates the
        // relation.
        H2.execute("DELETE FROM t_rim_attach_relation");
        run("audit", bill, plugin);
        assertEquals("[" + rimAttach.getPkValue() + "/2, E, F1, F1]", relations(bill));
    }

    @Test
    void publicReimbursementFromEbgtIsLinkedToItsFormAttachmentsAndInvoices() {
        assertEbgtBillLinked("er_publicreimbursebill", EbgtPublicOpPlugin.class);
    }

    @Test
    void dailyReimbursementFromEbgtIsLinkedToItsFormAttachmentsAndInvoices() {
        assertEbgtBillLinked("er_dailyreimbursebill", EbgtReimOpPlugin.class);
    }

    @Test
    void formAttachmentsWithoutAnInvoiceImageAreLeftOut() {
        Store.add("bos_attachment", "fbilltype", "yrpg_ebgt_reimbursement", "finterid", String.valueOf(ebgt.getPkValue()),
                "fattachmentpanel", "attachmentpanel", "uid", "rc_B001");
        assertEbgtBillLinked("er_publicreimbursebill", EbgtPublicOpPlugin.class);
        assertEbgtBillLinked("er_dailyreimbursebill", EbgtReimOpPlugin.class);
    }

    /**
     * Records the primary key of the first entity on each save of a yrpg_ebgt_reimbursement; the
     * list is static, so the test clears it before use.
     */
    public static class EbgtSave extends AbstractOperationServicePlugIn {
        static List<Object> saved = new ArrayList<>();

        @Override
        public void afterExecuteOperationTransaction(AfterOperationArgs e) {
            saved.add(e.getDataEntities()[0].getPkValue());
        }
    }

    @Test
    void ebgtReimbursementLinksInvoicesByNumberAndResavesItsFormOnDelete() {
        DynamicObject bill = bill("er_dailyreimbursebill");
        run("save", bill, EbgtReimDeleteOpPlugin.class);
        // Under save this plugin links the expense row to both numbers in invoiceno_entry, F1 and
        // F2, and leaves that field as F1,F2, which renders as the last element.
        assertEquals("[" + rimAttach.getPkValue() + "/2, E, F1, E, F2, F1,F2]", relations(bill));
        EbgtSave.saved.clear();
        // Hooks the form's save so the delete below can be seen saving the form again.
        Operations.register("yrpg_ebgt_reimbursement", "save", EbgtSave.class);
        run("delete", bill, EbgtReimDeleteOpPlugin.class);
        assertEquals(null, Store.stored("er_dailyreimbursebill", bill.getPkValue()));
        // Exactly one form save, for this bill's form.
        assertEquals("[" + ebgt.getPkValue() + "]", EbgtSave.saved.toString());
    }
}
