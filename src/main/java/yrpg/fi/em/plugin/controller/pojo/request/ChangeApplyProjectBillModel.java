/*
 * Carries a change request against an expense application from a source system: identifiers of the
 * source system, the original bill and the change bill, a description, the requested amount, the
 * event start and end dates, a team-type code, and a list of ExpenseEntryEntityModel detail rows.
 * Nothing is computed here; each setter overwrites its field and each getter returns the stored
 * reference. Callers that mutate a returned Date or list therefore change this model as well.
 */
package yrpg.fi.em.plugin.controller.pojo.request;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.validation.ApiAdd;
import kd.bos.openapi.common.custom.annotation.validation.ApiUpdate;
import kd.bos.openapi.common.custom.model.CustomApiBaseModel;

/*
 * 变更单
 * */
public class ChangeApplyProjectBillModel extends CustomApiBaseModel implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized forms compatible across recompiles; changing it
	 * makes streams written earlier fail to deserialize.
	 */
	private static final long serialVersionUID = 5665261080591884204L;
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
     * 变更申请金额
     */
    @ApiParam(value = "变更申请金额", required = true)
    private BigDecimal applyamount;
    /**
     * 活动开始日期
     */
    @ApiParam(value = "活动开始日期", required = true)
    private Date yrpg_actime_eventstarttime;
    /**
     * 活动结束日期
     */
    @ApiParam(value = "活动结束日期", required = true)
    private Date yrpg_actime_eventendtime;
    /**
     * 队伍类型.编码
     */
    @ApiParam(value = "队伍类型.编码", required = true)
    private String yrpg_itemtype_number;
    /**
     * 变更明细
     */
    @ApiParam(value = "变更明细", required = true , groups = { ApiAdd.class, ApiUpdate.class })
    private List<ExpenseEntryEntityModel> expenseEntryEntityModelList;

    

    /**
     * No ordering check is made between the start and end dates, so an end date before the start
     * date passes through unchanged.
     */
    public Date getYrpg_actime_eventstarttime() {
		return yrpg_actime_eventstarttime;
	}

	public void setYrpg_actime_eventstarttime(Date yrpg_actime_eventstarttime) {
		this.yrpg_actime_eventstarttime = yrpg_actime_eventstarttime;
	}

	public Date getYrpg_actime_eventendtime() {
		return yrpg_actime_eventendtime;
	}

	public void setYrpg_actime_eventendtime(Date yrpg_actime_eventendtime) {
		this.yrpg_actime_eventendtime = yrpg_actime_eventendtime;
	}

	public String getYrpg_sourcesys_number() {
        return yrpg_sourcesys_number;
    }

    public void setYrpg_sourcesys_number(String yrpg_sourcesys_number) {
        this.yrpg_sourcesys_number = yrpg_sourcesys_number;
    }

    public String getYrpg_sourcesys_bgbillno() {
        return yrpg_sourcesys_bgbillno;
    }

    public void setYrpg_sourcesys_bgbillno(String yrpg_sourcesys_bgbillno) {
        this.yrpg_sourcesys_bgbillno = yrpg_sourcesys_bgbillno;
    }

    public String getYrpg_sourcesys_billno() {
        return yrpg_sourcesys_billno;
    }

    public void setYrpg_sourcesys_billno(String yrpg_sourcesys_billno) {
        this.yrpg_sourcesys_billno = yrpg_sourcesys_billno;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getYrpg_itemtype_number() {
        return yrpg_itemtype_number;
    }

    public void setYrpg_itemtype_number(String yrpg_itemtype_number) {
        this.yrpg_itemtype_number = yrpg_itemtype_number;
    }

    public BigDecimal getApplyamount() {
        return applyamount;
    }

    /**
     * The amount is kept exactly as given, including its BigDecimal scale, so 100 and 100.00
     * remain unequal under equals.
     */
    public void setApplyamount(BigDecimal applyamount) {
        this.applyamount = applyamount;
    }

    /**
     * Null until a list is set; the field has no default.
     */
    public List<ExpenseEntryEntityModel> getExpenseEntryEntityModelList() {
        return expenseEntryEntityModelList;
    }

    public void setExpenseEntryEntityModelList(List<ExpenseEntryEntityModel> expenseEntryEntityModelList) {
        this.expenseEntryEntityModelList = expenseEntryEntityModelList;
    }
}
