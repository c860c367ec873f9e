/*
 * Opens an external page from a mobile bill. Every click the plugin receives loads the current
 * user's record and joins its number and the current time in milliseconds with a hyphen. It
 * encrypts that text with AESUtil, appends the result to a base URL read from a system property,
 * and opens that URL.
 */
package yrpg.fi.em.plugin.form.mobile;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.EventObject;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.bcm.common.util.AESUtil;

/**
 * @Description: 移动端打开Hly外部系统
 */
public class MainUiOpenHlyMobBillPlugin extends AbstractMobBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("yrpg_book");
        // Only click is overridden here, so the handler below serves the registered control
        // clicks.
        this.addItemClickListeners("mtoolbarap");
    }

    @Override
    public void click(EventObject evt) {
        // The event source is not checked, so any click delivered to this handler opens the page.
        super.click(evt);
        long currentUserId = UserServiceHelper.getCurrentUserId();
        // 加密打开Hly
        openHly(currentUserId);
    }

    /**
     * 以加密的用户编号和时间戳拼接地址打开Hly
     *
     * @param currentUserId 当前用户ID
     */
    private void openHly(long currentUserId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(currentUserId, "bos_user");
        String number = user.getString("number");
        long currentTimeMillis = System.currentTimeMillis();
        // For example, user number "U01" at 1700000000000 ms gives "U01-1700000000000". The
        // timestamp makes the encrypted token differ on each open.
        String original = number + "-" + currentTimeMillis;
        try {
            String encrypt = AESUtil.encrypt(original);
            // The token is appended straight after the property value with no separator.
            String openUrl = System.getProperty("yrpg.fi.em.slhly.ddurl.app") + encrypt;
            this.getView().openUrl(openUrl);
        } catch (InvalidAlgorithmParameterException e) {
            // Each checked crypto exception is rethrown unchecked, so a failed encryption aborts
            // the click and no URL is opened.
            throw new RuntimeException(e);
        } catch (NoSuchPaddingException e) {
            throw new RuntimeException(e);
        } catch (IllegalBlockSizeException e) {
            throw new RuntimeException(e);
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (BadPaddingException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        }
    }
}
