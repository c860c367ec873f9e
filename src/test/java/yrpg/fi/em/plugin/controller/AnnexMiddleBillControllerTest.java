/*
 * Tests the attachment save endpoint of AnnexMiddleBillController. Each test posts JSON through
 * OpenApi.post, then reads back the stored yrpg_er_annexmiddlebill rows, the bd_attachment count
 * and what the ImageServer recorded. Before each test, Host.reset runs and a local HTTP server
 * starts on a free port. That server answers a request path with the file at that absolute path on
 * this machine, so attachments sent as URLs can really be fetched. A MeetingBest source system and
 * the application bill SQ001 are seeded. save, annexes and images turn requests and results into
 * strings that the tests compare exactly.
 */
package yrpg.fi.em.plugin.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.result.CustomApiResult;
import outside.ImageServer;
import standin.Converts;
import standin.Host;
import standin.OpenApi;
import standin.Store;

class AnnexMiddleBillControllerTest {

    /**
     * The seeded application bill SQ001, with source number M001; the first test checks the
     * imageno written back to it.
     */
    private DynamicObject meeting;
    /** The sender's file server: answers a path with the file of that path on this machine. */
    private static HttpServer files;

    @BeforeEach
    void reset() throws IOException {
        // Runs before any seeding, so each test builds on the state Host.reset leaves.
        Host.reset();
        // Port 0 lets the system pick a free port; fileUrl reads it back through getAddress(), so
        // it is only known once the server exists.
        files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/", exchange -> {
            // The URI path is used as a local file path, so "/tmp/x.pdf" serves /tmp/x.pdf.
            java.nio.file.Path path = Paths.get(exchange.getRequestURI().getPath());
            byte[] body = Files.exists(path) ? Files.readAllBytes(path) : new byte[0];
            // A missing or empty file gets 404 with length -1, which tells HttpServer to send no
            // body; the zero-byte write that follows then adds nothing.
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        files.start();
        // Its number must match the yrpg_sourcesys_number sent in every body save posts.
        Store.add("yrpg_sourcesys", "number", "MeetingBest");
        // The er_applyprojectbill the tests address as type er_applyprojectbill with source billno
        // M001; its billno SQ001 gives the image bill key YESSQ001.
        meeting = Store.add("er_applyprojectbill", "billno", "SQ001", "billstatus", "B", "yrpg_sourcesys",
                Store.stored("yrpg_sourcesys").get(0), "detailtype", "biztype_applybill", "yrpg_sourcesys_billno", "M001");
    }

    @AfterEach
    void stop() {
        files.stop(0);
    }

    /**
     * A name starting with "/" becomes a url entry with file name 合同 and fileData from fileUrl.
     * Any other name becomes a base64 entry of the bytes "%PDF " + name with the name as file
     * name. The annexId is always the name itself. Commas go only between entries, so save(t, b)
     * with no names posts an empty list.
     */
    private static CustomApiResult<?> save(String type, String billno, String... names) {
        StringBuilder entries = new StringBuilder();
        for (String name : names) {
            boolean url = name.startsWith("/");
            entries.append(entries.length() == 0 ? "" : ",").append("{\"annexId\":\"").append(name).append("\",\"annex\":{\"fileName\":\"")
                    .append(url ? "合同" : name).append("\",\"fileType\":\".pdf\",\"fileTransferFormat\":\"").append(url ? "url" : "base64")
                    .append("\",\"fileData\":\"").append(url ? fileUrl(name) : Base64.getEncoder().encodeToString(("%PDF " + name).getBytes()))
                    .append("\"}}");
        }
        return OpenApi.post(new AnnexMiddleBillController(), "/er_annexmiddle/save", "{\"yrpg_sourcesys_number\":\"MeetingBest\","
                + "\"yrpg_source_type\":\"" + type + "\",\"yrpg_source_billno\":\"" + billno + "\",\"annexEntryEntities\":[" + entries + "]}");
    }

    private static String fileUrl(String name) {
        return name.startsWith("//") ? "file:" + name.substring(1) : "http://127.0.0.1:" + files.getAddress().getPort() + name;
    }

    /**
     * Each entry row of every stored attachment bill is written as source billno:annex
     * id:attachment name:whether the attachment number equals the row's annex number. The
     * bd_attachment count is appended, so "M001:议程:议程.pdf:true;2" means one row and two stored
     * attachments.
     */
    private static String annexes() {
        StringBuilder s = new StringBuilder();
        for (DynamicObject bill : Store.stored("yrpg_er_annexmiddlebill")) {
            for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
                // Only the first attachment of a row is read; a row with none would throw here.
                DynamicObject att = row.getDynamicObjectCollection("yrpg_annex_x").get(0).getDynamicObject("fbasedataId");
                s.append(bill.getString("yrpg_source_billno")).append(':').append(row.getString("yrpg_annex_id")).append(':')
                        .append(att.getString("name")).append(':').append(att.getString("number").equals(row.getString("yrpg_annex_number")))
                        .append(';');
            }
        }
        return s.toString() + Store.stored("bd_attachment").size();
    }

    /**
     * File names starting with "temp" plus digits are collapsed to "temp", so generated names
     * compare stably; a bill number the server never saw throws a NullPointerException at the
     * loop.
     */
    private static String images(ImageServer image, String billno) {
        StringBuilder s = new StringBuilder();
        for (JSONObject file : image.bills.get(billno)) {
            s.append(image.files.get(file.getString("fileId")).getString("fileName").replaceAll("^temp\\d+", "temp"))
                    .append(':').append(file.getString("fcategoryName")).append(':').append(file.getString("coverFlag")).append(';');
        }
        return s.toString();
    }

    @Test
    void savesTheAttachmentsInPlaceOfTheOldOnesAndOnTheMeetingBillsImages() {
        try (ImageServer image = ImageServer.start()) {
            assertEquals("操作成功！", save("er_applyprojectbill", "M001", "旧").getData());
            // Registers scans F1 and F2, with fscanType 1 and 2, on image bill YESSQ001 before the
            // second send.
            for (int type = 1; type <= 2; type++) {
                image.files.put("F" + type, JSONObject.parseObject("{\"fileName\":\"scan" + type + ".pdf\"}"));
                image.bills.computeIfAbsent("YESSQ001", k -> new java.util.ArrayList<>())
                        .add(JSONObject.parseObject("{\"fileId\":\"F" + type + "\",\"fscanType\":" + type + "}"));
            }
            assertEquals("操作成功！", save("er_applyprojectbill", "M001", "议程", "签到表").getData());
            // The second send replaced the old 旧 attachment: only its two rows remain, with two
            // attachments stored in total.
            assertEquals("M001:议程:议程.pdf:true;M001:签到表:签到表.pdf:true;2", annexes());
            // The type-1 scan is kept and the type-2 scan is gone, and each new attachment appears
            // as a temp file with category 会议系统附件 and cover flag 2.
            assertEquals("scan1.pdf:null:null;temp.pdf:会议系统附件:2;temp.pdf:会议系统附件:2;", images(image, "YESSQ001"));
            assertEquals("YESSQ001", Store.load("er_applyprojectbill", meeting.getPkValue()).getString("imageno"));
        }
    }

    @Test
    void aChangeBillsAttachmentsGoToItAndToItsApplication() {
        try (ImageServer image = ImageServer.start()) {
            DynamicObject change = Store.add("er_applyprojectbill", "billno", "BG001", "billstatus", "A", "yrpg_sourcesys",
                    Store.stored("yrpg_sourcesys").get(0), "detailtype", "biztype_changebill", "yrpg_sourcesys_bgbillno", "C001");
            // Before the link exists the change bill has no upstream bill, so the save is refused.
            assertEquals("暂未查询到该变更单的上游单据，请联系管理员操作！", save("er_changeprojectbill", "C001", "议程").getMessage());
            // Makes the meeting bill the source of the change bill, which the next save needs.
            Converts.link("er_applyprojectbill", meeting.getPkValue(), "er_applyprojectbill", change.getPkValue(), null, null);
            assertEquals("操作成功！", save("er_changeprojectbill", "C001", "议程").getData());
            // One send puts the attachment on both the change bill's image bill and its
            // application's.
            assertEquals(1, image.bills.get("YESBG001").size());
            assertEquals(1, image.bills.get("YESSQ001").size());
            assertEquals("C001:议程:议程.pdf:true;2", annexes());
        }
    }

    @Test
    void aMissingSourceBillFailsAndLeavesNoAttachmentBill() throws Exception {
        try (ImageServer image = ImageServer.start()) {
            // No bill has source number HT404, so the save fails with code 9999 and creates no
            // attachment bill.
            CustomApiResult<?> result = save("er_contractbill", "HT404", "合同");
            assertEquals("9999:暂未生成来源单据", result.getErrorCode() + ":" + result.getMessage());
            assertEquals(0, Store.stored("yrpg_er_annexmiddlebill").size());
            java.io.File pdf = java.io.File.createTempFile("contract", ".pdf");
            java.nio.file.Files.write(pdf.toPath(), "%PDF 合同".getBytes("UTF-8"));
            // On Unix-like systems a temp path starts with "/", so it is sent as a URL and fetched
            // from the local server.
            assertEquals("操作成功！", save("er_prepaybill", "HT404", pdf.getPath()).getData());
            // A prepayment save stores the attachment but sends nothing to the image server.
            assertEquals(0, image.files.size());
            assertEquals("HT404:" + pdf.getPath() + ":合同.pdf:true;2", annexes());
            // The missing file gets a 404, and the message starts with the failing URL.
            assertEquals(true, save("er_prepaybill", "HT405", "/nowhere.pdf").getMessage().startsWith("根据文件URL-->" + fileUrl("/nowhere.pdf") + "上传文件失败"));
            // A leading "/" before the path gives a "//" name, so fileUrl makes a file: URL, which
            // is refused because only http and https are accepted.
            assertEquals("根据文件URL-->file:" + pdf.getPath() + "上传文件失败，仅支持http/https地址！", save("er_prepaybill", "HT406", "/" + pdf.getPath()).getMessage());
        }
    }

    @Test
    void aFailedResendKeepsTheAttachmentsOfTheFirstSend() {
        try (ImageServer image = ImageServer.start()) {
            assertEquals("操作成功！", save("er_applyprojectbill", "M001", "旧").getData());
            // This resend fails on the 404, so the check below shows the first send's attachment
            // still in place.
            save("er_applyprojectbill", "M001", "/nowhere.pdf");
            assertEquals("M001:旧:旧.pdf:true;1", annexes());
        }
    }
}
