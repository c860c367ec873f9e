/*
 * Sets the yrpg_bgdate of the er_checkingpaybill bills selected in the list to the current time
 * and saves them. The list counterpart of the submit-time stamp in the bill form, triggered by the
 * baritemap toolbar item.
 */
package yrpg.fi.em.plugin.form;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class PaymentConvertInsertListPlugin extends AbstractListPlugin {
    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        super.beforeItemClick(e);
        String itemKey = e.getItemKey();
        if ("baritemap".equals(itemKey)) {
            ListSelectedRowCollection selectedRows = ((ListView) this.getView()).getSelectedRows();

            //选中单据ID
            Object[] keyValues = selectedRows.getPrimaryKeyValues();
            List<Object> ids = Arrays.asList(keyValues);
            // Loads only id and yrpg_bgdate, so just that field is written back; each bill gets
            // its own new Date.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("er_checkingpaybill", "id,yrpg_bgdate", new QFilter[]{new QFilter("id", QCP.in, ids)});
            if (dynamicObjects.length > 0) {
                for (DynamicObject dynamicObject : dynamicObjects) {
                    Date nowDate = new Date();
                    dynamicObject.set("yrpg_bgdate", nowDate);
                }
            }
            // Called even when the array is empty, because the length check above only guards the
            // loop.
            SaveServiceHelper.update(dynamicObjects);
        }

    }
}
