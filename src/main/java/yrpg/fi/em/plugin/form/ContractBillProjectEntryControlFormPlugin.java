/*
 * Keeps a contract bill's payment-plan rows ("expenseentryentity") consistent with its project
 * rows ("projectentryentity"). Deleting project rows also deletes the payment rows that point at
 * them by project bill number and project sequence. Editing a payment amount re-sums every payment
 * row that shares its source bill and entry id and rejects the edit when that sum exceeds the
 * available amount gathered from the project rows with the same source ids.
 */
package yrpg.fi.em.plugin.form;

import com.alibaba.druid.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.sdk.plugin.Plugin;

/**
 * 合同录入 表单插件
 */
public class ContractBillProjectEntryControlFormPlugin extends AbstractBillPlugIn implements Plugin {

    /**
     * Runs before project rows leave the model, so their bill numbers and sequences can still be
     * read by row index.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {

        if (StringUtils.equals("projectentryentity", e.getEntryProp().getName())) {

            String projectBillNo;
            String projectReq;
            String yrpgProjectbillno;
            String yrpgSeq;
            int seq;
            int[]intArray=null;
            // indexArr is never cleared inside the loop, so after the last deleted row intArray
            // holds the matches for all deleted rows.
            ArrayList<Integer> indexArr = new ArrayList<>();
            for (int j : e.getRowIndexs()) {
                projectBillNo = String.valueOf(this.getModel().getValue("projectbillno", j));
                projectReq = String.valueOf(this.getModel().getValue("yrpg_projectseq", j));

                // A row with no bill number or sequence has no payment rows to match.
                if (StringUtils.isEmpty(projectBillNo)||StringUtils.isEmpty(projectReq)) {
                    continue;
                }

                for (DynamicObject dynamicObject : this.getModel().getEntryEntity("expenseentryentity")) {
                    // "seq" is 1-based while deleteEntryRows takes 0-based indexes; seq 3 becomes
                    // index 2.
                    seq = dynamicObject.getInt("seq") - 1;
                    yrpgProjectbillno = dynamicObject.getString("yrpg_projectbillno");
                    yrpgSeq = dynamicObject.getString("yrpg_seq");
                    if (StringUtils.equals(projectBillNo, yrpgProjectbillno) && StringUtils.equals(projectReq, yrpgSeq)) {
                        indexArr.add(seq);
                    }
                }
                intArray = new int[indexArr.size()];
                for (int i = 0; i < indexArr.size(); i++) {
                    intArray[i] = indexArr.get(i);
                }
            }
            // Stays null when every deleted row was skipped, and is empty when nothing matched;
            // both cases leave the payment entry untouched.
            if (intArray != null && intArray.length > 0) {
                this.getModel().deleteEntryRows("expenseentryentity", intArray);
                getView().updateView("expenseentryentity");
            }
        }
    }

    /**
     * Each changed row is checked on its own, then the payment amount column is refreshed once.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();//字段名称
        if("expenseamount".equals(name)){
            for (ChangeData changeData : e.getChangeSet()) {
                int rowIndex = changeData.getRowIndex();
                vaRowData(rowIndex);
            }
            this.getView().updateView("expenseentryentity.expenseamount");
        }
    }

    /**
     * A row whose source bill or entry id is missing or zero is not linked to a project row and is
     * not checked.
     */
    private void vaRowData(int rowIndex){

        BigDecimal appAmount = BigDecimal.ZERO;

        long wbSrcBillId = this.getModel().getValue("wbsrcbillid",rowIndex)==null?0:Long.parseLong(this.getModel().getValue("wbsrcbillid",rowIndex).toString());
        long wbSrcEntryId = this.getModel().getValue("wbsrcentryid",rowIndex)==null?0:Long.parseLong(this.getModel().getValue("wbsrcentryid",rowIndex).toString());

        if(wbSrcBillId == 0|| wbSrcEntryId == 0){
            return;
        }
        HashMap<Long, HashMap<Long, BigDecimal>> appCanAmountMap = getAppCanAmountMap();

        // The edited row is included in this sum, so the limit applies to the total of all payment
        // rows sharing the source, not to one row.
        for (DynamicObject dynamicObject : this.getModel().getEntryEntity("expenseentryentity")) {

            BigDecimal expenseAmount = dynamicObject.getBigDecimal("expenseamount") == null ? BigDecimal.ZERO : dynamicObject.getBigDecimal("expenseamount");

            long wbSrcBillId1 = dynamicObject.getLong("wbsrcbillid");
            long wbSrcEntryId1 = dynamicObject.getLong("wbsrcentryid");

            if(wbSrcBillId == wbSrcBillId1&&wbSrcEntryId == wbSrcEntryId1){
                appAmount = appAmount.add(expenseAmount);
            }


        }
        // A zero total, such as after the amount is cleared, needs no check.
        if(appAmount.compareTo(BigDecimal.ZERO) == 0){
            return;
        }
        BigDecimal canAmount = appCanAmountMap.getOrDefault(wbSrcBillId, new HashMap<>()).get(wbSrcEntryId);
        //无对应立项分录行时不校验
        if (canAmount == null) {
            return;
        }
        // Example: project rows with source 100/5 offer 300 and 200, so the limit is 500; payment
        // rows of 250 and 300 total 550, which exceeds 500, so the edited row's amount is cleared.
        if (appAmount.compareTo(canAmount) > 0) {
            this.getView().showErrorNotification("付款计划金额大于关联立项分录行可用合同金额！");
            getModel().setValue("expenseamount", null, rowIndex);
        }
    }


    /**
     * Builds a map from source bill id to source entry id to the summed "projectcanamount" of the
     * project rows with that pair.
     */
    private HashMap<Long,HashMap<Long,BigDecimal>> getAppCanAmountMap(){
        HashMap<Long,HashMap<Long,BigDecimal>> projectHashMap = new HashMap<>();
        for (DynamicObject projectEntryEntity : this.getModel().getEntryEntity("projectentryentity")) {
            BigDecimal projectCanAmount = projectEntryEntity.getBigDecimal("projectcanamount");
            long sourceBillId = projectEntryEntity.getLong("sourcebillid");
            long sourceEntryId = projectEntryEntity.getLong("sourceentryid");

            HashMap<Long, BigDecimal> innerMap = null;
            BigDecimal amount=BigDecimal.ZERO;

            //外层map则是分录循环赋值
            if (projectHashMap.containsKey(sourceBillId)) {
                //如果包含主键Id 则继续取值
                innerMap = projectHashMap.get(sourceBillId);
            } else {
                //如果外层map不包含 创建一个内嵌map对象为innerMap
                innerMap = new HashMap<>();
            }

            //内嵌map按来源分录ID累加可用金额
            if (innerMap.containsKey(sourceEntryId)) {
                // Project rows sharing a source bill and entry add their amounts together.
                amount = innerMap.get(sourceEntryId).add(projectCanAmount);
            } else {
                amount = projectCanAmount;
            }

            innerMap.put(sourceEntryId, amount);
            // Putting the inner map back on every pass registers it the first time a bill id is
            // seen.
            projectHashMap.put(sourceBillId, innerMap);
        }
        return projectHashMap;
    }

}
