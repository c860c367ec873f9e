/*
 * Fills a mobile travel reimbursement bill from its upstream travel request when the bill is shown
 * while still in status A and not yet stored. afterBindData first works out each traveller's
 * reimbursement level and the daily accommodation standard for each trip line. getHotelPerk
 * compares each day's booked hotel cost with that standard and records the daily saving in a map
 * shared by the user and the date. Next, a daily travel allowance per traveller is resolved from
 * the latest audited allowance bill. Finally the travel order entry is rebuilt from finished
 * hotel, train and flight orders, with hotel rows combining the allowance and the saving maps.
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
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

import yrpg.fi.em.plugin.form.AfterOpenTripReimburseBillFormPlugin;

/**
 * Of the lifecycle hooks overridden here, only afterBindData adds behaviour; the other overrides
 * just call the base class.
 */
public class AfterOpenTripReimburseMobBillPlugin extends AbstractMobBillPlugIn implements Plugin {
    /**
     * The logger is created under the PC form plugin's class, so log lines from this mobile plugin
     * appear under that logger name.
     */
    private static Log logger = LogFactory.getLog(AfterOpenTripReimburseBillFormPlugin.class);
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
    }
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Passing true returns the complete data entity with its entry collections, which are read
        // and changed below (writeoffapply, tripentry, yrpg_travelorderentry).
        DynamicObject bill = getModel().getDataEntity(true);
        getModel();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        //费用项目为指定项目时不处理
        DynamicObject costelem = bill.getDynamicObject("yrpg_costelem");
        if (costelem != null && ("FY020141".equals(costelem.getString("number")) || "FY020161".equals(costelem.getString("number")) || "FY020164".equals(costelem.getString("number")))) {
            return;
        }
        Boolean hasbill = false; //该报销单是否已保存
        // A nonzero id alone does not prove the bill is stored, so the reimbursement table is
        // queried, and only a matching row marks it as saved.
        long id = bill.getLong("id");
        if (id != 0L){
            QFilter idFilter = new QFilter("id", "=", id);
            QFilter[] tripreimbursebillfilters = new QFilter[]{idFilter};
            DynamicObjectCollection tripreimbursebills = QueryServiceHelper.query("er_tripreimbursebill", "id", tripreimbursebillfilters);
            if (tripreimbursebills.size() > 0){
                hasbill = true;
            }
        }
        //单据状态为A且尚未保存时处理
        if ("A".equals(bill.getString("billstatus")) && !hasbill){
            DynamicObjectCollection writeoffapplys = bill.getDynamicObjectCollection("writeoffapply");
            if (writeoffapplys.size() <= 0){
                throw new KDBizException("上游出差申请单为空");
            }
            // Only the first write-off row is used; its request bill number links every later
            // query (request bill, hotel, train and plane orders) to this trip.
            String tripno = writeoffapplys.get(0).getString("applybillno");
            QFilter billnoFilter = new QFilter("billno", "=", tripno);
            QFilter[] tripreqfilters = new QFilter[]{billnoFilter};
            // Loads the travel request bills with that number; index 0 is read below, so at least
            // one bill must exist and must have a budget type and a type.
            DynamicObject[] tripreqbills = BusinessDataServiceHelper.load("er_tripreqbill", "yrpg_type,yrpg_tripconfirmentry.yrpg_user,yrpg_tripconfirmentry.yrpg_enddate,yrpg_bgtype", tripreqfilters);
            String bgtypeno = tripreqbills[0].getDynamicObject("yrpg_bgtype").getString("number");
            String typeno = tripreqbills[0].getDynamicObject("yrpg_type").getString("number");
            // A budget type other than LX001 ends the handler without touching the bill.
            if (!"LX001".equals(bgtypeno)){
                return;
            }
            //出差返回人员
            Map<Long, Date> tripconfirm = new HashMap<>();
            for (DynamicObject tripreqbill : tripreqbills) {
                DynamicObjectCollection tripconfirmentrys = tripreqbill.getDynamicObjectCollection("yrpg_tripconfirmentry");
                for (DynamicObject tripconfirmentry : tripconfirmentrys) {
                    tripconfirm.put(tripconfirmentry.getDynamicObject("yrpg_user").getLong("id"), tripconfirmentry.getDate("yrpg_enddate"));
                }
            }
            //节约奖级别
            Map<Long, Long> bsjb = new HashMap<>();
            if (tripconfirm.size() > 0){
                for (Map.Entry<Long, Date> entry : tripconfirm.entrySet()) {
                    QFilter userFilter = new QFilter("id", "=", entry.getKey());
                    // Restricting to entries that are not part-time jobs makes the department read
                    // below come from the user's main post.
                    QFilter qFilter = new QFilter("entryentity.ispartjob", "=", false);
                    QFilter[] userfilters = new QFilter[]{userFilter, qFilter};
                    DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,number,entryentity.dpt.number,entryentity.dpt.id", userfilters);
                    if (user != null){
                        String userno = user.getString("number");
                        String dptno = user.getString("entryentity.dpt.number");
                        //根据部门查询公司信息
                        Map<String, Object> companyMap = OrgUnitServiceHelper.getCompanyByAdminOrg(user.getLong("entryentity.dpt.id"));
                        DynamicObject company = null;
                        // When the department belongs to a company, the company number replaces
                        // the department number as the company filter; otherwise the department
                        // number itself is used in that filter.
                        if (companyMap.size() > 0){
                            Object companyid = companyMap.get("id");
                            company = BusinessDataServiceHelper.loadSingleFromCache(companyid, "bos_org");
                            dptno = company.getString("number");
                        }
                        QFilter usernumber = new QFilter("user.number", "=", userno);
                        QFilter companyfi = new QFilter("company.number", "=", dptno);
                        QFilter[] reimbursesettingfilters = new QFilter[]{usernumber, companyfi};
                        DynamicObject reimbursesetting = QueryServiceHelper.queryOne("er_reimbursesetting_rel", "id,reimburselevel.id", reimbursesettingfilters);
                        if (reimbursesetting != null){
                            bsjb.put(entry.getKey(), reimbursesetting.getLong("reimburselevel.id"));
                        }else {
                            logger.info("节约奖报销级别设置关联表为空");
                        }
                    }
                }
            }
            //获取本次填报住宿补助标准
            BigDecimal zsbzsum = new BigDecimal(0);
            int usercount = tripconfirm.size();
            // Share of the total savings used for the per-person average computed after the trip
            // lines are processed.
            BigDecimal zsjyrate = new BigDecimal(0.4);
            // Filled by getHotelPerk with key "userid-yyyy-MM-dd" and value {daily saving, daily
            // standard}; read both by the average below and by the hotel order rows.
            Map<String, Object[]> userbzbyday = new HashMap<>();
            DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
            for (DynamicObject tripentry : tripentrys) {
                Map<String, BigDecimal> edamountMap = new HashMap<>();
                // Only the first traveller of each trip line is considered, so each line must have
                // at least one traveller.
                long userid = (Long) tripentry.getDynamicObjectCollection("travelers").get(0).getDynamicObject("fbasedataid").getPkValue();
                DynamicObject to = tripentry.getDynamicObject("to");
                //获取对应地区
                String areaNum = getAreaNum(to);
                //人员返回时间，判断是否提前返回
                Date conenddate = tripconfirm.getOrDefault(userid, tripentry.getDate("enddate"));
                Date thisbegindate = tripentry.getDate("startdate");
                Date thisenddate = tripentry.getDate("enddate");
                int thisdays = 0;
                BigDecimal zsbz = new BigDecimal(0);
                // The day range ends at the earlier of confirmed return and line end; for example,
                // a line from the 1st to the 5th with a return on the 3rd gives the 1st to the
                // 3rd. Copies are made so the day loops never advance the entity's own dates.
                Date enddate = new Date((conenddate.compareTo(thisenddate) <= 0 ? conenddate : thisenddate).getTime());
                Date startdate = new Date(thisbegindate.getTime());
                if (conenddate.compareTo(thisenddate) <= 0){
                    if (conenddate.compareTo(thisbegindate) >= 0){
                        try {
                            String strbegin = sdf.format(thisbegindate);
                            String strend = sdf.format(conenddate);
                            Date star = sdf.parse(strbegin);
                            Date endDay = sdf.parse(strend);
                            long starTime = star.getTime();
                            long endTime = endDay.getTime();
                            long num = endTime - starTime; // 时间戳相差的毫秒数
                            long days = num / (1000 * 60 * 60 * 24);
                            thisdays = (int)days + 1;
                        } catch (ParseException exc) {
                            exc.printStackTrace();
                        }
                    }
                } else{
                    try {
                        String strbegin = sdf.format(thisbegindate);
                        String strend = sdf.format(thisenddate);
                        Date star = sdf.parse(strbegin);
                        Date endDay = sdf.parse(strend);
                        long starTime = star.getTime();
                        long endTime = endDay.getTime();
                        long num = endTime - starTime; // 时间戳相差的毫秒数
                        long days = num / (1000 * 60 * 60 * 24);
                        thisdays = (int)days + 1;
                    } catch (ParseException exc) {
                        exc.printStackTrace();
                    }
                }
                // A daily standard is looked up only when the destination city belongs to a trip
                // area.
                if (!StringUtils.isEmpty(areaNum)){
                    logger.info("节约奖级别：" + bsjb.get(userid));
                    //标准制度表、汇总标准
                    QFilter reimburselevelFilter = new QFilter("reimburselevel.fbasedataid.id", "=", bsjb.get(userid));
                    // Type number 002 selects the accommodation standard; the level and area
                    // narrow it to one row.
                    QFilter tripstandardtypeFilter = new QFilter("entryentity.tripstandardtype.number", "=", "002");
                    QFilter tripareaFilter = new QFilter("entryentity.triparea.number", "=", areaNum);
                    QFilter[] tripstandaccmodationfilters = new QFilter[]{reimburselevelFilter, tripstandardtypeFilter, tripareaFilter};
                    DynamicObject tripstandaccmodation = QueryServiceHelper.queryOne("er_tripstand_accmodation", "id,entryentity.standardamount", tripstandaccmodationfilters);
                    Calendar calendar;
                    if (tripstandaccmodation != null){
                        zsbz = tripstandaccmodation.getBigDecimal("entryentity.standardamount");
                        logger.info("节约奖额度：" + zsbz);
                        //按天记录住宿标准
                        while (enddate.compareTo(startdate) >= 0) {//执行循环直到开始日期超过结束日期
                            String dateStr = sdf.format(startdate);
                            edamountMap.put(dateStr + "-" + userid, zsbz);
                            logger.info("节约奖额度：" + dateStr + "-" + userid + "#" + zsbz);
                            calendar = Calendar.getInstance(); // 创建一个日历对象
                            calendar.setTime(startdate); // 将日期设置为调增后的开始日期
                            calendar.add(Calendar.DAY_OF_MONTH, 1); // 向前加一天
                            startdate = calendar.getTime();
                        }
                    }
                }
                //计算住宿补助
                BigDecimal perk = getHotelPerk(tripno, thisbegindate, enddate, zsjyrate, userid, edamountMap, userbzbyday, bsjb.get(userid));
                zsbzsum = zsbzsum.add(perk);
            }
            //计算人均金额
            BigDecimal bzsum = new BigDecimal(0);
            // Adds up every recorded daily saving for all travellers.
            for (String key : userbzbyday.keySet()) {
                Object[] objects = userbzbyday.get(key);
                bzsum = bzsum.add(new BigDecimal(objects[0].toString()));
            }
            // Example: savings of 500 at rate 0.4 give 200; with 2 travellers that is 100.00,
            // rounded half up to 2 places. Zero travellers give zero instead of dividing.
            BigDecimal zsjyavg = usercount == 0 ? BigDecimal.ZERO : bzsum.multiply(zsjyrate).divide(new BigDecimal(usercount), 2, BigDecimal.ROUND_HALF_UP);
            // Request type er_tripreqbill_WB sets the average to zero.
            if ("er_tripreqbill_WB".equals(typeno)){
                zsjyavg = new BigDecimal(0);
            }
            //自动生成交通费用详情
            Map<Long, BigDecimal> clbz = new HashMap<>();
            //交通补助计算标准
            DynamicObject[] entrys = BusinessDataServiceHelper.load("er_tripreqbill", "id,tripentry.travelers,tripentry.startdate,tripentry.enddate,tripentry.to,tripentry.yrpg_allowancetype,tripentry.yrpg_travellocation", tripreqfilters);
            Map<String, Object[]> clbzMap = new HashMap<>();
            for (DynamicObject entry : entrys) {
                DynamicObjectCollection tripents = entry.getDynamicObjectCollection("tripentry");
                for (DynamicObject tripent : tripents) {
                    DynamicObjectCollection travelers = tripent.getDynamicObjectCollection("travelers");
                    String allowancetype = tripent.getString("yrpg_allowancetype");
                    String travellocation = tripent.getString("yrpg_travellocation");
                    DynamicObject city = tripent.getDynamicObject("to");
                    //判断城市是否属于YZJ-01地区
                    Boolean isfirstcity = false;
                    QFilter citynumFilter = new QFilter("entryentity.city.number", "=", city.getString("number"));
                    QFilter numberFilter = new QFilter("number", "=", "YZJ-01");
                    QFilter[] tripareafilters = new QFilter[]{citynumFilter, numberFilter};
                    DynamicObject triparea = QueryServiceHelper.queryOne("er_triparea", "id", tripareafilters);
                    if (triparea != null){
                        isfirstcity = true;
                    }
                    Date begdate = tripent.getDate("startdate");
                    Date endate = tripent.getDate("enddate");
                    //按天记录每个出差人的交通补助信息
                    Calendar calendar;
                    // Walks every day of the line, both ends included, for every traveller and
                    // stores key "yyyy-MM-dd#userid". Days after a traveller's confirmed return
                    // are skipped. A later line covering the same day overwrites the earlier
                    // value. Slot 5 starts at zero and is filled with the resolved amount below.
                    while (endate.compareTo(begdate) >= 0){//执行循环直到开始日期超过结束日期
                        String dateStr = sdf.format(begdate);
                        for (DynamicObject traveler : travelers) {
                            long userid = (Long) traveler.getDynamicObject("fbasedataid").getPkValue();
                            //判断是否提前返回
                            Date conenddate = tripconfirm.get(userid);
                            if (conenddate == null || conenddate.compareTo(begdate) >= 0){
                                clbzMap.put(dateStr + "#" + userid, new Object[]{allowancetype, isfirstcity, city, travellocation, city.getString("name"), new BigDecimal(0)});
                            }
                        }
                        calendar = Calendar.getInstance(); // 创建一个日历对象
                        calendar.setTime(begdate); // 将日期设置为调增后的开始日期
                        calendar.add(Calendar.DAY_OF_MONTH, 1); // 向前加一天
                        begdate = calendar.getTime();
                    }
                }
            }
            // Resolves each traveller-day's allowance amount into slot 5 and adds it into that
            // user's running total in clbz.
            for (String key : clbzMap.keySet()) {
                Object[] objects = clbzMap.get(key);
                String allowancetype = objects[0].toString();
                Boolean isfirstcity = (Boolean) objects[1];
                DynamicObject city = (DynamicObject) objects[2];
                String[] split = key.split("#");
                String useridStr = split[1];
                Long userid = Long.parseLong(useridStr);
                // For types other than D, the newest audited (status C) allowance bill for that
                // type is taken, since results are ordered by audit date descending and row 0 is
                // used.
                if (!"D".equals(allowancetype)){
                    //首次出发城市取首城补助金额
                    QFilter billstaFilter = new QFilter("billstatus", "=", "C");
                    QFilter allowancetypeFilter = new QFilter("yrpg_typeentryentity.yrpg_allowancetype", "=", allowancetype);
                    QFilter[] travelallowancebillfilters = new QFilter[]{billstaFilter, allowancetypeFilter};
                    DynamicObjectCollection travelallowancebills = QueryServiceHelper.query("yrpg_travelallowancebill", "yrpg_typeentryentity.yrpg_amount,yrpg_typeentryentity.yrpg_firstcityamount,auditdate", travelallowancebillfilters, "auditdate desc");
                    if (travelallowancebills.size() > 0){
                        DynamicObject travelallowancebill = travelallowancebills.get(0);
                        BigDecimal citybz = new BigDecimal(0);
                        if (isfirstcity){
                            citybz = travelallowancebill.getBigDecimal("yrpg_typeentryentity.yrpg_firstcityamount");
                        }else {
                            citybz = travelallowancebill.getBigDecimal("yrpg_typeentryentity.yrpg_amount");
                        }
                        if (clbz.containsKey(userid)){
                            BigDecimal befosum = clbz.get(userid);
                            clbz.put(userid, befosum.add(citybz));
                        } else {
                            clbz.put(userid, citybz);
                        }
                        objects[5] = citybz;
                    } else {
                        // Without an allowance bill the request must be type er_tripreqbill_WB;
                        // then the day keeps zero in slot 5, otherwise the user is told to
                        // maintain the allowance bill.
                        if (!"er_tripreqbill_WB".equals(typeno)) {
                            throw new KDBizException("请先维护差旅补助维护单");
                        }
                    }
                } else {
                    // Type D depends on the travel location: an empty location gives zero,
                    // otherwise the newest audited bill matching both destination city and
                    // location supplies the amount.
                    String travellocation = objects[3].toString();
                    if (StringUtils.isEmpty(travellocation)){
                        BigDecimal citybz = new BigDecimal(0);
                        if (clbz.containsKey(userid)){
                            BigDecimal befosum = clbz.get(userid);
                            clbz.put(userid, befosum.add(citybz));
                        } else {
                            clbz.put(userid, citybz);
                        }
                        objects[5] = citybz;
                    }else{
                        QFilter billstaFilter = new QFilter("billstatus", "=", "C");
                        QFilter cityFilter = new QFilter("yrpg_cityentryentity.yrpg_city.number", "=", city.getString("number"));
                        QFilter travellocationFilter = new QFilter("yrpg_cityentryentity.yrpg_travellocation", "=", travellocation);
                        QFilter[] travelallowancebillfilters = new QFilter[]{billstaFilter, cityFilter, travellocationFilter};
                        DynamicObjectCollection travelallowancebills = QueryServiceHelper.query("yrpg_travelallowancebill", "yrpg_cityentryentity.yrpg_cityamount,auditdate", travelallowancebillfilters, "auditdate desc");
                        if (travelallowancebills.size() > 0){
                            DynamicObject travelallowancebill = travelallowancebills.get(0);
                            BigDecimal citybz = travelallowancebill.getBigDecimal("yrpg_cityentryentity.yrpg_cityamount");
                            if (clbz.containsKey(userid)){
                                BigDecimal befosum = clbz.get(userid);
                                clbz.put(userid, befosum.add(citybz));
                            } else {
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
            }
            // The order entry is emptied and rebuilt on each run, so binding again does not
            // duplicate rows.
            DynamicObjectCollection travelorderentrys = bill.getDynamicObjectCollection("yrpg_travelorderentry");
            if (travelorderentrys.size() > 0){
                travelorderentrys.clear();
            }
            // For each confirmed traveller, adds rows for finished hotel orders, issued train
            // tickets and used flight tickets of this trip.
            for (Map.Entry<Long, Date> entry : tripconfirm.entrySet()) {
                //酒店单
                QFilter oabillnumFilter = new QFilter("oabillnum", "=", tripno);
                QFilter userFilter = new QFilter("sourcetravelerid", "=", entry.getKey());
                // Hotel orders must have status 7; they are ordered by check-in date, newest
                // first.
                QFilter orderstatusFilter = new QFilter("orderstatus", "=", "7");
                QFilter[] hotelbillfilters = new QFilter[]{oabillnumFilter, userFilter, orderstatusFilter};
                DynamicObjectCollection hotelbills = QueryServiceHelper.query("er_hotelbill", "operationtype,travelername,cityname,checkindate,checkoutdate,totalamount,parentordernum,ordertype,orderstatus", hotelbillfilters, "checkindate desc");
                if (hotelbills.size() > 0){
                    for (DynamicObject hotelbill : hotelbills) {
                        Date checkindate = hotelbill.getDate("checkindate");
                        Date checkoutdate = hotelbill.getDate("checkoutdate");
                        try {
                            // Formatting and parsing drop the time of day, so the difference
                            // counts nights: check-in on the 10th at 14:00 and check-out on the
                            // 12th at 12:00 gives 2.
                            checkindate = sdf.parse(sdf.format(checkindate));
                            checkoutdate = sdf.parse(sdf.format(checkoutdate));
                        } catch (ParseException ex) {
                            throw new RuntimeException(ex);
                        }
                        long difference = checkoutdate.getTime() - checkindate.getTime();
                        long daysDifference = difference / (1000 * 60 * 60 * 24);
                        BigDecimal days = BigDecimal.valueOf(daysDifference).setScale(0, RoundingMode.HALF_UP);
                        // A hotel row is added only when the check-in day has both an allowance
                        // entry and a recorded saving; otherwise that order gets no row.
                        Object[] clbzobjects = clbzMap.get(sdf.format(checkindate) + "#" + entry.getKey());
                        Object[] userbzbydayobjects = userbzbyday.get(entry.getKey() + "-" + sdf.format(checkindate));
                        if (clbzobjects != null && userbzbydayobjects != null){
                            //开始向前逐步计算
                            String cityname = clbzobjects[4].toString();
                            BigDecimal citybz = new BigDecimal(clbzobjects[5].toString());
                            BigDecimal staysubsidy = new BigDecimal(0);
                            BigDecimal zsbz = new BigDecimal(userbzbydayobjects[1].toString());
                            Calendar calendar;
                            // Sums savings for each night from check-in up to the night before
                            // check-out; nights with no saving add nothing. Savings of 100 and 50
                            // on two nights give 150.
                            while (checkoutdate.compareTo(checkindate) > 0){//执行循环直到开始日期超过结束日期
                                Object[] userbzbyobjects = userbzbyday.get(entry.getKey() + "-" + sdf.format(checkindate));
                                if (userbzbyobjects != null){
                                    staysubsidy = staysubsidy.add(new BigDecimal(userbzbyobjects[0].toString()));
                                }
                                calendar = Calendar.getInstance(); // 创建一个日历对象
                                calendar.setTime(checkindate); // 将日期设置为调增后的开始日期
                                calendar.add(Calendar.DAY_OF_MONTH, 1); // 只加一天
                                checkindate = calendar.getTime();
                            }
                            DynamicObject travelorderentry = travelorderentrys.addNew();
                            travelorderentry.set("yrpg_biztype", "国内酒店");
                            travelorderentry.set("yrpg_useperson", hotelbill.getString("travelername"));
                            travelorderentry.set("yrpg_startplace", "");
                            travelorderentry.set("yrpg_endplace", cityname);
                            // The hotel's original dates are used because checkindate was advanced
                            // by the loop above.
                            travelorderentry.set("yrpg_starttime", sdf.format(hotelbill.getDate("checkindate")));
                            travelorderentry.set("yrpg_endtime", sdf.format(hotelbill.getDate("checkoutdate")));
                            travelorderentry.set("yrpg_ticketprice", hotelbill.getBigDecimal("totalamount"));
                            travelorderentry.set("yrpg_parentorder", hotelbill.getString("parentordernum"));
                            travelorderentry.set("yrpg_ordertype", getOrderTypeByValue(hotelbill.getString("ordertype")));
                            travelorderentry.set("yrpg_orderstatus", "已离店");
                            //交通补贴
                            travelorderentry.set("yrpg_travelstandard", citybz);
                            travelorderentry.set("yrpg_traveldays", days);
                            travelorderentry.set("yrpg_travelsubsidy", citybz.multiply(days));
                            //住宿补贴
                            travelorderentry.set("yrpg_staystandard", zsbz);
                            travelorderentry.set("yrpg_staydays", days);
                            travelorderentry.set("yrpg_staysubsidy", staysubsidy);
                        }
                    }
                }
                //火车单
                QFilter trainuserFilter = new QFilter("passeger", "=", entry.getKey());
                QFilter trainorderstatusFilter = new QFilter("orderstatus", "=", "1");
                QFilter[] trainbillfilters = new QFilter[]{oabillnumFilter, trainuserFilter, trainorderstatusFilter};
                DynamicObjectCollection trainbills = QueryServiceHelper.query("er_trainbill", "operationtype,passegername,departcity,arrivecity,departtime,arrivetime,totalamount,parentordernum,ordertype,orderstatus", trainbillfilters, "departtime desc");
                if (trainbills.size() > 0){
                    for (DynamicObject trainbill : trainbills) {
                        DynamicObject travelorderentry = travelorderentrys.addNew();
                        travelorderentry.set("yrpg_biztype", "国内火车");
                        travelorderentry.set("yrpg_useperson", trainbill.getString("passegername"));
                        travelorderentry.set("yrpg_startplace", trainbill.getString("departcity"));
                        travelorderentry.set("yrpg_endplace", trainbill.getString("arrivecity"));
                        travelorderentry.set("yrpg_starttime", sdf.format(trainbill.getDate("departtime")));
                        travelorderentry.set("yrpg_endtime", sdf.format(trainbill.getDate("arrivetime")));
                        travelorderentry.set("yrpg_ticketprice", trainbill.getBigDecimal("totalamount"));
                        travelorderentry.set("yrpg_parentorder", trainbill.getString("parentordernum"));
                        travelorderentry.set("yrpg_ordertype", getOrderTypeByValue(trainbill.getString("ordertype")));
                        travelorderentry.set("yrpg_orderstatus", "已出票");
                    }
                }
                //机票单：已出票且客票已使用
                QFilter planeorderstatusFilter = new QFilter("orderstatus", "=", "40000");
                QFilter planeticketstatusFilter = new QFilter("ticketstatus", "=", "USED");
                QFilter[] planebillfilters = new QFilter[]{oabillnumFilter, userFilter, planeorderstatusFilter, planeticketstatusFilter};
                DynamicObjectCollection planebills = QueryServiceHelper.query("er_planebill", "sourcetravelerid,operationtype,travelername,fromcityname,tocityname,takeofftime,landingtime,totalamount,parentordernum,ordertype,orderstatus", planebillfilters, "takeofftime desc");
                if (planebills.size() > 0) {
                    for (DynamicObject planebill : planebills) {
                        //已出票(已使用)
                        DynamicObject travelorderentry = travelorderentrys.addNew();
                        travelorderentry.set("yrpg_biztype", "国内机票");
                        travelorderentry.set("yrpg_useperson", planebill.getString("travelername"));
                        travelorderentry.set("yrpg_startplace", planebill.getString("fromcityname"));
                        travelorderentry.set("yrpg_endplace", planebill.getString("tocityname"));
                        travelorderentry.set("yrpg_starttime", sdf.format(planebill.getDate("takeofftime")));
                        travelorderentry.set("yrpg_endtime", sdf.format(planebill.getDate("landingtime")));
                        travelorderentry.set("yrpg_ticketprice", planebill.getBigDecimal("totalamount"));
                        travelorderentry.set("yrpg_parentorder", planebill.getString("parentordernum"));
                        travelorderentry.set("yrpg_ordertype", getOrderTypeByValue(planebill.getString("ordertype")));
                        travelorderentry.set("yrpg_orderstatus", "已出票(已使用)");
                    }
                }
            }
            // Refreshes the order entry grid so the rebuilt rows are shown.
            getView().updateView("yrpg_travelorderentry");
            //行程金额为0的行清空明细
            DynamicObjectCollection tripentry = bill.getDynamicObjectCollection("tripentry");
            for (DynamicObject entry : tripentry) {
                BigDecimal tripamount = entry.getBigDecimal("tripamount");
                if (BigDecimal.ZERO.compareTo(tripamount) == 0){
                    DynamicObjectCollection entryentity = entry.getDynamicObjectCollection("entryentity");
                    entryentity.clear();
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * Turns an order type code into its label; O, G, T and C have their own labels and any other
     * code shows as an original order.
     */
    private String getOrderTypeByValue(String value) {
        switch (value) {
            case "O":
                return "原始单";
            case "G":
                return "改签单";
            case "T":
                return "退票单";
            case "C":
                return "调整单";
            default:
                return "原始单";
        }
    }

    /**
     * Returns the number of the first trip area whose city entries include the destination, or an
     * empty string when the destination is null or in no area.
     */
    private String getAreaNum(DynamicObject to){
        String areaNum = "";
        if (to != null){
            QFilter filter = new QFilter("entryentity.city.number", "=", to.getString("number"));
            DataSet dataSet = QueryServiceHelper.queryDataSet("", "er_triparea", "number", new QFilter[]{filter}, "");
            if (dataSet.hasNext()) {
                Row next = dataSet.next();
                areaNum = next.getString("number");
            }
            dataSet.close();
        }
        return areaNum;
    }

    /**
     * Same lookup as getAreaNum but takes a city number; an empty number gives an empty string
     * without a query.
     */
    private String getAreaNumByCitynum(String cityNum){
        String areaNum = "";
        if (!StringUtils.isEmpty(cityNum)){
            QFilter filter = new QFilter("entryentity.city.number", "=", cityNum);
            DataSet dataSet = QueryServiceHelper.queryDataSet("", "er_triparea", "number", new QFilter[]{filter}, "");
            if (dataSet.hasNext()) {
                Row next = dataSet.next();
                areaNum = next.getString("number");
            }
        }
        return areaNum;
    }

    //获取住宿补助
    private BigDecimal getHotelPerk(String tripno, Date startdate, Date enddate, BigDecimal zsjyrate, long userid, Map<String, BigDecimal> edamountMap, Map<String, Object[]> userbzbyday, Long bsjb) {
        // Sum of all daily savings for one traveller, from startdate to enddate inclusive; each
        // saving day is also stored in userbzbyday.
        BigDecimal amount = BigDecimal.ZERO;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar;
        // Each day starts from that day's standard in edamountMap, or zero when none was recorded.
        while (enddate.compareTo(startdate) >= 0) {//执行循环直到开始日期超过结束日期
            String dateStr = sdf.format(startdate);
            BigDecimal ed = edamountMap.get(dateStr + "-" + userid);
            if (ed == null){
                ed = new BigDecimal(0);
            }
            BigDecimal amountdetail = BigDecimal.ZERO;
            //查询当天处于入住期间的酒店订单
            QFilter oabillnumFilter = new QFilter("oabillnum", "=", tripno);
            QFilter userFilter = new QFilter("sourcetravelerid", "=", userid);
            // Selects hotel orders whose stay covers the day: check-in on or before it and
            // check-out after it, so the check-out day is not counted.
            QFilter checkindateFilter = new QFilter("checkindate", "<=", startdate);
            QFilter checkoutdateFilter = new QFilter("checkoutdate", ">", startdate);
            QFilter[] hotelbillfilters = new QFilter[]{oabillnumFilter, checkindateFilter, checkoutdateFilter, userFilter};
            DynamicObjectCollection hotelbills = QueryServiceHelper.query("er_hotelbill", "server,cityname,hotelname,id,totalamount,roomcount,checkindate,checkoutdate", hotelbillfilters);
            BigDecimal selfhotel = BigDecimal.ZERO;
            for (DynamicObject hotelbill : hotelbills) {
                String cityname = hotelbill.getString("cityname");
                String hotelname = hotelbill.getString("hotelname");
                String server = hotelbill.getString("server");
                //先根据供应商取酒店城市、再取维护的标准计算
                QFilter cityFilter = null;
                // The hotel's city code is read according to the booking supplier: for XIECHENG it
                // is a numeric city id, and a code that does not parse adds no filter; for
                // HUILIANYI it is a supplier code. Any other supplier keeps the raw city name and
                // the day's standard.
                if ("XIECHENG".equals(server)){
                    try {
                        int cityid = Integer.valueOf(cityname);
                        cityFilter = new QFilter("cityid", "=", cityid);
                    } catch (Exception e){
                        cityFilter = null;
                    }
                } else if ("HUILIANYI".equals(server)){
                    cityFilter = new QFilter("yrpg_hlycode", "=", cityname);
                }
                if (cityFilter != null){
                    DynamicObjectCollection ercitys = QueryServiceHelper.query("er_city", "admindivisionid.number,admindivisionid.name", new QFilter[]{cityFilter});
                    if (ercitys.size() > 0){
                        cityname = ercitys.get(0).getString("admindivisionid.name");
                        String areaNum = getAreaNumByCitynum(ercitys.get(0).getString("admindivisionid.number"));
                        if (!StringUtils.isEmpty(areaNum)){
                            QFilter reimburselevelFilter = new QFilter("reimburselevel.fbasedataid.id", "=", bsjb);
                            QFilter tripstandardtypeFilter = new QFilter("entryentity.tripstandardtype.number", "=", "002");
                            QFilter tripareaFilter = new QFilter("entryentity.triparea.number", "=", areaNum);
                            QFilter[] tripstandaccmodationfilters = new QFilter[]{reimburselevelFilter, tripstandardtypeFilter, tripareaFilter};
                            DynamicObject tripstandaccmodation = QueryServiceHelper.queryOne("er_tripstand_accmodation", "id,entryentity.standardamount", tripstandaccmodationfilters);
                            //判断住宿标准是否维护
                            if (tripstandaccmodation != null){
                                // The standard from the hotel's own city replaces the day's
                                // standard; when several hotels overlap the day, the last one with
                                // a standard wins.
                                ed = tripstandaccmodation.getBigDecimal("entryentity.standardamount");
                            }
                        }
                    }
                }
                //判断是否为自费酒店
                QFilter hotelnameFilter = new QFilter("yrpg_hotelname", "=", hotelname);
                QFilter citynameFilter = new QFilter("yrpg_cityname", "like", cityname);
                DynamicObjectCollection query = QueryServiceHelper.query("yrpg_selfhotel", "id", new QFilter[]{hotelnameFilter, citynameFilter});
                //多间房时按房间数均摊金额
                BigDecimal totalamount = hotelbill.getBigDecimal("totalamount");
                // A room count of zero is treated as one so the division works; 600 over 2 rooms
                // gives 300.00.
                BigDecimal roomcount = new BigDecimal(1);
                if (hotelbill.getBigDecimal("roomcount").compareTo(new BigDecimal(0)) != 0){
                    roomcount = hotelbill.getBigDecimal("roomcount");
                }
                totalamount = totalamount.divide(roomcount, 2, RoundingMode.HALF_UP);
                Date checkindate = hotelbill.getDate("checkindate");
                Date checkoutdate = hotelbill.getDate("checkoutdate");
                try {
                    checkindate = sdf.parse(sdf.format(checkindate));
                    checkoutdate = sdf.parse(sdf.format(checkoutdate));
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }
                long difference = checkoutdate.getTime() - checkindate.getTime();
                long daysDifference = difference / (1000 * 60 * 60 * 24);
                BigDecimal days = BigDecimal.valueOf(daysDifference).setScale(0, RoundingMode.HALF_UP);
                // Adds the per-room order total of each overlapping hotel into the day's cost.
                amountdetail = amountdetail.add(totalamount);
                // A self-paid match makes selfhotel positive whenever the order total is positive,
                // which stops any saving being recorded for this day.
                if (query.size() > 0) {
                    selfhotel = amountdetail.add(totalamount);
                }
            }
            //自费酒店不加入补算
            if (selfhotel.compareTo(BigDecimal.ZERO) <= 0 && amountdetail.compareTo(ed) < 0 && amountdetail.compareTo(BigDecimal.ZERO) > 0){
                userbzbyday.put(userid + "-" + dateStr, new Object[]{ed.subtract(amountdetail), ed});
                //记入节约奖补助计算
                amount = amount.add(ed.subtract(amountdetail));
                logger.info("节约奖1：" + sdf.format(startdate) + "-" + ed + "-" + amountdetail);
            }
            // Moves to the next calendar day; the loop ends once the day passes enddate.
            calendar = Calendar.getInstance(); // 创建一个日历对象
            calendar.setTime(startdate); // 将日期设置为调增后的开始日期
            calendar.add(Calendar.DAY_OF_MONTH, 1); // 只加一天
            startdate = calendar.getTime();
        }
        return amount;
    }

}
