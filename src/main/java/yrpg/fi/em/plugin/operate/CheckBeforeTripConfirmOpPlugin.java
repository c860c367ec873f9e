/*
 * Checks each bill's trip confirmation rows before the operation's transaction and, after the
 * operation, flags them as confirmed. onPreparePropertys loads the fields that both phases read.
 * beforeExecuteOperationTransaction derives the travelers and the planned span from the first
 * start to the last end, then checks each confirmation row against them.
 * afterExecuteOperationTransaction marks every row with yrpg_isconfirm and the bill with
 * yrpg_trip, then saves the bills.
 */
package yrpg.fi.em.plugin.operate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

/****
 * 行程确认单提交校验行程日期
 */
public class CheckBeforeTripConfirmOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These keys make sure the bill objects hold the confirmation rows, travelers, applier and
        // dates read below.
        e.getFieldKeys().add("yrpg_tripconfirmentry"); //行程确认信息
        e.getFieldKeys().add("tripentry"); //行程信息
        e.getFieldKeys().add("istravelers");
        e.getFieldKeys().add("applier");
        e.getFieldKeys().add("yrpg_trip");
        e.getFieldKeys().add("yrpg_tripconfirmentry.yrpg_user");
        e.getFieldKeys().add("yrpg_tripconfirmentry.yrpg_startdate");
        e.getFieldKeys().add("yrpg_tripconfirmentry.yrpg_enddate");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // 单据对象
        DynamicObject[] bills = e.getDataEntities(); //存储被操作的单据数据，每个DynamicObject是一张单据
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date now = new Date();
        try {
            // Formatting and then parsing with yyyy-MM-dd drops the time of day, so now is today's
            // midnight and the end-date check below accepts any end up to today.
            now = sdf.parse(sdf.format(now));
        } catch (ParseException ex) {
            throw new RuntimeException(ex);
        }

        for(DynamicObject bill : bills) {
            DynamicObjectCollection tripconfirmentrys = bill.getDynamicObjectCollection("yrpg_tripconfirmentry");
            DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
            Boolean istravelers = bill.getBoolean("istravelers"); //出差人与申请人是否一致是否勾勾
            List<Long> userlists = new ArrayList<>(); //出差人list（保存的是人员id）
            Date begindate = null; //行程开始日期
            Date enddate = null;   //行程结束日期
            if (istravelers) { //出差人与申请人不一致
                // Only the first trip entry's travelers count as the bill's travelers.
                DynamicObject tripentry = tripentrys.get(0);
                DynamicObjectCollection travelers = tripentry.getDynamicObjectCollection("travelers");
                for (DynamicObject traveler : travelers) {
                    DynamicObject basedataObj = traveler.getDynamicObject("fbasedataid");
                    long id = (long) basedataObj.getPkValue();
                    userlists.add(id);
                }
            } else { //出差人与申请人一致
                userlists.add(bill.getDynamicObject("applier").getLong("id"));
            }
            begindate = tripentrys.get(0).getDate("startdate"); //获取第一条行程的开始时间
            enddate = tripentrys.get(tripentrys.size()-1).getDate("enddate");     //获取最后一条行程的结束时间

            // Allows at most one row per traveler: with two travelers, this test accepts zero to
            // two rows, and the next test rules out zero.
            if (tripconfirmentrys.size() > userlists.size()) {
                throw new KDBizException("行程确认信息分录条数不能大于出差总人数" + userlists.size());
            }

            if (tripconfirmentrys.size() <= 0) {
                throw new KDBizException("行程确认信息分录为空");
            }

            for (int i = 0; i < tripconfirmentrys.size(); i++) { //核对人员与开始日期、结束日期是否在范围内
                DynamicObject tripconfirmentry = tripconfirmentrys.get(i);
                DynamicObject user = tripconfirmentry.getDynamicObject("yrpg_user"); //实际行程人员
                Date sdate = tripconfirmentry.getDate("yrpg_startdate"); //实际行程开始日期
                Date edate = tripconfirmentry.getDate("yrpg_enddate"); //实际行程结束日期

                // Several rows for the same traveler are not rejected, as long as the row count
                // stays within the traveler count.
                if (!userlists.contains(user.getLong("id"))) { //行程核对人员不在出差人里面
                    throw new KDBizException("行程确认信息分录" + (i + 1) + "中人员不属于当前出差人");
                }

                // The start is compared by formatted day only, so times of day may differ; the end
                // below is compared as a full Date.
                if (!sdf.format(sdate).equals(sdf.format(begindate))) { //实际行程开始日期须等于原始行程开始日期
                    throw new KDBizException("行程确认信息分录" + (i + 1) + "中开始日期不等于行程信息开始日期");
                }

                if(enddate.compareTo(edate) < 0) { //实际结束日期晚于行程结束日期
                    throw new KDBizException("行程确认信息分录" + (i + 1) + "中结束日期不得晚于行程信息结束日期");
                }

                // Bills in one specific account skip the not-after-today check.
                if(!RequestContext.get().getAccountId().equals("1911255532908315648")){ //指定账套不校验当前日期
                    if(now.compareTo(edate) < 0) { //结束日期大于当前日期
                        throw new KDBizException("行程确认信息分录" + (i + 1) + "中结束日期不得晚于当前日期");
                    }
                }

                // This check runs last, so a row whose dates are also outside the range reports
                // that earlier error first.
                if(sdate.compareTo(edate) > 0) { //开始日期晚于结束日期
                    throw new KDBizException("行程确认信息分录" + (i + 1) + "中开始日期不得晚于结束日期");
                }
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities(); //存储被操作的单据数据，每个DynamicObject是一张单据
        for(DynamicObject bill: bills){
            DynamicObjectCollection tripconfirmentrys = bill.getDynamicObjectCollection("yrpg_tripconfirmentry");
            if(tripconfirmentrys.size() > 0){
                for(DynamicObject tripconfirmentry: tripconfirmentrys){
                    tripconfirmentry.set("yrpg_isconfirm", true);
                }
            }
            bill.set("yrpg_trip", true);
        }

        // Persists the flags set in memory; without this call they would not be stored.
        SaveServiceHelper.update(bills);
    }
}
