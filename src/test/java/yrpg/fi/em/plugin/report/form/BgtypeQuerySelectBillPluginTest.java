/*
 * Checks that the pickers on the filter bill only offer the records listed in the current user's
 * report-limit row. Setup saves one enabled limit record whose single row names the user and holds
 * one base-data entry for each item collection. Each test opens the form with one plugin class and
 * reads a picker's list filter. It then compares the filter's string form with an id-in filter
 * built from the stored record, or expects null where no restriction applies.
 */
package yrpg.fi.em.plugin.report.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.orm.query.QFilter;
import standin.FormView;
import standin.Forms;
import standin.Host;
import standin.Store;

class BgtypeQuerySelectBillPluginTest {

    /**
     * FIELDS and ITEMS are paired by index: the picker FIELDS[i] is expected to be limited by
     * collection ITEMS[i] of the limit row, so reordering one array without the other breaks the
     * first test.
     */
    private static final String[] FIELDS = {"yrpg_bgtype_query", "yrpg_org", "yrpg_costcompany_query", "yrpg_costcenter_query"};
    private static final String[] ITEMS = {"yrpg_bgtype", "yrpg_bgtype_org", "yrpg_costcompany", "yrpg_costcenter"};

    private DynamicObject user;
    private DynamicObject limit;
    private DynamicObject row;

    @BeforeEach
    void reset() {
        Host.reset();
        user = Store.add("bos_user", "number", "U1");
        // The current user must be set before any form opens, since the filters are built for
        // whoever is current when the plugin runs.
        RequestContext.get().setCurrUserId((Long) user.getPkValue());
        limit = Store.newObject("yrpg_report_limit");
        limit.set("yrpg_report_flag", "feiyong_detail");
        limit.set("status", "C");
        limit.set("enable", "1");
        row = limit.getDynamicObjectCollection("yrpg_entryentity").addNew();
        row.set("yrpg_user", user);
        // Each collection gets exactly one entry whose record lives in entity "bd_" + item, which
        // is why allowed() can take get(0).
        for (String item : ITEMS) {
            row.getDynamicObjectCollection(item).addNew().set("fbasedataid", Store.add("bd_" + item, "number", item));
        }
        // Any later change to row, as in the check-all test, has to be saved again before the form
        // is opened.
        Store.save(limit);
    }

    private static FormView open(Class<? extends AbstractBillPlugIn> plugin) {
        Forms form = Forms.bill("yrpg_expense_filter").plugin(plugin);
        for (String f : FIELDS) {
            form.control(f, BasedataEdit.class);
        }
        return form.open(null);
    }

    /**
     * Yields null when the picker has no filter; String.valueOf then gives "null", which fails the
     * equality with allowed() rather than throwing.
     */
    private static QFilter f7(FormView view, String field) {
        return view.f7(field).getListFilterParameter().getFilter();
    }

    /**
     * Builds the expected filter text, e.g. for "yrpg_bgtype" an "id in" filter over the one pk
     * stored under "bd_yrpg_bgtype"; the comparison is on toString, so field, operator and list
     * form must match exactly.
     */
    private String allowed(String item) {
        return new QFilter("id", "in", Arrays.asList(Store.stored("bd_" + item).get(0).getPkValue())).toString();
    }

    @Test
    void expenseFilterF7sOfferOnlyTheUsersAllowedRecords() {
        FormView view = open(BgtypeQuerySelectBillPlugin.class);
        for (int i = 0; i < FIELDS.length; i++) {
            assertEquals(allowed(ITEMS[i]), String.valueOf(f7(view, FIELDS[i])));
        }
    }

    @Test
    void checkAllUsersAndUsersWithoutRightsSeeEveryRecord() {
        // With the check-all flag on the user's row, the bill plugin is expected to leave the type
        // picker unfiltered.
        row.set("yrpg_checkall", true);
        Store.save(limit);
        assertNull(f7(open(BgtypeQuerySelectBillPlugin.class), "yrpg_bgtype_query"));
        // The test expects a current user id with no limit row to see everything too, checked here
        // through the receive plugin.
        RequestContext.get().setCurrUserId(999L);
        assertNull(f7(open(ReceiveQuerySelectBillPlugin.class), "yrpg_costcompany_query"));
    }

    @Test
    void receiveFilterF7sOfferOnlyTheUsersAllowedTypesAndCompanies() {
        FormView view = open(ReceiveQuerySelectBillPlugin.class);
        assertEquals(allowed("yrpg_bgtype"), String.valueOf(f7(view, "yrpg_bgtype_query")));
        assertEquals(allowed("yrpg_costcompany"), String.valueOf(f7(view, "yrpg_costcompany_query")));
        // The receive plugin is only expected to limit type and company, so the org picker carries
        // no filter.
        assertNull(f7(view, "yrpg_org"));
    }
}
