/*
 * Rebuilds a travel request's cost-share entry within the operation transaction for bills flagged
 * as non-history and not multi-cost-center, and registers a validator for the non-history
 * multi-cost-center case. Together the two paths cover every non-history bill: the
 * single-cost-center bills get a generated share row, and the multi-cost-center bills must carry
 * hand-made rows that pass the validator.
 */
package yrpg.fi.em.plugin.operate;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.sdk.plugin.Plugin;

/**
 * 出差申请单操作时，非历史单据且非多成本中心时创建费用分摊
 *
 */
public class TripReqCostShareOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
	
	// 出差分摊(yrpg)分录标识
	private static String COST_SHARE_ENTRY_NAME = "yrpg_shareinfoentry";
	// 是否多成本中心
	private static String IS_MUL_COST_CENTER_NAME = "yrpg_ismultcostcenter";
	
	private static String APPLIER = "applier";
	// 出差人
	private static String TRAVELERS = "travelers";
	// 携程出差明细
	private static String TRIP_ENTRY = "tripentry";
	// 是否多人
	private static String IS_TRAVELERS = "istravelers";
	
	// 分摊分录中的成本中心
	private static String SHARE_COST_CENTER = "yrpg_costcenter";
	// 出差单成本中心
	private static String COST_CENTER = "std_costcenter";
    @Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Operation plugins only see fields requested here; approveamount, std_costcenter and
		// applier feed the rebuilt row, while the two flags decide which bills get it.
		e.getFieldKeys().add("approveamount"); // 最终核定金额
		e.getFieldKeys().add("std_costcenter"); // 单据成本中心
		e.getFieldKeys().add("yrpg_costcenter"); // 分摊成本中心
		e.getFieldKeys().add("tripentry"); // 携程出差明细
		e.getFieldKeys().add("travelers"); // 出差人
		e.getFieldKeys().add("applier"); // 申请人
		e.getFieldKeys().add("yrpg_ismultcostcenter"); // 是否多成本中心
		e.getFieldKeys().add("yrpg_shareinfoentry"); //分摊信息
		e.getFieldKeys().add("yrpg_isnohistory"); //非历史单据
	}


	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		// The validator only acts on non-history multi-cost-center bills, which are exactly the
		// non-history bills this plugin leaves untouched.
		e.addValidator(new TripReqCostShareValidator());
	}
	
	
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// Runs inside the operation's transaction, so the rebuilt entry is saved together with the
		// bill; bills failing either flag keep their share rows unchanged.
		for (final DynamicObject tripReqBill : e.getDataEntities()) {
			// 非历史单据且不是多成本中心时，生成分摊明细
			if (tripReqBill.getBoolean("yrpg_isnohistory") && !tripReqBill.getBoolean(IS_MUL_COST_CENTER_NAME)) {
				addShareEntryRow(tripReqBill);
			}
		}
	}
	
	/**
	 * 出差申请单，不是多成本中心，且是非历史单据时，重建分摊分录
	 * @param tripReqBill
	 */
	private void addShareEntryRow(DynamicObject tripReqBill) {
		// 申请人
		DynamicObject traveler = tripReqBill.getDynamicObject(APPLIER);
		// 成本中心
		DynamicObject costCenter = tripReqBill.getDynamicObject(COST_CENTER);
		// 申请部门
		DynamicObject costDept = tripReqBill.getDynamicObject("costdept");
		// 金额
		BigDecimal amount = tripReqBill.getBigDecimal("approveamount") == null ? BigDecimal.ZERO : tripReqBill.getBigDecimal("approveamount");
		// 分摊分录
		DynamicObjectCollection costShares = tripReqBill.getDynamicObjectCollection(COST_SHARE_ENTRY_NAME);
		// Clearing first discards any existing or hand-entered share rows, so exactly one row
		// remains afterwards.
		costShares.clear();
		DynamicObject costShare = new DynamicObject(costShares.getDynamicObjectType());
		costShare.set("yrpg_tripuser", traveler);
		costShare.set("yrpg_costcenter", costCenter);
		costShare.set("yrpg_dept", costDept);
		// The whole approved amount goes to this single row, e.g. 1,200 approved gives one row of
		// 1,200; a null approveamount becomes zero.
		costShare.set("yrpg_amount", amount);//默认给满
		
		costShares.add(costShare);
	}
}
