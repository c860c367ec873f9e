/*
 * Recalculates invoice deduction flags and expense-line input tax on reimbursement bills during an
 * operation, and checks each bill before doing so. The platform first loads the listed fields. The
 * inner validator then rejects a bill when one invoice is linked to expense lines carrying
 * different expense item numbers. Before the transaction, each bill's invoice lines get their
 * deduction flags from matching yrpg_deductjud rules. Each invoice's deductible tax is then split
 * across its linked expense lines by approved-amount share, and line tax, price and local-currency
 * amounts are rewritten. After the transaction, the yrpg_pushriminvoice operation runs for every
 * bill and any failure is raised.
 */
package yrpg.fi.em.plugin.operate;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.sdk.plugin.Plugin;

/**
 * 费用报销单明细行与发票信息行关联性检测,检查发票信息是否存在关联不同费用项目的发票
 **/

public class CheckInvoiceentryAboutExpenseByBizdeductstatusBeforeSubmitBillOpPlugin extends AbstractOperationServicePlugIn implements Plugin {


    /**
     * This method is invoked to prepare property keys.
     *
     * @param e the event arguments
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Each key is listed so the platform loads it onto the bill objects that the validator and
        // both transaction hooks read. Several invoice-entry and expense-entry fields listed here
        // are overwritten in beforeExecuteOperationTransaction, not just read.
        e.getFieldKeys().add("automapinvoice");//关联发票
        // The company and costcompany numbers are compared later to choose the yrpg_expensescom
        // filter value for travel bills.
        e.getFieldKeys().add("company.number");//报销单位
        e.getFieldKeys().add("costcompany.number");//费用承担单位number
        //费用明细
        e.getFieldKeys().add("expenseentryentity.id");
        e.getFieldKeys().add("expenseentryentity.seq");//费用明细行号
        e.getFieldKeys().add("expenseentryentity.taxrate");//税率
        e.getFieldKeys().add("expenseentryentity.expeapproveamount");//审批费用含税
        e.getFieldKeys().add("expenseentryentity.iteminoutamount");//不可抵扣进项税额
        e.getFieldKeys().add("expenseentryentity.taxamount");//可抵扣进项税额
        e.getFieldKeys().add("expenseentryentity.approvetax");//审批进项税额
        e.getFieldKeys().add("expenseentryentity.price");//审批费用不含税
        e.getFieldKeys().add("expenseentryentity.curprice");//费用承担本币


        //发票信息
        e.getFieldKeys().add("invoiceentry.invoiceno"); //发票号码
        e.getFieldKeys().add("invoiceentry.invoicetype");//发票类型
        e.getFieldKeys().add("invoiceentry.invoicealltaxcode");//征税代码
        e.getFieldKeys().add("invoiceentry.offset_invoice");//是否抵扣
        e.getFieldKeys().add("invoiceentry.taxamount_invoice");//税额
        // The yrpg_ invoice fields from here on are outputs of the deduction logic.
        // yrpg_tranouttax is read only, to block a nonzero transfer-out on a non-deductible
        // invoice.
        e.getFieldKeys().add("invoiceentry.yrpg_bizdeductstatus");//拖入业务抵扣状态
        e.getFieldKeys().add("invoiceentry.yrpg_linkexptax");
        e.getFieldKeys().add("invoiceentry.yrpg_comeinvoicetax");
        e.getFieldKeys().add("invoiceentry.yrpg_tranouttax");//转出进项税

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The validator added here runs before the transaction hooks; a message added through
        // addErrorMessage marks that bill as failing validation.
        e.getValidators().add(new InvoiceValidator());
    }

    /**
     * Rejects a bill when the same invoice number is reachable from expense lines that have two or
     * more distinct expense item numbers.
     */
    class InvoiceValidator extends AbstractValidator{
        @Override
        public void validate(){
            ExtendedDataEntity[] dataEntities = getDataEntities();

            // Bills are checked independently; each one gets at most one error message, because
            // validInvoiceR returns at its first problem.
            for(ExtendedDataEntity dataEntity:dataEntities){
                DynamicObject bill = dataEntity.getDataEntity();
                //校验发票是否关联不同费用项目
                validInvoiceR(dataEntity,bill);
            }
        }
        private void validInvoiceR(ExtendedDataEntity dataEntity,DynamicObject bill){
            String billtype = bill.getDataEntityType().getName();
            boolean isAutoMapInvoice = bill.getBoolean("automapinvoice");//发票关联标识
            DynamicObjectCollection expenseentryentitys = bill.getDynamicObjectCollection("expenseentryentity");
            DynamicObjectCollection invoiceentrys = bill.getDynamicObjectCollection("invoiceentry");
            Map<Long,BigDecimal> expenseentryidexpappmountMap = new HashMap<>();//费用明细行对应审批费用含税金额
            Map<Long,List<String>> expenseentryidinvoMap = new HashMap<>();//费用明细行对应的发票号
            Map<String,List<String>> expenseiteminvoMap = new HashMap<>();//费用项目对应的发票号
            Map<String,String> invoicelinkexpense = new HashMap<>();//发票号关联的费用项目
            Map<String,BigDecimal> invoiceoriindedtax = new HashMap<>();//发票原始可抵扣进项税
            List<String> invoicenoentryList = new ArrayList<>();//所有发票号
            for (DynamicObject invoiceentry:invoiceentrys){
                //获取发票号
                invoicenoentryList.add(invoiceentry.getString("invoiceno"));
            }
            //根据费用明细获取所有发票号
            Map<Long, Set<Long>> longSetMap = null;
            // Both branches return expense-line ids as map keys; only the keys drive the loop
            // below.
            if(isAutoMapInvoice){
                longSetMap = InvoiceUtils.autoMapInvoiceMappingInfo(bill);
            }else{
                longSetMap = InvoiceUtils.nonAutoMapInvoiceMappingInfo(bill);
            }

            for(Long key:longSetMap.keySet()){
                //根据费用明细行查表单数据
                DynamicObject expense = QueryServiceHelper.queryOne(billtype,"expenseentryentity,expenseentryentity.expenseitem.number,expenseentryentity.expeapproveamount",new QFilter[]{new QFilter("expenseentryentity.id","=",key)});
                if(expense == null){
                    this.addErrorMessage(dataEntity,"费用明细行与发票关联关系异常，请检查，请先保存后再重新提交");
                    return;
                }
                // Stays empty unless the read succeeds; if reading the item number throws, the
                // bill gets an error and no further lines are examined.
                String expenseitemno = "";
                try {
                    expenseitemno = expense.getString("expenseentryentity.expenseitem.number");
                }catch (Exception e){
                    this.addErrorMessage(dataEntity,"费用明细行的费用项目获取异常，请检查发票信息中是否存在没有编号的发票，先保存后再重新提交");
                    return;
                }
                // Two lists are filled with the same numbers. One is stored per line in
                // expenseentryidinvoMap. The other may become the shared per-item list that later
                // merges append to, so keeping them separate leaves the per-line list unchanged.
                List<String> invoicenolists = new ArrayList<>();
                List<String> invoicenolistsforexpense = new ArrayList<>();
                //获取费用明细行审批费用含税
                BigDecimal expeapproveamount = expense.getBigDecimal("expenseentryentity.expeapproveamount");
                expenseentryidexpappmountMap.put(key,expeapproveamount);
                List<DynamicObject> invoiceInfoByItemIds = new ArrayList<>();
                if(isAutoMapInvoice){//自动关联
                    invoiceInfoByItemIds = InvoiceUtils.getAutoInvoiceInfoByItemId(bill,key);
                }else{//非自动关联
                    invoiceInfoByItemIds = InvoiceUtils.getNonAutoInvoiceInfoByItemId(bill,key);
                }
                for(DynamicObject invoiceInfoByItemId:invoiceInfoByItemIds){
                    String invoiceno = invoiceInfoByItemId.getString("invoiceno");
                    invoicenolists.add(invoiceno);
                    invoicenolistsforexpense.add(invoiceno);
                }
                expenseentryidinvoMap.put(key,invoicenolists);
                // When an earlier line had the same item number, new invoice numbers are appended
                // only if not already present, so each invoice occurs at most once per item.
                if(expenseiteminvoMap.containsKey(expenseitemno)){
                    List<String> invoiclists = expenseiteminvoMap.get(expenseitemno);
                    for(String invoiceno:invoicenolistsforexpense){
                        if(!invoiclists.contains(invoiceno)){
                            invoiclists.add(invoiceno);
                        }
                    }
                    expenseiteminvoMap.put(expenseitemno,invoiclists);
                }else{
                    expenseiteminvoMap.put(expenseitemno,invoicenolistsforexpense);
                }

            }
            //判断发票信息是否关联不同的费用项目,注意有无编号
            for(String invoicenoentry:invoicenoentryList){
                // count is how many item-number lists contain this invoice. An invoice linked to
                // no expense line gets 0 and passes, as does one linked only under a single item.
                int count = 0;
                for(String key:expenseiteminvoMap.keySet()){
                    invoicelinkexpense.put(invoicenoentry,key);
                    if(expenseiteminvoMap.get(key).contains(invoicenoentry)){
                        count ++;
                    }
                }
                if(count > 1){
                    this.addErrorMessage(dataEntity,"存在关联不同费用项目的发票,请检查!");
                    return;
                }
            }
        }
    }


    /**
     * This method is invoked before a transaction in which the plug-in is executed.
     *
     * @param e the about to be executed transaction service operation information.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // The mapping and query loop from the validator is repeated here without the null and
        // exception guards. The validator, which runs earlier in the operation, rejects bills
        // whose expense-line query returns null.
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        for(DynamicObject bill:bills){
            // The entity name serves both as the entity for the stored-data query and as the
            // yrpg_billtype value the deduction rules are matched against.
            String billtype = bill.getDataEntityType().getName();
            boolean isAutoMapInvoice = bill.getBoolean("automapinvoice");//发票关联标识
            DynamicObjectCollection expenseentryentitys = bill.getDynamicObjectCollection("expenseentryentity");
            DynamicObjectCollection invoiceentrys = bill.getDynamicObjectCollection("invoiceentry");
            Map<Long,BigDecimal> expenseentryidexpappmountMap = new HashMap<>();//费用明细行对应审批费用含税金额
            Map<Long,List<String>> expenseentryidinvoMap = new HashMap<>();//费用明细行对应的发票号
            Map<String,List<String>> expenseiteminvoMap = new HashMap<>();//费用项目对应的发票号
            Map<String,String> invoicelinkexpense = new HashMap<>();//发票号关联的费用项目
            Map<String,BigDecimal> invoiceoriindedtax = new HashMap<>();//发票原始可抵扣进项税
            List<String> invoicenoentryList = new ArrayList<>();//所有发票号
            for (DynamicObject invoiceentry:invoiceentrys){
                //获取发票号
                invoicenoentryList.add(invoiceentry.getString("invoiceno"));
            }
            Map<Long, Set<Long>> longSetMap = null;
            if(isAutoMapInvoice){
                longSetMap = InvoiceUtils.autoMapInvoiceMappingInfo(bill);
            }else{
                longSetMap = InvoiceUtils.nonAutoMapInvoiceMappingInfo(bill);
            }
            // Besides the validator's maps, invoicelinkexpense records invoice number to item
            // number. If an invoice sits on several lines, the last processed line's item is kept;
            // the validator has rejected bills where those items differ.
            for(Long key:longSetMap.keySet()){
                //根据费用明细行查表单数据
                DynamicObject expense = QueryServiceHelper.queryOne(billtype,"expenseentryentity,expenseentryentity.expenseitem.number,expenseentryentity.expeapproveamount",new QFilter[]{new QFilter("expenseentryentity.id","=",key)});
                String expenseitemno = expense.getString("expenseentryentity.expenseitem.number");
                //获取费用明细行审批费用含税
                List<String> invoicenolists = new ArrayList<>();
                List<String> invoicenolistsforexpense = new ArrayList<>();
                BigDecimal expeapproveamount = expense.getBigDecimal("expenseentryentity.expeapproveamount");
                expenseentryidexpappmountMap.put(key,expeapproveamount);
                List<DynamicObject> invoiceInfoByItemIds = new ArrayList<>();
                if(isAutoMapInvoice){//自动关联
                    invoiceInfoByItemIds = InvoiceUtils.getAutoInvoiceInfoByItemId(bill,key);
                }else{//非自动关联
                    invoiceInfoByItemIds = InvoiceUtils.getNonAutoInvoiceInfoByItemId(bill,key);
                }
                for(DynamicObject invoiceInfoByItemId:invoiceInfoByItemIds){
                    String invoiceno = invoiceInfoByItemId.getString("invoiceno");
                    invoicenolists.add(invoiceno);
                    invoicenolistsforexpense.add(invoiceno);
                    invoicelinkexpense.put(invoiceno,expenseitemno);
                }
                expenseentryidinvoMap.put(key,invoicenolists);
                if(expenseiteminvoMap.containsKey(expenseitemno)){
                    List<String> invoiclists = expenseiteminvoMap.get(expenseitemno);
                    for(String invoiceno:invoicenolistsforexpense){
                        if(!invoiclists.contains(invoiceno)){
                            invoiclists.add(invoiceno);
                        }
                    }
                    expenseiteminvoMap.put(expenseitemno,invoiclists);
                }else{
                    expenseiteminvoMap.put(expenseitemno,invoicenolistsforexpense);
                }

            }

            // expensescom is true when the reimbursing company and the cost-bearing company have
            // the same number. The travel-bill filter below then looks for rules with
            // yrpg_expensescom false in that case, and true otherwise.
            DynamicObject company = bill.getDynamicObject("company");
            DynamicObject costcompany = bill.getDynamicObject("costcompany");
            Boolean expensescom = false;
            if(company.getString("number").equals(costcompany.getString("number"))){
                expensescom = true;
            }

            //根据费用明细获取抵扣判定
            QFilter billtypefilter = new QFilter("yrpg_billtype","=",billtype);


            for(DynamicObject invoiceentry:invoiceentrys){//取出每张发票
                //判定发票是否包含专票
                Boolean isspecialticket = false;
                // The four type codes listed in the comment below are the ones treated as special
                // tickets; every other type, including the ordinary case, takes the non-special
                // path.
                String invoiceType = invoiceentry.getString("invoicetype");//发票类型
                //专票,特定机动车销售,通行费,二手车
                if (invoiceType.equals("2") || invoiceType.equals("4") || invoiceType.equals("27") || invoiceType.equals("18")) {
                    isspecialticket = true;
                }else{
                    isspecialticket = false;
                }
                //获取发票征税代码编号
                String invoicealltaxcode = invoiceentry.getString("invoicealltaxcode");
                // Stays 0 when the invoice has no tax code or no er_taxclasscode row matches, and
                // the tax-class filter is then built with 0.
                long invoicealltaxid = 0;
                if(invoicealltaxcode != null){
                    // Only the text before the first full-width comma is used as the tax class
                    // name for the lookup.
                    invoicealltaxcode = invoicealltaxcode.split("，")[0];
                    QFilter taxclassfi = new QFilter("name","=",invoicealltaxcode);
                    QFilter[] taxclassfilters = new QFilter[]{taxclassfi};
                    DynamicObject taxclass = QueryServiceHelper.queryOne("er_taxclasscode","id",taxclassfilters);
                    if(taxclass != null){
                        invoicealltaxid = taxclass.getLong("id");
                    }
                }

                //获取费用项目
                String expenseno = invoicelinkexpense.get(invoiceentry.getString("invoiceno"));

                // Stays 0 when the invoice is not linked to any expense line, because
                // invoicelinkexpense then has no entry and expenseno is null.
                long expenseid = 0;
                if(expenseno != null){
                    QFilter expensenofi = new QFilter("number","=",expenseno);
                    QFilter[] expensefilters = new QFilter[]{expensenofi};
                    DynamicObject expense = QueryServiceHelper.queryOne("er_expenseitemedit","id",expensefilters);
                    if(expense != null){
                        expenseid = expense.getLong("id");
                    }
                }

                //发票税额
                BigDecimal taxamount = invoiceentry.getBigDecimal("taxamount_invoice");
                // Remains null for bill types other than the three named below, so the loaded
                // deduction flags are kept and only the derived tax fields further down change.
                QFilter[] deductjudfilters = null;

                // compareTo treats 0 and 0.00 as equal, so any zero tax marks the invoice
                // non-deductible without a rule lookup.
                if(new BigDecimal(0).compareTo(taxamount) == 0){//税额为0,是否抵扣不勾选
                    invoiceentry.set("yrpg_bizdeductstatus",false);
                    invoiceentry.set("offset_invoice",false);
                }else{//税额不为0,需要进行判定是否抵扣
                    //单据类型为 出差费用报销

                    if("er_tripreimbursebill".equals(billtype)){
                        QFilter filter1 = null;
                        if(expensescom){
                            filter1 = new QFilter("yrpg_expensescom","=",false);
                        }else{
                            filter1 = new QFilter("yrpg_expensescom","=",true);
                        }
                        QFilter filter2 = null;
                        if(isspecialticket){
                            filter2 = new QFilter("yrpg_specialticket","=",true);
                        }else{
                            filter2 = new QFilter("yrpg_specialticket","=",false);
                        }
                        QFilter filter3 = new QFilter("yrpg_taxclass.fbasedataid.id","=",invoicealltaxid);
                        deductjudfilters = new QFilter[]{billtypefilter,filter1,filter2,filter3};
                    }else if("er_dailyreimbursebill".equals(billtype)||"er_publicreimbursebill".equals(billtype)){
                        QFilter filter2 = null;
                        if(isspecialticket){
                            filter2 = new QFilter("yrpg_specialticket","=",true);
                        }else{
                            filter2 = new QFilter("yrpg_specialticket","=",false);
                        }
                        if(isspecialticket){//是专票
                            QFilter filter3 = new QFilter("yrpg_taxclass.fbasedataid.id","=",invoicealltaxid);
                            QFilter filter4 = new QFilter("yrpg_expenseitem.fbasedataid.id","=",expenseid);
                            deductjudfilters = new QFilter[]{billtypefilter,filter2,filter3,filter4};
                        }else{//普票
                            deductjudfilters = new QFilter[]{billtypefilter,filter2};
                        }

                    }else if("er_tripreimbursebill".equals(billtype)){
                        QFilter filter1 = null;
                        if(expensescom){
                            filter1 = new QFilter("yrpg_expensescom","=",false);
                        }else{
                            filter1 = new QFilter("yrpg_expensescom","=",true);
                        }
                        QFilter filter2 = null;
                        if(isspecialticket){
                            filter2 = new QFilter("yrpg_specialticket","=",true);
                        }else{
                            filter2 = new QFilter("yrpg_specialticket","=",false);
                        }
                        deductjudfilters = new QFilter[]{billtypefilter,filter1,filter2};
                    }

                    if(deductjudfilters != null){
                        // When several rules match, the first returned row decides. When none
                        // match, the invoice defaults to both deductible and offset.
                        DynamicObjectCollection deductjuds = QueryServiceHelper.query("yrpg_deductjud","number,yrpg_isdeduct,yrpg_bizdeductstatus",deductjudfilters);
                        if(deductjuds.size() > 0){
                            DynamicObject deductjud = deductjuds.get(0);
                            invoiceentry.set("yrpg_bizdeductstatus",deductjud.getBoolean("yrpg_bizdeductstatus"));
                            invoiceentry.set("offset_invoice",deductjud.getBoolean("yrpg_isdeduct"));
                        }else{
                            invoiceentry.set("yrpg_bizdeductstatus",true);
                            invoiceentry.set("offset_invoice",true);
                        }
                    }
                }

                // Deductible invoices carry their full tax into yrpg_linkexptax and into the
                // apportioning map. Non-deductible ones carry 0 there, and keep their tax in
                // yrpg_comeinvoicetax only when they are special tickets.
                if(invoiceentry.getBoolean("yrpg_bizdeductstatus")){
                    invoiceentry.set("yrpg_linkexptax",taxamount);
                    invoiceoriindedtax.put(invoiceentry.getString("invoiceno"),taxamount);
                    invoiceentry.set("yrpg_comeinvoicetax",taxamount);
                }else{
                    invoiceentry.set("yrpg_linkexptax",new BigDecimal(0));
                    invoiceoriindedtax.put(invoiceentry.getString("invoiceno"),new BigDecimal(0));
                    if(isspecialticket){
                        invoiceentry.set("yrpg_comeinvoicetax",taxamount);
                    }else{
                        invoiceentry.set("yrpg_comeinvoicetax",new BigDecimal(0));
                    }

                }

                //抵扣标识为false,转出进项税不为零,抛出错误不可提交
                BigDecimal tranouttax = invoiceentry.getBigDecimal("yrpg_tranouttax");
                // A non-deductible invoice with a nonzero transfer-out tax stops the whole
                // operation with an exception, not a per-bill validation message.
                if(!invoiceentry.getBoolean("yrpg_bizdeductstatus")&&new BigDecimal(0).compareTo(tranouttax) != 0){
                    throw new KDBizException("发票业务抵扣状态为不得抵扣,不可进行转出");
                }
            }

            //按费用明细行审批费用含税金额占比均摊发票的可抵扣进项税,最后一行取差额

            Map<String,List<Long>> invoexpenseentryidMap = new HashMap<>();//发票号对应的费用明细行id
            // Inverts the per-line invoice lists into invoice number to distinct expense-line ids.
            // The order within each list follows HashMap key order and decides which line is
            // treated as last.
            for(Long key:expenseentryidinvoMap.keySet()){
                List<String> involists = expenseentryidinvoMap.get(key);
                for(String invo:involists){
                    if(invoexpenseentryidMap.containsKey(invo)){
                        List<Long> expenseentryidlist = invoexpenseentryidMap.get(invo);
                        if(!expenseentryidlist.contains(key)){
                            expenseentryidlist.add(key);
                        }
                        invoexpenseentryidMap.put(invo,expenseentryidlist);
                    }else{
                        List<Long> expenseentryidlist = new ArrayList<>();
                        expenseentryidlist.add(key);
                        invoexpenseentryidMap.put(invo,expenseentryidlist);
                    }
                }
            }
            Map<Long,BigDecimal> expentryidexpappmountMap = new HashMap<>();//费用明细行分摊的可抵扣进项税
            // For each invoice, every line except the last gets tax × (line amount ÷ total amount,
            // 6 places), rounded to 2 places HALF_DOWN. The last line gets the remainder, so the
            // shares sum exactly to the invoice tax. A line's shares from several invoices are
            // added together.
            for(String invono:invoexpenseentryidMap.keySet()){//一个发票对应的所有费用明细
                List<Long> expentryidlist = invoexpenseentryidMap.get(invono);
                BigDecimal linkexptax = invoiceoriindedtax.get(invono);
                // Sum of the approved amounts of all lines sharing this invoice. If that sum is
                // zero and there are two or more lines, the divide below throws
                // ArithmeticException.
                BigDecimal invoexpappmount = new BigDecimal(0);
                for(long expentryid:expentryidlist){
                    BigDecimal invoexpapp = expenseentryidexpappmountMap.get(expentryid);
                    invoexpappmount = invoexpappmount.add(invoexpapp);
                }
                BigDecimal hassendmount = new BigDecimal(0);
                for(int i = 0;i<expentryidlist.size();i++){
                    // With a single linked line, i = 0 is already the last index, so that line
                    // receives the whole invoice tax.
                    if(i == expentryidlist.size()-1){//如果是最后一笔则将剩余金额全部放入其中
                        BigDecimal leaveamount = linkexptax.subtract(hassendmount);
                        if(expentryidexpappmountMap.containsKey(expentryidlist.get(i))){
                            expentryidexpappmountMap.put(expentryidlist.get(i),leaveamount.add(expentryidexpappmountMap.get(expentryidlist.get(i))));
                        }else{
                            expentryidexpappmountMap.put(expentryidlist.get(i),leaveamount);
                        }

                    }else{//独立比例计算
                        BigDecimal invoexpapp = expenseentryidexpappmountMap.get(expentryidlist.get(i));
                        // Example: tax 10.00 over lines of 100 and 200 with the 100 line first.
                        // The ratio 100/300 is 0.333333, giving 3.33333, which rounds to 3.33. The
                        // 200 line then receives 10.00 − 3.33 = 6.67.
                        BigDecimal nowamount = linkexptax.multiply(invoexpapp.divide(invoexpappmount,6, RoundingMode.HALF_DOWN)).setScale(2,RoundingMode.HALF_DOWN);
                        hassendmount = hassendmount.add(nowamount);
                        if(expentryidexpappmountMap.containsKey(expentryidlist.get(i))){
                            expentryidexpappmountMap.put(expentryidlist.get(i),nowamount.add(expentryidexpappmountMap.get(expentryidlist.get(i))));
                        }else{
                            expentryidexpappmountMap.put(expentryidlist.get(i),nowamount);
                        }
                    }
                }

            }

            //费用明细算差额相关
            for(DynamicObject expenseentryentity:expenseentryentitys){
                long entryid = expenseentryentity.getLong("id");//费用明细Id
                int  seqid = expenseentryentity.getInt("seq");//明细行号
                // Every expense line has its tax rate reset to 0, whether or not it received
                // apportioned tax.
                expenseentryentity.set("taxrate",new BigDecimal(0));
                // The approved amount is read from the in-memory line here, while the apportioning
                // ratios above used the value queried from stored data.
                BigDecimal sureprice = expenseentryentity.getBigDecimal("expeapproveamount");//审批费用含税
                BigDecimal iteminoutamount = expenseentryentity.getBigDecimal("iteminoutamount");//不可抵扣进项税
                BigDecimal appamount = new BigDecimal(0);
                // Lines not linked to any deductible invoice have no map entry and are treated as
                // receiving 0.
                if(expentryidexpappmountMap.get(entryid) != null){
                    appamount = expentryidexpappmountMap.get(entryid);
                }
                if(new BigDecimal(0).compareTo(appamount) != 0){
                    expenseentryentity.set("taxamount",appamount);//可抵扣进项税(差额)
                    // Example: approved 106, apportioned 6, non-deductible 1 gives approvetax 5,
                    // and price and curprice of 106 − 5 = 101.
                    BigDecimal suretax = appamount.subtract(iteminoutamount);
                    expenseentryentity.set("approvetax",suretax);//审批进项税额(差额)
                    expenseentryentity.set("price",sureprice.subtract(suretax));//审批费用不含税 = 审批费用含税 - 审批进项税额
                    expenseentryentity.set("curprice",sureprice.subtract(suretax));//费用承担本币=审批费用不含税
                }else{
                    expenseentryentity.set("taxamount",new BigDecimal(0));//可抵扣进项税(差额)
                    // A line with no deductible tax cannot carry a nonzero non-deductible amount;
                    // otherwise the operation stops with the same message as the invoice
                    // transfer-out check.
                    if(new BigDecimal(0).compareTo(iteminoutamount) != 0){
                        throw new KDBizException("发票业务抵扣状态为不得抵扣,不可进行转出");
                    }
                    BigDecimal suretax = new BigDecimal(0);
                    expenseentryentity.set("approvetax",suretax);//审批进项税额(差额)
                    expenseentryentity.set("price",sureprice.subtract(suretax));//审批费用不含税 = 审批费用含税 - 审批进项税额
                    expenseentryentity.set("curprice",sureprice.subtract(suretax));//费用承担本币=审批费用不含税
                }

            }

        }

    }

    /**
     * This method is invoked after a transaction in which the plug-in is executed.
     *
     * @param e the executed transaction service operation information.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // After the transaction, each bill is passed by id to the yrpg_pushriminvoice operation on
        // its own entity, using default options.
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        for(DynamicObject bill:bills){
            String billtype = bill.getDataEntityType().getName();
            String billno = bill.getString("billno");
            OperateOption option = OperateOption.create();
            OperationResult operationResult = OperationServiceHelper.executeOperate("yrpg_pushriminvoice",billtype,new Object[]{bill.getLong("id")},option);
            // The first bill whose push fails raises an exception carrying its bill number and the
            // operation's message, and later bills in the batch are not pushed.
            if(!operationResult.isSuccess()){
                throw new KDBizException("单据"+billno+"推送发票至全票池失败,详细信息为"+operationResult.getMessage());
            }
        }

    }

}
