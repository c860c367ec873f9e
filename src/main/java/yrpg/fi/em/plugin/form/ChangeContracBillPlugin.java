/*
 * Runs when the bar_submit toolbar item is clicked on a bill of type er_changecontractbill_BT_S
 * with change type A. It sums expenseamount over all expense entry rows and spreads that sum over
 * the project write-off rows in place. A negative sum is spread from the last row backward,
 * limited by each row's original write-off. A positive sum is spread from the first row forward,
 * limited by each row's remaining project amount. Each touched row gets the same value in
 * yrpg_writeoffamount and oriprojectwriteoffamount.
 */
package yrpg.fi.em.plugin.form;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.events.ItemClickEvent;
import kd.sdk.plugin.Plugin;

public class ChangeContracBillPlugin extends AbstractBillPlugIn implements Plugin{
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners(new String[]{"bar_submit"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if("bar_submit".equals(itemKey)) {
            DynamicObject stdbilltype = (DynamicObject) this.getModel().getValue("stdbilltype");
            String stdbilltypeNumber = stdbilltype.getString("number");
            String changetype = (String) this.getModel().getValue("changetype");
            if ("er_changecontractbill_BT_S".equals(stdbilltypeNumber) && "A".equals(changetype)) {
                // 得到申请单金额
                DynamicObjectCollection expenseentryentity = this.getModel().getEntryEntity("expenseentryentity");
                BigDecimal sumExenseamount = BigDecimal.ZERO;
                for (DynamicObject expenseentry : expenseentryentity) {
                    BigDecimal expenseamount = expenseentry.getBigDecimal("expenseamount");
                    sumExenseamount = sumExenseamount.add(expenseamount);
                }
                // 维护核销行
                DynamicObjectCollection projectentryentity = this.getModel().getEntryEntity("projectentryentity");
                // A zero sum matches neither branch, so the write-off rows are left as they were.
                if(sumExenseamount.compareTo(new BigDecimal(0))<0){
                    if(projectentryentity.size()>0){
                        for (int i = projectentryentity.size()-1;i>=0;i--) {
                            DynamicObject endprojectentry=projectentryentity.get(i);
                            BigDecimal oriwriteoffamount = endprojectentry.getBigDecimal("yrpg_oriwriteoffamount");
                            // Each row absorbs at most the negative of its original write-off.
                            // Example: sum -150, original write-offs 100 and 80. The last row
                            // gives 80-150=-70, so it gets -80 and the sum becomes -70. The
                            // previous row gives 100-70=30>=0, so it gets -70 and the loop stops.
                            BigDecimal oriaddsumamount=oriwriteoffamount.add(sumExenseamount);
                            if(oriaddsumamount.compareTo(new BigDecimal(0))>=0){
                                endprojectentry.set("yrpg_writeoffamount",sumExenseamount);
                                endprojectentry.set("oriprojectwriteoffamount",sumExenseamount);
                                // Rows not reached before the loop stops keep their previous
                                // write-off values.
                                break;
                            }else{
                                endprojectentry.set("yrpg_writeoffamount",oriwriteoffamount.negate());
                                endprojectentry.set("oriprojectwriteoffamount",oriwriteoffamount.negate());
                                sumExenseamount=oriaddsumamount;
                            }
                        }
                    }
                }else if(sumExenseamount.compareTo(new BigDecimal(0))>0){
                    if(projectentryentity.size()>0){
                        for (int i = 0;i<projectentryentity.size();i++) {
                            DynamicObject endprojectentry=projectentryentity.get(i);
                            BigDecimal projectamount = endprojectentry.getBigDecimal("yrpg_projectamount");
                            BigDecimal oriwriteoffamount = endprojectentry.getBigDecimal("yrpg_oriwriteoffamount");
                            // Room left on a row is its project amount minus its original
                            // write-off. Example: sum 150 and a first row of 200-120=80; 80-150<0,
                            // so it gets 80 and 70 remains. A second row of 100-0=100 gives
                            // 100-70>=0, so it gets 70 and the loop stops.
                            BigDecimal subtractamount=projectamount.subtract(oriwriteoffamount);
                            BigDecimal oriaddsumamount=subtractamount.subtract(sumExenseamount);

                            if(oriaddsumamount.compareTo(new BigDecimal(0))>=0){
                                endprojectentry.set("yrpg_writeoffamount",sumExenseamount);
                                endprojectentry.set("oriprojectwriteoffamount",sumExenseamount);
                                break;
                            }else{
                                endprojectentry.set("yrpg_writeoffamount",subtractamount);
                                endprojectentry.set("oriprojectwriteoffamount",subtractamount);
                                sumExenseamount=(sumExenseamount.subtract(subtractamount));
                            }
                        }
                    }
                }
            }
        }

    }
}
