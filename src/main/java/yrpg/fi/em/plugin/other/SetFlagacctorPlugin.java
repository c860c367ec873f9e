/*
 * Write-out step for an early warning that flags warned bills whose yrpg_acquiringstatus is "2".
 * Each bill is reloaded by primary key and entity type name with only the id and the two status
 * fields. yrpg_iswarn is then set to true on the bills that match, and they are saved together in
 * one update.
 */
package yrpg.fi.em.plugin.other;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.earlywarn.EarlyWarnContext;
import kd.bos.entity.earlywarn.warn.plugin.IEarlyWarnWriteOut;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SetFlagacctorPlugin implements IEarlyWarnWriteOut {
    @Override
    public void writeOut(DynamicObjectCollection dynamicObjectCollection, EarlyWarnContext earlyWarnContext) {
        DynamicObjectCollection bills = new DynamicObjectCollection();
        for (DynamicObject bill : dynamicObjectCollection) {
            DynamicObject  dynamicObject= BusinessDataServiceHelper.loadSingle(bill.getPkValue(),bill.getDynamicObjectType().getName(),"id,yrpg_iswarn,yrpg_acquiringstatus");
            if("2".equals(dynamicObject.getString("yrpg_acquiringstatus"))){
                dynamicObject.set("yrpg_iswarn", true);
                bills.add(dynamicObject);
            }
        }
        // No save call is made when no bill matched.
        if(bills.size()>0){
            SaveServiceHelper.update(bills.toArray(new DynamicObject[]{}));
        }
    }
}
