/*
 * Rejects a reimbursement bill submit when its linked yrpg_bfinformations records repeat across
 * the submitted bills, are already marked used, or are dated more than three months back. Ids are
 * gathered from the same bill-type-specific multi-select field that the operation plugin reads.
 * They are then loaded in one query and checked one at a time.
 */
package yrpg.fi.em.plugin.operate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class BfInformationVaildator extends AbstractValidator {
	public String BFINFORMATIONS = "yrpg_bfinformations";

	@Override
	public void validate() {
		String operateKey = this.getOperateKey();
		// 单据提交才去校验

		if (operateKey.equals("submit")) {
			ExtendedDataEntity[] dataEntities = this.getDataEntities();
			// The bill type is read from the first entity only, and it decides the field key for
			// all bills.
			DynamicObject bill0 = dataEntities[0].getDataEntity();
			String billName = bill0.getDataEntityType().getName();

			// 单据集合
			ArrayList<DynamicObject> bills = new ArrayList<>();
			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject bill = dataEntity.getDataEntity();
				bills.add(bill);
			}

			String entieyName = "expenseentryentity";
			String key = "";

			if (billName.equals("er_dailyreimbursebill")) {
				key = "yrpg_bfinfos";
			}
			if (billName.equals("er_publicreimbursebill")) {
				key = "yrpg_bfinfog";
			}
			ArrayList<Long> ids = new ArrayList<>();
			for (DynamicObject bill : bills) {
				DynamicObjectCollection entity = bill.getDynamicObjectCollection(entieyName);
				for (DynamicObject row : entity) {
					DynamicObjectCollection coll = row.getDynamicObjectCollection(key);
					if (coll.size() == 0) {
						continue;
					}
					for (DynamicObject fbasedata : coll) {
						DynamicObject fbasedataid = fbasedata.getDynamicObject("fbasedataid");
						if (fbasedataid != null) {
							long id = fbasedataid.getLong("id");
							ids.add(id);
						}
					}

				}
			}
			if (ids.size() == 0) {
				return;
			}
			// The repeat check runs only when two or more bills are submitted together. For
			// example, ids [5, 7, 5] give a set of size 2 against a list of size 3, so the submit
			// fails.
			if (bills.size() >= 2) {
				HashSet<Long> setIds = new HashSet<>(ids);
				if (setIds.size() != ids.size()) {
					throw new KDBizException("提交失败 ! 单据中存在相同的商务卡流水信息单 ");
				}

			}

			DynamicObject[] load = BusinessDataServiceHelper.load(BFINFORMATIONS, "id,enable,yrpg_trsdte,yrpg_isuse",
					new QFilter[] { new QFilter("id", "in", ids) });

			for (DynamicObject bill : load) {
				Boolean yrpg_isuse = bill.getBoolean("yrpg_isuse");
				Date trsdte = bill.getDate("yrpg_trsdte");
				Date firstThreeDate = getTheFirstThreeMonthsDate();
				// A record fails when yrpg_isuse is true or its transaction date is earlier than
				// the cutoff. A date equal to the cutoff passes.
				if (yrpg_isuse || (trsdte.compareTo(firstThreeDate) < 0)) {
					throw new KDBizException("提交失败 ! 商务卡流水字段里面存在 已使用或者过期 的商务卡流水信息单");
				}

			}

		}

	}

	/**
	 * Takes the current time in the JVM's default zone and moves it back three months, keeping the
	 * time of day. Calendar clamps the day when the target month is shorter, so a cutoff computed
	 * on the 31st lands on that month's last day.
	 */
	public Date getTheFirstThreeMonthsDate() {
		// 获取当前日期时间
		Calendar calendar = Calendar.getInstance();

		// 将日期减少3个月
		calendar.add(Calendar.MONTH, -3);

		// 获取减少3个月后的日期时间
		Date threeMonthsAgo = calendar.getTime();
		return threeMonthsAgo;

	}

}
