/*
 * After a reimbursement bill's operation transaction, finds the rebate settlement application it
 * came from and compares each application row's requested amount with its amount after push. For
 * every row where the two differ, it appends a new row carrying the difference to the downstream
 * rebate settlement result bill. For each bill, data flows from the expense rows to a query on the
 * application. That query yields a list of result bill ids and a map from source row id to
 * difference, which then drive a load, append and save of the result bills.
 */
package yrpg.fi.em.plugin.operate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

//还原返利兑付结果,审核
//1、根据报销单分录的来源单据类型、来源单据编号获取返利兑付申请单编号
//2、比较返利兑付申请单分录的申请金额与推送后金额，记录差值及下游返利兑付结果单id
//3、在返利兑付结果单分录上按差值增行，复制原分录的申请日期、申请人、审核通过时间、核心业财编号、来源业务编号、审核状态、兑付金额差异、单据类型、核心业财单据id、核心业财单据分录、来源单据id、来源单据分录、支付方式、票据类型、币种
public class ReturnRmRcdRcResultAfterAuditOpPlugin extends AbstractOperationServicePlugIn implements Plugin  {

	private static Log logger = LogFactory.getLog(ReturnRmRcdRcResultAfterAuditOpPlugin.class);

	// 预置属性
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// These keys are read later in afterExecuteOperationTransaction; without them the bill
		// number and the expense rows' source type and number would not be on the data entities.
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("expenseentryentity.wbsrcbilltype");
		e.getFieldKeys().add("expenseentryentity.wbsrcbillno");
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		// 获得业务对象
		DynamicObject[] bills = e.getDataEntities();
		// Each bill is handled on its own: the source number, id list and difference map are
		// rebuilt for it, and the result bills it touches are saved at the end of its iteration.
		for (DynamicObject bill : bills) {
			//获取当前单据（费用报销单）单据编号
			String billno = bill.getString("billno");
			//取出每个单据的单据分录
			DynamicObjectCollection expenseentryentitys = bill.getDynamicObjectCollection("expenseentryentity");
			//返利兑付申请单编号
			String rmrcdsettlebillno = "";
			//下游的费用兑付结果id
			List<Long> resultbillids = new ArrayList<>();
			//核心业财单据分录id、差值
			Map<Long,BigDecimal> resultMap = new HashMap<>();


			//提取出单据分录的返利兑付申请单编号
			for (DynamicObject expenseentryentity : expenseentryentitys) {
				String wbsrcbilltype = expenseentryentity.getString("wbsrcbilltype");
				String wbsrcbillno = expenseentryentity.getString("wbsrcbillno");
				// If several rows point at a settlement application, the last matching row's
				// number wins; rows of another type or with an empty number are ignored, and if
				// none match, the query is skipped, the maps stay empty and nothing is written.
				if ("rm_rcd_settle_ask".equals(wbsrcbilltype)&&!StringUtils.isEmpty(wbsrcbillno)) {
					rmrcdsettlebillno = wbsrcbillno;
				}
			}

			// 返利兑付返回兑付结果的数据逻辑
			if (!StringUtils.isEmpty(rmrcdsettlebillno)) {
				//根据返利兑付申请单编号、报销单号找到返利兑付申请单
				QFilter fldfsqnoFilter = new QFilter("billno", "=", rmrcdsettlebillno);
				// Limits the result to application rows whose public bill number is this
				// reimbursement's number, so each returned record is one matching entry row of the
				// application.
				QFilter dgbxnoFilter = new QFilter("entryentity.yrpg_publicbillno", "=",billno);
				QFilter[] fldfsqfilters = new QFilter[] { fldfsqnoFilter, dgbxnoFilter};
				//找到返利兑付申请单分录
				DynamicObjectCollection fldfsqs = QueryServiceHelper.query("rm_rcd_settle_ask",
						"entryentity.rm_the_apply_rc,entryentity.rm_after_push_amount,entryentity.rm_src_billid,entryentity.rm_src_bill_rowid",
						fldfsqfilters);
				for (DynamicObject fldfsq : fldfsqs) {
					//当前兑付金额
					BigDecimal sqflje = fldfsq.getBigDecimal("entryentity.rm_the_apply_rc");
					//推送后金额
					BigDecimal yxtje = fldfsq.getBigDecimal("entryentity.rm_after_push_amount");
					//金额不一致时记录兑付差值
					if (sqflje.compareTo(yxtje) != 0) {
						// Difference is after-push minus requested: requested 100 and after push
						// 80 gives -20, which becomes the amount of the appended result row.
						BigDecimal cz = yxtje.subtract(sqflje);
						//来源单据id
						long srcbillid = fldfsq.getLong("entryentity.rm_src_billid");
						// Each result bill id is kept once even when several rows share it, since
						// the list only feeds the later id-in filter.
						if(!resultbillids.contains(srcbillid)){
							resultbillids.add(srcbillid);
						}
						//来源单据分录id
						long srcbillrowid = fldfsq.getLong("entryentity.rm_src_bill_rowid");
						// Keyed by source row id, which is later matched against each result row's
						// business list value; a repeated key keeps the last difference.
						resultMap.put(srcbillrowid,cz);
					}
				}
			}

			logger.info("ReturnRmRcdRcResultAfterAuditOpPlugin返利兑付申请单号、报销单号:" + rmrcdsettlebillno + "、"
					+ billno+",差值分录数量"+resultMap.size());
			// The id list and the map are flattened into strings only for logging, each value
			// followed by a comma.
			String resultbillidStr = "";
			for (Long resultbillid : resultbillids) {
				resultbillidStr += resultbillid+",";
			}
			logger.info("ReturnRmRcdRcResultAfterAuditOpPlugin返利兑付申请单号、报销单号:" + rmrcdsettlebillno + "、"
					+ billno+",下游返利结果表id信息:"+resultbillidStr);
			String resultMapStr = "";
			for (Map.Entry<Long, BigDecimal> entry : resultMap.entrySet()) {
				resultMapStr += "key:"+entry.getKey()+" value:"+entry.getValue()+",";
			}
			logger.info("ReturnRmRcdRcResultAfterAuditOpPlugin返利兑付申请单号、报销单号:" + rmrcdsettlebillno + "、"
					+ billno+",差值分录信息:"+resultMapStr);
			//根据兑付结果id和分录id找到兑付结果单，分录添加数据
			if (resultMap.size() > 0 && resultbillids.size() > 0) {
				// 根据兑付结果id加载兑付结果单
				QFilter xyflsqjlidFilter = new QFilter("id","in",resultbillids);
				QFilter[] xyflsqjlfilters = new QFilter[]{xyflsqjlidFilter};

				// Loaded with BusinessDataServiceHelper rather than queried because rows are
				// appended and saved; the field list must include every result-row field that is
				// copied or set below.
				DynamicObject[] xyfljgs = BusinessDataServiceHelper.load("rm_rcd_rc_result",
						"id,billno,rm_rcd_rc_result_record.id,rm_rcd_rc_result_record.rm_business_list,rm_rcd_rc_result_record.rm_the_apply_rc,rm_rcd_rc_result_record.rm_apply_date,rm_rcd_rc_result_record.rm_applicant,rm_rcd_rc_result_record.rm_audit_time,rm_rcd_rc_result_record.rm_apply_core_bill_no,rm_rcd_rc_result_record.rm_src_bill_no,rm_rcd_rc_result_record.rm_audit_status,rm_rcd_rc_result_record.rm_settle_differ,rm_rcd_rc_result_record.rm_type,rm_rcd_rc_result_record.rm_apply_core_billid,rm_rcd_rc_result_record.rm_apply_core_bill_rowid,rm_rcd_rc_result_record.rm_src_billid,rm_rcd_rc_result_record.rm_src_bill_rowid,rm_rcd_rc_result_record.rm_apply_pay_type,rm_rcd_rc_result_record.rm_apply_bill_type,rm_rcd_rc_result_record.yrpg_currencyfield,rm_rcd_rc_result_record.yrpg_remark",
						xyflsqjlfilters);
				for (DynamicObject xyfljg : xyfljgs) {
					//返利兑付结果单编号
					String xyflsqjlno = xyfljg.getString("billno");
					logger.info("ReturnRmRcdRcResultAfterAuditOpPlugin返利兑付申请单号、报销单号:" + rmrcdsettlebillno + "、"
							+ billno+",匹配到下游返利申请记录单编码"+xyflsqjlno);
					// Matching rows are only collected in the scan below and appended after it, so
					// rows added here are never scanned and matched again in the same pass.
					DynamicObjectCollection resultrecords = xyfljg.getDynamicObjectCollection("rm_rcd_rc_result_record");

					//需要新增的资料
					Map<Long, Object[]> addMap = new HashMap<>();

					for (DynamicObject resultrecord : resultrecords) {
						// The business list value is the link to the application's source row id
						// held in resultMap.
						long resultrecordid = resultrecord.getLong("rm_business_list");
						logger.info("ReturnRmRcdRcResultAfterAuditOpPlugin返利兑付申请单号、报销单号:" + rmrcdsettlebillno + "、"
								+ billno+",下游返利申请记录单分录业务清单id"+resultrecordid);
						if (resultMap.containsKey(resultrecordid)) {
							logger.info("ReturnRmRcdRcResultAfterAuditOpPlugin返利兑付申请单号、报销单号:" + rmrcdsettlebillno + "、"
									+ billno+",匹配到下游返利申请记录单编码"+xyflsqjlno+",匹配到差值分录id:"+resultrecordid+",增行差值:"+resultMap.get(resultrecordid));

							//1、业务清单
							long rm_business_list = resultrecordid;
							//2、差值
							BigDecimal rm_the_apply_rc = resultMap.get(resultrecordid);
							//3、申请日期
							Date rm_apply_date = resultrecord.getDate("rm_apply_date");
							//4、申请人
							DynamicObject rm_applicant = resultrecord.getDynamicObject("rm_applicant");
							//5、审核通过日期
							Date rm_audit_time = resultrecord.getDate("rm_audit_time");
							//6、核心业财单据编号
							String rm_apply_core_bill_no = resultrecord.getString("rm_apply_core_bill_no");
							//7、来源业务单据编号
							String rm_src_bill_no  = resultrecord.getString("rm_src_bill_no");
							//8、审核状态
							String rm_audit_status = resultrecord.getString("rm_audit_status");
							//9、兑付金额差异
							BigDecimal rm_settle_differ = resultrecord.getBigDecimal("rm_settle_differ");
							//10、单据类型
							String rm_type = resultrecord.getString("rm_type");
							//11、源核心业财单据标识
							long rm_apply_core_billid = resultrecord.getLong("rm_apply_core_billid");
							//12、源核心业财单据分录标识
							long rm_apply_core_bill_rowid = resultrecord.getLong("rm_apply_core_bill_rowid");
							//13、来源单据标识
							long rm_src_billid = resultrecord.getLong("rm_src_billid");
							//14、来源单据分录标识
							long rm_src_bill_rowid = resultrecord.getLong("rm_src_bill_rowid");
							//15、支付方式
							DynamicObject rm_apply_pay_type = resultrecord.getDynamicObject("rm_apply_pay_type");
							//16、票据类型
							DynamicObject rm_apply_bill_type = resultrecord.getDynamicObject("rm_apply_bill_type");
							//17、币种
							DynamicObject yrpg_currencyfield = resultrecord.getDynamicObject("yrpg_currencyfield");

							//记录需要增行的字段值
							addMap.put(resultrecordid,new Object[]{rm_business_list,rm_the_apply_rc,rm_apply_date,rm_applicant,rm_audit_time,rm_apply_core_bill_no,
									rm_src_bill_no,rm_audit_status,rm_settle_differ,rm_type,rm_apply_core_billid,rm_apply_core_bill_rowid,rm_src_billid,
									rm_src_bill_rowid,rm_apply_pay_type,rm_apply_bill_type,yrpg_currencyfield});
						}
					}

					// One row is appended per matched key; if several existing rows share a key,
					// the values collected last are copied. The new amount is the difference,
					// while the amount-difference field is copied unchanged from the original row.
					for (Long addkey : addMap.keySet()) {
						//下游资料变更
						DynamicObject resultrecord = resultrecords.addNew();
						// Array positions follow the order the values were stored in above, so
						// both sides must change together.
						Object[] objects = addMap.get(addkey);
						//1、业务清单
						resultrecord.set("rm_business_list",objects[0]);
						//2、本次兑付金额
						resultrecord.set("rm_the_apply_rc",objects[1]);
						//3、申请日期
						resultrecord.set("rm_apply_date",objects[2]);
						//4、申请人
						resultrecord.set("rm_applicant",objects[3]);
						//5、审核通过日期
						resultrecord.set("rm_audit_time",objects[4]);
						//6、核心业财单据编号
						resultrecord.set("rm_apply_core_bill_no",objects[5]);
						//7、来源业务单据编号
						resultrecord.set("rm_src_bill_no",objects[6]);
						//8、审核状态
						resultrecord.set("rm_audit_status",objects[7]);
						//9、兑付金额差异
						resultrecord.set("rm_settle_differ",objects[8]);
						//10、单据类型
						resultrecord.set("rm_type",objects[9]);
						//11、源核心业财单据标识
						resultrecord.set("rm_apply_core_billid",objects[10]);
						//12、源核心业财单据分录标识
						resultrecord.set("rm_apply_core_bill_rowid",objects[11]);
						//13、来源单据标识
						resultrecord.set("rm_src_billid",objects[12]);
						//14、来源单据分录标识
						resultrecord.set("rm_src_bill_rowid",objects[13]);
						//15、支付方式
						resultrecord.set("rm_apply_pay_type",objects[14]);
						//16、票据类型
						resultrecord.set("rm_apply_bill_type",objects[15]);
						//17、币种
						resultrecord.set("yrpg_currencyfield",objects[16]);

						//18、备注：费用报销差额生成
						resultrecord.set("yrpg_remark","费用报销差额生成");
					}

				}
				// Every loaded result bill is saved in one call per reimbursement bill, including
				// result bills that received no new row.
				SaveServiceHelper.save(xyfljgs);
			}
		}
	}
}
