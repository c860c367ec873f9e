/*
 * Checks a travel reimbursement bill when the user clicks the bar_submit toolbar item.
 * Over-standard seat grades and hotel amounts become an OK/Cancel prompt, while missing standards
 * or missing seat grades throw and stop the submit. beforeItemClick works in this order: it reads
 * the linked trip request's confirmed end date for each traveller, resolves each traveller's
 * reimbursement level, and loads that level's allowed train and air seat grades. It then calls
 * getSelfHotelDays to fill the two shared fields with self-hotel nights. Next it prices each trip
 * card's hotel allowance and compares the total with the claimed hotel amounts. If the user
 * accepts the prompt, confirmCallBack sets the over-standard flag and runs submit.
 */
package yrpg.fi.em.plugin.form;

import com.alibaba.druid.util.StringUtils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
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
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.sdk.plugin.Plugin;

public class TripReimburseBillSubmitFormPlugin extends AbstractFormPlugin implements Plugin {

    private static Log logger = LogFactory.getLog(TripReimburseBillSubmitFormPlugin.class);

    /**
     * Self-hotel day counts taken from invoices, keyed by departure city name and then destination
     * city name. getSelfHotelDays clears and refills it on every submit click, so all cards with
     * the same route names read one shared total.
     */
    private HashMap<String, HashMap<String, BigDecimal>> invoiceCarMap = new HashMap<>();
    /**
     * Dates of online self-hotel nights across all trip cards. It stays null until
     * getSelfHotelDays runs, so it must be filled before the retainAll call in beforeItemClick.
     */
    Set<LocalDate> selfHotelDays = null;

    public static final String CONFIRM_CALLBACKBTN_KEY = "bar_submit";
    /**
     * Callback id for the over-standard prompt; confirmCallBack ignores any closed message box
     * that carries a different id.
     */
    public static final String CALLBACKID= "yrpgconfirmOver";


    /**
     * Registers the tbmain toolbar for item clicks, which is how beforeItemClick receives
     * bar_submit. If a control with that key also exists, a click listener is attached to it too;
     * when it does not exist, the null check lets the form open anyway.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
        Control barSubmit = this.getControl("bar_submit");
        if (barSubmit != null){
            ((Button)barSubmit).addClickListener(this);
        }
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();

        // Only the submit item is checked; every other toolbar item passes through untouched.
        if (StringUtils.equals(key, "bar_submit")) {
            //判断用户所填行程是否合理，住宿的时候时候已经超标，加上交通费超标
            DynamicObject bill = this.getModel().getDataEntity(true);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // 用于拼接提醒信息
            StringBuffer sb = new StringBuffer();
            DynamicObjectCollection writeoffapplys = bill.getDynamicObjectCollection("writeoffapply");
            // When no write-off application row is linked, none of the checks run and sb stays
            // empty, so the submit goes ahead unprompted.
            if (writeoffapplys.size() > 0) {
                // Only the first write-off row's request number is used to find the trip request.
                String tripno =  writeoffapplys.get(0).getString("applybillno");
                QFilter billnoFilter = new QFilter("billno", "=", tripno);
                QFilter[] tripreqfilters = {billnoFilter};
                DynamicObject[] tripreqbills = BusinessDataServiceHelper.load("er_tripreqbill", "billno,yrpg_type,yrpg_tripconfirmentry.yrpg_user,yrpg_tripconfirmentry.yrpg_startdate,yrpg_tripconfirmentry.yrpg_enddate", tripreqfilters);
                // With no matching trip request the method returns without cancelling, so the
                // submit proceeds.
                if (tripreqbills.length == 0) {
                    return;
                }
                String yrpg_type = tripreqbills[0].getDynamicObject("yrpg_type").getString("number");
                Map<Long ,Date> tripconfirm = new HashMap<Long, Date>();
                //多行程之间天数不累计，如果需要累计 相减之后直接求和即可
                Map<Long,Integer> confirmday = new HashMap<Long, Integer>();
                for (DynamicObject tripreqbill : tripreqbills) {
                    DynamicObjectCollection tripconfirmentrys = tripreqbill.getDynamicObjectCollection("yrpg_tripconfirmentry");
                    // For each confirmation row, the traveller's confirmed end date is recorded. A
                    // later row for the same traveller replaces the earlier one, so each traveller
                    // keeps exactly one end date.
                    for (DynamicObject tripconfirmentry : tripconfirmentrys) {
                        Date bedate = tripconfirmentry.getDate("yrpg_startdate");
                        Date endate = tripconfirmentry.getDate("yrpg_enddate");
                        long time = endate.getTime() - bedate.getTime();
                        int t = (int) (time/(24 * 60 * 60 * 1000));
                        // 构造天数
                        confirmday.put(tripconfirmentry.getDynamicObject("yrpg_user").getLong("id"),t);
                        //构造行程截至日期
                        tripconfirm.put(tripconfirmentry.getDynamicObject("yrpg_user").getLong("id"),tripconfirmentry.getDate("yrpg_enddate"));
                    }
                }
                // 报销级别
                Map<Long,Long> bsjb = new HashMap<Long,Long>();
                if (tripconfirm.size()>0){
                    for( Map.Entry<Long, Date> entry : tripconfirm.entrySet()) {
                        QFilter useridFilter = new QFilter("id", "=", entry.getKey());
                        QFilter deptFilter = new QFilter("entryentity.ispartjob", "=", false);
                        QFilter[] userfilters = {useridFilter, deptFilter};
                        // Only non-part-time job rows are matched, so the department comes from
                        // the user's main post; queryOne yields a single row or null.
                        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,number,entryentity.dpt.number,entryentity.dpt.id", userfilters);
                        if (user!=null){
                            String userno = user.getString("number");
                            String dptno = user.getString("entryentity.dpt.number");
                            Map<String, Object> companyMap = OrgUnitServiceHelper.getCompanyByAdminOrg(user.getLong("entryentity.dpt.id"));
                            DynamicObject company = null;
                            // When the department belongs to a company, that company's number
                            // replaces the department number in the level lookup. Otherwise the
                            // department number itself is compared against company.number.
                            if (companyMap.size() > 0) {
                                Object companyid = companyMap.get("id");
                                company = BusinessDataServiceHelper.loadSingleFromCache(companyid, "bos_org");
                                dptno = company.getString("number");
                            }
                            QFilter usernumber = new QFilter("user.number", "=", userno);
                            QFilter companyfi = new QFilter("company.number", "=", dptno);
                            //取报销级别
                            QFilter[] reimbursesettingfilters = {usernumber, companyfi};
                            DynamicObject reimbursesetting = QueryServiceHelper.queryOne("er_reimbursesetting_rel", "id,reimburselevel.id", reimbursesettingfilters);
                            // A traveller with no level setting is only logged and is left out of
                            // bsjb. Later lookups for that traveller find no seat-grade list, so
                            // every train or air entry they have is reported as over the standard.
                            if (reimbursesetting!=null){
                                bsjb.put(entry.getKey(), reimbursesetting.getLong("reimburselevel.id"));
                            } else {
                                logger.info("报销级别设置关联表为空");
                            }
                        }
                    }
                }
                //火车标准
                Map<Long,List<String>> hcbz = new HashMap<Long, List<String>>();
                //飞机标准
                Map<Long,List<String>> fjbz = new HashMap<Long, List<String>>();
                if (bsjb.size()>0) {
                    for( Map.Entry<Long, Long> entry : bsjb.entrySet()) {
                        //火车标准
                        List<String> hzbzArr = new ArrayList<String>();
                        QFilter reimburselevelFilter = new QFilter("reimburselevel.fbasedataid.id", "=", entry.getValue());
                        QFilter standardtypeFilter = new QFilter("standardtype", "=", "train");
                        QFilter enableFilter = new QFilter("enable", "=", "1");
                        // 获取出差标准
                        QFilter[] tripstandardfilters = {reimburselevelFilter, standardtypeFilter,enableFilter};
                        // Loads the enabled train standard for this level. Its cabinstr is split
                        // on commas, and the pieces are kept untrimmed, because seat-grade names
                        // are later matched against them by exact string equality.
                        DynamicObject tripstandard = QueryServiceHelper.queryOne("er_tripstandard_vehicle", "id,number,cabinstr", tripstandardfilters);
                        if (tripstandard!=null) {
                            String cabinstr = tripstandard.getString("cabinstr");
                            if (!kd.bos.util.StringUtils.isEmpty(cabinstr)) {
                                String[] cabstrs = cabinstr.split(",");
                                for (String cabstr : cabstrs) {
                                    hzbzArr.add(cabstr);
                                }
                            }
                            hcbz.put(entry.getKey(), hzbzArr);
                            //飞机标准
                            List<String> fjbzArr = new ArrayList<String>();
                            //复用飞机标准
                            standardtypeFilter = new QFilter("standardtype", "=", "air");
                            tripstandardfilters = new QFilter[]{reimburselevelFilter, standardtypeFilter,enableFilter};
                            // The air standard is only queried once the train standard is found. A
                            // missing standard of either kind throws, aborting the submit with an
                            // error instead of a prompt.
                            tripstandard = QueryServiceHelper.queryOne("er_tripstandard_vehicle", "id,number,cabinstr", tripstandardfilters);
                            if (tripstandard!=null) {
                                String cabinstr1 = tripstandard.getString("cabinstr");
                                if (!kd.bos.util.StringUtils.isEmpty(cabinstr1)) {
                                    String[] cabstrs = cabinstr1.split(",");
                                    for (String cabstr : cabstrs) {
                                        fjbzArr.add(cabstr);
                                    }
                                }
                                fjbz.put(entry.getKey(),fjbzArr);
                            } else {
                                throw new KDBizException("人员级别对应交通工具标准(飞机)未维护!");
                            }
                        } else {
                            throw new KDBizException("人员级别对应交通工具标准(火车)未维护!");
                        }
                    }
                }
                // 获取发票号和销售方
                DynamicObjectCollection  invoiceentrys = bill.getDynamicObjectCollection("invoiceentry");
                // Maps invoice number to seller name; if an invoice number appears twice, the last
                // row wins. getSelfHotelDays uses this map to tell whether an invoice-based hotel
                // entry came from a self hotel.
                Map<String, String> fpxx = new HashMap<String, String>();
                for (DynamicObject invoiceentry : invoiceentrys) {
                    fpxx.put(invoiceentry.getString("invoiceno"), invoiceentry.getString("makeoutcompname"));
                }
                //定义一个住宿费金额标准
                Map<Long, BigDecimal> cced = new HashMap<Long, BigDecimal>();
                //定义住宿报销总费用
                BigDecimal sumbxamount = new BigDecimal(0);
                // Sum of every traveller's computed hotel allowance, filled from cced after the
                // card loop.
                BigDecimal sumamount = new BigDecimal(0);

                DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");

                // Must run before the card loop, which reads both invoiceCarMap and selfHotelDays.
                getSelfHotelDays(bill,fpxx);

                for (int i = 0; i < tripentrys.size(); i++) {
                    DynamicObject tripentry = tripentrys.get(i);
                    // The card is charged to its first traveller only; any further travellers on
                    // the card are ignored here.
                    long userid = (Long) tripentry.getDynamicObjectCollection("travelers").get(0)
                            .getDynamicObject("fbasedataid").getPkValue();
                    //城市//住宿标准
                    DynamicObject to = tripentry.getDynamicObject("to");
                    String areaNum = getAreaNum(to);
                    //行程确认到达日期
                    Date conenddate = tripconfirm.getOrDefault(userid, tripentry.getDate("enddate"));
                    //计算日期
                    Date thisbegindate = tripentry.getDate("startdate");
                    // conenddate is this traveller's confirmed end date, or this card's own end
                    // date when the trip request has none for them.
                    Date thisenddate = tripentry.getDate("enddate");
                    BigDecimal thisdays = BigDecimal.ZERO;

                    // These names must match the keys getSelfHotelDays wrote into invoiceCarMap,
                    // or invoiceDays falls back to zero.
                    String fromName = tripentry.getDynamicObject("from").getString("name");
                    String toName = tripentry.getDynamicObject("to").getString("name");

                    // 发票记录的自有酒店天数
                    BigDecimal invoiceDays = invoiceCarMap.get(fromName)==null?BigDecimal.ZERO:
                            invoiceCarMap.get(fromName).get(toName)==null?BigDecimal.ZERO:
                                    invoiceCarMap.get(fromName).get(toName);
                    //线上记录的自有酒店天数
                    BigDecimal onLineDays = BigDecimal.ZERO;

                    // The window runs from the card start to the earlier of the confirmed end and
                    // the card end, with the end day excluded. For example, a card from day 1 to
                    // day 6 with a confirmed end on day 4 gives days 1, 2 and 3. If the confirmed
                    // end comes before the card start, the window is empty.
                    Set<LocalDate> datesInRange = null;

                    //判断自有酒店入住时间是否在行程时间内
                    if (conenddate.compareTo(thisenddate) <= 0) {
                        if (conenddate.compareTo(thisbegindate) >=0) {
                            datesInRange = getDatesInRange(thisbegindate,conenddate);
                        } else{
                            datesInRange = new HashSet<LocalDate>();
                        }
                    } else {
                        datesInRange = getDatesInRange(thisbegindate,thisenddate);
                    }

                    // Keeps only window days that are online self-hotel nights. Nights booked
                    // under another card still count here if they fall inside this window.
                    datesInRange.retainAll(selfHotelDays);

                    onLineDays = new BigDecimal(datesInRange.size());

                    // 发票和线上自有酒店住宿总和
                    BigDecimal selfEntryDays = invoiceDays.add(onLineDays);

                    BigDecimal zyjdbz = BigDecimal.ZERO;
                    // The self-hotel rate is looked up only when there is at least one self-hotel
                    // night, by destination city name. The loop keeps the largest yrpg_amount, so
                    // zyjdbz stays zero when the city has no rows.
                    if(selfEntryDays.compareTo(BigDecimal.ZERO) > 0) {
                        //获取自有酒店标准
                        QFilter qFilter = new QFilter("yrpg_cityname","=",to.getString("name"));
                        DynamicObjectCollection selfhotels = QueryServiceHelper.query("yrpg_selfhotel","yrpg_amount", qFilter.toArray());
                        // 取最大的一个值
                        for (DynamicObject selfhotel : selfhotels){
                            if(zyjdbz.compareTo(selfhotel.getBigDecimal("yrpg_amount")) < 0) {
                                zyjdbz = selfhotel.getBigDecimal("yrpg_amount");
                            }
                        }
                        if (null == selfhotels) {
                            throw new KDBizException(to.getString("name")+"未维护自有酒店标准!");
                        }
                    }

                    logger.info(toName+"线上自有酒店住宿总天数@@："+selfEntryDays.toString());
                    logger.info(toName+"自有酒店住宿标准@@："+zyjdbz.toString());

                    BigDecimal zsbz = new BigDecimal(0);
                    if (conenddate.compareTo(thisenddate) <= 0) {
                        if (conenddate.compareTo(thisbegindate) >=0) {
                            // Formatting to yyyy-MM-dd and parsing back drops the time of day, so
                            // the count is in whole calendar days. For example, a begin at 18:00
                            // on day 3 and an end at 09:00 on day 6 give 3. This matches the
                            // window size used above.
                            try {
                                String strbegin = sdf.format(thisbegindate);
                                String strend = sdf.format(conenddate);
                                Date star = sdf.parse(strbegin);
                                Date endDay = sdf.parse(strend);
                                long starTime = star.getTime();
                                long endTime = endDay.getTime();
                                long num = endTime-starTime;
                                long days = num/24/60/60/1000;
                                thisdays = new BigDecimal((int)days);
                            } catch (ParseException exc) {
                                // A parse failure is only printed, which leaves thisdays at zero,
                                // so this card adds no allowance.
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
                            long num = endTime-starTime;
                            long days = num/24/60/60/1000;
                            thisdays = new BigDecimal((int)days);
                        } catch (ParseException exc) {
                            exc.printStackTrace();
                        }
                    }

                    // 获取天数
                    if (kd.bos.util.StringUtils.isEmpty(areaNum) || thisdays.compareTo(BigDecimal.ZERO) <= 0) {
                    } else {
                        // 这里是每个城市对应的标准住宿标准
                        BigDecimal selfAmount =  BigDecimal.ZERO;
                        // Reached only when the destination maps to a trip area and the day count
                        // is positive. Otherwise the card adds nothing to the allowance and still
                        // has its expense entries checked.
                        logger.info("节约奖级别："+ bsjb.get(userid));
                        QFilter reimburselevelFilter = new QFilter("reimburselevel.fbasedataid.id", "=", bsjb.get(userid));
                        QFilter tripstandardtypeFilter = new QFilter("entryentity.tripstandardtype.number", "=", "002");
                        QFilter tripareaFilter = new QFilter("entryentity.triparea.number", "=", areaNum);
                        QFilter[] tripstandaccmodationfilters = {reimburselevelFilter, tripstandardtypeFilter, tripareaFilter};
                        DynamicObject tripstandaccmodation = QueryServiceHelper.queryOne("er_tripstand_accmodation", "id,entryentity.standardamount", tripstandaccmodationfilters);
                        if (tripstandaccmodation!=null){
                            zsbz = tripstandaccmodation.getBigDecimal("entryentity.standardamount");
                            // Self-hotel nights are priced at the higher of the self-hotel rate
                            // and the area standard; the remaining days use the area standard. For
                            // example, 5 days, 2 self nights, a standard of 300 and a self rate of
                            // 450 give 3×300 + 2×450 = 1800. When self nights reach or exceed the
                            // days, every day is charged at the self rate.
                            if (zsbz.compareTo(zyjdbz)>0){
                                zyjdbz = zsbz;
                            }
                            // 判断自有酒店住宿标准是否充足
                            if (thisdays.compareTo(selfEntryDays) > 0) {
                                // 乘以自有酒店标准
                                thisdays = thisdays.subtract(selfEntryDays);
                                selfAmount = selfEntryDays.multiply(zyjdbz);
                            } else {
                                selfAmount = thisdays.multiply(zyjdbz);
                                thisdays = BigDecimal.ZERO;
                            }

                            BigDecimal standerAmount = BigDecimal.ZERO;
                            // Allowances add up per traveller across all of that traveller's
                            // cards.
                            if (cced.containsKey(userid)) {
                                standerAmount = cced.get(userid).add(thisdays.multiply(zsbz)).add(selfAmount);
                            } else {
                                standerAmount = thisdays.multiply(zsbz).add(selfAmount);
                            }

                            cced.put(userid,standerAmount);
                        } else {
                            // A city with a trip area but no accommodation standard for the level
                            // throws, naming the 1-based card number.
                            throw new KDBizException("行程卡片"+(i+1)+"存在住宿补助标准未维护的差旅项目");
                        }
                    }

                    DynamicObjectCollection entryentitys = tripentry.getDynamicObjectCollection("entryentity");
                    for (int j = 0; j < entryentitys.size(); j++) {
                        DynamicObject entryentity = entryentitys.get(j);
                        DynamicObject expenseitem = entryentity.getDynamicObject("expenseitem");
                        // Air ticket entries must carry a seat grade, or the submit throws.
                        // Entries whose settlementtype is 2 skip the grade comparison.
                        if ("001".equals(expenseitem.getString("number"))) {
                            // 是机票
                            DynamicObjectCollection mulseatgrades = entryentity.getDynamicObjectCollection("mulseatgrade");
                            if (mulseatgrades.size() == 0) {
                                throw new KDBizException("行程卡片"+(i+1)+"存在飞机座位等级为空的差旅项目");
                            }
                            DynamicObject mulseatgrade = mulseatgrades.get(0).getDynamicObject("fbasedataid");
                            String settlementtype = entryentity.getString("settlementtype");
                            if (mulseatgrade == null) {
                                throw new KDBizException("行程卡片"+(i+1)+"存在飞机座位等级为空的差旅项目");
                            }
                            String mulseatgradename = mulseatgrade.getString("name");
                            if (!"2".equals(settlementtype)) {
                                // 是飞机标准
                                List<String> fjbzList = fjbz.get(userid);
                                // A traveller with no air list, or a seat name missing from it,
                                // adds the message once per card; the indexOf check stops
                                // duplicates. continue then skips the rest of this entry.
                                if (fjbzList == null || !fjbzList.contains(mulseatgradename)) {
                                    String overTip = "行程卡片"+(i+1)+"存在飞机座位超出等级标准的差旅项目\n";
                                    if (sb.indexOf(overTip) < 0) {
                                        sb.append(overTip);
                                    }
                                    continue;
                                }
                            }
                        }
                        // Train entries follow the same rules as air, checked against the
                        // traveller's train list.
                        if ("006".equals(expenseitem.getString("number"))) {
                            // 是火车
                            DynamicObjectCollection mulseatgrades = entryentity.getDynamicObjectCollection("mulseatgrade");
                            if (mulseatgrades.size() == 0) {
                                throw new KDBizException("行程卡片"+(i+1)+"存在火车座位等级为空的差旅项目");
                            }
                            DynamicObject mulseatgrade = mulseatgrades.get(0).getDynamicObject("fbasedataid");
                            String settlementtype = entryentity.getString("settlementtype");
                            if (mulseatgrade == null) {
                                throw new KDBizException("行程卡片"+(i+1)+"存在火车座位等级为空的差旅项目");
                            }
                            String mulseatgradename = mulseatgrade.getString("name");
                            if (!"2".equals(settlementtype)) {
                                // 是火车
                                List<String> hcbzList = hcbz.get(userid);
                                if (hcbzList == null || !hcbzList.contains(mulseatgradename)) {
                                    String overTip = "行程卡片"+(i+1)+"存在火车座位超出等级标准的差旅项目\n";
                                    if (sb.indexOf(overTip) < 0) {
                                        sb.append(overTip);
                                    }
                                    continue;
                                }
                            }
                        }
                        // Claimed hotel amounts are summed across all cards and travellers and
                        // compared with the total allowance below.
                        if ("002".equals(expenseitem.getString("number"))) {
                            BigDecimal orientryamount = entryentity.getBigDecimal("orientryamount");
                            sumbxamount = sumbxamount.add(orientryamount);
                        }
                    }
                }
                // The total allowance is the sum over all travellers, so one traveller's unused
                // allowance can cover another's claim.
                for( Map.Entry<Long, BigDecimal> entry : cced.entrySet()) {
                    sumamount = sumamount.add(entry.getValue());
                }
                logger.info("@@住宿总额度："+sumamount);
                logger.info("@@总报销费用："+sumbxamount);
                // Allowance below the claimed total adds a message showing both figures to two
                // decimals.
                if (sumamount.compareTo(sumbxamount) < 0) {
                    sb.append("住宿费总额度为" + sumamount.setScale(2) +",小于总报销费用" + sumbxamount.setScale(2) +"\n");
                }
            }
            logger.info("@@提示信息："+ sb);
            // Any message cancels this click and shows the prompt; the answer is handled in
            // confirmCallBack under CALLBACKID.
            if (sb.length() > 0) {
                evt.setCancel(true);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CALLBACKID,this);
                String confirmTip = sb.toString();
                this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel , ConfirmTypes.Default,confirmCallBacks);
            }
        }
    }


    /**
     * 根据选择的城市查询所属差旅区域编码
     */
    private String getAreaNum(DynamicObject to) {
        // Returns the number of the first trip area whose city rows contain the destination city.
        // It returns an empty string when the city is null or matches no area, and the caller then
        // skips the hotel allowance for that card. The DataSet is closed on both paths.
        String areaNum = "";
        if (to!= null) {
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
     * 获取单据行程下所有线上自有酒店入住具体日期，并累计发票记录的自有酒店天数
     * @param tripReimburse
     * @param fpxx
     */

    private void getSelfHotelDays(DynamicObject tripReimburse, Map<String, String> fpxx) {

        // Online self-hotel nights are gathered into a set, so nights from overlapping orders
        // count only once.
        Set<LocalDate> allDays = new HashSet<>();
        // Cleared first so counts from an earlier submit click are not added again.
        invoiceCarMap.clear();
        // 遍历行程卡片
        for (DynamicObject tripentry : tripReimburse.getDynamicObjectCollection("tripentry")) {
            // 遍历费用项目录
            for (DynamicObject entryentity : tripentry.getDynamicObjectCollection("entryentity")) {
                DynamicObject expenseitem = entryentity.getDynamicObject("expenseitem");
                // Every expense entry must have an expense item; the card loop in beforeItemClick
                // reads the item number without a null check.
                if (expenseitem == null) {
                    throw new KDBizException("存在费用项目为空的报销分录，请检查后再提交");
                }
                // Only hotel entries are examined. An entry with an order number is resolved
                // through its hotel order; one without is resolved through its invoice seller.
                if ("002".equals(expenseitem.getString("number"))) {
                    // 判断订单号字段是否为空
                    String ordernum = entryentity.getString("ordernum");
                    DynamicObject selfhotel = null;
                    if (!kd.bos.util.StringUtils.isEmpty(ordernum)) {
                        QFilter orderNumFilter = new QFilter("ordernum", "=", ordernum);
                        // Only orders whose orderstatus is 5 or 7 are matched; an order in any
                        // other status adds no nights.
                        QFilter statusFilter = new QFilter("orderstatus", "in",new String[] {"5", "7"});
                        DynamicObject hotelBill = QueryServiceHelper.queryOne("er_hotelbill", "hotelname,checkindate,checkoutdate", new QFilter[]{orderNumFilter.and(statusFilter)});
                        // The order's hotel name must equal a self hotel's yrpg_hotelname for its
                        // nights to count.
                        if (null != hotelBill && !kd.bos.util.StringUtils.isEmpty(hotelBill.getString("hotelname"))) {
                            QFilter invoicingFilter = new QFilter("yrpg_hotelname", "=", hotelBill.getString("hotelname"));
                            logger.info("自有酒店名称："+hotelBill.getString("hotelname"));
                            QFilter[] selfhotelfilters = {invoicingFilter };
                            selfhotel = QueryServiceHelper.queryOne("yrpg_selfhotel", "id,number,yrpg_invoicing,yrpg_amount", selfhotelfilters);
                            if (selfhotel != null) {
                                Date checkindate = hotelBill.getDate("checkindate");
                                Date checkoutdate = hotelBill.getDate("checkoutdate");
                                // Adds check-in through the day before check-out, which is one
                                // date per night; for example, check-in on day 10 and check-out on
                                // day 13 add days 10, 11 and 12.
                                allDays.addAll(getDatesInRange(checkindate,checkoutdate));
                            }

                        }
                    } else {
                        // Without an order number, the invoice number is mapped to its seller
                        // through fpxx. The entry counts as a self-hotel stay only if that seller
                        // equals some self hotel's yrpg_invoicing.
                        String invoicenoentry = entryentity.getString("invoiceno_entry");
                        String kpcompany = fpxx.get(invoicenoentry);
                        QFilter invoicingFilter =new QFilter("yrpg_invoicing","=",kpcompany);
                        QFilter[] selfhotelfilters = {invoicingFilter };
                        selfhotel = QueryServiceHelper.queryOne("yrpg_selfhotel", "id,number,yrpg_invoicing,yrpg_amount",selfhotelfilters);
                        BigDecimal invoiceDays = BigDecimal.ZERO;
                        if (selfhotel != null) {
                            String tripEntryId = tripentry.getString("id");
                            String from = tripentry.getDynamicObject("from").getString("name");
                            String to = tripentry.getDynamicObject("to").getString("name");

                            // A missing day count is treated as zero, so the entry still creates
                            // its route key.
                            BigDecimal caldaycount = entryentity.getBigDecimal("caldaycount") == null ? BigDecimal.ZERO : entryentity.getBigDecimal("caldaycount");

                            HashMap<String, BigDecimal> innerMap = null;
                            // Day counts add up per departure–destination name pair; for example,
                            // two entries of 2 and 3 days on the same route store 5.
                            if (invoiceCarMap.containsKey(from)) {
                                 innerMap = invoiceCarMap.get(from);
                                if (innerMap.containsKey(to)) {
                                    invoiceDays = innerMap.get(to).add(caldaycount);
                                } else {
                                    invoiceDays = caldaycount;
                                }

                            } else {
                                 innerMap= new HashMap<>();
                                 invoiceDays = caldaycount;
                             }
                            innerMap.put(to,invoiceDays);
                            invoiceCarMap.put(from,innerMap);
                        }
                    }
                }
            }
        }
        // Published only after every card has been scanned, for use by the retainAll step in
        // beforeItemClick.
        selfHotelDays = allDays;
        logger.info("所有行程线上自有酒店住宿总天数："+selfHotelDays);
    }

    /**
     * Uses the server's default time zone, so the calendar day a timestamp falls on depends on
     * that zone.
     */
    private static LocalDate convertToDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();

    }

    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Closed message boxes from other confirms are ignored.
        if (!StringUtils.equals(messageBoxClosedEvent.getCallBackId(), CALLBACKID)) {
            return;
        }

        // On Yes, the over-standard flag is set before submitting. The submit operation is invoked
        // directly rather than through the toolbar click that was cancelled.
        if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            this.getModel().getDataEntity().set("yrpg_isover", true);
            //在程序中再次调用提交按钮的操作，把提交单据的操作交给平台处理
            this.getView().invokeOperation("submit");
        }
    }

    /**
     * 获取两个日期之间的所有日期（含开始日，不含结束日）
     */

    private static Set<LocalDate> getDatesInRange(Date startDate, Date endDate) {
        // Returns the dates from the start up to, but not including, the end. A start on or after
        // the end yields an empty set, and duplicates cannot occur.
        Set<LocalDate> dates = new HashSet<>();

        LocalDate start = convertToDate(startDate);
        LocalDate end = convertToDate(endDate);

        LocalDate current = start;

        while (!current.isAfter(end) && !current.isEqual(end)) {
            dates.add(current);
            current = current.plusDays(1);
        }

        return dates;
    }

}
