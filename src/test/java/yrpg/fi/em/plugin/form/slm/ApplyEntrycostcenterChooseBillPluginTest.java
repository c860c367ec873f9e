/*
 * Tests three bill plugins that fill budgeting header fields. yrpg_provorg takes the org of the
 * yrpg_exp_accountpushset row whose yrpg_costcenter matches. yrpg_ebgt_period takes the
 * non-adjusting YXQJ period containing yrpg_bgdate, and yrpg_ebgt_saleteam takes a cost element's
 * sales team. Setup saves two push-set rows and two consecutive periods, and open builds a bill
 * with two expense rows on CC1. The tests differ only in where each plugin reads the cost centre
 * and the cost element.
 */
package yrpg.fi.em.plugin.form.slm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import standin.FormView;
import standin.Forms;
import standin.Host;
import standin.Store;

class ApplyEntrycostcenterChooseBillPluginTest {

    /**
     * This value lies between the later period's begin (1714500000000) and end (1717100000000), so
     * it selects that period.
     */
    private static final Date MAY = new Date(1715000000000L);

    private DynamicObject center;
    private DynamicObject org;
    private DynamicObject period;
    private DynamicObject elem;
    private DynamicObject team;

    @BeforeEach
    void reset() {
        Host.reset();
        center = Store.add("bos_costcenter", "number", "CC1");
        org = Store.add("bos_org", "number", "O1");
        // The CC1 row with billstatus C supplies org O1.
        Store.add("yrpg_exp_accountpushset", "yrpg_type", "E", "billstatus", "C", "yrpg_costcenter", center, "org", org);
        // The CC2 row has billstatus A, and the apply test shows that CC2 yields no org.
        Store.add("yrpg_exp_accountpushset", "yrpg_type", "E", "billstatus", "A", "yrpg_costcenter",
                Store.add("bos_costcenter", "number", "CC2"), "org", Store.add("bos_org", "number", "O2"));
        DynamicObject yxqj = Store.add("bd_periodtype", "number", "YXQJ");
        // The earlier period ends at 1714400000000, before the later one begins at 1714500000000,
        // so the two ranges never overlap.
        Store.add("bd_period", "number", "2024-04", "periodtype", yxqj, "isadjustperiod", false,
                "beginDate", new Date(1711900000000L), "enddate", new Date(1714400000000L));
        period = Store.add("bd_period", "number", "2024-05", "periodtype", yxqj, "isadjustperiod", false,
                "beginDate", new Date(1714500000000L), "enddate", new Date(1717100000000L));
        team = Store.add("yrpg_ebgt_saleteam", "number", "T1");
        elem = Store.add("yrpg_ebgt_costelement", "number", "FY01", "yrpg_ebgt_saleteam", team);
    }

    /**
     * Both the header std_costcenter and the cost centre on each of the two rows start on CC1, and
     * every row's yrpg_costelem starts empty. The ref calls give yrpg_ebgt_saleteam and the row
     * cost-centre field their base-data types.
     */
    private FormView open(Class<? extends AbstractFormPlugin> plugin, String entity, String centerField) {
        DynamicObject bill = Store.newObject(entity);
        bill.set("yrpg_bgdate", MAY);
        bill.set("std_costcenter", center);
        for (int i = 0; i < 2; i++) {
            DynamicObject row = bill.getDynamicObjectCollection("expenseentryentity").addNew();
            row.set(centerField, center);
            row.set("yrpg_costelem", null);
        }
        return Forms.bill(entity).ref("yrpg_ebgt_saleteam", "yrpg_ebgt_saleteam").ref(centerField, "bos_costcenter")
                .plugin(plugin).open(bill);
    }

    /**
     * Returns the number of a base-data field, or null when the field is empty.
     */
    private static String number(IDataModel model, String field) {
        DynamicObject value = (DynamicObject) model.getValue(field);
        return value == null ? null : value.getString("number");
    }

    @Test
    void applyTakesOrgFromRowZerosCostCentrePeriodFromDateAndTeamFromRowZerosElement() {
        FormView view = open(ApplyEntrycostcenterChooseBillPlugin.class, "er_dailyapplybill", "std_entrycostcenter");
        IDataModel model = view.getModel();
        assertEquals("O1", number(model, "yrpg_provorg"));
        assertEquals("2024-05", number(model, "yrpg_ebgt_period"));
        // Clearing row one leaves the org alone, because only row zero's cost centre counts.
        view.setValue("std_entrycostcenter", null, 1);
        assertEquals("O1", number(model, "yrpg_provorg"));
        // The second saved cost centre is CC2, whose push-set row gives no org, so yrpg_provorg is
        // cleared.
        view.setValue("std_entrycostcenter", Store.stored("bos_costcenter").get(1), 0);
        assertNull(model.getValue("yrpg_provorg"));
        // An element on row one does not set the team in this plugin; only row zero's element
        // does.
        view.setValue("yrpg_costelem", elem, 1);
        assertNull(model.getValue("yrpg_ebgt_saleteam"));
        view.setValue("yrpg_costelem", elem, 0);
        assertEquals("T1", number(model, "yrpg_ebgt_saleteam"));
        // 1712000000000 falls inside the earlier period's range (1711900000000 to 1714400000000).
        view.setValue("yrpg_bgdate", new Date(1712000000000L));
        assertEquals("2024-04", number(model, "yrpg_ebgt_period"));
        // With no date there is no period to find, so the field is cleared.
        view.setValue("yrpg_bgdate", null);
        assertNull(model.getValue("yrpg_ebgt_period"));
    }

    @Test
    void reimbursementTakesOrgFromRowZerosEntryCostCentreAndTeamFromAnyRowsElement() {
        FormView view = open(EntrycostcenterChooseBillPlugin.class, "er_dailyreimbursebill", "entrycostcenter");
        IDataModel model = view.getModel();
        assertEquals("O1", number(model, "yrpg_provorg"));
        assertEquals("2024-05", number(model, "yrpg_ebgt_period"));
        // As in the apply plugin, only row zero's entrycostcenter drives the org.
        view.setValue("entrycostcenter", null, 1);
        assertEquals("O1", number(model, "yrpg_provorg"));
        view.setValue("entrycostcenter", null, 0);
        assertNull(model.getValue("yrpg_provorg"));
        // Here an element on any row sets the team, and row one is enough.
        view.setValue("yrpg_costelem", elem, 1);
        assertEquals("T1", number(model, "yrpg_ebgt_saleteam"));
        // FY02 has no sales team, so replacing the element clears yrpg_ebgt_saleteam.
        view.setValue("yrpg_costelem", Store.add("yrpg_ebgt_costelement", "number", "FY02"), 1);
        assertNull(model.getValue("yrpg_ebgt_saleteam"));
    }

    @Test
    void tripTakesOrgFromTheHeaderCostCentre() {
        FormView view = open(TripEntrycostcenterChooseBillPlugin.class, "er_tripreimbursebill", "entrycostcenter");
        IDataModel model = view.getModel();
        assertEquals("O1", number(model, "yrpg_provorg"));
        assertEquals("2024-05", number(model, "yrpg_ebgt_period"));
        // The trip plugin reads the header std_costcenter rather than any row.
        view.setValue("std_costcenter", null);
        assertNull(model.getValue("yrpg_provorg"));
        // yrpg_costelem is set without a row index, as a header value.
        view.setValue("yrpg_costelem", elem);
        assertEquals("T1", number(model, "yrpg_ebgt_saleteam"));
        view.setValue("yrpg_costelem", null);
        assertNull(model.getValue("yrpg_ebgt_saleteam"));
        view.setValue("yrpg_bgdate", new Date(1712000000000L));
        assertEquals("2024-04", number(model, "yrpg_ebgt_period"));
    }
}
