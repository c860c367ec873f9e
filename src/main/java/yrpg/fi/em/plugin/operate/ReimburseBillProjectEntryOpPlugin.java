/*
 * Before save, submit or audit, merges a public or daily reimbursement bill's expense rows by
 * source bill id and source entry id and sums their amounts. It rebuilds yrpg_entryentity from
 * those groups, then writes one project number into every expense row. Field names differ by bill
 * type and are kept in instance fields set by getAppCanAmountMap. That method must therefore run
 * before setProjectNo for each entity. For any other bill type it returns without setting the
 * names or touching the entries.
 */
package yrpg.fi.em.plugin.operate;

import com.alibaba.druid.util.StringUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * @billName er_publicreimbursebill/er_dailyreimbursebill
 * @description 报销单保存、提交、审核时，生成项目分录(按源单合并)，并设置费用分录项目号
 */
public class ReimburseBillProjectEntryOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

	/**
	 * Field names for the current bill type, shared by both helper methods for the entity being
	 * processed.
	 */
	private String EXPENSE_ENTRY_NAME;
	private String WB_AMOUNT_NAME;
	private String SOURCE_NAME;
	private String SOURCE_ENTRY_NAME;
	private String PROJECT_NO_NAME;
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Loads both the expense rows and the project rows, since the project rows are cleared and
		// rebuilt from the expense rows.
		e.getFieldKeys().add("expenseentryentity");
		e.getFieldKeys().add("expenseentryentity.wbamount");
		e.getFieldKeys().add("expenseentryentity.expeapprovecurramount");
		e.getFieldKeys().add("expenseentryentity.yrpg_projectnoid");
		e.getFieldKeys().add("expenseentryentity.yrpg_projectnoentryid");
		e.getFieldKeys().add("expenseentryentity.entryprojectno");
		e.getFieldKeys().add("expenseentryentity.yrpg_projectno");
		e.getFieldKeys().add("yrpg_entryentity");
		e.getFieldKeys().add("yrpg_entryentity.yrpg_wbcuramount");
		e.getFieldKeys().add("yrpg_entryentity.yrpg_wbamount");
		e.getFieldKeys().add("yrpg_entryentity.yrpg_projectnoid1");
		e.getFieldKeys().add("yrpg_entryentity.yrpg_projectnoentryid1");
		e.getFieldKeys().add("yrpg_entryentity.yrpg_entryprojectno");
	}
	
	@Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {        
		String operationKey = e.getOperationKey();
		// Only these three operations rebuild the project rows; the amounts are merged first
		// because that step also selects the field names setProjectNo uses.
		if ("save".equals(operationKey)  || "submit".equals(operationKey) || "audit".equals(operationKey)) {
			for (DynamicObject dataEntity : e.getDataEntities()) {
				getAppCanAmountMap(dataEntity);
				this.setProjectNo(dataEntity);
			}
		}
	}
	
	/**
	 * 设置费用分录项目号
	 * @param dataEntity
	 */
	private void setProjectNo(DynamicObject dataEntity) {
		// The last non-empty project number among the expense rows wins; rows "P1", "", "P2" give
		// "P2".
		String projectNo = null;
		for (DynamicObject entry : dataEntity.getDynamicObjectCollection(this.EXPENSE_ENTRY_NAME)) {
			projectNo = StringUtils.isEmpty(entry.getString(this.PROJECT_NO_NAME))
					? projectNo
					: entry.getString(this.PROJECT_NO_NAME);
		}
		// 若没有费用分录项目号,则取源单合同单项目分录项目号
		if (StringUtils.isEmpty(projectNo)) {
			// Falls back to the contract bills that the tracker records as sources; each contract
			// with a non-empty project number overwrites projectNo, so the last one iterated from
			// the HashSet wins.
			Map<String, HashSet<Long>> srcBills = BFTrackerServiceHelper.findSourceBills(dataEntity.getDataEntityType().getName(),
					new Long[] {dataEntity.getLong("id") });
			if (srcBills.containsKey("er_contractbill")) {
				HashSet<Long> contractIds = srcBills.get("er_contractbill");
				for (Long contractId : contractIds) {
					DynamicObject contractBillEntry = QueryServiceHelper.queryOne("er_contractbill",
							"projectentryentity.projectbillno",
							new QFilter[] {new QFilter("id", "=", contractId)});
					if (contractBillEntry != null) {
						String srcProjectNo = contractBillEntry.getString("projectentryentity.projectbillno");
						if (StringUtils.isEmpty(srcProjectNo)) {
							continue;
						} else {
							projectNo = srcProjectNo;
						}
					}
				}
			}
		}
		// When neither the rows nor any source contract yield a project number, the expense rows
		// are left unchanged.
		if (StringUtils.isEmpty(projectNo)) {
			return;
		}
		// Writes the same number into every expense row, replacing any differing numbers the rows
		// had.
		for (DynamicObject entry : dataEntity.getDynamicObjectCollection(this.EXPENSE_ENTRY_NAME)) {
			entry.set(this.PROJECT_NO_NAME, projectNo);
		}	
	}
	
	/**
	 *  按源单合并费用明细金额，写入项目分录
	 * @param dataEntity
	 */
	private void getAppCanAmountMap(DynamicObject dataEntity) {
		String name = dataEntity.getDataEntityType().getName();  // 单据类型
		// Public bills read wbamount and entryprojectno; daily bills read expeapprovecurramount
		// and yrpg_projectno; both use the same entry and source id fields.
		if(!StringUtils.equals("er_publicreimbursebill", name)) {
			if(StringUtils.equals("er_dailyreimbursebill", name)) {
				this.EXPENSE_ENTRY_NAME = "expenseentryentity";
				this.WB_AMOUNT_NAME = "expeapprovecurramount";
				this.SOURCE_NAME = "yrpg_projectnoid";
				this.SOURCE_ENTRY_NAME = "yrpg_projectnoentryid";
				this.PROJECT_NO_NAME = "yrpg_projectno";
			} else {
				return;
			}
		} else {
			this.EXPENSE_ENTRY_NAME = "expenseentryentity";
			this.WB_AMOUNT_NAME = "wbamount";
			this.SOURCE_NAME = "yrpg_projectnoid";
			this.SOURCE_ENTRY_NAME = "yrpg_projectnoentryid";
			this.PROJECT_NO_NAME = "entryprojectno";
		}
		HashMap<Long, HashMap<Long, BigDecimal>> projectHashMap = new HashMap<Long,HashMap<Long,BigDecimal>>();
		HashMap<Long, String> idNumberMap = new HashMap<Long,String>();
		for (DynamicObject projectEntryEntity : dataEntity.getDynamicObjectCollection(this.EXPENSE_ENTRY_NAME)) { //  项目合并分录   
			BigDecimal projectCanAmount = projectEntryEntity.getBigDecimal(this.WB_AMOUNT_NAME); 
			// A source id whose string value is null is treated as 0.
			long sourceBillId = projectEntryEntity.getString(this.SOURCE_NAME) == null
					? 0
					: projectEntryEntity.getLong(this.SOURCE_NAME);
			long sourceEntryId = projectEntryEntity.getString(this.SOURCE_ENTRY_NAME) == null
					? 0
					: projectEntryEntity.getLong(this.SOURCE_ENTRY_NAME);
			String entryProjectNo = projectEntryEntity.getString(this.PROJECT_NO_NAME);
			// Rows missing a source bill, source entry or project number are left out of the
			// totals and get no project row.
			if (sourceBillId == 0 || sourceEntryId == 0 || StringUtils.isEmpty(entryProjectNo)) {
				continue;
			} else {
				// Keyed by source bill only, so the project number from the last qualifying row of
				// that source bill is the one written to its project rows.
				idNumberMap.put(sourceBillId, entryProjectNo);
			}
			HashMap<Long, BigDecimal> innerMap = null;
			BigDecimal amount = BigDecimal.ZERO;
			if (projectHashMap.containsKey(sourceBillId)) {
				innerMap = projectHashMap.get(sourceBillId);
			} else {
				innerMap = new HashMap<Long,BigDecimal>();
			}
			// Example: two rows for source bill 10 and entry 20 with amounts 100 and 50 produce
			// one project row with 150.
			if (innerMap.containsKey(sourceEntryId)) {
				amount = innerMap.get(sourceEntryId).add(projectCanAmount);
			} else {
				amount = projectCanAmount;
			}
			innerMap.put(sourceEntryId, amount);
			projectHashMap.put(sourceBillId, innerMap);
		}
		DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("yrpg_entryentity");  // 项目分录
		// The project rows are rebuilt from scratch each time; if no expense row qualifies, the
		// collection is left empty.
		entryEntity.clear();
		for (Long id : projectHashMap.keySet()) {
			HashMap<Long, BigDecimal> innerMap = projectHashMap.get(id);
			for (Long entryId : innerMap.keySet()) {
				BigDecimal appAmount = innerMap.get(entryId);
				DynamicObject row = entryEntity.addNew();
				row.set("yrpg_entryprojectno", idNumberMap.get(id));
				row.set("yrpg_projectnoentryid1", entryId);
				row.set("yrpg_projectnoid1", id);
				// Both amount columns receive the same summed value.
				row.set("yrpg_wbamount", appAmount);
				row.set("yrpg_wbcuramount", appAmount);
			}
		}
	}
}
