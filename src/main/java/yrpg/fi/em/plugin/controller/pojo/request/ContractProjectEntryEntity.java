/*
 * Describes one project row of an expense-contract request. The row records the source system and
 * source application bill it came from, plus the type and code of the linked meeting-application
 * detail line, through getters and setters.
 */
package yrpg.fi.em.plugin.controller.pojo.request;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.model.CustomApiBaseModel;

/**
 * @Description 费用合同--项目明细
 */
public class ContractProjectEntryEntity extends CustomApiBaseModel {
    @NotBlank
    @ApiParam(value = "来源系统.编码", required = true)
    private String yrpg_sourcesys_number_entry;

    @NotBlank
    @ApiParam(value = "来源申请单单据号", required = true)
    private String yrpg_sourcesys_billno_entry;

    @ApiParam(value = "会议申请明细行单据类型", required = true)
    private String yrpg_mbbilltype;

    @ApiParam(value = "会议申请明细行编码", required = true)
    private String yrpg_mbdetailno;

    public String getYrpg_sourcesys_number_entry() {
        return yrpg_sourcesys_number_entry;
    }

    public void setYrpg_sourcesys_number_entry(String yrpg_sourcesys_number_entry) {
        this.yrpg_sourcesys_number_entry = yrpg_sourcesys_number_entry;
    }

    public String getYrpg_sourcesys_billno_entry() {
        return yrpg_sourcesys_billno_entry;
    }

    public void setYrpg_sourcesys_billno_entry(String yrpg_sourcesys_billno_entry) {
        this.yrpg_sourcesys_billno_entry = yrpg_sourcesys_billno_entry;
    }

    public String getYrpg_mbbilltype() {
        return yrpg_mbbilltype;
    }

    public void setYrpg_mbbilltype(String yrpg_mbbilltype) {
        this.yrpg_mbbilltype = yrpg_mbbilltype;
    }

    public String getYrpg_mbdetailno() {
        return yrpg_mbdetailno;
    }

    public void setYrpg_mbdetailno(String yrpg_mbdetailno) {
        this.yrpg_mbdetailno = yrpg_mbdetailno;
    }
}
