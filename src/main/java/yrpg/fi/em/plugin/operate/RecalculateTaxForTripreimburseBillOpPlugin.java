/*
 * After the operation's transaction, recalculates each invoice row's deduction flags from the
 * yrpg_deductjud table and derives its approved deductible tax. That tax is stored in a per-bill
 * map keyed by invoice number. The map then drives the rewrite of tax, approved tax and net price
 * on expense detail rows whose settlement type is "1". The invoice loop must finish before the
 * detail loop, because the detail rows read the map it fills. All bills are saved in one batch.
 * After that, each bill runs the "yrpg_pushriminvoice" operation, and a failed push raises a
 * business exception.
 */
package yrpg.fi.em.plugin.operate;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

/**
 * @description 操作后，重新计算发票抵扣状态、核定抵扣税额及费用明细税额，并推送发票至全票池
 */
public class RecalculateTaxForTripreimburseBillOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

	/**
	 * Lists the fields the operation loads on the bills: the company, invoice and expense detail
	 * fields that afterExecuteOperationTransaction reads or sets.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 公司
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("company.number");
        e.getFieldKeys().add("costcompany.number");
        e.getFieldKeys().add("costcompany.billno");
        e.getFieldKeys().add("yrpg_tripexpenseitem.number");
        // 财务信息
        e.getFieldKeys().add("invoiceentry.invoiceno");
        e.getFieldKeys().add("invoiceentry.invoicetype");
        e.getFieldKeys().add("invoiceentry.invoicealltaxcode");
        e.getFieldKeys().add("invoiceentry.offset_invoice");
        e.getFieldKeys().add("invoiceentry.taxamount_invoice");
        e.getFieldKeys().add("invoiceentry.yrpg_bizdeductstatus");
        e.getFieldKeys().add("invoiceentry.yrpg_linkexptax");
        e.getFieldKeys().add("invoiceentry.yrpg_comeinvoicetax");
        e.getFieldKeys().add("invoiceentry.yrpg_tranouttax");
        // 费用明细
        e.getFieldKeys().add("tripentry.entryentity.seq");
        e.getFieldKeys().add("tripentry.entryentity.taxrate");
        e.getFieldKeys().add("tripentry.entryentity.orientryappamount");
        e.getFieldKeys().add("tripentry.entryentity.iteminoutamount");
        e.getFieldKeys().add("tripentry.entryentity.invoiceno_entry");
        e.getFieldKeys().add("tripentry.entryentity.taxamount");
        e.getFieldKeys().add("tripentry.entryentity.approvetax");
        e.getFieldKeys().add("tripentry.entryentity.price");
        e.getFieldKeys().add("tripentry.entryentity.curprice");
        e.getFieldKeys().add("tripentry.entryentity.settlementtype");

        
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] bills = e.getDataEntities();
		for (DynamicObject bill : bills) {
			String billtype = bill.getDataEntityType().getName(); // 单据类型标识
			DynamicObject tripexpenseitem = bill.getDynamicObject("yrpg_tripexpenseitem"); // 差旅费用类型
			String expenseno = tripexpenseitem.getString("number"); // 费用类型编码
			DynamicObjectCollection invoiceentrys = bill.getDynamicObjectCollection("invoiceentry");
			DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
			// Maps invoice number to approved deductible tax for this bill only; a repeated
			// invoice number keeps the value of the last invoice row with that number.
			Map<String, BigDecimal> invoiceoriindedtax = new HashMap<String,BigDecimal>();
			

			/* ————————————— 查询扣税判定表 —————————————— */
			DynamicObject company = bill.getDynamicObject("company"); // 报账公司
			DynamicObject costcompany = bill.getDynamicObject("costcompany"); // 费用承担公司
			// True when the reporting company and cost company have the same number; only ordinary
			// invoices use it, to pick the yrpg_expensescom condition.
			Boolean expensescom = false;
			if (company.getString("number").equals(costcompany.getString("number"))) {
				expensescom = true;
			}
			QFilter billtypefilter = new QFilter("yrpg_billtype", "=", billtype);

			for (DynamicObject invoiceentry : invoiceentrys) {
				Boolean isspecialticket = false;
				String invoiceType = invoiceentry.getString("invoicetype");// 发票类型
				// These four type codes mark a special ticket; the flag chooses the judgment
				// filters and whether a non-deducted invoice keeps its face tax in
				// yrpg_comeinvoicetax.
				if (invoiceType.equals("2") || invoiceType.equals("4") || invoiceType.equals("27")
						|| invoiceType.equals("18")) {
					isspecialticket = true; // 是否专票
				} else {
					isspecialticket = false;
				}

				String invoicealltaxcode = invoiceentry.getString("invoicealltaxcode"); // 获取全电票税分类编码
				long invoicealltaxid = 0;
				if (invoicealltaxcode != null) {
					// Keeps only the text before the first full-width comma, so "A，B" looks up tax
					// class "A"; if no tax class matches, the id stays 0.
					invoicealltaxcode = invoicealltaxcode.split("，")[0];
					QFilter taxclassfi = new QFilter("name", "=", invoicealltaxcode);
					QFilter[] taxclassfilters = new QFilter[] { taxclassfi };
					DynamicObject taxclass = QueryServiceHelper.queryOne("er_taxclasscode", "id", taxclassfilters);
					if (taxclass != null) {
						invoicealltaxid = taxclass.getLong("id");
					}
				}
				long expenseid = 0;
				if (expenseno != null) {
					QFilter expensenofi = new QFilter("number", "=", expenseno);
					QFilter[] expensefilters = new QFilter[] { expensenofi };
					DynamicObject expense = QueryServiceHelper.queryOne("er_expenseitemedit", "id", expensefilters);
					if (expense != null) {
						expenseid = expense.getLong("id");
					}
				}

				QFilter[] deductjudfilters = null;
				/*-——— 根据票面税额是否为0,进行判定 ————————*/
				BigDecimal taxamount = invoiceentry.getBigDecimal("taxamount_invoice");
				// A zero face tax clears both flags and skips the judgment query, so the branch
				// below then writes zero approved tax for this invoice.
				if (new BigDecimal(0).compareTo(taxamount) == 0) {
					invoiceentry.set("yrpg_bizdeductstatus", false);
					invoiceentry.set("offset_invoice", false);
					
				}else {
					/* ————————— 查询扣税判定条件 ———————————— */
				    if (isspecialticket) {
					// 是专票,查询非报销承担公司，不看费用类型，是专票

						QFilter filter1 = new QFilter("yrpg_expensescom", "=", false);

						QFilter filter2 = new QFilter("yrpg_specialticket", "=", true);

						QFilter filter3 = new QFilter("yrpg_taxclass.fbasedataid.id", "=", invoicealltaxid);

						// Special tickets match rows with yrpg_expensescom false and
						// yrpg_specialticket true for this bill type and tax class, whether or not
						// the two companies match.
						deductjudfilters = new QFilter[] { billtypefilter, filter1, filter2, filter3 };

					} else {
						QFilter filter1 = null;
						if (expensescom) {
							// 普票,并且报账承担公司相同，按 yrpg_expensescom = false 查询
							filter1 = new QFilter("yrpg_expensescom", "=", false);
						} else {
							// 普票,并且报账承担公司不同，按 yrpg_expensescom = true 查询
							filter1 = new QFilter("yrpg_expensescom", "=", true);
						}

						QFilter filter2 = new QFilter("yrpg_specialticket", "=", false);

						// For ordinary invoices the tax-class condition is added only when a tax
						// class id was found; otherwise any tax class on the judgment rows can
						// match.
						if (invoicealltaxid != 0) {
							QFilter filter3 = new QFilter("yrpg_taxclass.fbasedataid.id", "=", invoicealltaxid);
							deductjudfilters = new QFilter[] { billtypefilter, filter1, filter2, filter3 };

						} else {
							deductjudfilters = new QFilter[] { billtypefilter, filter1, filter2 };

						}
					}
					
					/* ------------------ 查询扣税判定表，赋值-------------------- */
										

					if (deductjudfilters != null) {
						DynamicObjectCollection deductjuds = QueryServiceHelper.query("yrpg_deductjud",
								"number,yrpg_isdeduct,yrpg_bizdeductstatus", deductjudfilters);
						// The first returned row decides both flags, and the query asks for no
						// order; when no row matches, the invoice defaults to deductible and
						// offset.
						if (deductjuds.size() > 0) {
							DynamicObject deductjud = deductjuds.get(0);
							invoiceentry.set("yrpg_bizdeductstatus", deductjud.getBoolean("yrpg_bizdeductstatus"));
							invoiceentry.set("offset_invoice", deductjud.getBoolean("yrpg_isdeduct"));

						} else {
							invoiceentry.set("yrpg_bizdeductstatus", true);
							invoiceentry.set("offset_invoice", true);
						}
					}
				}
				
				// Example with face tax 13.00: deductible gives linked tax, map value and
				// come-invoice tax of 13.00; a non-deductible special ticket gives 0, 0 and 13.00;
				// a non-deductible ordinary invoice gives 0 for all three.
				if (invoiceentry.getBoolean("yrpg_bizdeductstatus")) {
					// 抵扣,核定抵扣税额 = 票面税额，全面发票税额 = 票面税额
					invoiceentry.set("yrpg_linkexptax", taxamount); // 核定抵扣税额
				    invoiceoriindedtax.put(invoiceentry.getString("invoiceno"), taxamount);
					invoiceentry.set("yrpg_comeinvoicetax", taxamount); // 全面发票税额
					
				} else {

					// 不抵扣，核定抵扣税额 = 0，全面发票税额专票取票面税额，否则为 0
					invoiceentry.set("yrpg_linkexptax", new BigDecimal(0));
					invoiceoriindedtax.put(invoiceentry.getString("invoiceno"), new BigDecimal(0));
					if (isspecialticket) {
						invoiceentry.set("yrpg_comeinvoicetax", taxamount);
					}else {
						invoiceentry.set("yrpg_comeinvoicetax", new BigDecimal(0));
					}

				}

				// A non-zero transfer-out tax on a non-deductible invoice throws before the save
				// below, so no bill in the batch is saved or pushed by this method.
				BigDecimal tranouttax = invoiceentry.getBigDecimal("yrpg_tranouttax"); // 转出税额
				if (!invoiceentry.getBoolean("yrpg_bizdeductstatus") && new BigDecimal(0).compareTo(tranouttax) != 0) {
					throw new KDBizException("发票业务抵扣状态为不得抵扣,不可进行转出");
				}

			} // 普通发票分录循环结束

			for (DynamicObject tripentry : tripentrys) { // 差旅行程费用分录循环 ----------------开始-----------
				DynamicObjectCollection entryentitys = tripentry.getDynamicObjectCollection("entryentity");
				// 批准金额（本位币）orientryappamount
				
				for (DynamicObject expenseentryentity : entryentitys) { // 费用明细循环 ——————开始——————开始——————
					String settlementtype = expenseentryentity.getString("settlementtype"); // 结算类型
					// Only detail rows with settlement type "1" are recalculated; all other rows
					// keep their stored values.
					if ("1".equals(settlementtype)) { // 结算类型为 1 时重新计算税额
						long expenseid = expenseentryentity.getLong("id");
						int seq = expenseentryentity.getInt("seq");
						// Each recalculated row has its tax rate reset to 0 before its tax is
						// rebuilt from the invoices.
						expenseentryentity.set("taxrate", new BigDecimal(0));
						BigDecimal sureprice = expenseentryentity.getBigDecimal("orientryappamount");
						BigDecimal iteminoutamount = expenseentryentity.getBigDecimal("iteminoutamount");
						BigDecimal appamount = new BigDecimal(0);
						String invoicenos = expenseentryentity.getString("invoiceno_entry");
						// invoiceno_entry holds invoice numbers separated by ASCII commas; with
						// "A,B" where A maps to 13 and B to 6, appamount becomes 19.
						if (!StringUtils.isEmpty(invoicenos)) {
							String[] invoicenoArr = invoicenos.split(",");
							for (String invoiceno : invoicenoArr) {
								appamount = appamount.add(invoiceoriindedtax.get(invoiceno));
							}
						}
						// Example: appamount 19, transfer-out 4 and approved amount 200 give
						// taxamount 19, approvetax 15, and price and curprice 185.
						if (new BigDecimal(0).compareTo(appamount) != 0) {
							expenseentryentity.set("taxamount", appamount);
							BigDecimal suretax = appamount.subtract(iteminoutamount); // 批准税额
							expenseentryentity.set("approvetax", suretax);
							expenseentryentity.set("price", sureprice.subtract(suretax));
							expenseentryentity.set("curprice", sureprice.subtract(suretax));
						} else {
							// With no deductible tax from the linked invoices, a non-zero
							// transfer-out aborts the operation; otherwise approved tax is 0 and
							// the price equals the approved amount.
							expenseentryentity.set("taxamount", new BigDecimal(0));

							// 有转出金额，则抛错提示 不得抵扣，不可转出
							if (new BigDecimal(0).compareTo(iteminoutamount) != 0) {
								throw new KDBizException("发票业务抵扣状态为不得抵扣,不可进行转出");
							}
							BigDecimal suretax = new BigDecimal(0); // 批准税额
							expenseentryentity.set("approvetax", suretax);
							expenseentryentity.set("price", sureprice.subtract(suretax));
							expenseentryentity.set("curprice", sureprice.subtract(suretax));
						}
					}

				} // 费用明细循环 ——————结束——————结束——————结束——————
			} // 差旅行程费用分录循环 ----------------结束-----------

		} // 实体循环结束    
		    // The save runs once after every bill has been recalculated, so an exception thrown
		    // for any bill leaves all of them unsaved by this method.
		    SaveServiceHelper.save(bills);
		    
		    for (DynamicObject bill : bills) {
		    	String billtype = bill.getDataEntityType().getName(); // 单据类型标识
		    	String billno = bill.getString("billno");
		    	// 推送发票至全票池
				OperateOption option = OperateOption.create();
				// Pushes one bill at a time by id, using its own bill type. The first failure
				// throws. Bills pushed before it stay pushed, all bills are already saved, and
				// later bills are not pushed.
				OperationResult operationResult = OperationServiceHelper.executeOperate("yrpg_pushriminvoice", billtype, new Object[] { bill.getLong("id") }, option);
				
				if (!operationResult.isSuccess()) {
					throw new KDBizException("单据" + billno + "推送发票至全票池失败,详细信息为" + operationResult.getMessage());
				}
		    }
	}

}
