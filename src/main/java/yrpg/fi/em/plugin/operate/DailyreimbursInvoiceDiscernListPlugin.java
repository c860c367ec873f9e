/*
 * Before the operation's transaction runs, each bill's expense entries are compared with the
 * invoices mapped to them, and any mismatches are copied into a new yrpg_dailinvoicedisce record.
 * InvoiceUtils supplies the entry-to-invoice mapping: the automatic lookup is used when the bill's
 * automapinvoice flag is set, and the non-automatic lookup otherwise. An entry counts as a
 * mismatch when its is_special_invoice flag disagrees with the types of its mapped invoices. The
 * mismatched entries and their invoices are saved as one record per bill. A bill that throws
 * KDBizException is reported as an error and removed from the rest of the operation.
 */
package yrpg.fi.em.plugin.operate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.business.datamodel.DynamicFormModelProxy;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.sdk.plugin.Plugin;

//自动填充中间表
public class DailyreimbursInvoiceDiscernListPlugin extends AbstractOperationServicePlugIn implements Plugin {
	
	/**
	 * Logs the mapping mode and the mismatch count for each bill.
	 */
	private static Log logger = LogFactory.getLog(DailyreimbursInvoiceDiscernListPlugin.class);
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Each property that validInvoiceR and setData read from the bill is listed here so it is
		// loaded with the bill.
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("automapinvoice");
		e.getFieldKeys().add("expenseentryentity");
		e.getFieldKeys().add("expenseentryentity.is_special_invoice");
		e.getFieldKeys().add("expenseentryentity.invoiceno_entry");
		
		e.getFieldKeys().add("expenseentryentity.expenseamount");
		e.getFieldKeys().add("expenseentryentity.costcompany");
		e.getFieldKeys().add("expenseentryentity.std_entrycostcenter");
		e.getFieldKeys().add("expenseentryentity.yrpg_costelem");
		e.getFieldKeys().add("expenseentryentity.expenseitem");
		e.getFieldKeys().add("expenseentryentity.yrpg_business");
		e.getFieldKeys().add("expenseentryentity.controlamt");
		e.getFieldKeys().add("expenseentryentity.taxrate");
		e.getFieldKeys().add("expenseentryentity.taxamount");
		e.getFieldKeys().add("expenseentryentity.expeapproveamount");
		e.getFieldKeys().add("expenseentryentity.approvetax");
		e.getFieldKeys().add("expenseentryentity.price");
		e.getFieldKeys().add("expenseentryentity.is_special_invoice");
		e.getFieldKeys().add("expenseentryentity.offset");
		e.getFieldKeys().add("expenseentryentity.deductibletax");
		e.getFieldKeys().add("expenseentryentity.iteminoutamount");
		e.getFieldKeys().add("expenseentryentity.yrpg_nooffset");
		e.getFieldKeys().add("expenseentryentity.yrpg_nooffset");
		// The invoiceandexpense and invoiceitementry keys are not read directly in this class;
		// they are loaded with the bill that is handed to InvoiceUtils.
		e.getFieldKeys().add("invoiceandexpense");
		e.getFieldKeys().add("invoiceandexpense.invoiceentryid");	
		e.getFieldKeys().add("invoiceandexpense.expenseentryid");
		e.getFieldKeys().add("invoiceentry");
		e.getFieldKeys().add("invoiceentry.invoicetype");
		e.getFieldKeys().add("invoiceentry.invoicedate");	
		e.getFieldKeys().add("invoiceentry.taxamount_invoice");
		e.getFieldKeys().add("invoiceentry.alltaxrate");
		e.getFieldKeys().add("invoiceentry.totalamount");
		e.getFieldKeys().add("invoiceentry.invoicegoodsname");	
		e.getFieldKeys().add("invoiceentry.invoicecode");
		e.getFieldKeys().add("invoiceentry.invoiceno");	
		e.getFieldKeys().add("invoiceitementry");
		e.getFieldKeys().add("invoiceitementry.itementryid");	
		e.getFieldKeys().add("invoiceitementry.invoiceheadentryid");						
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) 
	{									
		// Collects only the bills that finish without KDBizException.
		List<DynamicObject> successObjs = new ArrayList<>();
		for(DynamicObject dataEntity : e.getDataEntities()) {
			try {
				validInvoiceR(dataEntity);
				successObjs.add(dataEntity);
			}
			catch (KDBizException exp) {
				// The error is tied to the bill's primary key and its message starts with the bill
				// number.
				operationResult.addErrorInfo(buildErrMessage(dataEntity,"单据编号{"+dataEntity.get("billno")+"}:填充中间表失败："+exp.getMessage()));
			}
		}
		// Replacing the data entities removes failed bills from the operation; with three bills
		// where the second throws, bills one and three continue.
		e.setDataEntities(successObjs.toArray(new DynamicObject[successObjs.size()]));
	}
	private void validInvoiceR(DynamicObject bill) {
		// Chooses between the automatic and the non-automatic InvoiceUtils lookups, both here and
		// for each entry below.
		boolean isAutoMapInvoice=bill.getBoolean("automapinvoice");		
		logger.info("@@isAutoMapInvoice"+isAutoMapInvoice);
		
		Map<Long, Set<Long>> longSetMap = null;
		if (isAutoMapInvoice) {
			longSetMap =InvoiceUtils.autoMapInvoiceMappingInfo(bill);
		}else {
			longSetMap =InvoiceUtils.nonAutoMapInvoiceMappingInfo(bill);
		}
		ArrayList<DynamicObject> entry=new ArrayList<>();
		ArrayList<DynamicObject> invoices=new ArrayList<>();
		for (DynamicObject expenseentryentity: bill.getDynamicObjectCollection("expenseentryentity")) {//遍历费用单分录
			// The entry id is the key used to look up the invoice entries mapped to this expense
			// entry.
			Long key= expenseentryentity.getLong("id");//费用单分录id
			ArrayList<String> invoiceTypeList=new ArrayList<>();
			List<DynamicObject> invoiceInfoByItemId= new ArrayList<>();
			if(isAutoMapInvoice) {
				invoiceInfoByItemId = InvoiceUtils.getAutoInvoiceInfoByItemId(bill,key);
			}else{
				invoiceInfoByItemId=InvoiceUtils.getNonAutoInvoiceInfoByItemId(bill, key);
			}
			for(DynamicObject autoInvoiceInfoByItemId1 : invoiceInfoByItemId) {
				String invoiceType=autoInvoiceInfoByItemId1.getString("invoicetype");
				// Invoice type codes 2, 4, 27 and 18 are labelled 专票; every other code is labelled
				// 普票.
				if(invoiceType.equals("2")|| invoiceType.equals("4")||invoiceType.equals("27")|| invoiceType.equals("18")) {//如果是专票
					invoiceTypeList.add("专票");
				}else {
					invoiceTypeList.add("普票");
				}
			}
			String zpp="";
			//判断费用分录发票类型等于普票,发票明细含有专票
			if (expenseentryentity.getBoolean("is_special_invoice")) {
				zpp="专票";
			}else {
				zpp="普票";
			}
			// The entry is a mismatch if it is marked 普票 while any mapped invoice is 专票, or marked
			// 专票 while none is; an entry flagged special with no invoices at all has an empty
			// list, so it is collected and adds no invoices.
			if (invoiceTypeList.contains("专票")&&zpp=="普票") {
				entry.add(expenseentryentity);
				invoices.addAll(invoiceInfoByItemId);
			}else if(!invoiceTypeList.contains("专票")&&zpp=="专票") {
				entry.add(expenseentryentity);
				invoices.addAll(invoiceInfoByItemId);
			}							
		}
		logger.info("@@entry.size()"+entry.size());
		
		// No record is created for a bill without mismatches.
		if(entry.size()>0) {
			setData(bill,entry,invoices);			
		}		
	}

	private void setData(DynamicObject bill, ArrayList<DynamicObject> entry, ArrayList<DynamicObject> invoices) {
		// The proxy model is given a random page id and is used only to create a fresh
		// yrpg_dailinvoicedisce data object with its defaults.
		DynamicFormModelProxy modelProxy = new DynamicFormModelProxy("yrpg_dailinvoicedisce", UUID.randomUUID().toString(), new HashMap<>());		
        DynamicObject dynamicObject = (DynamicObject) modelProxy.createNewData();     
        dynamicObject.set("billno", bill.get("billno"));    
        dynamicObject.set("yrpg_costcompany", bill.get("costcompany"));
        DynamicObjectCollection expenseEntry = dynamicObject.getDynamicObjectCollection("yrpg_expenseentryentity");
        // Clears any rows the new data object starts with, so the entry holds only the collected
        // expense entries.
        expenseEntry.clear();//删除原来的数据
        // Each collected expense entry becomes one row, with its fields copied to the
        // yrpg_-prefixed counterparts; invoiceno_entry keeps its name.
        for (DynamicObject object : entry) {
            DynamicObject aNew = expenseEntry.addNew();
            
            aNew.set("yrpg_std_entrycostcenter", object.get("std_entrycostcenter"));
            aNew.set("yrpg_costelem", object.get("yrpg_costelem"));
            aNew.set("yrpg_expenseitem", object.get("expenseitem"));
            aNew.set("yrpg_business", object.get("yrpg_business"));
            aNew.set("yrpg_controlamt", object.get("controlamt"));           
            aNew.set("yrpg_expenseamount", object.get("expenseamount"));
            aNew.set("yrpg_taxrate", object.get("taxrate"));
            aNew.set("yrpg_taxamount", object.get("taxamount"));
            aNew.set("yrpg_expeapproveamount", object.get("expeapproveamount"));
            aNew.set("yrpg_approvetax", object.get("approvetax"));
            aNew.set("yrpg_price", object.get("price"));
            aNew.set("yrpg_is_special_invoice", object.get("is_special_invoice"));
            aNew.set("yrpg_offset", object.get("offset"));
            aNew.set("yrpg_deductibletax", object.get("deductibletax"));
            aNew.set("yrpg_iteminoutamount", object.get("iteminoutamount"));
            aNew.set("yrpg_nooffset", object.get("yrpg_nooffset"));
            aNew.set("invoiceno_entry", object.get("invoiceno_entry"));             
         }
        DynamicObjectCollection invoiceEntry = dynamicObject.getDynamicObjectCollection("yrpg_invoiceentry");
        // Invoice rows are a flat list that is not linked to the expense rows, so an invoice
        // mapped to two collected entries is copied twice.
        for (DynamicObject object : invoices) {
            DynamicObject aNew = invoiceEntry.addNew();  
            aNew.set("yrpg_invoicetype", object.get("invoicetype"));
            aNew.set("yrpg_invoicecode", object.get("invoicecode"));
            aNew.set("yrpg_invoiceno", object.get("invoiceno"));
            aNew.set("yrpg_invoicedate", object.get("invoicedate"));
            aNew.set("yrpg_invoicegoodsname", object.get("invoicegoodsname"));
            aNew.set("yrpg_totalamount", object.get("totalamount"));            
            aNew.set("yrpg_alltaxrate", object.get("alltaxrate"));
            aNew.set("yrpg_taxamount_invoice", object.get("taxamount_invoice"));
        }        
        // Each bill gets its own save; a KDBizException thrown here reaches the catch in
        // beforeExecuteOperationTransaction and drops the bill.
        SaveServiceHelper.save(new DynamicObject[] {dynamicObject});        
	}
	//错误信息的定位
    public ValidationErrorInfo buildErrMessage(DynamicObject obj,String msg){
    	Object pkId=obj.getPkValue();
		int 	dataIndex=0;
		int     rowIndex=0;
		ErrorLevel errorLevel= ErrorLevel.Error;
		ValidationErrorInfo info = new ValidationErrorInfo("",pkId,dataIndex,rowIndex,"1000","手动确认已开票",msg,errorLevel);
       return info;
    }
	

		

}
