/*
 * Covers the mobile logging plugin and three department plugins that read yrpg_expensefilt
 * settings. A java.util.logging handler on the logging plugin's logger collects message texts into
 * logged. detach removes that handler and clears er.datalog.level so neither reaches the next
 * test. Setup saves three orgs in order: a company, its department (fullname nested under the
 * company's) and a second company. Several tests reach the second company as
 * stored("bos_org").get(2), so that order must hold.
 */
package yrpg.fi.em.plugin.form.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import standin.FormView;
import standin.Forms;
import standin.Host;
import standin.Store;

class DailyreimbursLogMobFormPluginTest {

    private final List<String> logged = new ArrayList<>();
    /**
     * Keeps only getMessage(), so assertions compare message prefixes and ignore levels and
     * parameters.
     */
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            logged.add(record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };
    private DynamicObject company;
    private DynamicObject dept;
    private DynamicObject center;

    @BeforeEach
    void reset() {
        Host.reset();
        Logger.getLogger(DailyreimbursLogMobFormPlugin.class.getName()).addHandler(handler);
        company = org("集团_一公司");
        dept = org("集团_一公司_财务部");
        org("集团_二公司");
        center = Store.add("bos_costcenter", "number", "CC1");
    }

    @AfterEach
    void detach() {
        Logger.getLogger(DailyreimbursLogMobFormPlugin.class.getName()).removeHandler(handler);
        System.clearProperty("er.datalog.level");
    }

    private static DynamicObject org(String fullname) {
        DynamicObject org = Store.newObject("bos_org");
        org.getDynamicObjectCollection("structure").addNew().set("fullname", fullname);
        return Store.save(org);
    }

    /**
     * Saves one filter record per bill entity. It names the header fields yrpg_dept and yrpg_com,
     * the entry expenseentryentity, and whether company or department heads apply.
     */
    private static void config(String entity, boolean companyHead, boolean deptHead) {
        Store.add("yrpg_expensefilt", "number", entity, "yrpg_department", "yrpg_dept", "yrpg_company", "yrpg_com",
                "yrpg_ifcompanyhead", companyHead, "yrpg_ifdepartmenthead", deptHead, "yrpg_entry", "expenseentryentity");
    }

    /**
     * Every bill gets two expense rows that share the same company, department and both
     * cost-centre fields. header decides whether the bill-level company and department are filled
     * too.
     */
    private DynamicObject bill(String entity, boolean header) {
        DynamicObject bill = Store.newObject(entity);
        if (header) {
            bill.set("yrpg_com", company);
            bill.set("yrpg_dept", dept);
        }
        for (int i = 0; i < 2; i++) {
            DynamicObject row = bill.getDynamicObjectCollection("expenseentryentity").addNew();
            row.set("yrpg_com", company);
            row.set("yrpg_dept", dept);
            row.set("std_entrycostcenter", center);
            row.set("entrycostcenter", center);
        }
        return bill;
    }

    /**
     * Builds the list in argument order, because assertEquals on a List compares order as well as
     * members.
     */
    private List<Long> ids(DynamicObject... orgs) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : orgs) {
            ids.add(org.getLong("id"));
        }
        return ids;
    }

    @Test
    void invoiceLinkDeletionsAreTracedAtDebugLevelAndTheLinkCountOnSave() {
        DynamicObject bill = Store.newObject("er_dailyreimbursebill");
        bill.getDynamicObjectCollection("invoiceandexpense").addNew();
        bill.getDynamicObjectCollection("invoiceandexpense").addNew();
        FormView view = Forms.mobileBill("er_dailyreimbursebill").plugin(DailyreimbursLogMobFormPlugin.class).open(bill);
        // This first deletion happens before the property is set and must log nothing.
        view.deleteRows("invoiceandexpense", 0);
        assertTrue(logged.isEmpty());
        System.setProperty("er.datalog.level", "debug");
        view.deleteRows("invoiceandexpense", 0);
        // A row deletion and a whole-entry clear each log one deletion message, which gives the
        // count of 2.
        view.getModel().deleteEntryData("invoiceandexpense");
        assertEquals(2, logged.stream().filter(m -> m.startsWith("[删除发票关联关系]:")).count());
        bill.getDynamicObjectCollection("invoiceandexpense").addNew();
        // Saving with one link row left writes the third message, index 2, reporting a count of 1.
        view.operate("save");
        assertTrue(logged.get(2).startsWith("@@发票关联关系数量：1"), logged.get(2));
    }

    @Test
    void clearMobEmptiesEveryRowsDepartmentAndCostCentreForACompanyHead() {
        config("er_dailyreimbursebill", true, false);
        FormView view = Forms.mobileBill("er_dailyreimbursebill").plugin(DepartmentClearMobBillPlugin.class).open(bill("er_dailyreimbursebill", true));
        // Clearing only the header department leaves the row departments alone. Clearing the
        // company, with the company-head flag on, empties row 1's department and cost centre.
        view.setValue("yrpg_dept", null);
        assertNotNull(view.getModel().getValue("yrpg_dept", 1));
        view.setValue("yrpg_com", null);
        assertNull(view.getModel().getValue("yrpg_dept", 1));
        assertNull(view.getModel().getValue("std_entrycostcenter", 1));
    }

    @Test
    void filterMobClearsTheHeaderDepartmentAndRangesItsF7ToTheCompanysOrgs() {
        config("er_publicreimbursebill", true, true);
        FormView view = Forms.mobileBill("er_publicreimbursebill").ref("yrpg_dept", "bos_org")
                .plugin(DepartmentFilterMobBillPlugin.class).open(bill("er_publicreimbursebill", true));
        // The header department F7 range holds the first company and its department, but not the
        // second company.
        assertEquals(ids(company, dept), view.f7("yrpg_dept").getCustomParam("range"));
        // Switching to the second company clears the header department.
        view.setValue("yrpg_com", Store.stored("bos_org").get(2));
        assertNull(view.getModel().getValue("yrpg_dept"));
    }

    @Test
    void filterEntryMobRangesByTheParentsCompanyOrTheRowsAndClearsTheChangedRow() {
        config("er_contractbill", true, false);
        // The parent form runs no plugin. The child is opened with it as parent, and neither bill
        // has header values, so the range must come from the parent or from the row itself.
        FormView parent = Forms.mobileBill("er_contractbill").open(bill("er_contractbill", false));
        FormView view = Forms.mobileBill("er_contractbill").parent(parent).ref("yrpg_dept", "bos_org")
                .plugin(DepartmentFilterEntryMobBillPlugin.class).open(bill("er_contractbill", false));
        assertEquals(ids(company, dept), view.f7("yrpg_dept", 1).getCustomParam("range"));
        // The stored filter record is changed in place after the view has opened. This shows the
        // setting is read again when the row company changes.
        Store.stored("yrpg_expensefilt").get(0).set("yrpg_ifcompanyhead", false);
        DynamicObject other = Store.stored("bos_org").get(2);
        view.setValue("yrpg_com", other, 1);
        // Only row 1 changed company, so only its department and cost centre are cleared, and row
        // 0 keeps its department.
        assertEquals(Arrays.asList(null, null), Arrays.asList(view.getModel().getValue("yrpg_dept", 1),
                view.getModel().getValue("entrycostcenter", 1)));
        assertNotNull(view.getModel().getValue("yrpg_dept", 0));
        // The row's F7 range now holds only the newly chosen company's id.
        assertEquals(ids(other), view.f7("yrpg_dept", 1).getCustomParam("range"));
    }
}
