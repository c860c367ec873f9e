/*
 * Runs before the submit transaction of trip reimbursement bills and marks a bill as over
 * standard, using its yrpg_isover and yrpg_amountbz fields. For each bill that links a trip
 * application, it reads each traveller's confirmed trip end from the application. It resolves each
 * traveller's reimbursement level through the company of their main department, then loads the
 * train and air seat names allowed for that level. It totals a per-traveller accommodation
 * allowance across trip entries, paying nights covered by self-owned hotels at a separate rate;
 * getSelfHotelDays gathers those nights into two shared fields before the entry loop. The bill is
 * flagged when a seat grade is not allowed or when the allowance total is below the summed amounts
 * of item 002.
 */
package yrpg.fi.em.plugin.operate;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

public class CheckBeforeSubmitTripReimburseBillOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    /**
     * Self-owned hotel days billed through invoices, keyed by trip-entry origin name and then
     * destination name. getSelfHotelDays clears and rebuilds it for each bill, and the entry loop
     * of that same bill reads it, so the fill must come first.
     */
    private HashMap<String, HashMap<String, BigDecimal>> invoiceCarMap = new HashMap<>();
    /**
     * Dates covered by self-owned hotel orders of the current bill. It stays null until
     * getSelfHotelDays first runs, and each call replaces the set instead of merging into it.
     */
    Set<LocalDate> selfHotelDays = null;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("yrpg_isover");
        e.getFieldKeys().add("writeoffapply.applybillno");
        e.getFieldKeys().add("invoiceentry.invoiceno");
        e.getFieldKeys().add("invoiceentry.makeoutcompname");
        e.getFieldKeys().add("tripentry.travelers");
        e.getFieldKeys().add("tripentry.to");
        e.getFieldKeys().add("tripentry.from");
        e.getFieldKeys().add("tripentry.enddate");
        e.getFieldKeys().add("tripentry.startdate");
        e.getFieldKeys().add("tripentry.entryentity");
        e.getFieldKeys().add("tripentry.entryentity.expenseitem");
        e.getFieldKeys().add("tripentry.entryentity.mulseatgrade");
        e.getFieldKeys().add("tripentry.entryentity.mulseatgrade.fbasedataid");
        e.getFieldKeys().add("tripentry.entryentity.settlementtype");
        e.getFieldKeys().add("tripentry.entryentity.orientryamount");
        e.getFieldKeys().add("tripentry.entryentity.invoiceno_entry");
        e.getFieldKeys().add("tripentry.entryentity.caldaycount");
        e.getFieldKeys().add("tripentry.entryentity.ordernum");
    }
    private static Log logger = LogFactory.getLog(CheckBeforeSubmitTripReimburseBillOpPlugin.class);

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        // Used to format and then reparse dates, which cuts them to midnight. Nights are therefore
        // counted by calendar date, not by exact time of day.
        SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd");
        for (DynamicObject bill : bills) {
            // Resets both result fields on every bill first. A resubmitted bill then carries only
            // this run's result, and a bill without a linked application stays at false and zero.
            bill.set("yrpg_isover", false);
            bill.set("yrpg_amountbz", BigDecimal.ZERO);
            DynamicObjectCollection writeoffapplys = bill.getDynamicObjectCollection("writeoffapply");
            // Only the first linked application's bill number is used to find the trip request.
            if (writeoffapplys.size() > 0) {
                String tripno = writeoffapplys.get(0).getString("applybillno");
                QFilter billnoFilter = new QFilter("billno", "=", tripno);
                QFilter[] tripreqfilters = {billnoFilter};
                DynamicObject[] tripreqbills = BusinessDataServiceHelper.load("er_tripreqbill", "billno,yrpg_type,yrpg_tripconfirmentry.yrpg_user,yrpg_tripconfirmentry.yrpg_startdate,yrpg_tripconfirmentry.yrpg_enddate", tripreqfilters);
                tripreqbills[0].getDynamicObject("yrpg_type").getString("number");

                Map<Long, Date> tripconfirm = new HashMap<>();
                Map<Long, Integer> confirmday = new HashMap<>();
                for (DynamicObject tripreqbill : tripreqbills) {
                    DynamicObjectCollection tripconfirmentrys = tripreqbill.getDynamicObjectCollection("yrpg_tripconfirmentry");
                    for (DynamicObject tripconfirmentry : tripconfirmentrys) {
                        Date bedate = tripconfirmentry.getDate("yrpg_startdate");
                        Date endate = tripconfirmentry.getDate("yrpg_enddate");
                        // Whole days between confirmed start and end, cut down by integer
                        // division. For example, a start at 08:00 and an end at 06:00 two calendar
                        // days later is 46 hours, which gives 1.
                        long time = endate.getTime() - bedate.getTime();
                        int t = (int) (time / (1000 * 60 * 60 * 24));
                        // Both maps are keyed by user id. When a user has several confirmation
                        // rows, the last row read overwrites the earlier ones, so its end date is
                        // the one kept.
                        confirmday.put(tripconfirmentry.getDynamicObject("yrpg_user").getLong("id"), t);
                        tripconfirm.put(tripconfirmentry.getDynamicObject("yrpg_user").getLong("id"), tripconfirmentry.getDate("yrpg_enddate"));
                    }
                }


                // Maps a traveller id to a reimbursement level id. Travellers with no matching
                // user row, or with no level setting, are left out. Later their seat lists are
                // null, so any seat they book that is checked gets flagged.
                Map<Long, Long> bsjb = new HashMap<>();
                if (tripconfirm.size() > 0) {
                    for (Map.Entry<Long, Date> entry : tripconfirm.entrySet()) {
                        QFilter useridFilter = new QFilter("id", "=", entry.getKey());
                        // Only non-part-time job rows are considered, and queryOne yields a single
                        // row for the user.
                        QFilter deptFilter = new QFilter("entryentity.ispartjob", "=", false);
                        QFilter[] userfilters = {useridFilter, deptFilter};
                        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,number,entryentity.dpt.number,entryentity.dpt.id", userfilters);
                        if (user != null) {
                            String userno = user.getString("number");
                            String dptno = user.getString("entryentity.dpt.number");
                            // When the department resolves to a company, dptno is replaced by that
                            // company's number. Otherwise the department number itself is used as
                            // the company filter value below.
                            Map<String, Object> companyMap = OrgUnitServiceHelper.getCompanyByAdminOrg(user.getLong("entryentity.dpt.id"));
                            DynamicObject company = null;
                            if (companyMap.size() > 0) {
                                Object companyid = companyMap.get("id");
                                company = BusinessDataServiceHelper.loadSingleFromCache(companyid, "bos_org");
                                dptno = company.getString("number");
                            }
                            QFilter usernumber = new QFilter("user.number", "=", userno);
                            QFilter companyfi = new QFilter("company.number", "=", dptno);
                            QFilter[] reimbursesettingfilters = {usernumber, companyfi};
                            // The level is looked up by user number and company number together. A
                            // miss only logs a message and leaves the traveller out of bsjb.
                            DynamicObject reimbursesetting = QueryServiceHelper.queryOne("er_reimbursesetting_rel", "id,reimburselevel.id", reimbursesettingfilters);
                            if (reimbursesetting != null) {
                                bsjb.put(entry.getKey(), reimbursesetting.getLong("reimburselevel.id"));
                            } else {

                                logger.info("报销级别设置关联表为空");
                            }

                        }

                    }
                }
                // hcbz holds the allowed train seat names and fjbz the allowed air cabin names for
                // each traveller, taken from the enabled vehicle standards of that traveller's
                // level.
                Map<Long, List<String>> hcbz = new HashMap<>();
                Map<Long, List<String>> fjbz = new HashMap<>();
                if (bsjb.size() > 0) {
                    for (Map.Entry<Long, Long> entry : bsjb.entrySet()) {
                        List<String> hzbzArr = new ArrayList<>();
                        QFilter reimburselevelFilter = new QFilter("reimburselevel.fbasedataid.id", "=", entry.getValue());
                        QFilter standardtypeFilter = new QFilter("standardtype", "=", "train");
                        QFilter enableFilter = new QFilter("enable", "=", "1");
                        QFilter[] tripstandardfilters = {reimburselevelFilter, standardtypeFilter, enableFilter};
                        DynamicObject tripstandard = QueryServiceHelper.queryOne("er_tripstandard_vehicle", "id,number,cabinstr", tripstandardfilters);
                        //火车标准
                        if (tripstandard != null) {
                            String cabinstr = tripstandard.getString("cabinstr");
                            if (!StringUtils.isEmpty(cabinstr)) {
                                // Splits on commas without trimming. A stored list "X, Y" gives
                                // "X" and " Y", and the later contains checks need exact name
                                // matches.
                                String[] cabstrs = cabinstr.split(",");

                                for (String cabstr : cabstrs) {
                                    hzbzArr.add(cabstr);
                                }


                            }
                            // The train list is stored even when cabinstr is empty. An empty list
                            // flags every train seat that is not exempt by settlement type.
                            hcbz.put(entry.getKey(), hzbzArr);

                            List<String> fjbzArr = new ArrayList<>();

                            standardtypeFilter = new QFilter("standardtype", "=", "air");
                            tripstandardfilters = new QFilter[]{reimburselevelFilter, standardtypeFilter, enableFilter};
                            tripstandard = QueryServiceHelper.queryOne("er_tripstandard_vehicle", "id,number,cabinstr", tripstandardfilters);
                            //飞机标准
                            if (tripstandard != null) {
                                String aircabinstr = tripstandard.getString("cabinstr");
                                if (!StringUtils.isEmpty(aircabinstr)) {
                                    String[] cabstrs = aircabinstr.split(",");
                                    for (String cabstr : cabstrs) {
                                        fjbzArr.add(cabstr);
                                    }
                                }
                                fjbz.put(entry.getKey(), fjbzArr);
                            } else {
                                throw new KDBizException("人员级别对应交通工具标准(飞机)未维护!");
                            }

                        } else {
                            throw new KDBizException("人员级别对应交通工具标准(火车)未维护!");
                        }

                    }
                }


                DynamicObjectCollection invoiceentrys = bill.getDynamicObjectCollection("invoiceentry");

                // Maps invoice number to issuing company name for getSelfHotelDays. If an invoice
                // number repeats, its last entry wins.
                Map<String, String> fpxx = new HashMap<>();
                for (DynamicObject invoiceentry : invoiceentrys) {
                    fpxx.put(invoiceentry.getString("invoiceno"), invoiceentry.getString("makeoutcompname"));
                }
                // Running accommodation allowance per traveller, summed over all trip entries of
                // the bill.
                Map<Long, BigDecimal> cced = new HashMap<>();
                BigDecimal sumbxamount = new BigDecimal(0);
                BigDecimal sumamount = new BigDecimal(0);
                DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
                // Must run before the loop below, because it fills invoiceCarMap and
                // selfHotelDays, which the loop reads.
                getSelfHotelDays(bill, fpxx);
                for (int i = 0; i < tripentrys.size(); i++) {
                    DynamicObject tripentry = tripentrys.get(i);
                    // Only the first traveller of each trip entry is used. The entry's allowance
                    // and seat checks are attributed to that traveller.
                    long userid = (Long) tripentry.getDynamicObjectCollection("travelers").get(0).getDynamicObject("fbasedataid").getPkValue();
                    DynamicObject to = tripentry.getDynamicObject("to");
                    String areaNum = getAreaNum(to);

//                  计算住宿标准
                    Date conenddate = tripconfirm.getOrDefault(userid, tripentry.getDate("enddate"));
                    Date thisbegindate = tripentry.getDate("startdate");
                    Date thisenddate = tripentry.getDate("enddate");
                    BigDecimal thisdays = BigDecimal.ZERO;
                    //                自己接待的天数
                    String fromName = tripentry.getDynamicObject("from").getString("name");
                    String toName = tripentry.getDynamicObject("to").getString("name");


                    // Invoice-billed self-hotel days for this entry's origin and destination
                    // names. A route missing at either level gives zero.
                    BigDecimal invoiceDays=invoiceCarMap.get(fromName) ==null ? BigDecimal.ZERO:(invoiceCarMap.get(fromName).get(toName) ==null?BigDecimal.ZERO:invoiceCarMap.get(fromName).get(toName));


                    BigDecimal onLineDays = BigDecimal.ZERO;
                    Set<LocalDate> datesInRange =null;
                    // Builds the entry's nights, from start up to the earlier of the confirmed end
                    // and the entry end, with the end excluded. For example, start 1 May, entry
                    // end 5 May and confirmed end 3 May give {1 May, 2 May}. A confirmed end
                    // before the start gives an empty set.
                    if(conenddate.compareTo(thisenddate)<=0) {
                        if(conenddate.compareTo(thisbegindate)>=0) {
                            datesInRange = getDatesInRange(thisbegindate, conenddate);
                        }else{
                            datesInRange = new HashSet<>();
                        }
                    }else{
                         datesInRange = getDatesInRange(thisbegindate, thisenddate);
                    }
                    // 取交集
                    datesInRange.retainAll(selfHotelDays);
                    onLineDays = new BigDecimal( datesInRange.size());

                    BigDecimal selfEntryDays = invoiceDays.add(onLineDays);


                    // Self-hotel rate: the highest yrpg_amount among the self-owned hotels of the
                    // destination city. It stays zero when the entry has no self-hotel days.
                    BigDecimal zyjdbz = BigDecimal.ZERO;
                    // 判断是否自己接待，然后查询自己接待标准
                    if (selfEntryDays.compareTo(BigDecimal.ZERO) > 0) {
                        //查找自有酒店对应的
                        QFilter qFilter = new QFilter("yrpg_cityname", "=", to.getString("name"));
                        DynamicObjectCollection selfhotels = QueryServiceHelper.query("yrpg_selfhotel", "yrpg_amount", qFilter.toArray());
                        for (DynamicObject selfhotel : selfhotels) {
                            if (zyjdbz.compareTo(selfhotel.getBigDecimal("yrpg_amount"))<0) {
                                zyjdbz=selfhotel.getBigDecimal("yrpg_amount");
                            }
                        }
                        if (selfhotels == null) {
                            throw new KDBizException(to.getString("name") + "未维护自有酒店标准!");
                        }
                    }


                    // Regular accommodation standard per night. It stays zero when no standard row
                    // matches.
                    BigDecimal zsbz = new BigDecimal(0);
                    // Counts nights over the same capped range as datesInRange, after cutting both
                    // dates to midnight. The count stays zero when the confirmed end falls before
                    // the start.
                    if(conenddate.compareTo(thisenddate)<=0) {
                        if (conenddate.compareTo(thisbegindate)>=0) {
                            try {
                                String strbegin = sdf.format(thisbegindate);
                                String strend = sdf.format(conenddate);
                                java.util.Date star = sdf.parse(strbegin);
                                java.util.Date endDay = sdf.parse(strend);
                                long starTime = star.getTime();
                                long endTime = endDay.getTime();
                                long num = endTime - starTime;//时间戳相差的毫秒数
                                // For example, 1 May 15:00 to 3 May 09:00 becomes 1 May to 3 May
                                // at midnight, which is 2 days.
                                long days = num / 24 / 60 / 60 / 1000;
                                thisdays = new BigDecimal( (int) days);
                            } catch (ParseException exc) {
                                exc.printStackTrace();
                            }
                        }
                    }else{
                        try{
                            String strbegin = sdf.format(thisbegindate);
                            String strend = sdf.format(thisenddate);
                            java.util.Date star=sdf.parse(strbegin);
                            java.util.Date endDay=sdf.parse(strend);
                            long starTime=star.getTime();
                            long endTime=endDay.getTime();
                            long num=endTime-starTime;//时间戳相差的毫秒数
                            long days=num/24/60/60/1000;
                            thisdays=new BigDecimal( (int) days);
                        } catch (ParseException exc) {
                            exc.printStackTrace();
                        }
                    }
                    // The allowance is computed only when the destination maps to a trip area and
                    // the entry has at least one night.
                    if (!StringUtils.isEmpty(areaNum) && thisdays.compareTo(BigDecimal.ZERO)>0) {


                        BigDecimal selfAmount=BigDecimal.ZERO;
                        logger.info("节约奖级别："+bsjb.get(userid));
                        QFilter reimburselevelFilter = new QFilter("reimburselevel.fbasedataid.id", "=", bsjb.get(userid));
                        QFilter tripstandardtypeFilter = new QFilter("entryentity.tripstandardtype.number", "=", "002");
                        QFilter tripareaFilter = new QFilter("entryentity.triparea.number", "=", areaNum);
                        QFilter[] tripstandaccmodationfilters = {reimburselevelFilter, tripstandardtypeFilter, tripareaFilter};
                        // The first matching standard row's amount is used for the traveller's
                        // level and the destination's area.
                        DynamicObject tripstandaccmodation = QueryServiceHelper.queryOne("er_tripstand_accmodation", "id,entryentity.standardamount", tripstandaccmodationfilters);
                        if (tripstandaccmodation != null) {

                                zsbz = tripstandaccmodation.getBigDecimal("entryentity.standardamount");
                            }
                        //对比住宿补贴、自有酒店补贴，取大的补贴
                        if(zsbz.compareTo(zyjdbz)>0){
                            // Self-hotel nights are paid at the higher of the two rates, so they
                            // never fall below the regular standard.
                            zyjdbz = zsbz;
                        }
                        // Splits the nights between the two rates. For example, 4 nights with 1
                        // self day at rates 300 and 350 give 3×300 + 1×350 = 1250. With 5 self
                        // days, all 4 nights go at 350 and no regular nights remain.
                        if (thisdays.compareTo(selfEntryDays)>0) {
                            //有产生住宿金额
                            thisdays=thisdays.subtract(selfEntryDays);
                            selfAmount=selfEntryDays.multiply(zyjdbz);

                        }else{

                        //自己接待订单大于住宿天数，住宿金额为0
                            selfAmount=thisdays.multiply(zyjdbz);
                            thisdays=BigDecimal.ZERO;
                        }

                        BigDecimal standerAmount = BigDecimal.ZERO;
                        // Adds this entry's amount to what the same traveller gathered from
                        // earlier entries.
                        if (cced.containsKey(userid)) {
                            standerAmount = cced.get(userid).add(thisdays.multiply(zsbz)).add(selfAmount);

                        } else {
                            standerAmount = thisdays.multiply(zsbz).add(selfAmount);

                        }
                        cced.put(userid, standerAmount);
                    }


                    DynamicObjectCollection entryentitys = tripentry.getDynamicObjectCollection("entryentity");
                    for (int j = 0; j < entryentitys.size(); j++) {
                        DynamicObject entryentity = entryentitys.get(j);

                        DynamicObject expenseitem = entryentity.getDynamicObject("expenseitem");
                        String settlementtype;
                        // Items numbered 001 are compared with the air cabin list and items
                        // numbered 006 with the train list. Rows with no seat grade are skipped,
                        // and settlement type "2" is never flagged.
                        if ("001".equals(expenseitem.getString("number"))) {
                            DynamicObjectCollection mulseatgrades = entryentity.getDynamicObjectCollection("mulseatgrade");
                            DynamicObject mulseatgrade = mulseatgrades.isEmpty() ? null : mulseatgrades.get(0).getDynamicObject("fbasedataid");
                            settlementtype = entryentity.getString("settlementtype");

                            if (mulseatgrade == null) {
                                continue;
                            }
                            String mulseatgradename = mulseatgrade.getString("name");

                            if (!"2".equals(settlementtype)) {
                                //飞机舱位是否超标
                                List<String> fjbzList = fjbz.get(userid);
                                // A missing list, meaning a traveller without a level, counts as
                                // over standard, just like a name that is not in the list.
                                if (fjbzList == null || !fjbzList.contains(mulseatgradename)) {
                                    bill.set("yrpg_isover", true);
                                }
                            }

                        }
                        if ("006".equals(expenseitem.getString("number"))) {
                            DynamicObjectCollection mulseatgrades = entryentity.getDynamicObjectCollection("mulseatgrade");
                            DynamicObject mulseatgrade = mulseatgrades.isEmpty() ? null : mulseatgrades.get(0).getDynamicObject("fbasedataid");
                            settlementtype = entryentity.getString("settlementtype");
                            if (mulseatgrade == null) {
                                continue;
                            }
                            String mulseatgradename = mulseatgrade.getString("name");

                            if (!"2".equals(settlementtype)) {
                                //火车席别是否超标
                                List<String> hcbzList = hcbz.get(userid);
                                if (hcbzList == null || !hcbzList.contains(mulseatgradename)) {
                                    bill.set("yrpg_isover", true);
                                }
                            }

                        }
                        // The claimed amount of each 002 item adds to the total that the allowance
                        // is compared against. getSelfHotelDays also reads these rows.
                        if ("002".equals(expenseitem.getString("number"))) {
                            BigDecimal orientryamount = entryentity.getBigDecimal("orientryamount");

                            sumbxamount = sumbxamount.add(orientryamount);

                        }


                    }

                }
//                计算总金额
                for (Map.Entry<Long, BigDecimal> entry : cced.entrySet()) {
                    // The total allowance over all travellers of the bill.
                    sumamount = sumamount.add(entry.getValue());
                }

//                对比报销金额,总标准小于报销单金额
                if (sumamount.compareTo(sumbxamount) < 0) {
                    //给出标准提醒
                    bill.set("yrpg_isover", true);

                    // The allowance total is stored only when it is below the claim. Otherwise
                    // yrpg_amountbz keeps the zero set at the start, even if a seat check has
                    // flagged the bill.
                    bill.set("yrpg_amountbz", sumamount);

                }


            }


        }

    }

    /**
     * Finds the trip area whose entry rows contain the destination city's number and returns the
     * first match. It returns an empty string when the destination is null or no area matches, and
     * that empty string skips the accommodation calculation.
     */
    private String getAreaNum(DynamicObject to) {

        String areaNum = "";
        if (to != null) {
            QFilter filter = new QFilter("entryentity.city.number", "=", to.getString("number"));
            DataSet dataSet = QueryServiceHelper.queryDataSet("", "er_triparea", "number", new QFilter[]{filter}, "");
            if (dataSet.hasNext()) {
                Row next = dataSet.next();
                areaNum = next.getString("number");
            }
            // Closes the data set whether or not a row was read.
            dataSet.close();
        }

        return areaNum;
    }

    /**
     * Gathers the self-owned hotel coverage of the bill's 002 items. An item with an order number
     * adds stay dates from a matching hotel order to selfHotelDays. An item without one adds its
     * day count to invoiceCarMap when its invoice's issuing company is a self-owned hotel.
     */
    private void getSelfHotelDays(DynamicObject tripReimburse, Map<String, String> fpxx) {
        Set<LocalDate> allDays = new HashSet<>(); // 用于存储所有选定日期的集合
        // Clears the previous bill's routes, since the plugin handles several bills in turn.
        invoiceCarMap.clear();
        DynamicObjectCollection tripentrys = tripReimburse.getDynamicObjectCollection("tripentry");
        for (DynamicObject tripentry : tripentrys) {
            DynamicObjectCollection entryentitys = tripentry.getDynamicObjectCollection("entryentity");

            for (DynamicObject entryentity : entryentitys) {
                DynamicObject expenseitem = entryentity.getDynamicObject("expenseitem");
                if ("002".equals(expenseitem.getString("number"))) {

                    String ordernum = entryentity.getString("ordernum");

                    //查找自有酒店表 根据订单号带出酒店名称查找
                    DynamicObject selfhotel = null;
                    if (!StringUtils.isEmpty(ordernum)) {
                        // Only orders in status 5 or 7 are matched. An order that is not found, or
                        // has no hotel name, adds nothing.
                        DynamicObject hotelBill = QueryServiceHelper.queryOne("er_hotelbill", "hotelname,checkindate,checkoutdate", new QFilter[]{new QFilter("ordernum", "=", ordernum).and(new QFilter("orderstatus", "in", new String[]{"5", "7"}))});
                        if (hotelBill == null || StringUtils.isEmpty(hotelBill.getString("hotelname"))) {
                            continue;
                        }
                        //查找自有酒店表 根据酒店名称带出
                        QFilter invoicingFilter = new QFilter("yrpg_hotelname", "=", hotelBill.getString("hotelname"));
                        QFilter[] selfhotelfilters = {invoicingFilter};
                        // The hotel counts only if its name appears in the self-owned hotel table.
                        selfhotel = QueryServiceHelper.queryOne("yrpg_selfhotel", "id,number,yrpg_invoicing,yrpg_amount", selfhotelfilters);

                        if (selfhotel != null) {

                            Date checkindate = hotelBill.getDate("checkindate");

                            Date checkoutdate = hotelBill.getDate("checkoutdate");


                            // 获取范围内所有的日期
                            allDays.addAll(getDatesInRange(checkindate, checkoutdate));
                        }

                    } else {
                        //根据落地费的开票公司带出自有酒店标准然后，然后生成自费落地费的天数
                        //获取根据落地费发票信息，获取开票单位，带出自有酒店标准
                        String invoicenoentry = entryentity.getString("invoiceno_entry");
                        // Looks up the item's invoice number in the bill's invoice rows to find
                        // the issuing company. The self-owned hotel is then matched on that
                        // company as its invoicing name.
                        String kpcompany = fpxx.get(invoicenoentry);
                        QFilter invoicingFilter = new QFilter("yrpg_invoicing", "=", kpcompany);
                        QFilter[] selfhotelfilters = {invoicingFilter};
                        selfhotel = QueryServiceHelper.queryOne("yrpg_selfhotel", "id,number,yrpg_invoicing,yrpg_amount", selfhotelfilters);

                        BigDecimal invoiceDays = BigDecimal.ZERO;
                        if (selfhotel != null) {
                            tripentry.getString("id");

                            String from = tripentry.getDynamicObject("from").getString("name");
                            String to = tripentry.getDynamicObject("to").getString("name");
                            // A missing day count is treated as zero days.
                            BigDecimal caldaycount = entryentity.getBigDecimal("caldaycount")== null ? BigDecimal.ZERO : entryentity.getBigDecimal("caldaycount");


                            HashMap<String, BigDecimal> innerMap=null;
// 检查from是否已经存在于map中
                            if (invoiceCarMap.containsKey(from)) {

                                // from已经存在于map中，获取对应的内嵌map
                                innerMap = invoiceCarMap.get(from);

                                // 检查内嵌map中是否已经存在to
                                if (innerMap.containsKey(to)) {
                                    // 如果to已经存在于内嵌map中，则更新对应的BigDecimal值
                                    invoiceDays=innerMap.get(to).add(caldaycount);

                                } else {

                                    // to不存在，直接添加到内嵌map中
                                    invoiceDays=caldaycount;
                                }
                            } else {
                                // from不存在于map中，创建一个新的内嵌map，并添加到map中
                                innerMap = new HashMap<>();
                                invoiceDays=caldaycount;

                            }
                            // Days add up per route. For example, two items on the same origin and
                            // destination with 2 and 3 days leave 5.
                            innerMap.put(to, invoiceDays);
                            invoiceCarMap.put(from, innerMap);


                        }

                    }

                }

            }

        }
        // Published only after every entry has been scanned.
        selfHotelDays = allDays;

    }


    /**
     * Converts to a calendar date in the JVM's default time zone.
     */
    private static LocalDate convertToDate(Date date) {
        return date.toInstant()
                .atZone(ZoneId.systemDefault())
                .toLocalDate();
    }

    // 获取指定范围的日期方法（不含结束日期）
    private static Set<LocalDate> getDatesInRange(Date startDate, Date endDate) {
        // Returns each date from the start up to the end, with the end excluded. A start on or
        // after the end returns an empty set, and 1 May to 4 May gives three dates.
        Set<LocalDate> dates = new HashSet<>();
        LocalDate current = convertToDate(startDate);
        // The two conditions together mean "current is before the end date". The end is converted
        // again on each pass of the loop.
        while (!current.isAfter(convertToDate(endDate)) && !current.isEqual(convertToDate(endDate))) {
            dates.add(current);
            current = current.plusDays(1);
        }
        return dates;
    }

}
