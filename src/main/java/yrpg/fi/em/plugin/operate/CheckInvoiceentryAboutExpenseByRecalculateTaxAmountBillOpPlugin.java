/*
 * Recalculates how invoice tax is spread over a reimbursement bill's expense entries, then pushes
 * each bill on to another operation. onPreparePropertys loads the bill, entry and invoice fields
 * the later steps read and write, and beginOperationTransaction first runs a save on each bill.
 * afterExecuteOperationTransaction sets each invoice's deduction flags from the yrpg_deductjud
 * rules and splits each deductible invoice's tax across its linked entries by approved amount. It
 * then rewrites each entry's tax, approved tax and unit prices, saves all bills together and sends
 * each through yrpg_pushriminvoice. Any failing save, push or rule check throws KDBizException and
 * stops the operation.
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
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.sdk.plugin.Plugin;

/**
 * Operation plugin whose three overridden events run in the platform's order: field preparation,
 * then the step before the transaction, then the step after it.
 */
public class CheckInvoiceentryAboutExpenseByRecalculateTaxAmountBillOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Picks which InvoiceUtils mapping, split allocation or not, links entries to invoices.
        e.getFieldKeys().add("automapinvoice");//拆分分摊

        //公司编码
        e.getFieldKeys().add("company.number");
        // Both company numbers are compared later to choose the company filter for trip-bill
        // deduction rules.
        e.getFieldKeys().add("costcompany.number");

        //分录信息
        e.getFieldKeys().add("expenseentryentity.id");//分录id
        e.getFieldKeys().add("expenseentryentity.seq");//分录行号
        e.getFieldKeys().add("expenseentryentity.taxrate");//税率
        // The in-memory approved amount is the base for price and curprice; the allocation weights
        // come from a separate query.
        e.getFieldKeys().add("expenseentryentity.expeapproveamount");//核定金额
        e.getFieldKeys().add("expenseentryentity.iteminoutamount");//不可用于抵扣的进项税
        // taxamount, approvetax, price and curprice are overwritten on every entry by the
        // recalculation.
        e.getFieldKeys().add("expenseentryentity.taxamount");//税额
        e.getFieldKeys().add("expenseentryentity.approvetax");//核定税额
        e.getFieldKeys().add("expenseentryentity.price");//单价
        e.getFieldKeys().add("expenseentryentity.curprice");//本位币单价

        //发票信息里面的必要字段
        e.getFieldKeys().add("invoiceentry.invoiceno");//发票号
        e.getFieldKeys().add("invoiceentry.invoicetype");//发票种类
        e.getFieldKeys().add("invoiceentry.invoicealltaxcode");//税分类编码
        e.getFieldKeys().add("invoiceentry.offset_invoice");//是否抵扣
        e.getFieldKeys().add("invoiceentry.taxamount_invoice");//发票税额
        // The four yrpg_ invoice fields are read and rewritten during the recalculation;
        // yrpg_tranouttax must stay zero on any invoice ruled non-deductible.
        e.getFieldKeys().add("invoiceentry.yrpg_bizdeductstatus");//业务抵扣状态
        e.getFieldKeys().add("invoiceentry.yrpg_linkexptax");//关联费用税额
        e.getFieldKeys().add("invoiceentry.yrpg_comeinvoicetax");//来票认证金额
        e.getFieldKeys().add("invoiceentry.yrpg_tranouttax");//进项税额转出额

    }

    /**
     * Runs the standard save operation on each bill by its id before this operation's transaction
     * work; the first failure throws with the bill number and message, so later bills are not
     * saved.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            //先保存一遍
            // 获取单据类型
            String billtype = bill.getDataEntityType().getName();
            // 获取单据编号
            String billno = bill.getString("billno");

            OperateOption option = OperateOption.create();
            // executeOperate receives only the bill's id, not this in-memory object.
            OperationResult operationResult = OperationServiceHelper.executeOperate("save", billtype, new Object[]{bill.getLong("id")}, option);
            if (!operationResult.isSuccess()) {
                throw new KDBizException("单据" + billno + "保存失败,详细信息为" + operationResult.getMessage());
            }

        }

    }

    /**
     * Recalculates every bill in memory, then saves them all in one batch, then pushes each one; a
     * throw at any point stops the remaining bills.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            // 获取单据类型
            String billtype = bill.getDataEntityType().getName();
            // The same flag chooses both the entry-to-invoice map and the per-entry invoice lookup
            // below, so the two always use one mapping mode.
            boolean isAutoMapInvoice = bill.getBoolean("automapinvoice"); // 拆分分摊
            //分录信息
            DynamicObjectCollection expenseentryentitys = bill.getDynamicObjectCollection("expenseentryentity");
            //发票关联信息
            DynamicObjectCollection invoiceentrys = bill.getDynamicObjectCollection("invoiceentry");
            //该单据的费用分录的核定金额
            Map<Long, BigDecimal> expenseentryidexpappmountMap = new HashMap<>();
            //该单据的费用分录对应的所有绑定发票
            Map<Long, List<String>> expenseentryidinvoMap = new HashMap<>();

            //不同费用类型的发票
            Map<String, List<String>> expenseiteminvoMap = new HashMap<>();

            //每张发票对应的费用类型号
            Map<String, String> invoicelinkexpense = new HashMap<>();

            //每张发票参与分摊的税额
            Map<String, BigDecimal> invoiceoriindedtax = new HashMap<>();

            List<String> invoicenoentryList = new ArrayList<>();
            for(DynamicObject invoiceentry : invoiceentrys) {
                invoicenoentryList.add(invoiceentry.getString("invoiceno"));
            }

            Map<Long, Set<Long>> longSetMap = null;
            if(isAutoMapInvoice) {
                // Only the key set of this map is read: each key is an expense entry id that
                // drives one query and one invoice lookup.
                longSetMap = InvoiceUtils.autoMapInvoiceMappingInfo(bill);
            } else {
                longSetMap = InvoiceUtils.nonAutoMapInvoiceMappingInfo(bill);
            }
            // One queryOne per entry, filtered by entry id, reads that entry's expense item number
            // and its stored approved amount.
            for(Long key : longSetMap.keySet()) {
                //每条分录对应的费用类型不一样，所以要挨个费用分录查询
                DynamicObject expense = QueryServiceHelper.queryOne(billtype, "expenseentryentity,expenseentryentity.expenseitem.number,expenseentryentity.expeapproveamount",
                            new QFilter[] {
                                    new QFilter("expenseentryentity.id", "=", key)
                            });
                String expenseitemno = expense.getString("expenseentryentity.expenseitem.number");
                List<String> invoicenolists = new ArrayList<>();
                List<String> invoicenolistsforexpense = new ArrayList<>();
                //核定金额
                BigDecimal expeapproveamount = expense.getBigDecimal("expenseentryentity.expeapproveamount");
                // This stored approved amount is the weight used later when an invoice's tax is
                // split across entries.
                expenseentryidexpappmountMap.put(key, expeapproveamount);
                List<DynamicObject> invoiceInfoByItemIds = new ArrayList<>();
                if(isAutoMapInvoice) {
                    // 拆分分摊
                    invoiceInfoByItemIds = InvoiceUtils.getAutoInvoiceInfoByItemId(bill, key);
                } else {
                    // 不拆
                    invoiceInfoByItemIds = InvoiceUtils.getNonAutoInvoiceInfoByItemId(bill, key);
                }
                for(DynamicObject invoiceInfoByItemId : invoiceInfoByItemIds) {
                    String invoiceno = invoiceInfoByItemId.getString("invoiceno");
                    invoicenolists.add(invoiceno);
                    invoicenolistsforexpense.add(invoiceno);
                    // If an invoice is linked to several entries, the expense item of the last
                    // entry visited is kept, and that item decides the expense-item filter for the
                    // invoice's deduction rule.
                    invoicelinkexpense.put(invoiceno, expenseitemno);
                }
                // Entry id to invoice numbers; inverted further down into invoice number to entry
                // ids.
                expenseentryidinvoMap.put(key, invoicenolists);
                if(expenseiteminvoMap.containsKey(expenseitemno)) {
                    List<String> invoiclists = expenseiteminvoMap.get(expenseitemno);
                    for(String invoiceno : invoicenolistsforexpense) {
                        if(!invoiclists.contains(invoiceno)) {
                            invoiclists.add(invoiceno);
                        }
                    }
                    expenseiteminvoMap.put(expenseitemno, invoiclists);
                } else {
                    expenseiteminvoMap.put(expenseitemno, invoicenolistsforexpense);
                }

            }

            //判断报销公司与费用承担公司是否一致
            DynamicObject company = bill.getDynamicObject("company");
            DynamicObject costcompany = bill.getDynamicObject("costcompany");
            Boolean expensescom = false;
            // expensescom is true only when the reimbursing and cost-bearing companies have the
            // same number.
            if(company.getString("number").equals(costcompany.getString("number"))) {
                expensescom = true;
            }

            //根据抵扣判断配置确定发票的业务抵扣状态和是否抵扣
            QFilter billtypefilter = new QFilter("yrpg_billtype", "=", billtype);
            for(DynamicObject invoiceentry : invoiceentrys) {
                Boolean isspecialticket = false;
                String invoiceType = invoiceentry.getString("invoicetype");
                // Any of these four invoice type codes marks a special ticket; the flag picks the
                // yrpg_specialticket filter and decides whether a non-deductible invoice still
                // reports comeinvoicetax.
                if(invoiceType.equals("2") || invoiceType.equals("4")
                        || invoiceType.equals("27") || invoiceType.equals("18")) {
                    isspecialticket = true;
                } else {
                    isspecialticket = false;
                }
                //税分类编码
                String invoicealltaxcode = invoiceentry.getString("invoicealltaxcode");
                long invoicealltaxid = 0L;
                if(invoicealltaxcode != null) {
                    // Only the text before the first full-width comma is used as the tax class
                    // name, e.g. "A，B" looks up name "A"; with no match the id stays 0 and the
                    // rule filter then searches for id 0.
                    invoicealltaxcode = invoicealltaxcode.split("，")[0];
                    QFilter taxclassfi = new QFilter("name", "=", invoicealltaxcode);
                    QFilter[] taxclassfilters = new QFilter[]{taxclassfi};
                    DynamicObject taxclass = QueryServiceHelper.queryOne("er_taxclasscode", "id", taxclassfilters);
                    if (taxclass != null) {
                        invoicealltaxid = taxclass.getLong("id");
                    }
                }
                //费用类型
                String expenseno = invoicelinkexpense.get(invoiceentry.getString("invoiceno"));
                // Stays 0 when the invoice is linked to no entry or its item number matches no
                // expense item.
                long expenseid = 0L;
                if(expenseno != null) {
                    QFilter expensenofi = new QFilter("number", "=", expenseno);
                    QFilter[] expensefilters = new QFilter[]{expensenofi};
                    DynamicObject expense = QueryServiceHelper.queryOne("er_expenseitemedit", "id", expensefilters);
                    if (expense != null) {
                        expenseid = expense.getLong("id");
                    }
                }
                BigDecimal taxamount = invoiceentry.getBigDecimal("taxamount_invoice");
                QFilter[] deductjudfilters = null;
                // compareTo ignores scale, so 0.00 counts as zero; a zero-tax invoice skips the
                // rule lookup and is marked neither business-deductible nor offset, so it adds
                // nothing to the allocation.
                if(new BigDecimal(0).compareTo(taxamount) == 0) {
                    invoiceentry.set("yrpg_bizdeductstatus", false);
                    invoiceentry.set("offset_invoice", false);
                } else {
                    // Trip bills match rules on the company flag, special-ticket flag and tax
                    // class; daily and public bills on the special-ticket flag, adding tax class
                    // and expense item for special tickets only. Other bill types build no filter
                    // and keep the flags as loaded.
                    if("er_tripreimbursebill".equals(billtype)) {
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
                        QFilter filter3 = new QFilter("yrpg_taxclass.fbasedataid.id", "=", invoicealltaxid);
                        deductjudfilters = new QFilter[]{billtypefilter, filter1, filter2, filter3};
                    } else if("er_dailyreimbursebill".equals(billtype) || "er_publicreimbursebill".equals(billtype)) {
                        QFilter filter2 = null;
                        if (isspecialticket) {
                            filter2 = new QFilter("yrpg_specialticket", "=", true);
                        } else {
                            filter2 = new QFilter("yrpg_specialticket", "=", false);
                        }
                        if(isspecialticket) {
                            QFilter filter3 = new QFilter("yrpg_taxclass.fbasedataid.id", "=", invoicealltaxid);
                            QFilter filter4 = new QFilter("yrpg_expenseitem.fbasedataid.id", "=", expenseid);
                            deductjudfilters = new QFilter[]{billtypefilter, filter2, filter3, filter4};
                        } else {
                            // Non-special tickets on daily and public bills match a rule by bill
                            // type and special-ticket flag alone, ignoring tax class and expense
                            // item.
                            deductjudfilters = new QFilter[]{billtypefilter, filter2};
                        }
                    } else if("er_tripreimbursebill".equals(billtype)) {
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
                    if(deductjudfilters != null) {
                        DynamicObjectCollection deductjuds = QueryServiceHelper.query("yrpg_deductjud", "number,yrpg_isdeduct,yrpg_bizdeductstatus", deductjudfilters);
                        // No ordering is requested, so with several matching rules the first row
                        // returned wins; with none, the invoice defaults to deductible on both
                        // flags.
                        if(deductjuds.size() > 0) {
                            DynamicObject deductjud = deductjuds.get(0);
                            invoiceentry.set("yrpg_bizdeductstatus", deductjud.getBoolean("yrpg_bizdeductstatus"));
                            invoiceentry.set("offset_invoice", deductjud.getBoolean("yrpg_isdeduct"));
                        } else {
                            invoiceentry.set("yrpg_bizdeductstatus", true);
                            invoiceentry.set("offset_invoice", true);
                        }
                    }

                }
                //以发票税额为基数进行后续运算
                if(invoiceentry.getBoolean("yrpg_bizdeductstatus")) {
                    // A business-deductible invoice passes its full tax into the allocation and
                    // reports it as both linked and received tax.
                    invoiceentry.set("yrpg_linkexptax", taxamount);
                    invoiceoriindedtax.put(invoiceentry.getString("invoiceno"), taxamount);
                    invoiceentry.set("yrpg_comeinvoicetax", taxamount);
                } else {
                    // A non-deductible invoice allocates nothing; comeinvoicetax still carries its
                    // tax only for special tickets, e.g. a special ticket with tax 13.00 gets
                    // linkexptax 0 and comeinvoicetax 13.00.
                    invoiceentry.set("yrpg_linkexptax", new BigDecimal(0));
                    invoiceoriindedtax.put(invoiceentry.getString("invoiceno"), new BigDecimal(0));
                    if(isspecialticket) {
                        invoiceentry.set("yrpg_comeinvoicetax", taxamount);
                    } else {
                        invoiceentry.set("yrpg_comeinvoicetax", new BigDecimal(0));
                    }
                }
                //不得抵扣的发票不允许存在进项税额转出
                BigDecimal tranouttax = invoiceentry.getBigDecimal("yrpg_tranouttax");
                // Checked after the flags are set, so a rule that makes an invoice non-deductible
                // rejects any recorded transfer-out amount and aborts the whole operation.
                if(!invoiceentry.getBoolean("yrpg_bizdeductstatus") && new BigDecimal(0).compareTo(tranouttax) != 0) {
                    throw new KDBizException("发票业务抵扣状态为不得抵扣,不可进行转出");
                }

            }

            //开始对所有分录涉及到的发票进行分摊核算
            //判断哪些费用分录绑定了同一张发票
            Map<String, List<Long>> invoexpenseentryidMap = new HashMap<>();
            // Inverts entry-to-invoices into invoice-to-entries, keeping each entry once per
            // invoice, so an invoice shared by several entries is split across all of them.
            for(Long key : expenseentryidinvoMap.keySet()) {
                //费用分录号
                List<String> involists = expenseentryidinvoMap.get(key);
                for(String invo : involists) {
                    if(invoexpenseentryidMap.containsKey(invo)) {
                        List<Long> expenseentryidlist = invoexpenseentryidMap.get(invo);
                        if(!expenseentryidlist.contains(key)) {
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
            //按核定金额比例把每张发票的税额分摊到各费用分录
            Map<Long, BigDecimal> expentryidexpappmountMap = new HashMap<>();
            // For each invoice, the tax base recorded above is split by each linked entry's share
            // of the summed approved amounts.
            for(String invono : invoexpenseentryidMap.keySet()) {
                List<Long> expentryidlist = invoexpenseentryidMap.get(invono);
                BigDecimal linkexptax = invoiceoriindedtax.get(invono);
                //统计总费用金额
                BigDecimal invoexpappmount = new BigDecimal(0);
                for(long expentryid : expentryidlist) {
                    BigDecimal invoexpapp = expenseentryidexpappmountMap.get(expentryid);
                    invoexpappmount = invoexpappmount.add(invoexpapp);
                }
                //开始按比例拆分
                BigDecimal hassendmount = new BigDecimal(0);
                // Every entry but the last gets a rounded share, and the last gets the remainder,
                // so the shares always add up exactly to the invoice tax. Example: tax 10.00 over
                // entries approved at 100 and 200 gives the first 10×100/300 = 3.333… → 3.33 and
                // the last 10.00 − 3.33 = 6.67.
                for(int i = 0 ; i < expentryidlist.size() ; i++) {
                    //最后一条
                    if(i == expentryidlist.size() - 1) {
                        //要进行分摊的金额减去已经算过的金额
                        BigDecimal leaveamount = linkexptax.subtract(hassendmount);
                        // An entry linked to several invoices accumulates its shares from each of
                        // them.
                        if(expentryidexpappmountMap.containsKey(expentryidlist.get(i))) {
                            expentryidexpappmountMap.put(expentryidlist.get(i), leaveamount.add(expentryidexpappmountMap.get(expentryidlist.get(i))));
                        } else {
                            expentryidexpappmountMap.put(expentryidlist.get(i), leaveamount);
                        }
                    } else {
                        BigDecimal invoexpapp = expenseentryidexpappmountMap.get(expentryidlist.get(i));
                        // Rounds to 2 decimals with HALF_DOWN, so an exact half goes down: 3.335
                        // becomes 3.33.
                        BigDecimal nowamount = linkexptax.multiply(invoexpapp).divide(invoexpappmount, 2, RoundingMode.HALF_DOWN);
                        hassendmount = hassendmount.add(nowamount);
                        if(expentryidexpappmountMap.containsKey(expentryidlist.get(i))) {
                            expentryidexpappmountMap.put(expentryidlist.get(i), nowamount.add(expentryidexpappmountMap.get(expentryidlist.get(i))));
                        } else {
                            expentryidexpappmountMap.put(expentryidlist.get(i), nowamount);
                        }
                    }
                }
            }
            //进行分录信息更新
            for (DynamicObject expenseentryentity : expenseentryentitys) {
                //分录号
                long entryid = expenseentryentity.getLong("id");
                int seq = expenseentryentity.getInt("seq");
                // The tax rate is zeroed on every entry, whether or not it receives allocated tax.
                expenseentryentity.set("taxrate", new BigDecimal(0));

                //核定金额
                BigDecimal sureprice = expenseentryentity.getBigDecimal("expeapproveamount");
                //不可用于抵扣的进项税
                BigDecimal iteminoutamount = expenseentryentity.getBigDecimal("iteminoutamount");
                //获取分摊后的进项
                BigDecimal appamount = new BigDecimal(0);
                // Entries linked to no allocated invoice fall back to zero.
                if(expentryidexpappmountMap.get(entryid)!=null) {
                    appamount = expentryidexpappmountMap.get(entryid);
                }
                //分摊进项不为零
                if(new BigDecimal(0).compareTo(appamount) != 0) {
                    //设置税额
                    expenseentryentity.set("taxamount", appamount);
                    //分摊税额与不可用于抵扣的进项税的差
                    BigDecimal suretax = appamount.subtract(iteminoutamount);
                    // approvetax is the allocated tax minus the non-deductible input tax, and both
                    // prices are the approved amount minus it. Example: approved 106.00, allocated
                    // 6.00, iteminoutamount 1.00 gives approvetax 5.00 and price and curprice
                    // 101.00.
                    expenseentryentity.set("approvetax",suretax);
                    expenseentryentity.set("price", sureprice.subtract(suretax));
                    expenseentryentity.set("curprice", sureprice.subtract(suretax));
                } else {
                    // With no allocated tax, any non-deductible input tax on the entry is rejected
                    // with the same message as the invoice check.
                    expenseentryentity.set("taxamount", new BigDecimal(0));
                    //无分摊税额时不允许存在不可抵扣进项税
                    if(new BigDecimal(0).compareTo(iteminoutamount) != 0) {
                        throw new KDBizException("发票业务抵扣状态为不得抵扣,不可进行转出");
                    }
                    BigDecimal suretax = new BigDecimal(0);
                    expenseentryentity.set("approvetax",suretax);
                    // With zero approved tax, price and curprice equal the approved amount.
                    expenseentryentity.set("price", sureprice.subtract(suretax));
                    expenseentryentity.set("curprice", sureprice.subtract(suretax));
                }
            }
        }
        //进行保存
        SaveServiceHelper.save(bills);

        //保存完成后推送到发票全票池

        for (DynamicObject bill : bills) {
            // 获取单据类型
            String billtype = bill.getDataEntityType().getName();
            // 获取单据编号
            String billno = bill.getString("billno");
            // The push runs only after every bill has been saved and receives only each bill's id.
            OperateOption option = OperateOption.create();
            OperationResult operationResult = OperationServiceHelper.executeOperate("yrpg_pushriminvoice", billtype, new Object[]{bill.getLong("id")}, option);
            if (!operationResult.isSuccess()) {
                // The first failed push throws with the bill number and message, so the bills
                // after it are not pushed.
                throw new KDBizException("单据" + billno + "推送发票至全票池失败,详细信息为" + operationResult.getMessage());
            }
        }


    }

}
