/*
 * Spreads the total expense amount over the project write-off rows each time an expenseamount
 * value changes, for bill type er_changecontractbill_BT_S with change type C. Afterwards the
 * projectentryentity grid is refreshed. The total of all expense rows drives the split, not just
 * the changed row. Negative totals go from the last row backward, positive totals from the first
 * row forward, and a zero total sets every row's write-off to zero. Each touched row gets the same
 * value in yrpg_writeoffamount and projectwriteoffamount.
 */
package yrpg.fi.em.plugin.form;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.plugin.Plugin;

public class ChangeContracFormPlugin extends AbstractFormPlugin implements Plugin{
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        if("expenseamount".equals(propertyName)){
            // 得到单据类型
            Object stdbilltype = this.getModel().getValue("stdbilltype");
            DynamicObject stdbilltype1 = (DynamicObject) this.getModel().getValue("stdbilltype");
            String stdbilltypeNumber = stdbilltype1.getString("number");
            String changetype = (String) this.getModel().getValue("changetype");
            if("er_changecontractbill_BT_S".equals(stdbilltypeNumber) && "C".equals(changetype)){
                // 得到申请单金额
                DynamicObjectCollection expenseentryentity = this.getModel().getEntryEntity("expenseentryentity");
                BigDecimal sumExenseamount=BigDecimal.ZERO;
                for (DynamicObject expenseentry : expenseentryentity) {
                    BigDecimal expenseamount = expenseentry.getBigDecimal("expenseamount");
                    sumExenseamount=sumExenseamount.add(expenseamount);
                }
                // 维护核销行
                DynamicObjectCollection projectentryentity = this.getModel().getEntryEntity("projectentryentity");
                if(sumExenseamount.compareTo(new BigDecimal(0))<0){
                    if(projectentryentity.size()>0){
                        for (int i = projectentryentity.size()-1;i>=0;i--) {
                            DynamicObject endprojectentry=projectentryentity.get(i);
                            BigDecimal projectamount = endprojectentry.getBigDecimal("yrpg_projectamount");
                            BigDecimal projectcanamount = endprojectentry.getBigDecimal("yrpg_projectcanamount");
                            // A row absorbs a negative amount down to minus (project amount less
                            // can-amount). Example: a last row of 300-200=100 with total -50 gives
                            // 50>=0, so the row gets -50 and the loop stops. With total -150, the
                            // row gets -100 and -50 moves on to the previous row.
                            BigDecimal projectaddamount=projectamount.subtract(projectcanamount);
                            BigDecimal oriaddsumamount = projectaddamount.add(sumExenseamount);
                            if(oriaddsumamount.compareTo(new BigDecimal(0))>=0){
                                endprojectentry.set("yrpg_writeoffamount",sumExenseamount);
                                endprojectentry.set("projectwriteoffamount",sumExenseamount);
                                break;
                            }else{
                                endprojectentry.set("yrpg_writeoffamount",projectaddamount.negate());
                                endprojectentry.set("projectwriteoffamount",projectaddamount.negate());

                                sumExenseamount=(oriaddsumamount);
                            }
                        }
                    }
                }else if(sumExenseamount.compareTo(new BigDecimal(0))>0){
                    if(projectentryentity.size()>0){
                        for (int i = 0;i<projectentryentity.size();i++) {
                            DynamicObject endprojectentry=projectentryentity.get(i);
                            BigDecimal projectcanamount = endprojectentry.getBigDecimal("yrpg_projectcanamount");
                            // Positive totals are capped per row by yrpg_projectcanamount.
                            // Example: total 120 and a first row with can-amount 50, so that row
                            // gets 50 and 70 remains. A second row with can-amount 100 gets 70,
                            // and the loop stops.
                            BigDecimal oriaddsumamount=projectcanamount.subtract(sumExenseamount);
                            if(oriaddsumamount.compareTo(new BigDecimal(0))>=0){
                                endprojectentry.set("yrpg_writeoffamount",sumExenseamount);
                                endprojectentry.set("projectwriteoffamount",sumExenseamount);
                                break;
                            }else{
                                endprojectentry.set("yrpg_writeoffamount",projectcanamount);
                                endprojectentry.set("projectwriteoffamount",projectcanamount);
                                sumExenseamount=(sumExenseamount.subtract(projectcanamount));
                            }
                        }
                    }
                }else if(sumExenseamount.compareTo(new BigDecimal(0))==0){
                    if(projectentryentity.size()>0){
                        for (int i = 0;i<projectentryentity.size();i++) {
                            DynamicObject endprojectentry=projectentryentity.get(i);
                            endprojectentry.set("yrpg_writeoffamount",new BigDecimal(0));
                            endprojectentry.set("projectwriteoffamount",new BigDecimal(0));
                        }
                    }
                }


            }
            // The grid refresh runs after any expenseamount change, even when the bill type or
            // change type did not match.
            this.getView().updateView("projectentryentity");
        }
    }

}
