/*
 * Checks that clicking the approval-history control on the mobile main page opens one mobile to-do
 * list form. The form's caption is checked, and so is a url custom parameter built from the client
 * context path set at the start of the test.
 */
package yrpg.fi.em.formplugin.daily.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.form.FormShowParameter;
import standin.FormView;
import standin.Forms;
import standin.Host;

class MainPageExMobFormPluginTest {

    @BeforeEach
    void reset() {
        // Runs before every test, so the list of shown forms read at index 0 belongs to this test
        // only.
        Host.reset();
    }

    @Test
    void theApprovalHistoryButtonOpensTheMobileToDoList() {
        RequestContext.get().setClientFullContextPath("https://erp.example/ierp/");
        FormView view = Forms.form("er_mainpage_mb").plugin(MainPageExMobFormPlugin.class).open(null);
        view.click("yrpg_audithis");
        FormShowParameter shown = view.shownForms().get(0);
        // The url is the context path with the mobile page and form route added, so changing the
        // path set above changes this expected string.
        assertEquals("er_wfmobilelist_mb:审批待办:https://erp.example/ierp/mobile.html#/form/wf_mobilelist_mob",
                shown.getFormId() + ":" + shown.getCaption() + ":" + shown.getCustomParam("url"));
    }
}
