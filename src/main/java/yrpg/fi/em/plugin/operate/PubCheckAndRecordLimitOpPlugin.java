/*
 * Expense amounts are checked against limits and then recorded through UpdateCostExecuteUtil for
 * every bill in the operation. The validator first calls remove on the bill, then checkLimit or
 * checkLimit1. Later, beginOperationTransaction calls recordExeCute or recordExeCute1 with the
 * same field maps. Both steps pick the variant the same way: the "1" variant, keyed on each row's
 * yrpg_expense_user, is used only when the entry type declares that field and every row has it
 * set. Otherwise the bill-level applier is used. Failures are reported per bill, so the rest of
 * the batch continues.
 */
package yrpg.fi.em.plugin.operate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.plugin.Plugin;

import yrpg.fi.em.plugin.utils.UpdateCostExecuteUtil;

/**
 * 记录和校验通用操作执行类
 *
 */
public class PubCheckAndRecordLimitOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

	private static Log logger = LogFactory.getLog(PubCheckAndRecordLimitOpPlugin.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("yrpg_bgdate");
		e.getFieldKeys().add("company");
		e.getFieldKeys().add("applier");
		e.getFieldKeys().add("yrpg_bgtype");

		e.getFieldKeys().add("expenseentryentity");
		e.getFieldKeys().add("expenseentryentity.expenseitem");
		e.getFieldKeys().add("expenseentryentity.expenseitem.name");
		e.getFieldKeys().add("expenseentryentity.expenseitem.number");
		e.getFieldKeys().add("expenseentryentity.yrpg_costelem");
		e.getFieldKeys().add("expenseentryentity.yrpg_costelem.name");
		e.getFieldKeys().add("expenseentryentity.yrpg_costelem.number");
		e.getFieldKeys().add("expenseentryentity.expeapprovecurramount");
		e.getFieldKeys().add("expenseentryentity.yrpg_expense_user");
		e.getFieldKeys().add("currency");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.getValidators().add(new PubCheckAndRecordValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		// Maps logical keys to this bill's field names for the utility. The validator builds an
		// identical map, so the check and the record step read the same fields.
		Map<String, String> fieldMap = new HashMap<String, String>();
		fieldMap.put("currency", "currency");
		fieldMap.put("bgdate", "yrpg_bgdate");
		fieldMap.put("company", "company");
		fieldMap.put("entry", "expenseentryentity");
		fieldMap.put("billno", "billno");

		Map<String, String> entryMap = new HashMap<String, String>();
		entryMap.put("expense", "expenseitem");
		entryMap.put("costelem", "yrpg_costelem");
		entryMap.put("amount", "expeapprovecurramount");

		DynamicObject[] dataEntities = e.getDataEntities();
		List<DynamicObject> successObjs = new ArrayList();
		for (DynamicObject dataEntity : dataEntities) {
			try {
				// Bills whose entry type lacks yrpg_expense_user go straight to the bill-level
				// applier path.
				if (dataEntity.getDynamicObjectCollection("expenseentryentity").getDynamicObjectType()
						.getProperties().containsKey("yrpg_expense_user")) {
					Boolean hasNull = false;
					// A single row without a user moves the whole bill to the bill-level path. For
					// example, three rows with one user empty leads to recordExeCute keyed on
					// applier.
					for (DynamicObject expenseentryentity : dataEntity.getDynamicObjectCollection("expenseentryentity")) {
						DynamicObject yrpgExpenseUser = expenseentryentity.getDynamicObject("yrpg_expense_user");
						if(yrpgExpenseUser==null) {
							hasNull = true;
						}
					}
					if(hasNull) {
						fieldMap.put("applier", "applier");
						UpdateCostExecuteUtil.recordExeCute(dataEntity, fieldMap, entryMap);
					}else {
						entryMap.put("applier", "yrpg_expense_user");
						UpdateCostExecuteUtil.recordExeCute1(dataEntity, fieldMap, entryMap);
					}
				} else {
					fieldMap.put("applier", "applier");
					UpdateCostExecuteUtil.recordExeCute(dataEntity, fieldMap, entryMap);
				}
				// A bill is kept only when recording finished without an exception.
				successObjs.add(dataEntity);
			} catch (Exception exp) {
				logger.error(exp);
				// The failure becomes an error entry in the operation result instead of being
				// rethrown, so the other bills are still recorded.
				this.operationResult.addErrorInfo(buildErrMessage(dataEntity, exp));
			}
		}

		// The operation's entity set is replaced with only the successful bills, so failed ones
		// are left out of the rest of the transaction.
		e.setDataEntities(successObjs.toArray(new DynamicObject[successObjs.size()]));
	}

	/**
	 * Builds a bill-level error with data index and row index 0, code "503" and a fixed title. The
	 * exception's message is the detail.
	 */
	private ValidationErrorInfo buildErrMessage(DynamicObject obj, Exception exp) {
		Object pkId = obj.getPkValue();
		int dataIndex = 0;
		int rowIndex = 0;
		ErrorLevel errorLevel = ErrorLevel.Error;
		String msg = exp.getMessage();
		ValidationErrorInfo info = new ValidationErrorInfo("", pkId, dataIndex, rowIndex, "503", "提交失败", msg,
				errorLevel);
		return info;
	}

	/**
	 * Runs the limit check for each bill before the transaction. It uses the same branch rule as
	 * the record step, so the check and the record use matching variants.
	 */
	class PubCheckAndRecordValidator extends AbstractValidator {

		@Override
		public void validate() {
			ExtendedDataEntity[] dataEntities = getDataEntities();
			for (ExtendedDataEntity dataEntity : dataEntities) {
				DynamicObject bill = dataEntity.getDataEntity();
				Map<String, String> fieldMap = new HashMap<String, String>();
				fieldMap.put("currency", "currency");
				fieldMap.put("bgdate", "yrpg_bgdate");
				fieldMap.put("company", "company");
				fieldMap.put("entry", "expenseentryentity");
				fieldMap.put("billno", "billno");

				Map<String, String> entryMap = new HashMap<String, String>();
				entryMap.put("expense", "expenseitem");
				entryMap.put("costelem", "yrpg_costelem");
				entryMap.put("amount", "expeapprovecurramount");
				try {
					UpdateCostExecuteUtil.remove(bill);
					if (bill.getDynamicObjectCollection("expenseentryentity").getDynamicObjectType()
							.getProperties().containsKey("yrpg_expense_user")) {
						Boolean hasNull = false;
						for (DynamicObject expenseentryentity : bill.getDynamicObjectCollection("expenseentryentity")) {
							DynamicObject yrpgExpenseUser = expenseentryentity.getDynamicObject("yrpg_expense_user");
							if(yrpgExpenseUser==null) {
								hasNull = true;
							}
						}
						if(hasNull) {
							fieldMap.put("applier", "applier");
							UpdateCostExecuteUtil.checkLimit(bill, fieldMap, entryMap);
						}else {
							entryMap.put("applier", "yrpg_expense_user");
							UpdateCostExecuteUtil.checkLimit1(bill, fieldMap, entryMap);
						}
					} else {
						fieldMap.put("applier", "applier");
						UpdateCostExecuteUtil.checkLimit(bill, fieldMap, entryMap);
					}
				} catch (Exception exp) {
					logger.error(exp);
					// The error is tied to this bill and carries its bill number and the exception
					// message. The loop then goes on to validate the remaining bills.
					addErrorMessage(dataEntity,
							String.format("单据编号(%s)，错误原因:%s", new Object[] { bill.getString("billno"), exp.getMessage() }));
				}
			}
		}
	}
}
