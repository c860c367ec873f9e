/*
 * Sets invoice deduction fields on invoice records (rim_invoice) from flags on the expense lines
 * of the reimbursement bills being processed, before the operation's transaction runs. initialize
 * records the bill form's name, and onPreparePropertys uses that name to load every field of the
 * form. beforeExecuteOperationTransaction walks each bill's expense lines and gathers the invoice
 * numbers tied to each line, both by manual link and by automatic matching. It maps each number
 * list to the line's yrpg_nooffset flag and, except on er_checkingpaybill, to its offset flag. The
 * two maps then drive writebackInvoice and writebackBzInvoice, which load the matching invoices by
 * number, set fields and save them.
 */
package yrpg.fi.em.plugin.operate.trip;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.sdk.plugin.Plugin;

/**
 * Operation plugin whose hooks run in platform order: initialize first, then onPreparePropertys,
 * then beforeExecuteOperationTransaction. The last relies on the fields that onPreparePropertys
 * asked to load.
 */
public class TripReiNondedAuditOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    /**
     * 单据编码
     */
    private String entityNumber;
    private String operateKey;


    /**
     * Sets entityNumber only when the operation's entity type is a BillEntityType; otherwise the
     * field stays null, and onPreparePropertys calls equals on it.
     */
    @Override
    public void initialize(InitOperationArgs e) {
        super.initialize(e);
        // 设置单据的formid
        MainEntityType billEntityType = this.billEntityType;
        BillEntityType mainType = null;
        if (billEntityType instanceof BillEntityType) {
            mainType = (BillEntityType) billEntityType;
        }
        if (mainType != null) {
            this.entityNumber = mainType.getName();
        }
    }

    /**
     * Picks the field set by form name, so the bill entities reaching
     * beforeExecuteOperationTransaction carry the entry and invoice collections it reads; a form
     * not named here adds no extra fields.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        if (this.entityNumber.equals("er_tripreimbursebill")) { // 差旅费用单
            e.getFieldKeys().addAll(CommonUtils.getAllFieldSet("er_tripreimbursebill"));
        } else if (this.entityNumber.equals("er_dailyreimbursebill")) { // 日常费用单
            e.getFieldKeys().addAll(CommonUtils.getAllFieldSet("er_dailyreimbursebill"));
            // The daily bill also needs the offset_invoice field of its invoice entries, which is
            // added beside the bill's full field set.
            e.getFieldKeys().add("invoiceentry.offset_invoice");
        } else if (this.entityNumber.equals("er_checkingpaybill")) { // 交通费用单
            e.getFieldKeys().addAll(CommonUtils.getAllFieldSet("er_checkingpaybill"));
        }else if (this.entityNumber.equals("er_publicreimbursebill")){
                e.getFieldKeys().addAll(CommonUtils.getAllFieldSet("er_publicreimbursebill"));
        }
    }

    /**
     * Runs once for the whole batch, so both maps gather lines from every bill before any invoice
     * is written.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        // Keyed by the distinct invoice-number list of each expense line, with that line's
        // yrpg_nooffset flag as the value. Lists are compared by content, so two lines with the
        // same numbers in the same order share a key and the later line's flag wins.
        HashMap<List, Boolean> invoicemap = new HashMap<List, Boolean>();
        // Same keys as invoicemap but holds each line's offset flag; er_checkingpaybill lines
        // never add to it.
        HashMap<List, Boolean> bzinvoicemap = new HashMap<List, Boolean>();
        for (DynamicObject bill : bills) {
            //获取自动匹配发票数据
            Map<Long, Set<Long>> autoMap = InvoiceUtils.autoMapInvoiceMappingInfo(bill);
            // Reads the form name from each bill's own entity type, not from entityNumber, to
            // choose which entry layout to walk.
            String formName = bill.getDataEntityType().getName();
            if (formName.equals("er_tripreimbursebill")) { // 差旅费用单
                DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
                for (DynamicObject tripentry : tripentrys) {
                    DynamicObjectCollection expenseentryentitys = tripentry.getDynamicObjectCollection("entryentity");
                    for (DynamicObject expenseentry : expenseentryentitys) {

                        List<String> invoicenos = new ArrayList<>();
                        // 手工关联发票号
                        ArrayList<Long> invoiceentryids = new ArrayList<>();
                        // invoiceandexpense holds the manual links; each row pairs an expense line
                        // id (expenseentryid) with an invoice entry id (invoiceentryid). The rows
                        // for this trip line are kept.
                        List<DynamicObject> collect = bill.getDynamicObjectCollection("invoiceandexpense")
                                .stream().filter(w -> w.getLong("expenseentryid") ==
                                        expenseentry.getLong("id"))
                                .collect(Collectors.toList());
                        if (collect.size() > 0) {
                            for (int i = 0; i < collect.size(); i++) {
                                long invoiceentryid = collect.get(i)
                                        .getLong("invoiceentryid");
                                invoiceentryids.add(invoiceentryid);
                            }

                            // Turns the linked invoice entry ids into invoice numbers by matching
                            // them against the bill's own invoiceentry rows; ids with no matching
                            // row add nothing.
                            List<DynamicObject> invoicecoll = bill.getDynamicObjectCollection("invoiceentry")
                                    .stream().filter(w -> invoiceentryids.contains(w.getLong("id"))).collect(Collectors.toList());
                            for (int i = 0; i < invoicecoll.size(); i++) {
                                invoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                            }

                        }
                        // 自动匹配发票号
                        Set<Long> aotuinvoiceentryids = autoMap.get(expenseentry.getLong("id"));
                        // autoMap from InvoiceUtils.autoMapInvoiceMappingInfo is keyed by expense
                        // line id, and a line with no automatic match has no key, so the null
                        // check skips it.
                        if (null != aotuinvoiceentryids) {
                            List<DynamicObject> invoicecoll = bill.getDynamicObjectCollection("invoiceentry")
                                    .stream().filter(w -> aotuinvoiceentryids.contains(w.getLong("id"))).collect(Collectors.toList());
                            for (int i = 0; i < invoicecoll.size(); i++) {
                                invoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                            }
                        }
                        // Manual and automatic sources can name the same invoice, so duplicates
                        // are dropped while first-seen order is kept. Example: manual links give
                        // entries 11 and 12 with numbers A and B, autoMap gives {12} adding B
                        // again, and the result is [A, B].
                        invoicenos = invoicenos.stream().distinct().collect(Collectors.toList());
                        boolean yrpg_nooffset = expenseentry.getBoolean("yrpg_nooffset");
                        boolean offset = expenseentry.getBoolean("offset");
                        // A line with no manual or automatic invoice still adds an empty list as a
                        // key.
                        invoicemap.put(invoicenos, yrpg_nooffset);
                        bzinvoicemap.put(invoicenos, offset);
                    }
                }
            } else if (formName.equals("er_dailyreimbursebill")) {// 日常费用单
                // Daily bills keep their expense lines directly on the bill in expenseentryentity,
                // not nested under trip lines, but gather numbers the same way as the trip branch.
                DynamicObjectCollection expenseentryentitys = bill.getDynamicObjectCollection("expenseentryentity");
                for (DynamicObject expenseentry : expenseentryentitys) {
                    List<String> invoicenos = new ArrayList<>();
                    // 分录上面手工输入发票号
                    String invoiceno_entry = expenseentry.getString("invoiceno_entry");
                    // 手工关联发票号
                    ArrayList<Long> invoiceentryids = new ArrayList<>();
                    // Same manual-link lookup as the trip branch, matched on this expense line's
                    // id.
                    List<DynamicObject> collect = bill.getDynamicObjectCollection("invoiceandexpense")
                            .stream().filter(w -> w.getLong("expenseentryid") ==
                                    expenseentry.getLong("id"))
                            .collect(Collectors.toList());
                    if (collect.size() > 0) {
                        for (int i = 0; i < collect.size(); i++) {
                            long invoiceentryid = collect.get(i)
                                    .getLong("invoiceentryid");
                            invoiceentryids.add(invoiceentryid);
                        }

                        List<DynamicObject> invoicecoll = bill.getDynamicObjectCollection("invoiceentry")
                                .stream().filter(w -> invoiceentryids.contains(w.getLong("id"))).collect(Collectors.toList());
                        for (int i = 0; i < invoicecoll.size(); i++) {
                            invoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                        }

                    }
                    // 自动匹配发票号
                    Set<Long> aotuinvoiceentryids = autoMap.get(expenseentry.getLong("id"));
                    if (null != aotuinvoiceentryids) {
                        List<DynamicObject> invoicecoll = bill.getDynamicObjectCollection("invoiceentry")
                                .stream().filter(w -> aotuinvoiceentryids.contains(w.getLong("id"))).collect(Collectors.toList());
                        for (int i = 0; i < invoicecoll.size(); i++) {
                            invoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                        }
                    }

                    invoicenos = invoicenos.stream().distinct().collect(Collectors.toList());
                    boolean yrpg_nooffset = expenseentry.getBoolean("yrpg_nooffset");
                    boolean offset = expenseentry.getBoolean("offset");
                    invoicemap.put(invoicenos, yrpg_nooffset);
                    bzinvoicemap.put(invoicenos, offset);
                }

            } else if (formName.equals("er_publicreimbursebill")) { // 对公费用单
                // Corporate bills use the same expenseentryentity layout and the same gathering
                // steps as daily bills.
                DynamicObjectCollection expenseentryentitys = bill.getDynamicObjectCollection("expenseentryentity");
                for (DynamicObject expenseentry : expenseentryentitys) {
                    List<String> invoicenos = new ArrayList<>();
                    // 分录上面手工输入发票号
                    String invoiceno_entry = expenseentry.getString("invoiceno_entry");
                    // 手工关联发票号
                    ArrayList<Long> invoiceentryids = new ArrayList<>();
                    List<DynamicObject> collect = bill.getDynamicObjectCollection("invoiceandexpense")
                            .stream().filter(w -> w.getLong("expenseentryid") ==
                                    expenseentry.getLong("id"))
                            .collect(Collectors.toList());
                    if (collect.size() > 0) {
                        for (int i = 0; i < collect.size(); i++) {
                            long invoiceentryid = collect.get(i)
                                    .getLong("invoiceentryid");
                            invoiceentryids.add(invoiceentryid);
                        }

                        List<DynamicObject> invoicecoll = bill.getDynamicObjectCollection("invoiceentry")
                                .stream().filter(w -> invoiceentryids.contains(w.getLong("id"))).collect(Collectors.toList());
                        for (int i = 0; i < invoicecoll.size(); i++) {
                            invoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                        }

                    }
                    // 自动匹配发票号
                    Set<Long> aotuinvoiceentryids = autoMap.get(expenseentry.getLong("id"));
                    if (null != aotuinvoiceentryids) {
                        List<DynamicObject> invoicecoll = bill.getDynamicObjectCollection("invoiceentry")
                                .stream().filter(w -> aotuinvoiceentryids.contains(w.getLong("id"))).collect(Collectors.toList());
                        for (int i = 0; i < invoicecoll.size(); i++) {
                            invoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                        }
                    }

                    invoicenos = invoicenos.stream().distinct().collect(Collectors.toList());
                    boolean yrpg_nooffset = expenseentry.getBoolean("yrpg_nooffset");
                    boolean offset = expenseentry.getBoolean("offset");
                    invoicemap.put(invoicenos, yrpg_nooffset);
                    bzinvoicemap.put(invoicenos, offset);
                }

            } else if (formName.equals("er_checkingpaybill")) {// 交通费用单
                // Transport bills keep their lines in entryentity, and the link rows are still
                // matched on expenseentryid against this line's id.
                DynamicObjectCollection entryentitys = bill.getDynamicObjectCollection("entryentity");
                for (DynamicObject entryentity : entryentitys) {
                    List<String> invoicenos = new ArrayList<>();
                    // 分录上面手工输入发票号
                    String invoiceno = entryentity.getString("invoicenum");
                    // 手工关联发票号
                    ArrayList<Long> invoiceentryids = new ArrayList<>();
                    List<DynamicObject> collect = bill.getDynamicObjectCollection("invoiceandexpense")
                            .stream().filter(w -> w.getLong("expenseentryid") ==
                                    entryentity.getLong("id"))
                            .collect(Collectors.toList());
                    if (collect.size() > 0) {
                        for (int i = 0; i < collect.size(); i++) {
                            long invoiceentryid = collect.get(i)
                                    .getLong("invoiceentryid");
                            invoiceentryids.add(invoiceentryid);
                        }

                        List<DynamicObject> invoicecoll = bill.getDynamicObjectCollection("invoiceentry")
                                .stream().filter(w -> invoiceentryids.contains(w.getLong("id"))).collect(Collectors.toList());
                        for (int i = 0; i < invoicecoll.size(); i++) {
                            invoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                        }

                        // Takes the first number found from manual links; it is read only after at
                        // least one link row matched this line.
                        invoiceno = invoicenos.get(0);
                    }
                    // 自动匹配发票号
                    Set<Long> aotuinvoiceentryids = autoMap.get(entryentity.getLong("id"));
                    if (null != aotuinvoiceentryids) {
                        List<DynamicObject> invoicecoll = bill.getDynamicObjectCollection("invoiceentry")
                                .stream().filter(w -> aotuinvoiceentryids.contains(w.getLong("id"))).collect(Collectors.toList());
                        for (int i = 0; i < invoicecoll.size(); i++) {
                            invoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                        }
                        // invoicenos still starts with any manual numbers here, so this value
                        // differs from the one set above only when there were no manual links.
                        invoiceno = invoicenos.get(0);
                    }
                    invoicenos = invoicenos.stream().distinct().collect(Collectors.toList());
                    boolean yrpg_nooffset = entryentity.getBoolean("yrpg_nooffset");
                    // Transport lines supply only yrpg_nooffset; offset is not read, so their
                    // invoices are left to writebackInvoice alone.
                    invoicemap.put(invoicenos, yrpg_nooffset);
                }

            }
        }
        // writebackInvoice runs for every batch, even when invoicemap is empty, while
        // writebackBzInvoice is skipped when its map is empty.
        writebackInvoice(invoicemap);
        if (bzinvoicemap.size() > 0) {
            writebackBzInvoice(bzinvoicemap);
        }

    }

    // 当“是否差异不抵扣”=是时，更新发票【不参与抵扣运算】=是，专用发票将【转出不抵扣进项税】更新为等于【税额】；
    // 当“是否差异不抵扣”=否时，更新发票【不参与抵扣运算】=否，且将【转出不抵扣进项税】更新为0
    private void writebackInvoice(HashMap<List, Boolean> invoicemap) {

        // Each key is one expense line's number list, so invoices are loaded and saved once per
        // distinct list. An invoice named by two different lists is updated twice, and the later
        // map entry's values are the ones saved.
        for (Map.Entry<List, Boolean> entry : invoicemap.entrySet()) {
            List invoicenumbers = entry.getKey();
            Boolean deduction = entry.getValue();
            String isdeduction = "";
            // The flag is inverted: yrpg_nooffset true gives "0", false gives "1", and the same
            // string is written to yrpg_deduction_flag below.
            if (deduction) {
                isdeduction = "0";
            } else {
                isdeduction = "1";
            }
            // Loads every rim_invoice whose invoice_no is in this list, with only the fields that
            // either write-back method reads or sets.
            QFilter vouchnoFilter = new QFilter("invoice_no", "in", invoicenumbers);
            QFilter[] riminvoicefilters = new QFilter[]{vouchnoFilter};
            DynamicObject[] riminvoices = BusinessDataServiceHelper.load("rim_invoice",
                    "yrpg_deduction_flag,invoice_type,yrpg_transferoutnonded,total_tax_amount,effective_tax_amount,id,invoice_no,"
                            + "deduction_flag",
                    riminvoicefilters);
            for (DynamicObject riminvoice : riminvoices) {
                if ("0".equals(isdeduction)) {
                    // 根据编码查询发票类型数据
                    String invoicetype = riminvoice.getDynamicObject("invoice_type").getString("number");
                    // Looks up the invoice type record by the number of the invoice's own type to
                    // read isspecialinvoice; this query runs once for each invoice on the "0"
                    // path.
                    DynamicObject invoicetypebill = BusinessDataServiceHelper.loadSingle("er_invoicetype", "id,number,isspecialinvoice",
                            new QFilter[]{new QFilter("number", "=", invoicetype)});
                    //专用发票，转出不可抵扣的进项税=税额
                    boolean isspecialinvoice = invoicetypebill.getBoolean("isspecialinvoice");
                    // On the "0" path, only special invoices get yrpg_transferoutnonded set to
                    // total_tax_amount, and other invoices keep their current value. Example: a
                    // special invoice with total tax 13.00 gets 13.00.
                    if (isspecialinvoice) {
                        BigDecimal totaltaxamount = riminvoice.getBigDecimal("total_tax_amount");
                        riminvoice.set("yrpg_transferoutnonded", totaltaxamount);
                    }

                } else {
                    // On the "1" path every matched invoice is reset to zero, whatever its type.
                    riminvoice.set("yrpg_transferoutnonded", new BigDecimal(0));
                }
                // Set after the type-specific step, so every loaded invoice gets the flag whether
                // or not it is a special invoice.
                riminvoice.set("yrpg_deduction_flag", isdeduction);
            }
            // Saves only the invoices loaded for this key; changes stay in memory until this call.
            SaveServiceHelper.update(riminvoices);

        }
    }

    // 按分录【offset】回写发票抵扣标志：
    // 为是时，有效税额等于税额，抵扣标志更新为1（参与抵扣）；
    // 为否时，有效税额更新为0，抵扣标志更新为0（不参与抵扣）
    private void writebackBzInvoice(HashMap<List, Boolean> bzinvoicemap) {

        // Runs after writebackInvoice, and the two methods write separate fields: this one writes
        // effective_tax_amount and deduction_flag, the other writes yrpg_transferoutnonded and
        // yrpg_deduction_flag.
        for (Map.Entry<List, Boolean> entry : bzinvoicemap.entrySet()) {
            List invoicenumbers = entry.getKey();
            Boolean deduction = entry.getValue();

            // Same number filter as writebackInvoice, so both methods reach the same invoices for
            // a given list.
            QFilter vouchnoFilter = new QFilter("invoice_no", "in", invoicenumbers);
            QFilter[] riminvoicefilters = new QFilter[]{vouchnoFilter};
            DynamicObject[] riminvoices = BusinessDataServiceHelper.load("rim_invoice",
                    "yrpg_deduction_flag,invoice_type,yrpg_transferoutnonded,total_tax_amount,effective_tax_amount,id,invoice_no,"
                            + "deduction_flag",
                    riminvoicefilters);
            for (DynamicObject riminvoice : riminvoices) {
                // Unlike writebackInvoice, the offset flag is used as-is with no inversion, and
                // invoice type is not checked. Example: offset true on an invoice with total tax
                // 6.00 sets effective tax 6.00 and flag "1".
                if (deduction) {
                    //参与抵扣
                    BigDecimal totaltaxamount = riminvoice.getBigDecimal("total_tax_amount");
                    riminvoice.set("effective_tax_amount", totaltaxamount);
                    riminvoice.set("deduction_flag", "1");
                } else {
                    //不参与抵扣
                    riminvoice.set("effective_tax_amount", new BigDecimal(0));
                    riminvoice.set("deduction_flag", "0");
                }
            }
            // Saves this key's invoices before the next list is loaded.
            SaveServiceHelper.update(riminvoices);

        }
    }

}
