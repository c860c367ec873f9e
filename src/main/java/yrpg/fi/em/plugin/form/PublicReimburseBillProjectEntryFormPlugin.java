/*
 * Keeps the reimbursement bill's project entries in step. After the draw_project, draw or
 * deleteproject operations, it clears every expenseentryentity row and refreshes the grid. When
 * wbamount changes while billstatus is B or C, it rebuilds yrpg_entryentity as a summary. That
 * summary adds up wbamount for each pair of source bill id and source entry id across the expense
 * rows, then writes one row per pair. The summary is rebuilt only on that trigger, so in other
 * statuses it keeps its last contents.
 */
package yrpg.fi.em.plugin.form;

import java.math.BigDecimal;
import java.util.HashMap;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.sdk.plugin.Plugin;

/*
 * 报销单指定、撤销项目后更新报销明细分录行，实际报销金额的带出
 * */
public class PublicReimburseBillProjectEntryFormPlugin extends AbstractBillPlugIn implements Plugin {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Any other operation leaves the expense rows alone.
        if (operateKey.equals("draw_project") || operateKey.equals("draw") || operateKey.equals("deleteproject")){
            // Every expense row is deleted, and updateView pushes the empty entry to the displayed
            // grid.
            this.getModel().deleteEntryData("expenseentryentity");
            this.getView().updateView("expenseentryentity");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if("wbamount".equals(name)){
            String billStatus = (String) this.getModel().getValue("billstatus");
            // 只有提交和审批时会控制
            if("B".equals(billStatus) || "C".equals(billStatus)){
                getAppCanAmountMap();
            }
        }
    }

    /**
     * Builds a map from source bill id to a map from source entry id to the summed wbamount, plus
     * a map from source bill id to project number. It then replaces all yrpg_entryentity rows with
     * one row per pair.
     */
    private void getAppCanAmountMap(){
        HashMap<Long, HashMap<Long, BigDecimal>> projectHashMap = new HashMap<>();
        HashMap<Long,String> idNumberMap = new HashMap<>();
        for (DynamicObject projectEntryEntity : this.getModel().getEntryEntity("expenseentryentity")) {
            // 当前控制金额
            BigDecimal projectCanAmount = projectEntryEntity.getBigDecimal("wbamount");
            // 来源单据id
            long sourceBillId = projectEntryEntity.getString("yrpg_projectnoid") == null ? 0 : projectEntryEntity.getLong("yrpg_projectnoid");
            // 来源单据分录id
            long sourceEntryId = projectEntryEntity.getString("yrpg_projectnoentryid") == null ? 0 : projectEntryEntity.getLong("yrpg_projectnoentryid");
            // 单据编号
            String entryProjectNo = projectEntryEntity.getString("entryprojectno");
            // A row lacking either source id has its id read as 0 above and is left out of the
            // summary.
            if(sourceBillId != 0 && sourceEntryId != 0){
                // When several rows share a source bill, the project number of the last such row
                // is kept.
                idNumberMap.put(sourceBillId, entryProjectNo);
                HashMap<Long, BigDecimal> innerMap = null;
                BigDecimal amount = BigDecimal.ZERO;
                if(projectHashMap.containsKey(sourceBillId)) {
                    innerMap = projectHashMap.get(sourceBillId);
                } else {
                    innerMap = new HashMap<>();
                }
                // Rows with the same pair are added together. For example, rows (10, 1, 100), (10,
                // 1, 50) and (10, 2, 30) give {10: {1: 150, 2: 30}}.
                if(innerMap.containsKey(sourceEntryId)) {
                    amount = innerMap.get(sourceEntryId).add(projectCanAmount);
                } else {
                    amount = projectCanAmount;
                }
                innerMap.put(sourceEntryId, amount);
                // The inner map is put back each time, which also stores a newly created map for
                // its bill id.
                projectHashMap.put(sourceBillId, innerMap);
            }
        }
        // Old summary rows are deleted first, so repeated edits never duplicate rows.
        this.getView().getModel().deleteEntryData("yrpg_entryentity");
        DynamicObjectCollection entryEntity = this.getView().getModel().getEntryEntity("yrpg_entryentity");
        for (Long id : projectHashMap.keySet()) {
            HashMap<Long, BigDecimal> innerMap = projectHashMap.get(id);
            for (Long entryId : innerMap.keySet()) {
                BigDecimal appAmount = innerMap.get(entryId);
                // HashMap iteration order is not defined, so the summary rows need not follow the
                // order of the expense rows.
                DynamicObject row = entryEntity.addNew();
                row.set("yrpg_entryprojectno",idNumberMap.get(id));
                row.set("yrpg_projectnoentryid1",entryId);
                row.set("yrpg_projectnoid1",id);
                row.set("yrpg_wbamount",appAmount);
                // Both the amount and the current amount start as the same summed value; in the
                // example above they are 150 and 30.
                row.set("yrpg_wbcuramount",appAmount);
            }
        }
        if(!entryEntity.isEmpty()){
            this.getView().updateView("yrpg_entryentity");
        }
    }
}
