/*
 * When a bill is submitted, checks that its project entry rows and its expense entry rows add up
 * to the same amount for each source detail they point to. The validator added in onAddValidators
 * turns each collection into a two-level map with getAppCanAmountMap, keyed by source bill id and
 * then by source entry id. It then compares the two maps with areMapsEqual. A mismatch adds an
 * error message to that bill instead of throwing, so the other bills in the batch are still
 * validated. Bills with no project entry rows are skipped.
 */
package yrpg.fi.em.plugin.operate;

import java.math.BigDecimal;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.sdk.plugin.Plugin;

/**
 * @fileName :  ContractBillProjectEntryControlOpPlugin
 * @description : 合同单提交校验关联立项分录和付款计划分录对应立项单明细的金额之和是否相等
 */
public class ContractBillProjectEntryControlOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator runs for every operation this plugin is bound to, but validate only does
        // work when the operation key is "submit".
        e.getValidators().add(new ontractBillProjectEntryControlVaildator());
    }

    class ontractBillProjectEntryControlVaildator extends AbstractValidator {


        @Override
        public void validate() {
            String operateKey = getOperateKey();
            if (operateKey.equals("submit")) {
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    DynamicObjectCollection projectentryentity = bill.getDynamicObjectCollection("projectentryentity");
                    // Without project rows there is nothing to match, so even expense rows that
                    // carry source ids are not checked.
                    if (projectentryentity == null || projectentryentity.isEmpty()) {
                        continue;
                    }
                    DynamicObjectCollection expenseentryentity = bill.getDynamicObjectCollection("expenseentryentity");
                    // 申请金额
                    HashMap<Long, HashMap<Long, BigDecimal>> appCanAmountMap = getAppCanAmountMap(projectentryentity, "projectwriteoffamount", "sourcebillid", "sourceentryid");
                    // 付款金额
                    HashMap<Long, HashMap<Long, BigDecimal>> payAmountMap = getAppCanAmountMap(expenseentryentity, "acorientryamount", "wbsrcbillid", "wbsrcentryid");
                    if (appCanAmountMap.isEmpty() && payAmountMap.isEmpty()) {
                        continue;
                    }
                    // Example: project rows (bill 1, entry 10, 300) and (1, 10, 200) sum to 500,
                    // so one expense row (1, 10, 500) passes. An extra expense row keyed (1, 11)
                    // makes the inner map sizes differ, and the bill fails.
                    boolean isSame = areMapsEqual(appCanAmountMap, payAmountMap);
                    if (!isSame) {
                        // The error is attached to this data entity, so only this bill is
                        // rejected.
                        this.addErrorMessage(dataEntity, String.format("关联立项分录和付款计划分录对应立项单明细的金额之和不相等！"));
                    }
                }
            }
        }
    }

    /**
     * Rows that share a bill id and entry id pair are summed. Each row contributes exactly once,
     * so a non-empty collection always yields at least one map entry.
     */
    private HashMap<Long, HashMap<Long, BigDecimal>> getAppCanAmountMap(DynamicObjectCollection entry, String amountName, String billIdName, String entryIdName) {
        HashMap<Long, HashMap<Long, BigDecimal>> projectHashMap = new HashMap<>();
        for (DynamicObject projectEntryEntity : entry) {
            BigDecimal projectCanAmount = projectEntryEntity.getBigDecimal(amountName);
            long sourceBillId = projectEntryEntity.getLong(billIdName);
            long sourceEntryId = projectEntryEntity.getLong(entryIdName);
            HashMap<Long, BigDecimal> innerMap = null;
            BigDecimal amount = BigDecimal.ZERO;
            if (projectHashMap.containsKey(sourceBillId)) {
                innerMap = projectHashMap.get(sourceBillId);
            } else {
                innerMap = new HashMap<>();
            }
            if (innerMap.containsKey(sourceEntryId)) {
                amount = innerMap.get(sourceEntryId).add(projectCanAmount);
            } else {
                amount = projectCanAmount;
            }
            innerMap.put(sourceEntryId, amount);
            // The put is needed when the inner map was just created. For an existing id it stores
            // the same map again.
            projectHashMap.put(sourceBillId, innerMap);
        }
        return projectHashMap;
    }

    /**
     * Deep comparison of the two maps: same outer keys, same inner keys and numerically equal
     * amounts. Any difference returns false at once.
     */
    public static boolean areMapsEqual(HashMap<Long, HashMap<Long, BigDecimal>> map1,
                                       HashMap<Long, HashMap<Long, BigDecimal>> map2) {
        // 1. 检查外层Map的key集合是否相同
        if (map1.size() != map2.size()) {
            // Equal sizes plus every key of map1 being present in map2 proves that the two key
            // sets are identical. The same reasoning applies to the inner maps.
            return false;
        }
        for (Long outerKey : map1.keySet()) {
            if (!map2.containsKey(outerKey)) {
                return false;
            }

            // 2. 检查内层Map的key集合是否相同
            HashMap<Long, BigDecimal> innerMap1 = map1.get(outerKey);
            HashMap<Long, BigDecimal> innerMap2 = map2.get(outerKey);

            if (innerMap1.size() != innerMap2.size()) {
                return false;
            }
            for (Long innerKey : innerMap1.keySet()) {
                if (!innerMap2.containsKey(innerKey)) {
                    return false;
                }

                // 3. 检查内层key对应的值是否相同（使用BigDecimal.compareTo）
                BigDecimal value1 = innerMap1.get(innerKey);
                BigDecimal value2 = innerMap2.get(innerKey);

                // compareTo ignores scale, so 500.00 and 500 count as equal, whereas
                // BigDecimal.equals would treat them as different.
                if (value1.compareTo(value2) != 0) {
                    return false;
                }
            }
        }
        return true;
    }


}
