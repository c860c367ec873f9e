/*
 * Holds one row of a contract requisition request and combines two groups of fields in one flat
 * model. The cost-bearing group covers organization, department, cost center, product, invoice
 * type and remark. The payment-agreement group covers payment type, terms, expected date,
 * currency, amounts and tax. Values are read and written only through plain getters and setters,
 * and this class adds no validation, defaults or conversion. Fields marked required declare that
 * only in the @ApiParam metadata; every setter still accepts null.
 */
package yrpg.fi.em.plugin.controller.pojo.request;

import java.util.Date;

import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.model.CustomApiBaseModel;

/**
 * @Description 合同需求单--费用承担明细实体 & 付款协议明细实体
 */
public class ContractExpenseEntryEntityModel extends CustomApiBaseModel {
    //合同需求单
    @ApiParam(value = "费用承担组织.编码", required = true)
    private String entrycostcompany_number;

    /**
     * Per its label this holds the department's code (编码) rather than an internal id, as do the
     * other *_number fields.
     */
    @ApiParam(value = "费用承担部门.编码", required = true)
    private String entrycostdept_number;

    @ApiParam(value = "成本中心.编码", required = true)
    private String std_entrycostcenter_number;

    @ApiParam(value = "产品.编码", required = true)
    private String yrpg_product_number;

    /**
     * Per its label this is the product category, a value separate from the product code above;
     * nothing in this class ties the two together.
     */
    @ApiParam(value = "产品.类别", required = true)
    private String yrpg_product_group;

    /**
     * Optional, so null is a normal value here, as it is for the remark below.
     */
    @ApiParam(value = "发票类型", required = false)
    private String invoicetype_number;

    @ApiParam(value = "备注", required = false)
    private String entryremark;

    //付款协议
    @ApiParam(value = "付款类型.编码", required = true)
    private String paymenttypeid_number;

    /**
     * Its label marks it as a code even though its name lacks the _number suffix the other code
     * fields use.
     */
    @ApiParam(value = "付款条件.编码", required = true)
    private String payterms;

    /**
     * Stored as java.util.Date, so its time-of-day part and time zone depend on how the request is
     * parsed, not on this class.
     */
    @ApiParam(value = "预计付款日期", required = true)
    private Date happendate;

    @ApiParam(value = "分录币别.编码", required = true)
    private String entrycurrency_number;

    /**
     * The amounts and the tax rate are Strings, not numbers. Parsing, rounding and any check that
     * taxamount fits expenseamount and taxrate are left to the caller.
     */
    @ApiParam(value = "含税金额", required = false)
    private String expenseamount;

    /**
     * Per its label the rate is a percentage, so 13 percent would arrive as "13" rather than
     * "0.13".
     */
    @ApiParam(value = "税率（%）", required = false)
    private String taxrate;

    @ApiParam(value = "税额", required = false)
    private String taxamount;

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

    public String getStd_entrycostcenter_number() {
        return std_entrycostcenter_number;
    }

    public void setStd_entrycostcenter_number(String std_entrycostcenter_number) {
        this.std_entrycostcenter_number = std_entrycostcenter_number;
    }

    public String getYrpg_product_number() {
        return yrpg_product_number;
    }

    public void setYrpg_product_number(String yrpg_product_number) {
        this.yrpg_product_number = yrpg_product_number;
    }

    public String getYrpg_product_group() {
        return yrpg_product_group;
    }

    public void setYrpg_product_group(String yrpg_product_group) {
        this.yrpg_product_group = yrpg_product_group;
    }

    public String getInvoicetype_number() {
        return invoicetype_number;
    }

    public void setInvoicetype_number(String invoicetype_number) {
        this.invoicetype_number = invoicetype_number;
    }

    public String getEntryremark() {
        return entryremark;
    }

    public void setEntryremark(String entryremark) {
        this.entryremark = entryremark;
    }

    public String getPaymenttypeid_number() {
        return paymenttypeid_number;
    }

    public void setPaymenttypeid_number(String paymenttypeid_number) {
        this.paymenttypeid_number = paymenttypeid_number;
    }

    public String getPayterms() {
        return payterms;
    }

    public void setPayterms(String payterms) {
        this.payterms = payterms;
    }

    /**
     * Returns the stored Date itself, not a copy, so a caller that mutates it changes this model
     * too. The setter likewise keeps the caller's own instance.
     */
    public Date getHappendate() {
        return happendate;
    }

    public void setHappendate(Date happendate) {
        this.happendate = happendate;
    }

    public String getEntrycurrency_number() {
        return entrycurrency_number;
    }

    public void setEntrycurrency_number(String entrycurrency_number) {
        this.entrycurrency_number = entrycurrency_number;
    }

    public String getExpenseamount() {
        return expenseamount;
    }

    public void setExpenseamount(String expenseamount) {
        this.expenseamount = expenseamount;
    }

    public String getTaxrate() {
        return taxrate;
    }

    public void setTaxrate(String taxrate) {
        this.taxrate = taxrate;
    }

    public String getTaxamount() {
        return taxamount;
    }

    public void setTaxamount(String taxamount) {
        this.taxamount = taxamount;
    }
}
