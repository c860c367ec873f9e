/*
 * Before the submit transaction, each trip reimbursement bill gets its invoice entries'
 * deductibility flags, taken from the first matching yrpg_deductjud rule or from defaults. The
 * bill's invoice tax fields and the expense lines with settlement type "1" are then recalculated
 * from a per-bill map of invoice number to deductible tax. A KDBizException from any bill
 * propagates out of beforeExecuteOperationTransaction, and the bills after it are not processed.
 * Once the transaction is done, "yrpg_pushriminvoice" runs per bill and the first failed push
 * throws. Unlike the save plugin, this class does not compare transfer-out totals and does not
 * call a save itself.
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
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

public class RecalculateTaxForSubmitTripreimburseBillOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

	/**
	 * Besides the fields needed for recalculation, this loads yrpg_tranouttax at both the
	 * invoice-entry and expense-entry level, so that the checks below can read it.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("company.number");
		e.getFieldKeys().add("costcompany.number");
		e.getFieldKeys().add("costcompany.billno");
		e.getFieldKeys().add("yrpg_tripexpenseitem.number");
		e.getFieldKeys().add("invoiceentry.invoiceno");
		e.getFieldKeys().add("invoiceentry.invoicetype");
		e.getFieldKeys().add("invoiceentry.invoicealltaxcode");
		e.getFieldKeys().add("invoiceentry.offset_invoice");
		e.getFieldKeys().add("invoiceentry.taxamount_invoice");
		e.getFieldKeys().add("invoiceentry.yrpg_bizdeductstatus");
		e.getFieldKeys().add("invoiceentry.yrpg_linkexptax");
		e.getFieldKeys().add("invoiceentry.yrpg_comeinvoicetax");
		e.getFieldKeys().add("tripentry.entryentity.seq");
		e.getFieldKeys().add("tripentry.entryentity.taxrate");
		e.getFieldKeys().add("tripentry.entryentity.orientryappamount");
		e.getFieldKeys().add("tripentry.entryentity.iteminoutamount");
		e.getFieldKeys().add("tripentry.entryentity.invoiceno_entry");
		e.getFieldKeys().add("tripentry.entryentity.taxamount");
		e.getFieldKeys().add("tripentry.entryentity.approvetax");
		e.getFieldKeys().add("tripentry.entryentity.price");
		e.getFieldKeys().add("tripentry.entryentity.curprice");
		e.getFieldKeys().add("tripentry.entryentity.yrpg_tranouttax");
		e.getFieldKeys().add("invoiceentry.yrpg_tranouttax");
		e.getFieldKeys().add("tripentry.entryentity.settlementtype");

	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] bills =e.getDataEntities();
		for (DynamicObject bill:bills){
			String billtype=bill.getDataEntityType().getName();	//单据类型名称 表名
			DynamicObject tripexpenseitem=bill.getDynamicObject("yrpg_tripexpenseitem");
			String expenseno=tripexpenseitem.getString("number");
			DynamicObjectCollection invoiceentrys=bill.getDynamicObjectCollection("invoiceentry");
			DynamicObjectCollection tripentrys=bill.getDynamicObjectCollection("tripentry");
			// The map is rebuilt for each bill, so invoice numbers are matched only within the
			// same bill. A repeated invoice number keeps the last entry's value.
			Map<String,BigDecimal> invoiceoriindedtax = new HashMap<String,BigDecimal>();
			Boolean isspecialticket=false;//是否是专票
			DynamicObject company = bill.getDynamicObject("company");//申请单位
			DynamicObject costcompany = bill.getDynamicObject("costcompany");//报销单位

			Boolean expensescom=false;//申请单位与报销单位是否相同
			if(company.getString("number").equals(costcompany.getString("number"))){
				expensescom=true;
			}
			QFilter billtypefilter=new QFilter("yrpg_billtype","=",billtype);
			for(DynamicObject invoiceentry : invoiceentrys){
				isspecialticket=false;
				String invoiceType=invoiceentry.getString("invoicetype");
				// These four type codes mark a special invoice (专票), which changes both the rule
				// lookup and the incoming tax below.
				if(invoiceType.equals("2")||invoiceType.equals("4")||invoiceType.equals("27")||invoiceType.equals("18")) {
					isspecialticket=true;
				}else{
					isspecialticket=false;
				}

				String invoicealltaxcode=invoiceentry.getString("invoicealltaxcode");
				long invoicealltaxid=0;
				if(invoicealltaxcode!=null){
					// Only the text before the first full-width comma is used as the tax class
					// name. Example: "X，Y" looks up "X"; text without that comma is used
					// unchanged.
					invoicealltaxcode=invoicealltaxcode.split("，")[0];
					QFilter taxclassfi = new QFilter("name","=",invoicealltaxcode);
					QFilter[] taxclassfilters = new QFilter[]{taxclassfi};
					DynamicObject taxclass = QueryServiceHelper.queryOne("er_taxclasscode", "id", taxclassfilters);
					if(taxclass!=null){
						invoicealltaxid=taxclass.getLong("id");
					}
				}

				long expenseid=0;
				if(expenseno!=null){
					QFilter expensenofi = new QFilter("number","=",expenseno);
					QFilter[] expensefilters = new QFilter[]{expensenofi};
					DynamicObject expense = QueryServiceHelper.queryOne("er_expenseitemedit", "id", expensefilters);
					if(expense!=null){
						expenseid=expense.getLong("id");
					}
				}
				BigDecimal taxamount=invoiceentry.getBigDecimal("taxamount_invoice");
				QFilter[] deductjudfilters = null;
				// An invoice with zero tax is marked not deductible and not offset, without
				// querying any rule.
				if(new BigDecimal(0).compareTo(taxamount)==0)//税额为零
				{
					invoiceentry.set("yrpg_bizdeductstatus",false);
					invoiceentry.set("offset_invoice",false);
				}else {
					// Special invoices match rules with yrpg_expensescom=false, special=true and
					// the found tax class id. Ordinary invoices match rules whose yrpg_expensescom
					// is false when applicant and cost company numbers are equal and true
					// otherwise. The tax class filter is added for them only when an id was found.
					if(isspecialticket){
						QFilter filter1=new QFilter("yrpg_expensescom","=",false);
						QFilter filter2=new QFilter("yrpg_specialticket","=",true);
						QFilter filter3 = new QFilter("yrpg_taxclass.fbasedataid.id","=",invoicealltaxid);
						deductjudfilters = new QFilter[]{billtypefilter,filter1,filter2,filter3};
					}else {
						QFilter filter1=null;
						if(expensescom){
							filter1=new QFilter("yrpg_expensescom","=",false);
						}else {
							filter1=new QFilter("yrpg_expensescom","=",true);
						}
						QFilter filter2=new QFilter("yrpg_specialticket","=",false);
						if(invoicealltaxid!=0) {
							QFilter filter3 = new QFilter("yrpg_taxclass.fbasedataid.id","=",invoicealltaxid);
							deductjudfilters = new QFilter[]{billtypefilter,filter1,filter2,filter3};
						}else {
							deductjudfilters = new QFilter[]{billtypefilter,filter1,filter2};
						}
					}
					if(deductjudfilters!=null) {
						DynamicObjectCollection deductjuds = QueryServiceHelper.query("yrpg_deductjud", "number,yrpg_isdeduct,yrpg_bizdeductstatus",deductjudfilters);
						// The first row returned decides both flags. When no rule matches, the
						// invoice defaults to business-deductible and offset.
						if(deductjuds.size()>0) {
							DynamicObject deductjud=deductjuds.get(0);
							invoiceentry.set("yrpg_bizdeductstatus",deductjud.getBoolean("yrpg_bizdeductstatus"));
							invoiceentry.set("offset_invoice",deductjud.getBoolean("yrpg_isdeduct"));
						}else {
							invoiceentry.set("yrpg_bizdeductstatus",true);
							invoiceentry.set("offset_invoice",true);
						}
					}
				}
				// The linked and incoming tax are derived from the flag just decided. Example:
				// non-deductible ordinary invoice with tax 9 gives linked 0, map 0, incoming 0.
				if(invoiceentry.getBoolean("yrpg_bizdeductstatus")) {//业务可抵扣
					invoiceentry.set("yrpg_linkexptax", taxamount);
					invoiceoriindedtax.put(invoiceentry.getString("invoiceno"),taxamount);
					invoiceentry.set("yrpg_comeinvoicetax", taxamount);
				}else{
					invoiceentry.set("yrpg_linkexptax",new BigDecimal(0));
					invoiceoriindedtax.put(invoiceentry.getString("invoiceno"),new BigDecimal(0));
					if(isspecialticket) {//专票
						invoiceentry.set("yrpg_comeinvoicetax",taxamount);
					}else {
						invoiceentry.set("yrpg_comeinvoicetax",new BigDecimal(0));
					}
				}
				BigDecimal tranouttax=invoiceentry.getBigDecimal("yrpg_tranouttax");
				// Rule: an invoice that is not business-deductible must have zero transfer-out.
				// Throwing here aborts the whole submit.
				if(!invoiceentry.getBoolean("yrpg_bizdeductstatus")&&new BigDecimal(0).compareTo(tranouttax)!=0) {
					throw new KDBizException("发票业务抵扣状态为不得抵扣,不可进行转出");
				}
			}

			for(DynamicObject tripentry : tripentrys){
				DynamicObjectCollection entryentitys = tripentry.getDynamicObjectCollection("entryentity");
				for(DynamicObject expenseentryentity : entryentitys){
					String settlementtype = expenseentryentity.getString("settlementtype");//结算方式
					// Only expense entries with settlement type "1" are recalculated, with the tax
					// rate forced to 0.
					if("1".equals(settlementtype)){
						long expenseentryid=expenseentryentity.getLong("id");
						int seq=expenseentryentity.getInt("seq");
						expenseentryentity.set("taxrate",new BigDecimal(0));
						BigDecimal sureprice = expenseentryentity.getBigDecimal("orientryappamount");//金额
						BigDecimal iteminoutamount = expenseentryentity.getBigDecimal("iteminoutamount");//转出金额
						BigDecimal appamount=new BigDecimal(0);//关联发票的可抵扣税额合计
						String invoicenos = expenseentryentity.getString("invoiceno_entry");
						if(!StringUtils.isEmpty(invoicenos)){
							// The comma-separated numbers are looked up as split, so each must
							// exactly match an invoice number in this bill's map.
							String [] invoicenoArr = invoicenos.split(",");
							for(String invoiceno : invoicenoArr){
								appamount=appamount.add(invoiceoriindedtax.get(invoiceno));
							}
						}
						// Example: amount 500, deductible tax 30, transfer-out 0 gives taxamount
						// 30, approvetax 30, and price and curprice 470.
						if(new BigDecimal(0).compareTo(appamount)!=0) {
							expenseentryentity.set("taxamount",appamount);
							BigDecimal suretax=appamount.subtract(iteminoutamount);
							expenseentryentity.set("approvetax",suretax);
							expenseentryentity.set("price",sureprice.subtract(suretax));
							expenseentryentity.set("curprice",sureprice.subtract(suretax));
						}else {
							expenseentryentity.set("taxamount",new BigDecimal(0));
							// A nonzero transfer-out is rejected when the linked invoices have no
							// deductible tax.
							if(new BigDecimal(0).compareTo(iteminoutamount)!=0) {
								throw new KDBizException("发票业务抵扣状态为不得抵扣,不可进行转出");
							}
							BigDecimal suretax=new BigDecimal(0);
							expenseentryentity.set("approvetax",suretax);
							expenseentryentity.set("price",sureprice.subtract(suretax));
							expenseentryentity.set("curprice",sureprice.subtract(suretax));
						}
					}
				}
			}
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] bills = e.getDataEntities();
		// Bills are pushed in order. The first failed push throws with that bill's number and the
		// push message, and the bills after it are not pushed.
		for(DynamicObject bill:bills){
			String billtype=bill.getDataEntityType().getName();	//单据类型名称 表名
			String billno=bill.getString("billno");
			OperateOption option=OperateOption.create();
			OperationResult operationResult=OperationServiceHelper.executeOperate("yrpg_pushriminvoice",billtype, new Object[]{bill.getLong("id")},option);
			if(!operationResult.isSuccess()){
				throw new KDBizException("单据"+billno+"推送发票至全票池失败,详细信息为"+operationResult.getMessage());
			}
		}
	}
}
