/*
 * Blocks the operation on bills whose yrpg_type has number "er_tripreimbursebill_WB" when any
 * expense row under any trip entry uses expense item "999" or "998" with a nonzero original
 * amount. onPreparePropertys loads the type and the nested expense fields first.
 * beforeExecuteOperationTransaction then walks every bill, every trip entry and every expense row,
 * and throws on the first match it finds.
 */
package yrpg.fi.em.plugin.operate;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.sdk.plugin.Plugin;

public class CheckTypeBeforeSubmitTripReimburseBillOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The nested keys follow tripentry, then entryentity, then the field, matching the
        // two-level loops below so that they can read these values.
        e.getFieldKeys().add("yrpg_type");
        e.getFieldKeys().add("tripentry.entryentity.expenseitem");
        e.getFieldKeys().add("tripentry.entryentity.orientryamount");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] billobjs = e.getDataEntities();
        for(DynamicObject billobj : billobjs) {
            DynamicObject billTypeobj = billobj.getDynamicObject("yrpg_type");
            String typeno = billTypeobj.getString("number");
            // Bills of any other type skip all row checks.
            if("er_tripreimbursebill_WB".equals(typeno)) {
                DynamicObjectCollection tripentrys = billobj.getDynamicObjectCollection("tripentry");
                for(int i=0 ;i<tripentrys.size();i++) {
                    DynamicObject tripentry = tripentrys.get(i);
                    DynamicObjectCollection entryentitys = tripentry.getDynamicObjectCollection("entryentity");
                    for(int j=0 ;j<entryentitys.size();j++) {
                        DynamicObject entryentity =  entryentitys.get(j);
                        DynamicObject expenseitem = entryentity.getDynamicObject("expenseitem");
                        if("999".equals(expenseitem.getString("number"))){
                            BigDecimal orientryamount = entryentity.getBigDecimal("orientryamount");
                            // compareTo ignores scale, so 0 and 0.00 both pass while 0.01 throws.
                            if(new BigDecimal(0).compareTo(orientryamount)!=0) {
                                throw new KDBizException("单据类型为客户代订时，没有出差补贴和住宿节约奖");
                            }
                        }
                        // Same rule as for "999"; both items share one exception message.
                        if("998".equals(expenseitem.getString("number"))){
                            BigDecimal orientryamount = entryentity.getBigDecimal("orientryamount");
                            if(new BigDecimal(0).compareTo(orientryamount)!=0) {
                                throw new KDBizException("单据类型为客户代订时，没有出差补贴和住宿节约奖");
                            }
                        }
                    }
                }
            }
        }

    }
}
