/*
 * After new data is created, trims the contract entry collection down to its first row, unless
 * billstatus is "A".
 */
package yrpg.fi.em.plugin.form.mobile;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.plugin.Plugin;

/**
 * @Description: 非暂存状态的单据创建数据后，合同分录只保留第一条，其余删除
 */
public class OnlyOneContractEntryAfterOpenPublicreimburForMobFormPlugin extends AbstractFormPlugin implements Plugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //实体
        DynamicObject bill = this.getModel().getDataEntity();
        //单据状态
        String billstatus = bill.getString("billstatus");
        //不是暂存状态
        if(!"A".equals(billstatus)){
            DynamicObjectCollection contractentrys = bill.getDynamicObjectCollection("contractentry");
            // Collections of zero or one row are left as they are.
            if(contractentrys.size() > 1){
                for (int i = 0; i < contractentrys.size(); i++) {
                    if(i>0){
                        // Removing at i shifts later rows down, and i-- with the loop's i++ lands
                        // on index 1 again. With 3 rows, index 1 is removed twice, leaving only
                        // row 0.
                        contractentrys.remove(i);
                        //索引回退一位
                        i--;
                    }
                }
            }
        }
    }
}
