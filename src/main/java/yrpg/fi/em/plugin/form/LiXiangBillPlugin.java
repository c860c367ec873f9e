/*
 * Adds two toolbar buttons that push the ticked expense-detail rows of the current bill, through a
 * fixed conversion rule, into either a daily loan bill or a public reimbursement bill. itemClick
 * collects the selected rows, builds PushArgs, runs ConvertServiceHelper.push, loads the generated
 * bills with reference data, saves them with SaveServiceHelper and finally opens the first one
 * through showTargetBillForm. Any push or save failure throws KDBizException, which stops the flow
 * before a form is opened.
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

public class LiXiangBillPlugin extends AbstractBillPlugIn {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both push buttons must sit on this toolbar for itemClick to receive their clicks.
		this.addItemClickListeners("advcontoolbarap3");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		if("yrpg_bar_pushloan".equals(itemKey)||"yrpg_bar_pushpubreimburse".equals(itemKey)){
			
			// 获取选中的分录行
			EntryGrid entryGrid = this.getControl("expenseentryentity");
			// Grid indices are used directly as indexes into the model's entry collection below.
			int[] selectRowsIndex = entryGrid.getSelectRows();

			if (selectRowsIndex.length == 0) {
				throw new KDBizException("请先勾选费用明细行！");
			}
			// 选中行列表（id记录id，entryRowKey:分录实体标识，entryPrimaryKeyValues：分录主键列表）
			Object id = this.getModel().getValue("id");
			// Each selected row carries the bill id plus the entry's primary key, so only the
			// ticked detail rows are converted.
			List<ListSelectedRow> selectedRows = new ArrayList<>(selectRowsIndex.length);
			DynamicObjectCollection billEntry = this.getModel().getEntryEntity("expenseentryentity");
			for (int rowIndex : selectRowsIndex) {
				DynamicObject selectEntry = billEntry.get(rowIndex);
				Object selectPkValue = selectEntry.getPkValue();
				ListSelectedRow selectedRow = new ListSelectedRow(id);
				selectedRow.setEntryEntityKey("expenseentryentity");
				selectedRow.setEntryPrimaryKeyValue(selectPkValue);
				selectedRows.add(selectedRow);
			}
			
			// 下推单据参数构造
			PushArgs pushArgs = new PushArgs();
			String targetCode = "";
			if("yrpg_bar_pushloan".equals(itemKey)) {
				targetCode = "er_dailyloanbill";//日常借款单
				pushArgs.setRuleId("1899227639156062208");//转换规则：下推日常借款单
			}else if("yrpg_bar_pushpubreimburse".equals(itemKey)) {
				targetCode = "er_publicreimbursebill";//对公报销单
				pushArgs.setRuleId("1899360128176503808");//转换规则：下推对公报销单
			}
			
			pushArgs.setSourceEntityNumber(this.getModel().getDataEntityType().getName());// 来源单据标识
			pushArgs.setTargetEntityNumber(targetCode);// 目标单据标识
			pushArgs.setHasRight(false);
			pushArgs.setDefOrgId(0L);
			// The conversion report supplies the per-bill failure messages read below.
			pushArgs.setBuildConvReport(true);
			pushArgs.setSelectedRows(selectedRows);
			// 开始下推
			ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
			if (!pushResult.isSuccess()) {
				String errMessage = pushResult.getMessage();
				String billMessage = "";
				// Only the last failed report's message survives; if it is empty, the overall push
				// message is shown instead.
				for (SourceBillReport billReport : pushResult.getBillReports()) {
					if (billReport.isSuccess() == false) {
						billMessage = billReport.getFailMessage();
					}
				}
				if (billMessage.length() > 0) {
					throw new KDBizException("下推失败:" + billMessage);
				} else {
					throw new KDBizException("下推失败:" + errMessage);
				}
			}
			// 获取下推成功的结果
			MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetCode);
			// Reference data is filled through BusinessDataReader so the generated bills' basedata
			// fields are loaded before they are saved.
			List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(
					new IRefrencedataProvider() {
						@Override
						public void fillReferenceData(Object[] objs, IDataEntityType dType) {
							BusinessDataReader.loadRefence(objs, dType);
						}
					}, targetMainType);
			// 保存目标单据
			OperateOption saveOption = OperateOption.create();
			// Warnings and interactive confirmations are skipped so the save can finish without
			// prompting, while strict validation stays on.
			saveOption.setVariableValue("ignorewarn", String.valueOf(true));
			saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
			saveOption.setVariableValue("strictvalidation", String.valueOf(true));
			OperationResult saveResult = SaveServiceHelper.saveOperate(targetCode, targetBillObjs.toArray(new DynamicObject[]{}), saveOption);
			if (!saveResult.isSuccess()) {
				String message = saveResult.getMessage();
				String detailMessage = "";
				// Only the last error or validation message is kept for the exception text.
				for (IOperateInfo errInfo : saveResult.getAllErrorOrValidateInfo()) {
					detailMessage = errInfo.getMessage();
				}
				throw new KDBizException("保存失败：" + detailMessage);
			}
			// 以模态窗口打开目标单据
			showTargetBillForm(targetBillObjs, targetCode);
		}
	}

	// 以模态窗口打开第一张目标单据
	private void showTargetBillForm(List<DynamicObject> targetBillObjs, String targetCode) {
		// An empty list opens nothing.
		if (targetBillObjs.isEmpty()) {
			return;
		}
		BillShowParameter billShowParameter = new BillShowParameter();
		// Only the first generated bill is shown, even when the push produced several.
		billShowParameter.setPkId(targetBillObjs.get(0).getPkValue());
		billShowParameter.setFormId(targetCode);
		billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(billShowParameter);
	}
}
