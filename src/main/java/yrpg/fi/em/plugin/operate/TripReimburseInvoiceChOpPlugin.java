/*
 * Before an operation's transaction runs, each bill is checked to see whether every expense line's
 * 专票 flag (isvactax) matches the types of the invoices linked to that line. Linked invoices are
 * fetched through InvoiceUtils, by automatic or manual mapping depending on the bill's
 * automapinvoice flag. Lines that disagree are copied, together with their invoices, into one new
 * yrpg_dailinvoicedisce record per bill, which is then saved. A bill whose check throws
 * KDBizException gets an error entry and is removed from the operation, while the other bills
 * carry on.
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

/**
 * 出差费用报销
 */
public class TripReimburseInvoiceChOpPlugin extends AbstractOperationServicePlugIn implements Plugin  {
	//日志
	private static Log logger = LogFactory.getLog(TripReimburseInvoiceChOpPlugin.class);

	/**
	 * Only fields listed here are loaded onto the entities that later events receive, so every
	 * field read by validInvoiceR and setData must be added here.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
			//单据编号
			e.getFieldKeys().add("billno");
			e.getFieldKeys().add("billkind");
			//是否指定自动登记进项发票
			e.getFieldKeys().add("automapinvoice");
			//费用明细信息
			e.getFieldKeys().add("entryentity");
			e.getFieldKeys().add("entryentity.isvactax");//是否专票返利
			e.getFieldKeys().add("entryentity.invoiceno_entry");
			e.getFieldKeys().add("entryentity.price");
			e.getFieldKeys().add("entryentity.approvetax");
			e.getFieldKeys().add("entryentity.isvactax");
			e.getFieldKeys().add("entryentity.offset");
			e.getFieldKeys().add("entryentity.deductibletax");
			e.getFieldKeys().add("entryentity.iteminoutamount");
			e.getFieldKeys().add("entryentity.yrpg_nooffset");
			e.getFieldKeys().add("entryentity.yrpg_nooffset");
			//单据头->直接映射发票信息
			e.getFieldKeys().add("invoiceandexpense");
			e.getFieldKeys().add("invoiceandexpense.invoiceentryid");
			e.getFieldKeys().add("invoiceandexpense.expenseentryid");
			//发票信息明细
			e.getFieldKeys().add("invoiceentry");
			e.getFieldKeys().add("invoiceentry.invoicetype");
			e.getFieldKeys().add("invoiceentry.invoicedate");
			e.getFieldKeys().add("invoiceentry.taxamount_invoice");
			e.getFieldKeys().add("invoiceentry.alltaxrate");
			e.getFieldKeys().add("invoiceentry.totalamount");
			e.getFieldKeys().add("invoiceentry.invoicegoodsname");
			e.getFieldKeys().add("invoiceentry.invoicecode");
			e.getFieldKeys().add("invoiceentry.invoiceno");

			//发票费用行
			e.getFieldKeys().add("invoiceitementry");
			e.getFieldKeys().add("invoiceitementry.itementryid");
			e.getFieldKeys().add("invoiceitementry.invoiceheadentryid");
	}



	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		  // Collects the bills that passed, so the failing ones can be dropped from the operation
		  // below.
		  List<DynamicObject> successObjs = new ArrayList<>();
		for (DynamicObject dataEntity : e.getDataEntities()) {
			try {
				validInvoiceR(dataEntity);
				successObjs.add(dataEntity);
			} catch (KDBizException exp) {
				// Only KDBizException is caught here, so any other exception still aborts the
				// whole operation.
				this.operationResult.addErrorInfo(
						buildErrMessage(dataEntity, "单据编号{" + dataEntity.get("billno") + "}:"+"填充中间表失败：" + exp.getMessage()));
			}
		}
		// Replacing the data entities removes the failed bills from the rest of the operation,
		// while the bills that passed go on through it.
		e.setDataEntities(successObjs.toArray(new DynamicObject[successObjs.size()]));
	}

	/**
	 * Walks every expense line under every trip entry and gathers the lines whose flag disagrees
	 * with their invoices, plus all invoices linked to those lines. setData is called at most once
	 * per bill.
	 */
	private void validInvoiceR(DynamicObject bill) {
		boolean isAutoMapInvoice = bill.getBoolean("automapinvoice");
		logger.info("@@isAutoMapInvoice"+isAutoMapInvoice);
		Map<Long, Set<Long>> longSetMap = null;
		if (isAutoMapInvoice) {
			longSetMap = InvoiceUtils.autoMapInvoiceMappingInfo(bill);
		} else {
			longSetMap = InvoiceUtils.nonAutoMapInvoiceMappingInfo(bill);
		}
		//发票类型与填写不符的费用明细集合
		ArrayList<DynamicObject> entry=new ArrayList<>();
		ArrayList<DynamicObject> invoices=new ArrayList<>();
		for(DynamicObject tripentry:bill.getDynamicObjectCollection("tripentry")){
			//费用明细
			for(DynamicObject expenseentryentity:tripentry.getDynamicObjectCollection("entryentity")) {
				// The expense line id is the key used to look up the invoices linked to that line.
				Long key=expenseentryentity.getLong("id");
				//关联的发票
				ArrayList<String> invoiceTypeList = new ArrayList<>();
				List<DynamicObject> invoiceInfoByItemId=new ArrayList<>();
				if (isAutoMapInvoice) {
				 // The lookup must follow the same automatic or manual mapping mode that the bill
				 // uses.
				 invoiceInfoByItemId=InvoiceUtils.getAutoInvoiceInfoByItemId(bill, key);
				} else {
                 invoiceInfoByItemId=InvoiceUtils.getNonAutoInvoiceInfoByItemId(bill, key);
				}
				for(DynamicObject autoInvoiceInfoByItemId:invoiceInfoByItemId){
					//发票类型
					String invoiceType = autoInvoiceInfoByItemId.getString("invoicetype");
			// Invoice type codes 2, 4, 27 and 18 are counted as 专票, and every other code as 普票. A
			// line counts as 专票 if at least one of its invoices is.
			if (invoiceType.equals("2") || invoiceType.equals("4") || invoiceType.equals("27") || invoiceType.equals("18") ) {
						invoiceTypeList.add("专票");
			} else {
						invoiceTypeList.add("普票");
			}
			}
			String zpp="";
			// Example: isvactax false with one invoice of type 4 gives 专票 against 普票, so the line
			// is flagged. isvactax true with no linked invoices leaves the list empty, so the line
			// is also flagged, but it adds no invoices.
			if(expenseentryentity.getBoolean("isvactax")){
				zpp="专票";
			}else{
				zpp="普票";
			}
				//如果发票显示为专票 费用明细填写的是普票（是否专票返利字段未勾选）
				//如果发票显示为普票 费用明细填写的是专票（是否专票返利字段勾选）
				if(invoiceTypeList.contains("专票")&&zpp=="普票"){
					entry.add(expenseentryentity);
					invoices.addAll(invoiceInfoByItemId);
				}else if(invoiceTypeList.contains("专票") == false &&zpp=="专票"){
					entry.add(expenseentryentity);
					invoices.addAll(invoiceInfoByItemId);
				}
			}
		}
		logger.info("@@entry.size()"+entry.size());
		// When no line mismatches, no record is created for this bill.
		if(entry.size()>0){
			setData(bill,entry,invoices);
		}
}

	/**
	 * Builds a new yrpg_dailinvoicedisce data object through a model proxy with a random page id.
	 * It copies the bill number and cost company, adds one expense row per flagged line and one
	 * invoice row per collected invoice, then saves it.
	 */
	private void setData(DynamicObject bill, ArrayList<DynamicObject> entry, ArrayList<DynamicObject> invoices) {
		DynamicFormModelProxy modelProxy = new DynamicFormModelProxy("yrpg_dailinvoicedisce",
				UUID.randomUUID().toString(), new HashMap<>());
		DynamicObject   dynamicObject = (DynamicObject)modelProxy.createNewData();
		dynamicObject.set("billno", bill.get("billno")) ;
		dynamicObject.set("yrpg_costcompany", bill.get("costcompany")) ;
		DynamicObjectCollection expenseEntry = dynamicObject.getDynamicObjectCollection("yrpg_expenseentryentity");
		// Clears any rows the new data may already hold, so that only the flagged lines end up in
		// this entry.
		expenseEntry.clear();
		for (DynamicObject object : entry) {
			DynamicObject aNew = expenseEntry.addNew();
			aNew.set("yrpg_approvetax", object.get("approvetax")) ;
			aNew.set("yrpg_price", object.get("price")) ;
			aNew.set("yrpg_is_special_invoice", object.get("isvactax")) ;
			aNew.set("yrpg_offset", object.get("offset")) ;
			aNew.set("yrpg_deductibletax", object.get("deductibletax")) ;
			aNew.set("yrpg_iteminoutamount", object.get("iteminoutamount")) ;
			aNew.set("yrpg_nooffset", object.get("yrpg_nooffset")) ;
			aNew.set("invoiceno_entry", object.get("invoiceno_entry")) ;
		}
		DynamicObjectCollection invoiceEntry = dynamicObject.getDynamicObjectCollection("yrpg_invoiceentry");
		for (DynamicObject object : invoices) {
			DynamicObject  aNew = invoiceEntry.addNew();
			aNew.set("yrpg_invoicetype", object.get("invoicetype")) ;
			aNew.set("yrpg_invoicecode", object.get("invoicecode")) ;
			aNew.set("yrpg_invoiceno", object.get("invoiceno")) ;
			aNew.set("yrpg_invoicedate", object.get("invoicedate")) ;
			aNew.set("yrpg_invoicegoodsname", object.get("invoicegoodsname")) ;
			aNew.set("yrpg_totalamount", object.get("totalamount")) ;
			aNew.set("yrpg_alltaxrate", object.get("alltaxrate")) ;
			aNew.set("yrpg_taxamount_invoice", object.get("taxamount_invoice")) ;
		}
		SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
	}

	/**
	 * Wraps the message as an Error-level entry keyed by the bill's primary key, with data and row
	 * index fixed at 0 and code "1000".
	 */
	public ValidationErrorInfo buildErrMessage(final DynamicObject obj, final String msg) {
		final Object pkId = obj.getPkValue();
		final int dataIndex = 0;
		final int rowIndex = 0;
		final ErrorLevel errorLevel = ErrorLevel.Error;
		final ValidationErrorInfo info = new ValidationErrorInfo("", pkId, dataIndex, rowIndex, "1000",
				"查询", msg, errorLevel);
		return info;
	}

}
