/*
 * Checks the mobile home page and trip-request list plugins that open travel booking. A bill whose
 * budget type has platform "A" leads to an HlyServer URL, and "B" shows the er_tripbookpage form.
 * Each test starts an HlyServer, closes it afterwards, and makes U1 the current user. On the list,
 * yrpg_book checks the selected requests first. yrpg_whitebook lets a whitelisted user book
 * without any request.
 */
package yrpg.fi.em.plugin.form.mobile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Toolbar;
import kd.bos.list.BillList;
import kd.fi.bcm.common.util.AESUtil;
import outside.HlyServer;
import standin.FormView;
import standin.Forms;
import standin.Host;
import standin.Store;

class MainUiOpenHlyMobBillPluginTest {

    private HlyServer hly;
    private DynamicObject user;

    @BeforeEach
    void reset() {
        Host.reset();
        hly = HlyServer.start();
        user = Store.add("bos_user", "number", "U1");
        RequestContext.get().setCurrUserId(user.getLong("id"));
    }

    @AfterEach
    void close() {
        hly.close();
    }

    /**
     * The URL must begin with the configured prefix. The rest, decrypted with AESUtil, must be the
     * user number U1, a dash and 13 digits.
     */
    private static void assertOpensHly(FormView view) throws Exception {
        String prefix = System.getProperty("yrpg.fi.em.slhly.ddurl.app");
        String url = view.urls().get(0);
        assertTrue(url.startsWith(prefix), url);
        assertTrue(AESUtil.decrypt(url.substring(prefix.length())).matches("U1-\\d{13}"));
    }

    /**
     * Opens the list with no bill and then marks the given primary keys as selected, as a user
     * tick would.
     */
    private FormView list(Object... selected) {
        FormView view = Forms.mobileBill("er_tripreqbill_mob").control("billlistap", BillList.class).control("mtoolbarap", Toolbar.class)
                .plugin(OpenBusinessTravelMobBillPlugin.class).open(null);
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : selected) {
            rows.add(new ListSelectedRow(pk));
        }
        view.<BillList>getControl("billlistap").setSelectedRows(rows);
        return view;
    }

    /**
     * billno joins status and platform, so request("E", false, "B") is numbered CC-EB. Every call
     * also adds its own budget type and two divisions.
     */
    private Object request(String status, boolean loan, String platform) {
        DynamicObject bill = Store.newObject("er_tripreqbill");
        bill.set("billno", "CC-" + status + platform);
        bill.set("billstatus", status);
        bill.set("isloan", loan);
        bill.set("applier", user);
        bill.set("yrpg_bgtype", Store.add("yrpg_bgtype", "yrpg_platform", platform));
        DynamicObject trip = bill.getDynamicObjectCollection("tripentry").addNew();
        trip.set("from", Store.add("bd_admindivision", "name", "泰州市"));
        trip.set("to", Store.add("bd_admindivision", "name", "南京市"));
        return Store.save(bill).getPkValue();
    }

    @Test
    void anyTapOnTheHomePageOpensHlyForTheCurrentUser() throws Exception {
        FormView view = Forms.mobileBill("yrpg_mainui").plugin(MainUiOpenHlyMobBillPlugin.class).open(null);
        view.click("yrpg_book");
        assertOpensHly(view);
    }

    @Test
    void bookingAnApprovedRequestOpensItsPlatform() throws Exception {
        FormView view = list(request("E", false, "B"));
        view.click("yrpg_book");
        // Platform B passes the bill number and the destination city 南京市 to the booking form as
        // custom parameters.
        Map<String, Object> params = view.shownForms().get(0).getCustomParams();
        assertEquals(Arrays.asList("er_tripbookpage", "corp_home", false, "CC-EB", "南京市"), Arrays.asList(view.shownForms().get(0).getFormId(),
                params.get("key"), params.get("isPC"), params.get("billno"), params.get("toCity")));
        FormView hlyView = list(request("E", false, "A"));
        hlyView.click("yrpg_book");
        assertOpensHly(hlyView);
    }

    @Test
    void bookingNeedsOneRequestThatIsApprovedOrALoan() {
        String[] expected = {"请选择要执行的数据。", "请选择一条出差申请单进行预订", "出差申请单审批通过才可以预订。"};
        // The cases are: no selection, two approved requests, and one request with status C. Each
        // shows exactly one tip and opens no form.
        Object[][] selections = {{}, {request("E", false, "B"), request("E", false, "A")}, {request("C", false, "B")}};
        for (int i = 0; i < expected.length; i++) {
            FormView view = list(selections[i]);
            view.click("yrpg_book");
            assertEquals(Arrays.asList(expected[i]), view.tips());
            assertTrue(view.shownForms().isEmpty());
        }
        // A loan request is bookable even with status C.
        FormView loan = list(request("C", true, "B"));
        loan.click("yrpg_book");
        assertEquals(1, loan.shownForms().size());
    }

    @Test
    void whiteListedUserBooksFromTheToolbarWithoutRequest() throws Exception {
        DynamicObject white = Store.add("er_businesswhitelist", "user", user, "enble", true, "yrpg_platform", "B");
        FormView view = list();
        view.itemClick("mtoolbarap", "yrpg_whitebook");
        assertEquals(Arrays.asList(true, "U1", "corp_home"), Arrays.asList(view.shownForms().get(0).getCustomParam("dotneedreqbill"),
                view.shownForms().get(0).getCustomParam("employeeNumber"), view.shownForms().get(0).getCustomParam("key")));
        // Changing the whitelist platform to A and saving routes the same button to the HlyServer
        // URL.
        white.set("yrpg_platform", "A");
        Store.save(white);
        FormView hlyView = list();
        hlyView.itemClick("mtoolbarap", "yrpg_whitebook");
        assertOpensHly(hlyView);
        FormView notWhite = list(request("C", false, "B"));
        // The whitelist record is deleted after this list has opened, so the check happens at
        // click time. Without it, the button falls back to requiring an approved request.
        Store.delete("er_businesswhitelist", white.getPkValue());
        notWhite.itemClick("mtoolbarap", "yrpg_whitebook");
        assertEquals(Collections.singletonList("出差申请单审批通过才可以预订。"), notWhite.tips());
    }
}
