// Stand-in of the Kingdee Cosmic platform: attachment fields, as bd_attachment records in the store.
package kd.bos.servicehelper.attachment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.AttachmentDto;
import standin.Store;

/** Record fields: number (the uid), name, size, url (the file's path on the attachment file service), pageid, interid. */
public class AttachmentFieldServiceHelper {

    /** Moves each temporary file (its map's "url") to the file service and records it. */
    public static List<DynamicObject> saveAttachments(String formId, String pageId, List<Map<String, Object>> attachments) {
        List<DynamicObject> saved = new ArrayList<>();
        for (Map<String, Object> att : attachments) {
            String uid = String.valueOf(att.get("uid"));
            String name = String.valueOf(att.get("name"));
            String path = "/" + RequestContext.get().getAccountId() + "/attachments/" + uid + "/" + name;
            FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, path,
                    CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(String.valueOf(att.get("url")))));
            saved.add(Store.add("bd_attachment", "number", uid, "name", name, "size", att.get("size"),
                    "url", path, "pageid", pageId));
        }
        return saved;
    }

    /** Binds the attachments saved for a page to the bill: {"PkId": ..., "PageId": ...}. */
    public static void saveTempAttachments(String param) {
        JSONObject json = JSON.parseObject(param);
        for (DynamicObject att : Store.stored("bd_attachment")) {
            if (json.getString("PageId").equals(att.getString("pageid"))) {
                att.set("interid", json.get("PkId"));
            }
        }
    }

    public static AttachmentDto getAttachmentInfoByAttPk(Object attPk) {
        DynamicObject att = Store.stored("bd_attachment", attPk);
        return att == null ? null : new AttachmentDto(att.getString("url"));
    }
}
