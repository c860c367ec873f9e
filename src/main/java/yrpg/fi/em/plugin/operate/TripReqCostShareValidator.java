/*
 * Stops the operation for non-history, multi-cost-center travel requests whose share rows do not
 * line up with the bill. Every share row's user must be one of the travelers listed on the trip
 * rows, and the share amounts must add up to the approved amount. Each failed check adds its own
 * error against that bill, so one bill can report both.
 */
package yrpg.fi.em.plugin.operate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 提交时校验单据，如果分摊明细行要挂出差人，金额合计等于单据核准金额
 *
 */
class TripReqCostShareValidator extends AbstractValidator {
	//出差明细分录
	private static String TRI_PENTRY = "tripentry";
	// 多个出差人
    private static String MULTI_TRAVELERS = "travelers";
	//是否多成本中心
	private static String IS_MUL_COST_CENTER_NAME = "yrpg_ismultcostcenter";

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		
		for (int i = 0; i < dataEntities.length; i++) {
			DynamicObject tripReqBill = dataEntities[i].getDataEntity();
			// 非历史单据，且是多成本中心
			if (tripReqBill.getBoolean("yrpg_isnohistory")) {
				if (tripReqBill.getBoolean(IS_MUL_COST_CENTER_NAME)) {
					// 金额
					BigDecimal approveAmount = tripReqBill.getBigDecimal("approveamount");
					// 分摊金额合计
					BigDecimal sumAmount = BigDecimal.ZERO;
					// 获取出差分录
					DynamicObjectCollection tripEntries = tripReqBill.getDynamicObjectCollection(TRI_PENTRY);
					// 出差行分录里面的人员
					List<Long> multiTravelersId = new ArrayList<>();
					//成本中心分摊里面的所有人员
					List<Long> shareUser = new ArrayList<>();
					// 获取出差人
					for (DynamicObject tripEntry : tripEntries) {
						// Travelers are gathered from every trip row through the multi-select's
						// fbasedataid.id, so a person on several rows appears several times; the
						// set built below only needs membership.
						multiTravelersId.addAll(tripEntry.getDynamicObjectCollection(MULTI_TRAVELERS).stream().map(dr -> dr.getLong("fbasedataid.id")).collect(Collectors.toList()));
					}
					
					for (DynamicObject entry : tripReqBill.getDynamicObjectCollection("yrpg_shareinfoentry")) {
						BigDecimal amount = entry.getBigDecimal("yrpg_amount") == null ? BigDecimal.ZERO : entry.getBigDecimal("yrpg_amount");
						sumAmount = sumAmount.add(amount);
						// 分摊人员
						long id = entry.getDynamicObject("yrpg_tripuser")==null?0L:entry.getDynamicObject("yrpg_tripuser").getLong("id");						
						// A row with no user records 0 instead of throwing, and that 0 then has to
						// pass the traveler check like any other id.
						shareUser.add(id);
					}
					// 分摊人员和出差人员要一致
					if(!new HashSet<>(multiTravelersId).containsAll(shareUser)) {
						// containsAll only tests share users against travelers, so a traveler who
						// has no share row still passes.
						this.addErrorMessage(dataEntities[i], "出差人和分摊明细人员不一致!");
					}
					//核准金额不等于分摊金额
					if (approveAmount.compareTo(sumAmount) != 0) {
						// compareTo ignores scale, so 100.00 approved against rows of 60 and 40
						// passes, while rows of 60 and 30 add this error; null share amounts count
						// as zero.
						this.addErrorMessage(dataEntities[i], String.format("核定金额(%s)，不等于分摊金额(%s)！", approveAmount.doubleValue(), sumAmount.doubleValue()));
					}
				}
			}
		}
	}
}
