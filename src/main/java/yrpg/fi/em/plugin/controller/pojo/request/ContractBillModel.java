/*
 * Carries a new contract from a source system: header data naming the handling person, company,
 * department, position, source system and source contract bill, followed by dates, the accounting
 * organization, contract classification and naming, budget and cost attributes, counterparty
 * details, a stakeholder list and two detail lists of ContractProjectEntryEntity and
 * ContractExpenseEntryEntityModel rows. Like the other request models, it only stores values, and
 * its getters return the stored references. It declares no Serializable or serialVersionUID of its
 * own.
 */
package yrpg.fi.em.plugin.controller.pojo.request;

import java.util.Date;
import java.util.List;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.validation.ApiAdd;
import kd.bos.openapi.common.custom.annotation.validation.ApiUpdate;
import kd.bos.openapi.common.custom.model.CustomApiBaseModel;

public class ContractBillModel extends CustomApiBaseModel {
	/**
	 * 经办人
	 */
	@NotBlank
	@ApiParam(value = "经办人", required = true)
	private String applier_number;
	/**
	 * 公司.编码
	 */
	@NotBlank
	@ApiParam(value = "公司.编码", required = true)
	private String company_number;
	/**
	 * 部门.编码
	 */
	@NotBlank
	@ApiParam(value = "部门.编码", required = true)
	private String org_number;
	/**
	 * 职位
	 */
	@NotBlank
	@ApiParam(value = "职位", required = true)
	private String applierposition;
	/**
	 * 来源系统.编码
	 */
	@NotBlank
	@ApiParam(value = "来源系统.编码", required = true)
	private String yrpg_sourcesys_number;
	/**
	 * 来源合同单据
	 */
	@NotBlank
	@ApiParam(value = "来源合同单据号", required = true)
	private String yrpg_sourcesys_billno;
	/**
	 * 单据类型
	 */
	@ApiParam(value = "单据类型", required = true)
	private String stdbilltype;
	/**
	 * 签订日期
	 */
	@ApiParam(value = "签订日期", required = true)
	private Date signdate;
	/**
	 * 起始日期
	 */
	@ApiParam(value = "起始日期", required = true)
	private Date startdate;
	/**
	 * 截止日期
	 */
	@ApiParam(value = "截止日期", required = true)
	private Date enddate;
	/**
	 * 核算组织
	 */
	@NotBlank
	@ApiParam(value = "核算组织", required = true)
	private String costCompany;
	/**
	 * 合同干系人
	 */
	@ApiParam(value = "合同干系人")
	private List<String> projectowers;
	/**
	 * 合同类型
	 */
	@NotBlank
	@ApiParam(value = "合同类型", required = true)
	private String contractType;
	/**
	 * 流程号
	 */
	@NotBlank
	@ApiParam(value = "流程号", required = true)
	private String contractCode;
	/**
	 * 合同名称
	 */
	@NotBlank
	@ApiParam(value = "合同名称", required = true)
	private String contractName;
	/**
	 * 预算类型
	 */
	@NotBlank
	@ApiParam(value = "预算类型", required = true)
	private String yrpg_bgtype;
	/**
	 * 队伍类型
	 */
	@ApiParam(value = "队伍类型")
	private String yrpg_itemtype;
	/**
	 * 费用要素
	 */
	@ApiParam(value = "费用要素")
	private String yrpg_costelem;
	/**
	 * 是否科研项目
	 */
	@ApiParam(value = "是否科研项目")
	private boolean yrpg_researchactivities;
	/**
	 * 合同说明
	 */
	@NotBlank
	@ApiParam(value = "合同说明", required = true)
	private String description;
	/**
	 * 签约方类型
	 */
	@NotBlank
	@ApiParam(value = "签约方类型", required = true)
	private String partyType;
	/**
	 * 签约方名称
	 */
	@NotBlank
	@ApiParam(value = "签约方名称", required = true)
	private String contractParty;
	/**
	 * 分录明细
	 */
	@ApiParam(value = "关联立项", required = true , groups = { ApiAdd.class, ApiUpdate.class })
	private List<ContractProjectEntryEntity> projectEntryEntityModelList;

	/**
	 * 分录明细
	 */
	@ApiParam(value = "付款计划", required = true , groups = { ApiAdd.class, ApiUpdate.class })
	private List<ContractExpenseEntryEntityModel> expenseEntryEntityModelList;
	
	public String getApplier_number() {
		return applier_number;
	}
	public void setApplier_number(String applier_number) {
		this.applier_number = applier_number;
	}
	public String getCompany_number() {
		return company_number;
	}
	public void setCompany_number(String company_number) {
		this.company_number = company_number;
	}
	/**
	 * The company and department codes are stored separately, and no check here ties the
	 * department to the company.
	 */
	public String getOrg_number() {
		return org_number;
	}
	public void setOrg_number(String org_number) {
		this.org_number = org_number;
	}
	public String getApplierposition() {
		return applierposition;
	}
	public void setApplierposition(String applierposition) {
		this.applierposition = applierposition;
	}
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
	public String getStdbilltype() {
		return stdbilltype;
	}
	public void setStdbilltype(String stdbilltype) {
		this.stdbilltype = stdbilltype;
	}
	/**
	 * The three dates are stored as java.util.Date references, and nothing here keeps startdate
	 * before enddate or signdate within that span.
	 */
	public Date getSigndate() {
		return signdate;
	}
	public void setSigndate(Date signdate) {
		this.signdate = signdate;
	}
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
	/**
	 * costCompany is stored separately from company_number; both are required, and nothing here
	 * forces them to be equal.
	 */
	public String getCostCompany() {
		return costCompany;
	}
	public void setCostCompany(String costCompany) {
		this.costCompany = costCompany;
	}
	
	/**
	 * Null when no stakeholders were given, since the field has no default.
	 */
	public List<String> getProjectowers() {
		return projectowers;
	}
	public void setProjectowers(List<String> projectowers) {
		this.projectowers = projectowers;
	}
	public String getContractType() {
		return contractType;
	}
	public void setContractType(String contractType) {
		this.contractType = contractType;
	}
	public String getContractCode() {
		return contractCode;
	}
	public void setContractCode(String contractCode) {
		this.contractCode = contractCode;
	}
	public String getContractName() {
		return contractName;
	}
	public void setContractName(String contractName) {
		this.contractName = contractName;
	}
	public String getYrpg_bgtype() {
		return yrpg_bgtype;
	}
	public void setYrpg_bgtype(String yrpg_bgtype) {
		this.yrpg_bgtype = yrpg_bgtype;
	}
	public String getYrpg_itemtype() {
		return yrpg_itemtype;
	}
	public void setYrpg_itemtype(String yrpg_itemtype) {
		this.yrpg_itemtype = yrpg_itemtype;
	}
	public String getYrpg_costelem() {
		return yrpg_costelem;
	}
	public void setYrpg_costelem(String yrpg_costelem) {
		this.yrpg_costelem = yrpg_costelem;
	}
	/**
	 * A primitive boolean, so an absent value reads as false rather than null; the is-getter makes
	 * yrpg_researchactivities the bean property name.
	 */
	public boolean isYrpg_researchactivities() {
		return yrpg_researchactivities;
	}
	public void setYrpg_researchactivities(boolean yrpg_researchactivities) {
		this.yrpg_researchactivities = yrpg_researchactivities;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}

	


	public String getPartyType() {
		return partyType;
	}
	public void setPartyType(String partyType) {
		this.partyType = partyType;
	}
	public String getContractParty() {
		return contractParty;
	}
	public void setContractParty(String contractParty) {
		this.contractParty = contractParty;
	}
	public List<ContractProjectEntryEntity> getProjectEntryEntityModelList() {
		return projectEntryEntityModelList;
	}
	public void setProjectEntryEntityModelList(List<ContractProjectEntryEntity> projectEntryEntityModelList) {
		this.projectEntryEntityModelList = projectEntryEntityModelList;
	}

	/**
	 * Returns the stored list itself, so rows added through the returned list change this model.
	 */
	public List<ContractExpenseEntryEntityModel> getExpenseEntryEntityModelList() {
		return expenseEntryEntityModelList;
	}
	public void setExpenseEntryEntityModelList(List<ContractExpenseEntryEntityModel> expenseEntryEntityModelList) {
		this.expenseEntryEntityModelList = expenseEntryEntityModelList;
	}
}
