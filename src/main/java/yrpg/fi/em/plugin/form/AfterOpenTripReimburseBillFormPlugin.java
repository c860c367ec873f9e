/*
 * Recomputes the savings bonus and travel allowance lines of a draft travel reimbursement bill
 * when its form is bound to data, and rebuilds the bill's travel order entry from hotel, train and
 * plane orders. afterBindData stops early for three cost-element numbers, for bills already
 * stored, for bills whose status is not A and for bills flagged yrpg_iscxbill. Otherwise it loads
 * the upstream trip request named by the first write-off application and collects each confirmed
 * traveler's end date and reimbursement level. getHotelPerk walks each trip line day by day and
 * fills a map of daily hotel savings that both the bonus average and the hotel order rows read.
 * The latest audited yrpg_travelallowancebill supplies a per-day, per-user allowance that feeds
 * the 998 expense lines and the hotel rows.
 */
package yrpg.fi.em.plugin.form;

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
import kd.bos.form.plugin.AbstractFormPlugin;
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
 * Form plugin that overrides only afterBindData; everything else in the class is a helper called
 * from that handler, apart from the delegating orireceiveamountChange.
 */
public class AfterOpenTripReimburseBillFormPlugin extends AbstractFormPlugin implements Plugin {

    /**
     * Shared static logger, used only to trace reimbursement levels and accommodation standards.
     */
    private static Log logger = LogFactory.getLog(AfterOpenTripReimburseBillFormPlugin.class);

    /**
     * 差旅报销单暂存打开时，重新计算节约奖与差旅补助，并回填行程信息
     * @param e the event object
     */
    @Override
    public void afterBindData(EventObject e) {
        // The base handler runs first, so the model and its data entity are already bound before
        // they are read below.
        super.afterBindData(e);

        // Later writes go both to the entity with set and to the model with setValue, so that the
        // stored values and the view stay in step.
        DynamicObject bill = this.getModel().getDataEntity();
        IDataModel model = this.getModel();
        // One formatter serves every date key and display string in afterBindData; formatting and
        // then parsing with it truncates a timestamp to midnight in the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        //指定费用要素的单子走正常报销
        DynamicObject costelem = bill.getDynamicObject("yrpg_costelem");
        // A null cost element does not stop the handler; only these three element numbers leave
        // the bill as entered.
        if (costelem != null && ("FY020141".equals(costelem.getString("number"))
                || "FY020161".equals(costelem.getString("number"))
                || "FY020164".equals(costelem.getString("number")))) {
            return;
        }
        //单据是否已保存
        Boolean hasbill = false;
        // An id of 0 means the bill has never been saved, so the existence query is skipped and
        // hasbill stays false.
        long id = bill.getLong("id");
        //是否新单，未保存
        if (id != 0){
            QFilter idFilter = new QFilter("id", QCP.equals, id);
            QFilter[] tripreimbursebillfilters = new QFilter[]{idFilter};
            // Any row returned means the bill is already stored, so once a draft has been saved it
            // is never recalculated again on opening.
            DynamicObjectCollection tripreimbursebills = QueryServiceHelper.query("er_tripreimbursebill", "id", tripreimbursebillfilters);
            if (tripreimbursebills.size() > 0){
                hasbill = true;
            }
        }
        //是否采薪端单子
        Boolean iscxbill =  (Boolean)bill.getBoolean("yrpg_iscxbill");

        //暂存、未保存且非采薪端单子才重新计算
        if ("A".equals(bill.getString("billstatus")) && !hasbill && !iscxbill){
            // Only the first write-off application row is used, and its applybillno is the trip
            // request bill number that every later lookup keys on.
            DynamicObjectCollection writeoffapplys = bill.getDynamicObjectCollection("writeoffapply");
            //获取出差申请单号
            if (writeoffapplys.size() <= 0){
                // Throwing here aborts afterBindData for a draft that has no upstream trip request
                // row.
                throw new KDBizException("上游出差申请单为空");
            }
            String tripno = writeoffapplys.get(0).getString("applybillno");

            //通过出差申请单查询出差确认信息
            QFilter billnoFilter = new QFilter("billno", QCP.equals, tripno);
            QFilter[] tripreqfilters = new QFilter[]{billnoFilter};
            // Loads only the type and the trip confirmation fields; the next statement reads
            // element 0, so at least one trip request with this bill number is assumed.
            DynamicObject[] tripreqbills = BusinessDataServiceHelper.load("er_tripreqbill", "yrpg_type,yrpg_tripconfirmentry.yrpg_user,yrpg_tripconfirmentry.yrpg_enddate", tripreqfilters);

            //出差单据类型编码，判断国内还是国外
            String typeno = tripreqbills[0].getDynamicObject("yrpg_type").getString("number");

            //搜集人员及出差结束时间
            Map<Long, Date> tripconfirm = new HashMap<>();
            // Builds user id to confirmed end date; if one user appears in several confirmation
            // rows, the last row put wins.
            for (DynamicObject tripreqbill:tripreqbills) {
                DynamicObjectCollection tripconfirmentrys = tripreqbill.getDynamicObjectCollection("yrpg_tripconfirmentry");
                for (DynamicObject tripconfirmentry:tripconfirmentrys) {
                    // Because the map is keyed by user id, its size later serves as the traveler
                    // count that divides the bonus.
                    tripconfirm.put(tripconfirmentry.getDynamicObject("yrpg_user").getLong("id"), tripconfirmentry.getDate("yrpg_enddate"));
                }
            }
            //人员报销级别
            Map<Long, Boolean> islev7 = new HashMap<>();
            // bsjb maps user id to reimbursement level id, and islev7 maps user id to whether the
            // level number equals General-05; both are filled only for users that the user query
            // finds.
            Map<Long, Long> bsjb = new HashMap<>();
            if (tripconfirm.size() > 0){
                for (Map.Entry<Long, Date> entry : tripconfirm.entrySet()) {
                    QFilter useridFilter = new QFilter("id", QCP.equals, entry.getKey());
                    // Restricting to rows with ispartjob false selects the user's main-post
                    // department, whose number and id drive the company and level lookups.
                    QFilter deptFilter = new QFilter("entryentity.ispartjob", QCP.equals, false);
                    QFilter[] userfilters = new QFilter[]{useridFilter, deptFilter};
                    // A user with no matching row is skipped silently, so bsjb.get and islev7.get
                    // return null for that user later on.
                    DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,number,entryentity.dpt.number,entryentity.dpt.id", userfilters);
                    if (user != null){
                        String userno = user.getString("number");
                        String dptno = user.getString("entryentity.dpt.number");
                        // When the department resolves to a company, that company's number
                        // replaces dptno; otherwise the department number itself is used as the
                        // company number in the level query.
                        Map<String, Object> companyMap = OrgUnitServiceHelper.getCompanyByAdminOrg(user.getLong("entryentity.dpt.id"));
                        DynamicObject company = null;
                        if(companyMap.size() > 0) {
                            Object companyid = companyMap.get("id");
                            company = BusinessDataServiceHelper.loadSingleFromCache(companyid, "bos_org");
                            dptno = company.getString("number");
                        }
                        //查询人员在所属公司的报销级别
                        QFilter usernumber = new QFilter("user.number", QCP.equals, userno);
                        QFilter companyfi = new QFilter("company.number", QCP.equals, dptno);
                        QFilter[] reimbursesettingfilters = new QFilter[]{usernumber, companyfi};
                        // The level is matched on user number plus company number, and queryOne
                        // takes the first matching relation row.
                        DynamicObject reimbursesetting = QueryServiceHelper.queryOne("er_reimbursesetting_rel", "id,reimburselevel.id,reimburselevel.number", reimbursesettingfilters);

                        if (reimbursesetting != null){
                            bsjb.put(entry.getKey(), reimbursesetting.getLong("reimburselevel.id"));
                            String general = reimbursesetting.getString("reimburselevel.number");
                            if ("General-05".equals(general)){
                                islev7.put(entry.getKey(), true);
                            }
                            else{
                                islev7.put(entry.getKey(), false);
                            }
                        }
                        else{
                            // A found user with no level relation aborts the whole recalculation.
                            throw new KDBizException("人员报销级别未维护，请维护好后重新进行报销");
                        }
                    }
                }
            }


            //自算补助
            BigDecimal zsbzsum = new BigDecimal(0);
            //人数
            int usercount = tripconfirm.size();
            //节约奖发放比例
            BigDecimal zsjyrate = new BigDecimal(0.4);
            //存储返回酒店补助金额，key-用户-日期，value对象[发放金额，标准金额]
            Map<String, Object[]> userbzbyday = new HashMap<>();

            //按行程计算酒店节约奖
            DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
            // One pass per trip line; the traveler is taken from the first row of the travelers
            // collection only.
            for (DynamicObject tripentry : tripentrys) {
                //key-日期-用户，value-金额
                Map<String, BigDecimal> edamountMap = new HashMap<>();
                long userid = (Long) tripentry.getDynamicObjectCollection("travelers").get(0).getDynamicObject("fbasedataid").getPkValue();
                DynamicObject to = tripentry.getDynamicObject("to");
                // Returns the er_triparea number of the destination, or an empty string when the
                // destination is null or belongs to no area.
                String areaNum = this.getAreaNum(to);
                // Users without a confirmation entry fall back to the trip line's own end date, so
                // their lines are not shortened.
                Date conenddate = tripconfirm.getOrDefault(userid, tripentry.getDate("enddate"));
                Date thisbegindate = tripentry.getDate("startdate");
                Date thisenddate = tripentry.getDate("enddate");
                int thisdays = 0;

                //节约奖补助
                BigDecimal zsbz;
                //如果出差单的结束时间 > 实际的返回时间，那么按照实际返回时间计算
                zsbz = new BigDecimal(0) ;
                // enddate is the earlier of the confirmed end and the line end; it bounds both the
                // standard-filling loop and the day range passed to getHotelPerk.
                Date enddate = new Date((conenddate.compareTo(thisenddate) <= 0 ? conenddate.getTime() : thisenddate.getTime()));
                Date startdate = new Date(thisbegindate.getTime());
                if(conenddate.compareTo(thisenddate) <= 0){
                    if( conenddate.compareTo(thisbegindate) >= 0){
                        try {
                            String strbegin = sdf.format(thisbegindate);
                            String strend = sdf.format(conenddate);
                            Date star = sdf.parse(strbegin);
                            Date endDay = sdf.parse(strend);
                            // SimpleDateFormat的parse方法
                            long starTime = star.getTime();// 把日期转换为时间戳
                            long endTime = endDay.getTime();
                            long num = endTime - starTime;
                            long days = num / 24 / 60 / 60 / 1000;
                            thisdays = (int) days + 1;

                        } catch (ParseException exc) {
                            exc.printStackTrace();
                        }
                    }
                }
                else{
                    try {
                        String strbegin = sdf.format(thisbegindate);
                        String strend = sdf.format(thisenddate);
                        Date star = sdf.parse(strbegin);
                        Date endDay = sdf.parse(strend);
                        // SimpleDateFormat的parse方法
                        long starTime = star.getTime();// 把日期转换为时间戳
                        long endTime = endDay.getTime();
                        long num = endTime - starTime;
                        long days = num / 24 / 60 / 60 / 1000;
                        thisdays = (int) days + 1;

                    } catch (ParseException exc) {
                        exc.printStackTrace();
                    }
                }
                // With no area found edamountMap stays empty, so getHotelPerk starts each day from
                // a standard of 0 unless the hotel's own city yields one.
                if(!StringUtils.isEmpty(areaNum)){
                    logger.info("节约奖级别：" + bsjb.get(userid));
                    // The level id comes from bsjb and is null for a user whose level was never
                    // loaded.
                    QFilter reimburselevelFilter = new QFilter("reimburselevel.fbasedataid.id", QCP.equals, bsjb.get(userid));
                    // Only accommodation standards whose type number is 002 are considered.
                    QFilter tripstandardtypeFilter = new QFilter("entryentity.tripstandardtype.number", QCP.equals, "002");
                    QFilter tripareaFilter = new QFilter("entryentity.triparea.number", QCP.equals, areaNum);
                    QFilter[] tripstandaccmodationfilters = new QFilter[]{reimburselevelFilter, tripstandardtypeFilter, tripareaFilter};
                    // queryOne takes the first standard row matching level, type and area; its
                    // standardamount becomes the default daily cap for this line.
                    DynamicObject tripstandaccmodation = QueryServiceHelper.queryOne("er_tripstand_accmodation", "id,entryentity.standardamount", tripstandaccmodationfilters);

                    if (tripstandaccmodation != null ){
                        zsbz = tripstandaccmodation.getBigDecimal("entryentity.standardamount");
                        logger.info("节约奖额度：" + zsbz);
                        // Adds one key per calendar day from startdate through enddate inclusive,
                        // in the form yyyy-MM-dd-userid. A line starting on day D and ending on
                        // D+2 yields three keys. The loop compares full timestamps, so the last
                        // day is included only when enddate's time of day is not earlier than
                        // startdate's.
                        while(enddate.compareTo(startdate) >= 0){
                            String dateStr = sdf.format(startdate);
                            edamountMap.put(dateStr+ "-" + userid, zsbz);
                            logger.info("节约奖额度：" + dateStr+ "-" + userid + "#" + zsbz);

                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(startdate);
                            calendar.add(Calendar.DATE, 1);
                            startdate = calendar.getTime();
                        }
                    }
                }

                //计算节约奖补助
                BigDecimal perk = this.getHotelPerk(tripno, thisbegindate, enddate, zsjyrate, userid, edamountMap, userbzbyday, bsjb.get(userid));
                zsbzsum = zsbzsum.add(perk);
            }
            //计算平均补助
            BigDecimal bzsum = new BigDecimal(0);

            // Sums the daily savings of every user and every day; the total is not grouped per
            // traveler.
            for(String key : userbzbyday.keySet())
            {
                Object[] objects = userbzbyday.get(key);
                bzsum = bzsum.add(new BigDecimal( objects[0].toString()));
            }

            // Example: savings totalling 300 with rate 0.4 and 2 travelers give 300 × 0.4 / 2 =
            // 60.00, rounded half-up to 2 places. Zero travelers give zero and avoid a division by
            // zero.
            BigDecimal zsjyavg = usercount == 0 ? BigDecimal.ZERO : bzsum.multiply(zsjyrate).divide(new BigDecimal(usercount), 2, RoundingMode.HALF_UP);
            //国外出差不计节约奖
            if ("er_tripreqbill_WB".equals(typeno)){
                zsjyavg = new BigDecimal(0);
            }

            //根据人员及日期计算城市补助以便计算住宿补助
            Map<Long, BigDecimal> clbz = new HashMap<>();
            // Reloads the same trip request bills with the same filters, this time with their trip
            // lines, to build the per-day allowance entries.
            DynamicObject[] entrys = BusinessDataServiceHelper.load("er_tripreqbill", "id,tripentry.travelers,tripentry.startdate,tripentry.enddate,tripentry.to,tripentry.yrpg_allowancetype,tripentry.yrpg_travellocation", tripreqfilters);
            // Key yyyy-MM-dd#userid; value [allowance type, first-city flag, city, travel
            // location, city name, amount]. The amount slot starts at 0 and is overwritten once a
            // standard is found.
            Map<String, Object[]> clbzMap = new HashMap<>();
            for (DynamicObject entry : entrys) {
                DynamicObjectCollection tripents = entry.getDynamicObjectCollection("tripentry");
                for (DynamicObject tripent : tripents) {
                    DynamicObjectCollection travelers = tripent.getDynamicObjectCollection("travelers");
                    String allowancetype = tripent.getString("yrpg_allowancetype");
                    String travellocation = tripent.getString("yrpg_travellocation");
                    DynamicObject city = tripent.getDynamicObject("to");
                    Boolean isfirstcity = false;
                    QFilter citynumFilter = new QFilter("entryentity.city.number", QCP.equals, city.getString("number"));
                    // isfirstcity becomes true only when the destination city belongs to the
                    // er_triparea numbered YZJ-01, and it switches between the two amount columns
                    // later.
                    QFilter numberFilter = new QFilter("number", QCP.equals, "YZJ-01");
                    QFilter[] tripareafilters = new QFilter[]{citynumFilter, numberFilter};
                    DynamicObject triparea = QueryServiceHelper.queryOne("er_triparea", "id", tripareafilters);
                    if (triparea != null){
                        isfirstcity = true;
                    }
                    Date begdate = tripent.getDate("startdate");
                    Date endate = tripent.getDate("enddate");
                    // Walks each calendar day of the line inclusive and adds an entry for each
                    // traveler. Days after a user's confirmed end date are skipped, and users
                    // without a confirmation get every day. A later line covering the same day and
                    // user overwrites the earlier entry.
                    while(endate.compareTo(begdate) >= 0){
                        String dateStr = sdf.format(begdate);
                        for (DynamicObject traveler:travelers) {
                            long userid = (Long) traveler.getDynamicObject("fbasedataid").getPkValue();
                            Date conenddate = tripconfirm.get(userid);
                            if (conenddate == null || conenddate.compareTo(begdate) >= 0){
                                clbzMap.put(dateStr + "#" + userid,
                                        new Object[]{allowancetype, isfirstcity, city, travellocation, city.getString("name"), new BigDecimal(0)});
                            }
                        }
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(begdate);
                        calendar.add(Calendar.DATE, 1);
                        begdate = calendar.getTime();
                    }
                }
            }

            //按补助类型或出差地点查询差旅补助标准
            for (String key : clbzMap.keySet())
            {
                // Each user-day is priced once: the amount is added to that user's total in clbz
                // and also written into objects[5], which the hotel rows read back as the day's
                // allowance standard.
                Object[] objects = clbzMap.get(key);
                String allowancetype = objects[0].toString();
                Boolean isfirstcity = (Boolean)objects[1];
                DynamicObject city = (DynamicObject) objects[2];
                String[] split = key.split("#");
                String useridStr = split[1];
                Long userid = Long.parseLong(useridStr);
                // Types other than D are priced by allowance type from audited (status C)
                // maintenance bills; sorting by auditdate descending makes row 0 the most recently
                // audited one.
                if (!"D".equals(allowancetype)){
                    QFilter billstaFilter = new QFilter("billstatus", QCP.equals, "C");
                    QFilter allowancetypeFilter = new QFilter("yrpg_typeentryentity.yrpg_allowancetype", QCP.equals, allowancetype);
                    QFilter[] travelallowancebillfilters = new QFilter[]{billstaFilter, allowancetypeFilter};
                    DynamicObjectCollection travelallowancebills = QueryServiceHelper.query("yrpg_travelallowancebill", "yrpg_typeentryentity.yrpg_amount,yrpg_typeentryentity.yrpg_firstcityamount,auditdate", travelallowancebillfilters, "auditdate desc");
                    if (travelallowancebills.size() > 0){
                        DynamicObject travelallowancebill = travelallowancebills.get(0);
                        BigDecimal citybz = new BigDecimal(0);
                        // First-city days take yrpg_firstcityamount and all other days take
                        // yrpg_amount.
                        if (isfirstcity){
                            citybz = travelallowancebill.getBigDecimal("yrpg_typeentryentity.yrpg_firstcityamount");
                        }
                        else{
                            citybz = travelallowancebill.getBigDecimal("yrpg_typeentryentity.yrpg_amount");
                        }
                        // Builds the per-user sum of daily allowances that the 998 expense line
                        // receives.
                        if (clbz.containsKey(userid)){
                            BigDecimal befosum = (BigDecimal)clbz.get(userid);
                            clbz.put(userid, befosum.add(citybz));
                        }
                        else{
                            clbz.put(userid, citybz);
                        }

                        objects[5] = citybz;
                    }
                    else{
                        // A missing standard aborts only when typeno is not er_tripreqbill_WB; in
                        // that case the day keeps amount 0 and adds nothing to clbz.
                        if (!"er_tripreqbill_WB".equals(typeno)){
                            throw new KDBizException("请先维护差旅补助维护单");
                        }
                    }
                }
                else{
                    // Type D is priced by city plus travel location; an empty location gives the
                    // day a zero amount, still recorded for the user, and moves on to the next
                    // key.
                    String travellocation = objects[3].toString();
                    if (StringUtils.isEmpty(travellocation)){
                        BigDecimal citybz = new BigDecimal(0);
                        if (clbz.containsKey(userid)){
                            BigDecimal befosum = (BigDecimal)clbz.get(userid);
                            clbz.put(userid, befosum.add(citybz));
                        }
                        else{
                            clbz.put(userid, citybz);
                        }

                        objects[5] = citybz;
                        continue;
                    }

                    QFilter billstaFilter = new QFilter("billstatus", QCP.equals, "C");
                    // Both filters target rows of yrpg_cityentryentity, and the latest audited
                    // matching bill supplies yrpg_cityamount.
                    QFilter cityFilter = new QFilter("yrpg_cityentryentity.yrpg_city.number", QCP.equals, city.getString("number"));
                    QFilter travellocationFilter = new QFilter("yrpg_cityentryentity.yrpg_travellocation", QCP.equals, travellocation);
                    QFilter[] travelallowancebillfilters = new QFilter[]{billstaFilter, cityFilter, travellocationFilter};
                    DynamicObjectCollection travelallowancebills = QueryServiceHelper.query("yrpg_travelallowancebill", "yrpg_cityentryentity.yrpg_cityamount,auditdate", travelallowancebillfilters, "auditdate desc");
                    if (travelallowancebills.size() > 0){
                        DynamicObject travelallowancebill = travelallowancebills.get(0);
                        BigDecimal citybz = travelallowancebill.getBigDecimal("yrpg_cityentryentity.yrpg_cityamount");
                        if (clbz.containsKey(userid)){
                            BigDecimal befosum = (BigDecimal)clbz.get(userid);
                            clbz.put(userid, befosum.add(citybz));
                        }
                        else{
                            clbz.put(userid, citybz);
                        }

                        objects[5] = citybz;
                    }
                    else{
                        if (!"er_tripreqbill_WB".equals(typeno)){
                            throw new KDBizException("请先维护差旅补助维护单");
                        }
                    }
                }
            }


            //自算补助回写
            Set<Long> paidusers = new HashSet<>();
            for (int i = 0; i < tripentrys.size(); i++) {
                DynamicObject tripentry = tripentrys.get(i);
                long userid = (Long) tripentry.getDynamicObjectCollection("travelers").get(0).getDynamicObject("fbasedataid").getPkValue();
                boolean paid = !paidusers.add(userid);
                DynamicObjectCollection entryentitys = tripentry.getDynamicObjectCollection("entryentity");
                for (int j = 0; j < entryentitys.size(); j++) {
                    DynamicObject entryentity = entryentitys.get(j);
                    DynamicObject expenseitem = entryentity.getDynamicObject("expenseitem");
                    // Expense item 999 receives the averaged bonus. A null from islev7 is not
                    // TRUE, so users without a level record are treated as not General-05.
                    if ("999".equals(expenseitem.getString("number"))){
                        Boolean lev7 = islev7.get(userid);
                        if (Boolean.TRUE.equals(lev7) || paid){
                            entryentity.set("orientryamount",new BigDecimal(0));
                            entryentity.set("entryamount",new BigDecimal(0));
                            // setValue takes the subentry row j inside entry row i, which keeps
                            // the view and the dependent amounts in step with the entity.
                            model.setValue("orientryamount",new BigDecimal(0), j, i);
                            model.setValue("entryamount",new BigDecimal(0), j, i);
                            model.setValue("orientryappamount",new BigDecimal(0), j, i);
                        }
                        else{
                            entryentity.set("orientryamount",zsjyavg);
                            entryentity.set("entryamount",zsjyavg);
                            model.setValue("orientryamount",zsjyavg, j, i);
                            model.setValue("entryamount",zsjyavg, j, i);
                            model.setValue("orientryappamount",zsjyavg, j, i);
                        }
                        //按税率更新税额
                        BigDecimal taxRate = (BigDecimal)this.getModel().getValue("taxrate", j, i);
                        AmountChangeUtil.updateTaxAmount(this.getView(),j,i, taxRate.compareTo(BigDecimal.ZERO) != 0);
                        //费用发生变化需要更新行总金额
                        AmountChangeUtil.updateTripEntryAndHeadAmount(this.getView(),this.getModel(),i);

                    }

                    // Expense item 998 receives the user's summed daily allowance from clbz; it is
                    // forced to zero for type er_tripreqbill_WB, for level General-05 and for a
                    // repeat line of the same user.
                    if ("998".equals(expenseitem.getString("number"))){
                        BigDecimal thisclbz = (BigDecimal)clbz.get(userid);
                        if ("er_tripreqbill_WB".equals(typeno)){
                            thisclbz = new BigDecimal(0);
                        }
                        Boolean lev7 = islev7.get(userid);
                        if (Boolean.TRUE.equals(lev7) || paid){
                            thisclbz = new BigDecimal(0);
                        }
                        entryentity.set("orientryamount",thisclbz);
                        entryentity.set("entryamount",thisclbz);
                        model.setValue("orientryamount",thisclbz, j, i);
                        model.setValue("entryamount",thisclbz, j, i);
                        model.setValue("orientryappamount",thisclbz, j, i);

                        //按税率更新税额
                        BigDecimal taxRate = (BigDecimal)this.getModel().getValue("taxrate", j, i);
                        AmountChangeUtil.updateTaxAmount(this.getView(),j,i, taxRate.compareTo(BigDecimal.ZERO) != 0);
                        //费用发生变化需要更新行总金额
                        AmountChangeUtil.updateTripEntryAndHeadAmount(this.getView(),this.getModel(),i);
                    }
                }
            }

            //回填行程信息
            DynamicObjectCollection travelorderentrys = bill.getDynamicObjectCollection("yrpg_travelorderentry");
            if (travelorderentrys.size() > 0){
                travelorderentrys.clear();
            }


            // seq runs continuously across users and across hotel, train and plane rows, starting
            // at 1; HashMap iteration order decides which user's rows come first.
            int seq = 1;
            for (Map.Entry<Long, Date> entry : tripconfirm.entrySet()) {
                // Hotel orders are matched on the trip request number, the traveler, order type O
                // and order status 7, with the newest check-in first; the trip number and traveler
                // filters are reused for the train and plane queries.
                QFilter oabillnumFilter = new QFilter("oabillnum", QCP.equals, tripno);
                QFilter userFilter = new QFilter("sourcetravelerid", QCP.equals, entry.getKey());
                QFilter ordertypeFilter = new QFilter("ordertype", QCP.equals, "O");
                QFilter orderstatusFilter = new QFilter("orderstatus", QCP.equals, "7");
                QFilter[] hotelbillfilters = new QFilter[]{oabillnumFilter, userFilter, ordertypeFilter, orderstatusFilter};
                DynamicObjectCollection hotelbills = QueryServiceHelper.query("er_hotelbill", "ordernum,server,operationtype,travelername,cityname,checkindate,checkoutdate,totalamount,parentordernum,ordertype,orderstatus,yrpg_actcheckindate,yrpg_actcheckoutdate,yrpg_totalamount", hotelbillfilters, "checkindate desc");
                if (hotelbills.size() > 0){
                    for (DynamicObject hotelbill:hotelbills) {
                        String ordernum = hotelbill.getString("ordernum");
                        String server = hotelbill.getString("server");
                        Date checkindate = hotelbill.getDate("checkindate");
                        Date checkoutdate = hotelbill.getDate("checkoutdate");
                        BigDecimal totalamount = hotelbill.getBigDecimal("totalamount");
                        Date actcheckindate = hotelbill.getDate("yrpg_actcheckindate");
                        Date actcheckoutdate = hotelbill.getDate("yrpg_actcheckoutdate");
                        BigDecimal acttotalamount = hotelbill.getBigDecimal("yrpg_totalamount");
                        // When actual dates exist they replace the booked ones, but the total
                        // changes to yrpg_totalamount only if the actual check-in or check-out
                        // falls on a different day.
                        if (actcheckindate != null && actcheckoutdate != null){
                            //如果按照实际入住离店与原始不同，则按实际入住离店时间投射
                            if (!sdf.format(checkindate).equals(sdf.format(actcheckindate)) || !sdf.format(checkoutdate).equals(sdf.format(actcheckoutdate))){
                                totalamount = acttotalamount;
                            }
                            checkindate = actcheckindate;
                            checkoutdate = actcheckoutdate;
                        }
                        else if("XIECHENG".equals(server)){
                            //存在退款单则不再投射
                            QFilter ordernumFilter = new QFilter("ordernum", QCP.equals, ordernum + "-T1");
                            // For orders without actual dates and with the server value tested
                            // above, the existence of an order numbered ordernum-T1 drops this
                            // hotel order from the rows.
                            QFilter[] rehotelbillfilters = new QFilter[]{ordernumFilter};
                            DynamicObject rehotelbill = QueryServiceHelper.queryOne("er_hotelbill", "ordernum,id", rehotelbillfilters);
                            if (rehotelbill != null){
                                continue;
                            }
                        }
                        // The original timestamps are kept for the displayed start and end,
                        // because checkindate is truncated and then advanced below.
                        Date showcheckindate = checkindate;
                        Date showcheckoutdate = checkoutdate;
                        try {
                            checkindate = sdf.parse(sdf.format(checkindate));
                            checkoutdate = sdf.parse(sdf.format(checkoutdate));
                        } catch (ParseException ex) {
                            throw new RuntimeException(ex);
                        }
                        //计算住宿天数
                        // 计算两个日期之间的毫秒差值
                        long difference = checkoutdate.getTime() - checkindate.getTime();
                        // 将毫秒差值转换为天数
                        long daysDifference = difference / (24 * 60 * 60 * 1000);

                        // Counts nights as the difference between midnights divided by one day in
                        // milliseconds; check-in on day D and check-out on D+3 give 3.
                        BigDecimal days = BigDecimal.valueOf(daysDifference).setScale(0,RoundingMode.HALF_UP);

                        //判断是否符合住宿补助（在自算补助中判断）
                        Object[] clbzobjects = clbzMap.get(sdf.format(checkindate) + "#" + entry.getKey());
                        Object[] userbzbydayobjects = userbzbyday.get(entry.getKey() + "-" + sdf.format(checkindate));

                        if (clbzobjects == null || userbzbydayobjects == null){
                            continue;
                        }
                        String cityname = hotelbill.getString("cityname");
                        //获取城市补助标准
                        BigDecimal citybz = new BigDecimal(clbzobjects[5].toString());

                        //累计住宿期间的节约奖
                        BigDecimal staysubsidy = new BigDecimal(0);

                        //取本日住宿以便获取住宿补助
                        BigDecimal zsbz = new BigDecimal(userbzbydayobjects[1].toString());

                        // Adds the saving of each night from check-in up to the day before
                        // check-out; nights without a savings entry add nothing. Example: three
                        // nights with savings 50, none and 30 sum to 80.
                        while (checkoutdate.compareTo(checkindate) > 0){
                            Object[] userbzbyobjects = userbzbyday.get(entry.getKey() + "-" + sdf.format(checkindate));
                            if (userbzbyobjects != null){
                                staysubsidy = staysubsidy.add(new BigDecimal(userbzbyobjects[0].toString()));
                            }
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(checkindate);
                            calendar.add(Calendar.DATE, 1);
                            checkindate = calendar.getTime();
                        }

                        // addNew appends the row directly to the entity collection, bypassing the
                        // model, which is why the entry's view is refreshed afterwards.
                        DynamicObject travelorderentry = travelorderentrys.addNew();
                        travelorderentry.set("seq", seq);
                        travelorderentry.set("yrpg_biztype", "国内酒店");
                        travelorderentry.set("yrpg_useperson", hotelbill.getString("travelername"));
                        travelorderentry.set("yrpg_startplace", "");
                        travelorderentry.set("yrpg_endplace", cityname);
                        travelorderentry.set("yrpg_starttime", sdf.format(showcheckindate));
                        travelorderentry.set("yrpg_endtime", sdf.format(showcheckoutdate));
                        travelorderentry.set("yrpg_ticketprice", totalamount);
                        travelorderentry.set("yrpg_parentorder", hotelbill.getString("parentordernum"));
                        travelorderentry.set("yrpg_ordertype", this.getOrderTypeByValue(hotelbill.getString("ordertype")));
                        travelorderentry.set("yrpg_orderstatus", "已离店");
                        travelorderentry.set("yrpg_travelstandard", citybz);
                        travelorderentry.set("yrpg_traveldays", days);
                        // The check-in day's allowance applies to every night; for example a
                        // standard of 100 over 3 nights gives 300.
                        travelorderentry.set("yrpg_travelsubsidy", citybz.multiply(days));
                        travelorderentry.set("yrpg_staystandard", zsbz);
                        travelorderentry.set("yrpg_staydays", days);
                        // Continuing the example from the savings loop, 0.4 × 80 gives about 32;
                        // this value is not divided by the traveler count as the bonus line is.
                        travelorderentry.set("yrpg_staysubsidy", new BigDecimal(0.4).multiply(staysubsidy));

                        seq++;
                    }
                }
                // Trains are matched on the passeger field rather than sourcetravelerid, and they
                // reuse the trip number filter built for the hotel query.
                QFilter trainuserFilter = new QFilter("passeger", QCP.equals, entry.getKey());
                QFilter trainorderstatusFilter = new QFilter("orderstatus","=","1");
                // or() folds both statuses into one filter, so train orders with status 1 or 3 are
                // kept.
                trainorderstatusFilter.or(new QFilter("orderstatus","=","3"));
                QFilter[] trainbillfilters = new QFilter[]{oabillnumFilter, trainuserFilter, trainorderstatusFilter};
                DynamicObjectCollection trainbills = QueryServiceHelper.query("er_trainbill", "operationtype,passegername,departcity,arrivecity,departtime,arrivetime,totalamount,parentordernum,ordertype,orderstatus", trainbillfilters, "departtime desc");
                if (trainbills.size() > 0){
                    for (DynamicObject trainbill:trainbills) {
                        DynamicObject travelorderentry = travelorderentrys.addNew();
                        travelorderentry.set("seq", seq);
                        travelorderentry.set("yrpg_biztype", "国内火车");
                        travelorderentry.set("yrpg_useperson", trainbill.getString("passegername"));
                        travelorderentry.set("yrpg_startplace", trainbill.getString("departcity"));
                        travelorderentry.set("yrpg_endplace", trainbill.getString("arrivecity"));
                        travelorderentry.set("yrpg_starttime", sdf.format(trainbill.getDate("departtime")));
                        travelorderentry.set("yrpg_endtime", sdf.format(trainbill.getDate("arrivetime")));
                        travelorderentry.set("yrpg_ticketprice", trainbill.getBigDecimal("totalamount"));
                        travelorderentry.set("yrpg_parentorder", trainbill.getString("parentordernum"));
                        travelorderentry.set("yrpg_ordertype", this.getOrderTypeByValue(trainbill.getString("ordertype")));
                        String orderstatus = trainbill.getString("orderstatus");
                        // Status 1 maps to issued; the only other status the filter lets through,
                        // 3, maps to refunded.
                        if ("1".equals(orderstatus)){
                            travelorderentry.set("yrpg_orderstatus", "已出票");
                        }
                        else{
                            travelorderentry.set("yrpg_orderstatus", "已退票");
                        }
                        seq++;
                    }
                }
                // Plane orders must have order status 40000 or 50202 and ticket status USED or
                // REFOUND, and they are matched on the same traveler filter as the hotel orders.
                QFilter planeorderstatusFilter = new QFilter("orderstatus","=","40000");
                planeorderstatusFilter.or(new QFilter("orderstatus","=","50202"));
                QFilter planeticketstatusFilter = new QFilter("ticketstatus","=","USED");
                planeticketstatusFilter.or(new QFilter("ticketstatus","=","REFOUND"));
                QFilter[] planebillfilters = new QFilter[]{oabillnumFilter, userFilter, planeorderstatusFilter, planeticketstatusFilter};
                DynamicObjectCollection planebills = QueryServiceHelper.query("er_planebill", "sourcetravelerid,operationtype,travelername,fromcityname,tocityname,takeofftime,landingtime,totalamount,parentordernum,ordertype,orderstatus,ticketstatus", planebillfilters, "takeofftime desc");
                if (planebills.size() > 0){
                    for (DynamicObject planebill:planebills) {
                        DynamicObject travelorderentry = travelorderentrys.addNew();
                        travelorderentry.set("seq", seq);
                        travelorderentry.set("yrpg_biztype", "国内机票");
                        travelorderentry.set("yrpg_useperson", planebill.getString("travelername"));
                        travelorderentry.set("yrpg_startplace", planebill.getString("fromcityname"));
                        travelorderentry.set("yrpg_endplace", planebill.getString("tocityname"));
                        travelorderentry.set("yrpg_starttime", sdf.format(planebill.getDate("takeofftime")));
                        travelorderentry.set("yrpg_endtime", sdf.format(planebill.getDate("landingtime")));
                        travelorderentry.set("yrpg_ticketprice", planebill.getBigDecimal("totalamount"));
                        travelorderentry.set("yrpg_parentorder", planebill.getString("parentordernum"));
                        travelorderentry.set("yrpg_ordertype", this.getOrderTypeByValue(planebill.getString("ordertype")));
                        String orderstatus = planebill.getString("orderstatus");
                        String ticketstatus = planebill.getString("ticketstatus");
                        // The displayed status joins both labels, order status first and ticket
                        // status in parentheses.
                        if ("40000".equals(orderstatus)){
                            orderstatus = "已出票";
                        }
                        else{
                            orderstatus = "已退票";
                        }
                        if ("USED".equals(ticketstatus)){
                            ticketstatus = "已使用";
                        }
                        else{
                            ticketstatus = "已退票";
                        }
                        travelorderentry.set("yrpg_orderstatus", orderstatus + "(" + ticketstatus + ")");
                        seq++;
                    }
                }
            }

            // Needed because the rows were added to the entity rather than through the model, so
            // the grid would otherwise not show them.
            this.getView().updateView("yrpg_travelorderentry");


            // Runs after all amounts are written: any trip line whose tripamount is zero loses all
            // of its expense lines, including any 999 or 998 line set to zero above.
            DynamicObjectCollection tripentry = bill.getDynamicObjectCollection("tripentry");
            for (DynamicObject entry : tripentry) {
                BigDecimal tripamount = entry.getBigDecimal("tripamount");
                if(BigDecimal.ZERO.compareTo(tripamount)==0) {
                    DynamicObjectCollection entryentity = entry.getDynamicObjectCollection("entryentity");
                    entryentity.clear();
                }
            }

        }
    }

    /**
     * Maps an order type code to its display label; O and any unrecognised code both give the
     * original-order label.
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

    /*获取补助标准对应出差标准地区段*/
    private String getAreaNum(DynamicObject to){
        // Empty string is the no-area result, and callers test it with StringUtils.isEmpty.
        String areaNum = "";
        if(to != null){
            String number = to.getString("number");
            QFilter  filter = new QFilter("entryentity.city.number", QCP.equals, number);
            // Only the first matching area is used, and the data set is closed once its first row
            // has been read.
            DataSet dataSet = QueryServiceHelper.queryDataSet("", "er_triparea", "number", new QFilter[]{filter}, "");
            if(dataSet.hasNext()){
                Row next = dataSet.next();
                areaNum = next.getString("number");
            }
            dataSet.close();
        }

        return areaNum;
    }

    /*获取补助标准对应出差标准地区段*/
    private String getAreaNumByCitynum(String cityNum){
        // Same area lookup keyed by a city number string; an empty or null number returns the
        // empty string without querying.
        String areaNum = "";
        if(!StringUtils.isEmpty(cityNum)){
            QFilter  filter = new QFilter("entryentity.city.number", QCP.equals, cityNum);
            DataSet dataSet = QueryServiceHelper.queryDataSet("", "er_triparea", "number", new QFilter[]{filter}, "");
            if(dataSet.hasNext()){
                Row next = dataSet.next();
                areaNum = next.getString("number");
            }
        }

        return areaNum;
    }

    //计算酒店节约奖
    private BigDecimal getHotelPerk(String tripno, Date startdate, Date enddate, BigDecimal zsjyrate, long userid, Map<String, BigDecimal> edamountMap, Map<String, Object[]> userbzbyday, Long bsjb){
        BigDecimal amount = BigDecimal.ZERO;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        // startdate is reassigned only locally; each step creates a new Date, so the caller's
        // object is left unchanged.
        while(enddate.compareTo(startdate) >= 0){
            String dateStr = sdf.format(startdate);
            // The default standard comes from the trip line's destination, keyed date then user,
            // and is 0 when absent.
            BigDecimal ed = edamountMap.get(dateStr + "-" + userid);
            if(ed == null)
                ed = new BigDecimal(0);

            //获得日历比较结束时间是否包含当天23:59:59
            Calendar calendar1 = Calendar.getInstance();
            // The day's 23:59:59 instant is the test point: an order counts when it checks in at
            // or before it and checks out after it. Check-in at 14:00 on day D and check-out at
            // 12:00 on D+2 count for D and D+1 but not for D+2.
            calendar1.setTime(startdate);
            calendar1.set(Calendar.HOUR_OF_DAY, 23);
            calendar1.set(Calendar.MINUTE, 59);
            calendar1.set(Calendar.SECOND, 59);
            Date startdate1 = calendar1.getTime();

            BigDecimal amountdetail = BigDecimal.ZERO;
            QFilter oabillnumFilter = new QFilter("oabillnum", QCP.equals, tripno);
            QFilter userFilter = new QFilter("sourcetravelerid", QCP.equals, userid);
            QFilter checkindateFilter = new QFilter("checkindate", "<=", startdate1);
            QFilter checkoutdateFilter = new QFilter("checkoutdate", ">", startdate1);
            QFilter orderstatusFilter = new QFilter("orderstatus", QCP.equals, "7");
            QFilter ordertypeFilter = new QFilter("ordertype", QCP.equals, "O");
            // The query filters on booked dates; the same test is repeated in memory below because
            // actual dates may replace them.
            QFilter[] hotelbillfilters = new QFilter[]{oabillnumFilter, checkindateFilter, checkoutdateFilter, userFilter, orderstatusFilter, ordertypeFilter};
            DynamicObjectCollection hotelbills = QueryServiceHelper.query("er_hotelbill", "ordernum,server,cityname,hotelname,id,totalamount,roomcount,checkindate,checkoutdate,orderstatus,yrpg_cityid,yrpg_actcheckindate,yrpg_actcheckoutdate,yrpg_totalamount", hotelbillfilters);
            BigDecimal selfhotel = BigDecimal.ZERO;
            for (DynamicObject hotelbill:hotelbills) {
                String ordernum = hotelbill.getString("ordernum");
                String server = hotelbill.getString("server");
                Date checkindate = hotelbill.getDate("checkindate");
                Date checkoutdate = hotelbill.getDate("checkoutdate");
                BigDecimal totalamount = hotelbill.getBigDecimal("totalamount");
                Date actcheckindate = hotelbill.getDate("yrpg_actcheckindate");
                Date actcheckoutdate = hotelbill.getDate("yrpg_actcheckoutdate");
                BigDecimal acttotalamount = hotelbill.getBigDecimal("yrpg_totalamount");
                String cityidStr = hotelbill.getString("yrpg_cityid");
                // Same date and amount substitution as in the hotel rows of afterBindData, so both
                // places judge an order by the same dates.
                if (actcheckindate != null && actcheckoutdate != null){
                    //如果按照实际入住离店与原始不同，则按实际入住离店时间投射
                    if (!sdf.format(checkindate).equals(sdf.format(actcheckindate)) || !sdf.format(checkoutdate).equals(sdf.format(actcheckoutdate))){
                        totalamount = acttotalamount;
                    }
                    checkindate = actcheckindate;
                    checkoutdate = actcheckoutdate;
                }
                else if("XIECHENG".equals(server)){
                    //存在退款单则不再投射
                    QFilter ordernumFilter = new QFilter("ordernum", QCP.equals, ordernum + "-T1");
                    QFilter[] rehotelbillfilters = new QFilter[]{ordernumFilter};
                    DynamicObject rehotelbill = QueryServiceHelper.queryOne("er_hotelbill", "ordernum,id", rehotelbillfilters);
                    if (rehotelbill != null){
                        continue;
                    }
                }

                //入住日期小于自算并且离店日期大于自算
                if(checkindate.compareTo(startdate1) <= 0 && checkoutdate.compareTo(startdate1) > 0){
                    String cityname = hotelbill.getString("cityname");
                    String hotelname = hotelbill.getString("hotelname");

                    QFilter cityFilter = null;
                    //获取自算补助城市
                    if ("XIECHENG".equals(server)){
                        try {
                            int cityid = Integer.valueOf(cityidStr);
                            cityFilter = new QFilter("cityid", QCP.equals, cityid);
                        }catch (Exception exc) {
                            cityFilter = null;
                        }
                    }
                    else if ("HUILIANYI".equals(server)){
                        cityFilter = new QFilter("yrpg_hlycode", QCP.equals, cityidStr);
                    }
                    if (cityFilter != null){
                        DynamicObjectCollection ercitys = QueryServiceHelper.query("er_city", "admindivisionid.number,admindivisionid.name", new QFilter[]{cityFilter});
                        // When the hotel's city resolves, its administrative division name
                        // replaces the order's city name and its area standard replaces ed; with
                        // several orders on one day, the last one resolved sets the standard.
                        if (ercitys.size() > 0){
                            cityname = ercitys.get(0).getString("admindivisionid.name");
                            String areaNum = getAreaNumByCitynum(ercitys.get(0).getString("admindivisionid.number"));
                            if (!StringUtils.isEmpty(areaNum)){
                                QFilter reimburselevelFilter = new QFilter("reimburselevel.fbasedataid.id", QCP.equals, bsjb);
                                QFilter tripstandardtypeFilter = new QFilter("entryentity.tripstandardtype.number", QCP.equals, "002");
                                QFilter tripareaFilter = new QFilter("entryentity.triparea.number", QCP.equals, areaNum);
                                QFilter[] tripstandaccmodationfilters = new QFilter[]{reimburselevelFilter, tripstandardtypeFilter, tripareaFilter};
                                DynamicObject tripstandaccmodation = QueryServiceHelper.queryOne("er_tripstand_accmodation", "id,entryentity.standardamount", tripstandaccmodationfilters);

                                if (tripstandaccmodation != null ){
                                    ed = tripstandaccmodation.getBigDecimal("entryentity.standardamount");
                                }
                            }
                        }
                    }
                    //判断是否自有酒店
                    QFilter hotelnameFilter = new QFilter("yrpg_hotelname", QCP.equals, hotelname);
                    QFilter citynameFilter = new QFilter("yrpg_cityname", QCP.like, cityname);
                    DynamicObjectCollection query = QueryServiceHelper.query("yrpg_selfhotel", "id", new QFilter[]{hotelnameFilter, citynameFilter});

                    //计算住宿天数
                    try {
                        checkindate = sdf.parse(sdf.format(checkindate));
                        checkoutdate = sdf.parse(sdf.format(checkoutdate));
                    } catch (ParseException e) {
                        throw new RuntimeException(e);
                    }
                    // 计算两个日期之间的毫秒差值
                    long difference = checkoutdate.getTime() - checkindate.getTime();
                    // 将毫秒差值转换为天数
                    long daysDifference = difference / (24 * 60 * 60 * 1000);
                    // Nights are counted as in afterBindData; a stay of more than one night is
                    // split into a per-night price with 2 decimals, so 900 over 3 nights gives
                    // 300.00, while one or zero nights keep the total.
                    BigDecimal days =  BigDecimal.valueOf(daysDifference).setScale(0,RoundingMode.HALF_UP);
                    if (days.compareTo(BigDecimal.ONE) > 0){
                        totalamount = totalamount.divide(days, 2, RoundingMode.HALF_UP);
                    }

                    // The day's cost sums the per-night prices of all orders covering that night.
                    amountdetail =  amountdetail.add(totalamount);
                    if(query.size() > 0){
                         selfhotel = amountdetail.add(totalamount);
                    }
                }
            }

            //只要存在自有酒店，那么就不计算节约奖补助
            if(selfhotel.compareTo(BigDecimal.ZERO) <= 0){
                // A saving is recorded only when the cost is strictly positive and strictly below
                // the standard; days with no hotel, or with cost at or above the standard, get no
                // entry in userbzbyday.
                if (amountdetail.compareTo(ed) < 0 && amountdetail.compareTo(BigDecimal.ZERO) > 0){
                    userbzbyday.put(userid + "-" + dateStr, new Object[]{ed.subtract(amountdetail), ed});
                    amount = amount.add(ed.subtract(amountdetail));
                    logger.info("节约奖1：" +sdf.format(startdate) + "-" + ed + "-" + amountdetail);
                }
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startdate);
            calendar.add(Calendar.DATE, 1);
            startdate = calendar.getTime();
        }
        return amount;
    }
    /**
     * Hands the received-amount change straight to AmountChangeUtil with the same value, row index
     * and model.
     */
    protected void orireceiveamountChange(Object propValue, int rowIndex, IDataModel model) {
        AmountChangeUtil.orireceiveamountChange(propValue,rowIndex,model) ;
    }

}
