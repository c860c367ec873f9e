/*
 * Recomputes invoice deduction flags and tax figures for each bill after the save transaction,
 * then saves the bills that pass and runs a push operation for each of them.
 * afterExecuteOperationTransaction drives the flow. checkInvoiceentryAboutSave validates one bill
 * and writes new values into its invoice and expense row collections in memory, throwing
 * KDBizException when a rule is broken. buildErrMessage turns that exception into an error entry
 * for the result. The fields listed in onPreparePropertys are the ones the check reads or sets, so
 * any new field used by the check must be added there too.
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
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.sdk.plugin.Plugin;

public class CheckInvoiceentryAboutExpenseBySaveBillOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    private static Log logger = LogFactory.getLog(CheckInvoiceentryAboutExpenseBySaveBillOpPlugin.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Every field the check reads or writes on the bill, its expense rows and its invoice rows
        // is requested here; a field left off this list is not loaded on the entities handed to
        // the plugin.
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
        e.getFieldKeys().add("invoiceentry.yrpg_tranouttax");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        List<DynamicObject> passedBills = new ArrayList<>();
        // Each bill is checked on its own. A failing bill marks the overall result failed, adds an
        // error entry and is left out of passedBills, while the remaining bills are still checked.
        for (DynamicObject bill : e.getDataEntities()) {
            try {
                checkInvoiceentryAboutSave(bill);
                passedBills.add(bill);
            } catch (KDBizException exp) {
                exp.printStackTrace();
                logger.info("保存异常，原因："+exp.getCause() + "，详细信息："+exp.getMessage());
                this.operationResult.setSuccess(false);
                // setMessage keeps only the text of the last failure, whereas addErrorInfo gathers
                // one entry per failed bill.
                this.operationResult.setMessage(exp.getMessage());
                this.operationResult.addErrorInfo(buildErrMessage(bill,exp));
            }
        }
        // 单据保存，主要是保存设置的发票信息和费用明细行
        SaveServiceHelper.save(passedBills.toArray(new DynamicObject[0]));


        // The push operation receives only each bill's id, so it runs after the save above has
        // stored the recomputed values; nothing here reverts that save when a push fails.
        for(DynamicObject bill:passedBills){
            // 发票数据同步到全票池
            String billtype = bill.getDataEntityType().getName();
            String billno = bill.getString("billno");
            OperateOption option = OperateOption.create();
            OperationResult operationResult = OperationServiceHelper.executeOperate("yrpg_pushriminvoice", billtype, new Object[]{bill.getLong("id")}, option);
            String billnostr = "";
            // A failed push marks the whole operation result failed and adds an error entry built
            // from a fixed message, while the push result's own message goes into the log and the
            // result message.
            if (!operationResult.isSuccess()) {
                billnostr = "单据" + billno + "推送发票至全票池失败,详细信息为" + operationResult.getMessage();
                logger.info("单据" + billno + "推送发票至全票池失败,详细信息为" + operationResult.getMessage());
                this.operationResult.setSuccess(false);
                this.operationResult.setMessage(billnostr);
                this.operationResult.addErrorInfo(buildErrMessage(bill,new KDBizException("单据保存失败")));
            }
        }
    }

    /**
     * Steps run in a fixed order: the transfer-out total check, the mapping of expense rows to
     * invoices, the cross-item check, the invoice row flags, the proportional split of each
     * invoice's linked tax over its expense rows, and finally the expense row amounts. Any
     * KDBizException leaves the bill partly changed in memory, but the caller then leaves it out
     * of the save.
     */
    public void checkInvoiceentryAboutSave(DynamicObject bill){
        String billtype = bill.getDataEntityType().getName();
        boolean isAutoMapInvoice = bill.getBoolean("automapinvoice");
        DynamicObjectCollection expenseentryentitys = bill.getDynamicObjectCollection("expenseentryentity");
        DynamicObjectCollection invoiceentrys = bill.getDynamicObjectCollection("invoiceentry");
        // 费用明细id与费用明细行审批金额的映射数据结构
        Map<Long,BigDecimal> expenseentryidexpappmountMap = new HashMap<>();
        // 费用明细id与关联的发票号映射数据结构
        Map<Long,List<String>> expenseentryidinvoMap = new HashMap<>();
        // 费用明细行的费用项目与关联的发票映射数据结构
        Map<String,List<String>> expenseiteminvoMap = new HashMap<>();
        // 发票号与关联的费用项目映射数据结构
        Map<String,String> invoicelinkexpense = new HashMap<>();
        // 发票号与原发票关联金额映射数据结构
        Map<String,BigDecimal> invoiceoriindedtax = new HashMap<>();
        BigDecimal sumiteminoutamount = new BigDecimal(0);
        BigDecimal sumtranouttax = new BigDecimal(0);
        // 获取发票行的发票号列表、累计转出归集税额
        List<String> invoicenoentryList = new ArrayList<>();
        for(DynamicObject invoiceentry:invoiceentrys){
            invoicenoentryList.add(invoiceentry.getString("invoiceno"));
            sumtranouttax = sumtranouttax.add(invoiceentry.getBigDecimal("yrpg_tranouttax"));
        }
        for(DynamicObject expenseentryentity:expenseentryentitys){
            sumiteminoutamount = sumiteminoutamount.add(expenseentryentity.getBigDecimal("iteminoutamount"));
        }
        // compareTo ignores scale, so 5.0 and 5.00 count as equal; a bill with no invoice rows and
        // no expense rows passes with both sums at zero.
        if(sumiteminoutamount.compareTo(sumtranouttax)!=0){
            throw new KDBizException("费用明细的转出金额总和不等于发票信息的转出不含税金额总和，请检查");
        }
        // 获取 费用明细行与发票 映射
        Map<Long, Set<Long>> longSetMap = null ;
        // Only the key set of the returned map is used, as expense entry ids; an expense row that
        // is not a key gets no allocated tax later.
        if (isAutoMapInvoice) {
            longSetMap = InvoiceUtils.autoMapInvoiceMappingInfo(bill);
        }else{
            longSetMap = InvoiceUtils.nonAutoMapInvoiceMappingInfo(bill);
        }
        //遍历费用明细
        for(Long key:longSetMap.keySet()){
            // The expense item number and approved amount come from a database query on the entry
            // id rather than from the in-memory row, so they are the stored values; no result
            // means the mapping names an entry that cannot be found.
            DynamicObject expense = QueryServiceHelper.queryOne(billtype,"expenseentryentity,expenseentryentity.expenseitem.number,expenseentryentity.expeapproveamount",new QFilter[]{new QFilter("expenseentryentity.id","=",key)});
            if(expense==null){
                throw new KDBizException("费用明细行与发票关联关系异常，请尝试重新导入发票再进行保存");
            }
            String expenseitemno = expense.getString("expenseentryentity.expenseitem.number");
            List<String> invoicenolists = new ArrayList<>();
            List<String> invoicenolistsforexpense = new ArrayList<>();
            BigDecimal expeapproveamount = expense.getBigDecimal("expenseentryentity.expeapproveamount");
            expenseentryidexpappmountMap.put(key,expeapproveamount);
            // 根据费用明细 id 获取 发票列表
            List<DynamicObject> invoiceInfoByItemIds = new ArrayList<>();
            if (isAutoMapInvoice) {
                invoiceInfoByItemIds = InvoiceUtils.getAutoInvoiceInfoByItemId(bill, key);
            }else{
                invoiceInfoByItemIds = InvoiceUtils.getNonAutoInvoiceInfoByItemId(bill, key);
            }
            // 根据费用明细id找到所有的关联发票
            for(DynamicObject invoiceInfoByItemId : invoiceInfoByItemIds){
                String invoiceno = invoiceInfoByItemId.getString("invoiceno");
                invoicenolists.add(invoiceno);
                invoicenolistsforexpense.add(invoiceno);
            }
            expenseentryidinvoMap.put(key,invoicenolists);
            // An expense item shared by several rows gathers the union of their invoice numbers
            // with duplicates skipped, so one invoice reused by two rows of the same item appears
            // once under that item.
            if(expenseiteminvoMap.containsKey(expenseitemno)){
                List<String> invoiclists = expenseiteminvoMap.get(expenseitemno);
                for(String invoiceno:invoicenolistsforexpense){
                    if(!invoiclists.contains(invoiceno)){
                        invoiclists.add(invoiceno);
                    }
                }
                expenseiteminvoMap.put(expenseitemno,invoiclists);
            }else {
                expenseiteminvoMap.put(expenseitemno,invoicenolistsforexpense);
            }
        }
        // 判断是否存在跨费用项目的发票,若存在,抛出异常
        for (String invoicenoentry:invoicenoentryList){
            // count is the number of distinct expense items whose invoice list holds this invoice
            // number; more than one means the invoice spans items, and the bill is rejected.
            int count = 0;
            for(String key:expenseiteminvoMap.keySet()){
                invoicelinkexpense.put(invoicenoentry,key);
                if(expenseiteminvoMap.get(key).contains(invoicenoentry)){
                    count++;
                }
            }
            if(count>1){
                throw new KDBizException("存在关联不同费用项目的发票,请检查!");
            }
        }
        //1.1、通过发票业务状态判断是否设置抵扣的默认勾选
        for(DynamicObject invoiceentry:invoiceentrys){
            // The four listed type codes mark an invoice whose offset flag is still set when its
            // business deduction status is off.
            Boolean isspecialticket = false;
            String invoiceType = invoiceentry.getString("invoicetype");
            //判断是否为特殊发票
            if(invoiceType.equals("2") ||invoiceType.equals("4") ||invoiceType.equals("27") || invoiceType.equals("18")){
                isspecialticket = true;
            }else {
                isspecialticket = false;
            }
            BigDecimal taxamount = invoiceentry.getBigDecimal("taxamount_invoice");//取发票上的抵扣税额
            // 首先判断发票业务状态是否是可抵扣
            if(invoiceentry.getBoolean("yrpg_bizdeductstatus")){
                // A deductible invoice links its full tax amount, and that amount is the pool
                // later split across its expense rows; a non-deductible invoice links zero, so it
                // adds nothing to its rows.
                invoiceentry.set("offset_invoice",true);
                invoiceentry.set("yrpg_linkexptax",taxamount);//关联金额
                //保存发票号与原发票关联金额映射数据结构
                invoiceoriindedtax.put(invoiceentry.getString("invoiceno"),taxamount);
                invoiceentry.set("yrpg_comeinvoicetax",taxamount);//来源关联金额
            }else {
                //若发票业务状态不是可抵扣
                invoiceentry.set("yrpg_linkexptax",new BigDecimal(0));//关联金额
                // The map is keyed by invoice number, so if two invoice rows share a number, the
                // later row's amount is the one kept.
                invoiceoriindedtax.put(invoiceentry.getString("invoiceno"),new BigDecimal(0));//保存发票号与原发票关联金额映射数据结构
                // 如果是特殊发票
                if(isspecialticket){
                    invoiceentry.set("yrpg_comeinvoicetax",taxamount);//来源关联金额
                    //勾选默认抵扣
                    invoiceentry.set("offset_invoice",true);
                }else {
                    invoiceentry.set("yrpg_comeinvoicetax",new BigDecimal(0));//来源关联金额
                    //不勾选默认抵扣
                    invoiceentry.set("offset_invoice",false);
                }
            }
            // 根据发票业务状态判断是否能进行转出
            BigDecimal tranouttax = invoiceentry.getBigDecimal("yrpg_tranouttax");
            // A non-deductible invoice must have a zero transfer-out amount; this runs after the
            // row's flags have already been set.
            if(!invoiceentry.getBoolean("yrpg_bizdeductstatus") && new BigDecimal(0).compareTo(tranouttax)!=0){
                throw new KDBizException("发票业务抵扣状态为不得抵扣,不可进行转出");
            }
        }
        // 首先按发票号找到所有关联的费用明细行  发票号与费用明细行id映射
        Map<String, List<Long>> invoexpenseentryidMap = new HashMap<>();
        // Inverts the per-row invoice lists into invoice number to distinct expense entry ids. The
        // id order follows HashMap iteration over entry ids, not the rows' order on the bill, and
        // that order decides which row takes the rounding remainder below.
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
        // 费用明细行id与分配的关联金额映射数据结构
        Map<Long,BigDecimal> expentryidexpappmountMap = new HashMap<>();
        // 开始进行按比例分配
        for(String invono:invoexpenseentryidMap.keySet()){ // 发票号
            List<Long> expentryidlist = invoexpenseentryidMap.get(invono);
            // linkexptax is the amount recorded per invoice number above, which is zero for a
            // non-deductible invoice, so such an invoice adds zero to every linked row.
            BigDecimal linkexptax = invoiceoriindedtax.get(invono);
            BigDecimal invoexpappmount = new BigDecimal(0);
            // 计算所有关联费用明细行的总和
            for (long expentryid:expentryidlist){
                BigDecimal invoexpapp = expenseentryidexpappmountMap.get(expentryid);
                invoexpappmount = invoexpappmount.add(invoexpapp);
            }
            // 依次分配税金，如ExpenseEntityId1的金额Amount1，为关联发票1的 关联金额1 *（ExpenseEntityId1的金额Amount1 /  所有关联此发票的费用行金额总和SumAmount)
            BigDecimal hassendmount = new BigDecimal(0);
            // Every row but the last gets linkexptax times its share of the summed approved
            // amounts, with the share rounded half-down to 6 places and the product rounded to 2.
            // The last row takes the remainder, so the parts add up exactly. For 10.00 over
            // approved amounts 100 and 200, the share is 0.333333, 3.3333330 rounds to 3.33, and
            // the last row gets 10.00 - 3.33 = 6.67.
            for (int i = 0; i < expentryidlist.size(); i++) {
                if(i == expentryidlist.size()-1){
                    // 分配最后一行的费用明细行时,取剩余未分配完的金额直接进行分配,兼容小数点精度计算剩余
                    BigDecimal leaveamount = linkexptax.subtract(hassendmount);
                    // 若该费用明细行已有分配金额则累加
                    if(expentryidexpappmountMap.containsKey(expentryidlist.get(i))){
                        // A row linked to several invoices adds up the parts it receives from each
                        // of them.
                        expentryidexpappmountMap.put(expentryidlist.get(i),leaveamount.add(expentryidexpappmountMap.get(expentryidlist.get(i))));
                    }else {
                        expentryidexpappmountMap.put(expentryidlist.get(i),leaveamount);
                    }
                }else {
                    BigDecimal invoexpapp = expenseentryidexpappmountMap.get(expentryidlist.get(i));
                    // 计算费用明细的转出金额
                    BigDecimal nowamount = linkexptax.multiply(invoexpapp.divide(invoexpappmount, 6, RoundingMode.HALF_DOWN)).setScale(2, RoundingMode.HALF_DOWN) ;
                    // 累计计算已分配的金额
                    hassendmount = hassendmount.add(nowamount);
                    if(expentryidexpappmountMap.containsKey(expentryidlist.get(i))){
                        expentryidexpappmountMap.put(expentryidlist.get(i), nowamount.add(expentryidexpappmountMap.get(expentryidlist.get(i))));
                    }else {
                        expentryidexpappmountMap.put(expentryidlist.get(i), nowamount);
                    }
                }
            }
        }
        //2、对费用明细的赋值
        for(DynamicObject expenseentryentity:expenseentryentitys){
            long entryid = expenseentryentity.getLong("id");
            expenseentryentity.getInt("seq");
            // 设置税率的值为0
            expenseentryentity.set("taxrate",new BigDecimal(0));
            // 审批金额
            BigDecimal sureprice = expenseentryentity.getBigDecimal("expeapproveamount");
            BigDecimal iteminoutamount = expenseentryentity.getBigDecimal("iteminoutamount");
            BigDecimal appamount = new BigDecimal(0);
            // A row missing from the allocation map, such as one linked to no invoice, is treated
            // as having zero allocated tax.
            if(expentryidexpappmountMap.get(entryid)!=null){
                appamount = expentryidexpappmountMap.get(entryid);
            }
            // With allocated tax A, transfer-out T and approved amount P, the row stores taxamount
            // A, approvetax A - T, and price and curprice P - (A - T). For P 106, A 6 and T 1,
            // this gives approvetax 5 and price 101.
            if(new BigDecimal(0).compareTo(appamount)!=0){
                // 税额取分配的关联金额
                expenseentryentity.set("taxamount",appamount);
                // 设置确认税额=关联金额-转出不含税金额
                BigDecimal suretax = appamount.subtract(iteminoutamount);
                expenseentryentity.set("approvetax",suretax);
                expenseentryentity.set("price",sureprice.subtract(suretax));
                expenseentryentity.set("curprice",sureprice.subtract(suretax));
            }else {
                // A row without allocated tax may not carry a transfer-out amount; when it passes,
                // its price equals the approved amount.
                expenseentryentity.set("taxamount",new BigDecimal(0));
                if(new BigDecimal(0).compareTo(iteminoutamount)!=0){
                    throw new KDBizException("发票业务抵扣状态为不得抵扣,不可进行转出");
                }
                BigDecimal suretax = new BigDecimal(0);
                expenseentryentity.set("approvetax",suretax);
                expenseentryentity.set("price",sureprice.subtract(suretax));
                expenseentryentity.set("curprice",sureprice.subtract(suretax));
            }
        }
    }
    /**
     * 处理业务逻辑失败时前端的报错信息
     * @param obj 单据实体
     * @param exp 捕获的异常
     * @return 校验错误信息
     */
    private ValidationErrorInfo buildErrMessage(DynamicObject obj, KDBizException exp) {
        // The entry always points at data index 0 and row index 0 with a fixed code and title, so
        // only the exception text differs between bills; the bill's primary key tells which bill
        // failed.
        Object pkId = obj.getPkValue();
        int dataIndex = 0; //第几条数据
        int rowIndex = 0;
        ErrorLevel errorLevel = ErrorLevel.Error;
        String msg = exp.getMessage();
        ValidationErrorInfo info = new ValidationErrorInfo("", pkId, dataIndex, rowIndex,
                "1000",
                "推送SAP/JDE凭证异常", msg, errorLevel);
        return info;
    }
}
