/*
 * Before the toolbar item deleteloancheck1 runs, checks whether any expense entry row carries a
 * contract number or a project number. If one does, the bill is treated as generated from related
 * documents, and selecting every row for deletion is refused.
 */
package yrpg.fi.em.plugin.form;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.sdk.plugin.Plugin;

public class DeleteEntryCheckBillPlugin extends AbstractBillPlugIn implements Plugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Item clicks on the toolbar with key advcontoolbarap3 reach beforeItemClick below.
        this.addItemClickListeners(new String[]{"advcontoolbarap3"});
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        if ("deleteloancheck1".equals(itemKey)){
            boolean hasRelated = false;
            DynamicObjectCollection entryEntity = getModel().getEntryEntity("expenseentryentity");

            for (DynamicObject row : entryEntity){
                // One row with either value filled is enough to mark the bill as related. An empty
                // string counts as not filled.
                if (!(row.getString("yrpg_entrycontractnum").isEmpty()) || !(row.getString("entryprojectno").isEmpty())){
                    hasRelated = true;
                    break;
                }
            }

            // Bills generated from related documents must keep at least one entry row
            if (hasRelated){
                EntryGrid entryGrid = (EntryGrid) this.getControl("expenseentryentity");
                int[] selectRowsIndex = entryGrid.getSelectRows();
                // The check compares counts only. For example, with 3 rows, selecting all 3
                // throws, while selecting 2 lets the delete go ahead.
                if (selectRowsIndex.length == entryEntity.size()) {
                    throw new KDBizException("关联生成的单据不允许删除最后一条分录！");
                }
            }

        }
    }
}
