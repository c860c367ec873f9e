/*
 * When the transaction begins, this copies each employee payer's yrpg_rank from bos_user onto that
 * payer's account entry row, so the bill keeps the rank read at this point. Only rows whose
 * payertype is er_payeer are changed, and rows with any other type keep their yrpg_rank.
 */
package yrpg.fi.em.plugin.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

public class SubmitSetPayerRankOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("accountentry");
        e.getFieldKeys().add("accountentry.payertype");
        // The nested payer.payer id is loaded because the user lookup uses the inner payer's
        // primary key, not the outer row value.
        e.getFieldKeys().add("accountentry.payer.payer.id");
        e.getFieldKeys().add("accountentry.yrpg_rank");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject info : dataEntities) {
           DynamicObjectCollection accountentry= info.getDynamicObjectCollection("accountentry");
            for(DynamicObject entry:accountentry){
                String payertype=entry.getString("payertype");
                if("er_payeer".equals(payertype)){//payertype 为员工
                    DynamicObject payer=entry.getDynamicObject("payer");
                    // Rows missing either the payer or its inner payer are skipped, and their rank
                    // stays unchanged.
                    if(payer==null)continue;
                    if(payer.getDynamicObject("payer")==null)continue;
                    DynamicObject user=BusinessDataServiceHelper.loadSingle(payer.getDynamicObject("payer").getPkValue()
                    ,"bos_user","yrpg_rank");//获取员工职级
                    // A null result leaves the row's rank as it was. Otherwise the user's rank is
                    // written as a string.
                    if(user!=null){
                        entry.set("yrpg_rank",user.getString("yrpg_rank"));//设置单据录入职级
                    }
                }
            }
        }
    }
}
