/*
 * Tests form, list and report plugins. Each test opens a view through the Forms builder with one
 * plugin and the controls, entries, parameters or filter columns it touches. It then drives the
 * view with item clicks, value changes, operations, selections or close callbacks. Finally it
 * checks the model values, the recorded client actions and refreshes, the DispatchServiceHelper
 * calls, the filter defaults or the report rows.
 */
package yrpg.fi.em.plugin.form;

import static java.util.Arrays.asList;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static standin.Store.row;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Hyperlink;
import kd.bos.form.field.TextEdit;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.DispatchServiceHelper;
import standin.FormView;
import standin.Forms;
import standin.Host;
import standin.Reports;
import standin.Store;

class AccountChangeFormPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Saves a supplier or customer with two bank rows, the first of which is not the default. This
     * means the plugin must choose the row by isdefault_bank, not take the first row.
     */
    private static DynamicObject partner(String entity, String account, DynamicObject bank, DynamicObject currency) {
        DynamicObject partner = Store.newObject(entity);
        row(partner, "entry_bank", "isdefault_bank", false, "bankaccount", "OTHER");
        row(partner, "entry_bank", "isdefault_bank", true, "bankaccount", account, "accountname", "户名" + account,
                "bank", bank, "currency", currency);
        return Store.save(partner);
    }

    private static Object pk(Object value) {
        return ((DynamicObject) value).getPkValue();
    }

    /**
     * Declares the toolbar and the changeentry fields so that itemClick and the row reads below
     * can resolve them on the opened view.
     */
    private static FormView accountChange(DynamicObject bill) {
        return Forms.bill("er_accountchangebill").plugin(AccountChangeFormPlugin.class)
                .control("advcontoolbarap1", kd.bos.form.control.Toolbar.class)
                .entry("changeentry", "changepayeraccount", "changepayeraccountname", "changepayerbank", "changecurrency")
                .open(bill);
    }

    @Test
    void bankSyncFillsEachRowFromItsPayeeOrTheDefaultBankOfItsSupplierOrCustomer() {
        DynamicObject bank1 = Store.add("bd_finorginfo", "number", "BK1");
        DynamicObject bank2 = Store.add("bd_finorginfo", "number", "BK2");
        DynamicObject cny = Store.add("bd_currency", "number", "CNY");
        DynamicObject payee = Store.add("er_payeer", "payeraccount", "P-001", "payeraccountname", "张三",
                "payerbank", bank1, "currency", cny);
        DynamicObject bill = Store.newObject("er_accountchangebill");
        // Row 0 is filled from the payee record, row 1 from the supplier's default bank row, and
        // row 2 from the customer's default bank row. Each row's changepayertype selects which of
        // these is used.
        row(bill, "changeentry", "changepayertype", "er_payeer", "changepayeer", payee);
        row(bill, "changeentry", "changepayertype", "bd_supplier",
                "changesupplier", partner("bd_supplier", "S-001", bank2, cny));
        row(bill, "changeentry", "changepayertype", "bd_customer",
                "changecustomer", partner("bd_customer", "C-001", bank1, cny));
        FormView view = accountChange(bill);
        view.itemClick("advcontoolbarap1", "yrpg_banksync");
        assertEquals("P-001", view.getModel().getValue("changepayeraccount", 0));
        assertEquals("张三", view.getModel().getValue("changepayeraccountname", 0));
        assertEquals(bank1.getPkValue(), pk(view.getModel().getValue("changepayerbank", 0)));
        assertEquals("S-001", view.getModel().getValue("changepayeraccount", 1));
        assertEquals("户名S-001", view.getModel().getValue("changepayeraccountname", 1));
        assertEquals(bank2.getPkValue(), pk(view.getModel().getValue("changepayerbank", 1)));
        assertEquals(cny.getPkValue(), pk(view.getModel().getValue("changecurrency", 1)));
        assertEquals("C-001", view.getModel().getValue("changepayeraccount", 2));
    }

    @Test
    void downloadPopUpLinksThePassedUrl() {
        // The download URL comes in as a form parameter, and after open it must be the hyperlink's
        // URL.
        FormView view = Forms.form("yrpg_mobdownload").plugin(AfterOpenShowUrlMobFormPlugin.class)
                .param("yrpg_downloadurl", "http://127.0.0.1/f.pdf").control("yrpg_hyperlinkap", Hyperlink.class).open(null);
        assertEquals("http://127.0.0.1/f.pdf", ((Hyperlink) view.getControl("yrpg_hyperlinkap")).getUrl());
    }

    @Test
    void recalculatingTaxRefreshesTheWholeForm() {
        FormView view = Forms.bill("er_dailyreimbursebill").plugin(AfterRecalculateTaxAmountRefreshBillFormPlugin.class).open(null);
        // A plain refresh operation records no refresh. recalculatetaxamount records exactly one,
        // with an empty string as its argument.
        view.operate("refresh");
        assertEquals(Collections.emptyList(), view.refreshed());
        view.operate("recalculatetaxamount");
        assertEquals(asList(""), view.refreshed());
    }

    @Test
    void payeeAccountsShowMaskedOnLoadAndOnChangeWhileTheDataKeepsThem() {
        DynamicObject bill = Store.newObject("er_dailyreimbursebill");
        // Only er_payeer rows are masked. The account keeps its first four and last four
        // characters, and the rest become stars: 16 digits give 8 stars here and 11 digits give 3.
        // On load, row 0 is written masked to both payeraccount and payeraccount02, while the
        // supplier row gets no action.
        row(bill, "accountentry", "payertype", "er_payeer", "payeraccount", "6222021234567890");
        row(bill, "accountentry", "payertype", "bd_supplier", "payeraccount", "6222021234567891");
        FormView view = Forms.bill("er_dailyreimbursebill").plugin(BankCodeHideFormPlugin.class)
                .control("payeraccount", TextEdit.class).open(bill);
        assertEquals(asList(asList("setEntryFieldValue", "accountentry", "payeraccount", 0, "6222********7890"),
                asList("setEntryFieldValue", "accountentry", "payeraccount02", 0, "6222********7890")), view.clientActions());
        // The payer type is set before the account so that the account change sees an er_payeer
        // row. Its action is the third one recorded, while the model still holds the unmasked
        // digits.
        view.setValue("payertype", "er_payeer", 1);
        view.setValue("payeraccount", "12345678901", 1);
        assertEquals(asList("setEntryFieldValue", "accountentry", "payeraccount", 1, "1234***8901"), view.clientActions().get(2));
        assertEquals("12345678901", view.getModel().getValue("payeraccount", 1));
    }

    @Test
    void newBudgetAdjustmentGetsItsIdAtOnce() {
        FormView view = Forms.bill("yrpg_bgmadjust").plugin(BgmAdjuBillIDSetFormPlugin.class).open(null);
        // The primary key must already be non-zero right after open, before any save.
        assertNotEquals(0L, view.getModel().getDataEntity().getPkValue());
    }

    @Test
    void selectedInvoicesAppendTheirSerialNumbers() {
        FormView view = Forms.bill("yrpg_bgreduce").plugin(BgreduceSetSerialNosFormPlugin.class).open(null);
        // Only callbacks keyed selectinvoice append their serial numbers. The "other" callback is
        // ignored, and the numbers are joined with commas in arrival order.
        view.closedCallBack("selectinvoice", invoices("S1", "S2"));
        view.closedCallBack("other", invoices("S9"));
        view.closedCallBack("selectinvoice", invoices("S3"));
        assertEquals("S1,S2,S3", view.getModel().getValue("yrpg_serialno"));
    }

    /**
     * Builds callback data in the shape the plugin reads: an invoiceData list of maps, each
     * holding a serialNo.
     */
    private static Map<String, Object> invoices(String... serialNos) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (String s : serialNos) {
            data.add(Collections.singletonMap("serialNo", s));
        }
        return Collections.singletonMap("invoiceData", data);
    }

    private static FormView budgetOrgList(DynamicObject... selected) {
        FormView view = Forms.list("yrpg_bgorg").plugin(BgOrgToBGTreeListPlugin.class).open(null);
        view.select(java.util.Arrays.stream(selected).map(DynamicObject::getPkValue).toArray());
        return view;
    }

    @Test
    @SuppressWarnings("unchecked")
    void toBudgetAddsANewEntityMemberUnderItsParentInEachYzjModel() {
        // Two models are stored, but only one pair of addnew and update calls is expected, and the
        // first call's modelNumber must be YZJ002.
        Store.add("epm_model", "name", "扬子江预算模型", "shownumber", "YZJ002");
        Store.add("epm_model", "name", "其他模型", "shownumber", "OTH");
        DynamicObject parent = Store.add("yrpg_bgorg", "number", "P");
        DynamicObject org = Store.add("yrpg_bgorg", "number", "O1", "name", "财务部", "parent", parent,
                "yrpg_bgcenter", Store.add("yrpg_bgcenter", "number", "BC1"));
        List<Map<String, Object>> added = new ArrayList<>();
        // Captures the members passed to addnew through the "members" list of its first parameter,
        // so the test can inspect the new member.
        DispatchServiceHelper.register("MemberService", "addnew", p -> {
            added.addAll((List<Map<String, Object>>) ((Map<String, Object>) p[0]).get("members"));
            return null;
        });
        budgetOrgList(org).itemClick("toolbarap", "yrpg_tobg");
        assertEquals(asList("addnew", "update"), DispatchServiceHelper.calls().stream().map(c -> c[3]).collect(Collectors.toList()));
        Map<String, Object> member = added.get(0);
        // Worked example: the member number is the model shownumber, a dash and the org number
        // (YZJ002-O1). The parent is built the same way from the parent org (YZJ002-P), and
        // prop.YJYSZX.number takes the bgcenter number BC1.
        assertEquals("YZJ002-O1", member.get("number"));
        assertEquals("YZJ002-P", member.get("parent"));
        assertEquals("BC1", member.get("prop.YJYSZX.number"));
        assertEquals("YZJ002", ((Map<String, Object>) ((Object[]) DispatchServiceHelper.calls().get(0)[4])[0]).get("modelNumber"));
    }

    @Test
    void toBudgetMovesAnExistingMemberWhoseParentChangedAndReportsEpmErrors() {
        Store.add("epm_model", "name", "扬子江预算模型", "shownumber", "YZJ002");
        DynamicObject org = Store.add("yrpg_bgorg", "number", "O1", "name", "财务部");
        // A member YZJ002-O1 already exists under YZJ002-P, but this org has no parent. The plugin
        // must therefore update the member and then move it rather than add a new one.
        Store.add("epm_entitymembertree", "number", "YZJ002-O1", "dimension", Store.add("epm_dimension", "number", "Entity"),
                "model", Store.stored("epm_model").get(0), "parent", Store.add("epm_entitymembertree", "number", "YZJ002-P"));
        budgetOrgList(org).itemClick("toolbarap", "yrpg_tobg");
        assertEquals(asList("update", "move"), DispatchServiceHelper.calls().stream().map(c -> c[3]).collect(Collectors.toList()));
        Map<String, Object> errors = new HashMap<>();
        errors.put("YZJ002-O1", "成员已被引用");
        // Once update returns an errors map keyed by member number, the click must throw
        // KDBizException whose message is that member's error text.
        DispatchServiceHelper.register("MemberService", "update", p -> Collections.singletonMap("errors", errors));
        assertEquals("成员已被引用", assertThrows(KDBizException.class,
                () -> budgetOrgList(org).itemClick("toolbarap", "yrpg_tobg")).getMessage());
    }

    /**
     * Opens the list with two filter columns that both have defaults. It asserts that only the
     * named column's default is cleared, leaving exactly one default.
     */
    private static void clearsOnlyItsFilterDefault(Class<? extends AbstractListPlugin> plugin, String field) {
        FormView view = Forms.list("er_dailyreimbursebill").plugin(plugin)
                .filterColumn("org.id", "100").filterColumn("company.name", "扬子江").open(null);
        assertNull(view.filterColumns().stream().filter(c -> c.getFieldName().equals(field)).findFirst().get().getDefaultValue());
        assertEquals(1, view.filterColumns().stream().filter(c -> c.getDefaultValue() != null).count());
    }

    @Test
    void companyExListStartsWithoutAnOrgFilter() {
        clearsOnlyItsFilterDefault(ClearCompanyExListPlugin.class, "org.id");
    }

    @Test
    void companyListStartsWithoutACompanyFilter() {
        clearsOnlyItsFilterDefault(ClearCompanyListPlugin.class, "company.name");
    }

    @Test
    void orgListStartsWithoutAnOrgFilter() {
        clearsOnlyItsFilterDefault(ClearOrgListPlugin.class, "org.id");
    }

    @Test
    void reportListsUnalteredPublicReimbursementsOrTheGivenBill() {
        Store.add("er_publicreimbursebill", "billno", "DG1", "yrpg_alter", false);
        Store.add("er_publicreimbursebill", "billno", "DG2", "yrpg_alter", true);
        // An empty billno filter lists only the bill whose yrpg_alter is false. A given billno
        // lists that bill even though it is altered.
        assertEquals(asList("DG1"), billnos(Reports.filter("yrpg_billno", "")));
        assertEquals(asList("DG2"), billnos(Reports.filter("yrpg_billno", "DG2")));
    }

    private static List<Object> billnos(kd.bos.entity.report.FilterInfo filter) {
        return Reports.rows(Reports.query(DailyReimBursAdvCoNaPoffApplyReportListDataPlugin.class, filter)).stream()
                .map(r -> r.get("billno")).collect(Collectors.toList());
    }
}
