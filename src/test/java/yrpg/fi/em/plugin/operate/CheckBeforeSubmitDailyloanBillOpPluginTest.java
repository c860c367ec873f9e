/*
 * Tests that a loan or prepayment submit is blocked when the applier has an overdue earlier bill,
 * unless a delay configuration exempts it. check runs the same scenario for each entity, with its
 * own plugin and expected message. It stores a controlling config that exempts one expense item,
 * then stores four older bills, of which only OLD1 should block. It then shows that an exempt item
 * passes, and that a later config turning control off lets the blocked bill through.
 */
package yrpg.fi.em.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.exception.KDBizException;
import standin.Host;
import standin.Operations;
import standin.Store;

class CheckBeforeSubmitDailyloanBillOpPluginTest {

    private DynamicObject applier;
    private DynamicObject exempt;
    private DynamicObject travel;

    @BeforeEach
    void reset() {
        Host.reset();
        applier = Store.add("bos_user", "number", "U01");
        exempt = Store.add("er_expenseitemedit", "number", "E01");
        travel = Store.add("er_expenseitemedit", "number", "E02");
    }

    private static Date day(int fromToday) {
        return Date.from(LocalDate.now().plusDays(fromToday).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Builds a config with status C that was audited the given number of days from today. Its
     * entry names the entity it applies to and says whether the rule controls. The one expense
     * item it lists is the exempt one.
     */
    private void config(String adapter, boolean control, int audited) {
        DynamicObject config = Store.add("yrpg_delayparamconfig", "billstatus", "C", "auditdate", day(audited));
        DynamicObject row = config.getDynamicObjectCollection("entryentity").addNew();
        row.set("yrpg_adapterbill", adapter);
        row.set("yrpg_ifcontrol", control);
        row.getDynamicObjectCollection("yrpg_expenseitemext").addNew().set("fbasedataid", exempt);
        Store.save(config);
    }

    /**
     * A due date of null, as used for the new bills, keeps the bill being submitted from counting
     * as overdue itself.
     */
    private DynamicObject bill(String entity, String billno, String status, Date due, DynamicObject item) {
        DynamicObject bill = Store.add(entity, "billno", billno, "billstatus", status, "applier", applier, "repaymentdate", due);
        bill.getDynamicObjectCollection("expenseentryentity").addNew().set("expenseitem", item);
        return Store.save(bill);
    }

    private void check(String entity, Class<? extends AbstractOperationServicePlugIn> plugin, String message) {
        config(entity, true, -2);
        // Only OLD1 is overdue, has status G and uses a controlled item. OLD2 uses the exempt
        // item, OLD3 is not yet due and OLD4 has status F, so the message names OLD1 alone.
        bill(entity, "OLD1", "G", day(-3), travel);
        bill(entity, "OLD2", "G", day(-3), exempt);
        bill(entity, "OLD3", "G", day(3), travel);
        bill(entity, "OLD4", "F", day(-3), travel);
        Operations.register(entity, "submit", plugin);
        DynamicObject bill = bill(entity, "NEW1", "A", null, travel);
        assertEquals(message, assertThrows(KDBizException.class,
                () -> Operations.execute("submit", entity, new DynamicObject[]{bill}, null)).getMessage());
        // A new bill on the exempt item passes even though OLD1 is still overdue.
        assertTrue(Operations.execute("submit", entity, new DynamicObject[]{bill(entity, "NEW2", "A", null, exempt)}, null).isSuccess());
        // The second config was audited a day after the first and turns control off. With it in
        // place, the bill refused above is expected to pass.
        config(entity, false, -1);
        assertTrue(Operations.execute("submit", entity, new DynamicObject[]{bill}, null).isSuccess());
    }

    @Test
    void loanIsBlockedByTheApplierOverdueLoans() {
        check("er_dailyloanbill", CheckBeforeSubmitDailyloanBillOpPlugin.class, "当前申请人存在还款日期已超期的借款单OLD1,已无法发起借款");
    }

    @Test
    void prepaymentIsBlockedByTheApplierOverduePrepayments() {
        check("er_prepaybill", CheckBeforeSubmitPrepayBillOpPlugin.class, "当前申请人存在冲销日期已超期的预付单OLD1,已无法发起预付");
    }
}
