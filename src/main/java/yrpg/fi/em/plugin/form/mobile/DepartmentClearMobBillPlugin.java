/*
 * On each field change, loads the yrpg_expensefilt record whose number equals the form's entity
 * type name, which supplies the company, department and entry field names and two head flags. When
 * the changed field is the configured company and the record has the company-head flag without the
 * department-head flag, it blanks the department and std_entrycostcenter on every row of the
 * configured entry. With no matching record, nothing happens.
 */
package yrpg.fi.em.plugin.form.mobile;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

public class DepartmentClearMobBillPlugin extends AbstractFormPlugin implements Plugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        //获取单据类型的编码
        String formId = getModel().getDataEntityType().toString();
        //得到费用过滤表实例化对象
        DynamicObject base=BusinessDataServiceHelper.loadSingle("yrpg_expensefilt", new QFilter[]{new QFilter("number", "=", formId)});
        if (base!=null) {
            //所需标识字段
            String depIdentifying=base.getString("yrpg_department");
            String comIdentifying=base.getString("yrpg_company");
            boolean ifcomhead=base.getBoolean("yrpg_ifcompanyhead");
            boolean ifdephead=base.getBoolean("yrpg_ifdepartmenthead");
            //判断所改变的字段是否为公司
            if(comIdentifying.equals(e.getProperty().getName())){
                //判断用户是不是分公司、部门负责人
                if(ifcomhead&&!ifdephead){
                	// Every row of the entry is cleared, not just the edited one.
                	String entryIdentifying=base.getString("yrpg_entry");
                    DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryIdentifying);
                    for(DynamicObject row:entryEntity) {
                    	//清空部门、成本中心
                    	row.set(depIdentifying, null);
                    	row.set("std_entrycostcenter", null);
                    }
                }
                // The refresh runs whenever the company field changed, even when the flags skip
                // the clearing.
                this.getView().updateView();
            }
        }
    }
   
}
