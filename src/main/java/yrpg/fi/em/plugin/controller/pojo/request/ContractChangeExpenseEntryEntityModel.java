/*
 * Holds one payment-plan change row for a contract change request: the changed amount, plus a bill
 * type and detail number that together point at a meeting application detail row.
 * ChangeContractBillModel carries a list of these rows.
 */
package yrpg.fi.em.plugin.controller.pojo.request;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.model.CustomApiBaseModel;

public class ContractChangeExpenseEntryEntityModel extends CustomApiBaseModel implements Serializable{

	private static final long serialVersionUID = 2L;
	/**
	 * 变更金额
	 */
	@ApiParam(value = "变更金额", required = true)
	private String  expenseamount;
	/**
	 * 会议申请明细行单据类型
	 */
	@ApiParam(value = "会议申请明细行单据类型", required = true)
	private String  yrpg_mbbilltype1;
	/**
	 * 会议申请明细行编码
	 */
	@ApiParam(value = "会议申请明细行编码", required = true)
	private String  yrpg_mbdetailno1;
	
	
	
	/**
	 * The amount is kept as a String and is never parsed here, so a value such as "1,000.00" is
	 * stored verbatim and is not checked to be numeric.
	 */
	public String getExpenseamount() {
		return expenseamount;
	}
	public void setExpenseamount(String expenseamount) {
		this.expenseamount = expenseamount;
	}
	public String getYrpg_mbbilltype1() {
		return yrpg_mbbilltype1;
	}
	public void setYrpg_mbbilltype1(String yrpg_mbbilltype1) {
		this.yrpg_mbbilltype1 = yrpg_mbbilltype1;
	}
	public String getYrpg_mbdetailno1() {
		return yrpg_mbdetailno1;
	}
	public void setYrpg_mbdetailno1(String yrpg_mbdetailno1) {
		this.yrpg_mbdetailno1 = yrpg_mbdetailno1;
	}
	
	
	
}
