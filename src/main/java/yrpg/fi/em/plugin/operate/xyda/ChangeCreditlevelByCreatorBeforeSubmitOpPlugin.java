/*
 * Before the submit transaction runs, each bill's yrpg_creditlevel is filled from the credit file
 * of the bill's creator. onPreparePropertys asks for the creator and target fields so that the
 * transaction event can read and write them. Each bill then runs one query on task_creditfiles,
 * matched by the creator's user number.
 */
package yrpg.fi.em.plugin.operate.xyda;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 *根据创建人的信用档案带出信用等级
 */
public class ChangeCreditlevelByCreatorBeforeSubmitOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Without these keys the fields would not be loaded into the entities handed to
        // beforeExecuteOperationTransaction.
        e.getFieldKeys().add("creator");
        e.getFieldKeys().add("yrpg_creditlevel");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        DynamicObject[] bills = e.getDataEntities();
        for(DynamicObject bill : bills){
            DynamicObject applier = bill.getDynamicObject("creator");

            QFilter userFilter = new QFilter("user.number", "=", applier.getString("number"));
            QFilter[] creditfilesfilters = {userFilter};
            DynamicObject[] creditfiles =  BusinessDataServiceHelper.load("task_creditfiles","id,creditlevel", creditfilesfilters);
            // When several credit files match, the first one returned wins. With no match,
            // yrpg_creditlevel keeps its previous value.
            if(creditfiles.length>0){
                bill.set("yrpg_creditlevel",creditfiles[0].getDynamicObject("creditlevel"));
            }
        }
    }
}
