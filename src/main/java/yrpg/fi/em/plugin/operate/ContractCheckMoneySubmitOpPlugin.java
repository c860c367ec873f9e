/*
 * Before the transaction, blocks the operation when an expense row's amount is larger than the
 * reimbursable amount of the contract entry it refers to. Expense rows are keyed by yrpg_textfield
 * read as a long, and that key is matched against each contract row's contractsrcentryid. For each
 * key, only the largest expense amount and the seq of its row are kept. Every offending seq is
 * collected into one KDBizException.
 */
package yrpg.fi.em.plugin.operate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.sdk.plugin.Plugin;

/**
 * @fileName :  ContractCheckMoneySubmitOpPlugin
 * @description : 提交时校验费用明细报销金额不能超过合同的实际可报销金额
 */
public class ContractCheckMoneySubmitOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Each field read below is listed here so that it is loaded for the operation.
        super.onPreparePropertys(e);
        e.getFieldKeys().add("expenseentryentity.yrpg_textfield");
        e.getFieldKeys().add("expenseentryentity.expenseamount");
        e.getFieldKeys().add("expenseentryentity.seq");
        e.getFieldKeys().add("writeoffmoney");
        e.getFieldKeys().add("contractentry.yrpg_contractcurrcanamoun");
        e.getFieldKeys().add("contractentry.contractcurrcanamount");
        e.getFieldKeys().add("contractentry.contractsrcentryid");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // 合同申请分录
            DynamicObjectCollection contractentry = dataEntity.getDynamicObjectCollection("contractentry");
            // Bills without contract rows skip the check entirely.
            if (contractentry.isEmpty()) {
                continue;
            }
            // 费用明细分录
            DynamicObjectCollection expenseEntry = dataEntity.getDynamicObjectCollection("expenseentryentity");
            // 费用明细分录报销金额
            Map<Long, BigDecimal> amountMap = new HashMap<>();
            // 费用明细分录序号
            Map<Long, Integer> seqMap = new HashMap<>();
            for (DynamicObject row : expenseEntry) {
                Long key = row.getLong("yrpg_textfield");
                BigDecimal amount = row.getBigDecimal("expenseamount");
                // Only a strictly larger amount replaces the stored one. Example: seq 1 (key 7,
                // 100), seq 2 (7, 150), seq 3 (7, 150) keep 150 with seq 2, the first row that
                // holds the maximum.
                if (!amountMap.containsKey(key) || amount.compareTo(amountMap.get(key)) > 0) {
                    amountMap.put(key, amount);
                    seqMap.put(key, row.getInt("seq"));
                }
            }
            DynamicObjectCollection writeoffEntry = dataEntity.getDynamicObjectCollection("writeoffmoney");
            String identity = "";
            // The limit is read from yrpg_contractcurrcanamoun when there are no writeoffmoney
            // rows, and from contractcurrcanamount otherwise.
            if (writeoffEntry.isEmpty()) {
                identity = "yrpg_contractcurrcanamoun";
            } else {
                identity = "contractcurrcanamount";
            }
            List<Integer> seqList = new ArrayList<>();
            // 合同申请分录
            for (DynamicObject row : contractentry) {
                // Contract rows without a matching expense key are not checked. Expense keys that
                // match no contract row are ignored as well.
                if (amountMap.containsKey(row.getLong("contractsrcentryid"))) {
                    // 费用明细分录报销金额
                    BigDecimal expenseAmount = amountMap.get(row.getLong("contractsrcentryid"));
                    // 合同实际可报销金额
                    BigDecimal contractAmount = row.getBigDecimal(identity);
                    // An amount equal to the limit passes; only an amount strictly above it is
                    // reported.
                    if (expenseAmount.compareTo(contractAmount) > 0) {
                        seqList.add(seqMap.get(row.getLong("contractsrcentryid")));
                    }
                }
            }
            if (!seqList.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                // The seq numbers are joined with commas and no trailing comma, for example [2, 5]
                // becomes "2,5".
                for (int i = 0; i < seqList.size(); i++) {
                    sb.append(seqList.get(i));
                    if (i < seqList.size() - 1) {
                        sb.append(",");
                    }
                }
                // Throwing aborts the whole operation at the first bill that fails, so later bills
                // in the batch are not checked.
                throw new KDBizException("第" + sb.toString() + "行费用明细报销金额不可超过对应的实际可报销金额！");
            }
        }
    }
}
