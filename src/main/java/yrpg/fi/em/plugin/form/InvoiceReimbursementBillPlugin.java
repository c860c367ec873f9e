/*
 * Drives the tax fields and generated payment rows of an invoice reimbursement bill. Two keyword
 * lists from the em app's custom parameters decide which invoiceentry rows qualify: the remark
 * must contain some remark keyword and the goods name must equal one of the goods names.
 * Qualifying rows unlock yrpg_vat, yrpg_othertaxes and yrpg_proxytaxtype. propertyChanged and
 * afterDeleteRow also give each qualifying row an accountentry row, linked through yrpg_invoiceno.
 * Its amount is computed from the invoice row by proxy tax type. When either list is empty,
 * afterBindData, afterDeleteRow and invoice identity edits do nothing.
 */
package yrpg.fi.em.plugin.form;

import com.alibaba.druid.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

//发票报销单
public class InvoiceReimbursementBillPlugin extends AbstractBillPlugIn {
    private String invoiceInfoEntityName ="invoiceentry";//明细分录
    /**
     * Both lists are filled once, by field initializers, when the plugin instance is created, so
     * this instance keeps the parameter values read at that moment.
     */
    private ArrayList<String> goodsName= getParamApp("invoicegoodsname");//发票商品命名
    private ArrayList<String> remark = getParamApp("remark_invoice");//商品备注
    /**
     * Reads one custom parameter of the em app from the parameter cache and keeps each split piece
     * that is not blank after trimming. Pieces are added untrimmed, e.g. "A； B；" gives [A, " B"],
     * and goods names are later matched with exact equals, so spaces in the parameter matter.
     */
    private ArrayList<String> getParamApp(String key) {

        AppInfo ptstDemo = AppMetadataCache.getAppInfo("em");
        String appId = ptstDemo.getId();
        AppCustomParam appParam = new AppCustomParam(appId);
        Map<String, String> params = SystemParamServiceHelper.loadAppCustomParameterFromCache(appParam);
        // 参数值以全角分号分隔
        String paramStr = String.valueOf(params.get(key)) ;
        ArrayList<String> paramList = new ArrayList<>();
        for(String s: paramStr.split("；")){
            if(!StringUtils.isEmpty(s.trim())){
                paramList.add(s);
            }
        }
        return paramList;
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //如果为空,则不进行而已的操作
        if (goodsName.isEmpty()||remark.isEmpty()){
            return;
        }
        DynamicObjectCollection invoiceInfoEntitys = this.getModel().getEntryEntity(invoiceInfoEntityName);
        // Hidden first so the columns stay hidden unless a qualifying row is found below; once one
        // row shows them, a later non-qualifying row does not hide them again.
        this.getView().setVisible(false,"yrpg_vat");
        this.getView().setVisible(false,"yrpg_othertaxes");
        this.getView().setVisible(false,"yrpg_proxytaxtype");
        if(invoiceInfoEntitys.size()>0){
            for (DynamicObject row : invoiceInfoEntitys) {

                int index = invoiceInfoEntitys.indexOf(row);
                String remark_invoice = row.getString("remark_invoice");
                String invoicegoodsname = row.getString("invoicegoodsname");
                if( isContains(remark_invoice,remark)&& goodsName.contains(invoicegoodsname) ) {
                    this.getView().setVisible(true,"yrpg_vat");
                    this.getView().setVisible(true,"yrpg_othertaxes");
                    this.getView().setVisible(true,"yrpg_proxytaxtype");
                    //字段可录入
                    this.getView().setEnable(true,index,"yrpg_vat");
                    this.getView().setEnable(true,index,"yrpg_othertaxes");
                    this.getView().setEnable(true,index,"yrpg_proxytaxtype");
                }else  {
                    this.getView().setEnable(false,index,"yrpg_vat");
                    this.getView().setEnable(false,index,"yrpg_othertaxes");
                    this.getView().setEnable(false,index,"yrpg_proxytaxtype");
                }
            }
        }
        //现有的是否明细分录中有数据
        DynamicObjectCollection accountentry = this.getModel().getEntryEntity("accountentry");
        for (DynamicObject row : accountentry){
            int index = accountentry.indexOf(row);

            // Rows carrying an invoice number get supplier, payer name and amount locked; rows
            // without one stay editable.
            if (!StringUtils.isEmpty(row.getString("yrpg_invoiceno"))){
                this.getView().setEnable(false,index,"supplier","payername","orireceiveamount");
            }
        }

    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        if (fieldKey.equals("invoiceno")||fieldKey.equals("remark_invoice")||fieldKey.equals("invoicegoodsname")) {
            //如果为空,则不进行而已的操作
            if (goodsName.isEmpty()||remark.isEmpty()){
                return;
            }
            String remark_invoice = String.valueOf(this.getModel().getValue("remark_invoice", rowIndex));
            String invoicegoodsname = String.valueOf(this.getModel().getValue("invoicegoodsname", rowIndex));
            String yrpg_proxytaxtype = String.valueOf(this.getModel().getValue("yrpg_proxytaxtype", rowIndex));

            if (StringUtils.isEmpty(remark_invoice)||StringUtils.isEmpty(  invoicegoodsname)){
                return;
            }
            if(isContains(remark_invoice,remark)&& goodsName.contains(invoicegoodsname)) {
                this.getView().setVisible(true,"yrpg_vat");
                this.getView().setVisible(true,"yrpg_othertaxes");
                this.getView().setVisible(true,"yrpg_proxytaxtype");
                //字段可录入
                this.getView().setEnable(true,rowIndex,"yrpg_vat");
                this.getView().setEnable(true,rowIndex,"yrpg_othertaxes");
                this.getView().setEnable(true,rowIndex,"yrpg_proxytaxtype");
                DynamicObjectCollection invoiceInfoEntitys = this.getModel().getEntryEntity(invoiceInfoEntityName);
                DynamicObject row = invoiceInfoEntitys.get(rowIndex);
                String curInvoiceno = row.getString("invoiceno");
                // When the invoice number itself changed, the old number comes from the change so
                // the row linked under it is removed too; e.g. changing INV1 to INV2 deletes rows
                // tagged INV1 or INV2, then adds one INV2 row.
                String oldInvoiceno = fieldKey.equals("invoiceno") ? String.valueOf(changeData.getOldValue()) : curInvoiceno;
                DynamicObjectCollection accountentry = this.getModel().getEntryEntity("accountentry");
                List<Integer> sameRows = new ArrayList<>();
                for (int i = 0; i < accountentry.size(); i++) {
                    String no = accountentry.get(i).getString("yrpg_invoiceno");
                    if (!StringUtils.isEmpty(no) && (no.equals(curInvoiceno) || no.equals(oldInvoiceno))) {
                        sameRows.add(i);
                    }
                }
                // Deleting from the highest index down keeps the lower collected indexes valid;
                // e.g. matches at 1 and 3 are removed as 3, then 1.
                for (int i = sameRows.size() - 1; i >= 0; i--) {
                    this.getModel().deleteEntryRow("accountentry", sameRows.get(i));
                }
                addAccountInfoEntity(row);
            }else {
                // A row that no longer qualifies only has its tax fields locked; its existing
                // accountentry row and the column visibility stay as they are.
                this.getView().setEnable(false,rowIndex,"yrpg_vat");
                this.getView().setEnable(false,rowIndex,"yrpg_othertaxes");
                this.getView().setEnable(false,rowIndex,"yrpg_proxytaxtype");
            }
        }

        // This branch does not check the keyword lists; it acts only once a proxy tax type is
        // chosen on the row.
        if (fieldKey.equals("yrpg_vat")||fieldKey.equals("yrpg_othertaxes")||fieldKey.equals("yrpg_proxytaxtype") ) {
            DynamicObjectCollection invoiceInfoEntitys = this.getModel().getEntryEntity(invoiceInfoEntityName);
            DynamicObject row = invoiceInfoEntitys.get(rowIndex);
            String invoiceno = row.getString("invoiceno");
            //判断是否计算税金
            if (StringUtils.isEmpty(row.getString("yrpg_proxytaxtype"))){
                return;
            }
            DynamicObjectCollection accountentry = this.getModel().getEntryEntity("accountentry");
            List<DynamicObject> accountentrys = (List) accountentry.stream().filter(q -> q.getString("yrpg_invoiceno").equals(invoiceno)).collect(Collectors.toList());
            // The amount is written back only when exactly one accountentry row carries this
            // invoice number. With none or several, or a tax type other than the two handled
            // values, nothing changes.
            if(accountentrys.size()==1){
                DynamicObject adynRow = accountentrys.get(0);

                if (row.getString("yrpg_proxytaxtype").equals("居民个人")){
                    BigDecimal amount =computeOrireceiveamount(row);
                    this.getModel().setValue("orireceiveamount",amount,accountentry.indexOf(adynRow));
                    this.getModel().setValue("receiveamount",amount,accountentry.indexOf(adynRow));
                }else if (row.getString("yrpg_proxytaxtype").equals("非居民个人")){
                    BigDecimal amount =computeOrireceiveNoamount(row);
                    this.getModel().setValue("orireceiveamount",amount,accountentry.indexOf(adynRow));
                    this.getModel().setValue("receiveamount",amount,accountentry.indexOf(adynRow));
                }
            }

        }
    }
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs aft) {
        super.afterDeleteRow(aft);
        String name = aft.getEntryProp().getName();
        if(name.equals(invoiceInfoEntityName)){
            //如果为空,则不进行而已的操作
            if (goodsName.isEmpty()||remark.isEmpty()){
                return;
            }
            DynamicObjectCollection invoiceInfoEntitys = this.getModel().getEntryEntity(invoiceInfoEntityName);
            List<DynamicObject> taxList = (List) invoiceInfoEntitys.stream().filter(row -> (isContains(row.getString("remark_invoice"),remark)&& goodsName.contains(row.getString("invoicegoodsname")) )).collect(Collectors.toList());
            if (taxList.size()>0){
                this.getView().setVisible(true,"yrpg_vat");
                this.getView().setVisible(true,"yrpg_othertaxes");
                this.getView().setVisible(true,"yrpg_proxytaxtype");

            }else {
                this.getView().setVisible(false,"yrpg_vat");
                this.getView().setVisible(false,"yrpg_othertaxes");
                this.getView().setVisible(false,"yrpg_proxytaxtype");
            }
            // 删除逻辑，先清空带发票号的领款分录，再按发票分录重新生成
            DynamicObjectCollection entity = this.getModel().getEntryEntity("accountentry");
            List<Integer> trueRow = (List<Integer>)( entity.stream().filter(a->!a.getString("yrpg_invoiceno").equals("")).map(a -> entity.indexOf(a))).collect(Collectors.toList());
            int riw=0;
            // Rows are deleted one at a time and the tagged rows are collected again after each
            // deletion, because each deletion shifts the indexes of the rows after it.
            while (trueRow.size()>0){
                this.getModel().deleteEntryRow("accountentry",trueRow.get(0));
                DynamicObjectCollection newEntity = this.getModel().getEntryEntity("accountentry");
                trueRow =(List<Integer>)( newEntity.stream().filter(a->!a.getString("yrpg_invoiceno").equals("")).map(a -> entity.indexOf(a))).collect(Collectors.toList());
                riw=riw+1;
            }
            if (taxList.size()>0) {
                for (DynamicObject row : taxList) {
                    addAccountInfoEntity(row);
                }
            }
        }
    }
    /**
     * Appends one accountentry row for an invoice row. The amount comes from
     * computeOrireceiveamount or computeOrireceiveNoamount by proxy tax type, or is zero for any
     * other type. The same value goes to orireceiveamount and receiveamount, and the amount cell
     * is locked.
     */
    public void addAccountInfoEntity(DynamicObject row) {
        String invoiceno = row.getString("invoiceno");
        BigDecimal amount = BigDecimal.ZERO;
        //判断是否计算税金
        if ("居民个人".equals(row.getString("yrpg_proxytaxtype"))) {
            amount = computeOrireceiveamount(row);//计算原币领款金额
        }else if ("非居民个人".equals(row.getString("yrpg_proxytaxtype"))){
            amount = computeOrireceiveNoamount(row);//计算原币领款金额
        }
        int newEntryRow = this.getModel().createNewEntryRow("accountentry");
        this.getView().setEnable(false,newEntryRow,"orireceiveamount");
        this.getModel().setValue("yrpg_invoiceno", invoiceno, newEntryRow);
        this.getModel().setValue("orireceiveamount",amount, newEntryRow);
        this.getModel().setValue("receiveamount",amount, newEntryRow);
        // Set without a row index, unlike the other values written here.
        this.getModel().setValue("payertype","bd_supplier");
        QFilter qFilter = new QFilter("number", "=", "114247");
        // Payee data comes from the supplier matched by the fixed number filter. Only default bank
        // entries are copied, so if several are marked default the last one's values remain.
        DynamicObject supplier = BusinessDataServiceHelper.loadSingle("bd_supplier", "entry_bank,entry_bank.bankaccount,entry_bank.accountname,entry_bank.bank,entry_bank.isdefault_bank", qFilter.toArray());
        // If no supplier matches, the new row keeps only the invoice number and amounts.
        if (supplier!=null){
            for (DynamicObject entryBank : supplier.getDynamicObjectCollection("entry_bank")) {
                boolean isdefaultBank = entryBank.getBoolean("isdefault_bank");
                if (isdefaultBank){
                    this.getModel().setValue("supplier",supplier, newEntryRow);
                    this.getModel().setValue("payername",entryBank.getString("accountname"),newEntryRow);
                    this.getModel().setValue("payeraccount",entryBank.getString("bankaccount"),newEntryRow);
                    this.getModel().setValue("yrpg_payeraccount",entryBank.getString("bankaccount"),newEntryRow);
                    this.getModel().setValue("payerbank",entryBank.getDynamicObject("bank"),newEntryRow);
                    this.getView().setEnable(false,newEntryRow,"supplier","payername");
                }
            }
        }
        this.getView().updateView("accountentry");
    }

    /**
     * Amount for a 居民个人 row. The untaxed invoice amount becomes a base: 80 percent above 4000, the
     * amount less 800 above 800, else the result is zero; yrpg_othertaxes is then subtracted. The
     * base is charged 20 percent up to 20000, 30 percent less 2000 up to 50000, and 40 percent
     * less 7000 above that. E.g. 5000 with other taxes 100: 3900, giving 780.
     */
    public BigDecimal  computeOrireceiveamount(DynamicObject row) {
        //居民个人算税
        BigDecimal eight = new BigDecimal(800);
        BigDecimal invoicenotaxamount = row.getBigDecimal("invoicenotaxamount");
        BigDecimal yrpgOthertaxes = row.getBigDecimal("yrpg_othertaxes");
        BigDecimal incomeTax=null;//预扣所得税
        if (invoicenotaxamount.compareTo(new BigDecimal(4000))>0){
            incomeTax = invoicenotaxamount.multiply(new BigDecimal("0.8")).subtract(yrpgOthertaxes);
        }else if(invoicenotaxamount.compareTo(new BigDecimal(800))>0){
            incomeTax = invoicenotaxamount.subtract(eight).subtract(yrpgOthertaxes);

        }else {
            return BigDecimal.ZERO;
        }

        // Other taxes can push the base to zero or below, which yields zero rather than a negative
        // amount.
        if (incomeTax.compareTo(BigDecimal.ZERO)<=0){
            return BigDecimal.ZERO;
        }else if (incomeTax.compareTo(new BigDecimal(20000))<=0){
            return  incomeTax.multiply(new BigDecimal("0.2"));
        }else if (incomeTax.compareTo(new BigDecimal(20000))>0
                && incomeTax.compareTo(new BigDecimal(50000))<=0){
           return  incomeTax.multiply(new BigDecimal("0.3")).subtract(new BigDecimal(2000));
        }else if (incomeTax.compareTo(new BigDecimal(50000))>0){
            return  incomeTax.multiply(new BigDecimal("0.4")).subtract(new BigDecimal(7000));
        }
        return BigDecimal.ZERO;
    }

    /**
     * Amount for a 非居民个人 row. The base is 80 percent of the untaxed invoice amount less
     * yrpg_othertaxes, with no 800 threshold, and seven bands run from 3 percent up to 3000 to 45
     * percent less 15160 above 80000. E.g. 10000 with no other taxes: base 8000 falls in the 3000
     * to 12000 band, so 8000 × 0.1 − 210 = 590.
     */
    public BigDecimal computeOrireceiveNoamount(DynamicObject row) {
        BigDecimal invoicenotaxamount = row.getBigDecimal("invoicenotaxamount");
        BigDecimal yrpgOthertaxes = row.getBigDecimal("yrpg_othertaxes");
        BigDecimal incomeTax = invoicenotaxamount.multiply(new BigDecimal("0.8")).subtract(yrpgOthertaxes);
        if (incomeTax.compareTo(BigDecimal.ZERO)<=0){
            return BigDecimal.ZERO;
        }else if (incomeTax.compareTo(new BigDecimal(3000))<=0){
            return  incomeTax.multiply(new BigDecimal("0.03"));
        }else if (incomeTax.compareTo(new BigDecimal(3000))>0
                && incomeTax.compareTo(new BigDecimal(12000))<=0){
            return  incomeTax.multiply(new BigDecimal("0.1")).subtract(new BigDecimal(210));
        }else if (incomeTax.compareTo(new BigDecimal(12000))>0
                && incomeTax.compareTo(new BigDecimal(25000))<=0){
            return  incomeTax.multiply(new BigDecimal("0.2")).subtract(new BigDecimal(1410));
        }else if (incomeTax.compareTo(new BigDecimal(25000))>0
                && incomeTax.compareTo(new BigDecimal(35000))<=0){
            return  incomeTax.multiply(new BigDecimal("0.25")).subtract(new BigDecimal(2660));
        }else if (incomeTax.compareTo(new BigDecimal(35000))>0
                && incomeTax.compareTo(new BigDecimal(55000))<=0){
            return  incomeTax.multiply(new BigDecimal("0.30")).subtract(new BigDecimal(4410));
        }else if (incomeTax.compareTo(new BigDecimal(55000))>0
                && incomeTax.compareTo(new BigDecimal(80000))<=0){
           return  incomeTax.multiply(new BigDecimal("0.35")).subtract(new BigDecimal(7160));
        }else if (incomeTax.compareTo(new BigDecimal(80000))>0 ){
            return  incomeTax.multiply(new BigDecimal("0.45")).subtract(new BigDecimal(15160));
        }
        return BigDecimal.ZERO;
    }
    //判断字符串中是否有存在进行比较
    private  Boolean isContains(String  str, ArrayList<String> list){
        for (String s : list) {
            if (str.contains(s)){
                return true;
            }
        }
        return false;
    }
}
