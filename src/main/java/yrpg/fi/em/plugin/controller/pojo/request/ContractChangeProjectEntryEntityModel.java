/*
 * Carries one project line of a contract-change request through the custom OpenAPI model. The line
 * holds a base-currency write-off amount and the type and code of the linked meeting-application
 * detail line, all as plain strings.
 */
package yrpg.fi.em.plugin.controller.pojo.request;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.model.CustomApiBaseModel;

public class ContractChangeProjectEntryEntityModel extends CustomApiBaseModel implements Serializable {
    /**
     * A fixed version id keeps Java serialization of this model stable. Changing it makes
     * previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 3L;

    /**
     * The amount stays a String, so callers must parse it themselves; nothing here checks its
     * format or sign.
     */
    @ApiParam(value = "冲销金额（本位币）", required = true)
    private String projectwriteoffamount;
    @ApiParam(value = "会议申请明细行单据类型", required = true)
    private String yrpg_mbbilltype;
    @ApiParam(value = "会议申请明细行编码", required = true)
    private String yrpg_mbdetailno;

    public  ContractChangeProjectEntryEntityModel(){

    }

    public String getProjectwriteoffamount() {
        return projectwriteoffamount;
    }

    public void setProjectwriteoffamount(String projectwriteoffamount) {
        this.projectwriteoffamount = projectwriteoffamount;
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
