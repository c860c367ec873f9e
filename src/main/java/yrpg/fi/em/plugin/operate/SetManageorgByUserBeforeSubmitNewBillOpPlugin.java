/*
 * This fills an empty yrpg_manageorg before submit, using the managementorg of the bos_user whose
 * number equals the number of the bill's yrpg_person. Bills with no yrpg_person are skipped, and
 * so are bills whose yrpg_manageorg is already set, so an existing value is never replaced.
 */
package yrpg.fi.em.plugin.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 申请人改为根据人员，再匹配职员找到管理组织信息
 * 根据申请人自动带出管理组织信息
 */
public class SetManageorgByUserBeforeSubmitNewBillOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("yrpg_person");
        e.getFieldKeys().add("yrpg_manageorg");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills){
            DynamicObject applier = bill.getDynamicObject("yrpg_person");
            // A missing yrpg_person skips that bill without error and leaves yrpg_manageorg as it
            // was.
            if(applier!=null) {
                String applierno = applier.getString("number");

                DynamicObject manageorg = bill.getDynamicObject("yrpg_manageorg");

                if (manageorg == null) {
                    // The person's number is compared with user numbers, so the lookup only
                    // succeeds when both use the same number.
                    QFilter numberFilter = new QFilter("number", "=", applierno);
                    QFilter[] userfilters = new QFilter[]{numberFilter};
                    DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id,managementorg", userfilters);
                    // With no matching user the field stays null. Otherwise the first match
                    // supplies the org.
                    if (users.length > 0) {
                        DynamicObject user = users[0];
                        bill.set("yrpg_manageorg", user.getDynamicObject("managementorg"));
                    }
                }
            }
        }

    }
}
