/*
 * Narrows a list opened from a reimbursement bill, or from its mobile payee-entry pages, to rows
 * that are enabled and audited.
 */
package yrpg.fi.em.plugin.form;

import java.util.List;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.sdk.plugin.Plugin;

public class PayeerFilterBillListPlugin extends AbstractListPlugin implements Plugin {
	
	private static final Log logger = LogFactory.getLog(PayeerFilterBillListPlugin.class);
	
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		String name = this.getView().getParentView().getEntityId();
		logger.info("@@@测试");
		// 报销单及其移动端收款分录页面，只显示可用且已审核的数据
		if(name.equals("er_dailyreimbursebill") || name.equals("er_publicreimbursebill") || name.equals("er_pubreimrecentry_mb") || name.equals("er_dailyreimrecentry_mb")) {
			List<QFilter> qFilters = e.getQFilters();
			logger.info("@@@qFilters"+ qFilters);
			// Clearing removes every filter already present, including any added by
			// super.setFilter, so afterwards only enable = "1" and status = "C" apply.
			qFilters.clear();
			qFilters.add(new QFilter("enable", "=", "1"));
			qFilters.add(new QFilter("status", "=", "C"));
			logger.info("@@@qFilters"+ qFilters);
		}
	}
}
