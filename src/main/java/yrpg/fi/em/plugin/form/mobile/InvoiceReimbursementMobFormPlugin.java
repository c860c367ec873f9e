/*
 * Drives a mobile reimbursement form so that invoice rows matching configured remark and
 * goods-name lists show three tax fields and get a generated account row carrying a computed
 * amount. Both lists are read once, when the plugin is constructed, from the custom parameters of
 * the em application. The visibility and row-generation paths return early when either list is
 * empty. afterBindData and afterDeleteRow recheck every invoice row, propertyChanged rechecks only
 * the edited row, and all three use isContains for the remark and an exact list match for the
 * goods name. Generated account rows are tied to invoice rows only by the shared invoice number,
 * which is how they are found again for amount updates and removal.
 */
package yrpg.fi.em.plugin.form.mobile;

import com.alibaba.druid.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.AppCustomParam;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.sdk.plugin.Plugin;

public class InvoiceReimbursementMobFormPlugin extends AbstractMobFormPlugin implements Plugin {

    /**
     * Key of the invoice card entry, used both for the model's entry data and for the card entry
     * control.
     */
    private String invoiceInfoEntityName = "invoiceentry";
    /**
     * Filled during construction, so each plugin instance keeps the parameter values it started
     * with; goods names must equal an invoice row's goods name exactly.
     */
    private ArrayList<String> goodsName = getParamApp("invoicegoodsname");
    /**
     * Remark fragments are matched as substrings of an invoice row's remark through isContains.
     */
    private ArrayList<String> remark = getParamApp("remark_invoice");

    /**
     * Reads the value under key from the em application's cached custom parameters and splits it
     * on the full-width semicolon, dropping pieces that are blank after trimming but keeping the
     * kept pieces untrimmed; for example "A；；B " yields [A, B ]. A missing key becomes the text
     * "null" through String.valueOf, giving a one-element list rather than an empty one.
     */
    private ArrayList<String> getParamApp (String key) {
        AppInfo ptstDemo = AppMetadataCache.getAppInfo("em");
        String appId = ptstDemo.getId();
        AppCustomParam appParam = new AppCustomParam(appId);
        Map<String, String> params = SystemParamServiceHelper.loadAppCustomParameterFromCache(appParam);
        String paramStr = String.valueOf(params.get(key));
        ArrayList<String> paramList = new ArrayList<>();
        for (String s : paramStr.split("；")) {
            if (!StringUtils.isEmpty(s.trim())) {
                paramList.add(s);
            }
        }
        return paramList;
    }

    //将应用参数不拆分返回一个字符串
    private String getParamApp1 (String key) {
        AppInfo ptstDemo = AppMetadataCache.getAppInfo("em");
        String appId = ptstDemo.getId();
        AppCustomParam appParam = new AppCustomParam(appId);
        Map<String, String> params = SystemParamServiceHelper.loadAppCustomParameterFromCache(appParam);
        return String.valueOf(params.get(key));
    }

    /**
     * Reapplies tax-field visibility to every invoice row, then locks the receivable amount on
     * account rows that carry an invoice number, the same rows addAccountInfoEntity creates.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Returning here also skips the account-row locking below, so with either list empty no
        // amounts are locked on load.
        if (this.goodsName.isEmpty() || this.remark.isEmpty())return;
        DynamicObjectCollection invoiceInfoEntitys = this.getModel().getEntryEntity(invoiceInfoEntityName);
        CardEntry cardEntry = (CardEntry) this.getControl(invoiceInfoEntityName);

        if (invoiceInfoEntitys.size() > 0) {
            for (DynamicObject row : invoiceInfoEntitys) {
                // indexOf gives the row's position, which is the row index the card entry control
                // expects.
                int index = invoiceInfoEntitys.indexOf(row);
                String remark_invoice = row.getString("remark_invoice");
                String invoicegoodsname = row.getString("invoicegoodsname");

                // The remark needs to contain any configured fragment, while the goods name must
                // equal a configured entry; a remark "labor fee" with fragment "labor" and a
                // listed goods name shows and enables the three tax fields.
                if (isContains(remark_invoice, this.remark) && this.goodsName.contains(invoicegoodsname)) {
                    cardEntry.setChildVisible(true, index, new String[]{"yrpg_vat"});
                    cardEntry.setChildVisible(true, index, new String[]{"yrpg_othertaxes"});
                    cardEntry.setChildVisible(true, index, new String[]{"yrpg_proxytaxtype"});
                    cardEntry.setChildEnable(true, index, new String[]{"yrpg_vat"});
                    cardEntry.setChildEnable(true, index, new String[]{"yrpg_othertaxes"});
                    cardEntry.setChildEnable(true, index, new String[]{"yrpg_proxytaxtype"});
                }else {
                    // Non-matching rows are only hidden; their enable state is left unchanged.
                    cardEntry.setChildVisible(false, index, new String[]{"yrpg_vat"});
                    cardEntry.setChildVisible(false, index, new String[]{"yrpg_othertaxes"});
                    cardEntry.setChildVisible(false, index, new String[]{"yrpg_proxytaxtype"});
                }

            }
        }

        DynamicObjectCollection accountentry = this.getModel().getEntryEntity("accountentry");
        for (DynamicObject row : accountentry) {
            int index = accountentry.indexOf(row);
            String yrpgInvoiceno = row.getString("yrpg_invoiceno");
            if (!yrpgInvoiceno.equals("")) {
                // The view, not the card entry control, disables the amount for this row index.
                this.getView().setEnable(false, index, new String[]{"orireceiveamount"});
            }
        }
    }

    /**
     * Handles two groups of invoice fields: changing the invoice number, remark or goods name
     * re-evaluates the row and regenerates its account row, while changing any of the three tax
     * fields recomputes the amount on the account row already generated.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        // Only the first change entry is read, so when one change set covers several rows only the
        // first row is handled.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();

        if (fieldKey.equals("invoiceno") || fieldKey.equals("remark_invoice") || fieldKey.equals("invoicegoodsname")) {
            if (this.goodsName.isEmpty() || this.remark.isEmpty()) {
                return;
            }
            CardEntry cardEntry = (CardEntry) this.getControl(invoiceInfoEntityName);
            String remark_invoice = (String) this.getModel().getValue("remark_invoice", rowIndex);
            String invoicegoodsname = (String) this.getModel().getValue("invoicegoodsname", rowIndex);
            // An empty remark or goods name ends handling before visibility is touched, so the tax
            // fields keep their earlier state until both are filled.
            if (StringUtils.isEmpty(remark_invoice)) {
                return;
            }
            if (StringUtils.isEmpty(invoicegoodsname)) {
                return;
            }
            if (isContains(remark_invoice, this.remark) && this.goodsName.contains(invoicegoodsname)) {
                cardEntry.setChildVisible(true, rowIndex, new String[]{"yrpg_vat"});
                cardEntry.setChildVisible(true, rowIndex, new String[]{"yrpg_othertaxes"});
                cardEntry.setChildVisible(true, rowIndex, new String[]{"yrpg_proxytaxtype"});
                cardEntry.setChildEnable(true, rowIndex, new String[]{"yrpg_vat"});
                cardEntry.setChildEnable(true, rowIndex, new String[]{"yrpg_othertaxes"});
                cardEntry.setChildEnable(true, rowIndex, new String[]{"yrpg_proxytaxtype"});

                //读取基础信息
                DynamicObjectCollection invoiceInfoEntitys = this.getModel().getEntryEntity(invoiceInfoEntityName);
                DynamicObject row = invoiceInfoEntitys.get(rowIndex);

                Object oldValue = changeData.getOldValue();
                // When the invoice number itself changed, the old value identifies the account
                // rows to remove; for remark or goods-name changes the current number is used.
                // Changing INV1 to INV2 removes rows tagged INV1 before a row for INV2 is added.
                String oldInvoiceno = fieldKey.equals("invoiceno") ? (oldValue == null ? "" : oldValue.toString()) : row.getString("invoiceno");
                if (!StringUtils.isEmpty(oldInvoiceno)) {
                    DynamicObjectCollection accountentry = this.getModel().getEntryEntity("accountentry");
                    // Walks backward so deleting row i does not shift the indices of rows not yet
                    // visited.
                    for (int i = accountentry.size() - 1; i >= 0; i--) {
                        if (oldInvoiceno.equals(accountentry.get(i).getString("yrpg_invoiceno"))) {
                            this.getModel().deleteEntryRow("accountentry", i);
                        }
                    }
                }
                // When an old number was found, its rows were just removed, so this edit replaces
                // the generated row instead of adding a second one for the same invoice.
                addAccountInfoEntity(row);
            }else {
                // Hiding the fields leaves any account row already generated for this invoice in
                // place.
                cardEntry.setChildVisible(false, rowIndex, new String[]{"yrpg_vat"});
                cardEntry.setChildVisible(false, rowIndex, new String[]{"yrpg_othertaxes"});
                cardEntry.setChildVisible(false, rowIndex, new String[]{"yrpg_proxytaxtype"});
            }
        }

        if (fieldKey.equals("yrpg_vat") || fieldKey.equals("yrpg_othertaxes") || fieldKey.equals("yrpg_proxytaxtype")) {
            //读取基础信息
            DynamicObjectCollection invoiceInfoEntitys = this.getModel().getEntryEntity(invoiceInfoEntityName);
            DynamicObject row = invoiceInfoEntitys.get(rowIndex);
            String invoiceno = row.getString("invoiceno");

            //更新应收金额的值
            DynamicObjectCollection accountentry = this.getModel().getEntryEntity("accountentry");
            // Account rows are matched by invoice number, and the amount is rewritten only when
            // exactly one matches, so no match or duplicate matches leave amounts as they were.
            List<DynamicObject> accountentrys = (List<DynamicObject>) accountentry.stream().filter(q -> (q.getString("yrpg_invoiceno").equals(invoiceno))).collect(Collectors.toList());
            if (accountentrys.size() == 1) {
                DynamicObject adynRow = accountentrys.get(0);
                // The taxpayer category picks the formula and any other category changes nothing;
                // both the original-currency and final amounts get the same value, at the position
                // indexOf finds in the full collection.
                if (row.getString("yrpg_proxytaxtype").equals("居民个人")) {
                    BigDecimal amount = computeOrireceiveamount(row);
                    //应收原币
                    this.getModel().setValue("orireceiveamount",amount, accountentry.indexOf(adynRow));
                    //最终支付 人民币
                    this.getModel().setValue("receiveamount",amount, accountentry.indexOf(adynRow));

                }else if (row.getString("yrpg_proxytaxtype").equals("非居民个人")) {
                    BigDecimal amount = computeOrireceiveNoamount(row);
                    //应收原币
                    this.getModel().setValue("orireceiveamount",amount, accountentry.indexOf(adynRow));
                    //最终支付 人民币
                    this.getModel().setValue("receiveamount",amount, accountentry.indexOf(adynRow));
                }
            }
        }
    }


    /**
     * Deleting an invoice row shifts the rows after it, so visibility is recomputed for all
     * remaining rows and every generated account row is rebuilt instead of patched.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs aft) {
        super.afterDeleteRow(aft);
        String name = aft.getEntryProp().getName();
        if (name.equals(invoiceInfoEntityName)) {

            if (this.goodsName.isEmpty() || this.remark.isEmpty()) {
                return;
            }

            CardEntry cardEntry = (CardEntry) this.getControl(invoiceInfoEntityName);
            //动态设置是否可见
            DynamicObjectCollection invoiceInfoEntitys = this.getModel().getEntryEntity(invoiceInfoEntityName);
            if (invoiceInfoEntitys.size() > 0) {
                for (DynamicObject row : invoiceInfoEntitys) {
                    int index = invoiceInfoEntitys.indexOf(row);

                    String remark_invoice = row.getString("remark_invoice");
                    String invoicegoodsname = row.getString("invoicegoodsname");
                    if (isContains(remark_invoice, this.remark) && this.goodsName.contains(invoicegoodsname)) {
                        cardEntry.setChildVisible(true, index, new String[]{"yrpg_vat"});
                        cardEntry.setChildVisible(true, index, new String[]{"yrpg_othertaxes"});
                        cardEntry.setChildVisible(true, index, new String[]{"yrpg_proxytaxtype"});
                        cardEntry.setChildEnable(true, index, new String[]{"yrpg_vat"});
                        cardEntry.setChildEnable(true, index, new String[]{"yrpg_othertaxes"});
                        cardEntry.setChildEnable(true, index, new String[]{"yrpg_proxytaxtype"});
                    }else {
                        cardEntry.setChildVisible(false, index, new String[]{"yrpg_vat"});
                        cardEntry.setChildVisible(false, index, new String[]{"yrpg_othertaxes"});
                        cardEntry.setChildVisible(false, index, new String[]{"yrpg_proxytaxtype"});
                    }
                }
            }

            //能够自动生成的发票
            DynamicObjectCollection entity = this.getModel().getEntryEntity("accountentry");
            List<Integer> trueRow = (List<Integer>) entity.stream().filter(x -> !x.getString("yrpg_invoiceno").equals("")).map(x -> entity.indexOf(x)).collect(Collectors.toList());
            int riw = 0;
            // taxList comes from the invoice rows left after deletion and is built before any
            // account row is removed.
            List<DynamicObject> taxList = (List<DynamicObject>) invoiceInfoEntitys.stream()
                    .filter(row -> isContains(row.getString("remark_invoice"),this.remark) && this.goodsName.contains(row.getString("invoicegoodsname")))
                    .collect(Collectors.toList());

            // Deletes one row at a time and recollects the indices after each deletion, since
            // removing a row shifts the later ones; the loop ends once no account row carrying an
            // invoice number is left.
            while (trueRow.size() > 0) {
                this.getModel().deleteEntryRow("accountentry", trueRow.get(0));
                DynamicObjectCollection newEntity = this.getModel().getEntryEntity("accountentry");
                trueRow = (List<Integer>) newEntity.stream().filter(x -> !x.getString("yrpg_invoiceno").equals("")).map(x -> entity.indexOf(x)).collect(Collectors.toList());
                riw++;
            }

            //重新添加没有删除的行且符合自动生成条件的
            if (taxList.size()>0){
                // Each qualifying invoice row gets a fresh account row, so account rows without an
                // invoice number survive while generated ones are recreated in invoice-row order.
                for (DynamicObject row : taxList) {
                    addAccountInfoEntity(row);
                }
            }
        }
    }

    //自动生成实收付款单
    public void addAccountInfoEntity(DynamicObject row) {
        // Creates one account row for the given invoice row; the amount comes from the formula for
        // the row's taxpayer category and stays zero for any other category, empty included.
        String invoiceno = row.getString("invoiceno");
        BigDecimal amount = BigDecimal.ZERO;
        if ("居民个人".equals(row.getString("yrpg_proxytaxtype"))) {
            //应收原币
            amount = computeOrireceiveamount(row);

        }else if ("非居民个人".equals(row.getString("yrpg_proxytaxtype"))) {
            amount = computeOrireceiveNoamount(row);
        }
        int newEntryRow = this.getModel().createNewEntryRow("accountentry");
        // The amount is locked at once, the same lock afterBindData reapplies when the form is
        // loaded again.
        this.getView().setEnable(false, newEntryRow, new String[]{"orireceiveamount"});

        // This invoice number is the only link later used to find, update or delete this row.
        this.getModel().setValue("yrpg_invoiceno",invoiceno, newEntryRow); //新增发票号
        this.getModel().setValue("orireceiveamount",amount, newEntryRow); //应收原币
        this.getModel().setValue("receiveamount",amount, newEntryRow); //本币

        // 收款单位类型
        this.getModel().setValue("payertype", "bd_supplier");
        //设置收款单位 和 收款银行账户
        QFilter qFilter = new QFilter("number", "=", "114247");
        // Loads the supplier with a fixed number, fetching only its bank entries' account, name,
        // bank and default flag; if loadSingle returns null the payee fields stay unset.
        DynamicObject supplier = BusinessDataServiceHelper.loadSingle("bd_supplier", "entry_bank,entry_bank.bankaccount,entry_bank.accountname,entry_bank.bank,entry_bank.isdefault_bank",qFilter.toArray());
        if (supplier != null) {
            for (DynamicObject entryBank : supplier.getDynamicObjectCollection("entry_bank")) {
                boolean isdefaultBank = entryBank.getBoolean("isdefault_bank");
                // Only bank entries flagged as default fill the payee fields, so when several are
                // flagged the last one processed wins; the supplier and payee name are then
                // locked.
                if (isdefaultBank) {
                    this.getModel().setValue("supplier",supplier, newEntryRow); //收款单位
                    this.getModel().setValue("payername",entryBank.getString("accountname"), newEntryRow); //收款人户名
                    this.getModel().setValue("payeraccount", entryBank.getString("bankaccount"), newEntryRow); //收款人账号
                    // The account number is written to both the standard field and the yrpg field.
                    this.getModel().setValue("yrpg_payeraccount", entryBank.getString("bankaccount"), newEntryRow); //收款人账号
                    // 收款方开户银行
                    this.getModel().setValue("payerbank",entryBank.getDynamicObject("bank"), newEntryRow);

                    this.getView().setEnable(false, newEntryRow, new String[]{"supplier", "payername"});
                }
            }
        }
        // Refreshes the card entry so the new row and its values appear on the mobile view.
        this.getView().updateView("accountentry");
    }

    /**
     * 居民个人 计算应收原币
     */
    public BigDecimal computeOrireceiveamount (DynamicObject row) {
        // Taxable base: above 4000 it is 80% of the pre-tax invoice amount, from above 800 up to
        // 4000 it is that amount minus 800, and 800 or less returns zero at once; yrpg_othertaxes
        // is subtracted in both nonzero cases.
        BigDecimal eight = new BigDecimal("800");
        BigDecimal invoicenotaxamount = row.getBigDecimal("invoicenotaxamount");
        BigDecimal taxamount_invoice = row.getBigDecimal("taxamount_invoice");
        BigDecimal yrpg_vat = row.getBigDecimal("yrpg_vat");
        BigDecimal yrpgOthertaxes = row.getBigDecimal("yrpg_othertaxes");
        BigDecimal incomeTax = null;
        if (invoicenotaxamount.compareTo(new BigDecimal("4000")) > 0) {
            incomeTax = invoicenotaxamount.multiply(new BigDecimal("0.8")).subtract(yrpgOthertaxes);
        }else if (invoicenotaxamount.compareTo(new BigDecimal("800")) > 0 && invoicenotaxamount.compareTo(new BigDecimal("4000")) <=0) {
            incomeTax = invoicenotaxamount.subtract(eight).subtract(yrpgOthertaxes);
        }else {
            return BigDecimal.ZERO;
        }
        // Rates on the base are 20% up to 20000, 30% minus 2000 up to 50000 and 40% minus 7000
        // above that, and a base at or below zero gives zero. An amount of 5000 with other taxes
        // 100 gives base 3900 and result 780; 3000 with none gives base 2200 and result 440.
        if (incomeTax.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }else if (incomeTax.compareTo(new BigDecimal("20000")) <= 0) {
            return incomeTax.multiply(new BigDecimal("0.2"));
        }else if (incomeTax.compareTo(new BigDecimal("20000")) > 0 && incomeTax.compareTo(new BigDecimal("50000")) <= 0) {
            return incomeTax.multiply(new BigDecimal("0.3")).subtract(new BigDecimal("2000"));
        }else if (incomeTax.compareTo(new BigDecimal("50000")) > 0){
            return incomeTax.multiply(new BigDecimal("0.4")).subtract(new BigDecimal("7000"));
        }
        return BigDecimal.ZERO;
    }


    /**
     * 非居民个人 计算应收原币
     */
    public BigDecimal computeOrireceiveNoamount (DynamicObject row) {
        BigDecimal eight = new BigDecimal("800");
        BigDecimal invoicenotaxamount = row.getBigDecimal("invoicenotaxamount");
        BigDecimal yrpgOthertaxes = row.getBigDecimal("yrpg_othertaxes");
        // Unlike the resident formula there is no 800 threshold: the base is always 80% of the
        // pre-tax amount minus yrpg_othertaxes.
        BigDecimal incomeTax = invoicenotaxamount.multiply(new BigDecimal("0.8")).subtract(yrpgOthertaxes);
        // Brackets run 3% up to 3000, then 10%, 20%, 25%, 30%, 35% and 45% with the listed
        // deductions, breaking at 12000, 25000, 35000, 55000 and 80000. An amount of 10000 with no
        // other taxes gives base 8000, which falls in the 10% bracket: 800 minus 210 is 590.
        if (incomeTax.compareTo(BigDecimal.ZERO) <= 0) {
            return BigDecimal.ZERO;
        }else if (incomeTax.compareTo(new BigDecimal("3000")) <= 0) {
            return incomeTax.multiply(new BigDecimal("0.03"));
        }else if (incomeTax.compareTo(new BigDecimal("3000")) > 0 && incomeTax.compareTo(new BigDecimal("12000")) <= 0) {
            return incomeTax.multiply(new BigDecimal("0.1")).subtract(new BigDecimal("210"));
        }else if (incomeTax.compareTo(new BigDecimal("12000")) > 0 && incomeTax.compareTo(new BigDecimal("25000")) <= 0) {
            return incomeTax.multiply(new BigDecimal("0.2")).subtract(new BigDecimal("1410"));
        }else if (incomeTax.compareTo(new BigDecimal("25000")) > 0 && incomeTax.compareTo(new BigDecimal("35000")) <= 0) {
            return incomeTax.multiply(new BigDecimal("0.25")).subtract(new BigDecimal("2660"));
        }else if (incomeTax.compareTo(new BigDecimal("35000")) > 0 && incomeTax.compareTo(new BigDecimal("55000")) <= 0) {
            return incomeTax.multiply(new BigDecimal("0.30")).subtract(new BigDecimal("4410"));
        }else if (incomeTax.compareTo(new BigDecimal("55000")) > 0 && incomeTax.compareTo(new BigDecimal("80000")) <= 0) {
            return incomeTax.multiply(new BigDecimal("0.35")).subtract(new BigDecimal("7160"));
        }else if (incomeTax.compareTo(new BigDecimal("80000")) > 0){
            return incomeTax.multiply(new BigDecimal("0.45")).subtract(new BigDecimal("15160"));
        }
        return BigDecimal.ZERO;
    }

    //判断list中的元素是否被包含在str中
    private Boolean isContains (String str,ArrayList<String> list) {
        // Returns true as soon as any fragment is a substring of str and false for an empty list;
        // lists from getParamApp hold no blank pieces, so an empty fragment cannot match every
        // remark.
        for (String s : list) {
            if (str.contains(s)) {
                return true;
            }
        }
        return false;
    }
}
