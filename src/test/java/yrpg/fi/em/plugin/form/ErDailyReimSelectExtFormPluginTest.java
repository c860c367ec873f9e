/*
 * Exercises two selection plugins: a loan-row picker opened from a daily reimbursement bill, and a
 * mobile expense-item tree list opened from a mobile reimbursement bill. Each test seeds records
 * through Store and opens a parent view. It then opens the child form with custom parameters or a
 * page-cache entry taken from the parent. The assertions read either the child's model or the
 * client actions the plugin queued on the view. Host.reset runs before each test, and the row
 * counts asserted here assume Store holds only the records the test itself added.
 */
package yrpg.fi.em.plugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.list.OrgList;
import kd.bos.list.events.EndSelectEvent;
import kd.bos.list.events.ItemSelectEvent;
import kd.bos.list.events.QueryListEvent;
import standin.FormView;
import standin.Forms;
import standin.Host;
import standin.Store;

class ErDailyReimSelectExtFormPluginTest {

    /**
     * Runs before every test; the picker test expects exactly one matching loan row, so records
     * from an earlier test must not remain.
     */
    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Builds and saves a loan bill with one expense row per balance argument, each with a zero
     * source bill id. Every call adds a fresh yrpg_bgtype record, so two loans with the same code
     * still hold distinct objects. Example: balances 100, 0, 50 give three rows with those balance
     * amounts in that order.
     */
    private static DynamicObject loan(DynamicObject applier, DynamicObject company, String status, String bgtype, int... balances) {
        DynamicObject bill = Store.newObject("er_dailyloanbill");
        bill.set("billstatus", status);
        bill.set("applier", applier);
        bill.set("costcompany", company);
        bill.set("yrpg_bgtype", Store.add("yrpg_bgtype", "number", bgtype));
        for (int b : balances) {
            DynamicObject row = bill.getDynamicObjectCollection("expenseentryentity").addNew();
            row.set("sourcebillid", 0L);
            row.set("orgiexpebalanceamount", new BigDecimal(b));
        }
        return Store.save(bill);
    }

    /**
     * Of the five saved loans, only the first matches applier U1, company C1, status G and budget
     * type LX001. Of its rows, the zero-balance one and the one named in filterbill are expected
     * to be left out, leaving row 0 alone.
     */
    @Test
    void pickerListsTheAppliersOpenLoanRowsOfTheSameCompanyAndBudgetTypeNotYetTaken() {
        DynamicObject u1 = Store.add("bos_user", "number", "U1");
        DynamicObject c1 = Store.add("bos_org", "number", "C1");
        DynamicObject open = loan(u1, c1, "G", "LX001", 100, 0, 50);
        // Each of these four loans differs from the open one in exactly one respect: company,
        // status, budget type or applier.
        loan(u1, Store.add("bos_org", "number", "C2"), "G", "LX001", 10);
        loan(u1, c1, "C", "LX001", 10);
        loan(u1, c1, "G", "LX002", 10);
        loan(Store.add("bos_user", "number", "U2"), c1, "G", "LX001", 10);
        // Row index 2, with balance 50, is marked as already taken through the filterbill
        // parameter, which maps the loan id string to a list of row primary keys.
        DynamicObject taken = open.getDynamicObjectCollection("expenseentryentity").get(2);
        DynamicObject reimburse = Store.newObject("er_dailyreimbursebill");
        FormView parent = Forms.bill("er_dailyreimbursebill").open(reimburse);
        // The picker gets the loan entity name, the taken rows, and the company, applier and
        // write-off type as custom parameters; the same builder is opened twice below.
        Forms picker = Forms.form("er_dailyreimselect").parent(parent).param("filterentity", Arrays.asList("er_dailyloanbill"))
                .param("filterbill", Collections.singletonMap(open.getString("id"), Arrays.asList(taken.getPkValue())))
                .param("costcompany", c1.getPkValue()).param("applier", u1.getPkValue()).param("writeofftype", "1")
                .plugin(ErDailyReimSelectExtFormPlugin.class);
        // Opening while the parent reimbursement bill has no budget type must fail with the
        // message asking for it. The budget type is then set on the parent bill and the same
        // picker is opened again.
        assertEquals("请先填写报销单预算类型", assertThrows(KDBizException.class, () -> picker.open(null)).getMessage());
        reimburse.set("yrpg_bgtype", Store.add("yrpg_bgtype", "number", "LX001"));
        FormView view = picker.open(null);
        // The write-off type parameter ends up in the picker's header field.
        assertEquals("1", view.getModel().getValue("writeofftype"));
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        // The single remaining row points back to the loan bill, its first expense row, the loan
        // entity name and the entry key.
        assertEquals(open.getPkValue(), view.getModel().getValue("billid", 0));
        assertEquals(open.getDynamicObjectCollection("expenseentryentity").get(0).getPkValue(), view.getModel().getValue("entryid", 0));
        assertEquals("er_dailyloanbill", view.getModel().getValue("formtype", 0));
        assertEquals("expenseentryentity", view.getModel().getValue("entrykey", 0));
    }

    /**
     * Saves an enabled expense item whose number doubles as its long number; a null parent is
     * stored as 0L.
     */
    private static DynamicObject item(String number, String name, DynamicObject parent, boolean leaf) {
        return Store.add("er_expenseitemedit", "number", number, "longnumber", number, "name", name,
                "parent", parent == null ? 0L : parent.getPkValue(), "isleaf", leaf, "enable", "1");
    }

    /**
     * Takes the most recent client action and returns the data map held in its third element;
     * throws if no action was queued.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> lastData(FormView view) {
        List<Object> action = view.clientActions().get(view.clientActions().size() - 1);
        return (Map<String, Object>) ((Map<String, Object>) action.get(2)).get("data");
    }

    /**
     * The parent's cusFilter page-cache entry lists the allowed item ids separated by a comma and
     * a space. A.2 is left out of it, so it must not show up among the children.
     */
    @Test
    void mobileExpenseItemTreeShowsOnlyTheParentsAllowedItemsAndReturnsThePick() {
        DynamicObject travel = item("A", "差旅费", null, false);
        DynamicObject plane = item("A.1", "飞机票", travel, true);
        item("A.2", "火车票", travel, true);
        FormView parent = Forms.mobileBill("er_dailyreimbursebill").open(null);
        parent.getPageCache().put("cusFilter", travel.getPkValue() + ", " + plane.getPkValue());
        FormView view = Forms.form("er_expenseitemf7_mob").parent(parent).control("expenseitemmobilelist", OrgList.class)
                .plugin(ExpenseItemF7SelectExtMobileList.class).open(null);
        // The first client action carries the initial org id the tree starts from.
        assertEquals("100000", ((Map<?, ?>) view.clientActions().get(0).get(2)).get("initOrgId"));
        // Selecting the travel node queues a client action whose data holds the node name and its
        // allowed children, with ca expected true for the leaf child.
        view.listSelect("expenseitemmobilelist", new ItemSelectEvent(view, travel.getString("id")));
        Map<String, Object> data = lastData(view);
        assertEquals("差旅费", data.get("name"));
        List<Map<String, Object>> children = (List<Map<String, Object>>) data.get("orgs");
        assertEquals(1, children.size());
        assertEquals("飞机票", children.get(0).get("name"));
        assertEquals(true, children.get(0).get("ca"));
        // A lookup query for 票 is expected to yield one entry: both child names contain it, but
        // only A.1 is listed in cusFilter.
        view.listSelect("expenseitemmobilelist", new QueryListEvent(view, "票"));
        List<Object> lookup = view.clientActions().get(view.clientActions().size() - 1);
        assertEquals(Arrays.asList("invokeControlMethod", "expenseitemmobilelist", "setLookUpListValue"), lookup.subList(0, 3));
        assertEquals(1, ((List<?>) ((Map<?, ?>) ((List<?>) lookup.get(3)).get(0)).get("data")).size());
        ListSelectedRowCollection pick = new ListSelectedRowCollection();
        pick.add(new ListSelectedRow(plane.getPkValue()));
        // Ending the selection returns the very same row collection to the parent and closes the
        // view.
        view.listSelect("expenseitemmobilelist", new EndSelectEvent(view, pick));
        assertSame(pick, view.returnData());
        assertTrue(view.isClosed());
    }
}
