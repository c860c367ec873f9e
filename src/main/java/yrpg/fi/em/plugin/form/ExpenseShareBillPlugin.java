/*
 * After the confirmshare operation, copies the cost element, product and business references from
 * the waiting entries onto the expense entries, then refreshes the expense entry grid. Each
 * expense row is paired with the waiting row whose primary key equals the row's lkwaitentryid.
 */
package yrpg.fi.em.plugin.form;

import com.alibaba.druid.util.StringUtils;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.sdk.plugin.Plugin;

public class ExpenseShareBillPlugin extends AbstractBillPlugIn implements Plugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate formOperate = (FormOperate) afterDoOperationEventArgs.getSource();
        // Other operations pass straight through after the base handler runs.
        if (StringUtils.equals("confirmshare", formOperate.getOperateKey())) {
            // 更新成本要素、产品、业务
            DynamicObject dataEntity = getModel().getDataEntity();
            DynamicObjectCollection expenseentryentity = dataEntity.getDynamicObjectCollection("expenseentryentity");
            DynamicObjectCollection waitentity = dataEntity.getDynamicObjectCollection("expenseentryentity_wait");
            for (DynamicObject row : expenseentryentity) {
                String entryID = row.getString("lkwaitentryid");
                // Nested scan: every expense row checks every waiting row, so the cost grows with
                // the product of the two row counts.
                for (DynamicObject waitRow : waitentity) {
                    String pkValue = waitRow.getPkValue().toString();
                    if (entryID.equals(pkValue)) {
                        DynamicObject costelem = waitRow.getDynamicObject("yrpg_costelem");
                        DynamicObject product = waitRow.getDynamicObject("yrpg_product");
                        DynamicObject business = waitRow.getDynamicObject("yrpg_business");

                        row.set("yrpg_costelem11", costelem);
                        row.set("yrpg_product11", product);
                        row.set("yrpg_business11", business);

                    }
                }
            }

            // Values set directly on the data entity are shown only after this refresh.
            getView().updateView("expenseentryentity");


        }

    }
}
