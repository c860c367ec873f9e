/*
 * Checks that the print plugin hands at most 20000 expense entry rows of a trip reimbursement to
 * printing.
 */
package yrpg.fi.em.plugin.other;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Host;
import standin.Prints;
import standin.Store;

class NewAbstractPrintSeniorPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @Test
    void printsUpTo20000EntryRows() {
        DynamicObject bill = Store.newObject("er_tripreimbursebill");
        // 20001 rows, one over the limit, so the expected 20000 proves truncation rather than a
        // full copy.
        for (int i = 0; i < 20001; i++) {
            bill.getDynamicObjectCollection("expenseentryentity").addNew().set("seq", i);
        }
        // Saved so that printData can load the bill by its primary key.
        Store.save(bill);
        assertEquals(20000, Prints.printData(new NewAbstractPrintSeniorPlugin(), "er_tripreimbursebill", bill.getPkValue())
                .get(0).getDynamicObjectCollection("expenseentryentity").size());
    }
}
