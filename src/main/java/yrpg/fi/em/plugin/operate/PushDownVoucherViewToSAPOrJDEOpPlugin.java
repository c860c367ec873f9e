/*
 * Before the transaction, each bill's linked general-ledger voucher is looked up: one whose
 * yrpg_ssm is 2, 5, 6, 8 or blank. That voucher's pushtoothersys operation is run, and each step
 * is logged as a row in openapi_log_data. When no such voucher exists, an er_tripreimbursebill
 * whose account entries' orireceiveamount sums to zero passes without a push, and so does an
 * er_checkingpaybill with zero settleamount. Any other bill type, or a non-zero amount, throws. A
 * failed push throws a KDBizException naming both the bill and the voucher.
 */
package yrpg.fi.em.plugin.operate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;
import kd.ssc.task.formplugin.util.VoucherUtil;

public class PushDownVoucherViewToSAPOrJDEOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
       e.getFieldKeys().add("id");
       e.getFieldKeys().add("billno");
       e.getFieldKeys().add("accountentry.orireceiveamount");
	   e.getFieldKeys().add("settleamount");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] bills = e.getDataEntities();
		for (DynamicObject bill : bills) {
			long billid=bill.getLong("id");
			String billno = bill.getString("billno");
			List<Long> vouncherids = VoucherUtil.getVouncheridByBillid(billid);
			// Zero means no linked voucher matched the yrpg_ssm filter.
			long voucherid=getPushFailOrWithoutPushVoucherid(vouncherids);
			//日志记录部分
			Map<String, Object> logMap = new HashMap();
			logMap.put("opname", "业务单据生成凭证推送");
			logMap.put("thirdappname", "CQ");
			logMap.put("opdesc", "");
			logMap.put("request", "业务单据号:"+billno);
			logMap.put("status", "true");
			logMap.put("response", "");
			// A log row is saved for every bill before any check, so it exists even when the bill
			// later throws.
			saveApiLog(logMap);
			Boolean isnovoucher = false;
			if (voucherid ==0) {
				DynamicObjectType dynamicObjectType = bill.getDynamicObjectType();
				String typename = dynamicObjectType.getName();
				if ("er_tripreimbursebill".equals(typename)) {
					DynamicObjectCollection accountentrys = bill.getDynamicObjectCollection("accountentry");
					BigDecimal orireceiveamountsum = new BigDecimal(0);
					for (DynamicObject accountentry : accountentrys) {
						orireceiveamountsum =orireceiveamountsum.add(accountentry.getBigDecimal("orireceiveamount"));
					}
					// compareTo is used so that values with different scales, such as 0.00 and 0,
					// both count as zero.
					if (new BigDecimal(0).compareTo(orireceiveamountsum) == 0) {
						isnovoucher = true;
					} else {
						throw new KDBizException("单据" + billno + "无关联凭证，请先预览生成凭证");
					}
				}else if("er_checkingpaybill".equals(typename)) {
					BigDecimal orireceiveamountsum = bill.getBigDecimal("settleamount");
					if (new BigDecimal(0).compareTo(orireceiveamountsum) == 0) {
						isnovoucher = true;
					} else {
						throw new KDBizException("单据" + billno + "无关联凭证，请先预览生成凭证");
					}	
				}else {
					throw new KDBizException("单据" + billno + "无关联凭证，请先预览生成凭证");
				}
			}
			if(!isnovoucher) {
				if(voucherid!=0) {
				 DynamicObject voucher = BusinessDataServiceHelper.loadSingle(voucherid,"gl_voucher");
				 OperateOption option = OperateOption.create();
				 //开始推送
				  logMap.put("status", "true");
				  // The same logMap is saved again with the voucher number, which produces a
				  // second log row for this bill.
				  logMap.put("response", "业务单据号:"+billno+",本次推送凭证号:"+voucher.getString("billno"));
				  saveApiLog(logMap);
				 OperationResult operationResult = OperationServiceHelper.executeOperate("pushtoothersys", "gl_voucher", new Object[] {voucherid}, option);
				 // The first bill whose push fails throws, and the remaining bills are not
				 // processed.
				 if(!operationResult.isSuccess()) {
					 throw new KDBizException("单据" + billno +"关联凭证"+voucher.getString("billno")+ "推送失败,详细信息为"+ operationResult.getMessage());
				 }
				}else {
					logMap.put("status", "true");
					logMap.put("response", "业务单据号:"+billno+",本次未查询到待推送凭证");
					saveApiLog(logMap);					
				}
			}
		}
	}


	/**
	 * Returns 0 without querying when the list is empty. When several vouchers match, queryOne
	 * yields a single one, and its id is returned.
	 */
	public static long getPushFailOrWithoutPushVoucherid(List<Long> vouncherids) {
		long voucherid=0;
		if(!vouncherids.isEmpty()) {
			QFilter idfilter = new QFilter("id", "in", vouncherids);
			List<String> ssmlist = new ArrayList<String>();
			ssmlist.add("2");
			ssmlist.add("5");
			ssmlist.add("6");
			ssmlist.add("8");
			QFilter systemno = new QFilter("yrpg_ssm", "in", ssmlist);
			systemno.or(new QFilter("yrpg_ssm", "=", " "));
		    QFilter[] voucherfilters = new QFilter[] { systemno, idfilter };
			DynamicObject voucher = QueryServiceHelper.queryOne("gl_voucher", "id", voucherfilters);
			if(voucher!=null) {
				voucherid=voucher.getLong("id");
			}
		}
		return voucherid;
	}


	/**
	 * Request and response are cut to their first 2000 characters; for example, a 2500-character
	 * response is stored as its first 2000. A missing value is stored as an empty string.
	 */
	public static void saveApiLog(Map<String, Object> logMap) {
		DynamicObject apiLog = BusinessDataServiceHelper.newDynamicObject("openapi_log_data");
		apiLog.set("opname", logMap.get("opname"));
		apiLog.set("opdesc", logMap.get("opdesc"));
		if (logMap.get("request") != null) {
			apiLog.set("request", (logMap.get("request").toString().length() > 2000)
					? logMap.get("request").toString().substring(0, 2000) : logMap.get("request"));
		} else {
			apiLog.set("request", "");
		}
		if (logMap.get("response") != null) {
			apiLog.set("response", (logMap.get("response").toString().length() > 2000)
					? logMap.get("response").toString().substring(0, 2000) : logMap.get("response"));
		} else {
			apiLog.set("response", "");
		}
		// The log time is the moment of saving, not a time passed in the map.
		apiLog.set("opdate", new Date());
		apiLog.set("username", logMap.get("username"));
		apiLog.set("thirdappname", logMap.get("thirdappname"));
		apiLog.set("status", logMap.get("status"));
		SaveServiceHelper.save(new DynamicObject[] { apiLog });
	}
}
