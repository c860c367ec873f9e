/*
 * Hides cost centers whose number is exactly four characters long from this list. On each
 * setFilter call it reads the numbers of bos_costcenter records with status C and enable 1, keeps
 * those of other lengths, and appends an "in" filter on number to the list's own filters.
 */
package yrpg.fi.em.plugin.form;

import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * @description : 改变成本中心列表过滤条件,不显示长度为4的编码
 */
public class CostCenterFilterListPlugin extends AbstractListPlugin implements Plugin {
	private static final Log logger = LogFactory.getLog(CostCenterFilterListPlugin.class);

	@Override

	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// 拿到开发者传入的条件
		List<QFilter> qFilters = e.getQFilters();
		HashSet<Object> NumberSet = new HashSet<>();
		QFilter qf = new QFilter("status", "=", "C");
		qf.and("enable", "=", "1");
		DynamicObjectCollection data = QueryServiceHelper.query("bos_costcenter", "number", new QFilter[] { qf });

		for (DynamicObject da : data) {
			String number = da.getString("number");
			// The test counts characters: 1001 is dropped and 100101 is kept.
			if (number.length() != 4) {
				NumberSet.add(number);
			}
		}
		// 再新增一个条件
		qFilters.add(new QFilter("number", "in", NumberSet));
	}


}
