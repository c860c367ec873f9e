/*
 * Tests small form plugins. One records in the page cache whether the last toolbar click was the
 * invoice import, another raises the bill id on a test operation. Others follow project-number
 * links, open a push dialog from buttons, and guard reimbursement by trip end dates. Each test
 * opens a view with one plugin and drives it by clicks, hyperlinks or operations. It then checks
 * the page cache, the forms the view was asked to show, the thrown messages, or the operation
 * result and its tips.
 */
package yrpg.fi.em.plugin.form;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.joda.time.LocalDate;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Toolbar;
import standin.FormView;
import standin.Forms;
import standin.Host;
import standin.Store;

class FpzsMainCoFormPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * Creates a bill that is not saved, with one row in the named entry holding a single field
     * value.
     */
    private static DynamicObject billWithRow(String entity, String entry, String field, Object value) {
        DynamicObject bill = Store.newObject(entity);
        bill.getDynamicObjectCollection(entry).addNew().set(field, value);
        return bill;
    }

    /**
     * Each item click overwrites the cache entry: yrpg_importattach sets it to "true", and another
     * item such as bar_save sets it to "false". On bgm_adjustbill the toolbar is toolbarap.
     */
    @Test
    void lastToolbarClickIsRecordedAsInvoiceImportOrNot() {
        FormView view = Forms.bill("er_dailyreimbursebill").control("advcontoolbarap22", Toolbar.class)
                .plugin(FpzsMainCoFormPlugin.class).open(null);
        view.itemClick("advcontoolbarap22", "yrpg_importattach");
        assertEquals("true", view.getPageCache().get("yrpg_importattach"));
        view.itemClick("tbmain", "bar_save");
        assertEquals("false", view.getPageCache().get("yrpg_importattach"));
        FormView adjust = Forms.bill("bgm_adjustbill").plugin(FpzsMainCoFormPlugin.class).open(null);
        adjust.itemClick("toolbarap", "yrpg_importattach");
        assertEquals("true", adjust.getPageCache().get("yrpg_importattach"));
    }

    @Test
    void testOperationShowsTheBillId() {
        DynamicObject bill = Store.add("er_dailyreimbursebill", "billno", "BX01");
        FormView view = Forms.bill("er_dailyreimbursebill").plugin(TestIdfFormPlugin.class).open(bill);
        // The thrown message is exactly the bill's id as a string.
        assertEquals(bill.getString("id"), assertThrows(KDBizException.class, () -> view.operate("test")).getMessage());
    }

    /**
     * The link finds the project bill by billno XM01 and shows it by primary key. On mobile the
     * _mob form is shown instead, and an unknown number raises an error.
     */
    @Test
    void projectNumberLinkOpensTheAcademicProjectBillOnPcAndMobile() {
        DynamicObject project = Store.add("er_applyprojectbill", "billno", "XM01");
        DynamicObject bill = billWithRow("er_dailyreimbursebill", "expenseentryentity", "applyprojectno", "XM01");
        FormView pc = Forms.bill("er_dailyreimbursebill").plugin(ProjectLinkClickFormPlugin.class).open(bill);
        pc.hyperlink("applyprojectno", 0);
        BillShowParameter shown = (BillShowParameter) pc.shownForms().get(0);
        assertEquals("er_applyprojectbill", shown.getFormId());
        assertEquals(project.getPkValue(), shown.getPkId());
        FormView mob = Forms.mobileBill("er_dailyreimbursebill_mob").plugin(ProjectLinkClickFormPlugin.class).open(bill);
        mob.hyperlink("applyprojectno", 0);
        assertEquals("er_applyprojectbill_mob", mob.shownForms().get(0).getFormId());
        // The row is changed on the same bill object the pc view was opened with, so the next
        // click looks up XM02.
        bill.getDynamicObjectCollection("expenseentryentity").get(0).set("applyprojectno", "XM02");
        assertEquals("未找到对应学术类费用申请单！", assertThrows(KDBizException.class, () -> pc.hyperlink("applyprojectno", 0)).getMessage());
    }

    /**
     * Both clicks open yrpg_er_hlysync_push with the same number parameter. Only opcode differs,
     * user or req, and the shown forms are recorded in click order.
     */
    @Test
    void hlyToolButtonsOpenThePushDialogForUsersOrRequisitions() {
        FormView view = Forms.form("yrpg_er_hlysync_tools").plugin(TripSynHlyToolsFormPlugin.class).open(null);
        view.click("yrpg_hlyuser");
        view.click("yrpg_hlyreq");
        FormShowParameter user = view.shownForms().get(0);
        assertEquals("yrpg_er_hlysync_push", user.getFormId());
        assertEquals("user", user.getCustomParam("opcode"));
        assertEquals("HUILIANYI", user.getCustomParam("number"));
        assertEquals("req", view.shownForms().get(1).getCustomParam("opcode"));
    }

    @Test
    void reimbursingIsRefusedUntilTheDaysAfterEachTripEndHavePassed() {
        // The waiting period comes from a system property, three days here, and finally clears it
        // so later tests don't see it.
        System.setProperty("yrpg.confirm.plushDays", "3");
        try {
            // Trip row 1 ended nine days ago and passes. Row 2 ended yesterday, so with three days
            // its earliest reimbursement date is yesterday plus 3, two days from now. The tip
            // names row 2 with that date and ends with CRLF.
            LocalDate yesterday = LocalDate.now().minusDays(1);
            DynamicObject bill = billWithRow("er_tripreqbill", "yrpg_tripconfirmentry", "yrpg_enddate", LocalDate.now().minusDays(9).toDate());
            bill.getDynamicObjectCollection("yrpg_tripconfirmentry").addNew().set("yrpg_enddate", yesterday.toDate());
            FormView view = Forms.bill("er_tripreqbill").plugin(TripReqPushDownFormPlugin.class).open(bill);
            assertFalse(view.operate("reimburse").isSuccess());
            assertEquals("行程确认信息分录第2行,商旅订单状态未返回,请于" + yesterday.plusDays(3) + "及以后报销;\r\n", view.tips().get(0));
            // Moving row 2's end date far into the past lets the same operation succeed.
            bill.getDynamicObjectCollection("yrpg_tripconfirmentry").get(1).set("yrpg_enddate", new Date(0));
            assertTrue(view.operate("reimburse").isSuccess());
        } finally {
            System.clearProperty("yrpg.confirm.plushDays");
        }
    }
}
