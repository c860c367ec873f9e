package yrpg.fi.em.plugin.task;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

public class UpdateApplyStatusTask extends AbstractTask implements Plugin {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {

        // Both filters in the array must match for a bill to load.
        QFilter qFilter1 = new QFilter("billstatus", "=", "E");
        QFilter qFilter2 = new QFilter("yrpg_type.number", "=", "er_dailyapplybill_RCFY");
        DynamicObject[] bills = BusinessDataServiceHelper.load(
                "er_dailyapplybill",
                "id,billstatus,balanceamount",
                new QFilter[]{qFilter1, qFilter2}
        );
        List<DynamicObject> updateBillsList = new ArrayList<>();

        for (DynamicObject bill : bills) {
            long id = bill.getLong("id");
            Map<String, HashSet<Long>> tarBills;
            // One tracker lookup per bill; the result maps each target entity name to the set of
            // its target bill ids.
            tarBills = BFTrackerServiceHelper.findTargetBills(
                    "er_dailyapplybill",
                    new Long[]{id}
            );
            if (tarBills.containsKey("er_publicreimbursebill")){
                // Set once a public reimbursement target qualifies, so the daily reimbursement
                // check is skipped and the bill is not added to the list twice.
                boolean updated = false;
                HashSet<Long> targetIds = tarBills.get("er_publicreimbursebill");
                QFilter qFilter = new QFilter("id", "in", targetIds);
                DynamicObject[] targets = BusinessDataServiceHelper.load(
                        "er_publicreimbursebill",
                        "billstatus",
                        new QFilter[]{qFilter}
                );
                // Example: with targets in a status other than G and then in G, the first is
                // skipped, the second updates the bill, and the loop stops.
                for (DynamicObject target : targets) {
                    if (!"G".equals(target.getString("billstatus"))) {
                        continue;
                    }
                    bill.set("billstatus", "I");
                    bill.set("balanceamount", BigDecimal.ZERO);
                    updateBillsList.add(bill);
                    updated = true;
                    break;
                }
                if (updated) {
                    continue;
                }
            }

            // Bills with no daily reimbursement targets, and no qualifying public one, stay
            // unchanged.
            if (!tarBills.containsKey("er_dailyreimbursebill")) {
                continue;
            }
            HashSet<Long> targetIds = tarBills.get("er_dailyreimbursebill");
            QFilter qFilter = new QFilter("id", "in", targetIds);
            DynamicObject[] targets = BusinessDataServiceHelper.load(
                    "er_dailyreimbursebill",
                    "billstatus",
                    new QFilter[]{qFilter}
            );
            for (DynamicObject target : targets) {
                if (!"G".equals(target.getString("billstatus"))) {
                    continue;
                }
                bill.set("billstatus", "I");
                bill.set("balanceamount", BigDecimal.ZERO);
                updateBillsList.add(bill);
                break;
            }
        }

        // When no bill qualified, there is nothing to save, so the update call is skipped.
        if (updateBillsList.isEmpty()) {
            return;
        }
        DynamicObject[] updateBills = updateBillsList.toArray(new DynamicObject[0]);
        SaveServiceHelper.update(updateBills);
    }
}
