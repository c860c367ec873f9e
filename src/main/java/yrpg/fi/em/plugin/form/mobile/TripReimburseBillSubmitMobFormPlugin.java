/*
 * Checks a mobile travel reimbursement bill when it is submitted. It compares flight and train
 * seat grades with what each traveller's reimbursement level allows, and compares the total
 * claimed lodging with an allowance built from accommodation standards and own-hotel stays.
 * beforeDoOperation gathers the linked trip request's confirmation dates and each traveller's
 * level, then calls getSelfHotelDays to fill the two instance fields, then walks each trip card.
 * Missing standards throw at once, while breaches are gathered into one OK/Cancel message and the
 * submit is cancelled. The page-cache key yrpgconfirmOver ties the steps together: it is set when
 * the box opens, makes the next submit skip the checks, and is removed on Cancel or after a
 * submit.
 */
package yrpg.fi.em.plugin.form.mobile;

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
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

/**
 * Mobile form plugin whose two fields are per-instance working state, filled by getSelfHotelDays
 * and read in the trip-card loop of beforeDoOperation.
 */
public class TripReimburseBillSubmitMobFormPlugin extends AbstractMobFormPlugin
        implements Plugin {

    private static Log logger = LogFactory.getLog(TripReimburseBillSubmitMobFormPlugin.class);
    /**
     * Own-hotel nights found through invoices, keyed by departure city name and then destination
     * city name, holding the summed caldaycount for that pair.
     */
    private HashMap<String, HashMap<String, BigDecimal>> invoiceCarMap = new HashMap<>();

    /**
     * Calendar days covered by accepted own-hotel orders, from each check-in day up to but not
     * including check-out; it stays null until getSelfHotelDays runs, so that call must come
     * before the trip-card loop.
     */
    Set<LocalDate> selfHotelDays = null;

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // A non-empty value means the user already accepted the warning box, so this submit passes
        // without any checks.
        String isover = this.getView().getPageCache().get("yrpgconfirmOver");
        if (!"submit".equalsIgnoreCase(operateKey)) {
            return;
        }
        if (!StringUtils.isEmpty(isover)) {
            return;//继续后不验证 补助城市和费用
        }

        DynamicObject bill = this.getModel().getDataEntity();
        // Used only to turn dates into day strings and back, which drops the time of day before
        // days are counted.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd"); //日期格式化

        // Collects warning lines; seat tips are appended once per card by checking indexOf first,
        // so several bad rows on one card give one line.
        StringBuffer sb = new StringBuffer();
        DynamicObjectCollection writeoffapplys = bill.getDynamicObjectCollection("writeoffapply");
        // Checks run only when the bill writes off a trip request, and only the first write-off
        // row's request number is used to load it.
        if (writeoffapplys.size() > 0) {
            String tripno = writeoffapplys.get(0).getString("applybillno");
            QFilter billnoFilter = new QFilter("billno", "=", tripno);
            QFilter[] tripreqfilters = new QFilter[]{billnoFilter};
            DynamicObject[] tripreqbills = BusinessDataServiceHelper.load("er_tripreqbill", "billno,yrpg_type,yrpg_tripconfirmentry.yrpg_user,yrpg_tripconfirmentry.yrpg_startdate,yrpg_tripconfirmentry.yrpg_enddate", tripreqfilters);
            tripreqbills[0].getDynamicObject("yrpg_type").getString("number");//事由
            // Keyed by traveller user id; if one user appears in several confirmation rows, the
            // later row overwrites the earlier one.
            Map<Long, Date> tripconfirm = new HashMap();
            Map<Long, Integer> confirmday = new HashMap();
            DynamicObjectCollection tripconfirmentrys;
            Date bedate;
            Date endate;
            int t;
            for (DynamicObject tripreqbill : tripreqbills) {
                tripconfirmentrys = tripreqbill.getDynamicObjectCollection("yrpg_tripconfirmentry");
                for (DynamicObject tripconfirmentry : tripconfirmentrys) {
                    bedate = tripconfirmentry.getDate("yrpg_startdate");
                    endate = tripconfirmentry.getDate("yrpg_enddate");
                    long time = endate.getTime() - bedate.getTime();
                    // Whole days between start and end, truncated, so a span of 36 hours gives 1.
                    t = (int) (time / 86400000);
                    confirmday.put(tripconfirmentry.getDynamicObject("yrpg_user").getLong("id"), t);
                    tripconfirm.put(tripconfirmentry.getDynamicObject("yrpg_user").getLong("id"), tripconfirmentry.getDate("yrpg_enddate"));
                }
            }
            //人员级别Map
            Map<Long, Long> bsjb = new HashMap();
            if (tripconfirm.size() > 0) {
                DynamicObject user;
                String userno;
                String dptno;
                for (Map.Entry<Long, Date> entry : tripconfirm.entrySet()) {
                    QFilter useridFilter = new QFilter("id", "=", entry.getKey());
                    // Restricts the user lookup to the main, non-part-time department row.
                    QFilter deptFilter = new QFilter("entryentity.ispartjob", "=", false);
                    QFilter[] userfilters = new QFilter[]{useridFilter, deptFilter};
                    user = QueryServiceHelper.queryOne("bos_user", "id,number,entryentity.dpt.number,entryentity.dpt.id", userfilters);
                    if (user != null) {
                        userno = user.getString("number");
                        dptno = user.getString("entryentity.dpt.number");
                        // When the department resolves to a company, the setting lookup below
                        // filters by that company's number; otherwise it uses the department
                        // number read above.
                        Map<String, Object> companyMap = OrgUnitServiceHelper.getCompanyByAdminOrg(user.getLong("entryentity.dpt.id"));
                        DynamicObject company = null;
                        if (companyMap.size() > 0) {
                            Object companyid = companyMap.get("id");
                            company = BusinessDataServiceHelper.loadSingleFromCache(companyid, "bos_org");
                            dptno = company.getString("number");
                        }
                        QFilter usernumber = new QFilter("user.number", "=", userno);
                        QFilter companyfi = new QFilter("company.number", "=", dptno);
                        QFilter[] reimbursesettingfilters = new QFilter[]{usernumber, companyfi};
                        // A user with no matching setting gets no level, so later that user has no
                        // seat lists and the accommodation query runs with a null level.
                        DynamicObject reimbursesetting = QueryServiceHelper.queryOne("er_reimbursesetting_rel", "id,reimburselevel.id", reimbursesettingfilters);
                        if (reimbursesetting != null) {
                            bsjb.put(entry.getKey(), reimbursesetting.getLong("reimburselevel.id"));
                        } else {
                            logger.info("报销级别设置关联表为空");
                        }
                    }
                }
            }
            Map<Long, List<String>> hcbz = new HashMap();
            Map<Long, List<String>> fjbz = new HashMap();
            //根据人员级别查询火车和飞机标准
            Map<Long, BigDecimal> cced;
            DynamicObject tripstandard;
            String cabinstr;
            String[] cabstrs;
            List<String> hzbzArr;
            List<String> fjbzArr;
            String cabinstr1;
            // Each level found must have an enabled train standard and an enabled air standard; a
            // missing one stops the submit with an exception instead of a warning.
            if (bsjb.size() > 0) {
                for (Map.Entry<Long, Long> entry : bsjb.entrySet()) {
                    hzbzArr = new ArrayList<>();
                    QFilter reimburselevelFilter = new QFilter("reimburselevel.fbasedataid.id", "=", entry.getValue());
                    QFilter standardtypeFilter = new QFilter("standardtype", "=", "train");
                    QFilter enableFilter = new QFilter("enable", "=", "1");
                    QFilter[] tripstandardfilters = new QFilter[]{reimburselevelFilter, standardtypeFilter, enableFilter};
                    tripstandard = QueryServiceHelper.queryOne("er_tripstandard_vehicle", "id,number,cabinstr", tripstandardfilters);
                    if (tripstandard != null) {
                        cabinstr = tripstandard.getString("cabinstr");
                        if (!StringUtils.isEmpty(cabinstr)) {
                            // cabinstr holds allowed seat grade names separated by commas, for
                            // example "A,B" becomes the list [A, B], and these are matched against
                            // seat grade names below.
                            cabstrs = cabinstr.split(",");
                            for (String cabstr : cabstrs) {
                                hzbzArr.add(cabstr);
                            }
                        }
                        hcbz.put(entry.getKey(), hzbzArr);
                        fjbzArr = new ArrayList<>();
                        standardtypeFilter = new QFilter("standardtype", "=", "air");
                        tripstandardfilters = new QFilter[]{reimburselevelFilter, standardtypeFilter, enableFilter};
                        tripstandard = QueryServiceHelper.queryOne("er_tripstandard_vehicle", "id,number,cabinstr", tripstandardfilters);
                        if (tripstandard != null) {
                            cabinstr1 = tripstandard.getString("cabinstr");
                            if (!StringUtils.isEmpty(cabinstr1)) {
                                cabstrs = cabinstr1.split(",");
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
            // Invoice number mapped to the issuing company name; getSelfHotelDays uses it to match
            // invoices with own-hotel issuers.
            Map<String, String> fpxx = new HashMap();
            for (DynamicObject invoiceentry : invoiceentrys) {
                fpxx.put(invoiceentry.getString("invoiceno"), invoiceentry.getString("makeoutcompname"));
            }
            //自有住宿标准
            cced = new HashMap<>();
            BigDecimal decamount = new BigDecimal(0);
            BigDecimal sumamount = new BigDecimal(0);
            DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
            // Must run before the loop because it fills selfHotelDays and invoiceCarMap; it also
            // throws for any expense row without an expense item, so the loop below can read
            // expenseitem without a null check.
            getSelfHotelDays(bill, fpxx);
            DynamicObjectCollection selfhotels;
            DynamicObject tripentry;
            Date conenddate;
            for (int i = 0; i < tripentrys.size(); i++) {
                tripentry = tripentrys.get(i);
                // Only the first traveller on the card is used, so the whole card's allowance and
                // seat checks go to that user.
                long userid = (Long) tripentry.getDynamicObjectCollection("travelers").get(0).getDynamicObject("fbasedataid")
                        .getPkValue();

                DynamicObject to = tripentry.getDynamicObject("to");
                String areaNum = this.getAreaNum(to);

                // With no confirmation for this user, the trip's own end date is used, so the
                // whole trip counts.
                conenddate = tripconfirm.get(userid);
                Date thisbegindate = tripentry.getDate("startdate");
                Date thisenddate = tripentry.getDate("enddate");//行程结束日期
                if (conenddate == null) {
                    conenddate = thisenddate;
                }


                BigDecimal thisdays = BigDecimal.ZERO;
                // 根据出发地、目的地获取发票记录的自有酒店入住天数
                String fromName = tripentry.getDynamicObject("from").getString("name");
                String toName = tripentry.getDynamicObject("to").getString("name");
                // Invoice-based own-hotel nights for this exact departure and destination pair;
                // zero when either map level lacks the key.
                BigDecimal invoiceDays = invoiceCarMap.get(fromName) == null ? BigDecimal.ZERO : invoiceCarMap.get(fromName).get(toName) == null ? BigDecimal.ZERO : invoiceCarMap.get(fromName).get(toName);
                BigDecimal onLineDays = BigDecimal.ZERO;

                // 判断是否有酒店单入住
                if (conenddate.compareTo(thisenddate) <= 0) { // 【行程单】确认日期 小于等于 行程结束日期

                    if (conenddate.compareTo(thisbegindate) >= 0) { // 【行程单】确认日期 大于等于 行程开始日期

                        Set<LocalDate> datesInRange = getDatesInRange(thisbegindate, conenddate);
                        datesInRange.retainAll(selfHotelDays);
                        onLineDays = new BigDecimal(datesInRange.size());
                    }
                } else { // 行程结束日期早于行程确认日期，那么就按照行程结束日期算
                    Set<LocalDate> datesInRange = getDatesInRange(thisbegindate, thisenddate);
                    datesInRange.retainAll(selfHotelDays);
                    onLineDays = new BigDecimal(datesInRange.size());
                }

                BigDecimal selfEntryDays = invoiceDays.add(onLineDays); //  入住天数

                BigDecimal zyjdbz = BigDecimal.ZERO; //自有酒店补助标准
                // zyjdbz becomes the highest yrpg_amount among own-hotel rows for the destination
                // city name, and stays zero if none match.
                if (selfEntryDays.compareTo(BigDecimal.ZERO) > 0) {

                    QFilter qFilter = new QFilter("yrpg_cityname", "=", to.getString("name"));
                    selfhotels = QueryServiceHelper.query("yrpg_selfhotel", "yrpg_amount", qFilter.toArray());

                    for (DynamicObject selfhotel : selfhotels) {
                        if (zyjdbz.compareTo(selfhotel.getBigDecimal("yrpg_amount")) < 0) {
                            zyjdbz = selfhotel.getBigDecimal("yrpg_amount");
                        }
                    }
                    if (selfhotels == null) {
                        throw new KDBizException(to.getString("name") + "未维护自有酒店标准!");
                    }
                }


                // 再计算补助天数

                BigDecimal zsbz = new BigDecimal(0);

                // The same window as above gives the number of allowance days for this card.
                if (conenddate.compareTo(thisenddate) <= 0) {
                    if (conenddate.compareTo(thisbegindate) >= 0) {
                        // Formatting and re-parsing keeps only the calendar day, so 18:00 on day 1
                        // to 09:00 on day 4 counts 3 days rather than 2. A ParseException leaves
                        // thisdays at zero.
                        try {
                            String strbegin = sdf.format(thisbegindate);
                            String strend = sdf.format(conenddate);
                            Date star = sdf.parse(strbegin);
                            Date endDay = sdf.parse(strend);
                            long starTime = star.getTime();
                            long endTime = endDay.getTime();
                            long num = endTime - starTime;//时间戳相差的毫秒数
                            //转换为天数
                            long days = num / 24 / 60 / 60 / (1000);
                            thisdays = new BigDecimal((int) days);
                        } catch (ParseException exc) {
                            exc.printStackTrace();
                        }
                    }

                } else {
                    try {
                        String strbegin = sdf.format(thisbegindate);
                        String strend = sdf.format(thisenddate);
                        Date star = sdf.parse(strbegin);
                        Date endDay = sdf.parse(strend);
                        long starTime = star.getTime();
                        long endTime = endDay.getTime();
                        long num = endTime - starTime;//时间戳相差的毫秒数
                        //转换为天数
                        long days = num / 24 / 60 / 60 / 1000;
                        thisdays = new BigDecimal((int) days);
                    } catch (ParseException exc) {
                        exc.printStackTrace();
                    }
                }
                // An allowance is added only when the destination belongs to a trip area and the
                // window holds at least one day; otherwise this card adds nothing to cced.
                if (!StringUtils.isEmpty(areaNum) && thisdays.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal selfAmount = BigDecimal.ZERO;

                    logger.info("节约奖级别：" + bsjb.get(userid));
                    QFilter reimburselevelFilter = new QFilter("reimburselevel.fbasedataid.id", "=", bsjb.get(userid));
                    // Accommodation standard of type "002" for this user's level and the
                    // destination's trip area.
                    QFilter tripstandardtypeFilter = new QFilter("entryentity.tripstandardtype.number", "=", "002");
                    QFilter tripareaFilter = new QFilter("entryentity.triparea.number", "=", areaNum);
                    QFilter[] tripstandaccmodationfilters = {reimburselevelFilter, tripstandardtypeFilter, tripareaFilter};
                    DynamicObject tripstandaccmodation = QueryServiceHelper.queryOne("er_tripstand_accmodation", "id,entryentity.standardamount", tripstandaccmodationfilters);
                    if (tripstandaccmodation != null) {
                        zsbz = tripstandaccmodation.getBigDecimal("entryentity.standardamount");
                        // The own-hotel rate is raised to at least the normal standard, so
                        // own-hotel nights are never valued below it.
                        if (zsbz.compareTo(zyjdbz) > 0) {
                            zyjdbz = zsbz;
                        }
                        // Own-hotel nights are taken out of the day count first. With thisdays 5,
                        // selfEntryDays 2, zsbz 300 and zyjdbz 400, this gives 3 days at 300 plus
                        // 2 at 400, which is 1700. When own-hotel nights cover all days, every day
                        // is valued at zyjdbz.
                        if (thisdays.compareTo(selfEntryDays) > 0) {
                            thisdays = thisdays.subtract(selfEntryDays);
                            selfAmount = selfEntryDays.multiply(zyjdbz);
                        } else {
                            selfAmount = thisdays.multiply(zyjdbz);
                            thisdays = BigDecimal.ZERO;
                        }
                    } else {
                        throw new KDBizException("行程卡片" + (i + 1) + "存在住宿补助标准未维护的差旅项目");
                    }

                    BigDecimal standerAmount = BigDecimal.ZERO;
                    // Adds this card's amount to the user's running total from earlier cards.
                    if (cced.containsKey(userid)) {
                        standerAmount = cced.get(userid).add(thisdays.multiply(zsbz)).add(selfAmount);
                    } else {
                        standerAmount = thisdays.multiply(zsbz).add(selfAmount);
                    }
                    cced.put(userid, standerAmount);
                }
                //判断车次座位等级是否符合标准
                DynamicObjectCollection entryentitys = tripentry.getDynamicObjectCollection("entryentity");
                for (int j = 0; j < entryentitys.size(); j++) {
                    DynamicObject entryentity = entryentitys.get(j);
                    DynamicObject expenseitem = entryentity.getDynamicObject("expenseitem");
                    // Expense item numbers used here: 001 flight and 006 train get seat checks,
                    // and 002 lodging is summed.
                    if ("001".equals(expenseitem.getString("number"))) { // 001 飞机
                        DynamicObjectCollection mulseatgrades = entryentity.getDynamicObjectCollection("mulseatgrade");
                        if (mulseatgrades.size() == 0) {
                            throw new KDBizException("行程卡片" + (i + 1) + "存在飞机座位等级为空的差旅项目");
                        }
                        // Only the first selected seat grade is compared with the standard.
                        DynamicObject mulseatgrade = mulseatgrades.get(0).getDynamicObject("fbasedataid");
                        String settlementtype = entryentity.getString("settlementtype");
                        if (mulseatgrade == null) {
                            throw new KDBizException("行程卡片" + (i + 1) + "存在飞机座位等级为空的差旅项目");
                        }
                        String mulseatgradename = mulseatgrade.getString("name");
                        // Rows with settlement type "2" skip the grade check. Other rows must use
                        // a grade name from the user's list; a user with no level has no list and
                        // is always flagged.
                        if (!"2".equals(settlementtype)) {
                            List<String> fjbzList = fjbz.get(userid);
                            if (fjbzList == null || !fjbzList.contains(mulseatgradename)) {
                                String overTip = "行程卡片" + (i + 1) + "存在飞机座位超出等级标准的差旅项目\n";
                                if (sb.indexOf(overTip) < 0) {
                                    sb.append(overTip);
                                }
                                continue;
                            } else {
                                continue;
                            }
                        }
                    } else if ("006".equals(expenseitem.getString("number"))) // 006 火车
                    {
                        DynamicObjectCollection mulseatgrades = entryentity.getDynamicObjectCollection("mulseatgrade");
                        if (mulseatgrades.size() == 0) {
                            throw new KDBizException("行程卡片" + (i + 1) + "存在火车座位等级为空的差旅项目");
                        }
                        DynamicObject mulseatgrade = mulseatgrades.get(0).getDynamicObject("fbasedataid");
                        String settlementtype = entryentity.getString("settlementtype");
                        if (mulseatgrade == null) {
                            throw new KDBizException("行程卡片" + (i + 1) + "存在火车座位等级为空的差旅项目");
                        }
                        String mulseatgradename = mulseatgrade.getString("name");
                        if (!"2".equals(settlementtype)) {
                            List<String> hcbzList = hcbz.get(userid);
                            if (hcbzList == null || !hcbzList.contains(mulseatgradename)) {
                                String overTip = "行程卡片" + (i + 1) + "存在火车座位超出等级标准的差旅项目\n";
                                if (sb.indexOf(overTip) < 0) {
                                    sb.append(overTip);
                                }
                                continue;
                            } else {

                                continue;
                            }
                        }
                    } else if ("002".equals(expenseitem.getString("number"))) {
                        // Claimed lodging summed over all cards and all travellers, which is then
                        // compared with the combined allowance.
                        BigDecimal orientryamount = entryentity.getBigDecimal("orientryamount");
                        sumamount = sumamount.add(orientryamount);
                    }
                }
            }
            // Total allowance over all travellers, so one user's spare allowance can cover
            // another's overspend.
            for (Map.Entry<Long, BigDecimal> entry : cced.entrySet()) {
                decamount = decamount.add(entry.getValue());
            }
            if (decamount.compareTo(sumamount) < 0) {
                // A shortfall becomes a warning line, not an error, so the user can still confirm
                // and submit.
                sb.append("住宿费总额度为" + decamount.setScale(2) + ",小于总报销费用" + sumamount.setScale(2) + "\n");
            }

        }
        // Only warnings reach this point. The cache flag is set before the submit is cancelled, so
        // the resubmit triggered by Yes skips these checks.
        if (sb.length() > 0) {
            String CALLBACKID = "yrpgconfirmOver";
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CALLBACKID, this);
            String confirmTip = sb.toString();
            this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
            this.getView().getPageCache().put("yrpgconfirmOver", "true");
            args.setCancel(true);
        }
    }

    /**
     * 确认框回调：确认后标记超标并重新提交，取消则清除确认标记
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if ("yrpgconfirmOver".equals(messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // The flag is written to the bill data before the repeat submit, so the submitted
                // bill carries the over-standard mark.
                this.getModel().getDataEntity().set("yrpg_isover", true);
                this.getView().invokeOperation("submit");
            } else {
                this.getView().getPageCache().remove("yrpgconfirmOver");
            }
        }
    }

    /**
     * Returns the number of the first trip area with an entry for the destination city's number,
     * or an empty string when the destination is null or no area matches; the DataSet is closed in
     * both found and not-found cases.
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
            dataSet.close();
        }
        return areaNum;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Without clearing the key here, a later submit on the same page would skip all checks.
        super.afterDoOperation(afterDoOperationEventArgs);

        final FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
        final String operateKey = operate.getOperateKey();
        if ("submit".equalsIgnoreCase(operateKey)) {
            //提交完成后清除确认标记
            this.getView().getPageCache().remove("yrpgconfirmOver");
        }
    }

    // 获取自有酒店预定日期
    private void getSelfHotelDays(DynamicObject tripReimburse, Map<String, String> fpxx) {
        // Only lodging rows with number 002 are read. A row with an order number counts through
        // the hotel order's dates, and a row without one counts through its invoice issuer and
        // caldaycount.
        Set<LocalDate> allDays = new HashSet<>();
        for (DynamicObject tripentry : tripReimburse.getDynamicObjectCollection("tripentry")) {
            for (DynamicObject entryentity : tripentry.getDynamicObjectCollection("entryentity")) {
                DynamicObject expenseitem = entryentity.getDynamicObject("expenseitem");

                if (expenseitem == null) {
                    throw new KDBizException("存在费用项目为空的报销分录，请检查后再提交");
                }
                if ("002".equals(expenseitem.getString("number"))) // 住宿
                {

                    String ordernum = entryentity.getString("ordernum"); // 订单号
                    DynamicObject selfhotel = null;
                    // 先判断订单号存不存在
                    if (!StringUtils.isEmpty(ordernum)) {
                        // 判断订单状态
                        DynamicObject hotelBill = QueryServiceHelper.queryOne("er_hotelbill", "hotelname,checkindate,checkoutdate", new QFilter[]{new QFilter("ordernum", "=", ordernum).and(new QFilter("orderstatus", "in", new String[]{"5", "7"}))});
                        // Only orders with status 5 or 7 count, and the hotel is accepted when its
                        // name matches yrpg_hotelname on an own-hotel record.
                        if (hotelBill != null && !StringUtils.isEmpty(hotelBill.getString("hotelname"))) {
                            // 判断自有酒店里面有没有这个酒店名称的
                            QFilter invoicingFilter = new QFilter("yrpg_hotelname", "=", hotelBill.getString("hotelname"));
                            QFilter[] selfhotelfilters = {invoicingFilter};
                            selfhotel = QueryServiceHelper.queryOne("yrpg_selfhotel", "id,number,yrpg_invoicing,yrpg_amount", selfhotelfilters);
                            if (selfhotel != null) {
                                Date checkindate = hotelBill.getDate("checkindate");
                                Date checkoutdate = hotelBill.getDate("checkoutdate");
                                // Check-out day is excluded, so a check-in on day 1 and check-out
                                // on day 3 adds days 1 and 2.
                                allDays.addAll(getDatesInRange(checkindate, checkoutdate));
                            }
                        }

                    } else {
                        // 根据发票开票单位查找自有酒店
                        String invoicenoentry = entryentity.getString("invoiceno_entry");

                        // The invoice number on the row is resolved to its issuer through the map
                        // built from the bill's invoice entries; the own-hotel record is then
                        // matched on yrpg_invoicing.
                        String kpcompany = fpxx.get(invoicenoentry);
                        // 判断自有酒店里面有没有这个发票主体的
                        QFilter invoicingFilter = new QFilter("yrpg_invoicing", "=", kpcompany);
                        QFilter[] selfhotelfilters = {invoicingFilter};
                        selfhotel = QueryServiceHelper.queryOne("yrpg_selfhotel", "id,number,yrpg_invoicing,yrpg_amount", selfhotelfilters);

                        BigDecimal invoiceDays = BigDecimal.ZERO;
                        // 存在的话就计算入住天数
                        if (selfhotel != null) {
                            BigDecimal caldaycount;
                            tripentry.getString("id");

                            String from = tripentry.getDynamicObject("from").getString("name");
                            String to = tripentry.getDynamicObject("to").getString("name");
                            // A null caldaycount counts as zero nights.
                            caldaycount = entryentity.getBigDecimal("caldaycount") == null ? BigDecimal.ZERO : entryentity.getBigDecimal("caldaycount");

                            HashMap<String, BigDecimal> innerMap = null;

                            // Nights are added to any total already held for the same departure
                            // and destination pair, so two matching rows for one route are summed.
                            if (invoiceCarMap.containsKey(from)) {
                                innerMap = invoiceCarMap.get(from); // 获取内层 Map
                                if (innerMap.containsKey(to)) {
                                    // 如果 innerKey 存在，更新值
                                    invoiceDays = innerMap.get(to).add(caldaycount);
                                } else {
                                    invoiceDays = caldaycount;
                                }
                            } else {
                                // 如果 outerKey 不存在，创建新的内层 Map
                                innerMap = new HashMap<>();
                                invoiceDays = caldaycount;
                            }

                            // 更新或添加 innerKey 和值到内层 Map
                            innerMap.put(to, invoiceDays);
                            // 将内层 Map 放入嵌套 HashMap 中
                            invoiceCarMap.put(from, innerMap);
                        }
                    }
                }
            }
        }
        // Replaces the set from any earlier call, so only this bill's orders are used.
        selfHotelDays = allDays;
    }

    private static LocalDate convertToDate(Date date) {
        // Converts using the system default time zone, so the calendar day matches the day-string
        // handling in beforeDoOperation.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Set<LocalDate> getDatesInRange(Date startDate, Date endDate) {
        Set<LocalDate> dates = new HashSet<>();
        LocalDate current = convertToDate(startDate);

        // The loop runs while current is before the end day, so the end day is excluded: start on
        // day 3 and end on day 6 gives days 3, 4 and 5. A start on or after the end gives an empty
        // set.
        while (!current.isAfter(convertToDate(endDate)) && !current.isEqual(convertToDate(endDate))) {
            dates.add(current);
            current = current.plusDays(1);
        }

        return dates;
    }


}
