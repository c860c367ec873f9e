/*
 * Checks the open API that turns an encrypted login code into a user number. Codes are AES text of
 * "number-millis". login() posts the code as JSON and returns "ok:" plus the data, or the error
 * code and message. The first test takes a real code from the link the mobile main page opens; the
 * second builds codes by hand to test age and format checks.
 */
package yrpg.fi.em.plugin.other.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.bcm.common.util.AESUtil;
import standin.FormView;
import standin.Forms;
import standin.Host;
import standin.OpenApi;
import standin.Store;
import yrpg.fi.em.plugin.form.mobile.MainUiOpenHlyMobBillPlugin;

class LoginCodeCallbacksApiTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    private static String login(String code) {
        CustomApiResult<?> r = OpenApi.post(new LoginCodeCallbacksApi(), "loginCodeCallbacks", "{\"code\":\"" + code + "\"}");
        return r.isStatus() ? "ok:" + r.getData() : r.getErrorCode() + ":" + r.getMessage();
    }

    @Test
    void aFreshCodeFromTheMobileHlyLinkGivesTheUserNumber() {
        // The current user E001 is the user the mobile page puts into the code, so the API must
        // return E001.
        RequestContext.get().setCurrUserId(Store.add("bos_user", "number", "E001").getLong("id"));
        FormView view = Forms.mobileBill("yrpg_mainui").plugin(MainUiOpenHlyMobBillPlugin.class).open(null);
        view.click("yrpg_book");
        String url = view.urls().get(0);
        // The code is the rest of the opened URL after the prefix set in the
        // "yrpg.fi.em.slhly.ddurl.app" property.
        assertEquals("ok:E001", login(url.substring(String.valueOf(System.getProperty("yrpg.fi.em.slhly.ddurl.app")).length())));
    }

    @Test
    void expiredOrMalformedCodesAreRefused() throws Exception {
        // A code 601 seconds old is refused while one 590 seconds old is accepted, so the age
        // limit lies between the two.
        assertEquals("0001:登录码已过期!", login(AESUtil.encrypt("E001-" + (System.currentTimeMillis() - 601_000))));
        assertEquals("ok:E001", login(AESUtil.encrypt("E001-" + (System.currentTimeMillis() - 590_000))));
        // An extra dash or a time part that is not a number both give the invalid-data error.
        assertEquals("0001:无效的加密数据!", login(AESUtil.encrypt("E001-123-4")));
        assertEquals("0001:无效的加密数据!", login(AESUtil.encrypt("E001-now")));
    }
}
