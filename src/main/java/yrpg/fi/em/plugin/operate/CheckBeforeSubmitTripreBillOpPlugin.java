/*
 * Validates each bill of the operation before its transaction and stops with a KDBizException at
 * the first problem found. For every trip entry it derives the traveler ids. When istravelers is
 * set, they come from the entry's travelers; otherwise the applier is the traveler. The same
 * traveler set is required on every entry, and each later entry must start exactly where the
 * previous one ends. While handling the first entry, it also searches other er_tripreqbill bills
 * whose planned trips, confirmed actual trips or change history overlap the span from the first
 * start to the last end.
 */
package yrpg.fi.em.plugin.operate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.sdk.plugin.Plugin;

public class CheckBeforeSubmitTripreBillOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // 单据对象
        DynamicObject[] bills = e.getDataEntities(); //存储被操作的单据数据，每个DynamicObject是一张单据
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        for (DynamicObject bill : bills) { //bill表示每一张单据，
            // Holds the previous entry's traveler ids; it is empty only before the first entry,
            // which lets the first entry set the reference list.
            List<Long> userlists_history = new ArrayList<>(); //上一条行程出差人
            DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
            Boolean istravelers = bill.getBoolean("istravelers"); //出差人与申请人是否一致是否勾勾
            List<Long> userlists = null; //每条行程中出差人list（保存的是人员id）
            Date begindate = null; //每条行程开始日期
            Date enddate = null;   //每条行程结束日期
            Date enddatePre = null; //上一条行程的结束日期
            // The span checked against other bills runs from the first entry's start to the last
            // entry's end, so entries are assumed to be in date order and at least one must exist.
            Date begindate_first = tripentrys.get(0).getDate("startdate"); //获取第一个行程的开始时间
            Date enddate_last = tripentrys.get(tripentrys.size()-1).getDate("enddate"); //最后一个行程的结束时间

            for (int i = 0; i < tripentrys.size(); i++) { //循环单据下的每条行程
                userlists = new ArrayList<>();
                if (istravelers) { //出差人与申请人不一致
                    DynamicObject tripentry = tripentrys.get(i);
                    DynamicObjectCollection travelers = tripentry.getDynamicObjectCollection("travelers");
                    for (DynamicObject traveler : travelers) {
                        DynamicObject basedataObj = traveler.getDynamicObject("fbasedataid");
                        long id = (long) basedataObj.getPkValue();
                        // Because && binds tighter than ||, an id passes if there is no history
                        // yet, or if the previous list has the same size and holds this id. For
                        // example, previous {A,B} with current {A,C} fails on C, and previous {A}
                        // with current {A,B} fails on size.
                        if (userlists_history.size() == 0 || userlists_history.size() == travelers.size() && userlists_history.contains(id)) { //要么当前出差人与上一条行程出差人一致，要么为空
                            userlists.add(id); //一致加入当前每条出差人list
                        } else {
                            throw new KDBizException("多次行程出差人不一致！"); //行程中出差人不一致，抛异常
                        }
                    }
                } else { //出差人与申请人一致
                    // Each list here holds only the applier id, so the history's single element is
                    // compared with it.
                    if (userlists_history.size() == 0 || userlists_history.get(0).equals(bill.getDynamicObject("applier").getLong("id"))) {
                        userlists.add(bill.getDynamicObject("applier").getLong("id"));
                    } else {
                        throw new KDBizException("多次行程出差人不一致！");//行程中出差人不一致，抛异常
                    }
                }
                userlists_history = userlists; //记录当前行程出差人为历史出差人
                begindate = tripentrys.get(i).getDate("startdate"); //获取每条行程的开始时间
                enddate = tripentrys.get(i).getDate("enddate");     //获取每条行程的结束时间

                // The overlap queries run only for the first entry, but they use the whole bill
                // span, so the first entry's travelers are checked for the full period; a traveler
                // mismatch on a later entry still aborts afterwards.
                if (i == 0) { //第一条行程需要查看日期是否重合
                    for (int j = 0; j < userlists.size(); j++) { //循环每个人
                        QFilter filter = new QFilter("tripentry.travelers.fbasedataid.id", "=", userlists.get(j)); //出差人
                        QFilter filter2 = new QFilter("tripentry.startdate", "<=", enddate_last); //查出来的出差单开始时间小于等于本次最后一条行程结束时间
                        QFilter filter3 = new QFilter("tripentry.enddate", ">=", begindate_first); //查出来的出差单结束时间大于等于本次第一条行程开始时间
                        QFilter filter4 = new QFilter("billno", "!=", bill.getString("billno"));
                        QFilter[] dailyloanfilters = {filter, filter2, filter3, filter4};
                        // The four filters select other bills with a trip entry for this traveler
                        // whose planned dates overlap the span, inclusive at both ends.
                        DynamicObject[] tripreqbills = BusinessDataServiceHelper.load("er_tripreqbill", "billno,billstatus,tripentry.startdate,tripentry.enddate,tripentry.travelers,yrpg_tripconfirmentry.yrpg_startdate,yrpg_tripconfirmentry.yrpg_enddate,yrpg_tripconfirmentry.yrpg_user,yrpg_tripconfirmentry.yrpg_isconfirm", dailyloanfilters); //查找行程日期有交叉的其他出差申请单
                        for (DynamicObject tripreqbill : tripreqbills) { //遍历查找出来的单据与本次申请进行日期核对，存在日期重合则弹出提示
                            // Looks up the downstream bills of the found bill; the map is keyed by
                            // target entity name and is used below to detect an
                            // er_tripreimbursebill.
                            Map<String, HashSet<Long>> er_tripexpensebill = BFTrackerServiceHelper.findTargetBills("er_tripreqbill", new Long[]{(long) tripreqbill.getPkValue()});

                            // A found bill is ignored when its status is "H", or when it is "I"
                            // and has no er_tripreimbursebill downstream; any other status goes on
                            // to the confirmed-date check.
                            if ("H".equals(tripreqbill.getString("billstatus")) || ("I".equals(tripreqbill.getString("billstatus")) && !er_tripexpensebill.containsKey("er_tripreimbursebill"))) {
                                //单据状态为H，或为I且没有下游报销单的，不算做重复行程
                                continue;
                            }

                            DynamicObjectCollection tripconfirmentrys = tripreqbill.getDynamicObjectCollection("yrpg_tripconfirmentry");
                            // Stays true when the found bill has no confirmed row for this
                            // traveler; in that case the planned overlap found by the query is
                            // itself treated as a conflict.
                            boolean flag = true; //标识当前申请人曾申请的行程是否存在实际行程
                            for (int k = 0; k < tripconfirmentrys.size(); k++) {
                                String id = tripconfirmentrys.get(k).getDynamicObject("yrpg_user").getString("id");
                                if (id.equals(userlists.get(j)+"") && tripconfirmentrys.get(k).getBoolean("yrpg_isconfirm")) {// 筛选实际出差行程的申请人，与单据中的出差人进行核对
                                    flag = false;
                                    Date startDate = tripconfirmentrys.get(k).getDate("yrpg_startdate");
                                    Date endDate = tripconfirmentrys.get(k).getDate("yrpg_enddate");
                                    //判断实际行程日期与本次申请日期是否重合
                                    if ((startDate.compareTo(enddate_last) < 0 || startDate.compareTo(enddate_last) == 0) && (endDate.compareTo(begindate_first) > 0 || endDate.compareTo(begindate_first) == 0)) {
                                        throw new KDBizException(tripconfirmentrys.get(k).getDynamicObject("yrpg_user").getString("name") + "于单据编码为" + tripreqbill.getString("billno") + "的出差申请单中存在重合的历史行程！");
                                    }
                                }
                            }
                            // Reached with true only when no confirmed row for this traveler
                            // exists; a confirmed row that does not overlap clears the flag and
                            // lets the found bill pass.
                            if (flag == true) {
                                QFilter filter0 = new QFilter("id", "=", userlists.get(j));
                                QFilter[] dptfilters = {filter0};
                                // Reads the traveler's name from bos_user for the message, and
                                // expects the user to exist.
                                DynamicObject[] loadUser = BusinessDataServiceHelper.load("bos_user", "id,name", dptfilters, null);
                                throw new KDBizException(loadUser[0].getString("name") + "于单据编码为" + tripreqbill.getString("billno") + "的出差申请单中存在重合的历史行程！");
                            }
                        }

                        //查找其他单据变更历史中的行程，日期重合则判断为重合行程
                        QFilter filter_h = new QFilter("tripchangehistoryentry.historytripchangetravel.fbasedataid.id", "=", userlists.get(j));
                        QFilter filter_h2 = new QFilter("tripchangehistoryentry.historystartdate", "<=", enddate_last);
                        QFilter filter_h3 = new QFilter("tripchangehistoryentry.historyenddate", ">=", begindate_first);
                        QFilter filter_h4 = new QFilter("billno", "!=", bill.getString("billno"));
                        QFilter[] dailyloanfilters_h = {filter_h, filter_h2, filter_h3, filter_h4};
                        // Repeats the search against the change history rows of other bills, using
                        // the same inclusive overlap and again excluding the current bill.
                        DynamicObject[] tripreqhistorybills = BusinessDataServiceHelper.load("er_tripreqbill", "billno,billstatus,tripchangehistoryentry.historystartdate,tripchangehistoryentry.historyenddate,tripchangehistoryentry.changetime", dailyloanfilters_h); //查找变更历史中日期有交叉的其他出差申请单
                        for (DynamicObject tripreqhistorybill : tripreqhistorybills) {
                            // Skips statuses "H", "I" and "E", a wider set than the first search
                            // skips.
                            if ("H".equals(tripreqhistorybill.getString("billstatus"))||"I".equals(tripreqhistorybill.getString("billstatus"))||"E".equals(tripreqhistorybill.getString("billstatus"))) {
                                //单据状态为H、I、E的不算做重复行程
                                continue;
                            }
                            DynamicObjectCollection tripchangehistoryentry = tripreqhistorybill.getDynamicObjectCollection("tripchangehistoryentry"); //单据的变更历史录
                            Date changetime = null;
                            for (int n = 0; n < tripchangehistoryentry.size(); n++) { //遍历变更历史录
                                // The first row's changetime becomes the reference, and only rows
                                // with exactly that time are compared, so one change batch per
                                // bill is checked; which batch that is depends on the collection's
                                // order.
                                if (changetime == null) { //第一次拿到变更历史录的第一行时间
                                    changetime = tripchangehistoryentry.get(n).getDate("changetime");
                                }
                                if (changetime.compareTo(tripchangehistoryentry.get(n).getDate("changetime")) == 0) { //只比较与第一行变更时间相同的变更历史
                                    Date historystartdate = tripchangehistoryentry.get(n).getDate("historystartdate");
                                    Date historyenddate = tripchangehistoryentry.get(n).getDate("historyenddate");
                                    // The query matches a bill when any history row overlaps, so
                                    // the test is repeated here for the rows of the chosen batch.
                                    if (historystartdate.compareTo(enddate_last) <= 0 && historyenddate.compareTo(begindate_first) >= 0) { //判断时间是否重合
                                        QFilter filter0 = new QFilter("id", "=", userlists.get(j));
                                        QFilter[] dptfilters = {filter0};
                                        DynamicObject[] loadUser = BusinessDataServiceHelper.load("bos_user", "id,name", dptfilters, null);
                                        throw new KDBizException(loadUser[0].getString("name") + "于单据编码为" + tripreqhistorybill.getString("billno") + "的出差申请单未审批通过的变更历史中存在重合的历史行程！");
                                    }
                                }

                            }
                        }

                    }
                } else { //后续行程要判断时间前后是否连续
                    // Entries must chain exactly: the start must equal the previous end as a Date,
                    // so if entry 1 ends on day 3, entry 2 must start on day 3.
                    enddatePre = tripentrys.get(i - 1).getDate("enddate");
                    if (begindate.compareTo(enddatePre) != 0) {
                        // i is the 1-based number of the previous entry and i + 1 is the number of
                        // the current one.
                        throw new KDBizException("第" + i + "条行程的结束日期与第" + (i + 1) + "条行程的开始日期不连续，请重新调整行程日期！");
                    }
                }

            }
        }
    }

}
