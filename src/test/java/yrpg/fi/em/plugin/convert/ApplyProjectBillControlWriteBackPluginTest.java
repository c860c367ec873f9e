/*
 * Tests the budget write-back and check-before-push plugins on expense bills. requestedOperation
 * links a source bill to a target and runs write-back. It then reports which operation the plugin
 * passed to the "requestBudget" dispatch call, given the last budget operation stored for the
 * source in two H2 tables. The other tests push contracts, trip requests and hotel orders through
 * check and cost-share convert plugins. They assert the message thrown or the share rows produced.
 */
package yrpg.fi.em.plugin.convert;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;
import standin.Converts;
import standin.H2;
import standin.Host;
import standin.Store;

class ApplyProjectBillControlWriteBackPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
        // The tables are created after Host.reset in every test: the index row names the table
        // holding a bill's last budget operation.
        H2.execute("CREATE TABLE t_eb_bgcontrolindex (fbizid VARCHAR, ftable VARCHAR)");
        H2.execute("CREATE TABLE t_eb_cr1 (fbizid VARCHAR, foperation VARCHAR)");
    }

    /**
     * When lastOperation is given, the source id is indexed to t_eb_cr1 and its operation stored
     * there; with null, the source has no history. The target gets the given detailtype and one
     * expense row linked from the source at entry level. Recorded dispatch calls are cleared
     * before write-back, so only its own calls are scanned. The return value is the operation of
     * the first requestBudget call, whose first parameter must be the source bill, or null when
     * there is none.
     */
    private Object requestedOperation(String entity, Class<?> plugin, String detailtype, String lastOperation) {
        DynamicObject source = Store.add(entity, "billno", "S01");
        if (lastOperation != null) {
            H2.execute("INSERT INTO t_eb_bgcontrolindex VALUES (?, 't_eb_cr1')", source.getString("id"));
            H2.execute("INSERT INTO t_eb_cr1 VALUES (?, ?)", source.getString("id"), lastOperation);
        }
        DynamicObject target = Store.newObject(entity);
        target.set("detailtype", detailtype);
        target.getDynamicObjectCollection("expenseentryentity").addNew().set("amount", 1);
        Store.save(target);
        Converts.register(entity, entity, plugin);
        Converts.link(entity, source.getPkValue(), entity, target.getPkValue(), "expenseentryentity",
                target.getDynamicObjectCollection("expenseentryentity").get(0).getPkValue());
        DispatchServiceHelper.calls().clear();
        Converts.writeBack(entity, target);
        for (Object[] call : DispatchServiceHelper.calls()) {
            // In each recorded call, index 3 holds the method name and index 4 the parameter
            // array.
            if ("requestBudget".equals(call[3])) {
                Object[] params = (Object[]) call[4];
                assertEquals(source.getPkValue(), ((DynamicObject) params[0]).getPkValue());
                return params[1];
            }
        }
        return null;
    }

    @Test
    void projectChangeBillRequestsTheBudgetAgainWithTheOtherWriteBackOperation() {
        // A project change bill whose last operation was writeback1 asks for writeback2.
        assertEquals("writeback2", requestedOperation("er_applyprojectbill", ApplyProjectBillControlWriteBackPlugin.class,
                "biztype_changebill", "writeback1"));
    }

    @Test
    void projectWriteBackStartsWithWriteBack1AndSkipsOtherDetailTypes() {
        // With no stored history the first request is writeback1, while an application-type bill
        // makes no budget request at all.
        assertEquals("writeback1", requestedOperation("er_applyprojectbill", ApplyProjectBillControlWriteBackPlugin.class,
                "biztype_changebill", null));
        assertNull(requestedOperation("er_applyprojectbill", ApplyProjectBillControlWriteBackPlugin.class, "biztype_applybill", null));
    }

    @Test
    void contractChangeBillRequestsTheBudgetAgainWithTheOtherWriteBackOperation() {
        // For contract change bills the swap runs the other way: writeback2 leads to writeback1.
        assertEquals("writeback1", requestedOperation("er_contractbill", ContractBillControlWriteBackPlugIn.class,
                "biztype_changebill", "writeback2"));
    }

    private void push(String source, DynamicObject bill, Class<? extends AbstractConvertPlugIn> plugin) {
        Converts.push(source, "er_publicreimbursebill", new DynamicObject[]{bill}, plugin);
    }

    /**
     * Saves a prepayment numbered YF plus the next store id, with one expense row holding the
     * given link field and an open balance.
     */
    private DynamicObject prepay(String status, String field, Object value, int balance) {
        DynamicObject prepay = Store.newObject("er_prepaybill");
        prepay.set("billno", "YF" + Store.nextId());
        prepay.set("billstatus", status);
        DynamicObject row = prepay.getDynamicObjectCollection("expenseentryentity").addNew();
        row.set(field, value);
        row.set("orgiexpebalanceamount", new BigDecimal(balance));
        return Store.save(prepay);
    }

    @Test
    void contractIsReimbursedOnlyWhenItsPrepaymentsAreFinished() {
        DynamicObject contract = Store.add("er_contractbill", "billno", "HT01");
        // A status G prepayment for HT01 does not block the push.
        prepay("G", "yrpg_entrycontractnum", "HT01", 0);
        assertDoesNotThrow(() -> push("er_contractbill", contract, CheckBeforeContractToPucConvertPlugin.class));
        // Once a status E prepayment for HT01 exists, the push is refused and the message names
        // that prepayment.
        DynamicObject open = prepay("E", "yrpg_entrycontractnum", "HT01", 0);
        KDBizException e = assertThrows(KDBizException.class, () -> push("er_contractbill", contract, CheckBeforeContractToPucConvertPlugin.class));
        assertEquals("预付单" + open.getString("billno") + " 未完成，请完成后报销", e.getMessage());
    }

    @Test
    void contractClosesOnlyWhenItsDownstreamPrepaymentsAreClosedAndWrittenOff() {
        DynamicObject contract = Store.add("er_contractbill", "billno", "HT01");
        // Linked to the contract by its id through wbsrcbillid. The close check first needs status
        // I, then a zero unwritten-off balance, and both are tried in turn below.
        DynamicObject prepay = prepay("E", "wbsrcbillid", contract.getPkValue(), 0);
        assertEquals("下游预付单的单据状态为关闭时才允许发起关闭", assertThrows(KDBizException.class,
                () -> push("er_contractbill", contract, CheckBeforeTerminateContractConvertPlugin.class)).getMessage());
        prepay.set("billstatus", "I");
        prepay.getDynamicObjectCollection("expenseentryentity").get(0).set("orgiexpebalanceamount", BigDecimal.ONE);
        Store.save(prepay);
        assertEquals("下游预付单的未核销金额等于0时才允许发起关闭", assertThrows(KDBizException.class,
                () -> push("er_contractbill", contract, CheckBeforeTerminateContractConvertPlugin.class)).getMessage());
        prepay.getDynamicObjectCollection("expenseentryentity").get(0).set("orgiexpebalanceamount", BigDecimal.ZERO);
        Store.save(prepay);
        assertDoesNotThrow(() -> push("er_contractbill", contract, CheckBeforeTerminateContractConvertPlugin.class));
    }

    /**
     * Builds a trip request with one trip entry listing the travelers and one confirmation row per
     * confirmed user. It returns null when the push passes, or the refusal message.
     */
    private String confirm(List<DynamicObject> travelers, DynamicObject... confirmed) {
        DynamicObject bill = Store.newObject("er_tripreqbill");
        DynamicObjectCollection rows = bill.getDynamicObjectCollection("tripentry").addNew().getDynamicObjectCollection("travelers");
        travelers.forEach(t -> rows.addNew().set("fbasedataid", t));
        for (DynamicObject user : confirmed) {
            bill.getDynamicObjectCollection("yrpg_tripconfirmentry").addNew().set("yrpg_user", user);
        }
        Store.save(bill);
        try {
            push("er_tripreqbill", bill, CheckBeforeTravelersConfirmConvertPlugin.class);
            return null;
        } catch (KDBizException e) {
            return e.getMessage();
        }
    }

    @Test
    void tripConfirmationMustListEveryTravelerOnce() {
        DynamicObject a = Store.add("bos_user", "number", "A");
        DynamicObject b = Store.add("bos_user", "number", "B");
        DynamicObject c = Store.add("bos_user", "number", "C");
        List<DynamicObject> ab = Arrays.asList(a, b);
        // Each traveler is confirmed once, in a different order, and the push passes.
        assertNull(confirm(ab, b, a));
        assertEquals("行程确认信息分录为空", confirm(ab));
        // Three confirmations exceed the two travelers; the limit 2 appears in the message.
        assertEquals("行程确认信息分录条数不能大于出差总人数2", confirm(ab, a, b, c));
        assertEquals("行程确认信息分录条数小于出差总人数", confirm(ab, a));
        // The count matches but C is not a traveler.
        assertEquals("行程确认信息人员中存在非出差人员", confirm(ab, a, c));
    }

    private void hotel(DynamicObject traveler, String order, String parent, String type, String status, int room, int fee) {
        Store.add("er_hotelbill", "oabillnum", "SQ01", "sourcetravelerid", traveler, "ordernum", order, "parentordernum", parent,
                "ordertype", type, "orderstatus", status, "roomamount", new BigDecimal(room), "servicefee", new BigDecimal(fee));
    }

    @Test
    void multiCostCentreTripWithoutRequestSharesEachHotelOrderNetOfRefunds() {
        DynamicObject user = Store.add("bos_user", "number", "U1");
        DynamicObject center = Store.add("bos_costcenter", "number", "CC1");
        // The request is saved once to get an id, which the share row then stores in yrpg_billid
        // before the second save.
        DynamicObject req = Store.newObject("er_tripreqbill");
        req.set("billno", "SQ01");
        req.set("yrpg_isnohistory", true);
        req.set("yrpg_ismultcostcenter", true);
        Store.save(req);
        DynamicObject share = req.getDynamicObjectCollection("yrpg_shareinfoentry").addNew();
        share.set("yrpg_billid", req.getString("id"));
        share.set("yrpg_entryid", "E1");
        share.set("yrpg_tripuser", user);
        share.set("yrpg_costcenter", center);
        Store.save(req);
        // Parent order P1 is 300 room and 20 service, with a refund of -100 and -20 in status 10.
        hotel(user, "H1", "P1", "O", "10", 300, 20);
        hotel(user, "H1-R", "P1", "T", "10", -100, -20);
        // P2's 100 is fully refunded in status 10, with a further -50 refund in status 20.
        hotel(user, "H2", "P2", "O", "10", 100, 0);
        hotel(user, "H2-R", "P2", "T", "10", -100, 0);
        hotel(user, "H2-X", "P2", "T", "20", -50, 0);
        // P3 belongs to U2, who has no share row.
        hotel(Store.add("bos_user", "number", "U2"), "H3", "P3", "O", "10", 80, 0);
        DynamicObjectCollection rows = Converts.push("er_tripreqbill", "er_tripreimbursebill", new DynamicObject[]{req},
                TripReimburseCostShareConvertPlugin.class).get(0).getDynamicObjectCollection("yrpg_shareinfoentry");
        // Two share rows come out, and the second is the hotel share for H1.
        assertEquals(2, rows.size());
        DynamicObject row = rows.get(1);
        assertEquals("H1|E1|CC1|true", String.join("|", row.getString("yrpg_hotelbill.ordernum"), row.getString("yrpg_entryid"),
                row.getString("yrpg_costcenter.number"), row.getString("yrpg_ishotelshare")));
        // Net amounts: room 300 - 100 = 200, service 20 - 20 = 0, with the refunds kept as -100
        // and -20.
        assertEquals(Arrays.asList(new BigDecimal(200), BigDecimal.ZERO, new BigDecimal(-100), new BigDecimal(-20)),
                Arrays.asList(row.getBigDecimal("yrpg_hotelamount"), row.getBigDecimal("yrpg_serviceamount"),
                        row.getBigDecimal("yrpg_backroomamount"), row.getBigDecimal("yrpg_backserviceamount")));
    }

    @Test
    void costShareLeavesBillsWithARequestAlone() {
        // yrpg_isnohistory is false, so no share rows are produced even with several cost centres.
        DynamicObject req = Store.add("er_tripreqbill", "billno", "SQ01", "yrpg_isnohistory", false, "yrpg_ismultcostcenter", true);
        assertEquals(0, Converts.push("er_tripreqbill", "er_tripreimbursebill", new DynamicObject[]{req},
                TripReimburseCostShareConvertPlugin.class).get(0).getDynamicObjectCollection("yrpg_shareinfoentry").size());
    }
}
