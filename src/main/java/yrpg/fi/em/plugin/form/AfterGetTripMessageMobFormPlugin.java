/*
 * Rebuilds the trip confirmation entry on the mobile form after the gettripmessage operation so
 * that it lists each traveler with the trip's date range. afterDoOperation matches the operation
 * key and calls afterGetTripMessage. That method gathers user ids from the first trip row's
 * travelers or from the applier. It spans the dates from the first row's start to the last row's
 * end, capped at today. It then fills an empty confirmation table, or drops unconfirmed rows and
 * adds rows for users not yet covered, and finally refreshes the grid.
 */
package yrpg.fi.em.plugin.form;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * Description: 差旅事前申请单插件,类型为表单插件，适用操作、获取差旅并确认消息后，初始化确认消息时间
 */
public class AfterGetTripMessageMobFormPlugin extends AbstractMobFormPlugin implements Plugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // The source cast gives the operation that just finished; its key is matched ignoring
        // case.
        FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = operate.getOperateKey();
        // 获取并确认差旅信息
        if ("gettripmessage".equalsIgnoreCase(operateKey)) {
            // 获取差旅消息
            afterGetTripMessage();
        }
    }

    /**
     * 获取并确认差旅信息操作后触发，初始化确认消息中确认时间区间
     */
    public void afterGetTripMessage() {
        DynamicObject bill = this.getModel().getDataEntity(true);
        // The day-only pattern is used below to cut the current time back to midnight of today.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        //确认消息明细
        DynamicObjectCollection tripconfirmentrys = bill.getDynamicObjectCollection("yrpg_tripconfirmentry");
        //行程明细
        DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
        //获取行程中是否勾选出行人字段
        Boolean istravelers = (Boolean) bill.getBoolean("istravelers");
        //定义要确认差旅的员工名单，确认消息
        List<Long> userlists = new ArrayList<>();
        Date begindate = null;
        Date enddate = null;

        //如果行程中勾选出行人，则使用行程中的出行人明细字段
        if (istravelers) {
            //取第一条分录的出行人进行赋值
            DynamicObject tripentry = tripentrys.get(0);
            // Traveler ids come from the first trip row only, as the primary keys of each
            // fbasedataid value.
            DynamicObjectCollection travelers = tripentry.getDynamicObjectCollection("travelers");
            for (DynamicObject traveler : travelers) {
                DynamicObject basedataObj = traveler.getDynamicObject("fbasedataid");
                long id = (long) basedataObj.getPkValue();
                userlists.add(id);
            }
        } else {
            //如果行程中不勾选出行人，则使用申请员工字段
            userlists.add((bill.getDynamicObject("applier")).getLong("id"));
        }
        begindate = tripentrys.get(0).getDate("startdate");
        // The end date is read from the last trip row, so with rows A, B and C the range is A's
        // start to C's end.
        enddate = tripentrys.get(tripentrys.size() - 1).getDate("enddate");

        //结束时间确认逻辑：结束时间晚于当前日期，以当前日期为准；
        Date now = new Date();
        try {
            now = sdf.parse(sdf.format(now));
        } catch (ParseException ex) {
            throw new RuntimeException(ex);
        }
        // A negative comparison means today falls before the planned end, so the end is pulled
        // back to today; past end dates stay as they are.
        if (now.compareTo(enddate) < 0) {
            enddate = now;
        }

        //确认消息行数为0，直接赋值确认名单，时间区间
        if (tripconfirmentrys.size() == 0) {
            for (long userid : userlists) {
                DynamicObject tripconfirmentry = tripconfirmentrys.addNew();
                // The user is loaded as a full bos_user record by id before it is stored in the
                // row.
                tripconfirmentry.set("yrpg_user", BusinessDataServiceHelper.loadSingle(userid, "bos_user"));
                tripconfirmentry.set("yrpg_startdate", begindate);
                tripconfirmentry.set("yrpg_enddate", enddate);
            }
        } else {
            //第一步：遍历确认消息列表，将未确认员工全部剔除
            for (int i = 0; i < tripconfirmentrys.size(); i++) {
                DynamicObject tripconfirmentry = tripconfirmentrys.get(i);
                // Only unconfirmed rows are dropped here; a confirmed row stays even when its user
                // is no longer in userlists, and i-- keeps the index on the row that shifted into
                // place.
                if (!tripconfirmentry.getBoolean("yrpg_isconfirm")) {
                    tripconfirmentrys.remove(i);
                    i--;
                }
            }
            //确认消息行数与人员列表条数不一致时，补充尚未确认的员工
            if (tripconfirmentrys.size() != userlists.size()) {
                //剔除所有已确认员工
                if (tripconfirmentrys.size() > 0) {
                    for (DynamicObject tripconfirmentry : tripconfirmentrys) {
                        // The long id boxes to Long and removes that user by value, so users [4,5]
                        // with a confirmed row for user 5 leave [4].
                        userlists.remove(tripconfirmentry.getDynamicObject("yrpg_user").getLong("id"));
                    }
                }
                if (userlists.size() > 0) {
                    for (long userid : userlists) {
                        // Every user left in the list gets a fresh row carrying the same start and
                        // capped end date.
                        DynamicObject tripconfirmentry = tripconfirmentrys.addNew();
                        tripconfirmentry.set("yrpg_user", BusinessDataServiceHelper.loadSingle(userid, "bos_user"));
                        tripconfirmentry.set("yrpg_startdate", begindate);
                        tripconfirmentry.set("yrpg_enddate", enddate);
                    }
                }
            }
        }
        // Rows were added and removed on the data entity, so the grid is redrawn to show them.
        this.getView().updateView("yrpg_tripconfirmentry");
    }
}
