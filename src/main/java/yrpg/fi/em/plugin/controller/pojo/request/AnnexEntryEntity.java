/*
 * Holds one attachment row of an attachment request: an identifier, an optional type, the Annex
 * payload itself, and a contract flag with an optional contract bill number. It has no logic of
 * its own; the all-args constructor and the setters assign fields directly, the getters return
 * them unchanged, and AnnexMiddleBillModel carries a list of these rows.
 */
package yrpg.fi.em.plugin.controller.pojo.request;

import javax.validation.constraints.NotBlank;

import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 附件分录
 */
public class AnnexEntryEntity {
    @NotBlank
    @ApiParam(value = "附件唯一标识" ,required = true)
    private String annexId;
    @ApiParam(value = "附件类型")
    private String annexType;
    @NotBlank
    @ApiParam(value = "附件" ,required = true)
    private Annex annex;
    @ApiParam(value = "是否合同附件")
    private boolean isContract;
    @ApiParam(value = "合同编号")
    private String contractBillNo;

    public AnnexEntryEntity() {
    }

    public AnnexEntryEntity(String annexId, String annexType, Annex annex, boolean isContract, String contractBillNo) {
        this.annexId = annexId;
        this.annexType = annexType;
        this.annex = annex;
        this.isContract = isContract;
        this.contractBillNo = contractBillNo;
    }

    public String getAnnexId() {
        return annexId;
    }

    public void setAnnexId(String annexId) {
        this.annexId = annexId;
    }

    public String getAnnexType() {
        return annexType;
    }

    public void setAnnexType(String annexType) {
        this.annexType = annexType;
    }

    public Annex getAnnex() {
        return annex;
    }

    public void setAnnex(Annex annex) {
        this.annex = annex;
    }

    /**
     * Because the getter is isContract() and the setter is setContract, JavaBeans introspection
     * names this property contract, not isContract.
     */
    public boolean isContract() {
        return isContract;
    }

    public void setContract(boolean contract) {
        isContract = contract;
    }

    public String getContractBillNo() {
        return contractBillNo;
    }

    public void setContractBillNo(String contractBillNo) {
        this.contractBillNo = contractBillNo;
    }
}
