/*
 * Fills in two computed expense amounts and a list of travel orders on a trip reimbursement bill
 * when its mobile form is bound. This happens only for a bill in status "A" that has no stored row
 * yet, whose yrpg_issetreward flag is false and whose cost element is not excluded. afterBindData
 * loads the upstream trip request through the first writeoffapply row. It resolves each confirmed
 * traveler's reimbursement level and asks getHotelPerk for per-day hotel savings. It then prices
 * per-day subsidies from yrpg_travelallowancebill, writes both results into expense lines "999"
 * and "998", and rebuilds yrpg_travelorderentry from hotel, train and plane bills. The
 * step-to-step state lives in local maps keyed by "date-userid", "date#userid" and "userid-date"
 * strings, and the method ends by setting the flag it checks on entry.
 */
package yrpg.fi.em.plugin.form.mobile;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.sdk.plugin.Plugin;

/**
 * Mobile form plugin whose work all runs inside afterBindData. getOrderTypeByValue, getAreaNum,
 * getAreaNumByCitynum and getHotelPerk are helpers for it, and orireceiveamountChange passes its
 * arguments on to AmountChangeUtil.
 */
public class AfterOpenTripReimburseBillMobFormPlugin extends AbstractMobFormPlugin implements Plugin {
    private static Log logger = LogFactory.getLog(AfterOpenTripReimburseBillMobFormPlugin.class);

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        DynamicObject bill = getModel().getDataEntity();
        IDataModel model = this.getModel();
        // One formatter serves every day key and every day-count in this method. Formatting and
        // then re-parsing a Date with it drops the time of day.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // A null cost element does not skip the work; only the three listed numbers cause an early
        // return.
        DynamicObject costelem = (DynamicObject)bill.get("yrpg_costelem");
        if (costelem!=null) {
            if ("FY020141".equals(costelem.getString("number")) || "FY020161".equals(costelem.getString("number")) || "FY020164".equals(costelem.getString("number"))) {
                return;
            }
        }
        // hasbill becomes true only when a row with this id already exists in
        // er_tripreimbursebill. A new, unsaved bill has id 0, so the query is skipped and hasbill
        // stays false.
        Boolean hasbill = false;
        long id = bill.getLong("id");
        if (id!=0) {
            QFilter idFilter = new QFilter("id", QCP.equals, id);
            QFilter[] tripreimbursebillfilters = new QFilter[]{idFilter};
            DynamicObjectCollection tripreimbursebills = QueryServiceHelper.query("er_tripreimbursebill", "id", tripreimbursebillfilters);
            if (tripreimbursebills.size()>0) {
                hasbill = true;
            }
        }

        // This flag is set to true at the end of the calculation, so a bill that has been
        // processed once is skipped on every later bind.
        Boolean issetreward = bill.getBoolean("yrpg_issetreward");

        // All three conditions must hold: billstatus "A", no stored row for this id, and the flag
        // still false.
        if ("A".equals(bill.getString("billstatus")) && !hasbill && !issetreward) {
            DynamicObjectCollection writeoffapplys = bill.getDynamicObjectCollection("writeoffapply");

            // With no writeoffapply rows there is no upstream request to read, and the else branch
            // throws.
            if (writeoffapplys.size()>0) {
                // Only the first writeoffapply row's applybillno is used. It is also the trip
                // number that getHotelPerk and the order queries later match against oabillnum.
                String tripno = writeoffapplys.get(0).getString("applybillno");
                QFilter billnoFilter = new QFilter("billno", QCP.equals, tripno);
                QFilter[] tripreqfilters = new QFilter[]{billnoFilter};
                // tripreqfilters is kept and reused further down to reload the same request with
                // its tripentry fields.
                DynamicObject[] tripreqbills = BusinessDataServiceHelper.load("er_tripreqbill"
                        , "yrpg_type,yrpg_tripconfirmentry.yrpg_user,yrpg_tripconfirmentry.yrpg_enddate", tripreqfilters);
                // typeno comes from the first loaded request. The value "er_tripreqbill_WB" later
                // forces the average savings and the "998" amount to zero and suppresses the
                // missing-allowance error.
                String typeno = tripreqbills[0].getDynamicObject("yrpg_type").getString("number");

                // Maps each confirmed user id to that user's yrpg_enddate. A user listed twice
                // keeps the date from the entry read last. The key count becomes usercount, the
                // divisor for the average.
                Map<Long, Date> tripconfirm = new HashMap<>();
                for (DynamicObject tripreqbill : tripreqbills) {
                    DynamicObjectCollection tripconfirmentrys = tripreqbill.getDynamicObjectCollection("yrpg_tripconfirmentry");
                    for (DynamicObject tripconfirmentry : tripconfirmentrys) {
                        tripconfirm.put(tripconfirmentry.getDynamicObject("yrpg_user").getLong("id"), tripconfirmentry.getDate("yrpg_enddate"));
                    }
                }
                // islev7 and bsjb hold keys only for users who have an er_reimbursesetting_rel
                // row. For anyone else, bsjb.get returns null and islev7.get returns null, and
                // null is treated as false below.
                Map<Long, Boolean> islev7 = new HashMap<>();
                Map<Long, Long> bsjb = new HashMap<>();
                if (tripconfirm.size()>0) {
                    for (Map.Entry<Long, Date> entry : tripconfirm.entrySet()) {
                        QFilter useridFilter = new QFilter("id", QCP.equals, entry.getKey());
                        // Keeps only the user's entry where ispartjob is false, so the department
                        // read below comes from that entry.
                        QFilter deptFilter = new QFilter("entryentity.ispartjob", QCP.equals, false);
                        QFilter[] userfilters = new QFilter[]{useridFilter,deptFilter};
                        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,number,entryentity.dpt.number,entryentity.dpt.id", userfilters);

                        if (user!=null) {
                            String userno = user.getString("number");
                            String dptno = user.getString("entryentity.dpt.number");
                            // When the department maps to a company, dptno is replaced by the
                            // company number. The reimbursement setting is therefore looked up by
                            // company number, and by department number only when no company is
                            // returned.
                            Map<String, Object> companyMap = OrgUnitServiceHelper.getCompanyByAdminOrg(user.getLong("entryentity.dpt.id"));
                            DynamicObject company = null;
                            if (companyMap.size()>0) {
                                Object companyid = companyMap.get("id");
                                company = BusinessDataServiceHelper.loadSingleFromCache(companyid, "bos_org");
                                dptno = company.getString("number");
                            }

                            QFilter usernumber = new QFilter("user.number", QCP.equals, userno);
                            QFilter companyfi = new QFilter("company.number", QCP.equals, dptno);
                            QFilter[] reimbursesettingfilters = new QFilter[]{usernumber, companyfi};
                            // The user's reimbursement level id is later matched against
                            // er_tripstand_accmodation, both here and inside getHotelPerk.
                            DynamicObject reimbursesetting = QueryServiceHelper.queryOne("er_reimbursesetting_rel", "id,reimburselevel.id,reimburselevel.number", reimbursesettingfilters);
                            if (reimbursesetting!=null) {
                                bsjb.put(entry.getKey(), reimbursesetting.getLong("reimburselevel.id"));
                                String general = reimbursesetting.getString("reimburselevel.number");

                                // Only the level number "General-05" sets islev7 to true. A true
                                // value zeroes both the "999" and "998" amounts for that user.
                                if ("General-05".equals(general)) {
                                    islev7.put(entry.getKey(), true);
                                }else {
                                    islev7.put(entry.getKey(), false);
                                }
                            }else {
                                logger.info("节约奖报销级别设置关联表为空");
                            }
                        }
                    }
                }

                // bzsum collects the per-day savings of every user, and zsjyrate is the share of
                // it that is paid out. userbzbyday is filled by getHotelPerk with
                // "userid-yyyy-MM-dd" keys and [saving, daily standard] values.
                BigDecimal zsbzsum = new BigDecimal(0);
                BigDecimal bzsum = new BigDecimal(0);
                int usercount = tripconfirm.size();
                BigDecimal zsjyrate = new BigDecimal(0.4);
                Map<String, Object[]> userbzbyday = new HashMap<>();

                // Each trip row is priced for the first traveler on that row only.
                DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
                for (DynamicObject tripentry : tripentrys) {
                    Map<String, BigDecimal> edamountMap = new HashMap<>();
                    long userid = (Long) tripentry.getDynamicObjectCollection("travelers").get(0).getDynamicObject("fbasedataid").getPkValue();
                    DynamicObject to = tripentry.getDynamicObject("to");
                    // getAreaNum returns an empty string when the destination is null or belongs
                    // to no er_triparea. In that case no daily standard is stored, and every day
                    // of the row counts with a standard of 0 in getHotelPerk.
                    String areaNum = getAreaNum(to);


                    // A user with no confirmation row falls back to the row's own end date. The
                    // window then becomes the full row.
                    Date conenddate = tripconfirm.getOrDefault(userid, tripentry.getDate("enddate"));
                    Date thisbegindate = tripentry.getDate("startdate");
                    Date thisenddate = tripentry.getDate("enddate");
                    int thisdays = 0;
                    BigDecimal zsbz = new BigDecimal(0);
                    // enddate is the earlier of the confirmation end and the row end. For example,
                    // a row from the 3rd to the 6th with confirmation ending the 4th prices only
                    // the 3rd and 4th. The dates are copied so that advancing startdate in the day
                    // loop leaves thisbegindate untouched for getHotelPerk.
                    Date enddate = conenddate.compareTo(thisenddate) <= 0 ?  new Date(conenddate.getTime()) : new Date(thisenddate.getTime());
                    Date startdate = new Date(thisbegindate.getTime());
                    if (conenddate.compareTo(thisenddate) <= 0) { //以行程确认单和出差申请单范围取交集
                        if (conenddate.compareTo(thisbegindate) >= 0) {
                            try {
                                String strbegin = sdf.format(thisbegindate);
                                String strend = sdf.format(conenddate);
                                Date star = sdf.parse(strbegin);
                                Date endDay = sdf.parse(strend);
                                long starTime = star.getTime();
                                long endTime = endDay.getTime();
                                long num = endTime - starTime;
                                long days = num / 24 / 60 / 60 / 1000;
                                thisdays = (int)days+1;
                            } catch (ParseException exc) {
                                exc.printStackTrace();
                            }
                        }
                    }else {
                        try {
                            String strbegin = sdf.format(thisbegindate);
                            String strend = sdf.format(thisenddate);
                            Date star = sdf.parse(strbegin);
                            Date endDay = sdf.parse(strend);
                            long starTime = star.getTime();
                            long endTime = endDay.getTime();
                            long num = endTime - starTime;
                            long days = num / 24 / 60 / 60 / 1000;
                            thisdays = (int)days+1;
                        } catch (ParseException exc) {
                            exc.printStackTrace();
                        }
                    }

                    if (!StringUtils.isEmpty(areaNum)) {
                        logger.info("节约奖级别：" + bsjb.get(userid));
                        // bsjb.get(userid) may be null for a user without a reimbursement setting.
                        // The filter then compares the level id with null.
                        QFilter reimburselevelFilter = new QFilter("reimburselevel.fbasedataid.id", QCP.equals, bsjb.get(userid));
                        QFilter tripstandardtypeFilter = new QFilter("entryentity.tripstandardtype.number", QCP.equals, "002"); //住宿平台
                        QFilter tripareaFilter = new QFilter("entryentity.triparea.number", QCP.equals, areaNum); //区域
                        QFilter[] tripstandaccmodationfilters = new QFilter[]{reimburselevelFilter, tripstandardtypeFilter, tripareaFilter};
                        // queryOne takes a single matching standard row, and its standardamount
                        // becomes the daily standard for every day of the window.
                        DynamicObject	tripstandaccmodation	=	QueryServiceHelper.queryOne("er_tripstand_accmodation",
                                "id,entryentity.standardamount", tripstandaccmodationfilters);
                        if (tripstandaccmodation!=null) {
                            zsbz = tripstandaccmodation.getBigDecimal("entryentity.standardamount");//原始生效日期区间内节约金额赋值
                            logger.info("节约奖额度：" + zsbz);
                            // Inclusive loop. Each day from the row start to enddate gets key
                            // "yyyy-MM-dd-userid" holding zsbz, which is the lookup format
                            // getHotelPerk uses for ed.
                            while (enddate.compareTo(startdate) >= 0) {
                                String dateStr = sdf.format(startdate);
                                edamountMap.put(dateStr + "-" + userid, zsbz);
                                logger.info("节约奖额度：" + dateStr + "-" + userid + "#" + zsbz);
                                Calendar ca = Calendar.getInstance();//得到一个Calendar的实例
                                ca.setTime(startdate);
                                ca.add(Calendar.DATE, 1);
                                startdate = ca.getTime(); //结果
                            }
                        }
                    }
                    // Passes the unmodified row start and the clipped end. Besides returning the
                    // row's total saving, getHotelPerk records each qualifying day in userbzbyday.
                    BigDecimal perk = getHotelPerk(tripno, thisbegindate, enddate, zsjyrate, userid, edamountMap, userbzbyday, bsjb.get(userid)); //算出可报销金额
                    zsbzsum = zsbzsum.add(perk);
                }

                // Keys are "userid-date", so a day that appears in two rows of the same user is
                // stored once, the later write winning, and is summed once.
                for (String key : userbzbyday.keySet()) { //出差区间内差额合计
                    Object[] objects = userbzbyday.get(key);
                    bzsum = bzsum.add(new BigDecimal(objects[0].toString()));
                }

                // Example: savings of 300 across all users, rate 0.4 and 2 confirmed users give
                // 120 / 2 = 60.00, rounded half-up to 2 places. With no confirmed users the
                // average is 0 instead of dividing by zero.
                BigDecimal zsjyavg = usercount == 0 ? new BigDecimal(0) : bzsum.multiply(zsjyrate).divide(new BigDecimal(usercount), 2, BigDecimal.ROUND_HALF_UP);//平均差额节约奖
                if ("er_tripreqbill_WB".equals(typeno)) {
                    zsjyavg = new BigDecimal(0);
                }
                // clbz accumulates each user's subsidy total over all priced days. It feeds the
                // "998" expense line.
                Map<Long, BigDecimal> clbz = new HashMap<>();
                // Reloads the same upstream request, this time with its trip rows, travelers,
                // destinations and the two allowance fields.
                DynamicObject[] entrys = BusinessDataServiceHelper.load("er_tripreqbill"
                        , "id,tripentry.travelers,tripentry.startdate,tripentry.enddate,tripentry.to,tripentry.yrpg_allowancetype,tripentry.yrpg_travellocation", tripreqfilters);
                // clbzMap keys are "yyyy-MM-dd#userid". Values are [allowancetype, isfirstcity,
                // city, travellocation, city name, daily amount], and the amount slot starts at 0
                // until the pricing loop fills it.
                Map<String, Object[]> clbzMap = new HashMap<>();
                for (DynamicObject entry : entrys) {
                    DynamicObjectCollection tripents = entry.getDynamicObjectCollection("tripentry");
                    for (DynamicObject tripent : tripents) {
                        DynamicObjectCollection travelers = tripent.getDynamicObjectCollection("travelers");
                        String allowancetype = tripent.getString("yrpg_allowancetype");  //零用金/个人;国内/中西;
                        String travellocation = tripent.getString("yrpg_travellocation");
                        DynamicObject city = tripent.getDynamicObject("to");
                        // isfirstcity is true only when the destination city belongs to the
                        // er_triparea numbered "YZJ-01". It selects yrpg_firstcityamount over
                        // yrpg_amount later on.
                        Boolean isfirstcity = false;
                        QFilter citynumFilter = new QFilter("entryentity.city.number", QCP.equals, city.getString("number"));
                        QFilter numberFilter = new QFilter("number",QCP.equals,"YZJ-01");
                        QFilter[] tripareafilters = new QFilter[]{citynumFilter,numberFilter};
                        DynamicObject triparea = QueryServiceHelper.queryOne("er_triparea","id",tripareafilters);
                        if (triparea!=null) {
                            isfirstcity = true;
                        }

                        Date begdate = tripent.getDate("startdate");
                        Date endate = tripent.getDate("enddate");
                        // Walks every calendar day of the request row, end date included. A
                        // traveler appearing in two overlapping rows keeps the values of the row
                        // processed last.
                        while (endate.compareTo(begdate) >= 0) {
                            String dateStr = sdf.format(begdate);
                            for (DynamicObject traveler : travelers) {
                                long userid = (Long) traveler.getDynamicObject("fbasedataid").getPkValue();
                                Date conenddate = tripconfirm.get(userid);
                                // A day is kept for a traveler without a confirmation date, or
                                // when the confirmation end is not before that day. This clips the
                                // subsidy days to the confirmed period.
                                if (conenddate == null || conenddate.compareTo(begdate) >= 0) {
                                    clbzMap.put(dateStr + "#" + userid, new Object[]{allowancetype, isfirstcity,city, travellocation, city.getString("name"), new BigDecimal(0)});
                                }
                            }
                            Calendar ca = Calendar.getInstance();//得到一个Calendar的实例
                            ca.setTime(begdate);
                            ca.add(Calendar.DATE, 1);
                            begdate = ca.getTime(); //结果
                        }
                    }
                }

                // Prices every user-day once. A zero-amount or failed lookup stops the running
                // clbz total for the user from growing.
                for (String key : clbzMap.keySet()) {
                    Object[] objects = clbzMap.get(key);
                    String allowancetype = objects[0].toString();
                    Boolean isfirstcity = (Boolean) objects[1];
                    DynamicObject city = (DynamicObject)objects[2];
                    String[] split = key.split("#");
                    String useridStr = split[1];
                    Long userid = Long.parseLong(useridStr);
                    // For type "D" the rate depends on the city and travel location. An empty
                    // travellocation prices the day at 0 without any query.
                    if ("D".equals(allowancetype)) {
                        String travellocation = objects[3].toString();
                        if (StringUtils.isEmpty(travellocation)) {
                            BigDecimal citybz = new BigDecimal(0);
                            if (clbz.containsKey(userid)) {
                                BigDecimal befosum = clbz.get(userid);
                                clbz.put(userid, befosum.add(citybz));
                            }else {
                                clbz.put(userid, citybz);
                            }
                            objects[5] = citybz;
                        }else {
                            // Only maintenance bills with billstatus "C" for this city and
                            // location are read, newest auditdate first. The first row's
                            // yrpg_cityamount becomes the daily rate.
                            QFilter billstaFilter = new QFilter("billstatus", QCP.equals, "C");
                            QFilter cityFilter = new QFilter("yrpg_cityentryentity.yrpg_city.number", QCP.equals, city.getString("number"));
                            QFilter travellocationFilter = new QFilter("yrpg_cityentryentity.yrpg_travellocation", QCP.equals, travellocation);
                            QFilter[] travelallowancebillfilters = new QFilter[]{billstaFilter, cityFilter, travellocationFilter};
                            DynamicObjectCollection travelallowancebills = QueryServiceHelper.query("yrpg_travelallowancebill",
                                    "yrpg_cityentryentity.yrpg_cityamount,auditdate", travelallowancebillfilters,"auditdate desc");

                            //若有多条数据，取审核日期最大的那条数据
                            if (travelallowancebills.size()>0) {
                                // objects[5] is written back into the same array held by clbzMap,
                                // so the hotel order rows below can read the daily rate for a
                                // check-in day.
                                DynamicObject travelallowancebill =	travelallowancebills.get(0);
                                BigDecimal citybz = travelallowancebill.getBigDecimal("yrpg_cityentryentity.yrpg_cityamount");
                                if (clbz.containsKey(userid)) {
                                    BigDecimal befosum = clbz.get(userid);
                                    clbz.put(userid, befosum.add(citybz));
                                }else {
                                    clbz.put(userid, citybz);
                                }
                                objects[5] = citybz;
                            }else {
                                // A missing maintenance bill aborts the whole bind with an error,
                                // except for requests of type "er_tripreqbill_WB", where the day
                                // just stays at 0.
                                if (!"er_tripreqbill_WB".equals(typeno)) {
                                    throw new KDBizException("请先维护差旅补助维护单");
                                }
                            }
                        }
                    }else {
                        // Any type other than "D" is priced per allowance type rather than per
                        // city.
                        QFilter billstaFilter = new QFilter("billstatus", QCP.equals, "C");
                        QFilter allowancetypeFilter = new QFilter("yrpg_typeentryentity.yrpg_allowancetype", QCP.equals, allowancetype);

                        QFilter[] travelallowancebillfilters = new QFilter[]{billstaFilter, allowancetypeFilter};
                        DynamicObjectCollection travelallowancebills = QueryServiceHelper.query("yrpg_travelallowancebill",
                                "yrpg_typeentryentity.yrpg_amount,yrpg_typeentryentity.yrpg_firstcityamount,auditdate", travelallowancebillfilters,"auditdate desc");

                        //若有多条数据，取审核日期最大的那条数据
                        if (travelallowancebills.size()>0) {
                            DynamicObject travelallowancebill =	travelallowancebills.get(0);
                            BigDecimal citybz = new BigDecimal(0);
                            // Example: a regular rate of 100 and a first-city rate of 150 over
                            // three days, one of them in a first city, give clbz 100 + 100 + 150 =
                            // 350.
                            if (isfirstcity) { //首站
                                citybz = travelallowancebill.getBigDecimal("yrpg_typeentryentity.yrpg_firstcityamount");
                            }else { //非首站
                                citybz = travelallowancebill.getBigDecimal("yrpg_typeentryentity.yrpg_amount");
                            }
                            if (clbz.containsKey(userid)) {
                                BigDecimal befosum = clbz.get(userid);
                                clbz.put(userid, befosum.add(citybz));
                            }else {
                                clbz.put(userid, citybz);
                            }
                            objects[5] = citybz;
                        }else {
                            if (!"er_tripreqbill_WB".equals(typeno)) {
                                throw new KDBizException("请先维护差旅补助维护单");
                            }
                        }
                    }
                }

                // Set.add returns false on a repeat, so paid is false only on a user's first trip
                // row. Expense lines on later rows of the same user are zeroed, which pays the
                // amounts once per user.
                Set<Long> paidusers = new HashSet<>();
                for (int i =0; i<tripentrys.size();i++) {
                    DynamicObject tripentry = tripentrys.get(i);
                    long userid = (Long) tripentry.getDynamicObjectCollection("travelers").get(0).getDynamicObject("fbasedataid").getPkValue();
                    boolean paid = !paidusers.add(userid);
                    DynamicObjectCollection entryentitys = tripentry.getDynamicObjectCollection("entryentity");  //费用明细
                    for (int j = 0;j<entryentitys.size();j++) {
                        DynamicObject entryentity = entryentitys.get(j);
                        DynamicObject expenseitem = entryentity.getDynamicObject("expenseitem");
                        //menuNum为999为差旅-节约奖
                        if ("999".equals(expenseitem.getString("number"))) {
                            // Every eligible user gets the same zsjyavg, whatever that user's own
                            // savings were.
                            Boolean lev7 = islev7.get(userid);
                            if (Boolean.TRUE.equals(lev7) || paid) {
                                entryentity.set("orientryamount", new BigDecimal(0));
                                entryentity.set("entryamount", new BigDecimal(0));
                                model.setValue("orientryamount", new BigDecimal(0), j, i);
                                model.setValue("entryamount", new BigDecimal(0), j, i);
                                model.setValue("orientryappamount", new BigDecimal(0), j, i);
                            }else {
                                entryentity.set("orientryamount", zsjyavg);
                                entryentity.set("entryamount", zsjyavg);
                                model.setValue("orientryamount", zsjyavg, j, i);
                                model.setValue("entryamount", zsjyavg, j, i);
                                model.setValue("orientryappamount", zsjyavg, j, i);
                            }
                            //重新计算税额、含税金额、不含税金额
                            BigDecimal taxRate = (BigDecimal) getModel().getValue("taxrate", j, i);
                            AmountChangeUtil.updateTaxAmount(getView(), j, i, taxRate.compareTo(BigDecimal.ZERO) != 0);
                            //更新差旅内容行
                            AmountChangeUtil.updateTripEntryAndHeadAmount(getView(), getModel(), i);
                        }
                        //menuName为998为差旅-差旅标准
                        if ("998".equals(expenseitem.getString("number"))) {
                            // The "998" line takes the user's summed daily subsidies from clbz,
                            // which may be null for a user with no priced days.
                            BigDecimal thisclbz = clbz.get(userid);
                            if ("er_tripreqbill_WB".equals(typeno)) {
                                thisclbz = new BigDecimal(0);
                            }
                            Boolean lev7 = islev7.get(userid);
                            if (Boolean.TRUE.equals(lev7) || paid) {
                                thisclbz = new BigDecimal(0);
                            }
                            entryentity.set("orientryamount", thisclbz);
                            entryentity.set("entryamount", thisclbz);
                            model.setValue("orientryamount", thisclbz,j,i);
                            model.setValue("entryamount", thisclbz,j,i);
                            model.setValue("orientryappamount", thisclbz,j,i);
                            //重新计算税额、含税金额、不含税金额
                            BigDecimal taxRate = (BigDecimal) getModel().getValue("taxrate", j, i);
                            AmountChangeUtil.updateTaxAmount(getView(), j, i, taxRate.compareTo(BigDecimal.ZERO) != 0);
                            //更新差旅内容行
                            AmountChangeUtil.updateTripEntryAndHeadAmount(getView(), getModel(), i);
                        }
                    }
                }

                //存差旅订单明细
                DynamicObjectCollection travelorderentrys = bill.getDynamicObjectCollection("yrpg_travelorderentry");
                // Existing order rows are dropped so the list is rebuilt from scratch. seq numbers
                // every new row from 1 across hotels, trains and planes of all users.
                if (travelorderentrys.size()>0) {
                    travelorderentrys.clear();
                }
                int seq = 1;

                // Order rows are gathered only for users in tripconfirm, so a traveler without a
                // confirmation row gets none.
                for (Map.Entry<Long, Date> entry : tripconfirm.entrySet()) {
                    //酒店
                    QFilter oabillnumFilter = new QFilter("oabillnum", QCP.equals, tripno);
                    QFilter userFilter = new QFilter("sourcetravelerid", QCP.equals, entry.getKey());
                    QFilter ordertypeFilter = new QFilter("ordertype", QCP.equals, "O");
                    QFilter orderstatusFilter = new QFilter("orderstatus", QCP.equals, "7");

                    QFilter[] hotelbillfilters = new QFilter[]{oabillnumFilter, userFilter,ordertypeFilter,orderstatusFilter};
                    // Hotel orders for this trip and user, limited to ordertype "O" and
                    // orderstatus "7", newest check-in first.
                    DynamicObjectCollection hotelbills = QueryServiceHelper.query("er_hotelbill",
                            "ordernum,server,operationtype,travelername,cityname,checkindate,checkoutdate,totalamount,parentordernum,ordertype,orderstatus,yrpg_actcheckindate,yrpg_actcheckoutdate,yrpg_totalamount", hotelbillfilters,"checkindate desc");
                    if (hotelbills.size()>0) {
                        for (DynamicObject hotelbill : hotelbills) {
                            String ordernum = hotelbill.getString("ordernum");
                            String server = hotelbill.getString("server");
                            Date checkindate = hotelbill.getDate("checkindate");
                            Date checkoutdate = hotelbill.getDate("checkoutdate");
                            BigDecimal totalamount = hotelbill.getBigDecimal("totalamount");
                            Date actcheckindate = hotelbill.getDate("yrpg_actcheckindate");
                            Date actcheckoutdate = hotelbill.getDate("yrpg_actcheckoutdate");
                            BigDecimal acttotalamount = hotelbill.getBigDecimal("yrpg_totalamount");

                            // When both actual dates exist they replace the booked ones. The
                            // amount switches to yrpg_totalamount only if either actual day
                            // differs from the booked day, so a same-day time difference keeps the
                            // booked total.
                            if (actcheckindate!=null && actcheckoutdate!=null) {
                                if (!(sdf.format(checkindate).equals(sdf.format(actcheckindate))) || !(sdf.format(checkoutdate).equals(sdf.format(actcheckoutdate)))) {
                                    totalamount = acttotalamount;
                                }
                                checkindate = actcheckindate;
                                checkoutdate = actcheckoutdate;
                            }else if("XIECHENG".equals(server)) {
                                QFilter ordernumFilter = new QFilter("ordernum", QCP.equals, ordernum +"-T1");
                                QFilter[] rehotelbillfilters = new QFilter[]{ordernumFilter};
                                DynamicObject rehotelbill = QueryServiceHelper.queryOne("er_hotelbill", "ordernum,id", rehotelbillfilters);
                                if (rehotelbill!=null) {
                                    continue;
                                }
                            }

                            // The dates as they stand, time included, are kept for the displayed
                            // start and end before being truncated to midnight.
                            Date showcheckindate = checkindate;
                            Date showcheckoutdate = checkoutdate;
                            try {
                                checkindate  = sdf.parse(sdf.format(checkindate));
                                checkoutdate  = sdf.parse(sdf.format(checkoutdate));
                            } catch (ParseException ex) {
                                throw new RuntimeException(ex);
                            }
                            // After truncation the millisecond gap divided by one day gives whole
                            // nights. For example, check-in at 14:00 on the 1st and checkout at
                            // 12:00 on the 3rd give 2 nights.
                            long difference = checkoutdate.getTime() - checkindate.getTime();
                            // 以天为单位计算差异
                            long daysDifference = difference / (1000 * 60 * 60 * 24);
                            BigDecimal days = BigDecimal.valueOf(daysDifference).setScale(0, RoundingMode.HALF_UP);
                            // The two lookups use different key layouts, "date#userid" for
                            // subsidies and "userid-date" for savings, both keyed by the check-in
                            // day.
                            Object[] clbzobjects = clbzMap.get(sdf.format(checkindate) + "#" + entry.getKey());
                            Object[] userbzbydayobjects = userbzbyday.get(entry.getKey() + "-" + sdf.format(checkindate));
                            // A hotel order is listed only when the check-in day has both a priced
                            // subsidy day and a recorded saving for this user. Other orders
                            // produce no row.
                            if (clbzobjects!=null && userbzbydayobjects!=null) {
                                String cityname = hotelbill.getString("cityname");
                                // citybz is the daily subsidy of the check-in day, and zsbz is the
                                // daily standard stored with that day's saving.
                                BigDecimal citybz = new BigDecimal(clbzobjects[5].toString());
                                BigDecimal staysubsidy = new BigDecimal(0);
                                BigDecimal zsbz = new BigDecimal(userbzbydayobjects[1].toString());
                                // Sums the recorded savings of each night from check-in up to, but
                                // excluding, the checkout day. Nights without a userbzbyday entry
                                // add nothing.
                                while (checkoutdate.compareTo(checkindate)>0) {
                                    Object[] userbzbyobjects = userbzbyday.get(entry.getKey() + "-" + sdf.format(checkindate));
                                    if (userbzbyobjects != null) {
                                        staysubsidy = staysubsidy.add(new BigDecimal(userbzbyobjects[0].toString()));
                                    }
                                    Calendar ca = Calendar.getInstance();//得到一个Calendar的实例
                                    ca.setTime(checkindate);
                                    ca.add(Calendar.DATE, 1);
                                    checkindate = ca.getTime(); //结果
                                }
                                // Example row: citybz 100 over 2 nights gives yrpg_travelsubsidy
                                // 200. Savings of 50 and 30 give yrpg_staysubsidy 0.4 × 80 = 32.
                                DynamicObject travelorderentry = travelorderentrys.addNew();
                                travelorderentry.set("seq", seq);
                                travelorderentry.set("yrpg_biztype","国内酒店");
                                travelorderentry.set("yrpg_useperson", hotelbill.getString("travelername"));
                                travelorderentry.set("yrpg_startplace", "");
                                travelorderentry.set("yrpg_endplace", cityname);
                                travelorderentry.set("yrpg_starttime", sdf.format(showcheckindate));
                                travelorderentry.set("yrpg_endtime", sdf.format(showcheckoutdate));
                                travelorderentry.set("yrpg_ticketprice", totalamount);
                                travelorderentry.set("yrpg_parentorder", hotelbill.getString("parentordernum"));
                                travelorderentry.set("yrpg_ordertype",getOrderTypeByValue(hotelbill.getString("ordertype")));
                                travelorderentry.set("yrpg_orderstatus", "已离店");
                                travelorderentry.set("yrpg_travelstandard", citybz);
                                travelorderentry.set("yrpg_traveldays", days);
                                travelorderentry.set("yrpg_travelsubsidy", citybz.multiply(days));
                                travelorderentry.set("yrpg_staystandard", zsbz);
                                travelorderentry.set("yrpg_staydays", days);
                                travelorderentry.set("yrpg_staysubsidy", new BigDecimal(0.4).multiply(staysubsidy));
                                seq += 1;
                            }
                        }
                    }

                    //火车
                    QFilter trainuserFilter = new QFilter("passeger", QCP.equals, entry.getKey());
                    // Train orders match the passenger id directly rather than sourcetravelerid,
                    // with orderstatus "1" or "3", newest departure first.
                    QFilter trainorderstatusFilter = new QFilter("orderstatus", QCP.equals, "1");
                    trainorderstatusFilter.or(new QFilter("orderstatus",QCP.equals,"3"));

                    // Shares the trip-number filter with the hotel query but uses its own
                    // passenger and status filters.
                    QFilter[] trainbillfilters = new QFilter[]{oabillnumFilter, trainuserFilter,trainorderstatusFilter};
                    DynamicObjectCollection trainbills = QueryServiceHelper.query("er_trainbill",
                            "operationtype,passegername,departcity,arrivecity,departtime,arrivetime,totalamount,parentordernum,ordertype,orderstatus", trainbillfilters,"departtime desc");
                    if (trainbills.size()>0) {
                        for (DynamicObject trainbill : trainbills) {
                            DynamicObject travelorderentry = travelorderentrys.addNew();
                            travelorderentry.set("seq", seq);
                            travelorderentry.set("yrpg_biztype","国内火车");
                            travelorderentry.set("yrpg_useperson",trainbill.getString("passegername"));
                            travelorderentry.set("yrpg_startplace",trainbill.getString("departcity"));
                            travelorderentry.set("yrpg_endplace",trainbill.getString("arrivecity"));
                            travelorderentry.set("yrpg_starttime",sdf.format(trainbill.getDate("departtime")));
                            travelorderentry.set("yrpg_endtime",sdf.format(trainbill.getDate("arrivetime")));
                            travelorderentry.set("yrpg_ticketprice",trainbill.getBigDecimal("totalamount"));
                            travelorderentry.set("yrpg_parentorder", trainbill.getString("parentordernum"));
                            travelorderentry.set("yrpg_ordertype",getOrderTypeByValue(trainbill.getString("ordertype")));
                            // "1" gets the first label, and every other status that passed the
                            // filter gets the second.
                            String orderstatus = trainbill.getString("orderstatus");
                            if ("1".equals(orderstatus)) {
                                travelorderentry.set("yrpg_orderstatus","已出票");
                            }else {
                                travelorderentry.set("yrpg_orderstatus","已退票");
                            }
                            seq += 1;
                        }
                    }

                    //机票
                    QFilter planeorderstatusFilter = new QFilter("orderstatus", QCP.equals, "40000");
                    planeorderstatusFilter.or(new QFilter("orderstatus",QCP.equals,"50202"));
                    QFilter planeticketstatusFilter = new QFilter("ticketstatus", QCP.equals, "USED");
                    planeticketstatusFilter.or(new QFilter("ticketstatus",QCP.equals,"REFOUND"));

                    QFilter[] planebillfilters = new QFilter[]{oabillnumFilter, userFilter,planeorderstatusFilter,planeticketstatusFilter};
                    DynamicObjectCollection planebills = QueryServiceHelper.query("er_planebill",
                            "sourcetravelerid,operationtype,travelername,fromcityname,tocityname,takeofftime,landingtime,totalamount,parentordernum,ordertype,orderstatus,ticketstatus", planebillfilters,"takeofftime desc");
                    if (planebills.size()>0) {
                        for (DynamicObject planebill : planebills) {
                            DynamicObject travelorderentry = travelorderentrys.addNew();
                            travelorderentry.set("seq", seq);
                            travelorderentry.set("yrpg_biztype","国内机票");
                            travelorderentry.set("yrpg_useperson",planebill.getString("travelername"));
                            travelorderentry.set("yrpg_startplace",planebill.getString("fromcityname"));
                            travelorderentry.set("yrpg_endplace",planebill.getString("tocityname"));
                            travelorderentry.set("yrpg_starttime",sdf.format(planebill.getDate("takeofftime")));
                            travelorderentry.set("yrpg_endtime",sdf.format(planebill.getDate("landingtime")));
                            travelorderentry.set("yrpg_ticketprice",planebill.getBigDecimal("totalamount"));
                            travelorderentry.set("yrpg_parentorder", planebill.getString("parentordernum"));
                            travelorderentry.set("yrpg_ordertype",getOrderTypeByValue(planebill.getString("ordertype")));
                            String orderstatus = planebill.getString("orderstatus");
                            String ticketstatus = planebill.getString("ticketstatus");
                            if ("40000".equals(orderstatus)) {
                                orderstatus =  "已出票";
                            }else {
                                orderstatus = "已退票";
                            }
                            if ("USED".equals(ticketstatus)) {
                                ticketstatus = "已使用";
                            }else {
                                ticketstatus = "已退票";
                            }
                            // The displayed status joins the order label and the ticket label as
                            // "order(ticket)".
                            travelorderentry.set("yrpg_orderstatus",orderstatus+"("+ticketstatus+")");
                            seq += 1;
                        }
                    }
                }
                // Rows were added to the data entity directly rather than through the model, so
                // the grid must be refreshed to show them.
                this.getView().updateView("yrpg_travelorderentry");

                // Runs after the amounts and trip totals were recomputed. Every trip row whose
                // tripamount is now zero loses all of its expense lines.
                DynamicObjectCollection tripentry = bill.getDynamicObjectCollection("tripentry");
                for (DynamicObject entry : tripentry) {
                    BigDecimal tripamount = entry.getBigDecimal("tripamount");
                    if (BigDecimal.ZERO.compareTo(tripamount) == 0) {
                        DynamicObjectCollection entryentity = entry.getDynamicObjectCollection("entryentity");
                        entryentity.clear();
                    }
                }
                // Marks the bill as processed. The entry check then skips it on later binds.
                bill.set("yrpg_issetreward", true);
            } else {
                throw new KDBizException("上游出差申请单为空");
            }
        }
    }

    /**
     * Turns a one-letter order type into its display label. Any unrecognised code gets the same
     * label as "O", and a null value makes the string switch throw NullPointerException.
     */
    private String getOrderTypeByValue(String value) {
        switch (value) {
            case "O": return "原始单";
            case "G": return "改签单";
            case "T": return "退票单";
            case "C": return "调整单";
            default: return "原始单";
        }
    }

    /**
     * Returns the number of the first er_triparea row whose entry lists the destination city's
     * number. The result is empty for a null destination or when no area matches.
     */
    private  String getAreaNum(DynamicObject to) {
        String areaNum = "";
        if (to!=null) {
            QFilter filter = new QFilter("entryentity.city.number", QCP.equals, to.getString("number"));
            DataSet dataSet = QueryServiceHelper.queryDataSet("", "er_triparea",
                    "number", new QFilter[]{filter}, "");
            if (dataSet.hasNext()) {
                Row next = dataSet.next();
                areaNum =  next.getString("number");
            }
        }
        return areaNum;
    }

    /**
     * Same area lookup as getAreaNum, keyed by a city number string. A null or empty number
     * returns "" without querying.
     */
    private  String getAreaNumByCitynum(String cityNum) {
        String areaNum = "";
        if (!StringUtils.isEmpty(cityNum)) {
            QFilter filter = new QFilter("entryentity.city.number", QCP.equals, cityNum);
            DataSet dataSet = QueryServiceHelper.queryDataSet("", "er_triparea",
                    "number", new QFilter[]{filter}, "");
            if (dataSet.hasNext()) {
                Row next = dataSet.next();
                areaNum =  next.getString("number");
            }
        }
        return areaNum;
    }

    /**
     * Walks each day from startdate to enddate inclusive and compares the day's hotel spending
     * with the daily standard ed. Only when spending is positive, below ed and not at a listed
     * self hotel is the day stored in userbzbyday as [ed - spending, ed] and its saving added to
     * the result. Example: ed 300 and a covering order of 220 store [80, 300] and add 80. A 320
     * order stores nothing.
     */
    private BigDecimal getHotelPerk(String tripno, Date startdate, Date enddate, BigDecimal zsjyrate, long userid, Map<String, BigDecimal> edamountMap, Map<String, Object[]> userbzbyday, Long bsjb) {
        BigDecimal amount = BigDecimal.ZERO;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        // Inclusive day loop; startdate is reassigned at the end of each pass and never mutated in
        // place.
        while (enddate.compareTo(startdate) >= 0) {

            String dateStr = sdf.format(startdate);
            // ed starts from the standard filled in by afterBindData for this day and user. A
            // missing key means a standard of 0.
            BigDecimal ed = edamountMap.get(dateStr + "-" + userid); //出差申请单日期区间内节约金额
            if (ed == null) {
                ed = new BigDecimal(0);
            }
            // The cutoff is the day's 23:59:59. An order covers the day when it checks in at or
            // before the cutoff and checks out after it, which is a night spent after that day.
            Calendar calendar1 =	Calendar.getInstance();
            calendar1.setTime(startdate);
            calendar1.set(Calendar.HOUR_OF_DAY, 23);
            calendar1.set(Calendar.MINUTE, 59);
            calendar1.set(Calendar.SECOND, 59);
            Date startdate1 = calendar1.getTime();
            BigDecimal amountdetail = BigDecimal.ZERO;

            QFilter oabillnumFilter = new QFilter("oabillnum", QCP.equals, tripno);
            QFilter userFilter = new QFilter("sourcetravelerid", QCP.equals, userid);
            QFilter checkindateFilter = new QFilter("checkindate", QCP.less_than_or_equals, startdate1 );
            QFilter checkoutdateFilter = new QFilter("checkoutdate", QCP.large_than, startdate1 );
            QFilter orderstatusFilter = new QFilter("orderstatus", QCP.equals, "7" );
            QFilter ordertypeFilter = new QFilter("ordertype", QCP.equals, "O" );

            QFilter[] hotelbillfilters = new QFilter[]{oabillnumFilter, checkindateFilter, checkoutdateFilter, userFilter,orderstatusFilter,ordertypeFilter};
            // Unsorted query for covering orders of this trip and user, limited to orderstatus "7"
            // and ordertype "O".
            DynamicObjectCollection hotelbills = QueryServiceHelper.query("er_hotelbill",
                    "ordernum,server,cityname,hotelname,id,totalamount,roomcount,checkindate,checkoutdate,orderstatus,yrpg_cityid,yrpg_actcheckindate,yrpg_actcheckoutdate,yrpg_totalamount", hotelbillfilters);
            // selfhotel stays zero unless some covering order is found in yrpg_selfhotel. A
            // positive value then excludes the whole day.
            BigDecimal selfhotel = BigDecimal.ZERO;
            for (DynamicObject hotelbill : hotelbills) {
                String ordernum = hotelbill.getString("ordernum");
                String server = hotelbill.getString("server");
                Date checkindate = hotelbill.getDate("checkindate");
                Date checkoutdate = hotelbill.getDate("checkoutdate");
                BigDecimal totalamount = hotelbill.getBigDecimal("totalamount");
                Date actcheckindate = hotelbill.getDate("yrpg_actcheckindate");
                Date actcheckoutdate = hotelbill.getDate("yrpg_actcheckoutdate");
                BigDecimal acttotalamount = hotelbill.getBigDecimal("yrpg_totalamount");
                String cityidStr = hotelbill.getString("yrpg_cityid");

                // Same actual-date handling as in afterBindData. A changed day switches the amount
                // to yrpg_totalamount, and the "-T1" check drops orders from one server value.
                if (actcheckindate!=null && actcheckoutdate!=null) {
                    if (!(sdf.format(checkindate).equals(sdf.format(actcheckindate))) || !(sdf.format(checkoutdate).equals(sdf.format(actcheckoutdate)))) {
                        totalamount = acttotalamount;
                    }
                    checkindate = actcheckindate;
                    checkoutdate = actcheckoutdate;
                }else if("XIECHENG".equals(server)) {
                    QFilter ordernumFilter = new QFilter("ordernum", QCP.equals, ordernum +"-T1");
                    QFilter[] rehotelbillfilters = new QFilter[]{ordernumFilter};
                    DynamicObject rehotelbill = QueryServiceHelper.queryOne("er_hotelbill", "ordernum,id", rehotelbillfilters);
                    if (rehotelbill!=null) {
                        continue;
                    }
                }
                // Re-tests coverage with the possibly replaced dates. An order whose actual stay
                // no longer spans the cutoff adds nothing to this day.
                if (!(checkindate.compareTo(startdate1)>0) && (checkoutdate.compareTo(startdate1)>0)){ //开始时间不晚于当天23:59:59，结束时间晚于当天23:59:59
                String cityname = hotelbill.getString("cityname");
                String hotelname = hotelbill.getString("hotelname");
                QFilter cityFilter = null;
                // For one server value, yrpg_cityid must parse as an integer to match
                // er_city.cityid; a non-numeric id leaves no filter. For the other, it is matched
                // as text against yrpg_hlycode. Any other server skips the city lookup.
                if ("XIECHENG".equals(server)) {
                    try {
                        int cityid = Integer.valueOf(cityidStr);
                        cityFilter = new QFilter("cityid", QCP.equals, cityid);
                    } catch (Exception e) {
                        cityFilter = null;
                    }
                }else if ("HUILIANYI".equals(server)){
                    cityFilter = new QFilter("yrpg_hlycode", QCP.equals, cityidStr);
                }
                // When the hotel's city is found, its administrative division name replaces
                // cityname for the self-hotel match. The standard for that division's area
                // replaces ed, so a stay in another area is priced against that area's standard.
                if (cityFilter!=null) {
                    DynamicObjectCollection ercitys = QueryServiceHelper.query("er_city", "admindivisionid.number,admindivisionid.name", new QFilter[]{cityFilter});
                    if (ercitys.size()>0) {
                        cityname = ercitys.get(0).getString("admindivisionid.name");
                        String areaNum = getAreaNumByCitynum(ercitys.get(0).getString("admindivisionid.number"));
                        if (!StringUtils.isEmpty(areaNum)) {
                            QFilter reimburselevelFilter = new QFilter("reimburselevel.fbasedataid.id", QCP.equals, bsjb);
                            QFilter tripstandardtypeFilter = new QFilter("entryentity.tripstandardtype.number", QCP.equals, "002"); //住宿平台
                            QFilter tripareaFilter = new QFilter("entryentity.triparea.number", QCP.equals, areaNum); //区域
                            QFilter[] tripstandaccmodationfilters = new QFilter[]{reimburselevelFilter, tripstandardtypeFilter, tripareaFilter};
                            DynamicObject	tripstandaccmodation	=	QueryServiceHelper.queryOne("er_tripstand_accmodation",
                                    "id,entryentity.standardamount", tripstandaccmodationfilters);
                            if (tripstandaccmodation!=null) {
                                ed = tripstandaccmodation.getBigDecimal("entryentity.standardamount");//生效日期区间内节约金额赋值
                            }
                        }
                    }
                }

                // A covering order counts as a self hotel when yrpg_selfhotel has a row with the
                // same hotel name and a city name matching the like filter.
                QFilter hotelnameFilter = new QFilter("yrpg_hotelname", QCP.equals, hotelname);
                QFilter citynameFilter = new QFilter("yrpg_cityname", QCP.like, cityname);
                DynamicObjectCollection query = QueryServiceHelper.query("yrpg_selfhotel", "id", new QFilter[]{hotelnameFilter, citynameFilter});
                try {
                    checkindate  = sdf.parse(sdf.format(checkindate));
                    checkoutdate  = sdf.parse(sdf.format(checkoutdate));
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }
                long difference = checkoutdate.getTime() - checkindate.getTime();
                // 以天为单位计算差异
                long daysDifference = difference / (1000 * 60 * 60 * 24);
                BigDecimal days = BigDecimal.valueOf(daysDifference).setScale(0, RoundingMode.HALF_UP);
                // Each covering order adds its whole totalamount to the day's spending, so two
                // orders covering the same night are summed.
                amountdetail = amountdetail.add(totalamount);
                if (query.size()>0) {
                    selfhotel = amountdetail.add(totalamount);
                }
                }
            }
            // All three conditions are required: no self hotel, spending below ed, and spending
            // above zero. A day with no covering order is never recorded.
            if (!(selfhotel.compareTo(BigDecimal.ZERO) >0) && amountdetail.compareTo(ed)<0 && (amountdetail.compareTo(BigDecimal.ZERO)>0)) {
                userbzbyday.put(userid + "-" + dateStr,new Object[]{ed.subtract(amountdetail),ed});
                amount = amount.add(ed.subtract(amountdetail));
                logger.info("节约奖1：" + sdf.format(startdate) + "-" + ed + "-" + amountdetail);
            }
            // Advances one calendar day through Calendar, which handles month and year ends.
            Calendar ca = Calendar.getInstance();//得到一个Calendar的实例
            ca.setTime(startdate);
            ca.add(Calendar.DATE, 1);
            startdate = ca.getTime(); //结果
        }
        // Total of the recorded daily savings. afterBindData adds it per trip row, while the
        // average it pays out is taken from userbzbyday instead.
        return amount;
    }

    /**
     * Passes the changed value, row index and model straight to
     * AmountChangeUtil.orireceiveamountChange.
     */
    protected void orireceiveamountChange(Object propValue, int rowIndex, IDataModel model) {
        AmountChangeUtil.orireceiveamountChange(propValue, rowIndex, model);
    }
}
