/*
 * Tests a submit plugin on er_publicreimbursebill. It runs when the contract linked to the bill
 * comes from MeetingBest and the bill's yrpg_isattachmenttoim flag is "0". It then sends the files
 * listed on the matching yrpg_er_annexmiddlebill to the ImageServer and binds them to an image
 * bill. setUp resets Host, starts a fresh ImageServer and registers the plugin, and close stops
 * the server after each test. The reimbursement helper builds the whole chain, runs submit and
 * reloads the bill, so assertions see what the plugin saved.
 */
package yrpg.fi.em.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import outside.ImageServer;
import standin.Converts;
import standin.Host;
import standin.Operations;
import standin.Store;

class HTTZMeetingAttachmentOpPluginTest {

    /**
     * A new server per test; its files, bills and requests record everything the plugin sent.
     */
    private ImageServer image;

    @BeforeEach
    void setUp() {
        Host.reset();
        image = ImageServer.start();
        Operations.register("er_publicreimbursebill", "submit", HTTZMeetingAttachmentOpPlugin.class);
    }

    @AfterEach
    void close() {
        image.close();
    }

    /**
     * The content is uploaded to the attachment file service at /att/<name> before the
     * bd_attachment row is stored. The row's url therefore names a file that can be read back.
     */
    private static DynamicObject attachment(String name) {
        String path = "/att/" + name;
        FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, path,
                new ByteArrayInputStream(("content of " + name).getBytes(StandardCharsets.UTF_8))));
        return Store.add("bd_attachment", "name", name, "url", path);
    }

    /**
     * The contract's yrpg_sourcesys_billno and the middle bill's yrpg_source_billno are both "WT-"
     * plus billno, for example "WT-BX01" for BX01, so the two share one source number.
     */
    private static DynamicObject reimbursement(String billno, String sourceSystem, String synced, String... files) {
        DynamicObject contract = Store.add("er_contractbill", "yrpg_sourcesys_billno", "WT-" + billno,
                "yrpg_sourcesys", Store.add("yrpg_sourcesys", "number", sourceSystem));
        DynamicObject middle = Store.newObject("yrpg_er_annexmiddlebill");
        middle.set("yrpg_source_billno", "WT-" + billno);
        middle.set("yrpg_source_type", "er_contractbill");
        for (String file : files) {
            middle.getDynamicObjectCollection("entryentity").addNew().getDynamicObjectCollection("yrpg_annex_x")
                    .addNew().set("fbasedataid", attachment(file));
        }
        Store.save(middle);
        // synced is stored as the string flag the plugin reads; "0" means not yet sent.
        DynamicObject bill = Store.add("er_publicreimbursebill", "billno", billno, "yrpg_isattachmenttoim", synced);
        // The link is made before submit runs, so it already exists during the operation.
        Converts.link("er_contractbill", contract.getPkValue(), "er_publicreimbursebill", bill.getPkValue(), null, null);
        OperationServiceHelper.executeOperate("submit", "er_publicreimbursebill", new Object[]{bill.getPkValue()},
                OperateOption.create());
        // Reloads from the Store so the result carries values written during submit, such as
        // imageno.
        return Store.load("er_publicreimbursebill", bill.getPkValue());
    }

    @Test
    void meetingAttachmentsAreBoundToTheBillInTheImageSystemWithOneCachedToken() {
        DynamicObject first = reimbursement("BX01", "MeetingBest", "0", "会议照片.jpg", "签到表.pdf");
        // For BX01 the flag turns to "1" and imageno becomes "YES" followed by the billno.
        assertEquals("1|YESBX01", first.getString("yrpg_isattachmenttoim") + "|" + first.getString("imageno"));
        assertEquals("[会议照片.jpg, 签到表.pdf]", image.files.values().stream().map(f -> f.getString("fileName"))
                .collect(Collectors.toList()).toString());
        // The file ids bound to image bill YESBX01, in order, must equal the ids of all uploaded
        // files, so both attachments went to this one bill.
        assertEquals(image.files.keySet().toString(), image.bills.get("YESBX01").stream()
                .map(f -> f.getString("fileId")).collect(Collectors.toList()).toString());
        reimbursement("BX02", "MeetingBest", "0", "合同.pdf");
        assertEquals(2, image.bills.size());
        // Across both submits the token endpoint is called once, so the second bill reuses the
        // cached token.
        assertEquals(1, image.received("/archivebase/scan/login/token").size());
        // No logged request may contain ImageServer.SIGN.
        assertTrue(Store.stored("openapi_log_data").stream().noneMatch(l -> l.getString("request").contains(ImageServer.SIGN)));
    }

    @Test
    void billsSyncedOrNotFromTheMeetingSystemAreLeftAlone() {
        // A bill already flagged "1" gets no imageno, and an OA-sourced bill keeps "0". Neither
        // sends any request to the server.
        assertEquals(null, reimbursement("BX03", "MeetingBest", "1", "a.pdf").get("imageno"));
        assertEquals("0", reimbursement("BX04", "OA", "0", "b.pdf").getString("yrpg_isattachmenttoim"));
        assertTrue(image.requests.isEmpty());
    }
}
