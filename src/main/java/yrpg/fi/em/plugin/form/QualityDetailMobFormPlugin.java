/*
 * Drives the yrpg_product field on a mobile expense-detail form opened from a parent bill: the
 * budget type is read from the parent view's data, while the entry rows come from this form's own
 * model. When the budget type number is LX001, the field is hidden unless some row's cost center
 * is listed in a yrpg_quality_costcenter record with status C and enable 1. Each row whose cost
 * center is not listed has its product cleared and its cell disabled. propertyChanged repeats this
 * when a cost center or the entry currency changes, and afterBindData applies it when the form's
 * data is first bound.
 */
package yrpg.fi.em.plugin.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 移动端明细表单插件：按质量信息化成本中心控制产品字段的显示与可编辑
 */
public class QualityDetailMobFormPlugin extends AbstractMobFormPlugin implements Plugin {


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty entity = e.getProperty();
        String dataEntityType = this.getModel().getDataEntityType().getName();
        String costCenterType = "";
        if("er_contractbill".equals(dataEntityType)){
            costCenterType = "entrycostcenter";
        }else{
            costCenterType = "std_entrycostcenter";
        }
        // A change of entrycurrency also triggers a refresh, alongside the cost-center column; any
        // other property is ignored.
        if (costCenterType.equals(entity.getName())||"entrycurrency".equals(entity.getName())) {
            // The budget type is taken from the parent view's model, not from this form's model,
            // so this handler needs the form to have a parent view.
            DynamicObject bill = this.getView().getParentView().getModel().getDataEntity();
            String bgtype = bill.getDynamicObject("yrpg_bgtype") != null ? bill.getDynamicObject("yrpg_bgtype").getString("number") : null;

            DynamicObjectCollection entityList = this.getModel().getEntryEntity("expenseentryentity");
            List<String> costcenterList = new ArrayList<>();
            for (DynamicObject entityBill : entityList) {
                DynamicObject costCenter = entityBill.getDynamicObject(costCenterType);
                if (costCenter != null) {
                    costcenterList.add(costCenter.getString("number"));
                }
            }
            QFilter costcenterFilter = new QFilter("yrpg_costcenter.number", "in", costcenterList);
            QFilter statusFilter = new QFilter("status", "=", "C");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            DynamicObject[] qualityCostCenter = BusinessDataServiceHelper.load("yrpg_quality_costcenter", "number,yrpg_costcenter.number,yrpg_costcenter.name", new QFilter[]{costcenterFilter, statusFilter,enableFilter});
            // LX001 with a match shows the field and with no match hides it; any other budget type
            // shows it and leaves row editability unchanged here.
            if ("LX001".equals(bgtype)&&qualityCostCenter.length>0) {
                getView().setVisible(true, "yrpg_product");
            } else if("LX001".equals(bgtype)&&qualityCostCenter.length==0){
                getView().setVisible(false, "yrpg_product");
            }else{
                getView().setVisible(true, "yrpg_product");
            }
            if ("LX001".equals(bgtype)) {
                for (DynamicObject entityBill : entityList) {
                    int seq = entityBill.getInt("seq");
                    DynamicObject entityCostCenter = entityBill.getDynamicObject(costCenterType);
                    if ("LX001".equals(bgtype)) {
                        // A row counts as enabled only if its cost-center number matches a loaded
                        // record; a row with no cost center stays false.
                        boolean enable = false;
                        for (DynamicObject costCenter : qualityCostCenter) {
                            if (entityCostCenter!=null&&costCenter.getDynamicObject("yrpg_costcenter").getString("number").equals(entityCostCenter.getString("number"))) {
                                enable = true;
                            }
                        }
                        if(!enable){ //成本中心不属于质量信息化成本中心时，清空产品字段
                            getView().getModel().setValue("yrpg_product",null,seq-1 );
                        }
                        // Disabling follows the clear, so a non-listed row ends empty and locked;
                        // seq 1 maps to row index 0. If the clear raises a property change for
                        // yrpg_product, the key check above ignores it.
                        getView().setEnable(enable, seq-1,"yrpg_product");
                    }
                }
            }
        }
    }


    @Override
    public void afterBindData(EventObject e) {
        // Reads the budget type from the parent bill, as propertyChanged does.
        DynamicObject bill =this.getView().getParentView().getModel().getDataEntity();
        String bgtype = bill.getDynamicObject("yrpg_bgtype") != null ? bill.getDynamicObject("yrpg_bgtype").getString("number") : null;
        if ("LX001".equals(bgtype)) {
            String dataEntityType = this.getModel().getDataEntityType().getName();
            String costCenterType = "";
            if("er_contractbill".equals(dataEntityType)){
                costCenterType = "entrycostcenter";
            }else{
                costCenterType = "std_entrycostcenter";
            }
            DynamicObjectCollection entityList = this.getModel().getEntryEntity("expenseentryentity");
            List<String> costcenterList = new ArrayList<>();
            for (DynamicObject entityBill : entityList) {
                DynamicObject costCenter = entityBill.getDynamicObject(costCenterType);
                if (costCenter != null) {
                    costcenterList.add(costCenter.getString("number"));
                }
            }
            QFilter costcenterFilter = new QFilter("yrpg_costcenter.number", "in", costcenterList);
            QFilter statusFilter = new QFilter("status", "=", "C");
            QFilter enableFilter = new QFilter("enable", "=", "1");
            DynamicObject[] qualityCostCenter = BusinessDataServiceHelper.load("yrpg_quality_costcenter", "number,yrpg_costcenter.number,yrpg_costcenter.name", new QFilter[]{costcenterFilter, statusFilter,enableFilter});
            // Visibility depends on any row matching; an LX001 bill with no listed cost center
            // hides the field entirely.
            if (qualityCostCenter.length>0) {
                getView().setVisible(true, "yrpg_product");
            }else{
                getView().setVisible(false, "yrpg_product");
            }
            // Applies the same per-row rule as propertyChanged once data is bound, so rows opened
            // with a non-listed cost center start cleared and locked.
            for (DynamicObject entityBill : entityList) {
                int seq = entityBill.getInt("seq");
                DynamicObject entityCostCenter = entityBill.getDynamicObject(costCenterType);
                if ("LX001".equals(bgtype)) {
                    boolean enable = false;
                    for (DynamicObject costCenter : qualityCostCenter) {
                        if (entityCostCenter!=null&&costCenter.getDynamicObject("yrpg_costcenter").getString("number").equals(entityCostCenter.getString("number"))) {
                            enable = true;
                        }
                    }
                    if(!enable){ //成本中心不属于质量信息化成本中心时，清空产品字段
                        getView().getModel().setValue("yrpg_product",null,seq-1 );
                    }
                    getView().setEnable(enable, seq-1,"yrpg_product");
                }
            }
        }
    }
}
