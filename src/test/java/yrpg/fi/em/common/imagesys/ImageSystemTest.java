/*
 * Drives ImageSystem's token, upload, bind, list and delete calls against a local image server.
 * logs() then lists each stored openapi_log_data record as opname:status in stored order, showing
 * which calls were logged and whether they succeeded.
 */
package yrpg.fi.em.common.imagesys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import outside.ImageServer;
import standin.Host;
import standin.Store;
import yrpg.fi.em.common.imagesys.bo.ScanOutsideFile;

class ImageSystemTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    private static String logs() {
        StringBuilder s = new StringBuilder();
        for (DynamicObject log : Store.stored("openapi_log_data")) {
            s.append(log.getString("opname")).append(':').append(log.getString("status")).append(';');
        }
        return s.toString();
    }

    @Test
    void tokenCallsAreLoggedWithoutTheSignOrTheToken() {
        try (ImageServer image = ImageServer.start()) {
            String token = (String) ImageSystem.getToken().get("token");
            assertTrue(image.received("/archivebase/scan/login/token").get(0).body.contains(ImageServer.SIGN));
            DynamicObject log = Store.stored("openapi_log_data").get(0);
            // The log's request must omit the sign and its response must omit the token, even
            // though both travelled over the wire.
            assertFalse(log.getString("request").contains(ImageServer.SIGN) || log.getString("response").contains(token));
        }
        // Runs after the try block has closed the server, so the token call fails and its failure
        // is logged with status false.
        assertTrue(assertThrows(KDBizException.class, ImageSystem::getToken).getMessage().startsWith("获取影像系统token异常,错误原因:"));
        // Exactly two token entries appear: the success inside the block and the failure after it.
        assertEquals("er_annexmiddle/save:true;er_annexmiddle/save:false;", logs());
    }

    private static File file(String text) throws Exception {
        File f = File.createTempFile("invoice", ".pdf");
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    @Test
    void uploadedFilesAreBoundListedAndDeleted() throws Exception {
        try (ImageServer image = ImageServer.start()) {
            String token = (String) ImageSystem.getToken().get("token");
            File f = file("pdf");
            String fileId = ImageSystem.uploadImage(token, f);
            // The local file is deleted once uploaded; the failed upload below must delete its
            // file as well.
            assertFalse(f.exists());
            assertEquals(f.getName(), image.files.get(fileId).getString("fileName"));
            ScanOutsideFile scan = new ScanOutsideFile();
            scan.setFileId(fileId);
            ImageSystem.bandingBill(token, "YESHT001", Collections.singletonList(scan));
            List<String> ids = ImageSystem.getInfo(token, "YESHT001");
            assertEquals(Collections.singletonList(fileId), ids);
            ImageSystem.deleteImage(token, "YESHT001", ids);
            assertEquals(0, ImageSystem.getInfo(token, "YESHT001").size());
            // A bill with nothing ever bound yields null, while a bill that was bound and then
            // emptied yields an empty list.
            assertNull(ImageSystem.getInfo(token, "YESHT002"));
            assertEquals("绑定影像系统异常,错误代码:10103", assertThrows(KDBizException.class,
                    () -> ImageSystem.bandingBill(token, "YESHT001", Collections.singletonList(new ScanOutsideFile()))).getMessage());
            File bad = file("x");
            assertEquals("上传影像系统异常,错误代码:10002",
                    assertThrows(KDBizException.class, () -> ImageSystem.uploadImage("bad", bad)).getMessage());
            assertFalse(bad.exists());
            // Only token and upload calls appear in the log; bind, list and delete write nothing
            // there.
            assertEquals("er_annexmiddle/save:true;uploadImage:true;uploadImage:false;", logs());
        }
    }
}
