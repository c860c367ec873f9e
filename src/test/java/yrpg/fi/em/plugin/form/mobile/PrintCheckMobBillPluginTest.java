/*
 * Tests how PrintCheckMobBillPlugin decides whether clicking yrpg_newprint on a mobile expense
 * bill may go ahead. A status E bill needs its gl_voucher to carry a yrpg_docvoucherno. A trip
 * bill with zero encashamount skips that check. A status B bill needs a yrpg_printcheck grant for
 * its applier, but only once a yrpg_matrix_checkitem row names its entity. The print helper turns
 * the plugin's KDBizException into its message, so a null result means the print went through.
 */
package yrpg.fi.em.plugin.form.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import standin.Forms;
import standin.Host;
import standin.Store;

class PrintCheckMobBillPluginTest {

    /**
     * Saved before every test and placed on every bill built here; the grant in the last test also
     * points at this user.
     */
    private DynamicObject applier;
    /**
     * Put both on the bill header and on its one expense row, so a check item can point at either
     * field.
     */
    private DynamicObject item;

    @BeforeEach
    void reset() {
        Host.reset();
        applier = Store.add("bos_user", "number", "U1");
        item = Store.add("er_expenseitemedit", "number", "E1");
    }

    /**
     * Builds and saves a bill of the given entity and billstatus, with the shared applier and item
     * filled in.
     */
    private DynamicObject bill(String entity, String status) {
        DynamicObject bill = Store.newObject(entity);
        bill.set("billstatus", status);
        bill.set("applier", applier);
        bill.set("expenseitem", item);
        // This entry-row item is what the check item path expenseentryentity.expenseitem reaches.
        bill.getDynamicObjectCollection("expenseentryentity").addNew().set("expenseitem", item);
        return Store.save(bill);
    }

    private static String print(DynamicObject bill) {
        try {
            // The mobile form id comes from the bill's own entity type, so one helper serves daily
            // and trip bills alike.
            Forms.mobileBill(bill.getDataEntityType().getName()).plugin(PrintCheckMobBillPlugin.class).open(bill).click("yrpg_newprint");
            // Null marks a print the plugin allowed.
            return null;
        } catch (KDBizException e) {
            return e.getMessage();
        }
    }

    @Test
    void auditedBillPrintsOnlyOnceEveryVoucherHasItsDocumentNumber() {
        DynamicObject bill = bill("er_dailyreimbursebill", "E");
        assertEquals("单据未生成凭证，不允许打印！", print(bill));
        // A voucher that points back at the bill but has an empty yrpg_docvoucherno still blocks
        // printing.
        DynamicObject voucher = Store.add("gl_voucher", "sourcebill", bill.getPkValue(), "yrpg_docvoucherno", "");
        assertEquals("单据未生成凭证，不允许打印！", print(bill));
        voucher.set("yrpg_docvoucherno", "JZ-001");
        Store.save(voucher);
        assertNull(print(bill));
        // A status D bill gets the not-submitted message instead of the voucher one.
        assertEquals("单据未提交不允许打印！", print(bill("er_dailyreimbursebill", "D")));
    }

    @Test
    void tripBillWithNothingToPayOutPrintsWithoutVoucher() {
        DynamicObject bill = bill("er_tripreimbursebill", "G");
        bill.set("encashamount", BigDecimal.ZERO);
        // With encashamount zero the trip bill prints even though no voucher exists.
        assertNull(print(bill));
        bill.set("encashamount", BigDecimal.TEN);
        // Setting encashamount to ten brings the voucher requirement back.
        assertEquals("单据未生成凭证，不允许打印！", print(bill));
    }

    @Test
    void submittedBillNeedsAPrintGrantForTheApplierOnCheckedItems() {
        DynamicObject bill = bill("er_dailyreimbursebill", "B");
        // With no check item configured, a status B bill prints freely.
        assertNull(print(bill));
        // From here on, a bill of this entity whose entry rows carry a checked item needs a grant.
        DynamicObject check = Store.add("yrpg_matrix_checkitem", "number", "er_dailyreimbursebill", "yrpg_expenseitem", "expenseentryentity.expenseitem");
        assertEquals("单据未审核不允许打印！", print(bill));
        DynamicObject grant = Store.newObject("yrpg_printcheck");
        grant.set("yrpg_datatype", "er_dailyreimbursebill");
        grant.set("yrpg_expenseitem", item);
        grant.getDynamicObjectCollection("yrpg_userentry").addNew().set("yrpg_user", applier);
        Store.save(grant);
        // The grant matches on entity, item and applier, so printing is allowed again.
        assertNull(print(bill));
        // The check now reads the header item and the grant moves to another entity, so no grant
        // matches any more.
        check.set("yrpg_expenseitem", "expenseitem");
        grant.set("yrpg_datatype", "er_publicreimbursebill");
        Store.save(check);
        Store.save(grant);
        assertEquals("单据未审核不允许打印", print(bill));
    }
}
