/*
 * Checks that the mobile approval page plugin reorders the approval toolbar. The title named in
 * the "yrpg.wfs.wf.buttonname" property is lifted out of the dropdown and placed third, and
 * clicking it either shows the image area or opens a multi-select user list. page() sets the
 * property, opens the form with the plugin and builds one toolbar from the given titles. It runs
 * that toolbar through the plugin's approval-button hook and returns the result as text.
 */
package yrpg.fi.em.plugin.other;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.list.ListShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.field.UserEdit;
import kd.bos.workflow.taskcenter.plugin.validate.ApprovalButtonSetting;
import standin.FormView;
import standin.Forms;
import standin.Host;
import standin.Workflows;

class DailyreimbursMobDynamicButtonsTest {

    /**
     * Static and replaced on every page() call, so view.click acts on the form that the latest
     * page() call opened.
     */
    private static FormView view;

    @BeforeEach
    void reset() {
        Host.reset();
    }

    @AfterEach
    void clear() {
        // Removes the property set in page(), so a configured title cannot carry over into the
        // next test.
        System.clearProperty("yrpg.wfs.wf.buttonname");
    }

    private static String page(String configured, String... titles) {
        System.setProperty("yrpg.wfs.wf.buttonname", configured);
        view = Forms.form("wf_approvalpage_mob").plugin(DailyreimbursMobDynamicButtons.class).control("btn_x", Button.class)
                .control("userf7control", UserEdit.class).open(null);
        List<ApprovalButtonSetting> bar = new ArrayList<>();
        for (String title : titles) {
            // A leading ">" marks a dropdown item. Such an item gets key btn_x, the only button
            // control on the form, plus "more" as its third argument; a plain title is its own key
            // and has a null third argument.
            boolean dropdown = title.startsWith(">");
            bar.add(new ApprovalButtonSetting(dropdown ? "btn_x" : title, new LocaleString(title.replace(">", "")),
                    dropdown ? "more" : null, dropdown));
        }
        Map<String, List<ApprovalButtonSetting>> buttons = new LinkedHashMap<>();
        buttons.put("toolbar", bar);
        StringBuilder s = new StringBuilder();
        // Only the "toolbar" list is read back after the plugin hook runs. Each button becomes its
        // title, then the "(下拉)" suffix if it is still a dropdown item, then ';'.
        for (ApprovalButtonSetting b : Workflows.approvalButtons(view.plugin(DailyreimbursMobDynamicButtons.class), buttons).get("toolbar")) {
            s.append(b.getTitle()).append(b.isDropdownItem() ? "(下拉)" : "").append(';');
        }
        return s.toString();
    }

    @Test
    void theConfiguredButtonComesOutOfTheDropdownAsThirdAndShowsTheImages() {
        // The configured title matches the dropdown item, so it becomes a plain button in third
        // place, ahead of "更多".
        assertEquals("同意;驳回;影像查看;更多;", page("影像查看", "同意", "驳回", "更多", ">影像查看"));
        view.click("btn_x");
        assertTrue(view.isVisible("imagereview"));
        // With a different configured title the dropdown item is left alone, keeping its suffix
        // and last place.
        assertEquals("同意;驳回;更多;影像查看(下拉);", page("传阅", "同意", "驳回", "更多", ">影像查看"));
    }

    @Test
    void aCirculationButtonOpensAMultipleUserSelection() {
        assertEquals("同意;驳回;传阅;更多;", page("传阅", "同意", "驳回", "更多", ">传阅"));
        view.click("btn_x");
        // Clicking the lifted circulation button shows a list form as the first shown form. It
        // must be the bos_user list in multi-select mode, with close action
        // showUserF7PageFromMain.
        ListShowParameter users = (ListShowParameter) view.shownForms().get(0);
        assertEquals("bos_user:true:showUserF7PageFromMain", users.getBillFormId() + ":" + users.isMultiSelect() + ":"
                + users.getCloseCallBack().getActionId());
    }
}
