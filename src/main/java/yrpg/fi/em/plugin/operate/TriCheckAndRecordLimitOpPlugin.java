/*
 * During the submit transaction, this runs UpdateCostExecuteUtil.checkLimit and then recordExeCute
 * on each bill, passing a map from the utility's logical keys to this bill's field keys. A bill
 * whose calls throw is logged, reported as an error on the operation result and removed from the
 * data entities, so the operation goes on only with bills that passed. If every bill fails, the
 * whole operation is stopped with the collected messages.
 */
package yrpg.fi.em.plugin.operate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.plugin.Plugin;

import yrpg.fi.em.plugin.utils.UpdateCostExecuteUtil;

public class TriCheckAndRecordLimitOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
	private static Log logger = LogFactory.getLog(TriCheckAndRecordLimitOpPlugin.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("yrpg_bgdate");
		e.getFieldKeys().add("applier");
		e.getFieldKeys().add("company");
		e.getFieldKeys().add("yrpg_bgtype");
		e.getFieldKeys().add("yrpg_tripexpenseitem");
		e.getFieldKeys().add("approveamount");
		e.getFieldKeys().add("currency");
	}

	/**
	 * 校验及控制
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		// Keys are the names the utility looks up, and values are the field keys on this bill. For
		// example, the utility's amount reads approveamount and bgdate reads yrpg_bgdate.
		Map<String, String> fieldMap = new HashMap<String, String>();
		fieldMap.put("applier", "applier");
		fieldMap.put("currency", "currency");
		fieldMap.put("bgdate", "yrpg_bgdate");
		fieldMap.put("company", "company");
		fieldMap.put("billno", "billno");
		fieldMap.put("expense", "yrpg_tripexpenseitem");
		fieldMap.put("amount", "approveamount");
		fieldMap.put("costelem", "yrpg_costelem");


		DynamicObject[] dataEntities = e.getDataEntities();
		List<DynamicObject> successObjs=new ArrayList<DynamicObject>();
		for (DynamicObject dataEntity : dataEntities) {
			try{
				UpdateCostExecuteUtil.checkLimit(dataEntity, fieldMap, null);
				// recordExeCute runs only when checkLimit returned without throwing for the same
				// bill.
				UpdateCostExecuteUtil.recordExeCute(dataEntity, fieldMap, null);
				successObjs.add(dataEntity);
			}catch(Exception exp){
				logger.error(exp);
				operationResult.addErrorInfo(buildErrMessage(dataEntity,exp));
			}

		}
		// With no successful bill there is nothing left to go on with. All error texts on the
		// result, including any added earlier, are joined into one exception.
		if(successObjs.size()==0){
			String msg="";
			List<IOperateInfo> allErrorOrValidateInfo = operationResult.getAllErrorOrValidateInfo();
			for(IOperateInfo err:allErrorOrValidateInfo){
				msg += err.toString();
			}

			throw new KDBizException(msg);
		}
		// Replacing the entities limits the later stages to the bills that passed.
		e.setDataEntities(successObjs.toArray(new DynamicObject[successObjs.size()]));

	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
	}

	/**
	 * Builds an error-level entry for the bill's primary key, with data and row index 0, code 503
	 * and the exception message as its text.
	 */
	private ValidationErrorInfo buildErrMessage(DynamicObject obj,Exception exp){
		Object pkId=obj.getPkValue();
		int dataIndex=0;
		int rowIndex=0;
		ErrorLevel errorLevel=ErrorLevel.Error;
		String msg=exp.getMessage();
		ValidationErrorInfo info=new ValidationErrorInfo("",pkId,dataIndex,rowIndex,"503","提交失败",msg,errorLevel);
		return info;
	}
}
