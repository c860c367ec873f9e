/*
 * Carries one expense row of a change request: who bears the cost, how it is classified, the
 * changed amount and the meeting details. Cost bearing covers organization, department, marketing
 * department and cost center. Classification covers expense item, specific business, cost element
 * and product. Meeting details cover speaker, hospital, grade and place. The meeting-application
 * detail type and code tie the row to its source line, matching the same pair of fields in the
 * contract project models. Every value is a plain String passed through getters and setters with
 * no validation or conversion.
 */
package yrpg.fi.em.plugin.controller.pojo.request;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.model.CustomApiBaseModel;

public class ExpenseEntryEntityModel extends CustomApiBaseModel implements Serializable {
    /**
     * An explicit serial version: a mismatch between writer and reader makes previously serialized
     * instances unreadable, so change it only on purpose.
     */
    private static final long serialVersionUID = -8160680825609858355L;

    @ApiParam(value = "费用承担组织.编码", required = true)
    private String entrycostcompany_number;
    @ApiParam(value = "费用承担部门.编码", required = true)
    private String entrycostdept_number;
    /**
     * A second department code, labelled as the marketing department, kept alongside
     * entrycostdept_number rather than replacing it.
     */
    @ApiParam(value = "费用承担部门（市场部）.编码", required = true)
    private String yrpg_entrycostdeptscb_number;
    @ApiParam(value = "成本中心.编码", required = true)
    private String std_entrycostcenter_number;
    @ApiParam(value = "费用项目.编码", required = true)
    private String expenseitem_number;
    @ApiParam(value = "具体业务.编码", required = true)
    private String yrpg_business_number;
    @ApiParam(value = "费用要素.编码", required = true)
    private String yrpg_costelem_number;
    @ApiParam(value = "产品.编码", required = true)
    private String yrpg_product_number;
    /**
     * Labelled as the change amount but held as a String, so a value such as "-500.00" or "1,200"
     * passes through untouched. Parsing and sign handling belong to the caller.
     */
    @ApiParam(value = "变更金额", required = true)
    private String expenseamount;
    /**
     * Speaker, hospital, grade and place are free text marked required in metadata only; their
     * setters still accept null.
     */
    @ApiParam(value = "讲者", required = true)
    private String yrpg_speaker;
    @ApiParam(value = "医院名称", required = true)
    private String yrpg_hospital;
    @ApiParam(value = "医院等级", required = true)
    private String yrpg_grade;
    @ApiParam(value = "地点", required = true)
    private String yrpg_place;
    /**
     * Labelled as an explanation and marked required here, unlike the optional remark in the
     * contract expense model.
     */
    @ApiParam(value = "说明", required = true)
    private String entryremark;
    @ApiParam(value = "会议申请明细行单据类型", required = true)
    private String yrpg_mbbilltype;
    @ApiParam(value = "会议申请明细行编码", required = true)
    private String yrpg_mbdetailno;

    /**
     * Keeps a public no-arg constructor available for reflective instantiation, even if other
     * constructors are added later.
     */
    public ExpenseEntryEntityModel(){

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

    public String getEntrycostcompany_number() {
        return entrycostcompany_number;
    }

    public void setEntrycostcompany_number(String entrycostcompany_number) {
        this.entrycostcompany_number = entrycostcompany_number;
    }

    public String getEntrycostdept_number() {
        return entrycostdept_number;
    }

    public void setEntrycostdept_number(String entrycostdept_number) {
        this.entrycostdept_number = entrycostdept_number;
    }

    public String getYrpg_entrycostdeptscb_number() {
        return yrpg_entrycostdeptscb_number;
    }

    public void setYrpg_entrycostdeptscb_number(String yrpg_entrycostdeptscb_number) {
        this.yrpg_entrycostdeptscb_number = yrpg_entrycostdeptscb_number;
    }

    public String getStd_entrycostcenter_number() {
        return std_entrycostcenter_number;
    }

    public void setStd_entrycostcenter_number(String std_entrycostcenter_number) {
        this.std_entrycostcenter_number = std_entrycostcenter_number;
    }

    public String getExpenseitem_number() {
        return expenseitem_number;
    }

    public void setExpenseitem_number(String expenseitem_number) {
        this.expenseitem_number = expenseitem_number;
    }

    public String getYrpg_business_number() {
        return yrpg_business_number;
    }

    public void setYrpg_business_number(String yrpg_business_number) {
        this.yrpg_business_number = yrpg_business_number;
    }

    public String getYrpg_costelem_number() {
        return yrpg_costelem_number;
    }

    public void setYrpg_costelem_number(String yrpg_costelem_number) {
        this.yrpg_costelem_number = yrpg_costelem_number;
    }

    public String getYrpg_product_number() {
        return yrpg_product_number;
    }

    public void setYrpg_product_number(String yrpg_product_number) {
        this.yrpg_product_number = yrpg_product_number;
    }

    public String getExpenseamount() {
        return expenseamount;
    }

    public void setExpenseamount(String expenseamount) {
        this.expenseamount = expenseamount;
    }

    public String getYrpg_speaker() {
        return yrpg_speaker;
    }

    public void setYrpg_speaker(String yrpg_speaker) {
        this.yrpg_speaker = yrpg_speaker;
    }

    public String getYrpg_hospital() {
        return yrpg_hospital;
    }

    public void setYrpg_hospital(String yrpg_hospital) {
        this.yrpg_hospital = yrpg_hospital;
    }

    public String getYrpg_grade() {
        return yrpg_grade;
    }

    public void setYrpg_grade(String yrpg_grade) {
        this.yrpg_grade = yrpg_grade;
    }

    public String getYrpg_place() {
        return yrpg_place;
    }

    public void setYrpg_place(String yrpg_place) {
        this.yrpg_place = yrpg_place;
    }

    public String getEntryremark() {
        return entryremark;
    }

    public void setEntryremark(String entryremark) {
        this.entryremark = entryremark;
    }
}
