/*
 * Describes one attachment batch from a source system: three header strings identify the source
 * system, the source bill type and the source bill number, and a list of AnnexEntryEntity rows
 * carries the attachments themselves. The class only stores these values; the constructor and
 * setters assign them directly, and the getter hands back the same list object that was set, so
 * changes made through it show up in this model.
 */
package yrpg.fi.em.plugin.controller.pojo.request;

import java.io.Serializable;
import java.util.List;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.validation.ApiAdd;
import kd.bos.openapi.common.custom.annotation.validation.ApiUpdate;
import kd.bos.openapi.common.custom.model.CustomApiBaseModel;

/**
 * No serialVersionUID is declared, so Java serialization derives one from the class structure, and
 * any added or renamed field changes it.
 */
public class AnnexMiddleBillModel extends CustomApiBaseModel implements Serializable {

    @NotBlank
    @ApiParam(value = "来源系统.编码", required = true)
    private String yrpg_sourcesys_number;
    @NotBlank
    @ApiParam(value = "来源单据类型", required = true)
    private String yrpg_source_type;
    @NotBlank
    @ApiParam(value = "来源单据号", required = true)
    private String yrpg_source_billno;
    @ApiParam(value = "分录明细", required = true , groups = { ApiAdd.class, ApiUpdate.class })
    private List<AnnexEntryEntity> annexEntryEntities;

    public AnnexMiddleBillModel() {
    }

    public AnnexMiddleBillModel(String yrpg_sourcesys_number, String yrpg_source_type, String yrpg_source_billno, List<AnnexEntryEntity> annexEntryEntities) {
        this.yrpg_sourcesys_number = yrpg_sourcesys_number;
        this.yrpg_source_type = yrpg_source_type;
        this.yrpg_source_billno = yrpg_source_billno;
        this.annexEntryEntities = annexEntryEntities;
    }

    public String getYrpg_sourcesys_number() {
        return yrpg_sourcesys_number;
    }

    public void setYrpg_sourcesys_number(String yrpg_sourcesys_number) {
        this.yrpg_sourcesys_number = yrpg_sourcesys_number;
    }

    public String getYrpg_source_type() {
        return yrpg_source_type;
    }

    public void setYrpg_source_type(String yrpg_source_type) {
        this.yrpg_source_type = yrpg_source_type;
    }

    public String getYrpg_source_billno() {
        return yrpg_source_billno;
    }

    public void setYrpg_source_billno(String yrpg_source_billno) {
        this.yrpg_source_billno = yrpg_source_billno;
    }

    public List<AnnexEntryEntity> getAnnexEntryEntities() {
        return annexEntryEntities;
    }

    public void setAnnexEntryEntities(List<AnnexEntryEntity> annexEntryEntities) {
        this.annexEntryEntities = annexEntryEntities;
    }
}
