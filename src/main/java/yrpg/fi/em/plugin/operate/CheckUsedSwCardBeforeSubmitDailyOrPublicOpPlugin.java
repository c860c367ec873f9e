/*
 * Validates daily and public reimbursement bills through one registered validator, which applies
 * several rules to each bill in turn. Any account row of payer type "er_payeer" must name a payer,
 * and no such payer may have yrpg_isbusinesscrd set in er_payeer. The validator then reads the
 * cost company's yrpg_ischeck flag from bos_org and the yrpg_isswcheck flag of each expense row's
 * cost center from bos_costcenter. When both flags hold and the bill has no business-card flow
 * rows, the bill must carry a reason in yrpg_noswcardreason, plus detail text when the reason is
 * "4". Each rule reports by throwing KDBizException, so the first failure ends validation.
 */
package yrpg.fi.em.plugin.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

public class CheckUsedSwCardBeforeSubmitDailyOrPublicOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Loads the payer, reason, company and cost-center fields read by CheckUsedSwCard. Both
        // flow-row collection keys are listed because the public bill and the daily bill each use
        // their own key.
        e.getFieldKeys().add("accountentry.payer.id");
        e.getFieldKeys().add("accountentry.payertype");
        e.getFieldKeys().add("yrpg_noswcardreason");
        e.getFieldKeys().add("yrpg_easondetail");
        e.getFieldKeys().add("costcompany.number");
        e.getFieldKeys().add("expenseentryentity.std_entrycostcenter.number");
        e.getFieldKeys().add("yrpg_bfinfoentitys");
        e.getFieldKeys().add("yrpg_bfinfoentity");
    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new VertifyAttachCategoryValidator());
    }

    class VertifyAttachCategoryValidator extends AbstractValidator {

        @Override
        public void validate() {
            RowDataModel rowDataModel = new RowDataModel(entityKey, getValidateContext().getSubEntityType());
            for (ExtendedDataEntity rowDataEntity : getDataEntities()) {
                rowDataModel.setRowContext(rowDataEntity.getDataEntity());
                DynamicObject dataEntity = rowDataEntity.getDataEntity();
                CheckUsedSwCard(dataEntity, rowDataEntity);

            }
        }

        /**
         * The rules run in a fixed order: payer presence and business-card use come before the
         * reason fields. A bill with both kinds of problem therefore reports the payer problem.
         */
        private void CheckUsedSwCard(DynamicObject bill, ExtendedDataEntity rowDataEntity) {
            DynamicObject costcompany = bill.getDynamicObject("costcompany");
            String comnum = "";
            if(costcompany != null) {
                comnum = costcompany.getString("number");
            }
            // If there is no cost company or no matching organization, ischeck stays false and the
            // reason check at the end is skipped.
            Boolean ischeck = false;
            QFilter numberFilter = new QFilter("number","=",comnum);
            QFilter[] orgfilters = {numberFilter};
            DynamicObject org = QueryServiceHelper.queryOne("bos_org","id,number,yrpg_ischeck", orgfilters);
            if(org != null) {
                ischeck = org.getBoolean("yrpg_ischeck");
            }

            Boolean isUsed = false;
            // The entity name decides which flow collection counts as business-card use. For any
            // other entity, isUsed stays false.
            String billtype = bill.getDataEntityType().getName();
            if("er_publicreimbursebill".equals(billtype)) {
                DynamicObjectCollection bfinfoentitys = bill.getDynamicObjectCollection("yrpg_bfinfoentitys");
                if(bfinfoentitys.size()> 0) {
                    isUsed = true;
                }
            }else if("er_dailyreimbursebill".equals(billtype)){
                DynamicObjectCollection bfinfoentity = bill.getDynamicObjectCollection("yrpg_bfinfoentity");
                if(bfinfoentity.size()> 0) {
                    isUsed = true;
                }
            }
            DynamicObjectCollection accountentrys = bill.getDynamicObjectCollection("accountentry");
            Boolean isUsedCard = false;
            // Only rows whose payertype is "er_payeer" are looked up. A missing payer, or payer id
            // 0, fails at once, before later rows are seen.
            if(accountentrys.size()> 0) {
                for(DynamicObject accountentry :accountentrys) {
                    String payertype = accountentry.getString("payertype");
                    if("er_payeer".equals(payertype)){
                        long payerid = 0;
                        if(accountentry.getDynamicObject("payer") != null) {
                            payerid = accountentry.getDynamicObject("payer").getLong("id");
                        }
                        if(payerid == 0) {
                            throw new KDBizException("收款人未填写");
                        }
                        QFilter idFilter = new QFilter("id","=",payerid);
                        QFilter[] payeerfilters = {idFilter};
                        // A payer id with no er_payeer record is not treated as a business card.
                        DynamicObject payeer = QueryServiceHelper.queryOne("er_payeer","id,yrpg_isbusinesscrd", payeerfilters);
                        if(payeer != null) {
                            Boolean isbusinesscrd = payeer.getBoolean("yrpg_isbusinesscrd");
                            if(isbusinesscrd) {
                                isUsedCard =true;
                            }
                        }
                    }
                }
            }
            // This check runs only after all account rows are scanned, and one flagged payer among
            // several is enough to reject the bill.
            if(isUsedCard) {
                throw new KDBizException("收款信息分录禁止使用商务卡进行报销，请重新选择");
            }

            Boolean ischeckcostcenter = false;
            // One query runs per expense row. A single row whose cost center has yrpg_isswcheck
            // set makes the flag true for the whole bill.
            DynamicObjectCollection expenseentryentitys = bill.getDynamicObjectCollection("expenseentryentity");
            if(expenseentryentitys.size()>0) {
                for(DynamicObject expenseentryentity : expenseentryentitys) {
                    DynamicObject entrycostcenter = expenseentryentity.getDynamicObject("std_entrycostcenter");
                    String entrycostcenterno = "";
                    if(entrycostcenter != null) {
                        entrycostcenterno = entrycostcenter.getString("number");
                    }
                    QFilter numFilter = new QFilter("number","=",entrycostcenterno);
                    QFilter[] costcenterfilters = {numFilter};
                    DynamicObject costcenter = QueryServiceHelper.queryOne("bos_costcenter","id,number,yrpg_isswcheck", costcenterfilters);
                    if(costcenter != null) {
                        Boolean checkcostcenter = costcenter.getBoolean("yrpg_isswcheck");
                        if(checkcostcenter) {
                            ischeckcostcenter = true;
                        }
                    }
                }
            }

            // Example: company flagged, one cost center flagged and zero flow rows means the
            // reason is required. If any flow row is present, or either flag is false, the reason
            // fields are not checked.
            if(!isUsed && ischeck && ischeckcostcenter) {
                String noswcardreason = bill.getString("yrpg_noswcardreason");
                if(StringUtils.isEmpty(noswcardreason)){
                    throw new KDBizException("报销单未使用商务卡流水，请选择未使用商务卡流水的理由再提交");
                }
                // Only reason "4" also requires the yrpg_easondetail text.
                if("4".equals(noswcardreason)) {
                    String easondetail = bill.getString("yrpg_easondetail");
                    if(StringUtils.isEmpty(easondetail)){
                        throw new KDBizException("未使用商务卡流水理由为'其他原因'时，'理由明细'字段必填");
                    }
                }
            }
        }
    }

}
