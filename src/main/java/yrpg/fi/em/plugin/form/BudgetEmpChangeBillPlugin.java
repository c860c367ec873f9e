/*
 * Fills the EPM organization field yrpg_epm_org from the cost center of a budget staffing change
 * bill. On each field change, when the header type yrpg_bgtype has number LX002, the code reads
 * the configured cost-center path for this bill's entity from yrpg_matrix_checkitem. That path is
 * either a header field name or entry.field. A change to that field, or to the type itself, makes
 * setValue map the cost center's number through eb_dimmembermapping and write the mapped member
 * id. With any other type, a type change clears yrpg_epm_org on the header or on every entry row.
 */
package yrpg.fi.em.plugin.form;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

public class BudgetEmpChangeBillPlugin extends AbstractBillPlugIn implements Plugin {
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 组织内换岗-根据部门带出EPM组织
        String key = e.getProperty().getName();
        // 变更类型 组织内增员 带出EPM组织
        DynamicObject bgtype = this.getModel().getDataEntity().getDynamicObject("yrpg_bgtype");
        // While the type is LX002, the configuration lookup runs on every field change. It throws
        // when no yrpg_matrix_checkitem row matches this bill's entity name or when that row's
        // yrpg_costcenter is null.
        if (bgtype!=null && "LX002".equals(bgtype.getString("number"))){
            QFilter filter = new QFilter("number", "=", this.getModel().getDataEntity().getDataEntityType().getName());
            QFilter[] filters = new QFilter[]{filter};
            DynamicObject[] costCenter =BusinessDataServiceHelper.load("yrpg_matrix_checkitem", "number,name,yrpg_costcenter", filters);
            if (costCenter.length <= 0 || costCenter[0].getString("yrpg_costcenter") == null) {
                throw new KDBizException("属性字段配置表中未配置【" + this.getModel().getDataEntity().getDataEntityType().getName() + "】单据的成本中心，请联系管理员！");
            }
            String cost = "";
            String fullCost = costCenter[0].getString("yrpg_costcenter");
            // The configured path is split at the first dot. For a value like entry.costfield,
            // cost becomes costfield and is compared with the changed field's name. Without a dot,
            // the whole value is the field name.
            if(fullCost.indexOf(".")!=-1){
                cost = fullCost.substring(fullCost.indexOf(".") + 1);
            }else {
                cost = fullCost;
            }
            if (cost.equals(key)){
                // Only the first entry of the change set supplies the row index. For a header
                // field the index is still passed, but the header branch of setValue does not read
                // it.
                int rowIndex = e.getChangeSet()[0].getRowIndex();
                this.setValue(fullCost,rowIndex);
            }
            // 主表变更类型改为LX002时，重新带出各行EPM组织
            if ("yrpg_bgtype".equals(key)){
                if(fullCost.indexOf(".")!=-1){
                    // Rows are addressed by seq minus one, which turns the one-based seq into the
                    // zero-based index that setValue passes to the entry collection.
                    DynamicObjectCollection entityBills = getModel().getEntryEntity(fullCost.substring(0,fullCost.indexOf(".")));
                    for (DynamicObject entity : entityBills) {
                        setValue(fullCost,entity.getInt("seq")-1);
                    }
                }else{
                    // The header branch of setValue never reads this -1.
                    setValue(fullCost,-1);
                }

            }
        }else {
            if ("yrpg_bgtype".equals(key)){
                QFilter filter = new QFilter("number", "=", this.getModel().getDataEntity().getDataEntityType().getName());
                QFilter[] filters = new QFilter[]{filter};
                DynamicObject[] costCenter =BusinessDataServiceHelper.load("yrpg_matrix_checkitem", "number,name,yrpg_costcenter", filters);
                if (costCenter.length <= 0 || costCenter[0].getString("yrpg_costcenter") == null) {
                    throw new KDBizException("属性字段配置表中未配置【" + this.getModel().getDataEntity().getDataEntityType().getName() + "】单据的成本中心，请联系管理员！");
                }
                String fullCost = costCenter[0].getString("yrpg_costcenter");
                if(fullCost.indexOf(".")!=-1){
                    // Clears the field in each row by index, from 0 up to the row count of the
                    // configured entry.
                    int entityNum = this.getModel().getEntryRowCount(fullCost.substring(0,fullCost.indexOf(".")));
                    for (int i = 0; i < entityNum; i++) {
                        getView().getModel().setValue("yrpg_epm_org",null,i);
                    }
                }else{
                    getView().getModel().setValue("yrpg_epm_org",null);
                }
            }
        }

    }
    /**
     * Reads the cost center at the configured path, either the header field or the field in the
     * entry row at rowIndex. If it is set, the method queries the mapping for model YZJ002 and
     * dimension Entity whose entry business number equals the cost center's number. The first
     * match's dimmember id is written to yrpg_epm_org, and no match writes null. An empty cost
     * center leaves the field unchanged.
     */
    public void setValue(String fullCost,int rowIndex){
        // 数据集模型
        QFilter modelFilter = new QFilter("model.shownumber", "=", "YZJ002");
        // 成员维度
        QFilter dimFilter = new QFilter("dimnumber", "=", "Entity");
        // 数据库传过来的字段名称 根据单据不同而不同
        DynamicObject costcenter = null;
        if(fullCost.indexOf(".")!=-1){
            costcenter = this.getModel().getEntryEntity(fullCost.substring(0,fullCost.indexOf("."))).get(rowIndex);
            costcenter = costcenter.getDynamicObject(fullCost.substring(fullCost.indexOf(".") + 1));
        }else{
            costcenter = this.getModel().getDataEntity().getDynamicObject(fullCost);
        }
        if(costcenter!=null){
            String costPkId = costcenter.getString("number");
            QFilter costFilter = new QFilter("entryentity.biznumber", "=", costPkId);
            // 查询维度成员映射
            DynamicObjectCollection empBills = QueryServiceHelper.query("eb_dimmembermapping", "number,name,entryentity.bizmember,entryentity.showbizmember,entryentity.biznumber,entryentity.dimmember,entryentity.showdimmember,entryentity.dimmemnumber", new QFilter[]{modelFilter,dimFilter,costFilter});
            if(empBills.size()>0){
                if(fullCost.indexOf(".")!=-1){
                    getView().getModel().setValue("yrpg_epm_org", empBills.get(0).getLong("entryentity.dimmember"),rowIndex);
                }else{
                    getView().getModel().setValue("yrpg_epm_org", empBills.get(0).getLong("entryentity.dimmember"));
                }
            }else{
                if(fullCost.indexOf(".")!=-1){
                    getView().getModel().setValue("yrpg_epm_org", null,rowIndex);
                }else{
                    getView().getModel().setValue("yrpg_epm_org", null);
                }
            }
        }



    }
}
