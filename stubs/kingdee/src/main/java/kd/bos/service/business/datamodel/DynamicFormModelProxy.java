// Stand-in of the Kingdee Cosmic platform: a server-side model of a form, used to create a new bill of it.
package kd.bos.service.business.datamodel;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class DynamicFormModelProxy {

    private final String formId;
    private DynamicObject dataEntity;

    public DynamicFormModelProxy(String formId, String pageId, Map<String, Object> params) {
        this.formId = formId;
    }

    public Object createNewData() {
        dataEntity = Store.newObject(formId);
        return dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
