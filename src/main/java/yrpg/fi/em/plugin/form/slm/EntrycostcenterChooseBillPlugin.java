/*
 * Keeps three header fields of a reimbursement bill in step with what the user enters. The bearing
 * organization follows the cost center in the first expense row, the budget period follows the
 * business date, and the sales team follows the cost element. afterCreateNewData fills the first
 * two on a new bill, and propertyChanged refills each one when its source field changes.
 * Organization and sales team come from the account push setting and cost element records; when
 * either lookup finds nothing, the target field is set to null.
 */
package yrpg.fi.em.plugin.form.slm;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.fi.em.plugin.operate.slm.CommonUtils;

/**
 * @Description 报销单：费用承担部门带出承担组织，业务日期带出预算期间，费用要素带出销售团队
 */
public class EntrycostcenterChooseBillPlugin extends AbstractBillPlugIn implements Plugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 默认 物流费用承担组织，取第一行费用分配 费用承担部门对应核算单元
        DynamicObjectCollection expEntity = this.getView().getModel().getEntryEntity("expenseentryentity");
        if (expEntity.size()>0){
            DynamicObject costcenter = expEntity.get(0).getDynamicObject("entrycostcenter");
            if (costcenter != null){
                DynamicObject org = getCostCenterOrg(costcenter);
                this.getView().getModel().setValue("yrpg_provorg",org);
            }
        }
        // 根据业务日期带入预算期间
        Object bgDate = this.getView().getModel().getValue("yrpg_bgdate");
        if (bgDate != null){
            // The period lookup is left to CommonUtils, with null and "YXQJ" as its other
            // arguments; on a new bill a null date leaves the period unset.
            DynamicObject period = CommonUtils.getPeriodByDate((Date) bgDate,null,"YXQJ");
            this.getView().getModel().setValue("yrpg_ebgt_period",period);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if ("entrycostcenter".equals(name)){
            // The loop stops at the first change not on row 0, so only a row 0 change resets the
            // organization, and clearing row 0's cost center clears it.
            for (ChangeData changeData : e.getChangeSet()) {
                int rowIndex = changeData.getRowIndex();
                if (rowIndex != 0) {
                    break;
                }
                DynamicObject newValue = (DynamicObject) changeData.getNewValue();
                if (newValue != null){
                    DynamicObject org = getCostCenterOrg(newValue);
                    this.getView().getModel().setValue("yrpg_provorg",org);
                }else{
                    this.getView().getModel().setValue("yrpg_provorg",null);
                }
            }
        }
        if ("yrpg_bgdate".equals(name)){
            Object bgDate = this.getView().getModel().getValue("yrpg_bgdate");
            // Unlike on creation, a date cleared here also clears the period.
            if (bgDate != null){
                DynamicObject period = CommonUtils.getPeriodByDate((Date) bgDate,null,"YXQJ");
                this.getView().getModel().setValue("yrpg_ebgt_period",period);
            }else{
                this.getView().getModel().setValue("yrpg_ebgt_period",null);
            }
        }
        if ("yrpg_costelem".equals(name)){
            // 根据费用要素获取业务员
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newValue != null) {
                // 按费用要素查询
                DynamicObject saleTeam = getNeedSaleTeam(newValue.getString("number"));
                if (saleTeam != null){
                    // The sales team field is set by its id rather than by the loaded object.
                    this.getView().getModel().setValue("yrpg_ebgt_saleteam",saleTeam.getLong("id"));
                }else{
                    this.getView().getModel().setValue("yrpg_ebgt_saleteam",null);
                }
            }else{
                this.getView().getModel().setValue("yrpg_ebgt_saleteam",null);
            }
        }
    }

    private DynamicObject getCostCenterOrg(DynamicObject costCenter){
        // A setting record matches only with type E, status C and this cost center's id; if one is
        // found, only its org is returned.
        QFilter qFilter1 = new QFilter("yrpg_type","=","E");
        QFilter qFilter2 = new QFilter("billstatus","=","C");
        QFilter qFilter3 = new QFilter("yrpg_costcenter.id","=",costCenter.getLong("id"));
        DynamicObject accountPushSet = BusinessDataServiceHelper.loadSingleFromCache("yrpg_exp_accountpushset", "yrpg_costcenter,org,yrpg_saleteam", new QFilter[]{
                qFilter1, qFilter2, qFilter3 });
        if (accountPushSet != null){
            return accountPushSet.getDynamicObject("org");
        }
        return null;
    }
    private DynamicObject getNeedSaleTeam(String number){
        QFilter qFilter1 = new QFilter("number","=",number);
        // The cost element is found by number with only its sales team field loaded; a missing
        // element or an empty sales team both give null.
        DynamicObject costElement = BusinessDataServiceHelper.loadSingle("yrpg_ebgt_costelement", "yrpg_ebgt_saleteam",new QFilter[]{qFilter1});
        if (costElement != null){
            DynamicObject saleTeam = costElement.getDynamicObject("yrpg_ebgt_saleteam");
            if (saleTeam != null){
                return saleTeam;
            }
            return null;
        }
        return null;
    }
}
