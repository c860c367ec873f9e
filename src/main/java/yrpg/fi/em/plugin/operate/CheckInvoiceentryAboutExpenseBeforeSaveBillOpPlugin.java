/*
 * Before a reimbursement bill is saved, sets deduction flags and tax fields on each invoice line
 * and spreads each invoice's tax over the expense lines linked to it. After the transaction, it
 * pushes each bill onward. onPreparePropertys loads the fields the two later events read and
 * write. beforeExecuteOperationTransaction gets expense-to-invoice links from InvoiceUtils and
 * rejects an invoice tied to more than one expense item. It then looks up yrpg_deductjud records
 * to set flags on each invoice line, rewrites tax and price on every expense line, and saves the
 * bills. afterExecuteOperationTransaction runs yrpg_pushriminvoice for each bill and throws on
 * failure.
 */
package yrpg.fi.em.plugin.operate;

import java.math.BigDecimal;
import java.math.MathContext;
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.sdk.plugin.Plugin;

/**
 * 发票分录关联费用、进项判断及重算分摊税额处理
 */
public class CheckInvoiceentryAboutExpenseBeforeSaveBillOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    /**
     * Lists every field used below so the platform loads it into the data entities given to the
     * later events; a field read or set below but left off this list would not be loaded with the
     * bill.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("automapinvoice");
        e.getFieldKeys().add("company.number");
        e.getFieldKeys().add("costcompany.number");
        e.getFieldKeys().add("expenseentryentity.id");
        e.getFieldKeys().add("expenseentryentity.seq");
        e.getFieldKeys().add("expenseentryentity.taxrate");
        e.getFieldKeys().add("expenseentryentity.expeapproveamount");
        e.getFieldKeys().add("expenseentryentity.expenseitem.number");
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

    /**
     * Works bill by bill in four passes: link invoices to expense entries and items, set deduction
     * flags per invoice line, split each invoice's tax across its entries, then rewrite tax and
     * price on each expense line. A KDBizException thrown at any check stops the whole operation
     * before the save at the end.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            String billtype = bill.getDataEntityType().getName();
            //是否自动配票
            boolean isAutoMapInvoice = bill.getBoolean("automapinvoice");
            //获取费用分录
            DynamicObjectCollection expenseentryentitys = bill.getDynamicObjectCollection("expenseentryentity");
            //获取发票分录
            DynamicObjectCollection invoiceentrys = bill.getDynamicObjectCollection("invoiceentry");
            // Per-bill working maps: entry id to approved amount, entry id to invoice numbers,
            // expense item number to invoice numbers, invoice number to its single expense item,
            // and invoice number to the tax to be split.
            Map<Long, BigDecimal> expenseentryidexpappmountMap = new HashMap<>();
            Map<Long, List<String>> expenseentryidinvoMap = new HashMap<>();
            Map<String, List<String>> expenseiteminvoMap = new HashMap<>();
            Map<String, String> invoicelinkexpense = new HashMap<>();
            Map<String, BigDecimal> invoiceoriindedtax = new HashMap<>();
            List<String> invoicenoentryList = new ArrayList<>();

            // Collects every invoice number on the bill so each one can be checked against the
            // expense items, including invoices that no expense entry links to.
            for (DynamicObject invoiceentry : invoiceentrys) {
                invoicenoentryList.add(invoiceentry.getString("invoiceno"));
            }
            //key为费用分录id,value为该分录所关联的发票分录id
            Map<Long, Set<Long>> longSetMap = null;
            //如果自动配票，调用自动配票获取费用分录关联信息，否则调用非自动配票获取费用分录关联信息
            if (isAutoMapInvoice) {
                // The source of the links depends on automapinvoice; the keys of the returned map
                // are the expense entry ids that take part in the split below.
                longSetMap = InvoiceUtils.autoMapInvoiceMappingInfo(bill);
            } else {
                longSetMap = InvoiceUtils.nonAutoMapInvoiceMappingInfo(bill);
            }

            // Each linked entry is found by id in the bill's expense entries, and its approved
            // amount is recorded as the weight for the later proportional split.
            for (Long key : longSetMap.keySet()) {
                //获取该费用分录的明细信息
                DynamicObject expense = null;
                for (DynamicObject expenseentry : expenseentryentitys) {
                    if (key.longValue() == expenseentry.getLong("id")) {
                        expense = expenseentry;
                        break;
                    }
                }
                DynamicObject expenseitem = expense.getDynamicObject("expenseitem");
                String expenseitemno = expenseitem == null ? null : expenseitem.getString("number");
                List<String> invoicenolists = new ArrayList<>();
                BigDecimal expeapproveamount = expense.getBigDecimal("expeapproveamount");
                expenseentryidexpappmountMap.put(key, expeapproveamount);
                List<DynamicObject> invoiceInfoByItemIds = new ArrayList<>();
                /**
                 * 获取配票信息，如果该单据启用自动配票，调用自动配票的方法，否则调用人工配票的方法。
                 * 获取配票信息后，收集所关联发票的发票号码。
                 */
                if (isAutoMapInvoice) {
                    // Uses the same auto or manual branch as the mapping above, so the invoice
                    // rows for an entry come from the same matching scheme as its id.
                    invoiceInfoByItemIds = InvoiceUtils.getAutoInvoiceInfoByItemId(bill, key);
                } else {
                    invoiceInfoByItemIds = InvoiceUtils.getNonAutoInvoiceInfoByItemId(bill, key);
                }
                for (DynamicObject invoiceInfoByItemId : invoiceInfoByItemIds) {
                    String invoiceno = invoiceInfoByItemId.getString("invoiceno");
                    invoicenolists.add(invoiceno);
                }
                // An invoice number appears once per linked row, so an entry linked twice to one
                // invoice would list it twice here.
                expenseentryidinvoMap.put(key, invoicenolists);
                //将该费用项目所关联的发票组装
                if (expenseiteminvoMap.containsKey(expenseitemno)) {
                    // Merges into the list already held for the item and skips numbers it holds
                    // already, so each item keeps one combined invoice list. An entry with no
                    // expense item is grouped under a null key.
                    List<String> invoiclists = expenseiteminvoMap.get(expenseitemno);
                    for (String invoiceno : invoicenolists) {
                        if (!invoiclists.contains(invoiceno)) {
                            invoiclists.add(invoiceno);
                        }
                    }
                    expenseiteminvoMap.put(expenseitemno, invoiclists);
                } else {
                    expenseiteminvoMap.put(expenseitemno, invoicenolists);
                }
            }
            /**
             * 遍历invoicenoentryList,统计该发票关联了多少个费用项目，
             * 关联至少两个费用项目时抛出异常
             */
            for (String invoicenoentry : invoicenoentryList) {

                // Counts the expense items whose lists contain this invoice number. With one
                // match, invoicelinkexpense ends up holding that item for the invoice; with none,
                // the invoice gets no entry there.
                int count = 0;
                for (String key : expenseiteminvoMap.keySet()) {
                    if (expenseiteminvoMap.get(key).contains(invoicenoentry)) {
                        invoicelinkexpense.put(invoicenoentry, key);
                        count++;
                    }
                }
                // For example, if invoice 001 is listed under items A and B, count reaches 2 and
                // the save is refused.
                if (count > 1) {
                    throw new KDBizException("存在关联不同费用项目的发票,请检查!");
                }
            }
            DynamicObject company = bill.getDynamicObject("company");
            DynamicObject costcompany = bill.getDynamicObject("costcompany");
            //费用对象公司与报账公司是否一致，true为一致，false为不一致
            Boolean expensescom = false;
            // Compares the two company numbers; expensescom is true only when they are equal, and
            // it is used only in the travel-bill filter below.
            if (company.getString("number").equals(costcompany.getString("number"))) {
                expensescom = true;
            }
            //业务单据类型过滤条件
            QFilter billtypefilter = new QFilter("yrpg_billtype", "=", billtype);

            for (DynamicObject invoiceentry : invoiceentrys) {

                //判断是否为专票
                Boolean isspecialticket = false;
                // invoicetype is compared as a string, so the checks are exact text matches
                // against the listed codes.
                String invoiceType = invoiceentry.getString("invoicetype");
                /**
                 * 判断是否为专票,专票发票类型得值为：2、4、27、18
                 * 并将判断结果赋给变量isspecialticket.
                 */
                if (invoiceType.equals("2") || invoiceType.equals("4") || invoiceType.equals("27") || invoiceType.equals("18")) {
                    isspecialticket = true;
                } else {
                    isspecialticket = false;
                }
                //获取发票分录行的税收编码
                String invoicealltaxcode = invoiceentry.getString("invoicealltaxcode");
                //获取该发票分录对应的费用项目
                String expenseno = invoicelinkexpense.get(invoiceentry.getString("invoiceno"));
                //获取是否抵扣
                Boolean.valueOf(invoiceentry.getBoolean("offset_invoice"));
                //发票税额
                BigDecimal taxamount = invoiceentry.getBigDecimal("taxamount_invoice");
                //进项判断初始化过滤条件
                QFilter[] deductjudfilters = null;
                //发票税额为0时，不业务抵扣也不抵扣
                if (new BigDecimal(0).compareTo(taxamount) == 0) {
                    invoiceentry.set("yrpg_bizdeductstatus", false);
                    invoiceentry.set("offset_invoice", false);
                } else {
                    // Travel bills match rules on company mismatch, special-ticket status and tax
                    // code. yrpg_expensescom must equal the negation of expensescom, so matching
                    // companies select records with the flag false.
                    if ("er_tripreimbursebill".equals(billtype)) {
                        QFilter filter1 = null;
                        if (expensescom) {
                            filter1 = new QFilter("yrpg_expensescom", "=", false);
                        } else {
                            filter1 = new QFilter("yrpg_expensescom", "=", true);
                        }
                        QFilter filter2 = null;
                        if (isspecialticket) {
                            filter2 = new QFilter("yrpg_specialticket", "=", true);
                        } else {
                            filter2 = new QFilter("yrpg_specialticket", "=", false);
                        }
                        QFilter filter3 = new QFilter("yrpg_taxclass", "in", invoicealltaxcode);
                        deductjudfilters = new QFilter[]{billtypefilter, filter1, filter2, filter3};
                    } else if ("er_dailyreimbursebill".equals(billtype) || "er_publicreimbursebill".equals(billtype)) {
                        QFilter filter2 = null;
                        if (isspecialticket) {
                            filter2 = new QFilter("yrpg_specialticket", "=", true);
                        } else {
                            filter2 = new QFilter("yrpg_specialticket", "=", false);
                        }
                        QFilter filter3 = new QFilter("yrpg_taxclass", "in", invoicealltaxcode);
                        QFilter filter4 = new QFilter("yrpg_expenseitem", "in", expenseno);
                        deductjudfilters = new QFilter[]{billtypefilter, filter2, filter3, filter4};
                    } else if ("er_tripreimbursebill".equals(billtype)) {
                        QFilter filter1 = null;
                        if (expensescom) {
                            filter1 = new QFilter("yrpg_expensescom", "=", false);
                        } else {
                            filter1 = new QFilter("yrpg_expensescom", "=", true);
                        }
                        QFilter filter2 = null;
                        if (isspecialticket) {
                            filter2 = new QFilter("yrpg_specialticket", "=", true);
                        } else {
                            filter2 = new QFilter("yrpg_specialticket", "=", false);
                        }
                        deductjudfilters = new QFilter[]{billtypefilter, filter1, filter2};
                    }

                    /**
                     * 查询相应的进项判断记录：
                     * 1.查询到数据后，将进项判断的业务抵扣状态和是否抵扣同步给发票分录，
                     * 2.未查询到数据时，默认业务抵扣和抵扣均为true
                     */
                    if (deductjudfilters != null) {
                        // When the bill type fits none of the branches, deductjudfilters stays
                        // null, no query runs, and the invoice line keeps whatever flag values it
                        // already had.
                        DynamicObjectCollection deductjuds = QueryServiceHelper.query("yrpg_deductjud", "number,yrpg_isdeduct,yrpg_bizdeductstatus", deductjudfilters);
                        if (deductjuds.size() > 0) {
                            // When several rule records match, only the first row returned is
                            // used.
                            DynamicObject deductjud = deductjuds.get(0);
                            invoiceentry.set("yrpg_bizdeductstatus", deductjud.getBoolean("yrpg_bizdeductstatus"));
                            invoiceentry.set("offset_invoice", deductjud.getBoolean("yrpg_isdeduct"));
                        } else {
                            invoiceentry.set("yrpg_bizdeductstatus", true);
                            invoiceentry.set("offset_invoice", true);
                        }
                    }
                }

                //获取发票分录行的业务抵扣状态,true表示业务抵扣，false表示不业务抵扣。
                if (invoiceentry.getBoolean("yrpg_bizdeductstatus")) {
                    //业务抵扣的发票，关联费用税额和归属期间税额均为该发票的发票税额
                    invoiceentry.set("yrpg_linkexptax", taxamount);
                    // Both branches record the full invoice tax in invoiceoriindedtax, so the
                    // split further down spreads the whole tax whatever the deduction status. Only
                    // yrpg_linkexptax and yrpg_comeinvoicetax differ.
                    invoiceoriindedtax.put(invoiceentry.getString("invoiceno"), taxamount);
                    invoiceentry.set("yrpg_comeinvoicetax", taxamount);
                } else {
                    //将关联费用税额设置为0，invoiceoriindedtax中记录发票税额
                    invoiceentry.set("yrpg_linkexptax", new BigDecimal(0));
                    invoiceoriindedtax.put(invoiceentry.getString("invoiceno"), taxamount);

                    //如果是专票，则归属期间税额 为发票税额
                    if (isspecialticket) {
                        invoiceentry.set("yrpg_comeinvoicetax", taxamount);
                    }
                    //如果不是专票，则归属期间税额 为 0
                    else {
                        invoiceentry.set("yrpg_comeinvoicetax", new BigDecimal(0));
                    }
                }
            }
            //进行重算分摊金额
            //key:关联发票  value:-关联单据费用行id
            Map<String, List<Long>> invoexpenseentryidMap = new HashMap<>();
            //遍历关联费用项目的发票 后续做重算分摊金额 作准备
            for (Long key : expenseentryidinvoMap.keySet()) {
                List<String> involists = expenseentryidinvoMap.get(key);
                for (String invo : involists) {
                    // Inverts expenseentryidinvoMap into invoice number to the distinct entry ids
                    // that carry it. The order of ids in each list sets which entry receives the
                    // rounding remainder.
                    if (invoexpenseentryidMap.containsKey(invo)) {
                        List<Long> expenseentryidlist = invoexpenseentryidMap.get(invo);
                        if (!expenseentryidlist.contains(key)) {
                            expenseentryidlist.add(key);
                        }
                        invoexpenseentryidMap.put(invo, expenseentryidlist);
                    } else {
                        List<Long> expenseentryidlist = new ArrayList<>();
                        expenseentryidlist.add(key);
                        invoexpenseentryidMap.put(invo, expenseentryidlist);
                    }
                }
            }

            // Holds each entry's share of invoice tax, added up over all invoices linked to that
            // entry.
            Map<Long, BigDecimal> expentryidexpappmountMap = new HashMap<>();
            for (String invono : invoexpenseentryidMap.keySet()) {
                List<Long> expentryidlist = invoexpenseentryidMap.get(invono);
                //获取已记录的发票税额（原要分摊的金额）
                BigDecimal linkexptax = invoiceoriindedtax.get(invono);
                //该发票关联费用分录的审批金额合计
                BigDecimal invoexpappmount = new BigDecimal(0);
                // The sum of approved amounts of all entries sharing this invoice is the
                // denominator of the split.
                for (long l : expentryidlist) {
                    long expentryid = l;
                    BigDecimal invoexpapp = expenseentryidexpappmountMap.get(expentryid);
                    invoexpappmount = invoexpappmount.add(invoexpapp);
                }
                BigDecimal hassendmount = new BigDecimal(0);
                for (int i = 0; i < expentryidlist.size(); i++) {
                    // The last entry in the list gets the tax minus what the others received, so
                    // the shares add up exactly to the invoice tax. For example, tax 10.00 over
                    // entries approved at 100 and 200: the first gets 3.33 and the last gets 6.67.
                    if (i == expentryidlist.size() - 1) {
                        //如果是最后一笔，分摊剩余金额
                        BigDecimal leaveamount = linkexptax.subtract(hassendmount);
                        if (expentryidexpappmountMap.containsKey(expentryidlist.get(i))) {
                            expentryidexpappmountMap.put(expentryidlist.get(i), leaveamount.add(expentryidexpappmountMap.get(expentryidlist.get(i))));
                        } else {
                            expentryidexpappmountMap.put(expentryidlist.get(i), leaveamount);
                        }
                    } else {
                        //使用linkexptax（原要分摊的金额） * (当前分录的金额 / 这些分录的总金额) 当做当前分录该分摊的金额
                        BigDecimal invoexpapp = expenseentryidexpappmountMap.get(expentryidlist.get(i));
                        // The ratio is computed at 34 significant digits and only the product is
                        // rounded to 2 places, half down. For example, 10.00 × (100/300) = 3.3333…
                        // becomes 3.33.
                        BigDecimal nowamount = linkexptax.multiply(invoexpapp.divide(invoexpappmount, MathContext.DECIMAL128)).setScale(2, RoundingMode.HALF_DOWN);
                        hassendmount = hassendmount.add(nowamount);

                        //判断expentryidexpappmountMap中是否已存在该分录，若存在则将新的金额和旧金额相加，否则直接放入
                        if (expentryidexpappmountMap.containsKey(expentryidlist.get(i))) {
                            expentryidexpappmountMap.put(expentryidlist.get(i), nowamount.add(expentryidexpappmountMap.get(expentryidlist.get(i))));
                        } else {
                            expentryidexpappmountMap.put(expentryidlist.get(i), nowamount);
                        }
                    }
                }
            }
            // Every expense entry is rewritten here, including entries with no invoice link, which
            // fall to the zero-share branch. The tax rate is cleared on every line.
            for (DynamicObject expenseentryentity : expenseentryentitys) {
                long entryid = expenseentryentity.getLong("id");
                int seq = expenseentryentity.getInt("seq");
                //将该行的税率清空
                expenseentryentity.set("taxrate", new BigDecimal(0));
                //费用审批金额
                BigDecimal sureprice = expenseentryentity.getBigDecimal("expeapproveamount");
                BigDecimal iteminoutamount = expenseentryentity.getBigDecimal("iteminoutamount");
                //如果该行重算分摊税额为空，按0处理
                BigDecimal appamount = new BigDecimal(0);
                // Entries with no recorded share count as zero.
                if (expentryidexpappmountMap.get(entryid) != null) {
                    appamount = expentryidexpappmountMap.get(entryid);
                }
                //重算分摊金额不为0
                if (new BigDecimal(0).compareTo(appamount) != 0) {
                    //该行税额等于重算分摊金额
                    expenseentryentity.set("taxamount", appamount);
                    //重算本行税额
                    BigDecimal suretax = appamount.subtract(iteminoutamount);
                    //设置本行的确认税额
                    expenseentryentity.set("approvetax", suretax);
                    //设置单价
                    expenseentryentity.set("price", sureprice.subtract(suretax));
                    //设置组织本位币下的单价
                    expenseentryentity.set("curprice", sureprice.subtract(suretax));
                } else {
                    expenseentryentity.set("taxamount", new BigDecimal(0));
                    // A zero share with a non-zero transfer-out amount would leave a negative
                    // confirmed tax, so the save is refused and the line is named by its seq.
                    if (new BigDecimal(0).compareTo(iteminoutamount) != 0) {
                        throw new KDBizException("费用明细分录" + seq + "重算分摊税额为0,但该行转出金额不为0,请重新填写");
                    }
                    //重算本行税额
                    BigDecimal suretax = new BigDecimal(0);
                    //设置本行的确认税额
                    expenseentryentity.set("approvetax", suretax);
                    //设置单价
                    expenseentryentity.set("price", sureprice.subtract(suretax));
                    //设置组织本位币下的单价
                    expenseentryentity.set("curprice", sureprice.subtract(suretax));
                }
            }
        }
        // Writes the adjusted invoice and expense fields of all bills in one call after every bill
        // has passed the checks. A throw on any earlier bill skips the save for all of them.
        SaveServiceHelper.save(bills);
    }

    /**
     * Runs after the transaction, once per bill. A failure on one bill stops the loop, so later
     * bills in the same batch are not pushed.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            String billtype = bill.getDataEntityType().getName();
            String billno = bill.getString("billno");
            OperateOption option = OperateOption.create();
            // Runs the yrpg_pushriminvoice operation on the same entity type, passing only this
            // bill's id and a fresh default option.
            OperationResult operationResult = OperationServiceHelper.executeOperate("yrpg_pushriminvoice",
                    billtype,
                    new Object[]{bill.getLong("id")},
                    option);
            // The operation result's message is added to the error so the cause appears alongside
            // the bill number.
            if (!operationResult.isSuccess()) {
                throw new KDBizException("单据" + billno + "推送发票至全票池失败,详细信息为" + operationResult.getMessage());
            }
        }
    }
}
