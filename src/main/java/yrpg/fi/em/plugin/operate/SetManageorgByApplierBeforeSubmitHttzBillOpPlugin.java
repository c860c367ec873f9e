/*
 * Before the submit transaction runs, this fills each bill's empty yrpg_manageorg with the
 * managementorg of the bos_user whose number matches the applier's number. Bills with a nonzero
 * srcsourceid are left untouched, so those bills are never filled. onPreparePropertys loads the
 * three fields that the transaction hook reads.
 */
package yrpg.fi.em.plugin.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

public class SetManageorgByApplierBeforeSubmitHttzBillOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("applier");
        e.getFieldKeys().add("yrpg_manageorg");
        e.getFieldKeys().add("srcsourceid");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            DynamicObject applier = bill.getDynamicObject("applier");
            String applierno = applier.getString("number");

            DynamicObject manageorg = bill.getDynamicObject("yrpg_manageorg");
            // ispush stays false only for a srcsourceid of 0. Any other value marks the bill as
            // pushed and skips the user lookup.
            Boolean ispush=false;

            long srcsourceid=bill.getLong("srcsourceid");
            if(!(srcsourceid==0)){
                ispush=true;
            }

            if (manageorg == null && !ispush) {
                QFilter numberFilter = new QFilter("number", "=", applierno);
                QFilter[] userfilters = new QFilter[]{numberFilter};
                DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id,managementorg", userfilters);
                // When no user matches, the field stays null. When several users match, the first
                // one loaded is used.
                if (users.length > 0) {
                    DynamicObject user = users[0];
                    bill.set("yrpg_manageorg", user.getDynamicObject("managementorg"));
                }
            }
        }

    }
}
