/*
 * Runs several scheduled tasks against records in Store and checks what they send, write or
 * change. The tasks cover reminders for applications with balance, reminders for bills left
 * unhandled, automatic closing, purging old card transactions, closing applications whose
 * reimbursement is closed, and an organisation sync gated on a trip-service record. Setup stores
 * one applier, one budget type numbered LX001 and the form metadata names that tasks put into
 * message titles and send-message records. Each test builds bills through bill(), runs a task
 * through Tasks.run with a parameter map, then inspects Workflows messages, stored records or
 * reloaded bills.
 */
package yrpg.fi.em.plugin.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import standin.Converts;
import standin.Host;
import standin.Store;
import standin.Tasks;
import standin.Workflows;

class AutoCloseBillForZxfysqByMonthOfOneTaskTest {

    private DynamicObject applier;
    private DynamicObject lx001;

    @BeforeEach
    void reset() {
        Host.reset();
        applier = Store.add("bos_user", "number", "U1");
        lx001 = Store.add("er_bgtype", "number", "LX001");
        // The metadata names are the source of the yrpg_billtypename value that the first test
        // reads from the send-message record.
        for (String[] form : new String[][]{{"er_dailyapplybill", "费用申请单"}, {"er_tripreqbill", "出差申请单"},
                {"er_tripreimbursebill", "差旅报销单"}, {"er_publicreimbursebill", "对公报销单"}, {"er_contractbill", "合同台账"}}) {
            Store.add("bos_formmeta", "number", form[0], "name", form[1]);
        }
    }

    private static Date daysAgo(int days) {
        // The product is long because the literal is long; 800 days gives 69,120,000,000 ms, far
        // beyond int range.
        return new Date(System.currentTimeMillis() - days * 86400_000L);
    }

    /**
     * more holds alternating field names and values, so an odd length throws
     * ArrayIndexOutOfBoundsException; every bill shares the same applier and type LX001, which the
     * yslx parameter selects.
     */
    private DynamicObject bill(String entity, String billno, String status, Object... more) {
        DynamicObject bill = Store.add(entity, "billno", billno, "billstatus", status, "applier", applier, "yrpg_bgtype", lx001);
        for (int i = 0; i < more.length; i += 2) {
            bill.set((String) more[i], more[i + 1]);
        }
        // Fields set after Store.add only persist through this second save.
        return Store.save(bill);
    }

    private DynamicObject trip(String billno, int endedDaysAgo) {
        DynamicObject trip = bill("er_tripreqbill", billno, "E");
        // The single confirmation row's end date is what the trip-request day thresholds are
        // measured from; it is saved again for the same reason as in bill().
        trip.getDynamicObjectCollection("yrpg_tripconfirmentry").addNew().set("yrpg_enddate", daysAgo(endedDaysAgo));
        return Store.save(trip);
    }

    private DynamicObject type(String number) {
        return Store.add("er_billtype", "number", number);
    }

    /**
     * Same alternating key/value convention as bill(); keys must be strings.
     */
    private static Map<String, Object> params(Object... keyValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    /**
     * Titles keep the order in which Workflows recorded the messages, and the assertions compare
     * ordered lists.
     */
    private static List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (MessageInfo m : Workflows.messages()) {
            titles.add(m.getTitle());
        }
        return titles;
    }

    @Test
    void remindsApplicantsOfAuditedExecutionFeeApplicationsWithBalance() {
        DynamicObject zxfy = type("er_dailyapplybill_ZXFY");
        // Only SQ01 should qualify: SQ02 has zero balance, SQ03 has status C instead of E, SQ04 is
        // of another bill type.
        bill("er_dailyapplybill", "SQ01", "E", "yrpg_type", zxfy, "balanceamount", new BigDecimal(5));
        bill("er_dailyapplybill", "SQ02", "E", "yrpg_type", zxfy, "balanceamount", BigDecimal.ZERO);
        bill("er_dailyapplybill", "SQ03", "C", "yrpg_type", zxfy, "balanceamount", new BigDecimal(5));
        bill("er_dailyapplybill", "SQ04", "E", "yrpg_type", type("er_dailyapplybill_RCFY"), "balanceamount", new BigDecimal(5));
        // yslx lists two type numbers, and the bills all carry LX001.
        Tasks.run(AutoCloseBillForZxfysqByMonthOfOneTask.class, params("yslx", "LX001,LX003"));
        assertEquals(Collections.singletonList("您的费用申请单SQ01还有可用余额，请前往操作"), titles());
        assertEquals(Collections.singletonList(applier.getPkValue()), Workflows.messages().get(0).getUserIds());
        // One send-message record is expected per reminder, holding bill number, form number, form
        // name and the recipient's user number.
        DynamicObject record = Store.stored("yrpg_sendmsgrecord").get(0);
        assertEquals("SQ01|er_dailyapplybill|费用申请单|U1", String.join("|", record.getString("yrpg_bizbillno"),
                record.getString("yrpg_billtype"), record.getString("yrpg_billtypename"), record.getString("yrpg_senduser.number")));
    }

    @Test
    void remindsApplicantsOfBillsLeftUnhandledLongerThanTheirDays() {
        DynamicObject trip = trip("SQ01", 10);
        // With reimbursetime 0 and the trip ended 10 days ago, it passes the 7-day threshold
        // passed below.
        trip.set("reimbursetime", 0);
        Store.save(trip);
        // In each pair only the first should be reminded: BC01 has status D and BC02 has E, BG02
        // is 1 day old against a 7-day limit, and HT02 has yrpg_islx true.
        bill("er_tripreimbursebill", "BC01", "D", "createtime", daysAgo(10));
        bill("er_tripreimbursebill", "BC02", "E", "createtime", daysAgo(10));
        bill("er_publicreimbursebill", "BG01", "B", "createtime", daysAgo(10));
        bill("er_publicreimbursebill", "BG02", "A", "createtime", daysAgo(1));
        bill("er_contractbill", "HT01", "B", "createtime", daysAgo(10), "detailtype", "biztype_applybill", "oriusedamount", 0, "yrpg_islx", false);
        bill("er_contractbill", "HT02", "B", "createtime", daysAgo(10), "detailtype", "biztype_applybill", "oriusedamount", 0, "yrpg_islx", true);
        Tasks.run(AutoSendMsgTask.class, params("yslx", "LX001", "ccsqhastripsendmsgdays", "7", "clbxsendmsgdays", "7",
                "fyordgsendmsgdays", "7", "httzsendmsgdays", "7"));
        // The expected order is trip requests, trip reimbursements, public reimbursements, then
        // contracts, which is the order the task sends them in.
        assertEquals(Arrays.asList("您的出差申请单SQ01长时间未下推差旅报销单，请前往操作", "您的差旅报销单BC01长时间未进行处理，请前往操作",
                "您的对公报销单BG01长时间未进行处理，请前往操作", "您的合同台账HT01长时间未进行自审批，请前往操作"), titles());
        assertEquals(4, Store.stored("yrpg_sendmsgrecord").size());
    }

    @Test
    void autoClosesDueApplicationsTripsContractsAndReimbursements() {
        DynamicObject rcfy = type("er_dailyapplybill_RCFY");
        // SQ01 at 40 days passes the 30-day limit while SQ02 at 5 days does not.
        DynamicObject old = bill("er_dailyapplybill", "SQ01", "E", "yrpg_type", rcfy, "auditdate", daysAgo(40));
        DynamicObject recent = bill("er_dailyapplybill", "SQ02", "E", "yrpg_type", rcfy, "auditdate", daysAgo(5));
        DynamicObject spent = bill("er_dailyapplybill", "SQ03", "E", "yrpg_type", type("er_dailyapplybill_ZXFY"), "balanceamount", 0);
        DynamicObject trip = trip("SQ04", 20);
        // SQ05 has a hotel bill whose oabillnum matches it, so unlike SQ04 it should stay open
        // despite ending 20 days ago against a 10-day limit.
        DynamicObject booked = trip("SQ05", 20);
        Store.add("er_hotelbill", "oabillnum", "SQ05");
        // HT01 is fully paid (10 of 10) and should close; HT02 has only 4 of 10 paid and should
        // not.
        DynamicObject paid = bill("er_contractbill", "HT01", "F", "detailtype", "biztype_applybill", "oriapplyamount", 10,
                "oriusedamount", 10, "oripayedamount", 10);
        DynamicObject unpaid = bill("er_contractbill", "HT02", "F", "detailtype", "biztype_applybill", "oriapplyamount", 10,
                "oriusedamount", 10, "oripayedamount", 4);
        // Expected final statuses are G, E and G: acquiring status "2" with zero payment moves
        // BG01 on, "1" leaves BG02 as it was, and zero encashment moves BC01 on.
        DynamicObject pub = bill("er_publicreimbursebill", "BG01", "E", "payamount", 0, "yrpg_acquiringstatus", "2");
        DynamicObject pubOpen = bill("er_publicreimbursebill", "BG02", "E", "payamount", 0, "yrpg_acquiringstatus", "1");
        DynamicObject tripBx = bill("er_tripreimbursebill", "BC01", "E", "encashamount", 0);
        Tasks.run(AutoCloseBillTask.class, params("yslx", "LX001", "rcfysqautoclosedays", "30", "ccsqnotripautoclosedays", "10"));
        List<String> closed = new ArrayList<>();
        for (DynamicObject b : Arrays.asList(old, recent, spent, trip, booked, paid, unpaid)) {
            // Each bill is reloaded so the check sees what the task saved, not the object built
            // here.
            if (Store.load(b.getDataEntityType().getName(), b.getPkValue()).getBoolean("yrpg_isautoclose")) {
                closed.add(b.getString("billno"));
            }
        }
        assertEquals(Arrays.asList("SQ01", "SQ03", "SQ04", "HT01"), closed);
        assertEquals("GEG", Store.load("er_publicreimbursebill", pub.getPkValue()).getString("billstatus")
                + Store.load("er_publicreimbursebill", pubOpen.getPkValue()).getString("billstatus")
                + Store.load("er_tripreimbursebill", tripBx.getPkValue()).getString("billstatus"));
        DynamicObject log = Store.stored("openapi_log_data").get(0);
        // Only the first log row is checked, which should record the closing by days and name only
        // SQ01; four detail rows are expected overall.
        assertEquals("费用申请单自动关单|本次关单结果:SQ01自动关单成功;", log.getString("opname") + "|" + log.getString("response"));
        assertEquals(4, Store.stored("openapi_log_detail").size());
    }

    @Test
    void purgesUnusedCardTransactionsOlderThanTwoYears() {
        DynamicObject oldUnused = Store.add("yrpg_bfinformations", "yrpg_createtime", daysAgo(800), "yrpg_isuse", false);
        // With no bos_formmeta for yrpg_bfinformations yet, the task is expected to delete
        // nothing.
        Tasks.run(PurgeHistoryBcfinformatioTask.class, null);
        assertEquals(1, Store.stored("yrpg_bfinformations").size());
        Store.add("bos_formmeta", "number", "yrpg_bfinformations");
        // After the metadata is registered, only rows both older than two years (800 days) and
        // unused should go; the old used row and the 100-day row stay, in insertion order.
        DynamicObject oldUsed = Store.add("yrpg_bfinformations", "yrpg_createtime", daysAgo(800), "yrpg_isuse", true);
        DynamicObject recent = Store.add("yrpg_bfinformations", "yrpg_createtime", daysAgo(100), "yrpg_isuse", false);
        Tasks.run(PurgeHistoryBcfinformatioTask.class, null);
        assertEquals(Arrays.asList(oldUsed.getPkValue(), recent.getPkValue()), Arrays.asList(
                Store.stored("yrpg_bfinformations").get(0).getPkValue(), Store.stored("yrpg_bfinformations").get(1).getPkValue()));
        assertTrue(Store.stored("yrpg_bfinformations", oldUnused.getPkValue()) == null);
    }

    @Test
    void closesDailyApplicationsWhoseReimbursementIsClosed() {
        DynamicObject rcfy = type("er_dailyapplybill_RCFY");
        // Each application has balance 7 and is linked through Converts.link to one reimbursement:
        // public in G, daily in G, daily in E.
        DynamicObject viaPublic = bill("er_dailyapplybill", "SQ01", "E", "yrpg_type", rcfy, "balanceamount", 7);
        DynamicObject viaDaily = bill("er_dailyapplybill", "SQ02", "E", "yrpg_type", rcfy, "balanceamount", 7);
        DynamicObject open = bill("er_dailyapplybill", "SQ03", "E", "yrpg_type", rcfy, "balanceamount", 7);
        Converts.link("er_dailyapplybill", viaPublic.getPkValue(), "er_publicreimbursebill",
                Store.add("er_publicreimbursebill", "billstatus", "G").getPkValue(), null, null);
        Converts.link("er_dailyapplybill", viaDaily.getPkValue(), "er_dailyreimbursebill",
                Store.add("er_dailyreimbursebill", "billstatus", "G").getPkValue(), null, null);
        Converts.link("er_dailyapplybill", open.getPkValue(), "er_dailyreimbursebill",
                Store.add("er_dailyreimbursebill", "billstatus", "E").getPkValue(), null, null);
        Tasks.run(UpdateApplyStatusTask.class, null);
        StringBuilder states = new StringBuilder();
        for (DynamicObject b : Arrays.asList(viaPublic, viaDaily, open)) {
            DynamicObject saved = Store.load("er_dailyapplybill", b.getPkValue());
            // Each bill adds its status and the integer part of its balance, so "I0I0E7" means the
            // first two closed with balance cleared and the third unchanged.
            states.append(saved.getString("billstatus")).append(saved.getBigDecimal("balanceamount").intValue());
        }
        assertEquals("I0I0E7", states.toString());
    }

    @Test
    void syncsOrganisationsOnlyWhenTheHlyTripProviderIsEnabled() {
        // A disabled provider record must trigger no sync call.
        Store.add("er_tripservice", "number", "HUILIANYI", "enable", false);
        Tasks.run(PushOrgToHlyTask.class, null);
        assertEquals(0, TripServiceFactory.calls().size());
        // Both records share the number; adding an enabled one is expected to produce exactly one
        // synOrgToTrip call.
        Store.add("er_tripservice", "number", "HUILIANYI", "enable", true);
        Tasks.run(PushOrgToHlyTask.class, null);
        assertEquals(Collections.singletonList("TTripService.synOrgToTrip"), TripServiceFactory.calls());
    }
}
