/*
 * Carries a contract change request from a source system: identifiers of the source system, the
 * contract bill and the change bill, a description, the creator's employee number, optional start,
 * end and signing dates, a list of stakeholder employee numbers, and two optional detail lists of
 * ContractChangeProjectEntryEntityModel and ContractChangeExpenseEntryEntityModel rows. The
 * @ApiModel mark and the ApiParam labels describe the API shape. The class itself only stores
 * values, and its getters return the stored references.
 */
package yrpg.fi.em.plugin.controller.pojo.request;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.validation.ApiAdd;
import kd.bos.openapi.common.custom.annotation.validation.ApiUpdate;
import kd.bos.openapi.common.custom.model.CustomApiBaseModel;

/**
 * 合同变更单
 */
@ApiModel
public class ChangeContractBillModel extends CustomApiBaseModel implements Serializable {

	/**
	 * serialVersionUID is pinned to 1L; change it only if serialized forms written earlier should
	 * be rejected.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * 来源系统.编码
	 */
	@NotBlank
	@ApiParam(value = "来源系统.编码", required = true)
	private String yrpg_sourcesys_number;
	/**
	 * 来源系统单据
	 */
	@NotBlank
	@ApiParam(value = "来源系统单据", required = true)
	private String yrpg_sourcesys_billno;
	/**
	 * 来源系统变更单单据号
	 */
	@NotBlank
	@ApiParam(value = "来源系统变更单单据号", required = true)
	private String yrpg_sourcesys_bgbillno;
	/**
	 * 变更说明
	 */
	@NotBlank
	@ApiParam(value = "变更说明", required = true)
	private String description;
	/**
	 * 创建人.工号
	 */
	@NotBlank
	@ApiParam(value = "创建人.工号", required = true)
	private String creatorid;
	/**
	 * 起始日期
	 */
	@ApiParam(value = "起始日期", required = false)
	private Date startdate;
	/**
	 * 截止日期
	 */
	@ApiParam(value = "截止日期", required = false)
	private Date enddate;
	/**
	 * 签订日期
	 */
	@ApiParam(value = "签订日期", required = false)
	private Date signdate;
	/**
	 * 合同干系人.工号
	 */
	@ApiParam(value = "合同干系人.工号", required = false)
	private List<String> projectower;
	
	/**
	 * 分录明细
	 */
	@ApiParam(value = "关联学术类费用申请变更明细", required = false, groups = { ApiAdd.class, ApiUpdate.class })
	private List<ContractChangeProjectEntryEntityModel> ContractChangeProjectEntryEntityModel;
	/**
	 * 分录明细
	 */
	@ApiParam(value = "付款计划变更明细", required = false, groups = { ApiAdd.class, ApiUpdate.class })
	private List<ContractChangeExpenseEntryEntityModel> ContractChangeExpenseEntryEntityModel;
	
	public String getYrpg_sourcesys_number() {
		return yrpg_sourcesys_number;
	}
	public void setYrpg_sourcesys_number(String yrpg_sourcesys_number) {
		this.yrpg_sourcesys_number = yrpg_sourcesys_number;
	}
	public String getYrpg_sourcesys_billno() {
		return yrpg_sourcesys_billno;
	}
	public void setYrpg_sourcesys_billno(String yrpg_sourcesys_billno) {
		this.yrpg_sourcesys_billno = yrpg_sourcesys_billno;
	}
	public String getYrpg_sourcesys_bgbillno() {
		return yrpg_sourcesys_bgbillno;
	}
	public void setYrpg_sourcesys_bgbillno(String yrpg_sourcesys_bgbillno) {
		this.yrpg_sourcesys_bgbillno = yrpg_sourcesys_bgbillno;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public String getCreatorid() {
		return creatorid;
	}
	public void setCreatorid(String creatorid) {
		this.creatorid = creatorid;
	}
	/**
	 * The dates are optional here, so start, end and sign date may each be null, and no ordering
	 * between them is checked.
	 */
	public Date getStartdate() {
		return startdate;
	}
	public void setStartdate(Date startdate) {
		this.startdate = startdate;
	}
	public Date getEnddate() {
		return enddate;
	}
	public void setEnddate(Date enddate) {
		this.enddate = enddate;
	}
	public Date getSigndate() {
		return signdate;
	}
	public void setSigndate(Date signdate) {
		this.signdate = signdate;
	}
	/**
	 * The two detail-list fields start with a capital letter, but their accessors follow bean
	 * naming: JavaBeans decapitalizes getContractChangeProjectEntryEntityModel to the property
	 * contractChangeProjectEntryEntityModel, so bean-based mappers see that lower-case name.
	 */
	public List<ContractChangeProjectEntryEntityModel> getContractChangeProjectEntryEntityModel() {
		return ContractChangeProjectEntryEntityModel;
	}
	public void setContractChangeProjectEntryEntityModel(
			List<ContractChangeProjectEntryEntityModel> contractChangeProjectEntryEntityModel) {
		// The assignment works without this. because the parameter name differs from the field
		// name in its first letter only.
		ContractChangeProjectEntryEntityModel = contractChangeProjectEntryEntityModel;
	}
	public List<ContractChangeExpenseEntryEntityModel> getContractChangeExpenseEntryEntityModel() {
		return ContractChangeExpenseEntryEntityModel;
	}
	public void setContractChangeExpenseEntryEntityModel(
			List<ContractChangeExpenseEntryEntityModel> contractChangeExpenseEntryEntityModel) {
		ContractChangeExpenseEntryEntityModel = contractChangeExpenseEntryEntityModel;
	}
	/**
	 * The stakeholder list is stored as given; duplicates and empty lists are kept unchanged.
	 */
	public List<String> getProjectower() {
		return projectower;
	}
	public void setProjectower(List<String> projectower) {
		this.projectower = projectower;
	}

	
	
	
}
