/*
 * Before the submit or audit transaction, rebuilds the reimbursement bill's deduction entries
 * (yrpg_entryentity) from its expense rows. onPreparePropertys declares every field this work
 * reads or writes, so the operation loads them. Then getAppCanAmountMap groups expense rows by
 * source bill id and source entry id, sums their expeapprovecurramount, clears the deduction
 * entries and adds one row per group.
 */
package yrpg.fi.em.plugin.operate;

import com.alibaba.druid.util.StringUtils;

import java.math.BigDecimal;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.sdk.plugin.Plugin;

public class DailyReimburseBillProjectEntryOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e){
        // Fields not declared here are not loaded into the operation's data entities, so the reads
        // and writes below rely on this list.
        e.getFieldKeys().add("expenseentryentity");
        e.getFieldKeys().add("expenseentryentity.expeapprovecurramount");//本次申请金额
        e.getFieldKeys().add("expenseentryentity.wbsrcbillid");//来源单据id
        e.getFieldKeys().add("expenseentryentity.wbsrcentryid");//来源单据行id
        //项目编号
        e.getFieldKeys().add("expenseentryentity.yrpg_projectno");
        //立项明细行
        e.getFieldKeys().add("yrpg_entryentity");
        //项目明细行编号
        e.getFieldKeys().add("yrpg_entryentity.yrpg_entryprojectno");
        //立项明细行内码
        e.getFieldKeys().add("yrpg_entryentity.yrpg_projectnoentryid1");
        //核减金额
        e.getFieldKeys().add("yrpg_entryentity.yrpg_wbcuramount");
        //单据本位币
        e.getFieldKeys().add("yrpg_entryentity.yrpg_wbamount");
        //立项内码字段
        e.getFieldKeys().add("yrpg_entryentity.yrpg_projectnoid1");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e){
        //提交/审核前再计算一次
        String operationKey = e.getOperationKey();
        // Other operations pass through unchanged.
        if("submit".equals(operationKey) || "audit".equals(operationKey)){
            //循环获取当前单据
            for (DynamicObject dataEntity : e.getDataEntities()){
                //调用方法
                getAppCanAmountMap(dataEntity);
            }
        }
    }

    /**
     * Despite its name it returns nothing; it rewrites yrpg_entryentity in place. The entries are
     * cleared even when no expense row qualifies, which leaves them empty.
     */
    private void getAppCanAmountMap(DynamicObject dataEntity){
        //初始化 <立项内码ID,<立项明细行ID，本次占用金额>>
        HashMap<Long, HashMap<Long, BigDecimal>> projectHashMap = new HashMap<Long, HashMap<Long, BigDecimal>>();
        //初始化 <立项id,项目编号>
        HashMap<Long, String> idNumberMap = new HashMap<Long, String>();
        //循环日常报销单费用明细
        for (DynamicObject projectEntryEntity : dataEntity.getDynamicObjectCollection("expenseentryentity")){
            //获取当前行申请金额
            BigDecimal projectCanAmount = projectEntryEntity.getBigDecimal("expeapprovecurramount");
            //获取上游单据id
            long sourceBillId = projectEntryEntity.getString("wbsrcbillid") == null ? 0 : projectEntryEntity.getLong("wbsrcbillid");
            //获取上游单据行id
            long sourceEntryId = projectEntryEntity.getString("wbsrcentryid") == null ? 0 : projectEntryEntity.getLong("wbsrcentryid");
            //获取项目编号
            String entryProjectNo = projectEntryEntity.getString("yrpg_projectno");
            // A null source id string is read as 0, so rows lacking a source bill, source entry or
            // project number add nothing.
            if(sourceBillId == 0 || sourceEntryId == 0 || StringUtils.isEmpty(entryProjectNo)){
                continue;
            }
            // If several rows share a source bill, the last row's project number is kept.
            idNumberMap.put(sourceBillId,entryProjectNo);
            //<立项明细行ID,本次金额合计>
            HashMap<Long,BigDecimal> innerMap = null;
            BigDecimal amount = BigDecimal.ZERO;
            if(projectHashMap.containsKey(sourceBillId)){
                innerMap = projectHashMap.get(sourceBillId);
            }else{
                innerMap = new HashMap<Long,BigDecimal>();
            }
            if(innerMap.containsKey(sourceEntryId)){
                // Rows with the same source entry are summed, e.g. 30 and 20 give 50.
                amount = innerMap.get(sourceEntryId).add(projectCanAmount);
            }else{
                amount = projectCanAmount;
            }
            innerMap.put(sourceEntryId,amount);
            // Re-putting the inner map is needed when it was newly created above.
            projectHashMap.put(sourceBillId,innerMap);
        }
        //获取单据体-核减信息
        DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("yrpg_entryentity");
        //清空
        entryEntity.clear();
        //循环projectHashMap
        for(Long id : projectHashMap.keySet()){
            HashMap<Long, BigDecimal> innerMap = projectHashMap.get(id);
            for(Long entryId : innerMap.keySet()){
                BigDecimal appAmount = innerMap.get(entryId);
                //增行
                DynamicObject row  = entryEntity.addNew();
                row.set("yrpg_entryprojectno", idNumberMap.get(id));
                row.set("yrpg_projectnoentryid1",entryId);
                row.set("yrpg_projectnoid1",id);
                row.set("yrpg_wbamount",appAmount);
                // Both amount fields get the same summed value.
                row.set("yrpg_wbcuramount",appAmount);
            }
        }
    }
}
