/*
 * Checks invoice-to-expense-item links during this operation, then pushes each bill's invoices
 * through a follow-up operation. Before the transaction, the validator takes each expense entry
 * that InvoiceUtils maps to invoices, using the automatic or the manual mapping depending on the
 * bill's automapinvoice flag. It merges the invoice numbers of all entries that share an expense
 * item number. It then records an error for every invoice number on the bill that turns up under
 * more than one expense item. After the transaction, each bill is run through the operation
 * yrpg_pushriminvoice, and the first failure throws with the bill number and the returned message.
 */
package yrpg.fi.em.plugin.operate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.sdk.plugin.Plugin;

public class CheckInvoiceentryAboutExpenseBeforeauditBillOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        // These keys control which fields are loaded for both the validator and the
        // after-transaction step; a key left out here may be missing when those steps read the
        // bill.
        e.getFieldKeys().add("automapinvoice");
        e.getFieldKeys().add("company.number");
        e.getFieldKeys().add("costcompany.number");
        e.getFieldKeys().add("expenseentryentity.id");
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
        e.getFieldKeys().add("invoiceentry.invoicealltaxcode");
        e.getFieldKeys().add("invoiceentry.offset_invoice");
        e.getFieldKeys().add("invoiceentry.taxamount_invoice");
        e.getFieldKeys().add("invoiceentry.yrpg_bizdeductstatus");
        e.getFieldKeys().add("invoiceentry.yrpg_linkexptax");
        e.getFieldKeys().add("invoiceentry.yrpg_comeinvoicetax");



    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new InvoiceValidator());
    }


    class InvoiceValidator extends AbstractValidator {
        @Override
        public void validate() {

            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject bill = dataEntity.getDataEntity();
                // The whole check for one bill runs in validInvoiceR, and its errors are recorded
                // against that bill's wrapper entity.
                this.validInvoiceR(dataEntity, bill);
            }
        }

        private void validInvoiceR(ExtendedDataEntity dataEntity, DynamicObject bill) {

            // The entity name serves as the query target below, so expense-entry data is read from
            // the stored bill by entry id, not from the in-memory bill object.
            String billtype = bill.getDataEntityType().getName();
            // The flag selects both the mapping call and the per-entry invoice lookup; the two
            // branches below must follow the same flag so that the entry ids and their invoices
            // come from one mapping scheme.
            boolean isAutoMapInvoice = bill.getBoolean("automapinvoice");
			DynamicObjectCollection expenseentrys= bill.getDynamicObjectCollection("expenseentryentity");
			 DynamicObjectCollection invoiceentrys= bill.getDynamicObjectCollection("invoiceentry");
			 Map<Long,BigDecimal> expenseentryidexpappmountMap = new HashMap<>();//费用明细行关键字和审批金额映射
			 Map<Long,List<String>> expenseentryidinvoMap = new HashMap<>();//费用明细行和发票号码映射：key是费用明细行关键字，value是发票list
			 Map<String,List<String>> expenseiteminvoMap = new HashMap<>();//费用项目和发票号码映射：key是费用项目编码，value是发票list
			 Map<String,String> invoicelinkexpense =new HashMap<>();//每张发票关联到哪个费用项目
			 Map<String,String> invoicelinkexpenseid =new HashMap<>();
			 List<String> invoicenoentryList =new ArrayList<>();
			 // The invoice numbers checked at the end come from the bill's invoice entries,
			 // including invoices mapped to no expense entry; those match no expense item and so
			 // pass.
			 for(DynamicObject  invoiceentry : invoiceentrys){
				 invoicenoentryList.add(invoiceentry.getString("invoiceno"));
			 }
             Map<Long, Set<Long>> longSetMap = null;
             if(isAutoMapInvoice){//发票自动映射勾选了
                 longSetMap = InvoiceUtils.autoMapInvoiceMappingInfo(bill);
             }else{
                 longSetMap = InvoiceUtils.nonAutoMapInvoiceMappingInfo(bill);
             }
             // Only the expense-entry ids, the keys of the mapping, are used; the invoice id sets
             // stored as values are not read here.
             for (Long expenseentryid : longSetMap.keySet()) {
				 // Runs one database query per mapped expense entry, reading its expense item
				 // number and approved amount by entry id.
				 DynamicObject expense=QueryServiceHelper.queryOne(billtype,"expenseentryentity,expenseentryentity.expenseitem.number,expenseentryentity.expeapproveamount",
						 new QFilter[]{new QFilter("expenseentryentity.id", "=", expenseentryid)});
				 String expenseitemno = expense.getString("expenseentryentity.expenseitem.number");
				 List<String> invoicenolists =new ArrayList<>();//费用明细行关键字和发票号码映射
				 List<String> invoicenolistsforexpense =new ArrayList<>();//费用项目和发票号码映射
				 BigDecimal expeapproveamount = expense.getBigDecimal("expenseentryentity.expeapproveamount");
				 expenseentryidexpappmountMap.put(expenseentryid,expeapproveamount);
				 List<DynamicObject> invoiceInfoByItemIds =new ArrayList<>();
				 if(isAutoMapInvoice){
					 invoiceInfoByItemIds = InvoiceUtils.getAutoInvoiceInfoByItemId(bill,expenseentryid);
				 }else{
					 invoiceInfoByItemIds = InvoiceUtils.getNonAutoInvoiceInfoByItemId(bill,expenseentryid);
				 }
				 // Each invoice number goes into two lists; the second one becomes the per-item
				 // list when the item is first seen, and later entries with the same item append
				 // into that same list.
				 for(DynamicObject  invoiceInfoByItemId:invoiceInfoByItemIds ){
					String invoiceno = invoiceInfoByItemId.getString("invoiceno");
					 invoicenolists.add(invoiceno);
					 invoicenolistsforexpense.add(invoiceno);

				  }
				 expenseentryidinvoMap.put(expenseentryid,invoicenolists);
				 // Merges without duplicates; for example, entry A (item T01, invoices 001, 002)
				 // and entry B (item T01, invoices 002, 003) leave T01 with [001, 002, 003].
				 if(expenseiteminvoMap.containsKey(expenseitemno)){//key为费用项目编码，value是发票集合
				 	 List<String> invoiclists = expenseiteminvoMap.get(expenseitemno);
					 for(String invoiceno:invoicenolistsforexpense){
                         if(!invoiclists.contains(invoiceno)){
                             invoiclists.add(invoiceno);
                         }
					 }
					 expenseiteminvoMap.put(expenseitemno, invoiclists);
				 }else{
					 expenseiteminvoMap.put(expenseitemno,invoicenolistsforexpense);
				 }

             }
             //查看每张发票关联了几个费用项目，多于一个则报错
			 for(String invoicenoentry:invoicenoentryList){
				 // Counts how many expense items list this invoice number; for example, invoice
				 // 002 listed under T01 and T02 gives a count of 2, which triggers the error.
				 int count =0;
				 for(String key:expenseiteminvoMap.keySet()){
					 invoicelinkexpense.put(invoicenoentry,key);
					 if(expenseiteminvoMap.get(key).contains(invoicenoentry)){
                         count=count+1;
					 }
				 }
				 if(count>1){
                     // The message is added once per invoice number that fails and does not name
                     // the invoice, so a number that appears twice in the invoice entries adds the
                     // message twice.
                     this.addErrorMessage(dataEntity, "存在关联不同费用项目的发票,请检查!");
				 }
			 }


        }
    }


    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Runs after the operation's transaction, so the push below starts only for bills that
        // passed validation and completed the operation.
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            String billtype = bill.getDataEntityType().getName();
            String billno = bill.getString("billno");
            //推送发票至全票池
            OperateOption option = OperateOption.create();
            // Runs the yrpg_pushriminvoice operation on this single bill, identified by its entity
            // name and primary key, with a default option.
            OperationResult operationResult = OperationServiceHelper.executeOperate("yrpg_pushriminvoice", billtype, new Object[]{bill.getLong("id")}, option);
            if (!operationResult.isSuccess()) {
                // Throwing here ends the loop, so any later bills in the same batch are not
                // pushed.
                throw new KDBizException("单据" + billno + "推送发票至全票池失败,详细信息为" + operationResult.getMessage());
            }
        }
    }
}
