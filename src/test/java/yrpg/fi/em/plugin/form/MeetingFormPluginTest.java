/*
 * Tests four form plugins that call outside services or the file service: opening a meeting system
 * URL, resyncing upstream meeting attachments to an image system, pushing trip requisitions to the
 * Hly service and its middleware, and printing a bill to a PDF attachment. Each outside service
 * runs as a local server in try-with-resources, so it closes when the test ends. reset creates
 * user E001 and makes it the current request user, whose number the meeting URL must carry.
 */
package yrpg.fi.em.plugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import outside.HlyServer;
import outside.ImageServer;
import outside.MeetingServer;
import standin.Converts;
import standin.FormView;
import standin.Forms;
import standin.Host;
import standin.Store;

class MeetingFormPluginTest {

    /**
     * Current user; its number E001 is expected in the meeting URL.
     */
    private DynamicObject user;

    @BeforeEach
    void reset() {
        Host.reset();
        user = Store.add("bos_user", "number", "E001", "name", "张三");
        RequestContext.get().setCurrUserId((Long) user.getPkValue());
    }

    private static String error(Runnable action) {
        return assertThrows(KDBizException.class, action::run).getMessage();
    }

    @Test
    void meetingButtonOpensTheMeetingSystemsAutoLoginUrlForTheCurrentUser() {
        try (MeetingServer meeting = MeetingServer.start()) {
            meeting.meetings.add("M1");
            DynamicObject bill = Store.newObject("er_applyprojectbill");
            FormView view = Forms.bill("er_applyprojectbill").plugin(MeetingFormPlugin.class).open(bill);
            assertEquals("来源系统单据号为空！", error(() -> view.itemClick("tbmain", "yrpg_baritemap1")));
            bill.set("yrpg_sourcesys_billno", "M2");
            assertEquals("获取会议系统url失败！请联系管理员。\n错误信息：会议不存在", error(() -> view.itemClick("tbmain", "yrpg_baritemap1")));
            bill.set("yrpg_sourcesys_billno", "M1");
            view.itemClick("tbmain", "yrpg_baritemap1");
            assertTrue(view.urls().get(0).startsWith(meeting.baseUrl() + "/event/M1?employee=E001&ticket="), view.urls().get(0));
        }
    }

    /**
     * Uploads a file whose content is its own name at /att/<name>. It then stores a middle bill
     * for source MT01 of the given source type, with one attachment named dir/<name> pointing at
     * that path.
     */
    private static DynamicObject middle(String type, String name) {
        String path = "/att/" + name;
        FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, path, new ByteArrayInputStream(name.getBytes(StandardCharsets.UTF_8))));
        DynamicObject middle = Store.newObject("yrpg_er_annexmiddlebill");
        middle.set("yrpg_source_billno", "MT01");
        middle.set("yrpg_source_type", type);
        middle.getDynamicObjectCollection("entryentity").addNew().getDynamicObjectCollection("yrpg_annex_x").addNew()
                .set("fbasedataid", Store.add("bd_attachment", "name", "dir/" + name, "url", path));
        return Store.save(middle);
    }

    @Test
    void resyncUploadsTheUpstreamMeetingAttachmentsToTheImageSystem() {
        try (ImageServer image = ImageServer.start()) {
            DynamicObject reimburse = Store.add("er_publicreimbursebill", "billno", "BX01");
            DynamicObject project = Store.add("er_applyprojectbill", "yrpg_sourcesys_billno", "MT01",
                    "yrpg_sourcesys", Store.add("yrpg_sourcesys", "number", "MeetingBest"));
            Converts.link("er_applyprojectbill", project.getPkValue(), "er_publicreimbursebill", reimburse.getPkValue(), null, null);
            middle("er_applyprojectbill", "申请.pdf");
            middle("er_changeprojectbill", "变更.pdf");
            DynamicObject dialog = Store.newObject("yrpg_resynchronize");
            FormView view = Forms.form("yrpg_resynchronize").plugin(ResynchronizeFormPlugin.class).open(dialog);
            assertEquals("单据类型不能为空！", error(() -> view.operate("uploadattachment")));
            dialog.set("yrpg_billtype", "er_publicreimbursebill");
            dialog.set("yrpg_billno", "BX02");
            assertEquals("未找到对应单据！", error(() -> view.operate("uploadattachment")));
            dialog.set("yrpg_billno", "BX01");
            view.operate("uploadattachment");
            List<String> names = image.files.values().stream().map(f -> f.getString("fileName")).collect(Collectors.toList());
            assertEquals(Arrays.asList("变更-会议系统.pdf"), names);
            assertEquals(1, image.bills.get("YESBX01").size());
            assertEquals("YESBX01", Store.stored("er_publicreimbursebill", reimburse.getPkValue()).getString("imageno"));
            assertTrue(view.isClosed());
        }
    }

    /**
     * Each call adds its own city, users, orgs and cost centre, and saves a one-trip requisition
     * with traveller T1. platform goes on the budget type record and serial into yrpg_hlyserial.
     */
    private static DynamicObject requisition(String billno, String platform, int serial) {
        DynamicObject city = Store.add("bd_admindivision", "name", "上海");
        Store.add("er_city", "admindivisionid", city, "yrpg_hlycode", "CHN031000000");
        DynamicObject bill = Store.newObject("er_tripreqbill");
        Object[] values = {"billno", billno, "yrpg_bgtype", Store.add("yrpg_bgtype", "yrpg_platform", platform),
            "applier", Store.add("bos_user", "number", "A1"), "company", Store.add("bos_org", "number", "C1"),
            "costcompany", Store.add("bos_org", "number", "C1"), "costdept", Store.add("bos_org", "number", "D1"),
            "std_costcenter", Store.add("bos_costcenter", "number", "CC1"), "yrpg_hlyserial", serial, "description", "出差"};
        // values alternates field name and value, so index i is a key and i + 1 its value.
        for (int i = 0; i < values.length; i += 2) {
            bill.set((String) values[i], values[i + 1]);
        }
        DynamicObject trip = bill.getDynamicObjectCollection("tripentry").addNew();
        trip.set("startdate", "2024-03-01");
        trip.set("enddate", "2024-03-03");
        trip.set("from", city);
        trip.set("to", city);
        trip.getDynamicObjectCollection("travelers").addNew().set("fbasedataid", Store.add("bos_user", "number", "T1"));
        return Store.save(bill);
    }

    @Test
    void pushDialogSendsPlatformARequisitionsToHlyAndItsMiddleware() {
        try (HlyServer hly = HlyServer.start()) {
            requisition("CC01", "A", 2);
            requisition("CC02", "B", 0);
            // The number and opcode parameters select the target and the requisition operation for
            // the dialog.
            FormView view = Forms.form("yrpg_er_hlysync_push").param("number", "HUILIANYI").param("opcode", "req")
                    .plugin(TripSyncPushHlyFormPlugin.class).open(null);
            view.click("yrpg_btnok");
            assertEquals(Arrays.asList("请添加同步数据。"), view.tips());
            view.setValue("yrpg_reqs", "1,2,3,4,5,6,7,8,9,10,11");
            view.click("yrpg_btnok");
            assertEquals("一次同步数据不允许超过10条。", view.tips().get(1));
            view.setValue("yrpg_reqs", "CC01,CC02");
            view.click("yrpg_btnok");
            assertEquals(Arrays.asList("CC01_2"), Arrays.asList(hly.applications.keySet().toArray()));
            JSONObject sent = hly.applications.get("CC01_2");
            assertEquals("A1", sent.getJSONObject("applicant").getString("employeeID"));
            // custFormValues carries a JSON string, so the traveller list appears escaped inside
            // it.
            assertTrue(sent.getJSONArray("custFormValues").toJSONString().contains("[{\\\"participant\\\":{\\\"employeeID\\\":\\\"T1\\\"}}]"));
            assertTrue(sent.toJSONString().contains("\"com_journey_city\",\"value\":\"CHN031000000\""));
            assertTrue(hly.midApplications.containsKey("CC01_2"));
            List<String> logs = Store.stored("openapi_log_data").stream().map(l -> l.getString("response")).collect(Collectors.toList());
            assertTrue(logs.containsAll(Arrays.asList("申请单推送至汇联易成功！", "推送出差申请单到汇联易中间件成功")), logs.toString());
            view.click("yrpg_btnok");
            assertEquals("申请单推送至汇联易失败,详细原因:单据编号已存在",
                    Store.stored("openapi_log_data").get(Store.stored("openapi_log_data").size() - 1).getString("response"));
        }
    }

    /**
     * Finds the first bos_attachment with that name, failing with AssertionError if there is none,
     * and downloads its url as UTF-8 text.
     */
    private static String attachmentText(String name) {
        DynamicObject att = Store.stored("bos_attachment").stream().filter(a -> name.equals(a.getString("fattachmentname")))
                .findFirst().orElseThrow(AssertionError::new);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileServiceFactory.getAttachmentFileService().download(att.getString("url"), out, null);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    void newPrintReplacesTheBillsPdfAttachmentAndOffersItsDownloadLink() {
        DynamicObject bill = Store.add("er_dailyreimbursebill", "billno", "BX01");
        Store.add("bos_formmeta", "number", "er_dailyreimbursebill", "name", "日常报销单");
        Store.add("bos_attachment", "fbilltype", "er_dailyreimbursebill", "finterid", bill.getString("id"),
                "fattachmentpanel", "attachmentpanel", "fattachmentname", "日常报销单BX01.pdf", "uid", "old");
        BillShowParameter mobile = new BillShowParameter();
        mobile.setFormId("er_dailyreimbursebill_mob");
        Forms form = Forms.bill("er_dailyreimbursebill").with(mobile).plugin(NewPrintForBillFormPlugin.class);
        FormView view = form.open(bill);
        assertEquals("单据未维护打印模版,请先维护", error(() -> view.click("yrpg_newprint")));
        DynamicObject tpl = Store.add("bos_manageprinttpl", "billformid", "er_dailyreimbursebill", "isdefault", true, "enable", "1", "printtplid", "");
        assertEquals("单据未维护默认打印模版,请先维护", error(() -> view.click("yrpg_newprint")));
        tpl.set("printtplid", "TPL1");
        Store.save(tpl);
        view.click("yrpg_newprint");
        assertEquals(1, Store.stored("bos_attachment").size());
        assertEquals("template TPL1 bills [" + bill.getPkValue() + "]\n", attachmentText("日常报销单BX01.pdf"));
        assertEquals("yrpg_showurl", view.shownForms().get(0).getFormId());
        assertTrue(((String) view.shownForms().get(0).getCustomParam("yrpg_downloadurl")).contains("path=//日常报销单BX01.pdf"));
    }
}
