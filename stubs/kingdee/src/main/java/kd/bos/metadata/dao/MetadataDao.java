// Stand-in of the Kingdee Cosmic platform: form metadata from the bos_formmeta records in the store ("number", "name").
package kd.bos.metadata.dao;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import standin.Query;
import standin.Store;

public class MetadataDao {

    /** The id of the form with the number; null if there is none. */
    public static String getIdByNumber(String number, MetaCategory category) {
        DynamicObject form = form(number);
        return form == null ? null : form.getString("id");
    }

    public static FormMetadata readRuntimeMeta(String id, MetaCategory category) {
        DynamicObject form = id == null ? null : Store.stored("bos_formmeta", id);
        return form == null ? null : new FormMetadata(form.getLocaleString("name"));
    }

    /** Whether a form with the number exists. */
    public static boolean checkNumber(String number) {
        return form(number) != null;
    }

    private static DynamicObject form(String number) {
        java.util.List<DynamicObject> found = Query.find("bos_formmeta", new QFilter[]{new QFilter("number", "=", number)}, null);
        return found.isEmpty() ? null : found.get(0);
    }
}
