/*
 * On the mobile contract bill, a change to isred tries to pair each expense row with invoice rows
 * and records each pairing through RelateExpenseOrTripItemAndInvoiceUtil. It runs only when
 * yrpg_ifcontract is set, there are at least as many invoices as expense rows, and the invoice
 * total is within a small tolerance of the expense total. Each invoice first gets its allowed
 * ranges from yrpg_contractmatch records. The invoices are then sorted by amount, largest first,
 * and each expense row greedily takes invoices until its amount is used up. Invoices given to a
 * matched row are removed, so later rows cannot reuse them.
 */
package yrpg.fi.em.plugin.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

import yrpg.fi.em.plugin.utils.RelateExpenseOrTripItemAndInvoiceUtil;

public class ContractBillMobBillPlugin extends AbstractMobBillPlugIn implements Plugin{

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        if ("isred".equals(fieldKey)){
            if ((boolean)this.getModel().getValue("yrpg_ifcontract")){
                DynamicObjectCollection expense = this.getModel().getEntryEntity("expenseentryentity");
                DynamicObjectCollection invoice = this.getModel().getEntryEntity("invoiceentry");
                int expenseLength = expense.size();
                int invoiceLength = invoice.size();
                // With fewer invoices than expense rows, matching is skipped and no message is
                // shown.
                if (invoiceLength>=expenseLength) {
                    BigDecimal expenseAmount = BigDecimal.ZERO;
                    BigDecimal invoiceAmount = BigDecimal.ZERO;
                    for (DynamicObject row : expense) {
                        expenseAmount = expenseAmount.add(row.getBigDecimal("expenseamount"));
                    }
                    for (DynamicObject row : invoice) {
                        invoiceAmount = invoiceAmount.add(row.getBigDecimal("totalamount"));
                    }
                    // The tolerance is 0.01 per expense row. With 3 rows it is 0.03, so an expense
                    // total of 300.00 accepts invoice totals from 299.97 to 300.03. Outside that
                    // range the empty branch leaves every row unmatched.
                    BigDecimal floating = BigDecimal.valueOf(0.01).multiply(BigDecimal.valueOf(expenseLength));
                    if (invoiceAmount.compareTo(expenseAmount.add(floating)) > 0 || invoiceAmount.compareTo(expenseAmount.subtract(floating)) < 0) {
                    } else {
                        // The map is keyed by invoice number, so two invoice rows with the same
                        // number keep only the later one. Each value holds the range text, tax
                        // rate, amount, invoice pk and invoice code at indexes 0 to 4, and the
                        // code below reads them back by position.
                        Map<String, Object[]> invoiceMap = new HashMap<>();
                        for (DynamicObject invoiceRow : invoice) {
                            Object[] invoiceInfo = new Object[5];
                            long id = (long) invoiceRow.getPkValue();
                            String number = invoiceRow.getString("invoiceno");
                            String link = invoiceRow.getString("invoicecode");
                            String project = invoiceRow.getString("invoicegoodsname");
                            BigDecimal invoiceRate = invoiceRow.getBigDecimal("alltaxrate");
                            BigDecimal invAmount = invoiceRow.getBigDecimal("totalamount");
                            QFilter projectFilter = new QFilter("yrpg_project", "=", project);
                            String company = invoiceRow.getString("makeoutcompname");
                            // Issuing companies whose names contain 税务局 count as 代开 and all others
                            // as 自开. This type and the goods name together select the match
                            // records.
                            String type = company.contains("税务局") ? "代开" : "自开";
                            QFilter typeFilter = new QFilter("yrpg_type", "=", type);
                            DynamicObject[] matchBills = BusinessDataServiceHelper.load("yrpg_contractmatch", "yrpg_range", new QFilter[]{projectFilter, typeFilter});
                            // All matching yrpg_range values are joined without a separator; an
                            // expense row later matches if its own range occurs anywhere in this
                            // text.
                            String cope = "";
                            if (matchBills.length != 0) {
                                for (DynamicObject matchBill : matchBills) {
                                    cope += matchBill.getString("yrpg_range");
                                }
                                invoiceInfo[0] = cope;
                                invoiceInfo[1] = invoiceRate;
                                invoiceInfo[2] = invAmount;
                                invoiceInfo[3] = id;
                                invoiceInfo[4] = link;
                                invoiceMap.put(number, invoiceInfo);
                            }else{
                                // A single invoice without a match record aborts the whole event,
                                // so no expense row is paired.
                                throw new KDBizException("发票不属于匹配范围");
                            }
                        }
                        //发票从大到小
                        List<Map.Entry<String, Object[]>> entries = new ArrayList<>(invoiceMap.entrySet());
                        // Sorts by the amount at index 2, parsed as a double, largest first; the
                        // LinkedHashMap below keeps this order for the greedy pass.
                        entries.sort(new Comparator<Map.Entry<String, Object[]>>() {
                            @Override
                            public int compare(Map.Entry<String, Object[]> o1, Map.Entry<String, Object[]> o2) {
                                double val1 = Double.parseDouble(o1.getValue()[2].toString());
                                double val2 = Double.parseDouble(o2.getValue()[2].toString());
                                return Double.compare(val2, val1);
                            }
                        });
                        LinkedHashMap<String, Object[]> sortedInvoiceMap = new LinkedHashMap<>();
                        for (Map.Entry<String, Object[]> entry : entries) {
                            sortedInvoiceMap.put(entry.getKey(), entry.getValue());
                        }
                        for (DynamicObject expenseRow : expense) {
                            String cope = expenseRow.getString("yrpg_range");
                            BigDecimal amount = expenseRow.getBigDecimal("expenseamount");
                            BigDecimal taxRate = expenseRow.getBigDecimal("taxrate");
                            boolean ifMatch = false;
                            List<String> invoices = new ArrayList<>();
                            List<String> invoiceLink = new ArrayList<>();
                            List<Long> invoiceIds = new ArrayList<>();
                            for (Map.Entry<String, Object[]> entry : sortedInvoiceMap.entrySet()) {
                                BigDecimal invoiceAmo = (BigDecimal) entry.getValue()[2];
                                // An invoice is taken when its range text contains the row's
                                // range, its tax rate is numerically equal to the row's, and the
                                // remaining amount is at least the invoice amount minus 0.01,
                                // since that weakest of the three amount tests decides the
                                // outcome. The invoice amount is then subtracted from the
                                // remaining amount.
                                if (entry.getValue()[0].toString().contains(cope) && taxRate.compareTo((BigDecimal) entry.getValue()[1]) == 0 && (amount.compareTo(invoiceAmo.add(BigDecimal.valueOf(0.01))) >= 0 || amount.compareTo(invoiceAmo) >= 0||amount.compareTo(invoiceAmo.subtract(BigDecimal.valueOf(0.01)))>=0)) {
                                    invoices.add(entry.getKey());
                                    invoiceLink.add(entry.getValue()[4].toString());
                                    invoiceIds.add((long)entry.getValue()[3]);
                                    amount = amount.subtract(invoiceAmo);
                                }
                                // This check runs after every invoice, whether or not it was
                                // taken, and only a remainder of exactly 0, 0.01 or -0.01 counts.
                                // For example, a row of 150 with invoices 100 and 50.01 takes 100
                                // and leaves 50. It then takes 50.01, since 50 ≥ 50.00, leaving
                                // -0.01, which counts as a match.
                                if (amount.compareTo(BigDecimal.ZERO)==0||amount.compareTo(BigDecimal.valueOf(0.01))==0||amount.compareTo(BigDecimal.valueOf(-0.01))==0){
                                    ifMatch = true;
                                    break;
                                }
                            }
                            // An unmatched row removes nothing, so invoices it tentatively took
                            // stay available to later rows.
                            if (ifMatch){
                                List<Long> expenseIds= new ArrayList<>();
                                expenseIds.add((long) expenseRow.getPkValue());
                                String invoiceno = String.join(",", invoices);
                                String invoicelink = String.join(",", invoiceLink);
                                DynamicObjectCollection entryRows = new DynamicObjectCollection();
                                // Holds the seq of the current row, found by comparing primary
                                // keys across all expense rows.
                                List<Integer> rowIndex = new ArrayList<>();
                                for (Long expenseId : expenseIds) {
                                    for (DynamicObject row : expense) {
                                        if ((long) row.getPkValue() == expenseId) {
                                            rowIndex.add(row.getInt("seq"));
                                        }
                                    }
                                }
                                // Receives this row's id, the ids of the invoices it took, and
                                // their numbers and codes as comma-joined strings.
                                RelateExpenseOrTripItemAndInvoiceUtil.mapExpenseEntryAndInvoiceEntryBy(this.getView(), expense, expenseIds, invoiceIds, invoiceno, invoicelink, rowIndex);
                                // Removing used invoices ties each invoice to at most one matched
                                // expense row.
                                for(String invoiceNum:invoices){
                                    sortedInvoiceMap.remove(invoiceNum);
                                }
                            }
                            invoices.clear();
                        }
                    }
                }
            }


        }
    }

}
