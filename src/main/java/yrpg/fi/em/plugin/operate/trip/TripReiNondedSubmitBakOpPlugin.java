/*
 * Decides, after the operation's transaction, whether each expense line and invoice line of
 * travel, daily, public reimbursement and settlement bills may deduct input tax, and pushes the
 * result onto matching rim_invoice records. afterExecuteOperationTransaction calls oriwriite to
 * restore or snapshot original flags, gathers each line's invoice numbers from invoiceandexpense
 * links or the InvoiceUtils auto-mapping, and applies the first matching yrpg_deductionrecognitio
 * rule. It saves the bills and writes invoices back through writebackInvoice and
 * nowritebackInvoice. muchtooneWriteback then re-enables deduction for invoices shared with
 * deductible lines, saves again and calls canwritebackInvoice.
 */
package yrpg.fi.em.plugin.operate.trip;

import java.math.BigDecimal;
import java.util.ArrayList;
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
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.sdk.plugin.Plugin;

/**
 * 根据扣除识别名单设置报销单费用明细及发票的抵扣情况，并回写发票的抵扣标志和金额。
 */
public class TripReiNondedSubmitBakOpPlugin extends AbstractOperationServicePlugIn implements Plugin {


    /**
     * Entity name of the bill type this operation runs on, filled in initialize. It stays null
     * when the main entity type is not a BillEntityType, and onPreparePropertys calls equals on
     * it, so it must be set before that hook runs.
     */
    private String entityNumber;

    private String operateKey;

    /**
     * Runs when the operation is set up, before onPreparePropertys; it reads the
     * framework-supplied billEntityType and keeps its name for the field-loading choice.
     */
    @Override
    public void initialize(InitOperationArgs e) {
        super.initialize(e);
        MainEntityType billEntityType = this.billEntityType;
        BillEntityType mainType = null;
        // The instanceof test guards the cast and leaves mainType null for non-bill entities, in
        // which case entityNumber is not assigned.
        if (billEntityType instanceof BillEntityType) {
            mainType = (BillEntityType) billEntityType;
        }
        if (mainType != null) {
            entityNumber = mainType.getName();
        }
    }


    /**
     * Adds the bill's field keys to the set the framework loads, because the later hooks read and
     * write many header, expense-entry and invoice-entry fields that would otherwise be missing
     * from the data entities. Four entity names are recognised; any other name adds nothing. The
     * keys come from CommonUtils.getAllFieldSet for the same entity name.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        if (entityNumber.equals("er_tripreimbursebill")) {
            e.getFieldKeys().addAll(CommonUtils.getAllFieldSet("er_tripreimbursebill"));
        } else if (entityNumber.equals("er_dailyreimbursebill")) {
            e.getFieldKeys().addAll(CommonUtils.getAllFieldSet("er_dailyreimbursebill"));
            // Daily reimbursements also request invoiceentry.offset_invoice by its full entry
            // path, on top of the keys returned for that entity, since both the rule pass and
            // muchtooneWriteback set it.
            e.getFieldKeys().add("invoiceentry.offset_invoice");
        } else if (entityNumber.equals("er_checkingpaybill")) {
            e.getFieldKeys().addAll(CommonUtils.getAllFieldSet("er_checkingpaybill"));
        } else if (entityNumber.equals("er_publicreimbursebill")) {
            e.getFieldKeys().addAll(CommonUtils.getAllFieldSet("er_publicreimbursebill"));
        }
    }


    /**
     * Rejects a settlement bill (er_checkingpaybill) before the transaction when any of its
     * invoice entries has ismapexpense equal to "0", with a message that the invoice detail is not
     * linked to a settlement detail line. Bills of other types are skipped by the continue, and
     * the first offending entry ends the scan by throwing KDBizException, which stops the
     * operation.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        for (DynamicObject bill : e.getDataEntities()) {
            if (!"er_checkingpaybill".equals(bill.getDataEntityType().getName())) {
                continue;
            }
            for (DynamicObject invoiceentry : bill.getDynamicObjectCollection("invoiceentry")) {
                // Putting the literal first keeps a null ismapexpense from throwing; a null value
                // passes the check.
                if ("0".equals(invoiceentry.getString("ismapexpense"))) {
                    throw new KDBizException("发票明细未关联结算明细行,不允许提交！");
                }
            }
        }
    }

    /**
     * Main pass, run after the operation's transaction. For each bill it restores original values,
     * then for every expense line finds its invoice numbers, builds filters on company, cost
     * center, expense item, bill type, invoice type, special-invoice flag and tax class, and
     * applies the first matching deduction rule to the line and its invoices. After the loop the
     * bills are saved, the invoice lists are written back to rim_invoice, and muchtooneWriteback
     * runs a second pass over the same bill objects.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        // Numbers of invoices ruled non-deductible, plus, for settlement bills, every invoice of a
        // row that matched a rule; sent to writebackInvoice. The list spans all bills of the batch
        // and may hold the same number more than once.
        ArrayList<String> invoicenumbers = new ArrayList<>();
        // Every other invoice number of each bill, filled after that bill's lines are processed
        // and sent to nowritebackInvoice. A number already in invoicenumbers from this or an
        // earlier bill is left out.
        ArrayList<String> noinvoicenumbers = new ArrayList<>();
        for (DynamicObject bill : bills) {
            //获取单据标识
            String formName = bill.getDataEntityType().getName();
            //builid查询条件
            QFilter billTypefilter = null;
            // Filters are reset per bill. The invoice-dependent ones (special flag, invoice type,
            // tax class) are also cleared after each rule lookup, while company, cost center,
            // expense item and bill type are rebuilt at the level their source data lives at.
            QFilter isspecialinvoicefilter = null;
            QFilter invoicetypefilter = null;
            QFilter invoicealltaxcodefilter = null;
            QFilter companyfilter = null;
            QFilter costcenterfilter = null;
            QFilter expensefilter = null;
            // 先回写原始值到不抵扣标志和金额
            oriwriite(formName, bill);
            // oriwriite has just put each line back to its stored original offset flag and amount,
            // so the rules below start from those values on every run. Travel reimbursements take
            // bill type (yrpg_type), cost center and expense item from the header, so those
            // filters are built once per bill.
            if (formName.equals("er_tripreimbursebill")) {
                DynamicObject billtype = bill.getDynamicObject("yrpg_type");
                // yrpg_type must be filled; the rule's yrpg_billtype is compared with the type's
                // number and has no null alternative, so a rule must name this bill type to match.
                billTypefilter = new QFilter("yrpg_billtype", "=", billtype.getString("number"));
                // Expense entry id to the set of invoice entry ids InvoiceUtils pairs with it;
                // used only for a line that gets no invoice number from explicit invoiceandexpense
                // links.
                Map<Long, Set<Long>> autoMap = InvoiceUtils.autoMapInvoiceMappingInfo(bill);
                String company = bill.getDynamicObject("company").getString("number");
                String costcompany = bill.getDynamicObject("costcompany").getString("number");
                // 公司与费用承担公司一致为1，否则为0
                if (company.equals(costcompany)) {
                    // Example: company and cost company both numbered C01 give yrpg_company = "1";
                    // C01 against C02 give "0".
                    companyfilter = new QFilter("yrpg_company", "=", "1");
                } else {
                    companyfilter = new QFilter("yrpg_company", "=", "0");
                }
                // The or-clause also admits rules whose yrpg_company is a single space, so such
                // rules match whichever way the two companies compare.
                companyfilter = companyfilter.or(new QFilter("yrpg_company", "=", " "));
                DynamicObject costcenter = bill.getDynamicObject("std_costcenter");
                // Cost center, expense, invoice type and tax class filters share one shape: the
                // rule's multi-select list contains this id, or the list value compares equal to
                // null. Example: a rule listing cost centers 5 and 7 matches a bill whose cost
                // center id is 7 through the first branch; the second branch lets rules with a
                // null list value match as well.
                costcenterfilter = new QFilter("yrpg_costcenters.fbasedataid.id", "=", costcenter.get("id"));
                costcenterfilter = costcenterfilter.or(new QFilter("yrpg_costcenters.fbasedataid.id", "=", null));
                // The travel expense item comes from the header field yrpg_tripexpenseitem, so
                // every expense line of the bill is checked against the same item.
                DynamicObject expenseitem = bill.getDynamicObject("yrpg_tripexpenseitem");
                expensefilter = new QFilter("yrpg_expenses.fbasedataid.id", "=", expenseitem.get("id"));
                expensefilter = expensefilter.or(new QFilter("yrpg_expenses.fbasedataid.id", "=", null));
                DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
                // Expense lines sit two levels deep, in entryentity under each tripentry; each
                // line gets its own invoice lookup and its own rule lookup.
                for (DynamicObject tripentry : tripentrys) {
                    DynamicObjectCollection expenseentryentitys = tripentry.getDynamicObjectCollection("entryentity");
                    for (DynamicObject expenseentry : expenseentryentitys) {
                        // 尽量获取所有的发票号码（按层级抓）
                        ArrayList<String> invoicenos = new ArrayList<String>();
                        String invoiceno = expenseentry.getString("invoiceno_entry");
                        // 关联发票
                        List<DynamicObject> collect = new ArrayList<>();
                        ArrayList<Long> invoiceentryids = new ArrayList<>();
                        collect = bill.getDynamicObjectCollection("invoiceandexpense").stream().filter(w -> w.getLong("expenseentryid") == expenseentry.getLong("id")).collect(Collectors.toList());
                        if (collect.size() > 0) {
                            for (int i = 0; i < collect.size(); i++) {
                                long invoiceentryid = collect.get(i).getLong("invoiceentryid");
                                invoiceentryids.add(invoiceentryid);
                            }
                            List<DynamicObject> invoicecoll = bill.getDynamicObjectCollection("invoiceentry")
                                    .stream().filter(w -> invoiceentryids.contains(w.getLong("id"))).collect(Collectors.toList());
                            for (int i = 0; i < invoicecoll.size(); i++) {
                                invoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                            }
                            // The first collected number becomes invoiceno; get(0) needs at least
                            // one linked id to exist among the invoice entries.
                            invoiceno = invoicenos.get(0);
                        }
                        // 自动匹配发票
                        if (invoicenos.size() == 0) {
                            // Auto-mapping is consulted only when links produced no number; a line
                            // absent from autoMap gets null and keeps an empty invoicenos.
                            Set<Long> aotuinvoiceentryids = autoMap.get(expenseentry.getLong("id"));
                            if (null != aotuinvoiceentryids) {
                                List<DynamicObject> invoicecoll = bill.getDynamicObjectCollection("invoiceentry")
                                        .stream().filter(w -> aotuinvoiceentryids.contains(w.getLong("id"))).collect(Collectors.toList());
                                for (int i = 0; i < invoicecoll.size(); i++) {
                                    invoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                                }
                                invoiceno = invoicenos.get(0);
                            }
                        }
                        // Finds the first invoice entry whose number is among this line's invoices
                        // and derives the invoice filters from it; the break means a line with
                        // several invoices is judged by the first one in invoice-entry order. When
                        // invoicenos is empty no entry passes, and the invoice filters stay null
                        // from the previous reset.
                        DynamicObjectCollection invoiceentrys = bill.getDynamicObjectCollection("invoiceentry");
                        for (DynamicObject invoiceentry : invoiceentrys) {
                            String islinkagedetail = invoiceentry.getString("ismapexpense");
                            if (islinkagedetail.equals("0")) {
                            }
                            String invoiceentryno = invoiceentry.getString("invoiceno");
                            // 筛选不相关的发票
                            if (!invoicenos.contains(invoiceentryno)) {
                                continue;
                            }
                            String invoicetype = invoiceentry.getString("invoicetype");
                            // Looks up the invoice type master record by the number stored on the
                            // invoice entry; the result is used without a null check, so the
                            // number must exist in er_invoicetype.
                            DynamicObject invoicetypebill = BusinessDataServiceHelper.loadSingle("er_invoicetype", "id,number,isspecialinvoice", new QFilter[]{new QFilter("number", "=", invoicetype)});
                            invoicetypefilter = new QFilter("yrpg_invoicetypes.fbasedataid.id", "=", invoicetypebill.get("id"));
                            invoicetypefilter = invoicetypefilter.or(new QFilter("yrpg_invoicetypes.fbasedataid.id", "=", null));
                            boolean isspecialinvoice = invoicetypebill.getBoolean("isspecialinvoice");
                            // The special-invoice filter has no null alternative, so a rule's
                            // yrpg_isspecial must equal this invoice's isspecialinvoice value
                            // exactly.
                            isspecialinvoicefilter = new QFilter("yrpg_isspecial", "=", isspecialinvoice);
                            String invoicealltaxcode = invoiceentry.getString("invoicealltaxcode");
                            // invoicealltaxcode can hold several tax class names separated by a
                            // full-width comma; only the first is looked up. Example: "A，B"
                            // becomes "A"; a value without that comma is used whole.
                            int taxcodeindex = invoicealltaxcode.indexOf("，");
                            if (taxcodeindex != -1) {
                                String[] taxcodesplit = invoicealltaxcode.split("，");
                                invoicealltaxcode = taxcodesplit[0];
                            }
                            // Tax class is resolved by name, not by number; when no
                            // er_taxclasscode has that name, the else branch leaves the tax-class
                            // filter null.
                            DynamicObject invoicealltaxcodeinfo = BusinessDataServiceHelper.loadSingle("er_taxclasscode", "id,name", new QFilter[]{new QFilter("name", "=", invoicealltaxcode)});
                            if (null != invoicealltaxcodeinfo) {
                                invoicealltaxcodefilter = new QFilter("yrpg_invoicealltax.fbasedataid.id", "=", invoicealltaxcodeinfo.get("id"));
                                invoicealltaxcodefilter = invoicealltaxcodefilter.or(new QFilter("yrpg_invoicealltax.fbasedataid.id", "=", null));
                            } else {
                                invoicealltaxcodefilter = null;
                            }
                            // 一张发票仅多关联一次就可以了
                            break;
                        }

                        // 根据条件获取名单
                        DynamicObject[] deductionrecognitios = BusinessDataServiceHelper.load("yrpg_deductionrecognitio", "yrpg_nooffset,yrpg_isded,yrpg_invoicetypes,yrpg_invoicealltax,yrpg_isspecial,yrpg_costcenters,yrpg_company,yrpg_expenses", new QFilter[]{costcenterfilter, companyfilter, billTypefilter, isspecialinvoicefilter, invoicetypefilter, invoicealltaxcodefilter, expensefilter});
                        // The rule lookup just above passes all seven filters, including any still
                        // null. These three are cleared so the next line cannot inherit this
                        // invoice's type, special flag and tax class when its own invoice search
                        // finds nothing.
                        isspecialinvoicefilter = invoicetypefilter = invoicealltaxcodefilter = null;
                        // Only the first returned rule is applied; when several match, which one
                        // wins depends on the order load returns them in. No match leaves the line
                        // with the values oriwriite restored.
                        if (deductionrecognitios.length > 0) {
                            boolean isded = deductionrecognitios[0].getBoolean("yrpg_isded");
                            boolean nooffset = deductionrecognitios[0].getBoolean("yrpg_nooffset");
                            List<String> filterinvoicenos = new ArrayList<>();
                            // offset follows yrpg_isded; a non-deductible rule also zeroes
                            // deductibletax, while a deductible one keeps whatever amount the line
                            // already had.
                            expenseentry.set("offset", isded);
                            if (!isded) {
                                expenseentry.set("deductibletax", new BigDecimal(0));
                            }
                            // yrpg_nooffset is what muchtooneWriteback later reads to pick lines
                            // whose invoices may be re-enabled when shared with a deductible line.
                            expenseentry.set("yrpg_nooffset", nooffset);
                            // Every invoice entry whose number belongs to this line, not only the
                            // one that produced the filters, takes the rule's deduction flag.
                            for (DynamicObject invoiceentry : invoiceentrys) {
                                String invoiceentryno = invoiceentry.getString("invoiceno");
                                if (invoicenos.contains(invoiceentryno)) {
                                    invoiceentry.set("offset_invoice", isded);
                                    // Non-deductible invoices get a zero offset amount and are
                                    // queued for writebackInvoice; deductible ones are not queued
                                    // here.
                                    if (!isded) {
                                        invoiceentry.set("offsetamount", new BigDecimal(0));
                                        invoicenumbers.add(invoiceentryno);
                                    }
                                }
                            }
                        }
                    }
                }
                //投入计入和不计入的清单
                DynamicObjectCollection invoiceentrys = bill.getDynamicObjectCollection("invoiceentry");
                // Runs after all lines of the bill so that only invoices never ruled
                // non-deductible are queued for nowritebackInvoice. Because invoicenumbers spans
                // the batch, a number ruled non-deductible on an earlier bill is also left out
                // here.
                for (DynamicObject invoiceentry : invoiceentrys) {
                    String invoiceentryno = invoiceentry.getString("invoiceno");
                    if (!invoicenumbers.contains(invoiceentryno)) {
                        noinvoicenumbers.add(invoiceentryno);
                    }
                }
            } else if (formName.equals("er_dailyreimbursebill")) {
                // Daily reimbursements match only rules whose yrpg_billtype is a single space;
                // cost center and expense item come from each expense line, so those filters are
                // rebuilt inside the line loop.
                billTypefilter = new QFilter("yrpg_billtype", "=", " ");
                Map<Long, Set<Long>> autoMap = InvoiceUtils.autoMapInvoiceMappingInfo(bill);
                String company = bill.getDynamicObject("company").getString("number");
                String costcompany = bill.getDynamicObject("costcompany").getString("number");
                // 公司与费用承担公司一致为1，否则为0
                if (company.equals(costcompany)) {
                    companyfilter = new QFilter("yrpg_company", "=", "1");
                } else {
                    companyfilter = new QFilter("yrpg_company", "=", "0");
                }
                companyfilter = companyfilter.or(new QFilter("yrpg_company", "=", " "));
                DynamicObjectCollection expenseentryentitys = bill.getDynamicObjectCollection("expenseentryentity");
                for (DynamicObject expenseentry : expenseentryentitys) {
                    DynamicObject entrycostcenter = expenseentry.getDynamicObject("std_entrycostcenter");
                    // std_entrycostcenter and expenseitem must be set on every line; their ids
                    // feed the same contains-or-null filters used for travel bills.
                    costcenterfilter = new QFilter("yrpg_costcenters.fbasedataid.id", "=", entrycostcenter.get("id"));
                    costcenterfilter = costcenterfilter.or(new QFilter("yrpg_costcenters.fbasedataid.id", "=", null));
                    DynamicObject entryexpenseitem = expenseentry.getDynamicObject("expenseitem");
                    expensefilter = new QFilter("yrpg_expenses.fbasedataid.id", "=", entryexpenseitem.get("id"));
                    expensefilter = expensefilter.or(new QFilter("yrpg_expenses.fbasedataid.id", "=", null));
                    // 尽量获取所有的发票号码（按层级抓）
                    ArrayList<String> invoicenos = new ArrayList<String>();
                    String invoiceno = expenseentry.getString("invoiceno_entry");
                    // 关联发票
                    List<DynamicObject> collect = new ArrayList<>();
                    ArrayList<Long> invoiceentryids = new ArrayList<>();
                    // Same link lookup as in the travel branch, keyed on this expense line's id in
                    // invoiceandexpense.
                    collect = bill.getDynamicObjectCollection("invoiceandexpense").stream().filter(w -> w.getLong("expenseentryid") == expenseentry.getLong("id")).collect(Collectors.toList());
                    if (collect.size() > 0) {
                        for (int i = 0; i < collect.size(); i++) {
                            long invoiceentryid = collect.get(i).getLong("invoiceentryid");
                            invoiceentryids.add(invoiceentryid);
                        }
                        List<DynamicObject> invoicecoll = bill.getDynamicObjectCollection("invoiceentry")
                                .stream().filter(w -> invoiceentryids.contains(w.getLong("id"))).collect(Collectors.toList());
                        for (int i = 0; i < invoicecoll.size(); i++) {
                            invoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                        }
                        invoiceno = invoicenos.get(0);
                    }
                    // 自动匹配发票
                    if (invoicenos.size() == 0) {
                        Set<Long> aotuinvoiceentryids = autoMap.get(expenseentry.getLong("id"));
                        if (null != aotuinvoiceentryids) {
                            List<DynamicObject> invoicecoll = bill.getDynamicObjectCollection("invoiceentry")
                                    .stream().filter(w -> aotuinvoiceentryids.contains(w.getLong("id"))).collect(Collectors.toList());
                            for (int i = 0; i < invoicecoll.size(); i++) {
                                invoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                            }
                            invoiceno = invoicenos.get(0);
                        }
                    }
                    DynamicObjectCollection invoiceentrys = bill.getDynamicObjectCollection("invoiceentry");
                    for (DynamicObject invoiceentry : invoiceentrys) {
                        String islinkagedetail = invoiceentry.getString("ismapexpense");
                        if (islinkagedetail.equals("0")) {
                        }
                        // Unlike the travel branch, invoice entries are matched on the single
                        // invoiceno: the first linked or auto-mapped number, or invoiceno_entry
                        // when neither produced one. In that last case the invoice filters come
                        // from the matching entry, but the flag-setting loop below tests
                        // invoicenos, so no invoice entry is updated.
                        String invoiceentryno = invoiceentry.getString("invoiceno");
                        // 筛选不相关的发票
                        if (!invoiceno.equals(invoiceentryno)) {
                            continue;
                        }
                        String invoicetype = invoiceentry.getString("invoicetype");
                        DynamicObject invoicetypebill = BusinessDataServiceHelper.loadSingle("er_invoicetype", "id,number,isspecialinvoice", new QFilter[]{new QFilter("number", "=", invoicetype)});
                        invoicetypefilter = new QFilter("yrpg_invoicetypes.fbasedataid.id", "=", invoicetypebill.get("id"));
                        invoicetypefilter = invoicetypefilter.or(new QFilter("yrpg_invoicetypes.fbasedataid.id", "=", null));
                        boolean isspecialinvoice = invoicetypebill.getBoolean("isspecialinvoice");
                        isspecialinvoicefilter = new QFilter("yrpg_isspecial", "=", isspecialinvoice);
                        String invoicealltaxcode = invoiceentry.getString("invoicealltaxcode");
                        int taxcodeindex = invoicealltaxcode.indexOf("，");
                        if (taxcodeindex != -1) {
                            String[] taxcodesplit = invoicealltaxcode.split("，");
                            invoicealltaxcode = taxcodesplit[0];
                        }
                        DynamicObject invoicealltaxcodeinfo = BusinessDataServiceHelper.loadSingle("er_taxclasscode", "id,name", new QFilter[]{new QFilter("name", "=", invoicealltaxcode)});
                        if (null != invoicealltaxcodeinfo) {
                            invoicealltaxcodefilter = new QFilter("yrpg_invoicealltax.fbasedataid.id", "=", invoicealltaxcodeinfo.get("id"));
                            invoicealltaxcodefilter = invoicealltaxcodefilter.or(new QFilter("yrpg_invoicealltax.fbasedataid.id", "=", null));
                        } else {
                            invoicealltaxcodefilter = null;
                        }
                        // 一张发票仅多关联一次就可以了
                        break;
                    }
                    // 根据条件获取名单
                    DynamicObject[] deductionrecognitios = BusinessDataServiceHelper.load("yrpg_deductionrecognitio", "yrpg_nooffset,yrpg_isded,yrpg_invoicetypes,yrpg_invoicealltax,yrpg_isspecial,yrpg_costcenters,yrpg_company,yrpg_expenses", new QFilter[]{companyfilter, invoicealltaxcodefilter, costcenterfilter, expensefilter, invoicetypefilter, billTypefilter, isspecialinvoicefilter});
                    // Cleared for the same reason as in the travel branch: the next expense line
                    // must not reuse this invoice's filters.
                    isspecialinvoicefilter = invoicetypefilter = invoicealltaxcodefilter = null;
                    // Applies the first matching rule as the travel branch does: offset, zero
                    // deductibletax when non-deductible, yrpg_nooffset, then the line's invoices.
                    if (deductionrecognitios.length > 0) {
                        boolean isded = deductionrecognitios[0].getBoolean("yrpg_isded");
                        boolean nooffset = deductionrecognitios[0].getBoolean("yrpg_nooffset");
                        List<String> filterinvoicenos = new ArrayList<>();
                        expenseentry.set("offset", isded);
                        if (!isded) {
                            expenseentry.set("deductibletax", new BigDecimal(0));
                        }
                        expenseentry.set("yrpg_nooffset", nooffset);
                        for (DynamicObject invoiceentry : invoiceentrys) {
                            String invoiceentryno = invoiceentry.getString("invoiceno");
                            if (invoicenos.contains(invoiceentryno)) {
                                invoiceentry.set("offset_invoice", isded);
                                if (!isded) {
                                    invoiceentry.set("offsetamount", new BigDecimal(0));
                                    invoicenumbers.add(invoiceentryno);
                                }
                            }
                        }
                    }
                }
                //投入计入和不计入的清单
                DynamicObjectCollection invoiceentrys = bill.getDynamicObjectCollection("invoiceentry");
                // Every invoice number of this bill not yet in invoicenumbers goes to
                // nowritebackInvoice, as for travel bills.
                for (DynamicObject invoiceentry : invoiceentrys) {
                    String invoiceentryno = invoiceentry.getString("invoiceno");
                    if (!invoicenumbers.contains(invoiceentryno)) {
                        noinvoicenumbers.add(invoiceentryno);
                    }
                }
            } else if (formName.equals("er_publicreimbursebill")) {
                // Public reimbursements follow the daily steps: single-space bill type, header
                // company pair, per-line cost center and expense item.
                billTypefilter = new QFilter("yrpg_billtype", "=", " ");
                Map<Long, Set<Long>> autoMap = InvoiceUtils.autoMapInvoiceMappingInfo(bill);
                String company = bill.getDynamicObject("company").getString("number");
                String costcompany = bill.getDynamicObject("costcompany").getString("number");
                // 公司与费用承担公司一致为1，否则为0
                if (company.equals(costcompany)) {
                    companyfilter = new QFilter("yrpg_company", "=", "1");
                } else {
                    companyfilter = new QFilter("yrpg_company", "=", "0");
                }
                companyfilter = companyfilter.or(new QFilter("yrpg_company", "=", " "));
                DynamicObjectCollection expenseentryentitys = bill.getDynamicObjectCollection("expenseentryentity");
                for (DynamicObject expenseentry : expenseentryentitys) {
                    DynamicObject entrycostcenter = expenseentry.getDynamicObject("std_entrycostcenter");
                    costcenterfilter = new QFilter("yrpg_costcenters.fbasedataid.id", "=", entrycostcenter.get("id"));
                    costcenterfilter = costcenterfilter.or(new QFilter("yrpg_costcenters.fbasedataid.id", "=", null));
                    DynamicObject entryexpenseitem = expenseentry.getDynamicObject("expenseitem");
                    expensefilter = new QFilter("yrpg_expenses.fbasedataid.id", "=", entryexpenseitem.get("id"));
                    expensefilter = expensefilter.or(new QFilter("yrpg_expenses.fbasedataid.id", "=", null));
                    // 尽量获取所有的发票号码（按层级抓）
                    ArrayList<String> invoicenos = new ArrayList<String>();
                    String invoiceno = expenseentry.getString("invoiceno_entry");
                    // 关联发票
                    List<DynamicObject> collect = new ArrayList<>();
                    ArrayList<Long> invoiceentryids = new ArrayList<>();
                    collect = bill.getDynamicObjectCollection("invoiceandexpense").stream().filter(w -> w.getLong("expenseentryid") == expenseentry.getLong("id")).collect(Collectors.toList());
                    if (collect.size() > 0) {
                        for (int i = 0; i < collect.size(); i++) {
                            long invoiceentryid = collect.get(i).getLong("invoiceentryid");
                            invoiceentryids.add(invoiceentryid);
                        }
                        List<DynamicObject> invoicecoll = bill.getDynamicObjectCollection("invoiceentry")
                                .stream().filter(w -> invoiceentryids.contains(w.getLong("id"))).collect(Collectors.toList());
                        for (int i = 0; i < invoicecoll.size(); i++) {
                            invoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                        }
                        invoiceno = invoicenos.get(0);
                    }
                    // 自动匹配发票
                    if (invoicenos.size() == 0) {
                        Set<Long> aotuinvoiceentryids = autoMap.get(expenseentry.getLong("id"));
                        if (null != aotuinvoiceentryids) {
                            List<DynamicObject> invoicecoll = bill.getDynamicObjectCollection("invoiceentry")
                                    .stream().filter(w -> aotuinvoiceentryids.contains(w.getLong("id"))).collect(Collectors.toList());
                            for (int i = 0; i < invoicecoll.size(); i++) {
                                invoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                            }
                            invoiceno = invoicenos.get(0);
                        }
                    }
                    DynamicObjectCollection invoiceentrys = bill.getDynamicObjectCollection("invoiceentry");
                    for (DynamicObject invoiceentry : invoiceentrys) {
                        String islinkagedetail = invoiceentry.getString("ismapexpense");
                        if (islinkagedetail.equals("0")) {
                        }
                        // Matched on invoiceno, as in the daily branch.
                        String invoiceentryno = invoiceentry.getString("invoiceno");
                        // 筛选不相关的发票
                        if (!invoiceno.equals(invoiceentryno)) {
                            continue;
                        }
                        String invoicetype = invoiceentry.getString("invoicetype");
                        DynamicObject invoicetypebill = BusinessDataServiceHelper.loadSingle("er_invoicetype", "id,number,isspecialinvoice", new QFilter[]{new QFilter("number", "=", invoicetype)});
                        invoicetypefilter = new QFilter("yrpg_invoicetypes.fbasedataid.id", "=", invoicetypebill.get("id"));
                        invoicetypefilter = invoicetypefilter.or(new QFilter("yrpg_invoicetypes.fbasedataid.id", "=", null));
                        boolean isspecialinvoice = invoicetypebill.getBoolean("isspecialinvoice");
                        isspecialinvoicefilter = new QFilter("yrpg_isspecial", "=", isspecialinvoice);
                        String invoicealltaxcode = invoiceentry.getString("invoicealltaxcode");
                        int taxcodeindex = invoicealltaxcode.indexOf("，");
                        if (taxcodeindex != -1) {
                            String[] taxcodesplit = invoicealltaxcode.split("，");
                            invoicealltaxcode = taxcodesplit[0];
                        }
                        DynamicObject invoicealltaxcodeinfo = BusinessDataServiceHelper.loadSingle("er_taxclasscode", "id,name", new QFilter[]{new QFilter("name", "=", invoicealltaxcode)});
                        if (null != invoicealltaxcodeinfo) {
                            invoicealltaxcodefilter = new QFilter("yrpg_invoicealltax.fbasedataid.id", "=", invoicealltaxcodeinfo.get("id"));
                            invoicealltaxcodefilter = invoicealltaxcodefilter.or(new QFilter("yrpg_invoicealltax.fbasedataid.id", "=", null));
                        } else {
                            invoicealltaxcodefilter = null;
                        }
                        // 一张发票仅多关联一次就可以了
                        break;
                    }
                    // 根据条件获取名单
                    DynamicObject[] deductionrecognitios = BusinessDataServiceHelper.load("yrpg_deductionrecognitio", "yrpg_nooffset,yrpg_isded,yrpg_invoicetypes,yrpg_invoicealltax,yrpg_isspecial,yrpg_costcenters,yrpg_company,yrpg_expenses", new QFilter[]{costcenterfilter, expensefilter, companyfilter, billTypefilter, isspecialinvoicefilter, invoicetypefilter, invoicealltaxcodefilter});
                    // Clears the invoice-dependent filters before the next line.
                    isspecialinvoicefilter = invoicetypefilter = invoicealltaxcodefilter = null;
                    if (deductionrecognitios.length > 0) {
                        boolean isded = deductionrecognitios[0].getBoolean("yrpg_isded");
                        boolean nooffset = deductionrecognitios[0].getBoolean("yrpg_nooffset");
                        List<String> filterinvoicenos = new ArrayList<>();
                        expenseentry.set("offset", isded);
                        if (!isded) {
                            expenseentry.set("deductibletax", new BigDecimal(0));
                        }
                        expenseentry.set("yrpg_nooffset", nooffset);
                        // Flags the line's invoices as in the other branches; non-deductible ones
                        // get offsetamount zero and are queued for writebackInvoice.
                        for (DynamicObject invoiceentry : invoiceentrys) {
                            String invoiceentryno = invoiceentry.getString("invoiceno");
                            if (invoicenos.contains(invoiceentryno) || filterinvoicenos.contains(invoiceentryno)) {
                                invoiceentry.set("offset_invoice", isded);
                                if (!isded) {
                                    invoiceentry.set("offsetamount", new BigDecimal(0));
                                    invoicenumbers.add(invoiceentryno);
                                }
                            }
                        }
                    }
                }
                DynamicObjectCollection invoiceentrys = bill.getDynamicObjectCollection("invoiceentry");
                // Queues the rest of this bill's invoice numbers for nowritebackInvoice.
                for (DynamicObject invoiceentry : invoiceentrys) {
                    String invoiceentryno = invoiceentry.getString("invoiceno");
                    if (!invoicenumbers.contains(invoiceentryno)) {
                        noinvoicenumbers.add(invoiceentryno);
                    }
                }
            } else if (formName.equals("er_checkingpaybill")) {
                // Settlement bills compare the applicant's company (appliercompany) with the
                // settlement company (company), and read bill type, cost center and expense item
                // from each entryentity row, so most filters are rebuilt per row.
                Map<Long, Set<Long>> autoMap = InvoiceUtils.autoMapInvoiceMappingInfo(bill);
                String company = bill.getDynamicObject("appliercompany").getString("number");
                String costcompany = bill.getDynamicObject("company").getString("number");
                // 申请人公司与结算公司一致为1，否则为0
                if (company.equals(costcompany)) {
                    companyfilter = new QFilter("yrpg_company", "=", "1");
                } else {
                    companyfilter = new QFilter("yrpg_company", "=", "0");
                }
                companyfilter = companyfilter.or(new QFilter("yrpg_company", "=", " "));
                DynamicObjectCollection entryentitys = bill.getDynamicObjectCollection("entryentity");
                for (DynamicObject entryentity : entryentitys) {
                    String reqbilltype = entryentity.getString("yrpg_reqbilltype");
                    // The bill type filter takes the row's yrpg_reqbilltype text with no null
                    // alternative, so only rules naming that type match.
                    billTypefilter = new QFilter("yrpg_billtype", "=", reqbilltype);
                    DynamicObject entrycostcenter = entryentity.getDynamicObject("yrpg_costcenter");
                    costcenterfilter = new QFilter("yrpg_costcenters.fbasedataid.id", "=", entrycostcenter.get("id"));
                    costcenterfilter = costcenterfilter.or(new QFilter("yrpg_costcenters.fbasedataid.id", "=", null));
                    DynamicObject entryexpenseitem = entryentity.getDynamicObject("yrpg_expenseitemed");
                    expensefilter = new QFilter("yrpg_expenses.fbasedataid.id", "=", entryexpenseitem.get("id"));
                    expensefilter = expensefilter.or(new QFilter("yrpg_expenses.fbasedataid.id", "=", null));
                    // 尽量获取所有的发票号码（按层级抓）
                    ArrayList<String> invoicenos = new ArrayList<String>();
                    // The row's own invoice number field here is invoicenum; links in
                    // invoiceandexpense are still keyed by expenseentryid, compared with this
                    // row's id.
                    String invoiceno = entryentity.getString("invoicenum");
                    // 关联发票
                    List<DynamicObject> collect = new ArrayList<>();
                    ArrayList<Long> invoiceentryids = new ArrayList<>();
                    collect = bill.getDynamicObjectCollection("invoiceandexpense").stream().filter(w -> w.getLong("expenseentryid") == entryentity.getLong("id")).collect(Collectors.toList());
                    if (collect.size() > 0) {
                        for (int i = 0; i < collect.size(); i++) {
                            long invoiceentryid = collect.get(i).getLong("invoiceentryid");
                            invoiceentryids.add(invoiceentryid);
                        }
                        List<DynamicObject> invoicecoll = bill.getDynamicObjectCollection("invoiceentry")
                                .stream().filter(w -> invoiceentryids.contains(w.getLong("id"))).collect(Collectors.toList());
                        for (int i = 0; i < invoicecoll.size(); i++) {
                            invoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                        }
                        invoiceno = invoicenos.get(0);
                    }
                    // 自动匹配发票
                    if (invoicenos.size() == 0) {
                        Set<Long> aotuinvoiceentryids = autoMap.get(entryentity.getLong("id"));
                        if (null != aotuinvoiceentryids) {
                            List<DynamicObject> invoicecoll = bill.getDynamicObjectCollection("invoiceentry")
                                    .stream().filter(w -> aotuinvoiceentryids.contains(w.getLong("id"))).collect(Collectors.toList());
                            for (int i = 0; i < invoicecoll.size(); i++) {
                                invoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                            }
                            invoiceno = invoicenos.get(0);
                        }
                    }
                    DynamicObjectCollection invoiceentrys = bill.getDynamicObjectCollection("invoiceentry");
                    for (DynamicObject invoiceentry : invoiceentrys) {
                        String islinkagedetail = invoiceentry.getString("ismapexpense");
                        // Repeats the check of beforeExecuteOperationTransaction, but only for
                        // entries visited before the first match, since the loop breaks there; a
                        // throw here comes after the transaction and before the save below.
                        if (islinkagedetail.equals("0")) {
                             throw new KDBizException("发票明细未关联结算明细行,不允许提交！");
                        }
                        String invoiceentryno = invoiceentry.getString("invoiceno");
                        // 筛选不相关的发票
                        if (!invoiceno.equals(invoiceentryno)) {
                            continue;
                        }
                        String invoicetype = invoiceentry.getString("invoicetype");
                        DynamicObject invoicetypebill = BusinessDataServiceHelper.loadSingle("er_invoicetype", "id,number,isspecialinvoice", new QFilter[]{new QFilter("number", "=", invoicetype)});
                        invoicetypefilter = new QFilter("yrpg_invoicetypes.fbasedataid.id", "=", invoicetypebill.get("id"));
                        invoicetypefilter = invoicetypefilter.or(new QFilter("yrpg_invoicetypes.fbasedataid.id", "=", null));
                        boolean isspecialinvoice = invoicetypebill.getBoolean("isspecialinvoice");
                        isspecialinvoicefilter = new QFilter("yrpg_isspecial", "=", isspecialinvoice);
                        String invoicealltaxcode = invoiceentry.getString("invoicealltaxcode");
                        int taxcodeindex = invoicealltaxcode.indexOf("，");
                        if (taxcodeindex != -1) {
                            String[] taxcodesplit = invoicealltaxcode.split("，");
                            invoicealltaxcode = taxcodesplit[0];
                        }
                        DynamicObject invoicealltaxcodeinfo = BusinessDataServiceHelper.loadSingle("er_taxclasscode", "id,name", new QFilter[]{new QFilter("name", "=", invoicealltaxcode)});
                        if (null != invoicealltaxcodeinfo) {
                            invoicealltaxcodefilter = new QFilter("yrpg_invoicealltax.fbasedataid.id", "=", invoicealltaxcodeinfo.get("id"));
                            invoicealltaxcodefilter = invoicealltaxcodefilter.or(new QFilter("yrpg_invoicealltax.fbasedataid.id", "=", null));
                        } else {
                            invoicealltaxcodefilter = null;
                        }
                        // 一张发票仅多关联一次就可以了
                        break;
                    }
                    // 根据条件获取名单
                    DynamicObject[] deductionrecognitios = BusinessDataServiceHelper.load("yrpg_deductionrecognitio", "yrpg_nooffset,yrpg_isded,yrpg_invoicetypes,yrpg_invoicealltax,yrpg_isspecial,yrpg_costcenters,yrpg_company,yrpg_expenses", new QFilter[]{expensefilter, costcenterfilter, companyfilter, billTypefilter, isspecialinvoicefilter, invoicetypefilter, invoicealltaxcodefilter});
                    isspecialinvoicefilter = invoicetypefilter = invoicealltaxcodefilter = null;
                    if (deductionrecognitios.length > 0) {
                        // Settlement rows only record yrpg_nooffset; the rule's yrpg_isded is not
                        // read and no offset flags or amounts are changed on the row or its
                        // invoices.
                        boolean nooffset = deductionrecognitios[0].getBoolean("yrpg_nooffset");
                        List<String> filterinvoicenos = new ArrayList<>();
                        entryentity.set("yrpg_nooffset", nooffset);
                        // Every invoice of a row that matched any rule is queued for
                        // writebackInvoice, whatever the rule's deduction setting.
                        for (DynamicObject invoiceentry : invoiceentrys) {
                            String invoiceentryno = invoiceentry.getString("invoiceno");
                            if (invoicenos.contains(invoiceentryno) || filterinvoicenos.contains(invoiceentryno)) {
                                invoicenumbers.add(invoiceentryno);
                            }
                        }
                    }
                }
                //投入计入和不计入的清单
                DynamicObjectCollection invoiceentrys = bill.getDynamicObjectCollection("invoiceentry");
                // Invoices of rows without a matching rule, or with no linked number, go to
                // nowritebackInvoice.
                for (DynamicObject invoiceentry : invoiceentrys) {
                    String invoiceentryno = invoiceentry.getString("invoiceno");
                    if (!invoicenumbers.contains(invoiceentryno)) {
                        noinvoicenumbers.add(invoiceentryno);
                    }
                }
            }
        }
        // Persists the flags set above on every bill in one save, before rim_invoice is touched.
        SaveServiceHelper.save(bills);
        // 回写发票信息
        writebackInvoice(invoicenumbers);
        // writebackInvoice runs first and nowritebackInvoice second; a number placed in both lists
        // (left out by one bill, added by a later one) ends with nowritebackInvoice's values for
        // the fields both set. muchtooneWriteback must come after, since it reads the
        // yrpg_nooffset marks set in this pass.
        nowritebackInvoice(noinvoicenumbers);
        // 反写发票占有金额
        muchtooneWriteback(bills);
    }

    /**
     * Second pass that lets a line ruled non-deductible deduct again when it shares an invoice
     * with a line that stayed deductible. For each bill it first collects the invoice numbers of
     * lines without yrpg_nooffset, then revisits marked lines: a marked line with at least one
     * invoice in that set is cleared and, for reimbursements, made deductible at its full tax
     * amount, and its other invoices join the deductible set. Matching invoices are flagged on the
     * bill, saved, and sent to canwritebackInvoice.
     */
    private void muchtooneWriteback(DynamicObject[] bills) {
        // Invoice numbers collected across all bills for canwritebackInvoice; may repeat.
        ArrayList<String> invoicenumbers = new ArrayList<>();
        for (DynamicObject bill : bills) {
            //获取单据标识
            Map<Long, Set<Long>> autoMap = InvoiceUtils.autoMapInvoiceMappingInfo(bill);
            String formName = bill.getDataEntityType().getName();
            if ("er_dailyreimbursebill".equals(formName) || "er_publicreimbursebill".equals(formName)) {
                // 尽量获取所有的发票号码（按层级抓）
                ArrayList<String> invoicenos = new ArrayList<String>();
                // invoicenos is declared once per bill, so it gathers numbers from every unmarked
                // line of the bill rather than per line.
                DynamicObjectCollection expenseentryentitys = bill.getDynamicObjectCollection("expenseentryentity");
                for (DynamicObject expenseentry : expenseentryentitys) {
                    // Lines still marked yrpg_nooffset after the rule pass are kept out of the
                    // deductible set.
                    boolean nooffset = expenseentry.getBoolean("yrpg_nooffset");
                    if (nooffset) {
                        continue;
                    }
                    String invoiceno = expenseentry.getString("invoiceno_entry");
                    // 关联发票
                    List<DynamicObject> collect = new ArrayList<>();
                    ArrayList<Long> invoiceentryids = new ArrayList<>();
                    collect = bill.getDynamicObjectCollection("invoiceandexpense").stream().filter(w -> w.getLong("expenseentryid") == expenseentry.getLong("id")).collect(Collectors.toList());
                    if (collect.size() > 0) {
                        for (int i = 0; i < collect.size(); i++) {
                            long invoiceentryid = collect.get(i).getLong("invoiceentryid");
                            invoiceentryids.add(invoiceentryid);
                        }
                        List<DynamicObject> invoicecoll = bill.getDynamicObjectCollection("invoiceentry")
                                .stream().filter(w -> invoiceentryids.contains(w.getLong("id"))).collect(Collectors.toList());
                        for (int i = 0; i < invoicecoll.size(); i++) {
                            invoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                        }
                    }
                    // 自动匹配发票
                    if (collect.size() == 0) {
                        // Auto-mapping is used only when the line has no invoiceandexpense rows at
                        // all, tested on collect; a line whose link rows found no invoice entry
                        // gets no fallback.
                        Set<Long> aotuinvoiceentryids = autoMap.get(expenseentry.getLong("id"));
                        if (null != aotuinvoiceentryids) {
                            List<DynamicObject> invoicecoll = bill.getDynamicObjectCollection("invoiceentry")
                                    .stream().filter(w -> aotuinvoiceentryids.contains(w.getLong("id"))).collect(Collectors.toList());
                            for (int i = 0; i < invoicecoll.size(); i++) {
                                invoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                            }
                        }
                    }
                }
                // 剔除发票
                List<String> setinvoicenos = new ArrayList<>();
                // filterinvoicenos accumulates, across all marked lines of the bill, the invoices
                // those lines carry beyond the shared ones; setinvoicenos is scratch space reused
                // per line.
                List<String> filterinvoicenos = new ArrayList<>();
                // Visits every line again; the yrpg_nooffset branch may switch a line back to
                // deductible, and the offset step after it then applies to that line too.
                for (DynamicObject expenseentry : expenseentryentitys) {
                    boolean nooffset = expenseentry.getBoolean("yrpg_nooffset");
                    if (nooffset) {
                        // The line's full tax amount, read before any change, becomes its
                        // deductible tax if the line is re-enabled.
                        BigDecimal taxamount = expenseentry.getBigDecimal("taxamount");
                        String invoiceno = expenseentry.getString("invoiceno_entry");
                        // 尽量获取所有的发票号码（按层级抓）
                        List<String> entrysetinvoicenos = new ArrayList<String>();
                        // 关联发票
                        List<DynamicObject> collect = new ArrayList<>();
                        ArrayList<Long> invoiceentryids = new ArrayList<>();
                        collect = bill.getDynamicObjectCollection("invoiceandexpense").stream().filter(w -> w.getLong("expenseentryid") == expenseentry.getLong("id")).collect(Collectors.toList());
                        if (collect.size() > 0) {
                            for (int i = 0; i < collect.size(); i++) {
                                long invoiceentryid = collect.get(i).getLong("invoiceentryid");
                                invoiceentryids.add(invoiceentryid);
                            }
                            List<DynamicObject> invoicecoll = bill.getDynamicObjectCollection("invoiceentry")
                                    .stream().filter(w -> invoiceentryids.contains(w.getLong("id"))).collect(Collectors.toList());
                            for (int i = 0; i < invoicecoll.size(); i++) {
                                entrysetinvoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                            }
                        }
                        // Cleared per line so one line's unshared invoices do not leak into
                        // another line's list.
                        setinvoicenos.clear();
                        // 自动匹配发票
                        if (entrysetinvoicenos.size() == 0) {
                            Set<Long> aotuinvoiceentryids = autoMap.get(expenseentry.getLong("id"));
                            if (null != aotuinvoiceentryids) {
                                List<DynamicObject> invoicecoll = bill.getDynamicObjectCollection("invoiceentry")
                                        .stream().filter(w -> aotuinvoiceentryids.contains(w.getLong("id"))).collect(Collectors.toList());
                                for (int i = 0; i < invoicecoll.size(); i++) {
                                    entrysetinvoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                                }
                            }
                        }
                        // Worked example: a marked line with invoices A and B, where A also
                        // belongs to an unmarked line. A sets offset true, deductibletax to
                        // taxamount and yrpg_nooffset false; B lands in setinvoicenos and, since
                        // isset is true, in filterinvoicenos. A marked line sharing no invoice
                        // stays unchanged and its invoices are not added.
                        Boolean isset = false;
                        if (entrysetinvoicenos.size() > 0) {
                            for (int i = 0; i < entrysetinvoicenos.size(); i++) {
                                if (invoicenos.contains(entrysetinvoicenos.get(i))) {
                                    expenseentry.set("offset", true);
                                    expenseentry.set("deductibletax", taxamount);
                                    expenseentry.set("yrpg_nooffset", false);
                                    isset = true;
                                } else {
                                    setinvoicenos.add(entrysetinvoicenos.get(i));
                                }
                            }
                            // Unshared invoices are kept only when at least one invoice was
                            // shared; the check follows the loop, so order within
                            // entrysetinvoicenos does not matter.
                            if (isset) {
                                filterinvoicenos.addAll(setinvoicenos);
                            }
                        }
                    }
                    // Any line with offset set, whether from oriwriite, the rule or the switch
                    // above, gets deductibletax equal to taxamount. Example: taxamount 13.00 gives
                    // deductibletax 13.00, replacing any restored amount.
                    boolean offset = expenseentry.getBoolean("offset");
                    if (offset) {
                        BigDecimal taxamount = expenseentry.getBigDecimal("taxamount");
                        expenseentry.set("deductibletax", taxamount);
                    }
                }
                // Invoice entries in the deductible set, or carried by a re-enabled line, are
                // marked deductible with offsetamount equal to their taxamount_invoice and queued
                // for canwritebackInvoice.
                DynamicObjectCollection invoiceentrys = bill.getDynamicObjectCollection("invoiceentry");
                for (DynamicObject invoiceentry : invoiceentrys) {
                    String invoiceentryno = invoiceentry.getString("invoiceno");
                    BigDecimal taxamount = invoiceentry.getBigDecimal("taxamount_invoice");
                    if (invoicenos.contains(invoiceentryno) || filterinvoicenos.contains(invoiceentryno)) {
                        invoiceentry.set("offset_invoice", true);
                        invoiceentry.set("offsetamount", taxamount);
                        invoicenumbers.add(invoiceentryno);
                    }
                }
            } else if ("er_checkingpaybill".equals(formName)) {
                // 尽量获取所有的发票号码（按层级抓）
                ArrayList<String> invoicenos = new ArrayList<String>();
                // Settlement bills use the same two-step collection over entryentity rows, but
                // only clear yrpg_nooffset; no offset flags or amounts are written on the rows or
                // invoice entries.
                DynamicObjectCollection expenseentryentitys = bill.getDynamicObjectCollection("entryentity");
                for (DynamicObject expenseentry : expenseentryentitys) {
                    boolean nooffset = expenseentry.getBoolean("yrpg_nooffset");
                    if (nooffset) {
                        continue;
                    }
                    String invoiceno = expenseentry.getString("invoicenum");
                    // 关联发票
                    List<DynamicObject> collect = new ArrayList<>();
                    ArrayList<Long> invoiceentryids = new ArrayList<>();
                    collect = bill.getDynamicObjectCollection("invoiceandexpense").stream().filter(w -> w.getLong("expenseentryid") == expenseentry.getLong("id")).collect(Collectors.toList());
                    if (collect.size() > 0) {
                        for (int i = 0; i < collect.size(); i++) {
                            long invoiceentryid = collect.get(i).getLong("invoiceentryid");
                            invoiceentryids.add(invoiceentryid);
                        }
                        List<DynamicObject> invoicecoll = bill.getDynamicObjectCollection("invoiceentry")
                                .stream().filter(w -> invoiceentryids.contains(w.getLong("id"))).collect(Collectors.toList());
                        for (int i = 0; i < invoicecoll.size(); i++) {
                            invoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                        }
                    }
                    // 自动匹配发票
                    if (collect.size() == 0) {
                        // Fallback only when the row has no link rows at all, as in the
                        // reimbursement branch.
                        Set<Long> aotuinvoiceentryids = autoMap.get(expenseentry.getLong("id"));
                        if (null != aotuinvoiceentryids) {
                            List<DynamicObject> invoicecoll = bill.getDynamicObjectCollection("invoiceentry")
                                    .stream().filter(w -> aotuinvoiceentryids.contains(w.getLong("id"))).collect(Collectors.toList());
                            for (int i = 0; i < invoicecoll.size(); i++) {
                                invoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                            }
                        }
                    }
                }
                // 剔除发票
                List<String> setinvoicenos = new ArrayList<>();
                List<String> filterinvoicenos = new ArrayList<>();
                for (DynamicObject expenseentry : expenseentryentitys) {
                    boolean nooffset = expenseentry.getBoolean("yrpg_nooffset");
                    // Unmarked rows are skipped here, so only rows marked yrpg_nooffset are
                    // examined for shared invoices.
                    if (!nooffset) {
                        continue;
                    }
                    BigDecimal taxamount = expenseentry.getBigDecimal("taxamount");
                    // 尽量获取所有的发票号码（按层级抓）
                    List<String> entrysetinvoicenos = new ArrayList<String>();
                    // 关联发票
                    List<DynamicObject> collect = new ArrayList<>();
                    ArrayList<Long> invoiceentryids = new ArrayList<>();
                    collect = bill.getDynamicObjectCollection("invoiceandexpense").stream().filter(w -> w.getLong("expenseentryid") == expenseentry.getLong("id")).collect(Collectors.toList());
                    if (collect.size() > 0) {
                        for (int i = 0; i < collect.size(); i++) {
                            long invoiceentryid = collect.get(i).getLong("invoiceentryid");
                            invoiceentryids.add(invoiceentryid);
                        }
                        List<DynamicObject> invoicecoll = bill.getDynamicObjectCollection("invoiceentry")
                                .stream().filter(w -> invoiceentryids.contains(w.getLong("id"))).collect(Collectors.toList());
                        for (int i = 0; i < invoicecoll.size(); i++) {
                            entrysetinvoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                        }
                    }
                    setinvoicenos.clear();
                    // 自动匹配发票
                    if (entrysetinvoicenos.size() == 0) {
                        Set<Long> aotuinvoiceentryids = autoMap.get(expenseentry.getLong("id"));
                        if (null != aotuinvoiceentryids) {
                            List<DynamicObject> invoicecoll = bill.getDynamicObjectCollection("invoiceentry")
                                    .stream().filter(w -> aotuinvoiceentryids.contains(w.getLong("id"))).collect(Collectors.toList());
                            for (int i = 0; i < invoicecoll.size(); i++) {
                                entrysetinvoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                            }
                        }
                    }
                    Boolean isset = false;
                    if (entrysetinvoicenos.size() > 0) {
                        for (int i = 0; i < entrysetinvoicenos.size(); i++) {
                            // A shared invoice clears the row's yrpg_nooffset; the row's other
                            // invoices are collected as in the reimbursement branch.
                            if (invoicenos.contains(entrysetinvoicenos.get(i))) {
                                expenseentry.set("yrpg_nooffset", false);
                                isset = true;
                            } else {
                                setinvoicenos.add(entrysetinvoicenos.get(i));
                            }
                        }
                        if (isset) {
                            filterinvoicenos.addAll(setinvoicenos);
                        }
                    }
                }
                // Invoice numbers of unmarked rows and the unshared invoices of re-enabled rows
                // are queued for canwritebackInvoice; the bill's invoice entries themselves are
                // not modified.
                invoicenumbers.addAll(invoicenos);
                invoicenumbers.addAll(filterinvoicenos);
            } else if ("er_tripreimbursebill".equals(formName)) {
                // 尽量获取所有的发票号码（按层级抓）
                ArrayList<String> invoicenos = new ArrayList<String>();
                // Travel bills repeat the reimbursement logic over tripentry and nested
                // entryentity lines; invoicenos gathers numbers from unmarked lines of every trip
                // entry.
                DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
                for (DynamicObject tripentry : tripentrys) {
                    DynamicObjectCollection expenseentryentitys = tripentry.getDynamicObjectCollection("entryentity");
                    for (DynamicObject expenseentry : expenseentryentitys) {
                        boolean nooffset = expenseentry.getBoolean("yrpg_nooffset");
                        if (nooffset) {
                            continue;
                        }
                        // 关联发票
                        List<DynamicObject> collect = new ArrayList<>();
                        ArrayList<Long> invoiceentryids = new ArrayList<>();
                        collect = bill.getDynamicObjectCollection("invoiceandexpense").stream().filter(w -> w.getLong("expenseentryid") == expenseentry.getLong("id")).collect(Collectors.toList());
                        if (collect.size() > 0) {
                            for (int i = 0; i < collect.size(); i++) {
                                long invoiceentryid = collect.get(i).getLong("invoiceentryid");
                                invoiceentryids.add(invoiceentryid);
                            }
                            List<DynamicObject> invoicecoll = bill.getDynamicObjectCollection("invoiceentry")
                                    .stream().filter(w -> invoiceentryids.contains(w.getLong("id"))).collect(Collectors.toList());
                            for (int i = 0; i < invoicecoll.size(); i++) {
                                invoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                            }
                        }
                        // 自动匹配发票
                        if (collect.size() == 0) {
                            Set<Long> aotuinvoiceentryids = autoMap.get(expenseentry.getLong("id"));
                            if (null != aotuinvoiceentryids) {
                                List<DynamicObject> invoicecoll = bill.getDynamicObjectCollection("invoiceentry")
                                        .stream().filter(w -> aotuinvoiceentryids.contains(w.getLong("id"))).collect(Collectors.toList());
                                for (int i = 0; i < invoicecoll.size(); i++) {
                                    invoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                                }
                            }
                        }
                    }
                }
                // 剔除发票
                List<String> setinvoicenos = new ArrayList<>();
                List<String> filterinvoicenos = new ArrayList<>();
                // The trip entries are read again for the second step; filterinvoicenos grows
                // across trip entries.
                DynamicObjectCollection settripentrys = bill.getDynamicObjectCollection("tripentry");
                for (DynamicObject settripentry : settripentrys) {
                    DynamicObjectCollection expenseentryentitys = settripentry.getDynamicObjectCollection("entryentity");
                    for (DynamicObject expenseentry : expenseentryentitys) {
                        boolean nooffset = expenseentry.getBoolean("yrpg_nooffset");
                        if (nooffset) {
                            BigDecimal taxamount = expenseentry.getBigDecimal("taxamount");
                            // 尽量获取所有的发票号码（按层级抓）
                            ArrayList<String> entrysetinvoicenos = new ArrayList<>();
                            // 关联发票
                            List<DynamicObject> collect = new ArrayList<>();
                            ArrayList<Long> invoiceentryids = new ArrayList<>();
                            collect = bill.getDynamicObjectCollection("invoiceandexpense").stream().filter(w -> w.getLong("expenseentryid") == expenseentry.getLong("id")).collect(Collectors.toList());
                            if (collect.size() > 0) {
                                for (int i = 0; i < collect.size(); i++) {
                                    long invoiceentryid = collect.get(i).getLong("invoiceentryid");
                                    invoiceentryids.add(invoiceentryid);
                                }
                                List<DynamicObject> invoicecoll = bill.getDynamicObjectCollection("invoiceentry")
                                        .stream().filter(w -> invoiceentryids.contains(w.getLong("id"))).collect(Collectors.toList());
                                for (int i = 0; i < invoicecoll.size(); i++) {
                                    entrysetinvoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                                }
                            }
                            setinvoicenos.clear();
                            // 自动匹配发票
                            if (entrysetinvoicenos.size() == 0) {
                                Set<Long> aotuinvoiceentryids = autoMap.get(expenseentry.getLong("id"));
                                if (null != aotuinvoiceentryids) {
                                    List<DynamicObject> invoicecoll = bill.getDynamicObjectCollection("invoiceentry")
                                            .stream().filter(w -> aotuinvoiceentryids.contains(w.getLong("id"))).collect(Collectors.toList());
                                    for (int i = 0; i < invoicecoll.size(); i++) {
                                        entrysetinvoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                                    }
                                }
                            }
                            Boolean isset = false;
                            if (entrysetinvoicenos.size() > 0) {
                                for (int i = 0; i < entrysetinvoicenos.size(); i++) {
                                    if (invoicenos.contains(entrysetinvoicenos.get(i))) {
                                        // Re-enables the travel line as in the reimbursement
                                        // branch: offset true, deductibletax set to its tax
                                        // amount, mark cleared.
                                        expenseentry.set("offset", true);
                                        expenseentry.set("deductibletax", taxamount);
                                        expenseentry.set("yrpg_nooffset", false);
                                        isset = true;
                                    } else {
                                        setinvoicenos.add(entrysetinvoicenos.get(i));
                                    }
                                }
                                if (isset) {
                                    filterinvoicenos.addAll(setinvoicenos);
                                }
                            }
                        }
                        // Applies to every line with offset set, including those just re-enabled.
                        boolean offset = expenseentry.getBoolean("offset");
                        if (offset) {
                            BigDecimal taxamount = expenseentry.getBigDecimal("taxamount");
                            expenseentry.set("deductibletax", taxamount);
                        }
                    }
                    // This invoice pass sits inside the trip-entry loop, so it runs once per trip
                    // entry with the filterinvoicenos gathered so far; an invoice can be queued
                    // several times, and one carried by a line in a later trip entry is flagged on
                    // that later pass.
                    DynamicObjectCollection invoiceentrys = bill.getDynamicObjectCollection("invoiceentry");
                    for (DynamicObject invoiceentry : invoiceentrys) {
                        String invoiceentryno = invoiceentry.getString("invoiceno");
                        BigDecimal taxamount = invoiceentry.getBigDecimal("taxamount_invoice");
                        if (invoicenos.contains(invoiceentryno) || filterinvoicenos.contains(invoiceentryno)) {
                            invoiceentry.set("offset_invoice", true);
                            invoiceentry.set("offsetamount", taxamount);
                            invoicenumbers.add(invoiceentryno);
                        }
                    }
                }
            }
        }
        // Second save persists the re-enabled lines and invoice entries before rim_invoice is
        // updated for the deductible set.
        SaveServiceHelper.save(bills);
        canwritebackInvoice(invoicenumbers);
    }

    /**
     * Keeps the original deduction state of each line in text fields so repeated runs start from
     * it. On the first run a blank yrpg_noded takes the current offset as "true" or "false", and a
     * blank yrpg_indedtax takes deductibletax as text; on later runs the stored text is copied
     * back into offset and deductibletax. Example: a first run with offset true and 6.00 stores
     * "true" and "6.00"; after a rule zeroes the amount, the next run restores 6.00. Invoice
     * entries do the same with yrpg_orinoded and yrpg_oriindedtax.
     */
    private void oriwriite(String formName, DynamicObject bill) {
        if ("er_dailyreimbursebill".equals(formName) || "er_publicreimbursebill".equals(formName)) {
            DynamicObjectCollection expenseentryentitys = bill.getDynamicObjectCollection("expenseentryentity");
            for (DynamicObject expenseentryentity : expenseentryentitys) {
                boolean offset = expenseentryentity.getBoolean("offset");
                BigDecimal deductibletax = expenseentryentity.getBigDecimal("deductibletax");
                String noded = expenseentryentity.getString("yrpg_noded");
                String indedtax = expenseentryentity.getString("yrpg_indedtax");
                // A blank yrpg_noded is filled from the current offset; "true" or "false"
                // overrides offset; any other stored text leaves offset as it is.
                if (StringUtils.isEmpty(noded)) {
                    noded = offset ? "true" : "false";
                    expenseentryentity.set("yrpg_noded", noded);
                } else if ("true".equals(noded)) {
                    expenseentryentity.set("offset", true);
                } else if ("false".equals(noded)) {
                    expenseentryentity.set("offset", false);
                }
                // A stored amount that is not a decimal number makes new BigDecimal throw
                // NumberFormatException.
                if (StringUtils.isEmpty(indedtax)) {
                    expenseentryentity.set("yrpg_indedtax", deductibletax.toString());
                } else {
                    expenseentryentity.set("deductibletax", new BigDecimal(indedtax));
                }
                // Marks from a previous run are cleared, so yrpg_nooffset reflects only the rule
                // pass that follows.
                expenseentryentity.set("yrpg_nooffset", false);
            }
            DynamicObjectCollection invoiceentrys = bill.getDynamicObjectCollection("invoiceentry");
            for (DynamicObject invoiceentry : invoiceentrys) {
                boolean offset = invoiceentry.getBoolean("offset_invoice");
                BigDecimal deductibletax = invoiceentry.getBigDecimal("offsetamount");
                String noded = invoiceentry.getString("yrpg_orinoded");
                String indedtax = invoiceentry.getString("yrpg_oriindedtax");
                if (StringUtils.isEmpty(noded)) {
                    noded = offset ? "true" : "false";
                    invoiceentry.set("yrpg_orinoded", noded);
                } else if ("true".equals(noded)) {
                    invoiceentry.set("offset_invoice", true);
                } else if ("false".equals(noded)) {
                    invoiceentry.set("offset_invoice", false);
                }
                if (StringUtils.isEmpty(indedtax)) {
                    invoiceentry.set("yrpg_oriindedtax", deductibletax.toString());
                } else {
                    invoiceentry.set("offsetamount", new BigDecimal(indedtax));
                }
            }
        } else if ("er_checkingpaybill".equals(formName)) {
            // Settlement rows keep no original values; only their yrpg_nooffset mark is cleared.
            DynamicObjectCollection expenseentryentitys = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject expenseentryentity : expenseentryentitys) {
                expenseentryentity.set("yrpg_nooffset", false);
            }
        } else if ("er_tripreimbursebill".equals(formName)) {
            // Travel lines are restored the same way, walking each tripentry's entryentity.
            DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
            for (DynamicObject tripentry : tripentrys) {
                DynamicObjectCollection expenseentryentitys = tripentry.getDynamicObjectCollection("entryentity");
                for (DynamicObject expenseentry : expenseentryentitys) {
                    boolean offset = expenseentry.getBoolean("offset");
                    BigDecimal deductibletax = expenseentry.getBigDecimal("deductibletax");
                    String noded = expenseentry.getString("yrpg_noded");
                    String indedtax = expenseentry.getString("yrpg_indedtax");
                    if (StringUtils.isEmpty(noded)) {
                        noded = offset ? "true" : "false";
                        expenseentry.set("yrpg_noded", noded);
                    } else if ("true".equals(noded)) {
                        expenseentry.set("offset", true);
                    } else if ("false".equals(noded)) {
                        expenseentry.set("offset", false);
                    }
                    if (StringUtils.isEmpty(indedtax)) {
                        expenseentry.set("yrpg_indedtax", deductibletax.toString());
                    } else {
                        expenseentry.set("deductibletax", new BigDecimal(indedtax));
                    }
                    expenseentry.set("yrpg_nooffset", false);
                }
            }
            // Invoice entries of travel bills use the same stored-text fields as those of daily
            // and public bills.
            DynamicObjectCollection invoiceentrys = bill.getDynamicObjectCollection("invoiceentry");
            for (DynamicObject invoiceentry : invoiceentrys) {
                boolean offset = invoiceentry.getBoolean("offset_invoice");
                BigDecimal deductibletax = invoiceentry.getBigDecimal("offsetamount");
                String noded = invoiceentry.getString("yrpg_orinoded");
                String indedtax = invoiceentry.getString("yrpg_oriindedtax");
                if (StringUtils.isEmpty(noded)) {
                    noded = offset ? "true" : "false";
                    invoiceentry.set("yrpg_orinoded", noded);
                } else if ("true".equals(noded)) {
                    invoiceentry.set("offset_invoice", true);
                } else if ("false".equals(noded)) {
                    invoiceentry.set("offset_invoice", false);
                }
                if (StringUtils.isEmpty(indedtax)) {
                    invoiceentry.set("yrpg_oriindedtax", deductibletax.toString());
                } else {
                    invoiceentry.set("offsetamount", new BigDecimal(indedtax));
                }
            }
        }

    }

    /**
     * Marks rim_invoice records whose invoice_no is in the list as not deducted. The invoice type
     * is looked up in er_invoicetype by number to decide how amounts change: a special invoice has
     * its total tax amount copied into yrpg_transferoutnonded and effective_tax_amount; any other
     * invoice gets effective_tax_amount zero and deduction_flag "0". Either way
     * yrpg_deduction_flag becomes "0", and the changed records are written with one update.
     */
    private void writebackInvoice(ArrayList invoicenumbers) {
        QFilter vouchnoFilter = new QFilter("invoice_no", "in", invoicenumbers);
        QFilter[] riminvoicefilters = new QFilter[]{vouchnoFilter};
        // Duplicate numbers in the list do not load a record twice, because they feed a single
        // in-condition.
        DynamicObject[] riminvoices = BusinessDataServiceHelper.load("rim_invoice", "yrpg_deduction_flag,invoice_type,yrpg_transferoutnonded,total_tax_amount,effective_tax_amount,id,invoice_no,deduction_flag", riminvoicefilters);
        if (riminvoices.length > 0) {
            for (DynamicObject riminvoice : riminvoices) {
                String invoicetype = riminvoice.getDynamicObject("invoice_type").getString("number");
                // invoice_type must be set and its number must exist in er_invoicetype; both are
                // dereferenced without a null check.
                DynamicObject invoicetypebill = BusinessDataServiceHelper.loadSingle("er_invoicetype", "id,number,isspecialinvoice", new QFilter[]{new QFilter("number", "=", invoicetype)});
                boolean isspecialinvoice = invoicetypebill.getBoolean("isspecialinvoice");
                if (isspecialinvoice) {
                    BigDecimal totaltaxamount = riminvoice.getBigDecimal("total_tax_amount");
                    riminvoice.set("yrpg_transferoutnonded", totaltaxamount);
                    riminvoice.set("effective_tax_amount", totaltaxamount);
                } else {
                    riminvoice.set("effective_tax_amount", new BigDecimal(0));
                    riminvoice.set("deduction_flag", "0");
                }
                riminvoice.set("yrpg_deduction_flag", "0");
            }
            // update runs only when at least one record was found; an empty result skips it.
            SaveServiceHelper.update(riminvoices);
        }
    }

    /**
     * Resets rim_invoice records for invoices that were not ruled non-deductible:
     * yrpg_deduction_flag takes the current deduction_flag value and yrpg_transferoutnonded
     * becomes zero. effective_tax_amount is loaded but left unchanged.
     */
    private void nowritebackInvoice(ArrayList noinvoicenumbers) {
        QFilter vouchnoFilter = new QFilter("invoice_no", "in", noinvoicenumbers);
        QFilter[] riminvoicefilters = new QFilter[]{vouchnoFilter};
        DynamicObject[] riminvoices = BusinessDataServiceHelper.load("rim_invoice", "yrpg_deduction_flag,yrpg_transferoutnonded,total_tax_amount,effective_tax_amount,id,invoice_no,deduction_flag", riminvoicefilters);
        if (riminvoices.length > 0) {
            for (DynamicObject riminvoice : riminvoices) {
                String deduction = riminvoice.getString("deduction_flag");
                riminvoice.set("yrpg_deduction_flag", deduction);
                riminvoice.set("yrpg_transferoutnonded", new BigDecimal(0));
            }
            SaveServiceHelper.update(riminvoices);
        }
    }

    /**
     * Marks rim_invoice records as deductible after muchtooneWriteback: yrpg_deduction_flag "1",
     * effective_tax_amount equal to total_tax_amount, yrpg_transferoutnonded zero. Since it runs
     * last, these values replace those written earlier in the same operation for the same invoice
     * numbers.
     */
    private void canwritebackInvoice(ArrayList invoicenumbers) {
        QFilter vouchnoFilter = new QFilter("invoice_no", "in", invoicenumbers);
        QFilter[] riminvoicefilters = new QFilter[]{vouchnoFilter};
        DynamicObject[] riminvoices = BusinessDataServiceHelper.load("rim_invoice", "yrpg_deduction_flag,yrpg_transferoutnonded,total_tax_amount,effective_tax_amount,id,invoice_no,deduction_flag", riminvoicefilters);
        if (riminvoices.length > 0) {
            for (DynamicObject riminvoice : riminvoices) {
                riminvoice.set("yrpg_deduction_flag", "1");
                BigDecimal totaltaxamount = riminvoice.getBigDecimal("total_tax_amount");
                riminvoice.set("effective_tax_amount", totaltaxamount);
                riminvoice.set("yrpg_transferoutnonded", new BigDecimal(0));
            }
            SaveServiceHelper.update(riminvoices);
        }
    }

}
