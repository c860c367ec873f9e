/*
 * Before the operation's transaction, this syncs reimbursement levels for employee records whose
 * yrpg_rank is not empty. It first collects the distinct companies that own the organizations in
 * each record's entryentity rows. It then loads the yrpg_reimbursement record whose number equals
 * the rank and applies its yrpg_level to that employee's er_reimbursesetting_rel records. Existing
 * settings for those companies are updated, and each company without a setting gets a new one. New
 * and changed settings from all entities are written in two batch calls at the end.
 */
package yrpg.fi.em.plugin.operate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * @description 报销级别同步
 */
public class ReimbursementLevelSynchronousOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("number");
        e.getFieldKeys().add("yrpg_rank");
        e.getFieldKeys().add("entryentity.dpt");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        List<DynamicObject> saveBills = new ArrayList<>();
        List<DynamicObject> updateBills = new ArrayList<>();
        for (DynamicObject dataEntity : e.getDataEntities()) {
            String rank = dataEntity.getString("yrpg_rank");   // 级别
            String number = dataEntity.getString("number");    // 员工编码
            // Entities with an empty rank are skipped and contribute no settings.
            if(!rank.isEmpty()) {
                DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity"); // 员工设置
                List<Long> orgIds = new ArrayList<>();
                for (DynamicObject row : entryentity) {
                    long dptId = row.getDynamicObject("dpt").getLong("id");  // 组织
                    Map<String, Object> companyInfoMap = OrgUnitServiceHelper.getCompanyfromOrg(dptId);  // 取此组织所属公司
                    // An organization whose company lookup returns an empty map is skipped; each
                    // company id is added once.
                    if(!companyInfoMap.isEmpty()) {
                        if(!orgIds.contains(((Long) companyInfoMap.get("id")))) {
                            orgIds.add(((Long) companyInfoMap.get("id")));  // 所属公司
                        }
                    }
                }
                QFilter qFilter = new QFilter("number","=",rank);  // 根据级别编码取级别单据
                // When no level record matches the rank, no settings are changed or created for
                // this entity.
                DynamicObject levelBill = BusinessDataServiceHelper.loadSingle("yrpg_reimbursement",new QFilter[] {qFilter});
                // 根据员工编码+组织 查询员工报销设置列表，更新级别
                if (levelBill != null) {
                    DynamicObject level = levelBill.getDynamicObject("yrpg_level"); // 级别
                        QFilter qFilter1 = new QFilter("user.number","=",number); // 报销人员  
                        QFilter qFilter2 = new QFilter("company.id","in",orgIds);  // 所属公司
                        DynamicObject[] bills = BusinessDataServiceHelper.load("er_reimbursesetting_rel",
                                "reimburselevel,company", new QFilter[] {qFilter1,qFilter2});
                        for (DynamicObject bill : bills) {
                            bill.set("reimburselevel", level);
                            // Removing each company that already has a setting leaves in orgIds
                            // only the companies that need a new setting.
                            orgIds.remove(bill.getDynamicObject("company").getLong("id"));
                            updateBills.add(bill);
                        }
                    //组织所属公司没有设置，直接新增,附上级别
                        for(Long orgId : orgIds) {
                            // Each new setting links this entity as the user, the looked-up level
                            // and the company id.
                            DynamicObject newBill = BusinessDataServiceHelper.newDynamicObject("er_reimbursesetting_rel");
                            newBill.set("user", dataEntity);
                            newBill.set("reimburselevel", level);
                            newBill.set("company", orgId);
                            saveBills.add(newBill);
                        }
                }
            }
        }
        DynamicObject[] saveBill = saveBills.toArray(new DynamicObject[0]);
        DynamicObject[] updateBill = updateBills.toArray(new DynamicObject[0]);
        // New settings are saved and existing ones updated in separate calls, after every entity
        // has been processed.
        SaveServiceHelper.save(saveBill);
        SaveServiceHelper.update(updateBill);
    }
}
