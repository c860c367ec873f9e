/*
 * Conversion hook that fills in the postponed repayment date on each target bill of a conversion.
 * After field mapping, it reads each bill's original due date and looks up the newest audited
 * delay-parameter config whose entry targets er_dailyloanbill. It then sets yrpg_repaydateaft to
 * the due date plus that config's maximum delay days. A target bill stays unchanged when no config
 * matches.
 */
package yrpg.fi.em.plugin.workflow;

import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

public class DailyloanBillToDailyloanDelayConvertPlugin extends AbstractConvertPlugIn implements Plugin {

	@Override
	public void afterFieldMapping(AfterFieldMappingEventArgs e) {
		super.afterFieldMapping(e);
		String targetEntityNumber = this.getTgtMainType().getName();
		// Only data entities of the converter's target main type are handled, so the loop follows
		// whatever entity the conversion rule produces.
		ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
		for (ExtendedDataEntity billDataEntity : billDataEntitys) {
			DynamicObject targetBill = billDataEntity.getDataEntity();
			// 获取应还款日期(yrpg_repaydatebef)，做延期还款日期(yrpg_repaydateaft)的计算基础
			Date repaydatebef = targetBill.getDate("yrpg_repaydatebef");
			// 创建延期参数配置单的 单据状态(billstatus)为 C(已审核) 的过滤条件
			QFilter dedayFilter = new QFilter("billstatus", "=", "C");
			// 创建延期参数配置单的 对接单据(entryentity.yrpg_adapterbill)为 出差借款单
			// 	entryentity --> 延期参数配置单分录
			// 	yrpg_adapterbill --> 对接单据字段
			QFilter adapterFilter = new QFilter("entryentity.yrpg_adapterbill", "=", "er_dailyloanbill");
			QFilter[] delayparamconfigfilters = { dedayFilter, adapterFilter };
			// 延期参数配置單 数据库名 
			String delayparamconfigDBName = "yrpg_delayparamconfig";
			// 查询字段
			String selectfield = "auditdate,entryentity.yrpg_maxdelaydays";
			// Ordering by auditdate descending makes get(0) the most recently audited config. The
			// same query runs again for every target bill.
			DynamicObjectCollection delayparamconfigs = QueryServiceHelper.query(delayparamconfigDBName, selectfield, delayparamconfigfilters, "auditdate desc");
			if (delayparamconfigs.size() == 0) {
				// 如果没有该条件的配置单，就不用赋值了。
				continue;
			}
			DynamicObject delayparamconfig = delayparamconfigs.get(0);
			int maxdelaydays = delayparamconfig.getInt("entryentity.yrpg_maxdelaydays");
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(repaydatebef);
			// Example: day 20 of a 31-day month plus 15 delay days lands on day 4 of the next
			// month, because Calendar rolls over month ends.
			calendar.add(Calendar.DAY_OF_MONTH, maxdelaydays);
			Date repaydateaft = calendar.getTime();
			targetBill.set("yrpg_repaydateaft", repaydateaft);
		}
	}

}
