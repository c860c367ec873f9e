/*
 * Tests list and form plugins that narrow or widen what a list or picker shows depending on the
 * bill it was opened from, plus two list actions: a hyperlink that opens a flowchart and a toolbar
 * button that stamps a date. Each test starts from Host.reset, adds rows with Store, builds a list
 * or form with Forms and a plugin class, and opens it, often under a parent view. It then asserts
 * on the ordered primary keys listed, the filter strings, the recorded flowcharts or the stored
 * values.
 */
package yrpg.fi.em.plugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.FormView;
import standin.Forms;
import standin.Host;
import standin.Store;
import standin.Workflows;

class HotelBillListPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Opens a bill form of the given entity with no data object; it serves only as the parent view
     * the plugin under test looks at.
     */
    private static FormView parent(String entity) {
        return Forms.bill(entity).open(null);
    }

    /**
     * Collects primary keys in row order so expectations compare as ordered lists; an empty
     * collection yields an empty list.
     */
    private static List<Object> ids(DynamicObjectCollection rows) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject r : rows) {
            ids.add(r.getPkValue());
        }
        return ids;
    }

    /**
     * The data-permission filter org = YZJ01 would hide the YZJ02 order. Under a
     * trip-reimbursement parent both orders are expected, under a daily reimbursement only the
     * own-org one, so the bypass depends on the parent entity.
     */
    @Test
    void hotelOrdersPickedFromATripReimbursementIgnoreTheOrgPermission() {
        DynamicObject own = Store.add("er_hotelbill", "org", "YZJ01");
        DynamicObject other = Store.add("er_hotelbill", "org", "YZJ02");
        // The same builder is opened twice with different parents, so only the parent differs
        // between the two assertions.
        Forms list = Forms.list("er_hotelbill").dataPerm(new QFilter("org", "=", "YZJ01")).plugin(HotelBillListPlugin.class);
        assertEquals(Arrays.asList(own.getPkValue(), other.getPkValue()),
                ids(list.parent(parent("er_tripreimbursebill")).open(null).listData(0, 10)));
        assertEquals(Arrays.asList(own.getPkValue()), ids(list.parent(parent("er_dailyreimbursebill")).open(null).listData(0, 10)));
    }

    @Test
    void payeeListAndPayerPickerOfReimbursementsShowOnlyEnabledAuditedPayees() {
        // Under the public reimbursement entry parent the list gets exactly the two filters enable
        // = 1 and status = C; under a trip reimbursement it gets none.
        Forms list = Forms.list("er_payeer").plugin(PayeerFilterBillListPlugin.class);
        assertEquals("[enable = 1, status = C]", list.parent(parent("er_pubreimrecentry_mb")).open(null).filters().toString());
        assertEquals("[]", list.parent(parent("er_tripreimbursebill")).open(null).filters().toString());
        // The form variant checks the same pair, this time on the list filter parameter of the
        // payer F7 field that references er_payeer.
        Forms form = Forms.form("er_payeeentry").ref("payer", "er_payeer").plugin(PayeerFilterFormPlugin.class);
        assertEquals("[enable = 1, status = C]",
                form.parent(parent("er_publicreimbursebill")).open(null).f7("payer").getListFilterParameter().getQFilters().toString());
        assertEquals("[]", form.parent(parent("er_tripreimbursebill")).open(null).f7("payer").getListFilterParameter().getQFilters().toString());
    }

    @Test
    void clickingTheApproverOfADelayBillShowsItsFlowchart() {
        DynamicObject bill = Store.add("er_dailyloanbill", "billno", "JK01");
        FormView view = Forms.list("er_dailyloanbill").plugin(ErWorkFlowDailyloanDelayOrPrepayDelayBillListPlugin.class).open(null);
        view.select(bill.getPkValue());
        view.hyperlink("billno", 0);
        assertEquals(0, Workflows.flowcharts().size());
        view.hyperlink("yrpg_approver", 0);
        assertEquals(Arrays.asList(view.getPageId() + ":" + bill.getPkValue()), Workflows.flowcharts());
    }

    @Test
    void listButtonStampsTheBudgetDateOnTheSelectedPaymentBills() {
        DynamicObject chosen = Store.add("er_checkingpaybill", "billno", "FK01");
        DynamicObject left = Store.add("er_checkingpaybill", "billno", "FK02");
        FormView view = Forms.list("er_checkingpaybill").plugin(PaymentConvertInsertListPlugin.class).open(null);
        view.select(chosen.getPkValue());
        view.itemClick("toolbarap", "baritemap");
        assertNotNull(Store.load("er_checkingpaybill", chosen.getPkValue()).getDate("yrpg_bgdate"));
        assertNull(Store.load("er_checkingpaybill", left.getPkValue()).getDate("yrpg_bgdate"));
    }

    @Test
    void contractProjectPickerListsTheAppliersAndOwnersProjectsNotUsedByBillsInProgress() {
        DynamicObject u1 = Store.add("bos_user", "number", "U1");
        DynamicObject u2 = Store.add("bos_user", "number", "U2");
        DynamicObject u3 = Store.add("bos_user", "number", "U3");
        DynamicObject p1 = Store.add("er_applyprojectbill", "applier", u1);
        DynamicObject p2 = Store.newObject("er_applyprojectbill");
        p2.set("applier", u3);
        p2.getDynamicObjectCollection("projectower").addNew().set("fbasedataid", u2);
        Store.save(p2);
        // Third project, with applier U3 and no owner row; it is never expected in either result.
        Store.add("er_applyprojectbill", "applier", u3);
        DynamicObject p4 = Store.add("er_applyprojectbill", "applier", u1);
        DynamicObject prepay = Store.newObject("er_prepaybill");
        prepay.set("billstatus", "B");
        // wbsrcbillid ties the prepay's expense row to p4, which is what marks p4 as used by a
        // bill in progress.
        prepay.getDynamicObjectCollection("expenseentryentity").addNew().set("wbsrcbillid", p4.getPkValue());
        Store.save(prepay);
        DynamicObject contract = Store.newObject("er_contractbill");
        contract.set("applier", u1);
        contract.getDynamicObjectCollection("projectower").addNew().set("fbasedataid", u2);
        // The expected rows still appear despite a data-permission filter of id = 0, so the result
        // does not come from the permission filter.
        Forms list = Forms.list("er_applyprojectbill").parent(Forms.bill("er_contractbill").open(contract))
                .dataPerm(new QFilter("id", "=", 0L)).plugin(NewUpDrawProjectToContract.class);
        assertEquals(Arrays.asList(p1.getPkValue(), p2.getPkValue()), ids(list.open(null).listData(0, 10)));
        Store.add("er_stdconfig", "key", "applyprojectbillRelated", "value", "2");
        assertEquals(Arrays.asList(p1.getPkValue(), p2.getPkValue(), p4.getPkValue()), ids(list.open(null).listData(0, 10)));
    }
}
