/*
 * Runs when a trip request bill has bound its data. If billstatus is E, afterGetTripMessage
 * rebuilds the trip confirmation entry: one row per traveler of the first trip row, or for the
 * applier, dated from the first row's start to the last row's end, capped at today. Existing
 * unconfirmed rows are dropped first, and users without a kept row are added. Independently,
 * ticking yrpg_tripall hides four toolbar-related controls.
 */
package yrpg.fi.em.plugin.form;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * Description: 差旅申请单插件,类型为单据插件
 * 打开差旅申请单后，如果审批状态为审批中，则初始化确认消息
 */
public class AfterOpenTripreqBillPlugin extends AbstractBillPlugIn implements Plugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //进入FORM时，如果审批状态为审批中，则初始化确认消息
        if ("E".equals(this.getModel().getDataEntity(true).getString("billstatus"))) {
            // afterBindData fires each time the bill's data is bound to the view, so the rebuild
            // repeats on each open while the status is E.
            afterGetTripMessage();
        }
        //勾选整单出行时，隐藏相关控件
        if (this.getModel().getDataEntity(true).getBoolean("yrpg_tripall")) {
            // Each control is hidden by its own setVisible call; when yrpg_tripall is not ticked,
            // their visibility is left unchanged.
            this.getView().setVisible(false, new String[]{"yrpg_toreimburse"});
            this.getView().setVisible(false, new String[]{"yrpg_mbaritemap"});
            this.getView().setVisible(false, new String[]{"yrpg_mbaritemap2"});
            this.getView().setVisible(false, new String[]{"yrpg_mbaritemap1"});
        }
    }

    /**
     * 自动确认消息接口：进入后按条件自动进行确认消息操作
     */
    public void afterGetTripMessage() {
        DynamicObject bill = this.getModel().getDataEntity(true);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObjectCollection tripconfirmentrys = bill.getDynamicObjectCollection("yrpg_tripconfirmentry");
        DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
        Boolean istravelers = (Boolean) bill.getBoolean("istravelers");
        List<Long> userlists = new ArrayList<>();
        Date begindate = null;
        Date enddate = null;
        // The traveler flag picks the source of user ids: travelers of the first trip row when
        // ticked, otherwise the single applier.
        if (istravelers) {
            DynamicObject tripentry = tripentrys.get(0);
            DynamicObjectCollection travelers = tripentry.getDynamicObjectCollection("travelers");

            for (DynamicObject traveler : travelers) {
                DynamicObject basedataObj = traveler.getDynamicObject("fbasedataid");
                // The traveler's primary key is cast to long and used as the user id for the
                // bos_user lookup below.
                long id = (long) basedataObj.getPkValue();
                userlists.add(id);
            }
        } else {
            userlists.add((bill.getDynamicObject("applier")).getLong("id"));
        }

        begindate = tripentrys.get(0).getDate("startdate");
        // The end comes from the last trip row, so a three-row trip spans the first row's start to
        // the third row's end.
        enddate = tripentrys.get(tripentrys.size() - 1).getDate("enddate");
        Date now = new Date();

        try {
            // Formatting and parsing with the day pattern drops the time, giving midnight of today
            // in the default time zone.
            now = sdf.parse(sdf.format(now));
        } catch (ParseException ex) {
            throw new RuntimeException(ex);
        }

        // When today is before the planned end, today becomes the end date; a finished trip keeps
        // its own end date.
        if (now.compareTo(enddate) < 0) {
            enddate = now;
        }

        if (tripconfirmentrys.size() == 0) {
            for (long userid : userlists) {
                DynamicObject tripconfirmentry = tripconfirmentrys.addNew();
                // Each new row stores the full bos_user record loaded by id along with the shared
                // date range.
                tripconfirmentry.set("yrpg_user", BusinessDataServiceHelper.loadSingle(userid, "bos_user"));
                tripconfirmentry.set("yrpg_startdate", begindate);
                tripconfirmentry.set("yrpg_enddate", enddate);
            }
        } else {
            // Only unconfirmed rows are removed, and i-- re-checks the index that the next row
            // shifted into; confirmed rows stay even if their user is no longer listed.
            for (int i = 0; i < tripconfirmentrys.size(); i++) {
                DynamicObject tripconfirmentry = tripconfirmentrys.get(i);
                if (!tripconfirmentry.getBoolean("yrpg_isconfirm")) {
                    tripconfirmentrys.remove(i);
                    i--;
                }
            }

            // Equal counts are taken as complete coverage and skip the top-up.
            if (tripconfirmentrys.size() != userlists.size()) {
                if (tripconfirmentrys.size() > 0) {
                    for (DynamicObject tripconfirmentry : tripconfirmentrys) {
                        // The primitive long id boxes to Long, so remove works by value; users
                        // [7,8,9] with a kept row for user 8 leave [7,9], and those two get new
                        // rows.
                        userlists.remove(tripconfirmentry.getDynamicObject("yrpg_user").getLong("id"));
                    }
                }

                if (userlists.size() > 0) {
                    for (long userid : userlists) {
                        DynamicObject tripconfirmentry = tripconfirmentrys.addNew();
                        tripconfirmentry.set("yrpg_user", BusinessDataServiceHelper.loadSingle(userid, "bos_user"));
                        tripconfirmentry.set("yrpg_startdate", begindate);
                        tripconfirmentry.set("yrpg_enddate", enddate);
                    }
                }
            }
        }

        // The changes were made on the data entity, so the confirmation grid is redrawn
        // explicitly.
        this.getView().updateView("yrpg_tripconfirmentry");
    }
}
