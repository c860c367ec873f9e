/*
 * Fills derived fields of a cost-center choice form: the provider org from the chosen cost center,
 * the period from the attribution date, and the sales team from the cost element. The org and
 * period lookups run when a new record is created, and all three run when their source field
 * changes. Clearing a source field clears the field derived from it.
 */
package yrpg.fi.em.plugin.form.slm;

import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.fi.em.plugin.operate.slm.CommonUtils;

/**
 * 选择费用承担部门单据插件
 */
public class TripEntrycostcenterChooseBillPlugin  extends AbstractBillPlugIn implements Plugin {
    /**
     * Applies the org and period lookups to values already present on a new record, such as
     * defaults.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObject costcenter = (DynamicObject) this.getView().getModel().getValue("std_costcenter");
        if(costcenter!=null) {
            DynamicObject org = getCostCenterOrg(costcenter);
            this.getView().getModel().setValue("yrpg_provorg",org);
        }
        Object bgDate = this.getView().getModel().getValue("yrpg_bgdate");
        if (bgDate!=null) {
            DynamicObject period = CommonUtils.getPeriodByDate((Date) bgDate, null, "YXQJ");
            this.getView().getModel().setValue("yrpg_ebgt_period",period);
        }

    }



    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if("std_costcenter".equals(name)){
            ChangeData[] changeSets = e.getChangeSet();
            //获新的值
            DynamicObject newValue = (DynamicObject) changeSets[0].getNewValue();
            //通过成本中心获取组织
            if (newValue!=null) {
                DynamicObject org = getCostCenterOrg(newValue);
                this.getView().getModel().setValue("yrpg_provorg",org);
            }else {
                this.getView().getModel().setValue("yrpg_provorg",null);
            }
        }

        //归属日期改变时重新获取期间
        if ("yrpg_bgdate".equals(name)){
            // The period is looked up from the date via CommonUtils.getPeriodByDate with type
            // "YXQJ".
            Object bgDate = this.getView().getModel().getValue("yrpg_bgdate");
            if (bgDate!=null) {
                DynamicObject period = CommonUtils.getPeriodByDate((Date) bgDate, null, "YXQJ");
                this.getView().getModel().setValue("yrpg_ebgt_period",period);
            }else {
                this.getView().getModel().setValue("yrpg_ebgt_period",null);
            }
        }

        if("yrpg_costelem".equals(name)){
            //获新的值
            DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();

            // The cost element is matched by its number, not its id, and the sales team is written
            // by its id.
            if (newValue!=null){
              DynamicObject saleTeam = getNeedSaleTeam(newValue.getString("number"));
              if (saleTeam!=null){
                  this.getView().getModel().setValue("yrpg_ebgt_saleteam",saleTeam.getLong("id"));
              }else {
                  this.getView().getModel().setValue("yrpg_ebgt_saleteam",null);
              }
            }else {
                this.getView().getModel().setValue("yrpg_ebgt_saleteam",null);
            }
        }

    }

    /**
     * Reads from the cache the yrpg_exp_accountpushset record with yrpg_type "E", billstatus "C"
     * and this cost center's id. Returns that record's org, or null when no such record exists.
     */
    private  DynamicObject getCostCenterOrg(DynamicObject costCenter){

        QFilter typeFilter = new QFilter("yrpg_type", "=", "E");
        QFilter statusFilter = new QFilter("billstatus", "=", "C");
        QFilter costFilter = new QFilter("yrpg_costcenter.id", "=", costCenter.getLong("id"));

        DynamicObject accountPushSet = BusinessDataServiceHelper.loadSingleFromCache("yrpg_exp_accountpushset", "yrpg_costcenter,org,yrpg_saleteam", new QFilter[]{typeFilter, statusFilter,costFilter});
        // 日常费用科目推送配置
        if(accountPushSet!=null){
            DynamicObject org = accountPushSet.getDynamicObject("org");
            return  org;
        }else {
            return  null;
        }
    }

    /**
     * 根据费用要素编码获取销售团队
     */
    private  DynamicObject getNeedSaleTeam(String number){
        QFilter qFilter = new QFilter("number","=",number);
        // Returns null when no cost element has this number or when it has no sales team.
        DynamicObject costElement = BusinessDataServiceHelper.loadSingle("yrpg_ebgt_costelement", "yrpg_ebgt_saleteam", new QFilter[]{qFilter});
        if (costElement!=null){
            DynamicObject saleTeam = costElement.getDynamicObject("yrpg_ebgt_saleteam");
            if (saleTeam!=null){
                return saleTeam;
            }else {
                return null;
            }
        }else {
            return null;
        }
    }
}
