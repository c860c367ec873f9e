/*
 * When the red-offset flag changes on a contract-type bill, pairs expense entry rows with invoice
 * entry rows and relates each matched pair. It first checks that there are at least as many
 * invoices as expenses and that the invoice total lies within a tolerance of the expense total. It
 * then looks up each invoice's allowed range in yrpg_contractmatch by goods name and issuer type.
 * Invoices are sorted by amount, largest first, and each expense row in turn greedily takes
 * matching invoices until its amount is used up to within one cent. A matched expense row and its
 * invoices go to RelateExpenseOrTripItemAndInvoiceUtil, and those invoices leave the pool for
 * later rows.
 */
package yrpg.fi.em.plugin.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.fi.em.plugin.utils.RelateExpenseOrTripItemAndInvoiceUtil;

public class ContractBillPlugin extends AbstractBillPlugIn implements Plugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        // Runs only for the isred field and only when yrpg_ifcontract is set; in any other case
        // the bill is left untouched.
        if ("isred".equals(fieldKey) && (boolean)this.getModel().getValue("yrpg_ifcontract")) {
            //是否红冲
            DynamicObjectCollection expense = this.getModel().getEntryEntity("expenseentryentity");
            DynamicObjectCollection invoice = this.getModel().getEntryEntity("invoiceentry");
            //判断发票分录行数大于等于费用
            int expenseLength = expense.size();
            int invoiceLength = invoice.size();
            // With fewer invoice rows than expense rows nothing is matched and no message is
            // shown.
            if(invoiceLength >= expenseLength){
                //总费用 总发票
                BigDecimal expenseAmount = BigDecimal.ZERO;
                BigDecimal invoiceAmount = BigDecimal.ZERO;

                for (DynamicObject row : expense) {
                    expenseAmount = expenseAmount.add(row.getBigDecimal("expenseamount"));
                }

                for (DynamicObject row : invoice) {
                    invoiceAmount = invoiceAmount.add(row.getBigDecimal("totalamount"));
                }
                //浮动金额大小：每条费用分录0.01
                BigDecimal floating = BigDecimal.valueOf(0.01).multiply(BigDecimal.valueOf(expenseLength));
                //发票总金额须在（费用总金额-浮动）与（费用总金额+浮动）之间
                if(!(invoiceAmount.compareTo(expenseAmount.add(floating)) > 0) && !(invoiceAmount.compareTo(expenseAmount.subtract(floating)) < 0)){
                    //Map<发票号，[发票分录信息：[发票对应合同归属规则, 税率, 金额，发票ID, 发票链接]]>
                    Map<String,Object[]> invoiceMap = new HashMap<>();
                    for (DynamicObject invoiceRow : invoice) {
                        Object[] invoiceInfo = new Object[5];
                        //获取发票信息 发票ID,发票号,规则，发票链接，税率，开票项目，金额，
                        long id = (long)invoiceRow.getPkValue();
                        String number = invoiceRow.getString("invoiceno");
                        String link = invoiceRow.getString("invoicecode");
                        //开票项目
                        String project = invoiceRow.getString("invoicegoodsname");
                        //发票税率
                        BigDecimal invoiceRate = invoiceRow.getBigDecimal("alltaxrate");
                        BigDecimal invAmount = invoiceRow.getBigDecimal("totalamount");
                        //根据项目查询到匹配范围
                        QFilter qFilter1 = new QFilter("yrpg_project","=",project);
                        //获取开票单位是否带有税务局
                        String company = invoiceRow.getString("makeoutcompname");
                        // An issuer name containing the tax bureau text marks the invoice as
                        // issued on its behalf, otherwise as self-issued; this type is the second
                        // lookup key.
                        String type = company.contains("税务局")?"代开" : "自开" ;
                        //建立筛选条件
                        QFilter qFilter2 = new QFilter("yrpg_type","=",type);
                        // Loads only the yrpg_range field of every match record for this goods
                        // name and type.
                        DynamicObject[] matchBills = BusinessDataServiceHelper.load("yrpg_contractmatch", "yrpg_range", new QFilter[] {qFilter1, qFilter2});
                        String cope = "";
                        if(matchBills.length != 0){
                            for(DynamicObject matchBill : matchBills){
                                // Ranges of several match records are joined without a separator,
                                // so records with ranges A and B give AB, and the later contains
                                // test runs against that joined text.
                                cope += matchBill.getString("yrpg_range");
                            }
                        }else {
                            //抛错
                            throw new KDBizException("发票不属于匹配范围");
                        }
                        //把相关发票信息放到invoiceInfo
                        invoiceInfo[0] = cope;
                        invoiceInfo[1] = invoiceRate;
                        invoiceInfo[2] = invAmount;
                        invoiceInfo[3] = id;
                        invoiceInfo[4] = link;
                        invoiceMap.put(number,invoiceInfo);
                    }
                    //将Map转成list集合
                    List<Map.Entry<String, Object[]>> entries = new ArrayList<>(invoiceMap.entrySet());
                    //按发票金额从大到小排序
                    entries.sort(new Comparator<Map.Entry<String, Object[]>>() {
                        public int compare(Map.Entry<String, Object[]> o1, Map.Entry<String, Object[]> o2) {
                            // 获取键值对中值的第三个元素（即金额）进行比较，从大到小排序
                            double val1 = Double.parseDouble(o1.getValue()[2].toString());
                            double val2 = Double.parseDouble(o2.getValue()[2].toString());
                            return Double.compare(val2, val1);
                        }
                    });

                    //将entries数组放到Map里，但是是有顺序的
                    Map<String, Object[]> sortedInvoiceMap = new LinkedHashMap<String, Object[]>();
                    for (Map.Entry<String, Object[]> entry : entries) {
                        sortedInvoiceMap.put(entry.getKey(), entry.getValue());
                    }

                    //遍历费用分录（顺序进行匹配）
                    //规则为：费用对应发票范围包含于发票对应合同规则，费用税率与发票对应税率相同且费用金额≥ 发票金额-0.01
                    for(DynamicObject expenseRow : expense){
                        //获取费用对应范围和费用金额和费用税率
                        String cope = expenseRow.getString("yrpg_range");
                        BigDecimal amount = expenseRow.getBigDecimal("expenseamount");
                        BigDecimal taxRate = expenseRow.getBigDecimal("taxrate");
                        boolean ifMatch = false;//标志是否完成匹配

                        //待填入红冲表单的信息
                        List<String> invoices = new ArrayList<>();
                        List<String> invoiceLink = new ArrayList<>();
                        List<Long> invoiceIds = new ArrayList<>();


                        //遍历发票
                        for(Map.Entry<String, Object[]> entry : sortedInvoiceMap.entrySet()){
                            BigDecimal invoiceAmo = (BigDecimal) entry.getValue()[2];
                            //单个发票匹配
                            //费用对应发票范围包含于发票对应合同规则,费用税率与发票对应税率相同,且费用金额≥发票金额-0.01
                            if((entry.getValue()[0].toString().contains(cope)
                                    && (taxRate.compareTo((BigDecimal) entry.getValue()[1]) == 0)
                                    && ((amount.compareTo(invoiceAmo.add(BigDecimal.valueOf(0.01)))>= 0)||(amount.compareTo(invoiceAmo) >= 0)
                                    || (amount.compareTo(invoiceAmo.subtract(BigDecimal.valueOf(0.01))) >= 0) ))){

                                //满足条件后，把发票中需要的信息添加到对应的容器中
                                invoices.add(entry.getKey());
                                invoiceLink.add(entry.getValue()[4].toString());
                                invoiceIds.add((long)entry.getValue()[3]);
                                amount = amount.subtract(invoiceAmo);
                            }

                            //当发票填满费用，则下一个
                            if(amount.compareTo(BigDecimal.ZERO) == 0 ||(amount.compareTo(BigDecimal.valueOf(0.01)) == 0) || amount.compareTo(BigDecimal.valueOf(-0.01)) == 0){
                                ifMatch = true;
                                break;
                            }
                        }
                        //如果完成匹配的话，来填入相关信息，如果没匹配上的话，就进行下一次的匹配
                        if(ifMatch){
                            //整理关联所需的费用ID、发票号和发票链接
                            List<Long> expenseIds = new ArrayList<>();
                            expenseIds.add((long)expenseRow.getPkValue());
                            String invoiceno = String.join(",",invoices);
                            String invoicelink = String.join(",",invoiceLink);

                            DynamicObjectCollection curexpenseEntry = new DynamicObjectCollection();
                            List<Integer> rowIndex = new ArrayList<>();
                            for(Long expenseId : expenseIds){
                                for(DynamicObject eachEntry : expense)
                                if(((long)eachEntry.getPkValue() == ((long)expenseId))){
                                    rowIndex.add(eachEntry.getInt("seq"));
                                }
                            }
                            // Invoice numbers and links are passed as comma-joined text, in the
                            // same order as invoiceIds.
                            RelateExpenseOrTripItemAndInvoiceUtil.mapExpenseEntryAndInvoiceEntryBy(this.getView(),expense,expenseIds,invoiceIds,invoiceno,invoicelink,rowIndex);
                            //匹配过的发票号删除，不再参与后续费用的匹配
                            for(String invoiceNum : invoices){
                                sortedInvoiceMap.remove(invoiceNum);
                            }
                        }
                        //清空本次匹配的发票号
                        invoices.clear();
                    }

                }

            }

        }

    }

}
