// Stand-in of the Kingdee Cosmic platform: the row a formula or validator works on.
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class RowDataModel {

    private DynamicObject rowContext;

    /**
     * This stub drops both arguments, unlike the platform's row model, which is built from them.
     */
    public RowDataModel(String entityKey, MainEntityType entityType) {
    }

    public void setRowContext(DynamicObject rowContext) {
        this.rowContext = rowContext;
    }
}
