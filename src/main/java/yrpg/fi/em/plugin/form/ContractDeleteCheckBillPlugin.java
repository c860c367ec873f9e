/*
 * Blocks removing every expense row through the deleteloancheck1 toolbar item when the bill
 * carries a nonzero yrpg_lxcanamount.
 */
package yrpg.fi.em.plugin.form;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.sdk.plugin.Plugin;

/**
 * 报销单 表单插件
 */
public class ContractDeleteCheckBillPlugin extends AbstractBillPlugIn implements Plugin {
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The item click handler below watches items on this toolbar.
		addItemClickListeners("advcontoolbarap3");

	}
	
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();
		if("deleteloancheck1".equals(itemKey)) {
			boolean index = false;
			DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("expenseentryentity");
			BigDecimal amount = (BigDecimal)this.getModel().getValue("yrpg_lxcanamount");
			if(amount.compareTo(BigDecimal.ZERO) != 0) {
				index=true;
			}
			if (index) {
				EntryGrid entryGrid = getControl("expenseentryentity");
				int[] selectRows = entryGrid.getSelectRows();
				// Selecting all rows would leave the grid empty, so the click is stopped with a
				// business error; selecting fewer rows lets it pass.
				if(selectRows.length==entryEntity.size()) {
					throw new KDBizException("关联生成的单据不允许删除最后一条分录！");
				}
			}	

			
		}
	}
}
