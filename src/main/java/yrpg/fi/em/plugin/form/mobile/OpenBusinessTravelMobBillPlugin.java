/*
 * Handles the booking actions on a mobile trip-request list: the yrpg_book button and the
 * yrpg_whitebook item of the mtoolbarap toolbar. For each action, a "before" handler validates the
 * selection and can cancel the action, then the click handler opens a booking page. Users with an
 * enabled er_businesswhitelist row skip validation, and the platform code stored on that row
 * decides the target. For other users, the platform code comes from the selected request's
 * yrpg_bgtype. Code "A" goes to openHly, which opens an encrypted URL, and code "B" goes to
 * handleBookingBill, which opens the trip page through TripCommonUtil.
 */
package yrpg.fi.em.plugin.form.mobile;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.bcm.common.util.AESUtil;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.trip.util.TripCommonUtil;

public class OpenBusinessTravelMobBillPlugin extends AbstractMobBillPlugIn {

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // yrpg_book must be registered here for beforeClick and click to fire. The toolbar is
        // registered for item clicks so beforeItemClick and itemClick receive its items.
        this.addClickListeners(new String[]{"yrpg_book"});
        this.addItemClickListeners(new String[]{"mtoolbarap"});
        
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        // Runs before click(); calling setCancel(true) here stops the booking from proceeding and
        // shows the tip instead.
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();

        String itemKey = source.getKey();
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();

        Long userId = RequestContext.get().getCurrUserId();
        if("yrpg_book".equals(itemKey)){
            // An enabled whitelist row for the current user bypasses every check below, even with
            // no row selected.
            boolean exists = QueryServiceHelper.exists("er_businesswhitelist", new QFilter[]{new QFilter("user", QCP.equals, userId),new QFilter("enble", QCP.equals, Boolean.TRUE)});
            if (exists) {
                return;
            }else{
                // An empty selection is rejected before get(0) below is reached.
                if (selectedRows.size() == 0) {//OpenHlyByUserInfoListPlugin_0
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "OpenHlyByUserInfoListPlugin_0", "fi-er-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                // More than one selected bill is rejected, so the pkId read next is the only
                // selected request.
                if (selectedRows.getBillListSelectedRowCollection().size() > 1) {//OpenHlyByUserInfoListPlugin_1
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条出差申请单进行预订", "OpenHlyByUserInfoListPlugin_1", "fi-er-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }

                Long pkId = (Long)selectedRows.get(0).getPrimaryKeyValue();
                // Reads only the fields the approval rule needs: the loan flag, the status and the
                // applier, whose id is passed to the no-approval whitelist check.
                DynamicObject reqObject = QueryServiceHelper.queryOne("er_tripreqbill", "isloan,billstatus,applier.id", new QFilter[]{new QFilter("id", QCP.equals, pkId)});
                Boolean isNoApprovabook = CommonServiceHelper.noApprovaWhiteList(reqObject.getLong("applier.id"), "1");
                String status = reqObject.getString("billstatus");
                boolean isloan = reqObject.getBoolean("isloan");
                // Booking is allowed if any one of these holds: isloan is true, the applier is on
                // the no-approval list for type "1", or the status is "E". For example, isloan
                // false, not on the list and status "B" cancels the event with the
                // TripReqBillBookList_2 tip.
                if (!isloan&&!isNoApprovabook&&!"E".equals(status)){
                    evt.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("出差申请单审批通过才可以预订。", "TripReqBillBookList_2", "fi-er-formplugin", new Object[0]));
                    return;
                }
            }
        }
        }


	@Override
	public void click(EventObject evt) {
		// Whitelisted users can reach this point with no row selected. In that case the size check
		// below makes the click do nothing, so a selected row is needed for either path.
		super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        BillList list = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection listSelectedRowCollection = list.getSelectedRows();
        if(listSelectedRowCollection.size()>0&&"yrpg_book".equals(key)) {
            long currentUserId = UserServiceHelper.getCurrentUserId();
            DynamicObject userInfo = BusinessDataServiceHelper.loadSingleFromCache(currentUserId, "bos_user");
            String userno = userInfo.getString("number");
            String homekey="corp_home";
            //获取出差业务白名单
            DynamicObject whitelist = QueryServiceHelper.queryOne("er_businesswhitelist", "yrpg_platform,user,enble", new QFilter[] { new QFilter("user", QCP.equals, currentUserId),new QFilter("enble", QCP.equals, Boolean.TRUE) });
            if (whitelist!=null){
                if("A".equals(whitelist.getString("yrpg_platform"))) {
                    openHly(currentUserId);
                }else if("B".equals(whitelist.getString("yrpg_platform"))){
                    // Whitelisted "B" users book without a request bill: the map flags
                    // dotneedreqbill and carries the employee number loaded from bos_user.
                    Map custParaMap = new HashMap<>();
                    custParaMap.put("dotneedreqbill",true);
                    custParaMap.put("employeeNumber",userno);
                    handleBookingBill(homekey, custParaMap);
                }
            }else {
                //获取出差业务版块
                BillList billList = (BillList) this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // Non-whitelisted users passed beforeClick, so exactly one bill is selected and
                // this is its id.
                long pkId = (Long)selectedRows.get(0).getPrimaryKeyValue();
                DynamicObject reqObject = QueryServiceHelper.queryOne("er_tripreqbill", "yrpg_bgtype.yrpg_platform,billstatus,applier.id", new QFilter[]{new QFilter("id", QCP.equals, pkId)});
                String platform = reqObject.getString("yrpg_bgtype.yrpg_platform");
                if("A".equals(platform)) {
                    openHly(currentUserId);
                }else if("B".equals(platform)){
                    // The parameters are derived from the request's trip data. A null result is
                    // treated as bad itinerary data and stops the booking with an error instead of
                    // opening the page.
                    Map custParaMap = TripCommonUtil.getBusinessSectionInfo(pkId);
                    if (custParaMap == null) {//TripReqBillBookList_7
                        getView().showErrorNotification(ResManager.loadKDString("出差申请单行程信息错误", "TripReqBillBookList_7", "fi-er-formplugin", new Object[0]));
                        return;
                    }
                    handleBookingBill(homekey, custParaMap);
                }
            }

        }
	}


    @Override
    public void beforeItemClick(final BeforeItemClickEvent evt) {
        // Applies the same gate as beforeClick, but for the yrpg_whitebook toolbar item, keyed by
        // item key instead of control key.
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        BillList billList = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();

        Long userId = RequestContext.get().getCurrUserId();
        if("yrpg_whitebook".equals(itemKey)){
            boolean exists = QueryServiceHelper.exists("er_businesswhitelist", new QFilter[]{new QFilter("user", QCP.equals, userId),new QFilter("enble", QCP.equals, Boolean.TRUE)});
            if (exists) {
                return;
            }else{
                if (selectedRows.size() == 0) {//OpenHlyByUserInfoListPlugin_0
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "OpenHlyByUserInfoListPlugin_0", "fi-er-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }
                if (selectedRows.getBillListSelectedRowCollection().size() > 1) {//OpenHlyByUserInfoListPlugin_1
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一条出差申请单进行预订", "OpenHlyByUserInfoListPlugin_1", "fi-er-formplugin", new Object[0]));
                    evt.setCancel(true);
                    return;
                }

                Long pkId = (Long)selectedRows.get(0).getPrimaryKeyValue();
                DynamicObject reqObject = QueryServiceHelper.queryOne("er_tripreqbill", "isloan,billstatus,applier.id", new QFilter[]{new QFilter("id", QCP.equals, pkId)});
                Boolean isNoApprovabook = CommonServiceHelper.noApprovaWhiteList(reqObject.getLong("applier.id"), "1");
                String status = reqObject.getString("billstatus");
                boolean isloan = reqObject.getBoolean("isloan");
                if (!isloan&&!isNoApprovabook&&!"E".equals(status)){
                    evt.setCancel(true);
                    this.getView().showTipNotification(ResManager.loadKDString("出差申请单审批通过才可以预订。", "TripReqBillBookList_2", "fi-er-formplugin", new Object[0]));
                    return;
                }
            }
        }
    }
    @Override
	public void itemClick(ItemClickEvent e) {
		// Repeats click()'s routing for the yrpg_whitebook toolbar item. It has no selection-size
		// check because beforeItemClick has already rejected an empty selection for
		// non-whitelisted users.
		super.itemClick(e);
        switch (e.getItemKey()) {
            case "yrpg_whitebook":
                long currentUserId = UserServiceHelper.getCurrentUserId();
                DynamicObject userInfo = BusinessDataServiceHelper.loadSingleFromCache(currentUserId, "bos_user");
                String userno = userInfo.getString("number");
                String homekey="corp_home";
                //获取出差业务白名单
                DynamicObject whitelist = QueryServiceHelper.queryOne("er_businesswhitelist", "yrpg_platform,user,enble", new QFilter[] { new QFilter("user", QCP.equals, currentUserId),new QFilter("enble", QCP.equals, Boolean.TRUE) });
                if (whitelist!=null){
                    if("A".equals(whitelist.getString("yrpg_platform"))) {
                        openHly(currentUserId);
                    }else if("B".equals(whitelist.getString("yrpg_platform"))){
                        Map custParaMap = new HashMap<>();
                        custParaMap.put("dotneedreqbill",true);
                        custParaMap.put("employeeNumber",userno);
                        handleBookingBill(homekey, custParaMap);
                    }
                }else {
                    //获取出差业务版块
                    BillList billList = (BillList) this.getControl("billlistap");
                    ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                    // get(0) relies on beforeItemClick having ensured a single selected row for
                    // users not on the whitelist.
                    long pkId = (Long)selectedRows.get(0).getPrimaryKeyValue();
                    DynamicObject reqObject = QueryServiceHelper.queryOne("er_tripreqbill", "yrpg_bgtype.yrpg_platform,billstatus,applier.id", new QFilter[]{new QFilter("id", QCP.equals, pkId)});
                    String platform = reqObject.getString("yrpg_bgtype.yrpg_platform");
                    if("A".equals(platform)) {
                        openHly(currentUserId);
                    }else if("B".equals(platform)){
                        Map custParaMap = TripCommonUtil.getBusinessSectionInfo(pkId);
                        if (custParaMap == null) {//TripReqBillBookList_7
                            getView().showErrorNotification(ResManager.loadKDString("出差申请单行程信息错误", "TripReqBillBookList_7", "fi-er-formplugin", new Object[0]));
                            return;
                        }
                        handleBookingBill(homekey, custParaMap);
                    }
                }
                break;
            default:
                break;
        }
	}
    /**
     * Opens the "A" platform in the view by appending the encrypted user token to the URL prefix
     * read from the yrpg.fi.em.slhly.ddurl.app system property.
     */
    private void openHly(long currentUserId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(currentUserId, "bos_user");
        String number = user.getString("number");
        long currentTimeMillis = System.currentTimeMillis();
        // The plaintext is the user number and the current epoch millis joined by a dash; for
        // example, number U001 at 12345 ms gives "U001-12345". Because of the timestamp, the token
        // changes on every call.
        String original = number + "-" + currentTimeMillis;
        try {
            String encrypt = AESUtil.encrypt(original);
            String openUrl = System.getProperty("yrpg.fi.em.slhly.ddurl.app") + encrypt;
            this.getView().openUrl(openUrl);
            return;
        } catch (InvalidAlgorithmParameterException e) {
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
    /**
     * Modifies the caller's map in place, adding isPC=false and the page key, for example
     * corp_home, before openTripPage uses it to open the booking page in this view.
     */
    private void handleBookingBill(String key, Map<String, Object> paraMap) {
        // 预订
        IFormView view = this.getView();
        paraMap.put("isPC", false);
        paraMap.put("key", key);
        TripCommonUtil.openTripPage(view, paraMap);
    }
}
