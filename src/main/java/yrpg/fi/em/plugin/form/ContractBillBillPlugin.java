/*
 * Pushes the expense-detail rows selected on the open bill into a prepayment bill or a corporate
 * reimbursement bill, depending on which toolbar item was clicked. The click handler builds one
 * ListSelectedRow per selected row and runs the conversion service with a fixed mapping rule. It
 * then loads the generated target bills with their reference data, saves them with warnings and
 * interaction suppressed, and opens the first one in a modal window. A failure at the selection,
 * push or save step throws a KDBizException, so no later step runs.
 */
package yrpg.fi.em.plugin.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

public class ContractBillBillPlugin extends AbstractBillPlugIn implements Plugin {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this registration itemClick never receives clicks from the two push buttons on
		// this toolbar.
		this.addItemClickListeners("advcontoolbarap3");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		// Only these two item keys start a push; any other item gets only the base handling.
		if("yrpg_barprepay".equals(itemKey) || "yrpg_baritemap".equals(itemKey)){
			// 当前表单费用单明细分录
			EntryGrid entryGrid = this.getControl("expenseentryentity");
			// 获取选中分录的行索引
			int[] selectRowsIndex = entryGrid.getSelectRows();
			// Throwing here stops the handler before any push arguments exist, so an empty
			// selection creates no target bill.
			if (selectRowsIndex.length == 0) {
				throw new KDBizException("请先勾选费用明细行！");
			}
			// 当前单据表头主键
			Object id = this.getModel().getValue("id");
			// Each ListSelectedRow pairs the header id with one entry primary key, so only the
			// checked detail rows are converted, not the whole bill. The grid's selected indexes
			// are used directly as positions in the entry collection.
			List<ListSelectedRow> selectedRows = new ArrayList<>(selectRowsIndex.length);
			// 获取当前表单的费用单明细分录
			DynamicObjectCollection billEntry = this.getModel().getEntryEntity("expenseentryentity");
			// 遍历选中的费用单明细分录
			for (int rowIndex : selectRowsIndex) {
				// 获取单条费用单明细分录
				DynamicObject selectEntry = billEntry.get(rowIndex);
				// 获取分录主键
				Object selectPkValue = selectEntry.getPkValue();
				// 获取下推ListSelectedRow对象(表头Id, 当前分录主键)
				ListSelectedRow selectedRow = new ListSelectedRow(id);
				// 设置源单分录实体标识
				selectedRow.setEntryEntityKey("expenseentryentity");
				// 设置源单分录主键
				selectedRow.setEntryPrimaryKeyValue(selectPkValue);
				selectedRows.add(selectedRow);
			}

			// 1.生成表单推送参数
			PushArgs pushArgs = new PushArgs();
			// The same targetCode later drives the metadata lookup, the save and the form that is
			// opened, so all three steps use the bill type chosen here.
			String targetCode = "";
			if("yrpg_barprepay".equals(itemKey)){
				 targetCode = "er_prepaybill";	// 预付单标识
				pushArgs.setRuleId("1874595302606901248");	// 单据映射规则标识
			}else if("yrpg_baritemap".equals(itemKey)){
				 targetCode = "er_publicreimbursebill";	// 对公报销单标识
				pushArgs.setRuleId("1895212430099788800");	// 单据映射规则标识
			}
			// 源单标识
			pushArgs.setSourceEntityNumber(this.getModel().getDataEntityType().getName());
			// 目标单
			pushArgs.setTargetEntityNumber(targetCode);
			// 是否已有权限
			pushArgs.setHasRight(false);
			// 默认组织
			pushArgs.setDefOrgId(0L);
			// 是否需要生成下推关系报告, true:生成
			pushArgs.setBuildConvReport(true);
			// 选中行ListSelectedRow对象集合
			pushArgs.setSelectedRows(selectedRows);

			// 2.执行下推
			ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
			// 3.提示下推结果
			if (!pushResult.isSuccess()) {
				String errMessage = pushResult.getMessage();
				// 查看单据下推报告
				String billMessage = "";
				// If several source reports fail, the loop keeps the message of the last failing
				// one.
				for (SourceBillReport billReport : pushResult.getBillReports()) {
					if (!billReport.isSuccess()) {
						billMessage = billReport.getFailMessage();
					}
				}
				// A per-bill failure message is preferred; the overall result message is shown
				// only when no source report gave one.
				if(billMessage.length() > 0){
					throw new KDBizException("下推失败:" + billMessage);
				}
				throw new KDBizException("下推失败:" + errMessage);
			}

			// 4.执行单据保存
			MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetCode);
			// 加载下推生成的目标单据包
			List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(new IRefrencedataProvider() {
				@Override
				public void fillReferenceData(Object[] objs, IDataEntityType dType) {
					// Reference data is filled in while the target objects load, so the save below
					// works on complete objects.
					BusinessDataReader.loadRefence(objs, dType);
				}
			}, targetMainType);
			// 设置保存操作参数
			OperateOption saveOption = OperateOption.create();
			// 是否忽略警告
			saveOption.setVariableValue("ignorewarn", String.valueOf(true));
			// 是否忽略交互
			saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
			// 是否进行严格校验
			saveOption.setVariableValue("strictvalidation", String.valueOf(true));
			// 执行保存
			OperationResult saveResult = SaveServiceHelper.saveOperate(targetCode, targetBillObjs.toArray(new DynamicObject[0]), saveOption);
			// 提示保存结果
			if (!saveResult.isSuccess()) {
				String errMessage = saveResult.getMessage();
				String detailMessage = "";
				// The loop overwrites detailMessage each time, so only the last error or
				// validation message is shown.
				for (IOperateInfo errInfo : saveResult.getAllErrorOrValidateInfo()) {
					detailMessage = errInfo.getMessage();
				}
				throw new KDBizException("保存失败：" + detailMessage);
			}

			// 5.打开目标单
			this.showTargetBillForm(targetBillObjs, targetCode);
		}

	}


	/**
	 * 打开第一张目标单据的单据卡片
	 * @param targetBillObjs	目标单据集合
	 * @param targetCode	目标单据标识
	 */
	private void showTargetBillForm(List<DynamicObject> targetBillObjs, String targetCode) {
		// An empty list means the push generated nothing, so no form is opened.
		if (targetBillObjs.isEmpty()){
			return;
		}
		BillShowParameter billShowParameter = new BillShowParameter();
		// 单据主键
		billShowParameter.setPkId(targetBillObjs.get(0).getPkValue());
		// 单据标识
		billShowParameter.setFormId(targetCode);
		// 以模态方式展现
		billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		// 展现
		this.getView().showForm(billShowParameter);
	}

}
