/*
 * Recalculates input-tax figures on an expense bill's invoice rows before a save transaction and
 * spreads each invoice's tax over its linked expense detail rows, then runs a follow-up operation
 * on each saved bill. For each bill, beforeExecuteOperationTransaction gets the mapping from
 * expense row id to linked invoices from InvoiceUtils, using auto or manual mapping according to
 * the automapinvoice flag. It rejects an invoice tied to more than one expense item, and sets each
 * invoice row's deduction flag and tax fields. It then splits each invoice's tax across its rows
 * by approved-amount share and rewrites the rows' tax and price fields.
 * afterExecuteOperationTransaction runs the yrpg_pushriminvoice operation for each bill id and
 * throws if it fails.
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
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.sdk.plugin.Plugin;

public class CheckInvoiceentryAboutExpenseByBizdeductstatusBeforeSaveBillOpPlugin extends AbstractOperationServicePlugIn implements Plugin {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        // Only the listed properties are loaded onto the data entities handed to this operation,
        // so each header, expense-row and invoice-row field read or set below must be declared
        // here.
        e.getFieldKeys().add("automapinvoice");
        e.getFieldKeys().add("company.number");
        e.getFieldKeys().add("costcompany.number");
        e.getFieldKeys().add("expenseentryentity.id");
        e.getFieldKeys().add("expenseentryentity.seq");
        e.getFieldKeys().add("expenseentryentity.expenseitem.number");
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
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);

        DynamicObject[] bills = e.getDataEntities();

        // The bills are processed one at a time, and the first KDBizException thrown leaves any
        // later bills unprocessed.
        for (DynamicObject dynamicObject : bills) {
            String billtype = dynamicObject.getDataEntityType().getName();
            boolean isAutoMapInvoice = dynamicObject.getBoolean("automapinvoice");
            DynamicObjectCollection expenseentryentitys = dynamicObject.getDynamicObjectCollection("expenseentryentity");
            DynamicObjectCollection invoiceentrys = dynamicObject.getDynamicObjectCollection("invoiceentry");
            // Per-bill work maps: row id to approved amount, row id to linked invoice numbers,
            // expense item number to the combined invoice numbers of its rows, and invoice number
            // to the tax that will be allocated.
            Map<Long,BigDecimal> expenseentryidexpappmountMap = new HashMap<>();
            Map<Long,List<String>> expenseentryidinvoMap = new HashMap<>();
            Map<String,List<String>> expenseiteminvoMap = new HashMap<>();
            Map<String,String> invoicelinkexpense = new HashMap<>();
            Map<String,BigDecimal> invoiceoriindedtax = new HashMap<>();

            // Collects every invoice row's number, duplicates included, for the cross-item check
            // below.
            List<String> invoicenoentryList = new ArrayList<>();
            for (DynamicObject invoiceentry : invoiceentrys) {
                invoicenoentryList.add(invoiceentry.getString("invoiceno"));
            }


            //得到关联分录id与发票id的映射
            Map<Long,Set<Long>> longSetMap = null;
            // Keys of the mapping are expense row ids; the same auto or manual mode is used again
            // below to fetch each row's invoices.
            if(isAutoMapInvoice)
            {
                longSetMap = InvoiceUtils.autoMapInvoiceMappingInfo(dynamicObject);
            }else {

                longSetMap = InvoiceUtils.nonAutoMapInvoiceMappingInfo(dynamicObject);
            }

            for (Long key : longSetMap.keySet()) {
                DynamicObject expense = null;
                for (DynamicObject entry : expenseentryentitys) {
                    // The Long key is unboxed here, so ids are compared by value.
                    if (entry.getLong("id") == key) {
                        expense = entry;
                        break;
                    }
                }

                DynamicObject expenseitem = expense.getDynamicObject("expenseitem");
                // A row without an expense item is grouped under a null key, and HashMap accepts
                // null as a key.
                String expenseitemno = expenseitem == null ? null : expenseitem.getString("number");
                List<String> invoicenolists = new ArrayList<>();
                //将关联分录的核定金额存入map中
                BigDecimal expeapproveamount = expense.getBigDecimal("expeapproveamount");
                expenseentryidexpappmountMap.put(key,expeapproveamount);

                List<DynamicObject> invoiceInfoByItemIds = new ArrayList<>();
                if(isAutoMapInvoice)
                {
                    // Returns the invoice rows linked to this expense row; only their invoice
                    // numbers are kept.
                    invoiceInfoByItemIds = InvoiceUtils.getAutoInvoiceInfoByItemId(dynamicObject, key);
                }else {
                    invoiceInfoByItemIds = InvoiceUtils.getNonAutoInvoiceInfoByItemId(dynamicObject, key);
                }

                //得到分录对应的发票行
                for (DynamicObject invoiceInfoByItemId : invoiceInfoByItemIds) {
                   String invoiceno = invoiceInfoByItemId.getString("invoiceno");
                    invoicenolists.add(invoiceno);
                }
                expenseentryidinvoMap.put(key,invoicenolists);

                //检查是否存在关联不同费用项目的发票
                //将关联费用发票存入map中,
                if(expenseiteminvoMap.containsKey(expenseitemno))
                {
                    List<String> invoiclists = expenseiteminvoMap.get(expenseitemno);
                    for (String invoiceno : invoicenolists) {
                        if(!invoiclists.contains(invoiceno))
                        {
                            invoiclists.add(invoiceno);
                        }
                    }
                    expenseiteminvoMap.put(expenseitemno,invoiclists);
                }else {
                    expenseiteminvoMap.put(expenseitemno,invoicenolists);
                }

            }

            // Counts how many expense items list each invoice number. For example, invoice A
            // linked to one row with item X and another row with item Y gives a count of 2, and
            // the save is rejected.
            for (String invoicenoentry : invoicenoentryList) {
                int count = 0;
                for (String key : expenseiteminvoMap.keySet()) {
                    invoicelinkexpense.put(invoicenoentry,key);
                    if(expenseiteminvoMap.get(key).contains(invoicenoentry))
                    {
                        count = count+1;
                    }
                }

                if(count>1)
                {
                    throw  new KDBizException("存在关联不同费用项目的发票,请检查!");
                }

            }

            //按抵扣状态与发票类型设置发票分录的抵扣标记与税额
            for (DynamicObject invoiceentry : invoiceentrys) {

                Boolean isspecialticket = false;
                String invoiceType = invoiceentry.getString("invoicetype");
                // Only these type codes set the special-invoice flag, which decides the deduction
                // fields when the business deduction status is off.
                if( invoiceType.equals("2") || invoiceType.equals("4")  || invoiceType.equals("27") || invoiceType.equals("18")){
                    isspecialticket = true;//取专票是否为true
                }else {
                    isspecialticket = false;
                }

                BigDecimal taxamount = invoiceentry.getBigDecimal("taxamount_invoice");
                // When the business deduction status is on, the row is marked as offset and both
                // tax fields take the invoice tax. When it is off, the linked tax is 0, and the
                // incoming tax and offset flag are set only for special invoices. In both branches
                // the full invoice tax is stored for the allocation below.
                if(invoiceentry.getBoolean("yrpg_bizdeductstatus"))
                {
                    invoiceentry.set("offset_invoice",true);
                    invoiceentry.set("yrpg_linkexptax",taxamount);
                    //存储发票对应的发票税额，用于分摊进项税额给分录
                   invoiceoriindedtax.put(invoiceentry.getString("invoiceno"),taxamount);
                    invoiceentry.set("yrpg_comeinvoicetax",taxamount);

                }else {
                    invoiceentry.set("yrpg_linkexptax",new BigDecimal(0));
                    invoiceoriindedtax.put(invoiceentry.getString("invoiceno"),taxamount);
                    if(isspecialticket)
                    {
                        invoiceentry.set("yrpg_comeinvoicetax",taxamount);
                        invoiceentry.set("offset_invoice", true);
                    }else {
                        invoiceentry.set("yrpg_comeinvoicetax",new BigDecimal(0));
                        invoiceentry.set("offset_invoice", false);
                    }
                }

            }

            //建立发票号与费用分录id的映射
            Map<String,List<Long>> invoexpenseentryidMap = new HashMap<>();
            // Inverts row-to-invoices into invoice-to-distinct-rows. The order of each list comes
            // from iterating expenseentryidinvoMap, and the last row in it receives the rounding
            // remainder.
            for (Long key : expenseentryidinvoMap.keySet()) {
                List<String> involists = expenseentryidinvoMap.get(key);
                for (String invo : involists) {
                    if(invoexpenseentryidMap.containsKey(invo))
                    {
                        List<Long> expenseentryidlist = invoexpenseentryidMap.get(invo);
                        if(!expenseentryidlist.contains(key))
                        {
                            expenseentryidlist.add(key);
                        }
                        invoexpenseentryidMap.put(invo,expenseentryidlist);
                    }else {
                        List<Long> expenseentryidlist = new ArrayList<>();
                        expenseentryidlist.add(key);
                        invoexpenseentryidMap.put(invo,expenseentryidlist);
                    }
                }
            }

            Map<Long,BigDecimal> expentryidexpappmountMap = new HashMap<>();

            //遍历含有分摊的发票,取出其对应的分录,并按核定金额占比分摊
            for (String invono : invoexpenseentryidMap.keySet()) {
                List<Long> expentryidlist = invoexpenseentryidMap.get(invono);
                BigDecimal linkexptax = invoiceoriindedtax.get(invono);//获取待分摊的可抵扣的进项税额

                // The sum of the approved amounts of every row linked to this invoice is the
                // denominator of each share.
                BigDecimal invoexpappmount = new BigDecimal(0);//该发票关联的各分录核定金额合计
                for (Long l : expentryidlist) {
                    long expentryid = (long)l;
                    BigDecimal invoexpapp = expenseentryidexpappmountMap.get(expentryid);
                    invoexpappmount = invoexpappmount.add(invoexpapp);
                }

                //分摊
                BigDecimal hassendmount = new BigDecimal(0);
                //最后一条取剩余税额,其余按占比计算
                for (int i = 0; i < expentryidlist.size(); i++) {

                    // The last row takes the tax minus what was already handed out, so the parts
                    // add up exactly to the invoice tax. Example: tax 10.00 with rows approved at
                    // 100 and 200 gives the first row 3.33 and the last row 6.67.
                    if (i == expentryidlist.size() - 1) {
                        BigDecimal leaveamount = linkexptax.subtract(hassendmount);
                        if(expentryidexpappmountMap.containsKey(expentryidlist.get((i)))){
                            expentryidexpappmountMap.put(expentryidlist.get((i)),leaveamount.add(expentryidexpappmountMap.get(expentryidlist.get((i)))));
                        }else {
                            expentryidexpappmountMap.put(expentryidlist.get((i)),leaveamount);
                        }
                    } else {

                        BigDecimal invoexpapp = expenseentryidexpappmountMap.get(expentryidlist.get((i)));
                        // The share ratio is kept to 10 decimals with HALF_UP, and the product is
                        // rounded to 2 decimals with HALF_DOWN; 100/300 gives 0.3333333333, and
                        // times 10.00 that rounds to 3.33. If the linked approved total is zero,
                        // divide throws ArithmeticException.
                        BigDecimal nowamount = linkexptax.multiply(invoexpapp.divide(invoexpappmount, 10, RoundingMode.HALF_UP)).setScale(2, RoundingMode.HALF_DOWN);

                        hassendmount = hassendmount.add(nowamount);
                        if(expentryidexpappmountMap.containsKey(expentryidlist.get((i)))){
                            expentryidexpappmountMap.put(expentryidlist.get((i)),nowamount.add(expentryidexpappmountMap.get(expentryidlist.get((i)))));
                        }else {
                            expentryidexpappmountMap.put(expentryidlist.get((i)),nowamount);
                        }
                    }

                }

            }

            // Every expense row is rewritten, including rows linked to no invoice, and each has
            // its tax rate reset to 0.
            for (DynamicObject expenseentryentity : expenseentryentitys) {
                long entryid = expenseentryentity.getLong("id");
                int seq = expenseentryentity.getInt("seq");
                //将报销分录税率置为0
                expenseentryentity.set("taxrate",new BigDecimal(0));
                BigDecimal sureprice = expenseentryentity.getBigDecimal("expeapproveamount");
                BigDecimal iteminoutamount = expenseentryentity.getBigDecimal("iteminoutamount");
                BigDecimal appamount = new BigDecimal(0);


                // Rows that received no allocation keep 0 as their allocated tax.
                if(expentryidexpappmountMap.get(entryid)!=null)
                {
                     appamount =expentryidexpappmountMap.get(entryid);

                }

                // compareTo is used so that a value such as 0.00 also counts as zero. For a
                // non-zero allocation, approved tax is the allocation minus the transfer-out
                // amount, and both prices are the approved amount minus that tax. Example:
                // approved 106, allocated 6, transfer-out 1 gives approved tax 5 and price 101.
                if(new BigDecimal(0).compareTo(appamount)!=0)
                {
                    expenseentryentity.set("taxamount",appamount);
                    BigDecimal suretax = appamount.subtract(iteminoutamount);
                    expenseentryentity.set("approvetax",suretax);
                    expenseentryentity.set("price",sureprice.subtract(suretax));
                    expenseentryentity.set("curprice",sureprice.subtract(suretax));
                }else {
                    expenseentryentity.set("taxamount",new BigDecimal(0));
                    // A row with no allocated tax may not carry a non-zero transfer-out amount;
                    // the error message names the row by its seq.
                    if(new BigDecimal(0).compareTo(iteminoutamount)!=0)
                    {
                        throw new KDBizException("费用明细分录"+seq+"重算分摊税额为0,但该行转出金额不为0,请重新填写");
                    }
                    BigDecimal suretax = new BigDecimal(0);
                    expenseentryentity.set("approvetax",suretax);
                    expenseentryentity.set("price",sureprice.subtract(suretax));
                    expenseentryentity.set("curprice",sureprice.subtract(suretax));
                }

            }

        }

    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        // Runs once the transaction has completed, so the follow-up operation works on the saved
        // bills.
        DynamicObject[] bills = e.getDataEntities();

        for (DynamicObject dynamicObject : bills) {
            String billtype = dynamicObject.getDataEntityType().getName();
            String billno = dynamicObject.getString("billno");

            OperateOption option = OperateOption.create();

            // Runs the named operation on the same entity type for this bill's id alone, with
            // default options.
            OperationResult operationResult = OperationServiceHelper.executeOperate(
                    "yrpg_pushriminvoice",
                    billtype,
                    new Object[]{dynamicObject.getLong("id")},
                    option
            );

            // A failed result stops with the bill number and the operation's own message; any
            // later bills in the batch are not processed.
            if(!operationResult.isSuccess())
            {
                throw new KDBizException("单据"+billno+"推送发票至全票池失败,详细信息为"+operationResult.getMessage());
            }

        }

    }


}
