/*
 * Mobile detail form logic. When std_entrycostcenter changes and the parent bill's yrpg_bgtype
 * number is LX002, it maps the new cost center's number through eb_dimmembermapping and writes the
 * mapped member id to yrpg_epm_org on the same row.
 */
package yrpg.fi.em.plugin.form;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

public class BudgetEmpChangeDetailMobBillPlugin extends AbstractMobBillPlugIn implements Plugin {
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 组织内换岗-根据部门带出EPM组织
        String key = e.getProperty().getName();
        if ("std_entrycostcenter".equals(key)){
            // The type is read from the parent view's bill, not from this form's own model, so
            // this form needs a parent bill view.
            DynamicObject bill =getView().getParentView().getModel().getDataEntity();
            String bgtype = bill.getDynamicObject("yrpg_bgtype")!=null? bill.getDynamicObject("yrpg_bgtype").getString("number") : null;
            if (bgtype!=null && "LX002".equals(bgtype)){
                ChangeData data = e.getChangeSet()[0];
                DynamicObject cost = (DynamicObject)data.getNewValue();
                // Clearing the cost center yields a null new value and leaves yrpg_epm_org as it
                // is.
                if(cost!=null){
                    this.setValue(cost.getString("number"),data.getRowIndex());
                }
            }
        }
    }
    public void setValue(String costcenter,int rowIndex){
        // 数据集模型
        QFilter modelFilter = new QFilter("model.shownumber", "=", "YZJ002");
        // 成员维度
        QFilter dimFilter = new QFilter("dimnumber", "=", "Entity");
       // Runs the same mapping query as BudgetEmpChangeBillPlugin.setValue, but is keyed directly
       // by the cost-center number. It writes the first match's dimmember to the given row, or
       // null when nothing matches. An empty number changes nothing.
       if(StringUtils.isNotEmpty(costcenter)){
            QFilter costFilter = new QFilter("entryentity.biznumber", "=", costcenter);
            // 查询维度成员映射
            DynamicObjectCollection empBills = QueryServiceHelper.query("eb_dimmembermapping", "number,name,entryentity.bizmember,entryentity.showbizmember,entryentity.biznumber,entryentity.dimmember,entryentity.showdimmember,entryentity.dimmemnumber", new QFilter[]{modelFilter,dimFilter,costFilter});
            if(empBills.size()>0){
                getView().getModel().setValue("yrpg_epm_org", empBills.get(0).getLong("entryentity.dimmember"),rowIndex);
            }else{
                getView().getModel().setValue("yrpg_epm_org", null,rowIndex);
            }
        }
    }
}
