/*
 * Covers MeetingBestBillController's change save and change audit endpoints. They build an
 * er_applyprojectbill change bill from an audited meeting application found by source system and
 * source number. Setup stores application SQ001 with an event 10 to 12 days ahead and two expense
 * rows, and registers ChangeRule for application-to-application conversion. save() posts a change
 * whose event starts the given number of days from today and returns the new bill's id or
 * errorCode:message. rows() flattens expense rows into text that one assertEquals can compare.
 */
package yrpg.fi.em.plugin.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.openapi.common.result.CustomApiResult;
import standin.Converts;
import standin.Host;
import standin.OpenApi;
import standin.Store;
import yrpg.fi.em.plugin.controller.pojo.response.Data;

class MeetingBestBillControllerTest {

    /**
     * Milliseconds in one day.
     */
    private static final long DAY = 86400000L;
    private DynamicObject meeting;

    /**
     * Marks each converted target as a change bill. It copies the id of the source expense row at
     * the same index into wbsrcentryid, so target rows point back to their source rows; this
     * depends on the rows keeping their order.
     */
    public static class ChangeRule extends AbstractConvertPlugIn {
        @Override
        @SuppressWarnings("unchecked")
        public void afterFieldMapping(AfterFieldMappingEventArgs e) {
            for (ExtendedDataEntity target : e.getTargetExtDataEntitySet().FindByEntityKey("er_applyprojectbill")) {
                // ConvertSource is read as a list of source bills, and only the first is used.
                DynamicObject source = ((List<DynamicObject>) target.getValue("ConvertSource")).get(0);
                target.getDataEntity().set("detailtype", "biztype_changebill");
                for (int i = 0; i < source.getDynamicObjectCollection("expenseentryentity").size(); i++) {
                    target.getDataEntity().getDynamicObjectCollection("expenseentryentity").get(i).set("wbsrcentryid",
                            source.getDynamicObjectCollection("expenseentryentity").get(i).getPkValue());
                }
            }
        }
    }

    @BeforeEach
    void reset() {
        Host.reset();
        DynamicObject sys = Store.add("yrpg_sourcesys", "number", "MeetingBest");
        for (String[] base : new String[][]{{"bos_org", "C100"}, {"bos_org", "C200"}, {"yrpg_itemtype", "IT1"}, {"bd_currency", "CNY"}}) {
            Store.add(base[0], "number", base[1]);
        }
        // Event from day 10 to day 12, so a change starting at day 10 passes the future-start
        // check and one starting at -1 fails it.
        meeting = Store.add("er_applyprojectbill", "billno", "SQ001", "billstatus", "E", "detailtype", "biztype_applybill",
                "yrpg_sourcesys", sys, "yrpg_sourcesys_billno", "M001", "yrpg_actime_eventstarttime", day(10),
                "yrpg_actime_eventendtime", day(12));
        row("1", "100");
        row("2", "300");
        Store.save(meeting);
        Converts.register("er_applyprojectbill", "er_applyprojectbill", ChangeRule.class);
    }

    /**
     * Adds a meeting row with changeable amount 100 and the given approved amount. Its cost
     * company is the first stored bos_org, C100.
     */
    private void row(String no, String approved) {
        DynamicObject row = meeting.getDynamicObjectCollection("expenseentryentity").addNew();
        row.set("yrpg_mbbilltype", "MT");
        row.set("yrpg_mbdetailno", no);
        row.set("entrycostcompany", Store.stored("bos_org").get(0));
        row.set("entrychangeableamount", new BigDecimal("100"));
        row.set("acexpeapproveamount", new BigDecimal(approved));
        row.set("oriexpcancontractamount", new BigDecimal("100"));
    }

    /**
     * Cuts the current time to whole days since the epoch and adds the offset, giving midnight UTC
     * of that day.
     */
    private static Date day(int offset) {
        return new Date((System.currentTimeMillis() / DAY + offset) * DAY);
    }

    private static String entry(String no, String company, String amount) {
        return "{'yrpg_mbbilltype':'MT','yrpg_mbdetailno':'" + no + "','entrycostcompany_number':'" + company + "','expenseamount':'"
                + amount + "','yrpg_speaker':'李医生'}";
    }

    /**
     * The change number is always C001, applyamount 3500 and end day 13; the entries are joined as
     * the expense list.
     */
    private static String save(String billno, int start, String... entries) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        CustomApiResult<?> r = OpenApi.post(new MeetingBestBillController(), "/er_applyprojectbill/changeprojectbill_save",
                ("{'yrpg_sourcesys_number':'MeetingBest','yrpg_sourcesys_billno':'" + billno + "','yrpg_sourcesys_bgbillno':'C001',"
                        + "'description':'增加讲者','applyamount':3500,'yrpg_actime_eventstarttime':'" + f.format(day(start))
                        + "','yrpg_actime_eventendtime':'" + f.format(day(13)) + "','yrpg_itemtype_number':'IT1',"
                        + "'expenseEntryEntityModelList':[" + String.join(",", entries) + "]}").replace('\'', '"'));
        // Returns the first result's id on success, otherwise errorCode:message.
        return r.isStatus() ? ((Data) r.getData()).getResult().get(0).getId() : r.getErrorCode() + ":" + r.getMessage();
    }

    private static String rows(DynamicObject bill) {
        StringBuilder s = new StringBuilder();
        for (DynamicObject row : bill.getDynamicObjectCollection("expenseentryentity")) {
            s.append(row.getString("yrpg_mbdetailno")).append(':').append(row.getString("entrycostcompany.number")).append(':')
                    .append(row.getBigDecimal("expenseamount").toPlainString()).append(':')
                    .append(row.getBigDecimal("acexpeapproveamount").toPlainString()).append(';');
        }
        return s.toString();
    }

    @Test
    void saveMakesASubmittedChangeBillAndAuditMakesItAudited() {
        // Rows 1 and 2 exist in the meeting; row 9 is new.
        String id = save("M001", 10, entry("1", "C200", "1200"), entry("2", "C100", "300"), entry("9", "C100", "2000"));
        DynamicObject bill = Store.load("er_applyprojectbill", id);
        assertEquals("B:C001:增加讲者:3500:biztype_changebill", bill.getString("billstatus") + ":" + bill.getString("yrpg_sourcesys_bgbillno")
                + ":" + bill.getString("description") + ":" + bill.getBigDecimal("applyamount").toPlainString() + ":" + bill.getString("detailtype"));
        // Each existing row's approved amount is 100 above its new amount (1200 gives 1300, 300
        // gives 400), while new row 9 keeps 2000. Row 1's company moves to C200.
        assertEquals("1:C200:1200:1300;2:C100:300:400;9:C100:2000:2000;", rows(bill));
        assertEquals("李医生", bill.getDynamicObjectCollection("expenseentryentity").get(2).getString("yrpg_speaker"));
        // Resending change C001 with another amount for row 1 returns the same id.
        assertEquals(id, save("M001", 10, entry("1", "C200", "1000"), entry("2", "C100", "300"), entry("9", "C100", "2000")));
        // Only the application and one change bill are stored.
        assertEquals(2, Store.stored("er_applyprojectbill").size());
        CustomApiResult<?> audit = OpenApi.post(new MeetingBestBillController(), "/er_applyprojectbill/changeprojectbill_audit",
                "{\"data\":{\"yrpg_sourcesys_number\":\"MeetingBest\",\"yrpg_sourcesys_bgbillno\":\"C001\"}}");
        // Audit by source system and change number counts one success and moves the bill to status
        // C.
        assertEquals("1:C", ((Data) audit.getData()).getSuccessCount() + ":" + Store.load("er_applyprojectbill", id).getString("billstatus"));
        // An unknown change number fails with code 9999 and no bill is audited.
        assertEquals("9999:根据来源系统编码：【MeetingBest】，来源系统变更单号【C404】未查询到对应变更单，无法继续执行。",
                failure(OpenApi.post(new MeetingBestBillController(), "/er_applyprojectbill/changeprojectbill_audit",
                        "{\"data\":{\"yrpg_sourcesys_number\":\"MeetingBest\",\"yrpg_sourcesys_bgbillno\":\"C404\"}}")));
    }

    private static String failure(CustomApiResult<?> r) {
        return r.getErrorCode() + ":" + r.getMessage();
    }

    @Test
    void saveRefusesChangesTheMeetingRowsDoNotAllowAndKeepsNoChangeBill() {
        // Moving row 2 to C200 is refused, because that row is reported as having downstream
        // bills, so only its amount may change.
        assertEquals("9999:该申请单明细第2行存在下游单据，仅允许改变变更金额",
                save("M001", 10, entry("1", "C100", "100"), entry("2", "C200", "300")));
        // Leaving out row MT:2 is refused: rows may be added or changed, never removed.
        assertEquals("9999:变更明细行中未包含原学术类费用申请单的【MT:2】的明细行，变更处理失败！不允许删除原学术类费用申请单明细行，只能增行或修改！",
                save("M001", 10, entry("1", "C100", "100")));
        // An event start before today is refused.
        assertEquals("9999:原申请单的活动开始日期必须大于当前日期，才允许变更！", save("M001", -1, entry("1", "C100", "100")));
        // An unknown source number finds no application.
        assertEquals("9999:根据来源系统编码：MeetingBest和来源系统会议申请单单号：M404过滤，未查询到有效数据，无法生成学术类费用变更单。",
                save("M404", 10, entry("1", "C100", "100")));
        // None of the refused saves leaves a change bill; only SQ001 remains.
        assertEquals(1, Store.stored("er_applyprojectbill").size());
    }
}
