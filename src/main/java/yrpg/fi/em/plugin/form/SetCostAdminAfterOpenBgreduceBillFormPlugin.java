/*
 * Fills the yrpg_costadmin field of entry rows with the organization of the creator's
 * non-part-time department. On a new bill every row still empty is filled; after a "newentry"
 * operation only the last row is set. Both paths run the same lookup: the bos_user row for the
 * creator with ispartjob false yields a department id, which is loaded from cache as a bos_org
 * object.
 */
package yrpg.fi.em.plugin.form;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

public class SetCostAdminAfterOpenBgreduceBillFormPlugin extends AbstractFormPlugin implements Plugin {

    /**
     * Runs once the data of a new bill has been created, so default rows receive the creator's
     * department before the user edits them.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 获取单据实体对象
        DynamicObject bill = this.getModel().getDataEntity(true);
        // 获取当前单据创建人所属部门
        QFilter useridFilter = new QFilter("id", "=", bill.getDynamicObject("creator").getLong("id"));
        QFilter deptFilter = new QFilter("entryentity.ispartjob", "=", false);
        QFilter[] userfilters = {useridFilter,deptFilter};
        // queryOne returns one flattened user-and-department row; with no non-part-time department
        // it returns null and nothing is filled.
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,number,entryentity.dpt.number,entryentity.dpt.id", userfilters);
        DynamicObject  company = null;
        if (user != null){
           company = BusinessDataServiceHelper.loadSingleFromCache(user.getLong("entryentity.dpt.id"),"bos_org");
        }
        if(company != null){
            DynamicObjectCollection entryentitys = bill.getDynamicObjectCollection("entryentity");
            if(entryentitys.size()>0){
                for(DynamicObject entryentity : entryentitys){
                    DynamicObject costadmin = entryentity.getDynamicObject("yrpg_costadmin");
                    // Rows that already have a cost admin keep it.
                    if(costadmin == null ){
                        // 可以赋值
                        entryentity.set("yrpg_costadmin", company);
                    }
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate operate = (FormOperate)afterDoOperationEventArgs.getSource();
        String operateKey = operate.getOperateKey();
        // 插入行后
        if ("newentry".equalsIgnoreCase(operateKey)) {
            // The lookup below assumes the inserted row is the last one in the entry.
            this.setCostAdminAfterAddNewRows();
        }
    }

    public void setCostAdminAfterAddNewRows(){
        // 获取单据实体对象
        DynamicObject bill = this.getModel().getDataEntity(true);
        // 获取当前单据创建人所属部门
        QFilter useridFilter = new QFilter("id", "=", bill.getDynamicObject("creator").getLong("id"));
        QFilter deptFilter = new QFilter("entryentity.ispartjob", "=", false);
        QFilter[] userfilters = {useridFilter,deptFilter};
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,number,entryentity.dpt.number,entryentity.dpt.id", userfilters);
        DynamicObject  company = null;
        if (user != null){
            company = BusinessDataServiceHelper.loadSingleFromCache(user.getLong("entryentity.dpt.id"),"bos_org");
        }
        if (company != null){
            DynamicObjectCollection entryentitys = bill.getDynamicObjectCollection("entryentity");
            // The last row is set unconditionally, overwriting any value it already holds.
            DynamicObject entryentity = entryentitys.get(entryentitys.size()-1);
            entryentity.set("yrpg_costadmin", company);
        }
        // Refreshes the entry grid so the new value appears; this runs even when no company was
        // found.
        this.getView().updateView("entryentity");
    }

}
