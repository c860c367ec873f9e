// Stand-in of the Kingdee Cosmic platform: attachment panels, as bos_attachment records in the store.
package kd.bos.servicehelper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import standin.Query;
import standin.Store;

/** Record fields: fbilltype, finterid, fattachmentpanel, fattachmentname, uid, fattachmentsize, url (the file's path on the attachment file service), fdescription. */
public class AttachmentServiceHelper {

    /** The attachments of a bill's panel: uid, name, size, url, entityNum, billPkId, attKey, description. */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attKey) {
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject att : find(formId, pkId, new QFilter("fattachmentpanel", "=", attKey))) {
            Map<String, Object> map = new HashMap<>();
            map.put("uid", att.getString("uid"));
            map.put("name", att.getString("fattachmentname"));
            map.put("size", att.getLong("fattachmentsize"));
            map.put("url", att.getString("url"));
            map.put("entityNum", formId);
            map.put("billPkId", String.valueOf(pkId));
            map.put("attKey", attKey);
            map.put("description", att.getString("fdescription"));
            attachments.add(map);
        }
        return attachments;
    }

    public static void remove(String formId, Object pkId, Object uid) {
        for (DynamicObject att : find(formId, pkId, new QFilter("uid", "=", uid))) {
            Store.delete("bos_attachment", att.getPkValue());
        }
    }

    public static long getFileSizeByPath(String path) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FileServiceFactory.getAttachmentFileService().download(path, out, null);
        return out.size();
    }

    public static Map<String, Object> genBindingParam(String formId, String pkId, List<AttDto> attachments) {
        Map<String, Object> param = new HashMap<>();
        param.put("formId", formId);
        param.put("pkId", pkId);
        param.put("attachments", attachments);
        return param;
    }

    /** Binds the files of the param to the bill's panels. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> bindingAttachment(Map<String, Object> param) {
        for (AttDto dto : (List<AttDto>) param.get("attachments")) {
            String path = dto.getPath();
            Store.add("bos_attachment", "fbilltype", param.get("formId"), "finterid", param.get("pkId"),
                    "fattachmentpanel", dto.getAttKey(), "fattachmentname", path.substring(path.lastIndexOf('/') + 1),
                    "uid", "rc-upload-" + Store.nextId(), "fattachmentsize", dto.getSize(), "url", path,
                    "fdescription", dto.getDescription());
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", true);
        return result;
    }

    private static List<DynamicObject> find(String formId, Object pkId, QFilter filter) {
        return Query.find("bos_attachment", new QFilter[]{new QFilter("fbilltype", "=", formId),
                new QFilter("finterid", "=", String.valueOf(pkId)), filter}, null);
    }
}
