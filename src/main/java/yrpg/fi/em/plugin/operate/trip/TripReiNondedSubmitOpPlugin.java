/*
 * Decides after a submit whether each expense line of four expense bill entities may deduct its
 * input VAT. It does so by matching the line and its linked invoices against
 * yrpg_deductionrecognitio rule records, then writes the result onto the bill and onto rim_invoice
 * records. initialize stores the entity name, which onPreparePropertys uses to widen the loaded
 * fields, and beforeExecuteOperationTransaction rejects checking-pay bills whose invoice rows are
 * not linked to a line. afterExecuteOperationTransaction first restores each bill's backed-up
 * original values through oriwriite, then marks matched lines and invoice rows, saves, and writes
 * invoices back through writebackInvoice and nowritebackInvoice. muchtooneWriteback then makes a
 * second pass that returns lines and invoices to deductible where an invoice is shared with a line
 * no rule flagged, saves again and calls canwritebackInvoice, so its invoice values are the last
 * written.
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

//差旅付款单 日常费用报销单  公务卡还款单 公共费用报销单
//差旅付款单编号：er_tripreimbursebill  日常费用报销单编号：er_dailyreimbursebill  公务卡还款单：er_checkingpaybill   公共费用报销单：er_publicreimbursebill
//将符合非抵扣认定的费用明细上的扣减增值税标0，扣减增值税设置0；费用明细符合非抵扣认定后上的的发票池对应的发票行默认抵扣标记，扣减税额都标0；发票行不符合非抵扣认定的，还原默认抵扣标记，扣减金额为发票税额，反填发票的默认抵扣标记，超额转出标0

@SuppressWarnings("unchecked")
public class TripReiNondedSubmitOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    /**
     * Name of the operated bill entity, set in initialize and read by onPreparePropertys to choose
     * the field set to load; it stays null when the operation's entity type is not a
     * BillEntityType.
     */
    private String entityNumber;
    private String operateKey;

    /**
     * Runs when the operation is set up, before onPreparePropertys. billEntityType is the
     * inherited entity type of the operated bill; the instanceof test is false for null as well as
     * for non-bill types, which leaves mainType null and entityNumber unassigned.
     */
    @Override
    public void initialize(InitOperationArgs e) {
        super.initialize(e);
        BillEntityType mainType = null;
        if(billEntityType instanceof  BillEntityType)
        {
            mainType=(BillEntityType)billEntityType;
        }
        if (mainType != null)
            entityNumber = mainType.getName();
    }

    /**
     * The platform loads into the data entities only the field keys collected here, and the later
     * hooks read and write many line and invoice fields. So each of the four entity names adds the
     * whole set that CommonUtils.getAllFieldSet returns for it, and any other name adds nothing
     * beyond what the base call put in.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        if (entityNumber.equals("er_tripreimbursebill")){
            e.getFieldKeys().addAll(CommonUtils.getAllFieldSet("er_tripreimbursebill"));
        }else if(entityNumber.equals("er_dailyreimbursebill")){
            e.getFieldKeys().addAll(CommonUtils.getAllFieldSet("er_dailyreimbursebill"));
            // The daily bill also names the invoice-row key invoiceentry.offset_invoice in its
            // path form, on top of its entity set; afterExecuteOperationTransaction and oriwriite
            // set that field on invoice rows.
            e.getFieldKeys().add("invoiceentry.offset_invoice");
        }else if(entityNumber.equals("er_checkingpaybill")){
            e.getFieldKeys().addAll(CommonUtils.getAllFieldSet("er_checkingpaybill"));
        }else if(entityNumber.equals("er_publicreimbursebill")){
            e.getFieldKeys().addAll(CommonUtils.getAllFieldSet("er_publicreimbursebill"));
        }
    }

    /**
     * Pre-transaction guard for checking-pay bills: every other bill type skips to the next bill
     * here and gets the same ismapexpense check later, inside afterExecuteOperationTransaction.
     * The throw ends the loop at the first unlinked row, so bills after it are not checked.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        for (DynamicObject bill : e.getDataEntities()) {
            // Uses each bill's own runtime entity name rather than entityNumber, so the test is
            // made per bill in the batch.
            if (!"er_checkingpaybill".equals(bill.getDataEntityType().getName())) {
                continue;
            }
            for (DynamicObject invoiceentry : bill.getDynamicObjectCollection("invoiceentry")) {
                // The flag is compared in its string form; only the exact value "0" rejects the
                // bill, while null or any other value lets the row pass.
                if ("0".equals(invoiceentry.getString("ismapexpense"))) {
                    throw new KDBizException("\u53d1\u7968\u660e\u7ec6\u672a\u5173\u8054\u7ed3\u7b97\u660e\u7ec6\u884c,\u4e0d\u5141\u8bb8\u63d0\u4ea4\uff01");
                }
            }
        }
    }

    /**
     * Main pass, run after the operation's transaction. invoicenumbers gathers the invoice numbers
     * a matched rule marks non-deductible, and noinvoicenumbers gathers the numbers of each bill's
     * other invoice rows; both lists span every bill in the batch. After the loop the bills are
     * saved with their new values, and writebackInvoice runs on invoicenumbers followed by
     * nowritebackInvoice on noinvoicenumbers, so a number found in both lists keeps
     * nowritebackInvoice's values for the two yrpg fields they share. muchtooneWriteback comes
     * last because it reads the yrpg_nooffset flags set here.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        ArrayList<String> invoicenumbers = new ArrayList<>();//发票池中符合非抵扣认定的发票
        ArrayList<String> noinvoicenumbers = new ArrayList<>();//发票池中不符合非抵扣认定的发票
        for (DynamicObject bill : bills) {
            // formName selects the branch below and is first passed to oriwriite. That call
            // records the original offset flags and tax amounts on a first submit and puts them
            // back on later ones, so rule matching starts from those originals rather than from a
            // previous run's result.
            String formName = bill.getDataEntityType().getName();
            // The seven filters form the rule query on yrpg_deductionrecognitio and are reset to
            // null for each bill because they are declared inside the loop. Most are built as
            // "rule field equals the bill's value OR rule field is empty", so a rule that leaves a
            // dimension blank matches any value of it; filters still null are passed as null
            // entries in the query array.
            QFilter billTypefilter = null;                               //旅费报销单单据类型
            QFilter isspecialinvoicefilter = null;                       //专用发票标识(是/否)
            QFilter invoicetypefilter = null;                            //发票类型
            QFilter invoicealltaxcodefilter = null;                      //项目税类编码
            QFilter companyfilter = null;                                //申请公司和费用承担公司是否一致 (是/否)
            QFilter costcenterfilter = null;                             //费用承担部门
            QFilter expensefilter = null;                                //费用项目

            //备份、恢复单据上的原始抵扣标记与抵扣税额
            oriwriite(formName, bill);

            //发票池
            if (formName.equals("er_tripreimbursebill")) {
                // Trip bills take the bill type from the header's yrpg_type and require the rule's
                // yrpg_billtype to equal its number exactly, with no blank-rule alternative,
                // unlike most other dimensions.
                DynamicObject billtype = bill.getDynamicObject("yrpg_type");  //差旅费用报销单-费用报销单类型
                billTypefilter = new QFilter("yrpg_billtype", "=", billtype.getString("number"));
                // The code compares this map's keys with expense-line ids and its values with
                // invoice-row ids. It is a second source of line-to-invoice links beside the
                // invoiceandexpense rows and is consulted for every line below.
                Map<Long,Set<Long>> autoMap = InvoiceUtils.autoMapInvoiceMappingInfo(bill);
                // The company filter records whether the applying company and the cost-bearing
                // company share a number: numbers 1001 and 1001 give "1", while 1001 and 2002 give
                // "0".
                String company = bill.getDynamicObject("company").getString("number");//申请公司
                String costcompany = bill.getDynamicObject("costcompany").getString("number");//费用承担公司
                if (company.equals(costcompany)) {
                    companyfilter = new QFilter("yrpg_company", "=", "1");
                } else {
                    companyfilter = new QFilter("yrpg_company", "=", "0");
                }

                // A rule whose yrpg_company holds a single space matches both cases, so a single
                // space serves as the blank alternative for this dimension.
                companyfilter = companyfilter.or(new QFilter("yrpg_company","=", " "));
                // Cost center and expense item come from the trip bill's header (std_costcenter
                // and yrpg_tripexpenseitem), so every expense line of one trip bill is matched
                // with the same two filters; the daily and public branches read them per line.
                DynamicObject costcenter = bill.getDynamicObject("std_costcenter");//成本中心

                costcenterfilter = new QFilter("yrpg_costcenters.fbasedataid.id","=",costcenter.get("id"));
                costcenterfilter = costcenterfilter.or(new QFilter("yrpg_costcenters.fbasedataid.id","=", null));

                DynamicObject expenseitem = bill.getDynamicObject("yrpg_tripexpenseitem");//费用项目
                expensefilter = new QFilter("yrpg_expenses.fbasedataid.id","=",expenseitem.get("id"));
                expensefilter = expensefilter.or(new QFilter("yrpg_expenses.fbasedataid.id","=",null));

                // Expense lines sit two levels down, under each tripentry row's entryentity
                // collection, and each line gets its own rule query.
                DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
                for (DynamicObject tripentry : tripentrys) {
                    DynamicObjectCollection expenseentryentitys = tripentry.getDynamicObjectCollection("entryentity");
                    for (DynamicObject expenseentry : expenseentryentitys) {
                        //发票过滤
                        //需先查发票池校验发票行有无关联费用明细行
                        List<String> invoicenos = new ArrayList<>();
                        String invoiceno = expenseentry.getString("invoiceno_entry");
                        ArrayList<Long> invoiceentryids = new ArrayList<>();
                        // Picks the invoiceandexpense link rows whose expenseentryid equals this
                        // line's id; each such row names one invoice row by invoiceentryid.
                        List<DynamicObject> collect = bill.getDynamicObjectCollection("invoiceandexpense").stream()
                                .filter(w -> w.getLong("expenseentryid") == expenseentry.getLong("id") )
                                .collect(Collectors.toList());
                        if(collect.size() > 0){
                            for(int i=0;i<collect.size();i++){
                                long invoiceentryid = collect.get(i).getLong("invoiceentryid");
                                invoiceentryids.add(invoiceentryid);
                            }
                            // Invoice numbers are taken from the invoiceentry rows whose id is
                            // among the linked ids, so invoicenos follows the order of the
                            // invoiceentry collection, not the order of the link rows.
                            List<DynamicObject> invoicecoll = bill.getDynamicObjectCollection("invoiceentry").stream()
                                    .filter(w -> invoiceentryids.contains(w.getLong("id")))
                                    .collect(Collectors.toList());
                            for(int i=0;i<invoicecoll.size();i++){
                                invoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                            }
                            invoiceno = invoicenos.get(0);
                        }
                        // Links from the automatic mapping are appended after the manual ones. The
                        // same invoice can come from both sources, and the distinct step below
                        // removes the repeat.
                        Set<Long> aotuinvoiceentryids = autoMap.get(expenseentry.getLong("id"));
                        if(null != aotuinvoiceentryids){
                            List<DynamicObject> invoicecoll = bill
                                .getDynamicObjectCollection("invoiceentry").stream()
                                .filter(w -> aotuinvoiceentryids.contains(w.getLong("id")))
                                .collect(Collectors.toList());
                            for(int i=0;i<invoicecoll.size();i++){
                                invoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                            }
                            invoiceno = invoicenos.get(0);
                        }
                        // distinct keeps the first occurrence of each number, in order: manual
                        // links [A] plus automatic [A, B] give [A, B]. The later invoice-row loops
                        // test membership in this list.
                        invoicenos = invoicenos.stream().distinct().collect(Collectors.toList());
                        // The three invoice-derived filters are cleared for each line. Without
                        // this, a line whose invoices match no invoice row would reuse the
                        // previous line's invoice type or tax code; with it, that line queries
                        // without those dimensions.
                        isspecialinvoicefilter = null;
                        invoicetypefilter = null;
                        invoicealltaxcodefilter = null;

                        DynamicObjectCollection invoiceentrys = bill.getDynamicObjectCollection("invoiceentry");
                        // Every invoice row of the bill is checked for the ismapexpense flag
                        // before the number test, so one unlinked row anywhere in the bill throws,
                        // even if it belongs to no line under evaluation. Rows after the first
                        // match are not reached in this pass because of the break.
                        for (DynamicObject invoiceentry : invoiceentrys) {
                            String islinkagedetail = invoiceentry.getString("ismapexpense");
                            if(islinkagedetail.equals("0")){
                                throw new KDBizException("\u53d1\u7968\u660e\u7ec6\u672a\u5173\u8054\u8d39\u7528\u660e\u7ec6\u884c,\u4e0d\u5141\u8bb8\u63d0\u4ea4\uff01");
                            }
                            String invoiceentryno = invoiceentry.getString("invoiceno");
                            // Trip bills pick the row that supplies the invoice filters by
                            // membership in invoicenos; the daily, public and checking-pay
                            // branches compare with the single number invoiceno instead.
                            if(!invoicenos.contains(invoiceentryno)){
                                continue;
                            }

                                    // The row's invoicetype holds the type's number. The
                                    // er_invoicetype record loaded by that number supplies both
                                    // the id for the type filter and the isspecialinvoice flag.
                                    String invoicetype = invoiceentry.getString("invoicetype");
                                    DynamicObject invoicetypebill = BusinessDataServiceHelper.loadSingle("er_invoicetype"//发票类型
                                            ,"id,number,isspecialinvoice"
                                            ,new QFilter[] {new QFilter("number","=",invoicetype)});
                                    // A rule whose yrpg_invoicetypes is empty also matches,
                                    // through the OR branch.
                                    invoicetypefilter = new QFilter("yrpg_invoicetypes.fbasedataid.id","=",invoicetypebill.get("id"));
                                    invoicetypefilter = invoicetypefilter.or(new QFilter("yrpg_invoicetypes.fbasedataid.id","=",null));
                                    // The special-invoice dimension has no blank alternative: the
                                    // rule's yrpg_isspecial must equal the loaded type's flag.
                                    boolean isspecialinvoice = invoicetypebill.getBoolean("isspecialinvoice");
                                    isspecialinvoicefilter = new QFilter("yrpg_isspecial","=",isspecialinvoice);

                                    String invoicealltaxcode = invoiceentry.getString("invoicealltaxcode");//多项目税类编码以全角逗号分隔，取第一个
                                    // Only the text before the first separator character is used:
                                    // a value of the form A<sep>B becomes A, and a value without
                                    // the separator is used whole.
                                    int taxcodeindex = invoicealltaxcode.indexOf("\uff0c");
                                    if(taxcodeindex !=-1){
                                        String[] taxcodesplit = invoicealltaxcode.split("\uff0c");
                                        invoicealltaxcode = taxcodesplit[0];
                                    }
                                    // The tax class record is looked up by name, not number, using
                                    // the trimmed code text.
                                    DynamicObject invoicealltaxcodeinfo = BusinessDataServiceHelper.loadSingle("er_taxclasscode"//项目税类编码
                                            ,"id,name"
                                            ,new QFilter[] {new QFilter("name","=",invoicealltaxcode)});
                                    // When no tax class carries that name the filter stays null,
                                    // so rules are then matched without the tax-code dimension.
                                    if(invoicealltaxcodeinfo != null){
                                        // The tax class id is matched against the rule's
                                        // yrpg_invoicealltax multi-value field, with an empty
                                        // field as the alternative.
                                        invoicealltaxcodefilter = new QFilter("yrpg_invoicealltax.fbasedataid.id","=",invoicealltaxcodeinfo.get("id"));
                                        invoicealltaxcodefilter = invoicealltaxcodefilter.or(new QFilter("yrpg_invoicealltax.fbasedataid.id","=",null));
                                    }else {
                                        invoicealltaxcodefilter=null;
                                    }
                                    // Because of the break, when a line has several invoices, the
                                    // first of them in invoiceentry order alone decides the
                                    // invoice type, special flag and tax code used to pick the
                                    // rule.
                                    break;
                        }
                        // Every rule that satisfies all the filters is loaded, but only the first
                        // element of the result is read below. When several rules match, the
                        // outcome depends on the order in which load returns them, and no ordering
                        // is set on this query.
                        DynamicObject[] deductionrecognitios = BusinessDataServiceHelper.load("yrpg_deductionrecognitio"
                                ,"yrpg_nooffset,yrpg_isded,yrpg_invoicetypes,yrpg_invoicealltax," +
                                        "yrpg_isspecial,yrpg_costcenters,yrpg_company,yrpg_expenses"
                                , new QFilter[]{costcenterfilter,companyfilter,billTypefilter
                                        ,isspecialinvoicefilter,invoicetypefilter,invoicealltaxcodefilter
                                        ,expensefilter});
                        // With no matching rule, the line keeps the values oriwriite restored and
                        // its yrpg_nooffset stays false. Its invoice numbers are not added to
                        // invoicenumbers here, so they fall into noinvoicenumbers unless another
                        // line adds them.
                        if(deductionrecognitios.length >0){
                            // yrpg_isded becomes the line's offset flag. yrpg_nooffset is copied
                            // separately, and muchtooneWriteback reads it to find the lines to
                            // reconsider.
                            boolean isded = deductionrecognitios[0].getBoolean("yrpg_isded");
                            boolean nooffset = deductionrecognitios[0].getBoolean("yrpg_nooffset");
                            List<String> filterinvoicenos = new ArrayList<>();
                            expenseentry.set("offset",isded);
                            // A non-deductible result zeroes the line's deductibletax; a
                            // deductible one leaves the amount oriwriite restored.
                            if(!isded){
                                expenseentry.set("deductibletax",new BigDecimal(0));
                            }
                            expenseentry.set("yrpg_nooffset",nooffset);
                            // Every invoice row whose number is in this line's invoicenos gets the
                            // rule's deductible flag. Rows are matched by number, so rows that
                            // repeat one number change together. Non-deductible rows also get
                            // offsetamount zero and their number queued for writebackInvoice; a
                            // number can be queued more than once, which the later IN filter
                            // absorbs.
                            for (DynamicObject invoiceentry : invoiceentrys) {
                                    String invoiceentryno = invoiceentry.getString("invoiceno");
                                    if(invoicenos.contains(invoiceentryno)){
                                        invoiceentry.set("offset_invoice",isded);
                                        if(!isded){
                                            invoiceentry.set("offsetamount",new BigDecimal(0));
                                            invoicenumbers.add(invoiceentryno);
                                        }
                                    }
                                }
                        }
                    }
                }
                //收集不符合非抵扣认定的发票
                DynamicObjectCollection invoiceentrys = bill.getDynamicObjectCollection("invoiceentry");
                // invoicenumbers spans the whole batch, so an invoice number already queued as
                // non-deductible by an earlier line or bill is left out of noinvoicenumbers here.
                for (DynamicObject invoiceentry : invoiceentrys) {
                    String invoiceentryno = invoiceentry.getString("invoiceno");
                    if (!invoicenumbers.contains(invoiceentryno)) {
                        noinvoicenumbers.add(invoiceentryno);
                    }
                }
            }else if (formName.equals("er_dailyreimbursebill")) {
                //offset=false=不抵扣
                //offset=true=抵扣
                billTypefilter = new QFilter("yrpg_billtype","="," ");
                // Daily bills match only rules whose yrpg_billtype is a single space, set just
                // above. The company flag is decided once per bill as in the trip branch, but cost
                // center and expense item come from each line.
                Map<Long,Set<Long>> autoMap = InvoiceUtils.autoMapInvoiceMappingInfo(bill);
                String company = bill.getDynamicObject("company").getString("number");//申请公司
                String costcompany = bill.getDynamicObject("costcompany").getString("number");//费用承担公司
                if (company.equals(costcompany)) {
                    companyfilter = new QFilter("yrpg_company", "=", "1");
                } else {
                    companyfilter = new QFilter("yrpg_company", "=", "0");
                }
                companyfilter = companyfilter.or(new QFilter("yrpg_company","=", " "));

                DynamicObjectCollection expenseentryentitys = bill.getDynamicObjectCollection("expenseentryentity");
                for (DynamicObject expenseentry : expenseentryentitys) {
                    // The per-line cost center std_entrycostcenter and expense item expenseitem
                    // feed the two filters, so lines of one bill can match different rules.
                    DynamicObject entrycostcenter = expenseentry.getDynamicObject("std_entrycostcenter"); //成本中心
                    costcenterfilter = new QFilter("yrpg_costcenters.fbasedataid.id","=",entrycostcenter.get("id"));
                    costcenterfilter = costcenterfilter.or(new QFilter("yrpg_costcenters.fbasedataid.id","=",null));

                    DynamicObject entryexpenseitem = expenseentry.getDynamicObject("expenseitem");//费用项目
                    expensefilter = new QFilter("yrpg_expenses.fbasedataid.id","=",entryexpenseitem.get("id"));
                    expensefilter = expensefilter.or(new QFilter("yrpg_expenses.fbasedataid.id","=",null));
                    //发票过滤
                    List<String> invoicenos = new ArrayList<>();
                    // invoiceno starts as the line's own invoiceno_entry text and is replaced by
                    // invoicenos.get(0) whenever links exist. Manual links are added first, so
                    // with manual [A] and automatic [B] it ends as A; with only automatic links it
                    // is the first automatic one in invoiceentry order.
                    String invoiceno = expenseentry.getString("invoiceno_entry");
                    ArrayList<Long> invoiceentryids = new ArrayList<>();
                    List<DynamicObject> collect = bill.getDynamicObjectCollection("invoiceandexpense").stream()
                        .filter(w -> w.getLong("expenseentryid") == expenseentry.getLong("id") )
                        .collect(Collectors.toList());
                    if(collect.size() > 0){
                        for(int i=0;i<collect.size();i++){
                            long invoiceentryid = collect.get(i).getLong("invoiceentryid");
                            invoiceentryids.add(invoiceentryid);
                        }
                        List<DynamicObject> invoicecoll = bill.getDynamicObjectCollection("invoiceentry").stream()
                                .filter(w -> invoiceentryids.contains(w.getLong("id")))
                                .collect(Collectors.toList());
                        for(int i=0;i<invoicecoll.size();i++){
                            invoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                        }
                        invoiceno = invoicenos.get(0);
                    }
                    Set<Long> aotuinvoiceentryids = autoMap.get(expenseentry.getLong("id"));
                    if(null != aotuinvoiceentryids){
                        List<DynamicObject> invoicecoll = bill
                            .getDynamicObjectCollection("invoiceentry").stream()
                            .filter(w -> aotuinvoiceentryids.contains(w.getLong("id")))
                            .collect(Collectors.toList());
                        for(int i=0;i<invoicecoll.size();i++){
                            invoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                        }
                        invoiceno = invoicenos.get(0);
                    }
                    invoicenos = invoicenos.stream().distinct().collect(Collectors.toList());
                    // The chained assignment clears all three invoice-derived filters for this
                    // line, for the same reason as in the trip branch.
                    isspecialinvoicefilter = invoicetypefilter = invoicealltaxcodefilter = null;
                    DynamicObjectCollection invoiceentrys = bill.getDynamicObjectCollection("invoiceentry");
                    for (DynamicObject invoiceentry : invoiceentrys) {
                        String islinkagedetail = invoiceentry.getString("ismapexpense");
                        if(islinkagedetail.equals("0")){
                            throw new KDBizException("\u53d1\u7968\u660e\u7ec6\u672a\u5173\u8054\u8d39\u7528\u660e\u7ec6\u884c,\u4e0d\u5141\u8bb8\u63d0\u4ea4\uff01");
                        }
                        String invoiceentryno = invoiceentry.getString("invoiceno");
                        // The row that supplies the invoice filters is the first one whose number
                        // equals invoiceno. When the line has no links this is a row carrying the
                        // line's own invoiceno_entry, and when no row matches, the three filters
                        // stay null.
                        if(!invoiceno.equals(invoiceentryno)){
                            continue;
                        }
                                String invoicetype = invoiceentry.getString("invoicetype");
                                DynamicObject invoicetypebill = BusinessDataServiceHelper.loadSingle("er_invoicetype"//发票类型
                                        ,"id,number,isspecialinvoice"
                                        ,new QFilter[] {new QFilter("number","=",invoicetype)});
                                invoicetypefilter = new QFilter("yrpg_invoicetypes.fbasedataid.id","=",invoicetypebill.get("id"));
                                invoicetypefilter = invoicetypefilter.or(new QFilter("yrpg_invoicetypes.fbasedataid.id","=",null));
                                boolean isspecialinvoice = invoicetypebill.getBoolean("isspecialinvoice");
                                isspecialinvoicefilter = new QFilter("yrpg_isspecial","=",isspecialinvoice);

                                String invoicealltaxcode = invoiceentry.getString("invoicealltaxcode");//多项目税类编码以全角逗号分隔，取第一个
                                int taxcodeindex = invoicealltaxcode.indexOf("\uff0c");
                                if(taxcodeindex !=-1){
                                    String[] taxcodesplit = invoicealltaxcode.split("\uff0c");
                                    invoicealltaxcode = taxcodesplit[0];
                                }
                                DynamicObject invoicealltaxcodeinfo = BusinessDataServiceHelper.loadSingle("er_taxclasscode"//项目税类编码
                                        ,"id,name"
                                        ,new QFilter[] {new QFilter("name","=",invoicealltaxcode)});
                                if(invoicealltaxcodeinfo != null){
                                    invoicealltaxcodefilter = new QFilter("yrpg_invoicealltax.fbasedataid.id","=",invoicealltaxcodeinfo.get("id"));
                                    invoicealltaxcodefilter = invoicealltaxcodefilter.or(new QFilter("yrpg_invoicealltax.fbasedataid.id","=",null));
                                }else {
                                    invoicealltaxcodefilter=null;
                                }
                                break;
                    }

                    // The same seven filters as the trip query, in a different array order;
                    // billTypefilter here is the single-space one.
                    DynamicObject[] deductionrecognitios = BusinessDataServiceHelper.load("yrpg_deductionrecognitio"
                        ,"yrpg_nooffset,yrpg_isded,yrpg_invoicetypes,yrpg_invoicealltax," +
                        "yrpg_isspecial,yrpg_costcenters,yrpg_company,yrpg_expenses"
                        ,new QFilter[] {companyfilter,invoicealltaxcodefilter,costcenterfilter
                                ,expensefilter,invoicetypefilter,billTypefilter
                                ,isspecialinvoicefilter});
                    // Matched lines are updated as in the trip branch. The invoice rows changed
                    // are all rows whose number is in invoicenos, not just the row that chose the
                    // rule. A line without links has an empty invoicenos, so its own flags change
                    // but no invoice row does.
                    if(deductionrecognitios.length >0){
                        boolean isded = deductionrecognitios[0].getBoolean("yrpg_isded");
                        boolean nooffset = deductionrecognitios[0].getBoolean("yrpg_nooffset");
                        List<String> filterinvoicenos = new ArrayList<>();
                        expenseentry.set("offset",isded);
                        if(!isded){
                            expenseentry.set("deductibletax",new BigDecimal(0));
                        }
                        expenseentry.set("yrpg_nooffset",nooffset);
                        for (DynamicObject invoiceentry : invoiceentrys) {
                            String invoiceentryno = invoiceentry.getString("invoiceno");
                            if(invoicenos.contains(invoiceentryno)){
                                    invoiceentry.set("offset_invoice",isded);
                                    if(!isded){
                                        invoiceentry.set("offsetamount",new BigDecimal(0));
                                        invoicenumbers.add(invoiceentryno);
                                    }
                            }
                        }
                    }
                }
                //收集不符合非抵扣认定的发票
                DynamicObjectCollection invoiceentrys = bill.getDynamicObjectCollection("invoiceentry");
                // Rows not queued by any earlier line or bill go to noinvoicenumbers; a number can
                // be added once for each row carrying it.
                for (DynamicObject invoiceentry : invoiceentrys) {
                    String invoiceentryno = invoiceentry.getString("invoiceno");
                    if (!invoicenumbers.contains(invoiceentryno)) {
                        noinvoicenumbers.add(invoiceentryno);
                    }
                }
            }else if(formName.equals("er_publicreimbursebill")){
                //offset=false=不抵扣
                //offset=true=抵扣
                billTypefilter = new QFilter("yrpg_billtype","="," ");
                // Public bills use the same matching as daily bills: a single-space bill type set
                // just above, the company flag from company and costcompany, and cost center and
                // expense item taken per line from expenseentryentity.
                Map<Long,Set<Long>> autoMap = InvoiceUtils.autoMapInvoiceMappingInfo(bill);
                String company = bill.getDynamicObject("company").getString("number");//申请公司
                String costcompany = bill.getDynamicObject("costcompany").getString("number");//费用承担公司
                if (company.equals(costcompany)) {
                    companyfilter = new QFilter("yrpg_company", "=", "1");
                } else {
                    companyfilter = new QFilter("yrpg_company", "=", "0");
                }
                companyfilter = companyfilter.or(new QFilter("yrpg_company","=", " "));
                DynamicObjectCollection expenseentryentitys = bill.getDynamicObjectCollection("expenseentryentity");
                for (DynamicObject expenseentry : expenseentryentitys) {
                    DynamicObject entrycostcenter = expenseentry.getDynamicObject("std_entrycostcenter"); //成本中心
                    costcenterfilter = new QFilter("yrpg_costcenters.fbasedataid.id","=",entrycostcenter.get("id"));
                    costcenterfilter = costcenterfilter.or(new QFilter("yrpg_costcenters.fbasedataid.id","=",null));

                    DynamicObject entryexpenseitem = expenseentry.getDynamicObject("expenseitem");//费用项目
                    expensefilter = new QFilter("yrpg_expenses.fbasedataid.id","=",entryexpenseitem.get("id"));
                    expensefilter = expensefilter.or(new QFilter("yrpg_expenses.fbasedataid.id","=",null));

                    List<String> invoicenos = new ArrayList<>();
                    // invoicenos and invoiceno are built exactly as in the daily branch: manual
                    // link rows first, the automatic mapping second, and invoiceno becomes the
                    // first number of that list when any exists.
                    String invoiceno = expenseentry.getString("invoiceno_entry");
                    ArrayList<Long> invoiceentryids = new ArrayList<>();
                    List<DynamicObject> collect = bill.getDynamicObjectCollection("invoiceandexpense").stream()
                            .filter(w -> w.getLong("expenseentryid") == expenseentry.getLong("id") )
                            .collect(Collectors.toList());
                    // When link rows exist, the numbers of their invoice rows fill invoicenos in
                    // invoiceentry order, and the first becomes invoiceno.
                    if(collect.size() > 0){
                        for(int i=0;i<collect.size();i++){
                            long invoiceentryid = collect.get(i).getLong("invoiceentryid");
                            invoiceentryids.add(invoiceentryid);
                        }
                        List<DynamicObject> invoicecoll = bill.getDynamicObjectCollection("invoiceentry").stream()
                                .filter(w -> invoiceentryids.contains(w.getLong("id")))
                                .collect(Collectors.toList());
                        for(int i=0;i<invoicecoll.size();i++){
                            invoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                        }
                        invoiceno = invoicenos.get(0);
                    }
                    // The automatic mapping adds further numbers after the manual ones. invoiceno
                    // is reset to invoicenos.get(0), which stays the first manual number if one
                    // exists.
                    Set<Long> aotuinvoiceentryids = autoMap.get(expenseentry.getLong("id"));
                    if(null != aotuinvoiceentryids){
                        List<DynamicObject> invoicecoll = bill
                                .getDynamicObjectCollection("invoiceentry").stream()
                                .filter(w -> aotuinvoiceentryids.contains(w.getLong("id")))
                                .collect(Collectors.toList());
                        for(int i=0;i<invoicecoll.size();i++){
                            invoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                        }
                        invoiceno = invoicenos.get(0);
                    }
                    invoicenos = invoicenos.stream().distinct().collect(Collectors.toList());
                    isspecialinvoicefilter = invoicetypefilter = invoicealltaxcodefilter = null;
                    DynamicObjectCollection invoiceentrys = bill.getDynamicObjectCollection("invoiceentry");
                    // Each invoice row is first checked for a missing line link. The first row
                    // numbered invoiceno then supplies the type, special-flag and tax-code filters
                    // and ends the loop.
                    for (DynamicObject invoiceentry : invoiceentrys) {
                        String islinkagedetail = invoiceentry.getString("ismapexpense");
                        if(islinkagedetail.equals("0")){
                            throw new KDBizException("\u53d1\u7968\u660e\u7ec6\u672a\u5173\u8054\u8d39\u7528\u660e\u7ec6\u884c,\u4e0d\u5141\u8bb8\u63d0\u4ea4\uff01");
                        }
                        String invoiceentryno = invoiceentry.getString("invoiceno");
                        if(!invoiceno.equals(invoiceentryno)){
                            continue;
                        }
                                String invoicetype = invoiceentry.getString("invoicetype");
                                DynamicObject invoicetypebill = BusinessDataServiceHelper.loadSingle("er_invoicetype"//发票类型
                                        ,"id,number,isspecialinvoice"
                                        ,new QFilter[] {new QFilter("number","=",invoicetype)});
                                invoicetypefilter = new QFilter("yrpg_invoicetypes.fbasedataid.id","=",invoicetypebill.get("id"));
                                invoicetypefilter = invoicetypefilter.or(new QFilter("yrpg_invoicetypes.fbasedataid.id","=",null));
                                boolean isspecialinvoice = invoicetypebill.getBoolean("isspecialinvoice");
                                isspecialinvoicefilter = new QFilter("yrpg_isspecial","=",isspecialinvoice);

                                String invoicealltaxcode = invoiceentry.getString("invoicealltaxcode");//多项目税类编码以全角逗号分隔，取第一个
                                int taxcodeindex = invoicealltaxcode.indexOf("\uff0c");
                                if(taxcodeindex !=-1){
                                    String[] taxcodesplit = invoicealltaxcode.split("\uff0c");
                                    invoicealltaxcode = taxcodesplit[0];
                                }
                                DynamicObject invoicealltaxcodeinfo = BusinessDataServiceHelper.loadSingle("er_taxclasscode"//项目税类编码
                                        ,"id,name"
                                        ,new QFilter[] {new QFilter("name","=",invoicealltaxcode)});
                                if(invoicealltaxcodeinfo != null){
                                    invoicealltaxcodefilter = new QFilter("yrpg_invoicealltax.fbasedataid.id","=",invoicealltaxcodeinfo.get("id"));
                                    invoicealltaxcodefilter = invoicealltaxcodefilter.or(new QFilter("yrpg_invoicealltax.fbasedataid.id","=",null));
                                }else {
                                    invoicealltaxcodefilter=null;
                                }
                                break;
                    }
                    // A match sets offset, deductibletax and yrpg_nooffset on the line, and
                    // offset_invoice and offsetamount on its invoice rows, the same way as for
                    // daily bills.
                    DynamicObject[] deductionrecognitios = BusinessDataServiceHelper.load("yrpg_deductionrecognitio"
                        ,"yrpg_nooffset,yrpg_isded,yrpg_invoicetypes,yrpg_invoicealltax," +
                        "yrpg_isspecial,yrpg_costcenters,yrpg_company,yrpg_expenses"
                        ,new QFilter[]{costcenterfilter,expensefilter,companyfilter
                                ,billTypefilter,isspecialinvoicefilter,invoicetypefilter
                                ,invoicealltaxcodefilter});
                    if(deductionrecognitios.length >0){
                        boolean isded = deductionrecognitios[0].getBoolean("yrpg_isded");
                        boolean nooffset = deductionrecognitios[0].getBoolean("yrpg_nooffset");
                        ArrayList<String> filterinvoicenos = new ArrayList<>();
                        // offset follows yrpg_isded. A non-deductible rule zeroes deductibletax on
                        // the line and offsetamount on each of its invoice rows, and queues those
                        // invoice numbers for writebackInvoice.
                        expenseentry.set("offset",isded);
                        if(!isded){
                            expenseentry.set("deductibletax",new BigDecimal(0));
                        }
                        expenseentry.set("yrpg_nooffset",nooffset);
                        for (DynamicObject invoiceentry : invoiceentrys) {
                            String invoiceentryno = invoiceentry.getString("invoiceno");
                            if(invoicenos.contains(invoiceentryno) ||filterinvoicenos.contains(invoiceentryno)){
                                    invoiceentry.set("offset_invoice",isded);
                                    if(!isded){
                                        invoiceentry.set("offsetamount",new BigDecimal(0));
                                        invoicenumbers.add(invoiceentryno);
                                    }
                            }
                        }
                    }
                }
                //收集不符合非抵扣认定的发票
                DynamicObjectCollection invoiceentrys = bill.getDynamicObjectCollection("invoiceentry");
                // Collects the public bill's invoice numbers that are not queued in the batch-wide
                // invoicenumbers list.
                for (DynamicObject invoiceentry : invoiceentrys) {
                    String invoiceentryno = invoiceentry.getString("invoiceno");
                    if (!invoicenumbers.contains(invoiceentryno)) {
                        noinvoicenumbers.add(invoiceentryno);
                    }
                }
            }else if (formName.equals("er_checkingpaybill")) {
                // Checking-pay bills compare appliercompany with company for the company flag, and
                // take bill type, cost center and expense item from each entryentity row.
                Map<Long,Set<Long>> autoMap = InvoiceUtils.autoMapInvoiceMappingInfo(bill);
                String company = bill.getDynamicObject("appliercompany").getString("number");//申请公司
                String costcompany = bill.getDynamicObject("company").getString("number");//费用承担公司
                if (company.equals(costcompany)) {
                    companyfilter = new QFilter("yrpg_company", "=", "1");
                } else {
                    companyfilter = new QFilter("yrpg_company", "=", "0");
                }
                companyfilter = companyfilter.or(new QFilter("yrpg_company","=", " "));
                // Each entryentity row is matched on its own, with its own bill type, cost center
                // and expense item filters.
                DynamicObjectCollection entryentitys = bill.getDynamicObjectCollection("entryentity");
                for (DynamicObject entryentity : entryentitys) {

                    String reqbilltype = entryentity.getString("yrpg_reqbilltype"); //单据类别
                    // The rule's yrpg_billtype must equal the row's yrpg_reqbilltype text exactly;
                    // this dimension has no blank alternative.
                    billTypefilter = new QFilter("yrpg_billtype","=",reqbilltype);

                    DynamicObject entrycostcenter = entryentity.getDynamicObject("yrpg_costcenter"); //成本中心
                    costcenterfilter = new QFilter("yrpg_costcenters.fbasedataid.id","=",entrycostcenter.get("id"));
                    costcenterfilter = costcenterfilter.or(new QFilter("yrpg_costcenters.fbasedataid.id","=",null));
                    DynamicObject entryexpenseitem = entryentity.getDynamicObject("yrpg_expenseitemed");//费用项目
                    expensefilter = new QFilter("yrpg_expenses.fbasedataid.id","=",entryexpenseitem.get("id"));
                    expensefilter = expensefilter.or(new QFilter("yrpg_expenses.fbasedataid.id","=",null));
                    //发票过滤
                    List<String> invoicenos = new ArrayList<>();
                    // The row's invoicenum field seeds invoiceno, which links from
                    // invoiceandexpense or the automatic map then replace, as in the other
                    // branches.
                    String invoiceno = entryentity.getString("invoicenum");
                    ArrayList<Long> invoiceentryids = new ArrayList<>();
                    // Link rows are matched by the entryentity row's id through the same
                    // expenseentryid column the other bills use.
                    List<DynamicObject> collect = bill.getDynamicObjectCollection("invoiceandexpense").stream()
                            .filter(w -> w.getLong("expenseentryid") == entryentity.getLong("id") )
                            .collect(Collectors.toList());
                    if(collect.size() > 0){
                        for(int i=0;i<collect.size();i++){
                            long invoiceentryid = collect.get(i).getLong("invoiceentryid");
                            invoiceentryids.add(invoiceentryid);
                        }
                        List<DynamicObject> invoicecoll = bill.getDynamicObjectCollection("invoiceentry").stream()
                                .filter(w -> invoiceentryids.contains(w.getLong("id")))
                                .collect(Collectors.toList());
                        for(int i=0;i<invoicecoll.size();i++){
                            invoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                        }
                        invoiceno = invoicenos.get(0);
                    }
                    Set<Long> aotuinvoiceentryids = autoMap.get(entryentity.getLong("id"));
                    if(null != aotuinvoiceentryids){
                        List<DynamicObject> invoicecoll = bill
                                .getDynamicObjectCollection("invoiceentry").stream()
                                .filter(w -> aotuinvoiceentryids.contains(w.getLong("id")))
                                .collect(Collectors.toList());
                        for(int i=0;i<invoicecoll.size();i++){
                            invoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                        }
                        invoiceno = invoicenos.get(0);
                    }
                    invoicenos = invoicenos.stream().distinct().collect(Collectors.toList());
                    isspecialinvoicefilter = invoicetypefilter = invoicealltaxcodefilter = null;
                    DynamicObjectCollection invoiceentrys = bill.getDynamicObjectCollection("invoiceentry");

                    // The same guard and filter selection as the daily branch, with invoiceno
                    // deciding which invoice row feeds the filters.
                    for (DynamicObject invoiceentry : invoiceentrys) {
                        String islinkagedetail = invoiceentry.getString("ismapexpense");
                        if(islinkagedetail.equals("0")){
                            throw new KDBizException("\u53d1\u7968\u660e\u7ec6\u672a\u5173\u8054\u7ed3\u7b97\u660e\u7ec6\u884c,\u4e0d\u5141\u8bb8\u63d0\u4ea4\uff01");
                        }
                        String invoiceentryno = invoiceentry.getString("invoiceno");
                        if(!invoiceno.equals(invoiceentryno)){
                            continue;
                        }
                                String invoicetype = invoiceentry.getString("invoicetype");
                                DynamicObject invoicetypebill = BusinessDataServiceHelper.loadSingle("er_invoicetype"//发票类型
                                        ,"id,number,isspecialinvoice"
                                        ,new QFilter[] {new QFilter("number","=",invoicetype)});
                                invoicetypefilter = new QFilter("yrpg_invoicetypes.fbasedataid.id","=",invoicetypebill.get("id"));
                                invoicetypefilter = invoicetypefilter.or(new QFilter("yrpg_invoicetypes.fbasedataid.id","=",null));
                                boolean isspecialinvoice = invoicetypebill.getBoolean("isspecialinvoice");
                                isspecialinvoicefilter = new QFilter("yrpg_isspecial","=",isspecialinvoice);

                                String invoicealltaxcode = invoiceentry.getString("invoicealltaxcode");//多项目税类编码以全角逗号分隔，取第一个
                                int taxcodeindex = invoicealltaxcode.indexOf("\uff0c");
                                if(taxcodeindex !=-1){
                                    String[] taxcodesplit = invoicealltaxcode.split("\uff0c");
                                    invoicealltaxcode = taxcodesplit[0];
                                }
                                DynamicObject invoicealltaxcodeinfo = BusinessDataServiceHelper.loadSingle("er_taxclasscode"//项目税类编码
                                        ,"id,name"
                                        ,new QFilter[] {new QFilter("name","=",invoicealltaxcode)});
                                if(invoicealltaxcodeinfo != null){
                                    invoicealltaxcodefilter = new QFilter("yrpg_invoicealltax.fbasedataid.id","=",invoicealltaxcodeinfo.get("id"));
                                    invoicealltaxcodefilter = invoicealltaxcodefilter.or(new QFilter("yrpg_invoicealltax.fbasedataid.id","=",null));
                                }else {
                                    invoicealltaxcodefilter=null;
                                }
                                break;
                    }
                    DynamicObject[] deductionrecognitios = BusinessDataServiceHelper.load("yrpg_deductionrecognitio"
                        ,"yrpg_nooffset,yrpg_isded,yrpg_invoicetypes,yrpg_invoicealltax," +
                        "yrpg_isspecial,yrpg_costcenters,yrpg_company,yrpg_expenses"
                        ,new QFilter[]{expensefilter,costcenterfilter,companyfilter
                                ,billTypefilter,isspecialinvoicefilter,invoicetypefilter
                                ,invoicealltaxcodefilter});
                    // For checking-pay rows, a matched rule only sets yrpg_nooffset; yrpg_isded is
                    // not read, and the offset fields on the row and on its invoice rows stay as
                    // loaded. Every invoice number of the row is queued for writebackInvoice,
                    // whatever the rule's flags are.
                    if(deductionrecognitios.length >0){
                        boolean nooffset = deductionrecognitios[0].getBoolean("yrpg_nooffset");
                        ArrayList<String> filterinvoicenos = new ArrayList<>();
                        entryentity.set("yrpg_nooffset",nooffset);
                        for (DynamicObject invoiceentry : invoiceentrys) {
                            String invoiceentryno = invoiceentry.getString("invoiceno");
                            if(invoicenos.contains(invoiceentryno)||filterinvoicenos.contains(invoiceentryno)){
                                invoicenumbers.add(invoiceentryno);
                            }
                        }
                    }
                }
                //收集不符合非抵扣认定的发票
                DynamicObjectCollection invoiceentrys = bill.getDynamicObjectCollection("invoiceentry");
                // Unqueued invoice numbers of the checking-pay bill go to noinvoicenumbers, as in
                // the other branches.
                for (DynamicObject invoiceentry : invoiceentrys) {
                    String invoiceentryno = invoiceentry.getString("invoiceno");
                    if (!invoicenumbers.contains(invoiceentryno)) {
                        noinvoicenumbers.add(invoiceentryno);
                    }
                }
            }
        }
        //保存单据反填单据上明细结果
        SaveServiceHelper.save(bills);
        //反填发票，按非抵扣处理
        writebackInvoice(invoicenumbers);
        //反填不满足非抵扣的发票
        nowritebackInvoice(noinvoicenumbers);

        //多条明细共用同一发票时，重新处理抵扣标记
        muchtooneWriteback(bills);
        
    }

    /**
     * Second pass over the saved bills that undoes non-deductible marking for invoices shared with
     * lines that no rule flagged. For each bill it gathers the invoice numbers of lines whose
     * yrpg_nooffset is false. Then, for each flagged line sharing at least one of those numbers,
     * it clears the flag, and finally it marks the affected invoice rows deductible. The bills are
     * saved again and canwritebackInvoice runs on invoicenumbers; being the last write, it
     * overrides writebackInvoice and nowritebackInvoice for those invoices.
     */
    private void muchtooneWriteback(DynamicObject[] bills) {
        // Batch-wide list of invoice numbers to be written back as deductible by
        // canwritebackInvoice.
        ArrayList<String> invoicenumbers = new ArrayList<>();//发票池中恢复为可抵扣的发票
        for (DynamicObject bill : bills) {
            // The automatic mapping is read again from each bill, which now carries the values
            // saved by the main pass.
            Map<Long,Set<Long>> autoMap = InvoiceUtils.autoMapInvoiceMappingInfo(bill);

                String formName = bill.getDataEntityType().getName();
            if("er_dailyreimbursebill".equals(formName) || "er_publicreimbursebill".equals(formName)){
                //收集可抵扣明细关联的发票号
                List<String> invoicenos = new ArrayList<>();
                DynamicObjectCollection expenseentryentitys = bill.getDynamicObjectCollection("expenseentryentity");
                for (DynamicObject expenseentry : expenseentryentitys) {
                    // Lines with yrpg_nooffset false include those no rule matched, because
                    // oriwriite reset the flag before matching; their invoices count as deductible
                    // uses here.
                    if(!expenseentry.getBoolean("yrpg_nooffset")){
                        String invoiceentryno = expenseentry.getString("invoiceno_entry");
                        ArrayList<Long> invoiceentryids = new ArrayList<>();
                        // Linked invoice rows are found the same two ways as in the main pass,
                        // link rows first and the automatic map second, but every number is kept
                        // rather than just the first.
                        List<DynamicObject> collect = bill.getDynamicObjectCollection("invoiceandexpense").stream()
                                .filter(w -> w.getLong("expenseentryid") == expenseentry.getLong("id") )
                                .collect(Collectors.toList());
                        if(collect.size() > 0){
                            for(int i=0;i<collect.size();i++){
                                long invoiceentryid = collect.get(i).getLong("invoiceentryid");
                                invoiceentryids.add(invoiceentryid);
                            }
                            List<DynamicObject> invoicecoll = bill.getDynamicObjectCollection("invoiceentry").stream()
                                    .filter(w -> invoiceentryids.contains(w.getLong("id")))
                                    .collect(Collectors.toList());
                            for(int i=0;i<invoicecoll.size();i++){
                                invoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                            }
                        }
                        Set<Long> aotuinvoiceentryids = autoMap.get(expenseentry.getLong("id"));
                        if(null != aotuinvoiceentryids){
                            List<DynamicObject> invoicecoll = bill
                                    .getDynamicObjectCollection("invoiceentry").stream()
                                    .filter(w -> aotuinvoiceentryids.contains(w.getLong("id")))
                                    .collect(Collectors.toList());
                            for(int i=0;i<invoicecoll.size();i++){
                                invoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                            }
                        }
                        // invoicenos accumulates across all lines of the bill and is deduplicated
                        // after each one.
                        invoicenos = invoicenos.stream().distinct().collect(Collectors.toList());
                    }

                }
                //非抵扣明细关联的发票若同时关联可抵扣明细，则恢复为抵扣
                ArrayList<String> setinvoicenos = new ArrayList<>();
                // setinvoicenos is a scratch list for one line and is cleared after each flagged
                // line. filterinvoicenos collects, across the bill, the other invoices of flagged
                // lines that were returned to deductible.
                ArrayList<String> filterinvoicenos = new ArrayList<>();
                for (DynamicObject expenseentry : expenseentryentitys) {
                    if(expenseentry.getBoolean("yrpg_nooffset")){
                        // The line's taxamount becomes its deductibletax if the line is returned
                        // to deductible.
                        BigDecimal taxamount = expenseentry.getBigDecimal("taxamount");//税额
                        //非抵扣明细关联的发票号
                        ArrayList<String> entrysetinvoicenos = new ArrayList<>();
                        ArrayList<Long> invoiceentryids = new ArrayList<>();
                        // The flagged line's own invoice numbers go to entrysetinvoicenos, built
                        // from link rows and the automatic map.
                        List<DynamicObject> collect = bill.getDynamicObjectCollection("invoiceandexpense").stream()
                                .filter(w -> w.getLong("expenseentryid") == expenseentry.getLong("id") )
                                .collect(Collectors.toList());
                        if(collect.size() > 0){
                            for(int i=0;i<collect.size();i++){
                                long invoiceentryid = collect.get(i).getLong("invoiceentryid");
                                invoiceentryids.add(invoiceentryid);
                            }
                            List<DynamicObject> invoicecoll = bill.getDynamicObjectCollection("invoiceentry").stream()
                                    .filter(w -> invoiceentryids.contains(w.getLong("id")))
                                    .collect(Collectors.toList());
                            for(int i=0;i<invoicecoll.size();i++){
                                entrysetinvoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                            }
                        }
                        Set<Long> aotuinvoiceentryids = autoMap.get(expenseentry.getLong("id"));
                        if(null != aotuinvoiceentryids){
                            List<DynamicObject> invoicecoll = bill
                                    .getDynamicObjectCollection("invoiceentry").stream()
                                    .filter(w -> aotuinvoiceentryids.contains(w.getLong("id")))
                                    .collect(Collectors.toList());
                            for(int i=0;i<invoicecoll.size();i++){
                                entrysetinvoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                            }
                        }
                        invoicenos = invoicenos.stream().distinct().collect(Collectors.toList());
                        //isset=true 时，该明细其余未共用的发票也一并处理
                        Boolean isset = false;
                        // Worked case: a flagged line is linked to A and B, and A also belongs to
                        // an unflagged line. A is in invoicenos, so the line gets offset true,
                        // deductibletax equal to taxamount and yrpg_nooffset false. B goes to
                        // setinvoicenos and, since isset is true, into filterinvoicenos, so both A
                        // and B become deductible below. With no shared number, the scratch list
                        // is cleared and nothing changes.
                        if(entrysetinvoicenos.size() >0){
                            for(int i=0; i< entrysetinvoicenos.size();i++){
                                if(invoicenos.contains(entrysetinvoicenos.get(i))){
                                    expenseentry.set("offset",true);
                                    expenseentry.set("deductibletax",taxamount);
                                    expenseentry.set("yrpg_nooffset",false);
                                    isset =true;
                                }else {
                                    setinvoicenos.add(entrysetinvoicenos.get(i)) ;
                                }
                            }
                            // The line's remaining invoices are promoted only when at least one
                            // invoice is shared; setinvoicenos is cleared either way, so the next
                            // line starts empty.
                            if(isset){
                                filterinvoicenos.addAll(setinvoicenos);
                            }
                            setinvoicenos.clear();
                        }
                    }
                    //抵扣的明细按税额重置抵扣税额
                    if(expenseentry.getBoolean("offset") ){
                        // Every line with offset true at this point, whether never flagged or just
                        // returned, gets deductibletax set to its full taxamount, replacing the
                        // amount restored by oriwriite.
                        BigDecimal taxamount = expenseentry.getBigDecimal("taxamount");
                        expenseentry.set("deductibletax", taxamount);
                    }
                }

                // Invoice rows whose number is in invoicenos or filterinvoicenos are set
                // deductible, with offsetamount equal to taxamount_invoice, and are queued for
                // canwritebackInvoice. This covers every invoice of an unflagged line, not only
                // the shared ones.
                DynamicObjectCollection invoiceentrys = bill.getDynamicObjectCollection("invoiceentry");
                for (DynamicObject invoiceentry : invoiceentrys) {
                    String invoiceentryno = invoiceentry.getString("invoiceno");
                    BigDecimal taxamount = invoiceentry.getBigDecimal("taxamount_invoice");
                    if(invoicenos.contains(invoiceentryno) || filterinvoicenos.contains(invoiceentryno)){
                        invoiceentry.set("offset_invoice",true);
                        invoiceentry.set("offsetamount",taxamount);
                        invoicenumbers.add(invoiceentryno);
                    }
                }

            }else if("er_checkingpaybill".equals(formName)){
                // Checking-pay bills follow the same two steps on entryentity rows, but only the
                // yrpg_nooffset flag changes; neither the offset fields nor any invoice row of the
                // bill is set.
                List<String> invoicenos = new ArrayList<>();
                DynamicObjectCollection expenseentryentitys = bill.getDynamicObjectCollection("entryentity");
                for (DynamicObject expenseentry : expenseentryentitys) {
                    if(!expenseentry.getBoolean("yrpg_nooffset")){
                        String invoiceentryno = expenseentry.getString("invoicenum");
                        ArrayList<Long> invoiceentryids = new ArrayList<>();
                        List<DynamicObject> collect = bill.getDynamicObjectCollection("invoiceandexpense").stream()
                                .filter(w -> w.getLong("expenseentryid") == expenseentry.getLong("id") )
                                .collect(Collectors.toList());
                        if(collect.size() > 0){
                            for(int i=0;i<collect.size();i++){
                                long invoiceentryid = collect.get(i).getLong("invoiceentryid");
                                invoiceentryids.add(invoiceentryid);
                            }
                            List<DynamicObject> invoicecoll = bill.getDynamicObjectCollection("invoiceentry").stream()
                                    .filter(w -> invoiceentryids.contains(w.getLong("id")))
                                    .collect(Collectors.toList());
                            for(int i=0;i<invoicecoll.size();i++){
                                invoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                            }
                        }
                        Set<Long> aotuinvoiceentryids = autoMap.get(expenseentry.getLong("id"));
                        if(null != aotuinvoiceentryids){
                            List<DynamicObject> invoicecoll = bill
                                    .getDynamicObjectCollection("invoiceentry").stream()
                                    .filter(w -> aotuinvoiceentryids.contains(w.getLong("id")))
                                    .collect(Collectors.toList());
                            for(int i=0;i<invoicecoll.size();i++){
                                invoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                            }
                        }
                        invoicenos = invoicenos.stream().distinct().collect(Collectors.toList());
                    }

                }
                //非抵扣明细关联的发票若同时关联可抵扣明细，则取消非抵扣
                ArrayList<String> setinvoicenos = new ArrayList<>();
                ArrayList<String> filterinvoicenos = new ArrayList<>();
                for (DynamicObject expenseentry : expenseentryentitys) {
                    if(expenseentry.getBoolean("yrpg_nooffset")){
                        expenseentry.getBigDecimal("taxamount");
                        //非抵扣明细关联的发票号
                        ArrayList<String> entrysetinvoicenos = new ArrayList<>();
                        ArrayList<Long> invoiceentryids = new ArrayList<>();
                        List<DynamicObject> collect = bill.getDynamicObjectCollection("invoiceandexpense").stream()
                                .filter(w -> w.getLong("expenseentryid") == expenseentry.getLong("id") )
                                .collect(Collectors.toList());
                        if(collect.size() > 0){
                            for(int i=0;i<collect.size();i++){
                                long invoiceentryid = collect.get(i).getLong("invoiceentryid");
                                invoiceentryids.add(invoiceentryid);
                            }
                            List<DynamicObject> invoicecoll = bill.getDynamicObjectCollection("invoiceentry").stream()
                                    .filter(w -> invoiceentryids.contains(w.getLong("id")))
                                    .collect(Collectors.toList());
                            for(int i=0;i<invoicecoll.size();i++){
                                entrysetinvoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                            }
                        }
                        Set<Long> aotuinvoiceentryids = autoMap.get(expenseentry.getLong("id"));
                        if(null != aotuinvoiceentryids){
                            List<DynamicObject> invoicecoll = bill
                                    .getDynamicObjectCollection("invoiceentry").stream()
                                    .filter(w -> aotuinvoiceentryids.contains(w.getLong("id")))
                                    .collect(Collectors.toList());
                            for(int i=0;i<invoicecoll.size();i++){
                                entrysetinvoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                            }
                        }
                        invoicenos = invoicenos.stream().distinct().collect(Collectors.toList());
                        //isset=true 时，该明细其余未共用的发票也一并处理
                        Boolean isset = false;
                        if(entrysetinvoicenos.size() >0){
                            for(int i=0; i< entrysetinvoicenos.size();i++){
                                // A flagged row sharing any invoice with an unflagged row has its
                                // flag cleared, and its other invoices are carried into
                                // filterinvoicenos, as in the daily branch.
                                if(invoicenos.contains(entrysetinvoicenos.get(i))){
                                    expenseentry.set("yrpg_nooffset",false);
                                    isset =true;
                                }else {
                                    setinvoicenos.add(entrysetinvoicenos.get(i)) ;
                                }
                            }
                            if(isset){
                                filterinvoicenos.addAll(setinvoicenos);
                            }
                            setinvoicenos.clear();
                        }
                    }
                }
                // Every invoice number of unflagged rows, and every extra invoice of returned
                // rows, is queued for canwritebackInvoice.
                invoicenumbers.addAll(invoicenos);
                invoicenumbers.addAll(filterinvoicenos);
            }else if ("er_tripreimbursebill".equals(formName)){
                //收集可抵扣明细关联的发票号
                List<String> invoicenos = new ArrayList<>();
                // Trip bills gather the invoice numbers of unflagged lines across all tripentry
                // rows first, so an invoice shared between lines of different trip rows is found.
                DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
                for (DynamicObject tripentry : tripentrys) {
                    DynamicObjectCollection expenseentryentitys = tripentry.getDynamicObjectCollection("entryentity");
                    for (DynamicObject expenseentry : expenseentryentitys) {

                        // Lines not flagged by a rule add their invoice numbers to the bill-wide
                        // invoicenos list.
                        if(!expenseentry.getBoolean("yrpg_nooffset")){
                            List<String> invoiceno = new ArrayList<>();
                            ArrayList<Long> invoiceentryids = new ArrayList<>();
                            List<DynamicObject> collect = bill.getDynamicObjectCollection("invoiceandexpense").stream()
                                    .filter(w -> w.getLong("expenseentryid") == expenseentry.getLong("id") )
                                    .collect(Collectors.toList());
                            if(collect.size() > 0){
                                for(int i=0;i<collect.size();i++){
                                    long invoiceentryid = collect.get(i).getLong("invoiceentryid");
                                    invoiceentryids.add(invoiceentryid);
                                }
                                List<DynamicObject> invoicecoll = bill.getDynamicObjectCollection("invoiceentry").stream()
                                        .filter(w -> invoiceentryids.contains(w.getLong("id")))
                                        .collect(Collectors.toList());
                                for(int i=0;i<invoicecoll.size();i++){
                                    invoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                                }
                            }
                            Set<Long> aotuinvoiceentryids = autoMap.get(expenseentry.getLong("id"));
                            if(null != aotuinvoiceentryids){
                                List<DynamicObject> invoicecoll = bill
                                    .getDynamicObjectCollection("invoiceentry").stream()
                                    .filter(w -> aotuinvoiceentryids.contains(w.getLong("id")))
                                    .collect(Collectors.toList());
                                for(int i=0;i<invoicecoll.size();i++){
                                    invoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                                }
                            }
                            invoicenos = invoicenos.stream().distinct().collect(Collectors.toList());
                        }
                    }
                }
                //非抵扣明细关联的发票若同时关联可抵扣明细，则恢复为抵扣
                ArrayList<String> setinvoicenos = new ArrayList<>();
                ArrayList<String> filterinvoicenos = new ArrayList<>();
                // A second walk over the tripentry rows handles the flagged lines, using the same
                // return rule as the daily branch.
                DynamicObjectCollection settripentrys = bill.getDynamicObjectCollection("tripentry");
                for (DynamicObject settripentry : settripentrys) {
                    DynamicObjectCollection expenseentryentitys = settripentry.getDynamicObjectCollection("entryentity");
                    for (DynamicObject expenseentry : expenseentryentitys) {
                        if(expenseentry.getBoolean("yrpg_nooffset")){
                            BigDecimal taxamount = expenseentry.getBigDecimal("taxamount");//税额
                            //非抵扣明细关联的发票号
                            ArrayList<String> entrysetinvoicenos = new ArrayList<>();
                            ArrayList<Long> invoiceentryids = new ArrayList<>();
                            List<DynamicObject> collect = bill.getDynamicObjectCollection("invoiceandexpense").stream()
                                .filter(w -> w.getLong("expenseentryid") == expenseentry.getLong("id") )
                                .collect(Collectors.toList());
                            if(collect.size() > 0){
                                for(int i=0;i<collect.size();i++){
                                    long invoiceentryid = collect.get(i).getLong("invoiceentryid");
                                    invoiceentryids.add(invoiceentryid);
                                }
                            List<DynamicObject> invoicecoll = bill.getDynamicObjectCollection("invoiceentry").stream()
                                    .filter(w -> invoiceentryids.contains(w.getLong("id")))
                                    .collect(Collectors.toList());
                                for(int i=0;i<invoicecoll.size();i++){
                                    entrysetinvoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                                }
                            }
                            Set<Long> aotuinvoiceentryids = autoMap.get(expenseentry.getLong("id"));
                            if(null != aotuinvoiceentryids){
                                List<DynamicObject> invoicecoll = bill
                                    .getDynamicObjectCollection("invoiceentry").stream()
                                    .filter(w -> aotuinvoiceentryids.contains(w.getLong("id")))
                                    .collect(Collectors.toList());
                                for(int i=0;i<invoicecoll.size();i++){
                                    entrysetinvoicenos.add(invoicecoll.get(i).getString("invoiceno"));
                                }
                            }
                            invoicenos = invoicenos.stream().distinct().collect(Collectors.toList());
                            //isset=true 时，该明细其余未共用的发票也一并处理
                            Boolean isset = false;
                            if(entrysetinvoicenos.size() >0){
                                for(int i=0; i< entrysetinvoicenos.size();i++){
                                    // Returning a trip line sets offset true, sets deductibletax
                                    // to its taxamount and clears yrpg_nooffset, as for daily
                                    // bills.
                                    if(invoicenos.contains(entrysetinvoicenos.get(i))){
                                        expenseentry.set("offset",true);
                                        expenseentry.set("deductibletax",taxamount);
                                        expenseentry.set("yrpg_nooffset",false);
                                        isset =true;
                                    }else {
                                        setinvoicenos.add(entrysetinvoicenos.get(i)) ;
                                    }
                                }
                                if(isset){
                                    filterinvoicenos.addAll(setinvoicenos);
                                }
                                setinvoicenos.clear();
                            }

                        }
                        //抵扣的明细按税额重置抵扣税额
                        if(expenseentry.getBoolean("offset") ){
                            BigDecimal taxamount = expenseentry.getBigDecimal("taxamount");
                            expenseentry.set("deductibletax", taxamount);
                        }
                    }

                    // This invoice-row update sits inside the tripentry loop, so it runs once per
                    // tripentry row, using filterinvoicenos as accumulated so far. Repeated runs
                    // set the same values and may queue a number more than once.
                    DynamicObjectCollection invoiceentrys = bill.getDynamicObjectCollection("invoiceentry");

                    for (DynamicObject invoiceentry : invoiceentrys) {
                        String invoiceentryno = invoiceentry.getString("invoiceno");
                        // taxamount_invoice is the amount written to offsetamount when the row
                        // becomes deductible.
                        BigDecimal taxamount = invoiceentry.getBigDecimal("taxamount_invoice");
                        if(invoicenos.contains(invoiceentryno) || filterinvoicenos.contains(invoiceentryno)){
                            invoiceentry.set("offset_invoice",true);
                            invoiceentry.set("offsetamount",taxamount);
                            invoicenumbers.add(invoiceentryno);
                        }
                    }

                }
            }


        }

        //保存单据反填单据上明细结果
        SaveServiceHelper.save(bills);
        //反填可抵扣的发票
        canwritebackInvoice(invoicenumbers);
    }

    /**
     * Backs up and restores the original deduction values on expense lines and invoice rows, on
     * each bill before rule matching. A backup field is written only while it is empty, so the
     * first submit records the current values and each later submit puts them back. The backups
     * live on the bill and are persisted by the save in afterExecuteOperationTransaction.
     * Checking-pay bills only have their yrpg_nooffset flags reset.
     */
    private void oriwriite(String formName, DynamicObject bill) {
        //首次提交时备份原始抵扣标记与抵扣税额，再次提交时按备份恢复
        if("er_dailyreimbursebill".equals(formName) || "er_publicreimbursebill".equals(formName)) {
            DynamicObjectCollection expenseentryentitys = bill.getDynamicObjectCollection("expenseentryentity");
            for (DynamicObject expenseentryentity : expenseentryentitys) {
                boolean offset = expenseentryentity.getBoolean("offset");
                BigDecimal deductibletax = expenseentryentity.getBigDecimal("deductibletax");
                String noded = expenseentryentity.getString("yrpg_noded");
                String indedtax = expenseentryentity.getString("yrpg_indedtax");
                // yrpg_noded stores the original offset as the text "true" or "false". An empty
                // value means first submit, so the current flag is recorded; a stored value
                // restores the flag, and any other text leaves offset unchanged.
                if (StringUtils.isEmpty(noded)) {
                    noded = offset ? "true" : "false";
                    expenseentryentity.set("yrpg_noded", noded);
                } else if ("true".equals(noded)) {
                    expenseentryentity.set("offset",true);
                } else if ("false".equals(noded)) {
                    expenseentryentity.set("offset",false);
                }
                // yrpg_indedtax holds deductibletax as text. BigDecimal's toString and its string
                // constructor round-trip value and scale, so 13.00 is stored as "13.00" and
                // restored as 13.00.
                if (StringUtils.isEmpty(indedtax)) {
                    expenseentryentity.set("yrpg_indedtax", deductibletax.toString());
                } else {
                    expenseentryentity.set("deductibletax", new BigDecimal(indedtax));
                }
                // Clearing the flag lets rule matching start with no lines flagged;
                // afterExecuteOperationTransaction sets it again only for lines that a rule
                // matches.
                expenseentryentity.set("yrpg_nooffset",false);
            }
            // Invoice rows use yrpg_orinoded and yrpg_oriindedtax in the same way to back up
            // offset_invoice and offsetamount, so a row zeroed by a previous submit regains its
            // amount before this one decides.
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
                    invoiceentry.set("offset_invoice",true);
                } else if ("false".equals(noded)) {
                    invoiceentry.set("offset_invoice",false);
                }
                if (StringUtils.isEmpty(indedtax)) {
                    invoiceentry.set("yrpg_oriindedtax", deductibletax.toString());
                } else {
                    invoiceentry.set("offsetamount", new BigDecimal(indedtax));
                }
            }
        }else if("er_checkingpaybill".equals(formName)){
            // Checking-pay rows carry no backup fields here; only the rule flag is cleared before
            // matching.
            DynamicObjectCollection expenseentryentitys = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject expenseentryentity : expenseentryentitys) {
                expenseentryentity.set("yrpg_nooffset",false);
            }

        }else if("er_tripreimbursebill".equals(formName)){
            // Trip bills back up each expense line under every tripentry row, then the invoice
            // rows once per bill, with the same fields and rules as the daily and public bills.
            DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
            for (DynamicObject tripentry : tripentrys) {
                DynamicObjectCollection expenseentryentitys = tripentry.getDynamicObjectCollection("entryentity");
                for (DynamicObject expenseentry : expenseentryentitys) {
                    // The current offset and deductibletax are read before any change, so a first
                    // submit records the values as they were left on the line.
                    boolean offset = expenseentry.getBoolean("offset");
                    BigDecimal deductibletax = expenseentry.getBigDecimal("deductibletax");
                    String noded = expenseentry.getString("yrpg_noded");
                    String indedtax = expenseentry.getString("yrpg_indedtax");
                    if (StringUtils.isEmpty(noded)) {
                        noded = offset ? "true" : "false";
                        expenseentry.set("yrpg_noded", noded);
                    } else if ("true".equals(noded)) {
                        expenseentry.set("offset",true);
                    } else if ("false".equals(noded)) {
                        expenseentry.set("offset",false);
                    }
                    if (StringUtils.isEmpty(indedtax)) {
                        expenseentry.set("yrpg_indedtax", deductibletax.toString());
                    } else {
                        expenseentry.set("deductibletax", new BigDecimal(indedtax));
                    }
                    expenseentry.set("yrpg_nooffset",false);
                }
            }
            // Invoice rows are processed after the loop over tripentry rows, once per bill.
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
                    invoiceentry.set("offset_invoice",true);
                } else if ("false".equals(noded)) {
                    invoiceentry.set("offset_invoice",false);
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
     * Writes the non-deductible result onto the rim_invoice records whose invoice_no is in the
     * list. Each record's invoice type decides how: for a special invoice the whole
     * total_tax_amount becomes both yrpg_transferoutnonded and effective_tax_amount; otherwise
     * effective_tax_amount becomes zero and deduction_flag "0". Every record gets
     * yrpg_deduction_flag "0", and all are updated in one call.
     */
    private void writebackInvoice(ArrayList invoicenumbers) {
        QFilter vouchnoFilter = new QFilter("invoice_no", "in", invoicenumbers);
        QFilter[] riminvoicefilters = {vouchnoFilter};
        DynamicObject[] riminvoices = BusinessDataServiceHelper.load("rim_invoice"
            ,"yrpg_deduction_flag,invoice_type,yrpg_transferoutnonded,total_tax_amount,effective_tax_amount,id,invoice_no,deduction_flag"
            ,riminvoicefilters);
        if(riminvoices.length >0){
            for (DynamicObject riminvoice : riminvoices) {
                // The record's invoice_type reference supplies the number used to load the
                // er_invoicetype record and its isspecialinvoice flag.
                String invoicetype = riminvoice.getDynamicObject("invoice_type").getString("number");
                DynamicObject invoicetypebill = BusinessDataServiceHelper.loadSingle("er_invoicetype"//发票类型
                        ,"id,number,isspecialinvoice"
                        ,new QFilter[] {new QFilter("number","=",invoicetype)});
                boolean isspecialinvoice = invoicetypebill.getBoolean("isspecialinvoice");
                // Example: a special invoice with total_tax_amount 130.00 ends with
                // yrpg_transferoutnonded 130.00 and effective_tax_amount 130.00, while a
                // non-special one ends with effective_tax_amount 0 and deduction_flag "0".
                if(isspecialinvoice){
                    BigDecimal totaltaxamount = riminvoice.getBigDecimal("total_tax_amount");
                    riminvoice.set("yrpg_transferoutnonded",totaltaxamount);
                    riminvoice.set("effective_tax_amount",totaltaxamount);
                }else {
                    riminvoice.set("effective_tax_amount",new BigDecimal(0));
                    riminvoice.set("deduction_flag","0");
                }
                                riminvoice.set("yrpg_deduction_flag","0");
            }
            // The update runs only when at least one record was loaded; an empty result skips the
            // call.
            SaveServiceHelper.update(riminvoices);
        }
    }

    /**
     * Resets the rim_invoice records that no rule marked non-deductible: yrpg_deduction_flag takes
     * the value of the record's deduction_flag and the transfer-out amount is zeroed, leaving
     * effective_tax_amount as stored. It runs after writebackInvoice, so for a number queued in
     * both lists these two fields end with the values set here.
     */
    private void nowritebackInvoice(ArrayList noinvoicenumbers) {
        QFilter vouchnoFilter = new QFilter("invoice_no", "in", noinvoicenumbers);
        QFilter[] riminvoicefilters = {vouchnoFilter};
        DynamicObject[] riminvoices = BusinessDataServiceHelper.load("rim_invoice"
                ,"yrpg_deduction_flag,yrpg_transferoutnonded,total_tax_amount,effective_tax_amount,id,invoice_no,deduction_flag"
                ,riminvoicefilters);
        if(riminvoices.length >0){
            for (DynamicObject riminvoice : riminvoices) {
                // deduction_flag is copied as stored, so the yrpg copy mirrors the record's own
                // flag.
                String deduction = riminvoice.getString("deduction_flag");
                riminvoice.set("yrpg_deduction_flag",deduction);
                riminvoice.set("yrpg_transferoutnonded",new BigDecimal(0));
            }
            SaveServiceHelper.update(riminvoices);
        }
    }

    /**
     * Final write for the invoices that muchtooneWriteback returned to deductible:
     * yrpg_deduction_flag becomes "1", effective_tax_amount goes back to total_tax_amount and the
     * transfer-out amount becomes zero. Because it is called last, it overrides the other two
     * writebacks for these numbers. deduction_flag is not among the fields set, so a non-special
     * invoice given "0" by writebackInvoice keeps that value.
     */
    private void canwritebackInvoice(ArrayList invoicenumbers) {
        QFilter vouchnoFilter = new QFilter("invoice_no", "in", invoicenumbers);
        QFilter[] riminvoicefilters = {vouchnoFilter};
        DynamicObject[] riminvoices = BusinessDataServiceHelper.load("rim_invoice"
                ,"yrpg_deduction_flag,yrpg_transferoutnonded,total_tax_amount,effective_tax_amount,id,invoice_no,deduction_flag"
                ,riminvoicefilters);
        if(riminvoices.length >0){
            for (DynamicObject riminvoice : riminvoices) {
                // Every loaded record is set the same way, and an empty result skips the update.
                riminvoice.set("yrpg_deduction_flag","1");
                BigDecimal totaltaxamount = riminvoice.getBigDecimal("total_tax_amount");
                riminvoice.set("effective_tax_amount", totaltaxamount);
                riminvoice.set("yrpg_transferoutnonded",new BigDecimal(0));
            }
            SaveServiceHelper.update(riminvoices);
        }
    }


}
