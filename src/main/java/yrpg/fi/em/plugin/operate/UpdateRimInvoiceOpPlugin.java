/*
 * After a bill operation commits, copies each invoice row's deduction data onto the rim_invoice
 * records that share its invoice number, then saves those records. onPreparePropertys lists the
 * bill fields the platform must load, so that afterExecuteOperationTransaction can read the
 * invoiceentry values. That handler packs each row into an Object[] keyed by invoice number, runs
 * one rim_invoice query per bill, and writes the values by array position.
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
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

public class UpdateRimInvoiceOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
	
	// 准备所需字段
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Fields left out of this list are not loaded on the bill passed to
        // afterExecuteOperationTransaction.
        e.getFieldKeys().add("automapinvoice"); // 关联发票带出状态，不要直接这种写法，最好加上表名。
        e.getFieldKeys().add("company.number");
        e.getFieldKeys().add("costcompany.number");
        e.getFieldKeys().add("expenseentryentity.id"); // 单据体字段引用
        e.getFieldKeys().add("expenseentryentity.seq");
        e.getFieldKeys().add("expenseentryentity.taxrate");
        e.getFieldKeys().add("expenseentryentity.expeapproveamount");
        e.getFieldKeys().add("expenseentryentity.iteminoutamount");
        e.getFieldKeys().add("expenseentryentity.taxamount");
        e.getFieldKeys().add("expenseentryentity.approvetax");
        e.getFieldKeys().add("expenseentryentity.price");
        e.getFieldKeys().add("expenseentryentity.curprice");
        e.getFieldKeys().add("invoiceentry.invoiceno");
        e.getFieldKeys().add("invoiceentry.invoicetype");
        e.getFieldKeys().add("invoiceentry.yrpg_tranouttax");//本次转出不可抵扣税
        e.getFieldKeys().add("invoiceentry.invoicealltaxcode");
        e.getFieldKeys().add("invoiceentry.offset_invoice");
        e.getFieldKeys().add("invoiceentry.taxamount_invoice");
        e.getFieldKeys().add("invoiceentry.yrpg_bizdeductstatus");//业务抵扣状态
        e.getFieldKeys().add("invoiceentry.yrpg_linkexptax");//关联法务报账税额
        e.getFieldKeys().add("invoiceentry.yrpg_comeinvoicetax");//进项可抵扣税额
    }
    
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		
		DynamicObject[] bills = e.getDataEntities();
		for (DynamicObject bill : bills) {
			DynamicObjectCollection invoiceentrys = bill.getDynamicObjectCollection("invoiceentry");//发票
			List<String> invoiceentrynolists=new ArrayList<>();
			Map<String,Object[]> invoiceentrylists=new HashMap<>();
			for (DynamicObject invoiceentry : invoiceentrys) {
				String invoiceno = invoiceentry.getString("invoiceno"); //发票号
				Boolean offset = invoiceentry.getBoolean("offset_invoice");//是否抵扣
				BigDecimal comeinvoicetax = invoiceentry.getBigDecimal("yrpg_comeinvoicetax");
				BigDecimal tranouttax = invoiceentry.getBigDecimal("yrpg_tranouttax");
				Boolean bizdeductstatus = invoiceentry.getBoolean("yrpg_bizdeductstatus");
				Boolean isspecialticket = false;
				String invoiceType = invoiceentry.getString("invoicetype");
				// Invoice type codes 2, 4, 27 and 18 set this flag. It only matters later when the
				// business deduction status is false: then the invoice tax amount becomes the
				// transferred-out value.
				if(invoiceType.equals("2")||invoiceType.equals("4")||invoiceType.equals("27")||invoiceType.equals("18")){
					isspecialticket=true;
				}else{
					isspecialticket=false;
				}
				BigDecimal taxamount = invoiceentry.getBigDecimal("taxamount_invoice");
				invoiceentrynolists.add(invoiceno);
				// The reader below depends on this slot order: 0 offset, 1 deductible input tax, 2
				// transferred-out tax, 3 business deduction status, 4 special-type flag, 5 invoice
				// tax amount. If two rows share a number, the later row replaces the earlier one
				// in the map.
				invoiceentrylists.put(invoiceno,new Object[]{offset,comeinvoicetax,tranouttax,bizdeductstatus,isspecialticket,taxamount});
			}
			
			// One query per bill matches every collected invoice number with an "in" filter.
			QFilter invoicenoFilter = new QFilter("invoice_no", "in", invoiceentrynolists);
			QFilter[] invoicefilters = {invoicenoFilter};
			DynamicObject[] invoices = BusinessDataServiceHelper.load("rim_invoice","id,invoice_no,deduction_flag,effective_tax_amount,entry_amount,output_amount,yrpg_deduction_flag,yrpg_transferoutnonded",invoicefilters);
			if(invoices.length>0) {
				for (DynamicObject invoice : invoices) {
					String invono = invoice.getString("invoice_no");
					// Loaded invoices with no matching row are left unchanged, but they are still
					// passed to save.
					if(invoiceentrylists.get(invono)!=null) {
						Object[] invoiceentry = invoiceentrylists.get(invono);
						//是否抵扣
						if(Boolean.valueOf(invoiceentry[0].toString())) {
							invoice.set("deduction_flag", "1");
						}else {
							invoice.set("deduction_flag", "0");
						}
						//进项可抵扣税额
						BigDecimal comeinvoicetax = (BigDecimal) invoiceentry[1];
						// The same deductible tax value is written into both effective_tax_amount
						// and entry_amount.
						invoice.set("effective_tax_amount", comeinvoicetax);
						invoice.set("entry_amount", comeinvoicetax);
						//本次转出不可抵扣税
						invoice.set("output_amount", (BigDecimal) invoiceentry[2]);
						// Example: status false, type "4", tax 13.00 gives yrpg_deduction_flag "0"
						// and yrpg_transferoutnonded 13.00. Status false with type "1" gives 0.
						// Status true gives "1" and 0 whatever the type.
						if(Boolean.valueOf(invoiceentry[3].toString())) {
							invoice.set("yrpg_deduction_flag", "1");
							invoice.set("yrpg_transferoutnonded", new BigDecimal(0));
						}else{
							invoice.set("yrpg_deduction_flag", "0");
							if(Boolean.valueOf(invoiceentry[4].toString())) {
								invoice.set("yrpg_transferoutnonded", (BigDecimal)invoiceentry[5]);
							}else {
								invoice.set("yrpg_transferoutnonded", new BigDecimal(0));
							}
						}
					}
				}
			}
			// Save runs once per bill inside the loop, even when the query returned nothing.
			SaveServiceHelper.save(invoices);
		}
	}
}
