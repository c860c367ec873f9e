/*
 * Checks the bills selected in the travel reimbursement list when they are submitted, and asks the
 * user to confirm before any bill that breaks a travel standard goes through. For each bill it
 * loads the linked trip request and its confirmation rows, finds each traveller's reimbursement
 * level, and from that level gets the allowed train and air seat classes. It then walks the trip
 * cards, flags seats outside those classes, and builds a per-traveller lodging limit that mixes
 * self-owned hotel nights with the normal lodging standard. All warnings are joined into one
 * confirm box, and the page-cache key "yrpgconfirmOver" lets the repeated submit skip the checks.
 * The confirm callback and afterDoOperation clear that key again.
 */
package yrpg.fi.em.plugin.form;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

/**
 *出差报销单前端提交校验标准插件
 */
public class TripReimburseCheckLimitListPlugin extends AbstractListPlugin implements Plugin {

    private static Log logger = LogFactory.getLog(TripReimburseCheckLimitListPlugin.class);

    //记录出发城市及到达城市对应的自有酒店发票住宿天数
    private HashMap<String, HashMap<String, BigDecimal>> invoiceCarMap = new HashMap<>();

    /**
     * Dates of online hotel orders placed at self-owned hotels for the bill being checked.
     * getSelfHotelDays replaces this set for each bill, and it must run before the trip-card loop
     * intersects it.
     */
    Set<LocalDate> selfHotelDays = null;

    /**
     * Runs only for "submit" and only while the confirm flag is absent. Every failed rule adds a
     * line to sb, and a missing master-data standard throws KDBizException, which ends the check
     * for all remaining selected bills.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Set when the confirm box is shown, so the submit that confirmCallBack triggers passes
        // through without being checked again.
        String isover = this.getView().getPageCache().get("yrpgconfirmOver");

        if (!"submit".equalsIgnoreCase(operateKey)){
            return;
        }else if(!StringUtils.isEmpty(isover)){
            return;
        }

        // Used to cut date values down to whole days before day counts are taken.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        // Collects the warning lines from every selected bill. Duplicate seat warnings for one
        // card are kept out with indexOf.
        StringBuffer sb = new StringBuffer();
        ListSelectedRowCollection selectedRows = ((ListView) this.getView()).getSelectedRows();
        ((ListView) this.getView()).getBillFormId();
        // With no selected rows nothing is checked, sb stays empty and the submit goes ahead.
        if(!selectedRows.isEmpty()){
            Object primaryKeyValues[] = selectedRows.getPrimaryKeyValues();
            MainEntityType mainEntityType =    EntityMetadataCache.getDataEntityType("er_tripreimbursebill");
            // Builds a field list that covers every main-entity field and each entry's sequence
            // field, so loadSingle returns all entries that are read below.
            String fieldstr = getAllFields(mainEntityType);
            for (Object primaryKeyValue : primaryKeyValues){
                long id = (Long) primaryKeyValue;
                //查询出差报销单
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(id, "er_tripreimbursebill", fieldstr);
                bill.getString("billno");
                // Bills without a write-off application row are skipped. Only the first row's
                // apply bill number is used to find the trip request.
                DynamicObjectCollection writeoffapplys = bill.getDynamicObjectCollection("writeoffapply");
                //根据事由申请获取本次行程确认
                if (writeoffapplys.size()>0){
                    String tripno = writeoffapplys.get(0).getString("applybillno");
                    QFilter billnoFilter = new QFilter("billno","=",tripno);
                    QFilter[] tripreqfilters = new QFilter[]{billnoFilter};
                    DynamicObject[] tripreqbills = BusinessDataServiceHelper.load("er_tripreqbill",
                            "billno,yrpg_type,yrpg_tripconfirmentry.yrpg_user,yrpg_tripconfirmentry.yrpg_startdate,yrpg_tripconfirmentry.yrpg_enddate",
                            tripreqfilters);
                    // If no trip request matches that bill number, the current bill is not checked
                    // at all and the loop moves on to the next selected bill.
                    if (tripreqbills.length == 0){
                        continue;
                    }
                    tripreqbills[0].getDynamicObject("yrpg_type").getString("number");

                    // tripconfirm maps each confirmed user id to the confirmed end date. When one
                    // user appears in several rows, the last row read wins.
                    Map<Long,Date> tripconfirm = new HashMap<>();
                    Map<Long,Integer> confirmday = new HashMap<>();
                    //本次行程确认赋值
                    for (DynamicObject tripreqbill : tripreqbills) {
                        DynamicObjectCollection tripconfirmentrys = tripreqbill.getDynamicObjectCollection("yrpg_tripconfirmentry");
                        for (DynamicObject tripconfirmentry : tripconfirmentrys) {
                            Date bedate = tripconfirmentry.getDate("yrpg_startdate");
                            Date endate = tripconfirmentry.getDate("yrpg_enddate");
                            // Millisecond difference divided by one day and truncated, for example
                            // 36 hours gives 1.
                            long time = endate.getTime() - bedate.getTime();
                            int t = (int) (time / (24 * 60 * 60 * 1000));
                            confirmday.put(tripconfirmentry.getDynamicObject("yrpg_user").getLong("id"),t);
                            tripconfirm.put(tripconfirmentry.getDynamicObject("yrpg_user").getLong("id"),tripconfirmentry.getDate("yrpg_enddate"));
                        }
                    }

                    //获取每个人员对应的报销级别
                    Map<Long,Long> bsjb = new HashMap<>();
                    // Travellers without confirmation rows never get a level here, so they also
                    // get no seat standards and no lodging level.
                    if (tripconfirm.size()>0){
                        for (Map.Entry<Long, Date> entry : tripconfirm.entrySet()) {
                            QFilter useridFilter = new QFilter("id","=",entry.getKey());
                            QFilter deptFilter = new QFilter("entryentity.ispartjob","=",false);
                            QFilter[] userfilters = {useridFilter,deptFilter};
                            // Uses only the user's main (non part-time) department row, and later
                            // takes that department's id and number.
                            DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,number,entryentity.dpt.number,entryentity.dpt.id", userfilters);

                            if (user != null){
                                String userno = user.getString("number");
                                String dptno = user.getString("entryentity.dpt.number");
                                //查询出管理单元对应的法人信息

                                Map<String, Object> companyMap = OrgUnitServiceHelper.getCompanyByAdminOrg(user.getLong("entryentity.dpt.id"));
                                DynamicObject company = null;
                                // When the department belongs to a legal-entity company, that
                                // company's number replaces the department number in the level
                                // lookup. Otherwise the department number itself is matched
                                // against company.number.
                                if (companyMap.size() > 0){
                                    Object companyid = companyMap.get("id");
                                    company = BusinessDataServiceHelper.loadSingleFromCache(companyid, "bos_org");
                                    dptno = company.getString("number");
                                }
                                //查询人员报销级别关联表
                                QFilter usernumber = new QFilter("user.number","=",userno);
                                QFilter companyfi = new QFilter("company.number","=",dptno);
                                QFilter[] reimbursesettingfilters = {usernumber,companyfi};
                                // A user with no matching level row is only logged, not rejected.
                                DynamicObject reimbursesetting = QueryServiceHelper.queryOne("er_reimbursesetting_rel", "id,reimburselevel.id", reimbursesettingfilters);

                                if (reimbursesetting != null){
                                    //获取报销级别
                                    bsjb.put(entry.getKey(),reimbursesetting.getLong("reimburselevel.id"));
                                }else {
                                    logger.info("报销级别设置关联表为空");
                                }
                            }
                        }
                    }
                    //获取每个人员的火车、飞机座位标准
                    Map<Long,List<String>> hcbz = new HashMap<>();
                    Map<Long,List<String>> fjbz = new HashMap<>();
                    if (bsjb.size() > 0){
                        for (Map.Entry<Long, Long> entry : bsjb.entrySet()) {
                            // Builds the train list first and then the air list for each level. A
                            // level missing either standard throws and stops the whole check.
                            List<String> hzbzArr = new ArrayList<>();
                            //查询交通标准
                            QFilter reimburselevelFilter = new QFilter("reimburselevel.fbasedataid.id","=",entry.getValue());
                            QFilter standardtypeFilter = new QFilter("standardtype","=","train");
                            QFilter enableFilter = new QFilter("enable","=","1");
                            QFilter[] tripstandardfilters = {reimburselevelFilter,standardtypeFilter,enableFilter};
                            DynamicObject tripstandard = QueryServiceHelper.queryOne("er_tripstandard_vehicle", "id,number,cabinstr", tripstandardfilters);
                            if (tripstandard != null){
                                String cabinstr = tripstandard.getString("cabinstr");
                                if (!StringUtils.isEmpty(cabinstr)){
                                    // cabinstr is a comma-separated list of seat class names,
                                    // which is later matched against the seat grade name with
                                    // List.contains.
                                    String[] cabstrs = cabinstr.split(",");
                                    for (String cabstr : cabstrs) {
                                        hzbzArr.add(cabstr);
                                    }
                                }
                                hcbz.put(entry.getKey(),hzbzArr);
                            }else {
                                throw new KDBizException("人员级别对应交通工具标准(火车)未维护!");
                            }
                            List<String> fjbzArr = new ArrayList<>();
                            //查询交通标准
                            standardtypeFilter = new QFilter("standardtype","=","air");
                            tripstandardfilters = new QFilter[] {reimburselevelFilter,standardtypeFilter,enableFilter};
                            tripstandard = QueryServiceHelper.queryOne("er_tripstandard_vehicle", "id,number,cabinstr", tripstandardfilters);
                            if (tripstandard != null){
                                String cabinstr = tripstandard.getString("cabinstr");
                                if (!StringUtils.isEmpty(cabinstr)){
                                    String[] cabstrs = cabinstr.split(",");
                                    for (String cabstr : cabstrs) {
                                        fjbzArr.add(cabstr);
                                    }
                                }
                                fjbz.put(entry.getKey(),fjbzArr);
                            }else {
                                throw new KDBizException("人员级别对应交通工具标准(飞机)未维护!");
                            }
                        }
                    }
                    //获取发票分录中发票号对应的开票单位
                    DynamicObjectCollection invoiceentrys = bill.getDynamicObjectCollection("invoiceentry");
                    // Invoice number to issuing company name. getSelfHotelDays uses it to tell
                    // whether an offline hotel invoice came from a self-owned hotel.
                    Map<String,String> fpxx = new HashMap<>();
                    for (DynamicObject invoiceentry : invoiceentrys) {
                        fpxx.put(invoiceentry.getString("invoiceno"),invoiceentry.getString("makeoutcompname"));
                    }
                    // cced holds each traveller's accumulated lodging limit across all trip cards.
                    // sumbxamount adds up the claimed lodging amounts (expense item "002").
                    Map<Long,BigDecimal> cced = new HashMap<>();
                    BigDecimal sumbxamount = new BigDecimal(0);
                    BigDecimal sumamount = new BigDecimal(0);
                    //获取行程信息
                    DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
                    //计算自建酒店天数
                    getSelfHotelDays(bill,fpxx);
                    // getSelfHotelDays has already filled selfHotelDays and invoiceCarMap for this
                    // bill. Each card is checked against its first traveller only.
                    for (int i = 0; i < tripentrys.size(); i++) {
                        DynamicObject tripentry = tripentrys.get(i);
                        //获取出行人员
                        long userid = (Long) tripentry.getDynamicObjectCollection("travelers").get(0).getDynamicObject("fbasedataid").getPkValue();
                        //获取城市
                        DynamicObject to = tripentry.getDynamicObject("to");
                        // Travel area number of the destination city. It is empty when the city
                        // belongs to no area, and then the lodging limit for this card is skipped.
                        String areaNum = getAreaNum(to);

                        //获取本次行程确认日期
                        Date conenddate = tripconfirm.getOrDefault(userid, tripentry.getDate("enddate"));
                        Date thisbegindate = tripentry.getDate("startdate");
                        Date thisenddate = tripentry.getDate("enddate");
                        BigDecimal thisdays = BigDecimal.ZERO;
                        String fromName=  tripentry.getDynamicObject("from").getString("name");
                        String toName= tripentry.getDynamicObject("to").getString("name");
                        //自有酒店发票天数
                        BigDecimal invoiceDays = invoiceCarMap.get(fromName)==null?BigDecimal.ZERO
                                :(invoiceCarMap.get(fromName).get(toName) ==null
                                ?BigDecimal.ZERO :invoiceCarMap.get(fromName).get(toName));
                        // Invoice days come from offline self-hotel invoices recorded for this
                        // card's from and to city names. Online days come from the date
                        // intersection below.
                        BigDecimal onLineDays = BigDecimal.ZERO;
                        //线上天数
                        Set<LocalDate> datesInRange = null;
                        //获取本次行程在确认日期范围内的日期
                        if(conenddate.compareTo(thisenddate) <=0){
                            // Confirmed end inside the card gives start..confirmed end. Confirmed
                            // end before the start gives no days. Confirmed end after the card end
                            // gives the whole card. getDatesInRange leaves out the end day, so a
                            // day-1 to day-4 card counts 3 nights.
                            if(conenddate.compareTo(thisbegindate) >=0){
                                datesInRange =getDatesInRange(thisbegindate, conenddate);
                            }else{
                                datesInRange = new HashSet<>();
                            }
                        }else{
                            datesInRange = getDatesInRange(thisbegindate, thisenddate);
                        }
                        //行程日期与自建酒店日期的交集
                        datesInRange.retainAll(this.selfHotelDays);
                        // Only self-hotel order dates that fall inside the counted range remain,
                        // and their count is the online self-hotel nights.
                        onLineDays =new BigDecimal(datesInRange.size());
                        //线上线下自建酒店住宿天数
                        BigDecimal selfEntryDays = invoiceDays.add(onLineDays);
                        // zyjdbz becomes the highest yrpg_amount among self-hotel records for the
                        // destination city name. It stays zero when there are no self-hotel
                        // nights.
                        BigDecimal zyjdbz = BigDecimal.ZERO;
                        if(selfEntryDays.compareTo(BigDecimal.ZERO)>0){
                            QFilter qFilter =new QFilter("yrpg_cityname","=",to.getString("name"));
                            DynamicObjectCollection selfhotels = QueryServiceHelper.query("yrpg_selfhotel", "yrpg_amount",qFilter.toArray());
                            for(DynamicObject selfhotel:selfhotels){
                                if(zyjdbz.compareTo(selfhotel.getBigDecimal("yrpg_amount")) < 0){
                                    zyjdbz = selfhotel.getBigDecimal("yrpg_amount");
                                }
                            }
                            if(selfhotels == null){
                                throw new KDBizException(to.getString("name")+ "未维护自有酒店标准!");
                            }
                        }
                        //计算住宿费是否超标
                        BigDecimal zsbz = new BigDecimal(0);
                        // Night count uses the same range rules as above, but measured on
                        // yyyy-MM-dd values. Start 09:00 on day 1 and end 18:00 on day 4 therefore
                        // gives 3, and a confirmed end before the start leaves 0.
                        if(conenddate.compareTo(thisenddate) <=0){
                            if(conenddate.compareTo(thisbegindate) >=0){
                                //计算天数
                                try {
                                    // Formatting and parsing back drops the time of day, so
                                    // partial days do not shorten the count.
                                    String strbegin = sdf.format(thisbegindate);
                                    String strend = sdf.format(conenddate);
                                    Date star = sdf.parse(strbegin);
                                    Date endDay =sdf.parse(strend);
                                    long  starTime = star.getTime();
                                    long  endTime = endDay.getTime();
                                    long  num = endTime - starTime;//时间戳相差的毫秒数
                                    long  days=num/24/60/60/1000;
                                    thisdays = new BigDecimal((int)days);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                            }
                        }else{
                            //计算天数
                            try {
                                String strbegin = sdf.format(thisbegindate);
                                String strend = sdf.format(thisenddate);
                                Date star = sdf.parse(strbegin);
                                Date endDay =sdf.parse(strend);
                                long  starTime = star.getTime();
                                long  endTime = endDay.getTime();
                                long  num = endTime - starTime;//时间戳相差的毫秒数
                                long  days=num/24/60/60/1000;
                                thisdays = new BigDecimal((int)days);
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                        }

                        // Looks up the lodging standard for the traveller's level, standard type
                        // "002" and the destination area. A missing standard throws with the
                        // 1-based card number.
                        if(!StringUtils.isEmpty(areaNum) && thisdays.compareTo(BigDecimal.ZERO)>0){
                            // 获取住宿标准
                            BigDecimal selfAmount = BigDecimal.ZERO;
                            logger.info("节约奖级别：" + bsjb.get(userid));
                            QFilter reimburselevelFilter = new QFilter("reimburselevel.fbasedataid.id","=",bsjb.get(userid));
                            QFilter tripstandardtypeFilter = new QFilter("entryentity.tripstandardtype.number","=","002");
                            QFilter tripareaFilter = new QFilter("entryentity.triparea.number","=",areaNum);
                            QFilter[] tripstandaccmodationfilters = {reimburselevelFilter,tripstandardtypeFilter,tripareaFilter};
                            DynamicObject tripstandaccmodation = QueryServiceHelper.queryOne("er_tripstand_accmodation", "id,entryentity.standardamount", tripstandaccmodationfilters);
                            if (tripstandaccmodation != null){
                                zsbz = tripstandaccmodation.getBigDecimal("entryentity.standardamount");
                            }else {
                                throw new KDBizException("行程卡片" + (i+1) + "存在住宿补助标准未维护的差旅项目");
                            }
                            // 节约奖标准大于自建酒店标准时，则此次行程标准以节约奖标准为准
                            if (zsbz.compareTo(zyjdbz) > 0){
                                // The self-hotel rate is never lower than the normal lodging
                                // standard.
                                zyjdbz = zsbz;
                            }
                            // Self-hotel nights are priced at zyjdbz and the remaining nights at
                            // zsbz. Example: 5 nights, 2 self nights, zsbz 300, zyjdbz 400 gives
                            // 800 + 3 × 300 = 1700. With 1 night and 2 self nights: 400 and 0
                            // remaining.
                            if (thisdays.compareTo(selfEntryDays)>0){
                                thisdays = thisdays.subtract(selfEntryDays);
                                selfAmount = selfEntryDays.multiply(zyjdbz);
                            }else {
                                selfAmount = thisdays.multiply(zyjdbz);
                                thisdays = BigDecimal.ZERO;
                            }
                            BigDecimal standerAmount = BigDecimal.ZERO;
                            // Adds this card's limit to the traveller's earlier cards, so one
                            // traveller over several cards gets a single running total.
                            if(cced.containsKey(userid)){
                                standerAmount = cced.get(userid).add(thisdays.multiply(zsbz)).add(selfAmount);
                            }else{
                                standerAmount = thisdays.multiply(zsbz).add(selfAmount);
                            }
                            cced.put(userid,standerAmount);
                        }
                        //遍历分录判断费用类别超过标准的提示
                        DynamicObjectCollection entryentitys = tripentry.getDynamicObjectCollection("entryentity");
                        // Checks each expense row of the card. Item "001" is an air seat, "006" a
                        // train seat and "002" is lodging to be summed.
                        for (int j = 0; j < entryentitys.size(); j++) {
                            DynamicObject entryentity = entryentitys.get(j);
                            DynamicObject expenseitem = entryentity.getDynamicObject("expenseitem");
                            // An empty seat grade list, or a first grade with no basedata, throws
                            // instead of warning.
                            if("001".equals(expenseitem.getString("number"))){
                                //判断本航次飞机座位是否超过最大标准
                                DynamicObjectCollection mulseatgrades = entryentity.getDynamicObjectCollection("mulseatgrade");
                                if (mulseatgrades.size()==0){
                                    throw new KDBizException("行程卡片" + (i+1) + "存在飞机座位等级为空的差旅项目");
                                }
                                DynamicObject mulseatgrade = mulseatgrades.get(0).getDynamicObject("fbasedataid");
                                String settlementtype = entryentity.getString("settlementtype");
                                if (mulseatgrade == null){
                                    throw new KDBizException("行程卡片" + (i+1) + "存在飞机座位等级为空的差旅项目");
                                }
                                String mulseatgradename = mulseatgrade.getString("name");
                                // Rows with settlement type "2" skip the seat check. A traveller
                                // with no air standard list always gets the warning.
                                if(!"2".equals(settlementtype)){
                                    List<String> fjbzList = fjbz.get(userid);
                                    if (fjbzList == null || !fjbzList.contains(mulseatgradename)){
                                        String overTip = "行程卡片" + (i+1) + "存在飞机座位超出等级标准的差旅项目\n";
                                        // One warning line per card, however many rows on it fail.
                                        if (sb.indexOf(overTip) < 0) {
                                            sb.append(overTip);
                                        }
                                        continue;
                                    }
                                }

                            }
                            // Same rule as the air check, but against the traveller's train seat
                            // list.
                            if("006".equals(expenseitem.getString("number"))){
                                //判断本航次火车座位是否超过最大标准
                                DynamicObjectCollection mulseatgrades = entryentity.getDynamicObjectCollection("mulseatgrade");
                                if (mulseatgrades.size()==0){
                                    throw new KDBizException("行程卡片" + (i+1) + "存在火车座位等级为空的差旅项目");
                                }
                                DynamicObject mulseatgrade = mulseatgrades.get(0).getDynamicObject("fbasedataid");
                                String settlementtype = entryentity.getString("settlementtype");
                                if (mulseatgrade == null){
                                    throw new KDBizException("行程卡片" + (i+1) + "存在火车座位等级为空的差旅项目");
                                }
                                String mulseatgradename = mulseatgrade.getString("name");
                                if(!"2".equals(settlementtype)) {
                                    List<String> hcbzList = hcbz.get(userid);
                                    if (hcbzList == null || !hcbzList.contains(mulseatgradename)) {
                                        String overTip = "行程卡片" + (i+1) + "存在火车座位超出等级标准的差旅项目\n";
                                        if (sb.indexOf(overTip) < 0) {
                                            sb.append(overTip);
                                        }
                                        continue;
                                    }
                                }
                            }
                            // orientryamount is the claimed amount added up for lodging rows. A
                            // null amount would make the add throw.
                            if("002".equals(expenseitem.getString("number"))){
                                BigDecimal orientryamount = entryentity.getBigDecimal("orientryamount");
                                sumbxamount = sumbxamount.add(orientryamount);
                            }
                        }
                    }
                    // The bill's lodging limit is the sum of all travellers' running totals.
                    for (Map.Entry<Long, BigDecimal> entry : cced.entrySet()) {
                        sumamount = sumamount.add(entry.getValue());
                    }
                    // Warns only when the limit is strictly below the claimed total. Both figures
                    // are shown scaled to two decimals.
                    if(sumamount.compareTo(sumbxamount)<0){
                        sb.append("住宿费总额度为" +sumamount.setScale(2)+",小于总报销费用"+ sumbxamount.setScale(2)+"\n");
                    }
                }
            }

        }
        //判断错误信息
        if(sb.length() > 0){
            // The callback id matches the cache key, so confirmCallBack can tell which box closed.
            String CALLBACKID = "yrpgconfirmOver";
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CALLBACKID, this);
            String confirmTip = sb.toString();
            this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
            // The flag is set before the operation is cancelled, so the submit invoked from the
            // callback skips the checks.
            this.getView().getPageCache().put("yrpgconfirmOver", "true");
            args.setCancel(true);
        }
    }

    /**
     * A Yes result runs submit again while the flag is still in the cache. Any other result
     * removes the flag, so the next submit is checked again.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        if ("yrpgconfirmOver".equals(messageBoxClosedEvent.getCallBackId())){
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){

                this.getView().invokeOperation("submit");
            }else {
                //不提交则删除缓存
                this.getView().getPageCache().remove("yrpgconfirmOver");
            }
        }
    }

    /**
     * Clears the flag after every submit, so each new submit of the list is checked from scratch.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // 获取操作编码
        FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = operate.getOperateKey();

        if ("submit".equalsIgnoreCase(operateKey)){
            this.getView().getPageCache().remove("yrpgconfirmOver");
        }
    }

    /**
     * Returns the number of the first travel area whose city entry matches the destination's
     * number. It returns "" when to is null or no area matches.
     */
    private String getAreaNum(DynamicObject to){
        String areaNum = "";
        if (to != null){
            QFilter filter = new QFilter("entryentity.city.number", "=", to.getString("number"));
            // The DataSet is closed after reading at most one row.
            DataSet dataSet = QueryServiceHelper.queryDataSet("","er_triparea","number",new QFilter[]{filter},"");
            if (dataSet.hasNext()){
                Row next = dataSet.next();
                areaNum = next.getString("number");
            }
            dataSet.close();
        }
        return areaNum;
    }
    // 拼接实体所有字段及分录的排序字段
    private String getAllFields(MainEntityType mainEntityType){
        // Returns a comma-joined select list for loadSingle.
        List<String> fields = new ArrayList<>();

        Map<String, IDataEntityProperty> fieldTypeMap = mainEntityType.getAllFields();

        // 增加主表所有的字段
        Iterator<Map.Entry<String, IDataEntityProperty>> entries = fieldTypeMap.entrySet().iterator();
        while (entries.hasNext()){
            Map.Entry<String, IDataEntityProperty> entry = entries.next();
            IDataEntityProperty entityProperty = entry.getValue();
            // Basedata fields are selected through their id. Large text fields also get their
            // "_tag" companion.
            if (entityProperty instanceof BasedataProp){
                fields.add(entityProperty.getName() + ".id");
            }else {
                fields.add(entityProperty.getName());
            }
            // 增加大文本标签字段
            if (entityProperty instanceof LargeTextProp){
                fields.add(entityProperty.getName() + "_tag");
            }
        }
        // 增加分录的排序字段
        Map<String, EntityType> entityTypes = mainEntityType.getAllEntities();
        // Each entry collection adds its sequence property as "entry.seq", so entry rows come back
        // in order.
        Iterator<EntityType> entityTypeIterator = entityTypes.values().iterator();
        while (entityTypeIterator.hasNext()){
            EntityType entityType = entityTypeIterator.next();
            if (entityType instanceof EntryType) {
                fields.add(entityType.getName() + "." + ((EntryType)entityType).getSeqProperty().getName());
            }
        }

        return String.join(",", fields);
    }

    //自建酒店天数
    private void getSelfHotelDays(DynamicObject tripReimburse,Map<String, String>fpxx){
        // Collects the dates of all matching online orders for this bill. The result replaces
        // selfHotelDays at the end.
        Set<LocalDate> allDays = new HashSet<>();
        // Cleared so that invoice-day counts from the previously checked bill do not carry over.
        invoiceCarMap.clear();
        //获取酒店发票天数
        for(DynamicObject tripentry : tripReimburse.getDynamicObjectCollection("tripentry")){
            for(DynamicObject entryentity :tripentry.getDynamicObjectCollection("entryentity")){
                DynamicObject expenseitem = entryentity.getDynamicObject("expenseitem");
                // Only lodging rows (item "002") count. A row with an order number is treated as
                // an online order, and a row without one as an offline invoice.
                if("002".equals(expenseitem.getString("number"))) {
                    String ordernum = entryentity.getString("ordernum");//线上订单号
                    DynamicObject selfhotel = null;
                    if(!StringUtils.isEmpty(ordernum)){
                        DynamicObject hotelBill = QueryServiceHelper.queryOne("er_hotelbill", "hotelname,checkindate,checkoutdate", new QFilter[]{
                                new QFilter("ordernum","=",ordernum).and(new QFilter("orderstatus","in",new String[]{"5","7"}))
                        });
                        // The order counts only if a hotel bill with that order number and status
                        // "5" or "7" exists and its hotel name matches a yrpg_selfhotel record.
                        if(hotelBill != null && !StringUtils.isEmpty(hotelBill.getString("hotelname"))){
                            QFilter invoicingFilter = new QFilter("yrpg_hotelname","=",hotelBill.getString("hotelname"));
                            QFilter[] selfhotelfilters = {invoicingFilter};
                            selfhotel = QueryServiceHelper.queryOne("yrpg_selfhotel", "id,number,yrpg_invoicing,yrpg_amount", selfhotelfilters);
                            if(selfhotel != null){
                                Date checkindate = hotelBill.getDate("checkindate");
                                Date checkoutdate = hotelBill.getDate("checkoutdate");
                                // Nights from check-in up to, but not including, check-out are
                                // added. Overlapping orders count each date once because the
                                // result is a set.
                                allDays.addAll(getDatesInRange(checkindate,checkoutdate));
                            }
                        }
                    }else{
                        // The row's invoice number leads to its issuing company through fpxx. The
                        // row counts as self-hotel when that company matches a record's
                        // yrpg_invoicing.
                        String invoicenoentry = entryentity.getString("invoiceno_entry");//分录关联的发票号
                        String  kpcompany = fpxx.get(invoicenoentry);
                        QFilter invoicingFilter = new QFilter("yrpg_invoicing","=",kpcompany);
                        QFilter[] selfhotelfilters = {invoicingFilter};
                        selfhotel = QueryServiceHelper.queryOne("yrpg_selfhotel", "id,number,yrpg_invoicing,yrpg_amount", selfhotelfilters);
                        BigDecimal invoiceDays = BigDecimal.ZERO;
                        if(selfhotel != null){
                            // 按出发、到达城市记录自有酒店发票天数
                            String from= tripentry.getDynamicObject("from").getString("name");
                            String to= tripentry.getDynamicObject("to").getString("name");
                            //住宿天数
                            BigDecimal caldaycount = entryentity.getBigDecimal("caldaycount")==null? BigDecimal.ZERO :entryentity.getBigDecimal("caldaycount");
                            // caldaycount is summed per from-city and to-city name pair. Two rows
                            // of 2 and 3 nights on the same route store 5, and a null count adds
                            // zero.
                            HashMap<String, BigDecimal>innerMap =null ;
                            if(invoiceCarMap.containsKey(from)){
                                innerMap = invoiceCarMap.get(from);
                                if(innerMap.containsKey(to)){
                                    invoiceDays = innerMap.get(to).add(caldaycount);
                                }else{
                                    invoiceDays = caldaycount;
                                }
                            }else{
                                innerMap = new HashMap<>();
                                invoiceDays = caldaycount;
                            }
                            // Written back even for an existing inner map, so new routes from a
                            // known from-city are kept.
                            innerMap.put(to,invoiceDays);
                            invoiceCarMap.put(from,innerMap);
                        }
                    }
                }
            }
        }
        // Set only after all cards are read, so the trip-card loop sees the whole bill's online
        // self-hotel dates.
        this.selfHotelDays =allDays;
    }

    /**
     * Converts using the JVM default time zone, so a Date near midnight can map to a different
     * calendar day in another zone.
     */
    private static LocalDate convertToDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /**
     * Returns every day from the start up to but not including the end. Equal dates, or an end
     * before the start, give an empty set.
     */
    private static Set<LocalDate> getDatesInRange(Date startDate, Date endDate) {
        Set<LocalDate> dates = new HashSet<>();
        LocalDate current = convertToDate(startDate);
        // The isEqual test stops the loop on the end day, so the end date itself is never added.
        while (!current.isAfter(convertToDate(endDate)) && !current.isEqual(convertToDate(endDate))) {
            dates.add(current);
            current = current.plusDays(1);
        }
        return dates;
    }
}
