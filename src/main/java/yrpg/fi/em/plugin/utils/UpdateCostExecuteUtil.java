/*
 * Keeps an employee's yearly spending limit (yrpg_personlimit) in step with the bills that use it.
 * It checks whether a bill's amounts fit what is left of the limit and writes yrpg_costexecu
 * execution records, which check later sums as the used amount. Callers pass the bill plus
 * fieldMap and entryMap, which turn logical keys such as billno, bgdate, applier, amount, expense,
 * costelem and entry into the bill's own field names. The bill's yrpg_bgtype number chooses
 * control by expense (bgtype "1") or by cost element (bgtype "2"), and each checking or recording
 * method holds a distributed lock on the matched limit's number while it works. remove deletes a
 * bill's execution records by bill number.
 */
package yrpg.fi.em.plugin.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stateless holder of static helpers; every method works on the bill passed in and on data loaded
 * through the platform service helpers, so calls from different bills share nothing but the stored
 * records and the distributed locks.
 */
public class UpdateCostExecuteUtil {
    private static Log logger = LogFactory.getLog(UpdateCostExecuteUtil.class);

    /**
     * Deletes every yrpg_costexecu record whose yrpg_srcbillno equals the bill's billno, so the
     * amounts those records held stop counting as used in later calls to check. The bill's billno
     * is read directly, not through fieldMap.
     */
    public static void remove(DynamicObject info) {
        String billno = info.getString("billno");
        // Matching is by bill number only, so records written for any entry of the bill, or at
        // header level, are all removed together.
        QFilter filter = new QFilter("yrpg_srcbillno", "=", billno);
        DynamicObject[] info1 = BusinessDataServiceHelper.load(
                "yrpg_costexecu",
                "billno,yrpg_org,yrpg_bizdate,yrpg_user,yrpg_expense,yrpg_amount,yrpg_currency,yrpg_srcbillno,yrpg_sourceid,yrpg_sourceentryid",
                new QFilter[]{filter});

        // Primary keys are gathered first so that all records go to one delete call.
        List<Object> pks = new ArrayList<>();
        for (DynamicObject costexecu : info1) {
            pks.add(costexecu.getPkValue());
        }
        // The size guard is needed because an empty result would make info1[0] throw an index
        // error; with no records nothing is deleted and the method returns quietly.
        if (pks.size() > 0) {
            // The entity type is taken from the first loaded record; all records come from the
            // same yrpg_costexecu query, so one type fits all the keys.
            DeleteServiceHelper.delete(info1[0].getDataEntityType(), pks.toArray());
        }

    }

    /**
     * 校验员工级别额度
     *
     * @param info 数据包
     */
    public static void checkLimit1(DynamicObject info, Map<String, String> fieldMap, Map<String, String> entryMap) {
        // Checks every bill entry against the yearly limit of that entry's own applier, read
        // through entryMap "applier", and throws KDBizException on the first entry that would
        // overrun it. It writes no records. The lock is taken and released once per entry, and
        // running totals per limit entry are kept in applyAmountMap across the whole loop.
        Object pkValue = info.getPkValue();
        String billno = info.getString(fieldMap.get("billno"));
        // The bill type decides which basedata field is controlled: LX001 and LX003 give "1"
        // (expense), LX002 gives "2" (cost element). Any other number, or no type at all, leaves
        // bgtype empty, which then filters limits by yrpg_type "" and takes the cost element
        // branches below.
        DynamicObject yrpgBgtype = info.getDynamicObject("yrpg_bgtype");
        String bgtype = "";
        boolean hasexp = false;
        if (yrpgBgtype != null) {
            String typenum = yrpgBgtype.getString("number");
            if ("LX001".equals(typenum) || "LX003".equals(typenum)) {
                bgtype = "1";
                // hasexp is only worked out for bgtype "1"; it is what later decides whether a
                // missing limit is an error or simply means nothing to check.
                hasexp = checkHasExp(info, fieldMap, entryMap);
            } else if ("LX002".equals(typenum)) {
                bgtype = "2";
            }
        }

        QFilter filter = new QFilter("yrpg_srcbillno", "=", billno);
        DynamicObject[] info1 = BusinessDataServiceHelper.load(
                "yrpg_costexecu",
                "billno,yrpg_type,yrpg_org,yrpg_bizdate,yrpg_user,yrpg_expense,yrpg_costelem,yrpg_amount,yrpg_currency,yrpg_srcbillno,yrpg_sourceid,yrpg_sourceentryid,yrpg_limitentryid,yrpg_limitid",
                new QFilter[]{filter});
        Map<String, DynamicObject> recordmap = new HashMap<>();
        for (DynamicObject record : info1) {
            recordmap.put(record.getString("yrpg_sourceentryid"), record);
        }
        // The bill date must be set; Calendar.setTime reads the date, so a null value ends the
        // method with a NullPointerException before any limit is looked up.
        Date bgdate = info.getDate(fieldMap.get("bgdate"));

        Calendar instance = Calendar.getInstance();
        instance.setTime(bgdate);
        // Only the year of the bill date is used, so every bill dated in the same year is measured
        // against the same yearly limit.
        int year = instance.get(Calendar.YEAR);
        DynamicObjectCollection entries = info.getDynamicObjectCollection(fieldMap.get("entry"));
        // Keyed by limit entry id, it sums the amounts of earlier bill entries that land on the
        // same limit entry, so several lines of one bill cannot each pass on their own while
        // together overrunning the limit.
        Map<Long, BigDecimal> applyAmountMap = new HashMap<>();
        for (DynamicObject entry : entries) {
            DynamicObject applier = entry.getDynamicObject(entryMap.get("applier"));

            // Finds the applier's limit header for the year with status C, enable 1 and a
            // yrpg_type equal to bgtype; only whether it exists and its number are used from it.
            QFilter limitfilter = new QFilter("yrpg_user.id", "=", applier.get("id"));
            limitfilter = limitfilter.and(new QFilter("yrpg_year", "=", year));
            limitfilter = limitfilter.and(new QFilter("status", "=", "C"));
            limitfilter = limitfilter.and(new QFilter("enable", "=", "1"));
            limitfilter = limitfilter.and(new QFilter("yrpg_type", "=", bgtype));
            DynamicObject yrpgPersonlimit = BusinessDataServiceHelper.loadSingle(
                    "yrpg_personlimit",
                    "number,yrpg_user,yrpg_year,yrpg_entryentity.yrpg_expense,yrpg_entryentity.yrpg_costelem,yrpg_entryentity.yrpg_amount",
                    new QFilter[]{limitfilter});
            if (yrpgPersonlimit != null) {
                String limitnum = yrpgPersonlimit.getString("number");
                // The lock name is the limit number, so two bills that draw on the same employee's
                // limit for the same year cannot be checked at the same time; try-with-resources
                // releases it at the end of this entry's iteration.
                try (DLock dLock = DLock.create(limitnum)) {
                    // tryLock does not wait: if another process holds the lock the check fails at
                    // once with a message naming the applier, the year and the limit number.
                    if (!dLock.tryLock()) {
                        throw new KDBizException(applier.get("name") + "在" + year + "年的人员级别额度" + limitnum + "正在执行其他数据！");
                    }

                    DynamicObject record = null;
                    DynamicObject ctrlInfo = null;
                    // For bgtype "1" the entry's expense is matched against the limit, otherwise
                    // its cost element, following entryMap "expense" or entryMap "costelem".
                    if ("1".equals(bgtype)) {
                        ctrlInfo = entry.getDynamicObject(entryMap.get("expense"));
                    } else {
                        ctrlInfo = entry.getDynamicObject(entryMap.get("costelem"));
                    }
                    BigDecimal tripappamount = entry.getBigDecimal(entryMap.get("amount"));
                    BigDecimal appamount = entry.getBigDecimal(entryMap.get("amount"));
                    String entryid = entry.getPkValue().toString();

                    // This second filter narrows to the limit entries whose multi-select expense
                    // (or cost element) list holds the entry's item, and which are not marked
                    // expired; the header conditions are repeated because the query runs again
                    // from scratch.
                    QFilter limitEntryfilter = new QFilter("yrpg_user.id", "=", applier.get("id"));
                    limitEntryfilter = limitEntryfilter.and(new QFilter("yrpg_year", "=", year));
                    if ("1".equals(bgtype)) {
                        // fbasedataid.id reaches into the multi-basedata list of each limit entry,
                        // so a limit entry covering several expenses matches any one of them.
                        limitEntryfilter = limitEntryfilter.and(new QFilter("yrpg_entryentity.yrpg_expense.fbasedataid.id", "=", ctrlInfo.getPkValue()));
                    } else {
                        limitEntryfilter = limitEntryfilter.and(new QFilter("yrpg_entryentity.yrpg_costelem.fbasedataid.id", "=", ctrlInfo.getPkValue()));
                    }

                    limitEntryfilter = limitEntryfilter.and(new QFilter("status", "=", "C"));
                    limitEntryfilter = limitEntryfilter.and(new QFilter("yrpg_entryentity.yrpg_isexpired", "=", false));
                    limitEntryfilter = limitEntryfilter.and(new QFilter("enable", "=", "1"));
                    //取the app person amount. the amount include the adjusted amount.
                    DynamicObject yrpgPersonlimit1 = BusinessDataServiceHelper.loadSingle(
                            "yrpg_personlimit",
                            "id,number,yrpg_user,yrpg_year,yrpg_entryentity.id,yrpg_entryentity.yrpg_expense,yrpg_entryentity.yrpg_costelem,yrpg_entryentity.yrpg_amount,yrpg_entryentity.yrpg_islimit,yrpg_entryentity.yrpg_adjustamount",
                            new QFilter[]{limitEntryfilter});
                    // The same filter is run twice: the flat DataSet gives the matched limit
                    // entry's id, flag and amounts in one row, and the full object loaded just
                    // above is used to read that entry's whole item list.
                    DataSet personlimitentry = QueryServiceHelper.queryDataSet("",
                            "yrpg_personlimit",
                            "id,number,yrpg_user,yrpg_year,yrpg_entryentity.id,yrpg_entryentity.yrpg_expense,yrpg_entryentity.yrpg_costelem,yrpg_entryentity.yrpg_amount,yrpg_entryentity.yrpg_islimit,yrpg_entryentity.yrpg_adjustamount",
                            new QFilter[]{limitEntryfilter},
                            "");

                    Long personlimitId = null;
                    Long limitentryid = null;
                    BigDecimal limitamount = null;
                    // islimit defaults to true, but it only matters once a row has been read and
                    // overwritten it; without a row no check is made for this entry.
                    boolean islimit = true;
                    List<Long> itemidList = new ArrayList<>();
                    // Only the first matching row is read; if the item sits in several unexpired
                    // limit entries of the header, the others are not looked at.
                    if (personlimitentry.hasNext()) {
                        Row next = personlimitentry.next();
                        islimit = next.getBoolean("yrpg_entryentity.yrpg_islimit");
                        personlimitId = next.getLong("id");
                        // limitentryid is the key both for finding the entry in the loaded object
                        // and for the running total in applyAmountMap.
                        limitentryid = next.getLong("yrpg_entryentity.id");

                        DynamicObjectCollection yrpgEntryentity = yrpgPersonlimit1.getDynamicObjectCollection("yrpg_entryentity");
                        for (DynamicObject entryinfo : yrpgEntryentity) {

                            // Primary keys are compared as strings because the loaded object and
                            // the DataSet row may hand them back as different numeric types.
                            if (entryinfo.getPkValue().toString().equals(limitentryid.toString())) {
                                DynamicObjectCollection yrpgExpense = null;

                                if ("1".equals(bgtype)) {
                                    yrpgExpense = entryinfo.getDynamicObjectCollection("yrpg_expense");
                                } else {
                                    yrpgExpense = entryinfo.getDynamicObjectCollection("yrpg_costelem");
                                }

                                for (DynamicObject item : yrpgExpense) {
                                    // fbasedataid_id is the id of the selected item inside a
                                    // multi-basedata row; collecting them all lets check count
                                    // usage of every item that shares this limit entry, not only
                                    // the entry's own item.
                                    long fbasedataidId = item.getLong("fbasedataid_id");
                                    itemidList.add(fbasedataidId);
                                }
                            }
                        }

                        BigDecimal adjustamount = next.getBigDecimal("yrpg_entryentity.yrpg_adjustamount");
                        if (adjustamount == null) {
                            adjustamount = BigDecimal.ZERO;
                        }
                        // The usable limit is the base amount plus any adjustment, with a null
                        // adjustment taken as zero; for example 5000 plus an adjustment of -500
                        // gives 4500.
                        limitamount = next.getBigDecimal("yrpg_entryentity.yrpg_amount").add(adjustamount);
                        // 比较同一单据同一条分录后 累加
                        if (applyAmountMap.get(limitentryid) == null) {
                            // First bill entry for this limit entry: the running total starts at
                            // its own amount.
                            applyAmountMap.put(limitentryid, tripappamount);
                        } else {
                            // Later bill entries add their amount to the running total and check
                            // with the sum; for example lines of 300 and 200 on limit entry 42
                            // reach check with 300 and then 500.
                            tripappamount = tripappamount.add(applyAmountMap.get(limitentryid));
                            applyAmountMap.put(limitentryid, tripappamount);
                        }

                        if (islimit) {
                            // check sums the yrpg_costexecu records of other bills under this
                            // limit header for the collected items and returns the remaining
                            // balance only when the limit would be overrun, otherwise null.
                            BigDecimal balance = check(bgtype, personlimitId, pkValue.toString(), limitamount, tripappamount, itemidList);

                            if (balance != null) {
                                // The message names the applier, the year and the controlled item,
                                // and quotes the balance check returned, which is the limit minus
                                // the amount used by other bills.
                                throw new KDBizException(applier.get("name") + "在" + year + "年的人员级别额度" + ctrlInfo.getString("name") + "不足！剩余" + balance);
                            }
                        }

                    }
                }
            } else if ("1".equals(bgtype) && hasexp) {
                // No limit header for the applier and year: this only fails for expense control
                // when checkHasExp found a yrpg_levellimit covering the bill's expense; in every
                // other case the entry passes unchecked.
                throw new KDBizException(applier.get("name") + "在" + year + "年的人员级别额度没有维护！");
            }
        }

    }


    /**
     * 校验员工级别额度
     *
     * @param info 数据包
     */
    public static void checkLimit(DynamicObject info, Map<String, String> fieldMap, Map<String, String> entryMap) {
        // Checks the bill against the yearly limit of a single applier read from the header
        // through fieldMap "applier", and throws KDBizException when the limit would be overrun;
        // it writes no records. Unlike checkLimit1, the limit is locked once for the whole bill,
        // and a missing fieldMap "entry" key means the bill has no entries and is checked by its
        // header amount.
        Object pkValue = info.getPkValue();
        String billno = info.getString(fieldMap.get("billno"));
        DynamicObject yrpgBgtype = info.getDynamicObject("yrpg_bgtype");
        String bgtype = "";
        boolean hasexp = false;
        if (yrpgBgtype != null) {
            String typenum = yrpgBgtype.getString("number");
            if ("LX001".equals(typenum) || "LX003".equals(typenum)) {
                bgtype = "1";
                hasexp = checkHasExp(info, fieldMap, entryMap);
            } else if ("LX002".equals(typenum)) {
                bgtype = "2";
            }
        }

        QFilter filter = new QFilter("yrpg_srcbillno", "=", billno);
        DynamicObject[] info1 = BusinessDataServiceHelper.load(
                "yrpg_costexecu",
                "billno,yrpg_type,yrpg_org,yrpg_bizdate,yrpg_user,yrpg_expense,yrpg_costelem,yrpg_amount,yrpg_currency,yrpg_srcbillno,yrpg_sourceid,yrpg_sourceentryid,yrpg_limitentryid,yrpg_limitid",
                new QFilter[]{filter});
        Map<String, DynamicObject> recordmap = new HashMap<>();
        for (DynamicObject record : info1) {
            recordmap.put(record.getString("yrpg_sourceentryid"), record);
        }
        Date bgdate = info.getDate(fieldMap.get("bgdate"));

        Calendar instance = Calendar.getInstance();
        instance.setTime(bgdate);
        int year = instance.get(Calendar.YEAR);
        // One applier for the whole bill: every entry below is charged against this person's
        // limit.
        DynamicObject applier = info.getDynamicObject(fieldMap.get("applier"));

        QFilter limitfilter = new QFilter("yrpg_user.id", "=", applier.get("id"));
        limitfilter = limitfilter.and(new QFilter("yrpg_year", "=", year));
        limitfilter = limitfilter.and(new QFilter("status", "=", "C"));
        limitfilter = limitfilter.and(new QFilter("enable", "=", "1"));
        limitfilter = limitfilter.and(new QFilter("yrpg_type", "=", bgtype));
        DynamicObject yrpgPersonlimit = BusinessDataServiceHelper.loadSingle(
                "yrpg_personlimit",
                "number,yrpg_user,yrpg_year,yrpg_entryentity.yrpg_expense,yrpg_entryentity.yrpg_costelem,yrpg_entryentity.yrpg_amount",
                new QFilter[]{limitfilter});
        if (yrpgPersonlimit != null) {
            String limitnum = yrpgPersonlimit.getString("number");
            // The lock covers both paths and every entry, so the whole bill is checked under one
            // hold of the limit.
            try (DLock dLock = DLock.create(limitnum)) {
                if (!dLock.tryLock()) {
                    throw new KDBizException(applier.get("name") + "在" + year + "年的人员级别额度" + limitnum + "正在执行其他数据！");
                }

                DynamicObject currency = info.getDynamicObject(fieldMap.get("currency"));
                DynamicObject company = info.getDynamicObject(fieldMap.get("company"));
                List<DynamicObject> infos = new ArrayList<>();
                Map<Long, BigDecimal> applyAmountMap = new HashMap<>();
                // Header path: expense or cost element and amount come from the bill itself
                // through fieldMap, and exactly one check is made.
                if (fieldMap.get("entry") == null) {
                    DynamicObject ctrlInfo = null;
                    if ("1".equals(bgtype)) {
                        ctrlInfo = info.getDynamicObject(fieldMap.get("expense"));
                    } else {
                        ctrlInfo = info.getDynamicObject(fieldMap.get("costelem"));
                    }
                    BigDecimal tripappamount = info.getBigDecimal(fieldMap.get("amount"));

                    QFilter limitEntryfilter = new QFilter("yrpg_user.id", "=", applier.get("id"));
                    limitEntryfilter = limitEntryfilter.and(new QFilter("yrpg_year", "=", year));
                    if ("1".equals(bgtype)) {
                        limitEntryfilter = limitEntryfilter.and(new QFilter("yrpg_entryentity.yrpg_expense.fbasedataid.id", "=", ctrlInfo.getPkValue()));
                    } else {
                        limitEntryfilter = limitEntryfilter.and(new QFilter("yrpg_entryentity.yrpg_costelem.fbasedataid.id", "=", ctrlInfo.getPkValue()));
                    }

                    limitEntryfilter = limitEntryfilter.and(new QFilter("status", "=", "C"));
                    limitEntryfilter = limitEntryfilter.and(new QFilter("yrpg_entryentity.yrpg_isexpired", "=", false));
                    limitEntryfilter = limitEntryfilter.and(new QFilter("enable", "=", "1"));

                    // Same conditions as the entry path; the row gives the limit header id, the
                    // limit entry id, the flag and the amounts.
                    DataSet personlimitentry = QueryServiceHelper.queryDataSet("",
                            "yrpg_personlimit",
                            "id,number,yrpg_user,yrpg_year,yrpg_entryentity.id,yrpg_entryentity.yrpg_expense,yrpg_entryentity.yrpg_amount,yrpg_entryentity.yrpg_adjustamount,yrpg_entryentity.yrpg_islimit",
                            new QFilter[]{limitEntryfilter},
                            "");

                    Long personlimitId = null;
                    Long limitentryid = null;
                    BigDecimal limitamount = null;
                    boolean islimit = true;
                    // With no matching unexpired limit entry, the bill's item is not limited and
                    // the header path ends without a check.
                    if (personlimitentry.hasNext()) {
                        Row next = personlimitentry.next();
                        islimit = next.getBoolean("yrpg_entryentity.yrpg_islimit");
                        personlimitId = next.getLong("id");
                        limitentryid = next.getLong("yrpg_entryentity.id");
                        BigDecimal adjustamount = next.getBigDecimal("yrpg_entryentity.yrpg_adjustamount");
                        if (adjustamount == null) {
                            adjustamount = BigDecimal.ZERO;
                        }
                        // Base amount plus adjustment, with a null adjustment counted as zero.
                        limitamount = next.getBigDecimal("yrpg_entryentity.yrpg_amount").add(adjustamount);
                        if (islimit) {
                            List<Long> itemidList = new ArrayList<>();
                            // On the header path only the bill's own item id is passed to check,
                            // so usage is summed for that item alone rather than for every item
                            // grouped in the limit entry.
                            long itemid = ctrlInfo.getLong("id");
                            itemidList.add(itemid);
                            // The bill's primary key is passed so that check leaves out any
                            // records this same bill wrote before.
                            BigDecimal balance = check(bgtype, personlimitId, info.getPkValue().toString(), limitamount, tripappamount, itemidList);

                            if (balance != null) {
                                throw new KDBizException(applier.get("name") + "在" + year + "年的人员级别额度" + ctrlInfo.getString("name") + "不足！剩余" + balance);
                            }
                        }
                    }
                } else {
                    // Entry path: each entry is checked in turn, and the first one that would
                    // overrun the limit throws and stops the rest.
                    DynamicObjectCollection entries = info.getDynamicObjectCollection(fieldMap.get("entry"));
                    for (DynamicObject entry : entries) {
                        DynamicObject record = null;
                        DynamicObject ctrlInfo = null;
                        if ("1".equals(bgtype)) {
                            ctrlInfo = entry.getDynamicObject(entryMap.get("expense"));
                        } else {
                            ctrlInfo = entry.getDynamicObject(entryMap.get("costelem"));
                        }
                        BigDecimal tripappamount = entry.getBigDecimal(entryMap.get("amount"));
                        BigDecimal appamount = entry.getBigDecimal(entryMap.get("amount"));
                        String entryid = entry.getPkValue().toString();

                        // Built per entry because the controlled item differs from line to line
                        // while the applier and year stay fixed.
                        QFilter limitEntryfilter = new QFilter("yrpg_user.id", "=", applier.get("id"));
                        limitEntryfilter = limitEntryfilter.and(new QFilter("yrpg_year", "=", year));
                        if ("1".equals(bgtype)) {
                            limitEntryfilter = limitEntryfilter.and(new QFilter("yrpg_entryentity.yrpg_expense.fbasedataid.id", "=", ctrlInfo.getPkValue()));
                        } else {
                            limitEntryfilter = limitEntryfilter.and(new QFilter("yrpg_entryentity.yrpg_costelem.fbasedataid.id", "=", ctrlInfo.getPkValue()));
                        }

                        limitEntryfilter = limitEntryfilter.and(new QFilter("status", "=", "C"));
                        limitEntryfilter = limitEntryfilter.and(new QFilter("yrpg_entryentity.yrpg_isexpired", "=", false));
                        limitEntryfilter = limitEntryfilter.and(new QFilter("enable", "=", "1"));
                        //取the app person amount. the amount include the adjusted amount.
                        DynamicObject yrpgPersonlimit1 = BusinessDataServiceHelper.loadSingle(
                                "yrpg_personlimit",
                                "id,number,yrpg_user,yrpg_year,yrpg_entryentity.id,yrpg_entryentity.yrpg_expense,yrpg_entryentity.yrpg_costelem,yrpg_entryentity.yrpg_amount,yrpg_entryentity.yrpg_islimit,yrpg_entryentity.yrpg_adjustamount",
                                new QFilter[]{limitEntryfilter});
                        // Same query as the full load just above, read as flat rows to take the
                        // first match's ids and amounts.
                        DataSet personlimitentry = QueryServiceHelper.queryDataSet("",
                                "yrpg_personlimit",
                                "id,number,yrpg_user,yrpg_year,yrpg_entryentity.id,yrpg_entryentity.yrpg_expense,yrpg_entryentity.yrpg_costelem,yrpg_entryentity.yrpg_amount,yrpg_entryentity.yrpg_islimit,yrpg_entryentity.yrpg_adjustamount",
                                new QFilter[]{limitEntryfilter},
                                "");

                        Long personlimitId = null;
                        Long limitentryid = null;
                        BigDecimal limitamount = null;
                        boolean islimit = true;
                        List<Long> itemidList = new ArrayList<>();
                        if (personlimitentry.hasNext()) {
                            Row next = personlimitentry.next();
                            islimit = next.getBoolean("yrpg_entryentity.yrpg_islimit");
                            personlimitId = next.getLong("id");
                            limitentryid = next.getLong("yrpg_entryentity.id");

                            // Walks the loaded limit entries to find the one the DataSet row
                            // pointed at and gathers all its items, so usage of sibling items
                            // under the same limit entry is counted.
                            DynamicObjectCollection yrpgEntryentity = yrpgPersonlimit1.getDynamicObjectCollection("yrpg_entryentity");
                            for (DynamicObject entryinfo : yrpgEntryentity) {

                                if (entryinfo.getPkValue().toString().equals(limitentryid.toString())) {
                                    DynamicObjectCollection yrpgExpense = null;

                                    if ("1".equals(bgtype)) {
                                        yrpgExpense = entryinfo.getDynamicObjectCollection("yrpg_expense");
                                    } else {
                                        yrpgExpense = entryinfo.getDynamicObjectCollection("yrpg_costelem");
                                    }

                                    for (DynamicObject item : yrpgExpense) {
                                        long fbasedataidId = item.getLong("fbasedataid_id");
                                        itemidList.add(fbasedataidId);
                                    }
                                }
                            }

                            BigDecimal adjustamount = next.getBigDecimal("yrpg_entryentity.yrpg_adjustamount");
                            if (adjustamount == null) {
                                adjustamount = BigDecimal.ZERO;
                            }
                            // Usable limit is amount plus adjustment, with null taken as zero.
                            limitamount = next.getBigDecimal("yrpg_entryentity.yrpg_amount").add(adjustamount);
                            // 比较同一单据同一条分录后 累加
                            if (applyAmountMap.get(limitentryid) == null) {
                                applyAmountMap.put(limitentryid, tripappamount);
                            } else {
                                // Running total per limit entry across this bill's lines; two
                                // lines of 400 on the same limit entry are checked as 400 and then
                                // 800.
                                tripappamount = tripappamount.add(applyAmountMap.get(limitentryid));
                                applyAmountMap.put(limitentryid, tripappamount);
                            }

                            if (islimit) {
                                // A non-null result is the remaining balance before this bill, and
                                // it means the running total does not fit.
                                BigDecimal balance = check(bgtype, personlimitId, pkValue.toString(), limitamount, tripappamount, itemidList);

                                if (balance != null) {
                                    throw new KDBizException(applier.get("name") + "在" + year + "年的人员级别额度" + ctrlInfo.getString("name") + "不足！剩余" + balance);
                                }
                            }

                        }

                    }
                }

            }
        } else if ("1".equals(bgtype) && hasexp) {
            // Missing limit header: an error only when expense control applies and a level limit
            // exists for one of the bill's expenses.
            throw new KDBizException(applier.get("name") + "在" + year + "年的人员级别额度没有维护！");
        }

    }

    /**
     * Tells whether any enabled yrpg_levellimit with status C lists one of the bill's expenses in
     * its entries, which marks a missing personal limit as an error in the callers. It always
     * reads the expense field, so callers only use it when bgtype is "1".
     */
    private static boolean checkHasExp(DynamicObject info, Map<String, String> fieldMap, Map<String, String> entryMap) {
        boolean ishas = false;
        DynamicObject ctrlInfo = null;
        QFilter statusFilter = new QFilter("status", "=", "C");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // The presence of the fieldMap "entry" key chooses between the bill's entries and its
        // header expense, the same switch the checking methods use.
        if (fieldMap.get("entry") != null) {
            DynamicObjectCollection entries = info.getDynamicObjectCollection(fieldMap.get("entry"));
            for (DynamicObject entry : entries) {
                // Every entry must carry an expense, because its primary key goes into the filter.
                ctrlInfo = entry.getDynamicObject(entryMap.get("expense"));
                QFilter qFilter = new QFilter("yrpg_entryentity.yrpg_expense.fbasedataid.id", "=", ctrlInfo.getPkValue());
                // loadFromCache returns the matching level limits keyed by primary key; only
                // whether the map is empty matters here.
                Map<Object, DynamicObject> yrpgLevellimit = BusinessDataServiceHelper.loadFromCache(
                        "yrpg_levellimit",
                        new QFilter[]{statusFilter, enableFilter, qFilter});
                if (yrpgLevellimit.size() > 0) {
                    ishas = true;
                    // Returns at the first entry whose expense is covered, so the remaining
                    // entries are not queried; a bill with no entries gives false.
                    return ishas;
                }
            }
        } else {
            // Header path: one lookup for the bill's single expense.
            ctrlInfo = info.getDynamicObject(fieldMap.get("expense"));
            QFilter qFilter = new QFilter("yrpg_entryentity.yrpg_expense.fbasedataid.id", "=", ctrlInfo.getPkValue());
            Map<Object, DynamicObject> yrpgLevellimit = BusinessDataServiceHelper.loadFromCache(
                    "yrpg_levellimit",
                    new QFilter[]{statusFilter, enableFilter, qFilter});
            if (yrpgLevellimit.size() > 0) {
                ishas = true;
            }
        }
        return ishas;
    }

    /**
     * 更新费用执行情况
     *
     * @param info 单据信息
     */
    public static void recordExeCute1(DynamicObject info, Map<String, String> fieldMap, Map<String, String> entryMap) {
        // Writes or refreshes a yrpg_costexecu record for each bill entry whose item falls in an
        // unexpired entry of its applier's limit, with no limit check. The applier comes from each
        // entry, and the lock is taken per entry, as in checkLimit1. Entries that match no limit
        // header or limit entry get no record.
        Object pkValue = info.getPkValue();
        String billno = info.getString(fieldMap.get("billno"));
        // The bill type is mapped exactly as in the checking methods, and here it also goes into
        // the record's yrpg_type.
        DynamicObject yrpgBgtype = info.getDynamicObject("yrpg_bgtype");
        String bgtype = "";
        if (yrpgBgtype != null) {
            String typenum = yrpgBgtype.getString("number");
            if ("LX001".equals(typenum) || "LX003".equals(typenum)) {
                bgtype = "1";
            } else if ("LX002".equals(typenum)) {
                bgtype = "2";
            }
        }
        // Loads the records this bill wrote before so a rerun updates them in place instead of
        // adding duplicates.
        QFilter filter = new QFilter("yrpg_srcbillno", "=", billno);
        DynamicObject[] info1 = BusinessDataServiceHelper.load(
                "yrpg_costexecu",
                "billno,yrpg_org,yrpg_bizdate,yrpg_user,yrpg_expense,yrpg_costelem,yrpg_amount,yrpg_currency,yrpg_srcbillno,yrpg_sourceid,yrpg_sourceentryid,yrpg_limitentryid,yrpg_limitid,yrpg_type",
                new QFilter[]{filter});
        Map<String, DynamicObject> recordmap = new HashMap<>();
        for (DynamicObject record : info1) {
            // Keyed by source entry id, so each bill entry maps to at most one existing record; if
            // two records shared a source entry id, the later one loaded would win.
            recordmap.put(record.getString("yrpg_sourceentryid"), record);
        }
        Date bgdate = info.getDate(fieldMap.get("bgdate"));

        Calendar instance = Calendar.getInstance();
        instance.setTime(bgdate);
        int year = instance.get(Calendar.YEAR);
        DynamicObject currency = info.getDynamicObject(fieldMap.get("currency"));
        DynamicObject company = info.getDynamicObject(fieldMap.get("company"));
        List<DynamicObject> infos = new ArrayList<>();
        // This method always walks the entries, using fieldMap "entry", whatever the bill type.
        DynamicObjectCollection entries = info.getDynamicObjectCollection(fieldMap.get("entry"));
        for (DynamicObject entry : entries) {
            DynamicObject applier = entry.getDynamicObject(entryMap.get("applier"));

            QFilter limitfilter = new QFilter("yrpg_user.id", "=", applier.get("id"));
            limitfilter = limitfilter.and(new QFilter("yrpg_year", "=", year));
            limitfilter = limitfilter.and(new QFilter("status", "=", "C"));
            limitfilter = limitfilter.and(new QFilter("enable", "=", "1"));
            limitfilter = limitfilter.and(new QFilter("yrpg_type", "=", bgtype));
            DynamicObject yrpgPersonlimit = BusinessDataServiceHelper.loadSingle(
                    "yrpg_personlimit",
                    "number,yrpg_user,yrpg_year,yrpg_entryentity.yrpg_expense,yrpg_entryentity.yrpg_costelem,yrpg_entryentity.yrpg_amount",
                    new QFilter[]{limitfilter});
            if (yrpgPersonlimit != null) {
                String limitnum = yrpgPersonlimit.getString("number");
                // The lock on the limit number keeps this write from interleaving with a check or
                // another write on the same limit.
                try (DLock dLock = DLock.create(limitnum)) {
                    if (!dLock.tryLock()) {
                        throw new KDBizException(applier.get("name") + "在" + year + "年的人员级别额度" + limitnum + "正在执行其他数据！");
                    }
                    DynamicObject record = null;
                    DynamicObject ctrlInfo = null;
                    if ("1".equals(bgtype)) {
                        ctrlInfo = entry.getDynamicObject(entryMap.get("expense"));
                    } else {
                        ctrlInfo = entry.getDynamicObject(entryMap.get("costelem"));
                    }
                    BigDecimal tripappamount = entry.getBigDecimal(entryMap.get("amount"));
                    // appamount stays this entry's own amount; nothing is accumulated while
                    // recording, so each record holds only its line's amount.
                    BigDecimal appamount = entry.getBigDecimal(entryMap.get("amount"));
                    String entryid = entry.getPkValue().toString();

                    QFilter limitEntryfilter = new QFilter("yrpg_user.id", "=", applier.get("id"));
                    limitEntryfilter = limitEntryfilter.and(new QFilter("yrpg_year", "=", year));
                    if ("1".equals(bgtype)) {
                        limitEntryfilter = limitEntryfilter.and(new QFilter("yrpg_entryentity.yrpg_expense.fbasedataid.id", "=", ctrlInfo.getPkValue()));
                    } else {
                        limitEntryfilter = limitEntryfilter.and(new QFilter("yrpg_entryentity.yrpg_costelem.fbasedataid.id", "=", ctrlInfo.getPkValue()));
                    }

                    limitEntryfilter = limitEntryfilter.and(new QFilter("status", "=", "C"));
                    limitEntryfilter = limitEntryfilter.and(new QFilter("yrpg_entryentity.yrpg_isexpired", "=", false));
                    limitEntryfilter = limitEntryfilter.and(new QFilter("enable", "=", "1"));
                    // Unlike the checking methods, the adjustment amount is not selected here,
                    // because recording needs only the limit entry's id.
                    DynamicObject yrpgPersonlimit1 = BusinessDataServiceHelper.loadSingle(
                            "yrpg_personlimit",
                            "id,number,yrpg_user,yrpg_year,yrpg_entryentity.id,yrpg_entryentity.yrpg_expense,yrpg_entryentity.yrpg_costelem,yrpg_entryentity.yrpg_amount,yrpg_entryentity.yrpg_islimit",
                            new QFilter[]{limitEntryfilter});
                    DataSet personlimitentry = QueryServiceHelper.queryDataSet("",
                            "yrpg_personlimit",
                            "id,number,yrpg_user,yrpg_year,yrpg_entryentity.id,yrpg_entryentity.yrpg_expense,yrpg_entryentity.yrpg_costelem,yrpg_entryentity.yrpg_amount,yrpg_entryentity.yrpg_islimit",
                            new QFilter[]{limitEntryfilter},
                            "");

                    Long limitentryid = null;

                    List<Long> itemidList = new ArrayList<>();
                    // Without an unexpired limit entry holding the entry's item, no record is
                    // written for this entry.
                    if (personlimitentry.hasNext()) {
                        Row next = personlimitentry.next();
                        limitentryid = next.getLong("yrpg_entryentity.id");

                        DynamicObjectCollection yrpgEntryentity = yrpgPersonlimit1.getDynamicObjectCollection("yrpg_entryentity");
                        for (DynamicObject entryinfo : yrpgEntryentity) {

                            if (entryinfo.getPkValue().toString().equals(limitentryid.toString())) {
                                DynamicObjectCollection yrpgExpense = null;

                                if ("1".equals(bgtype)) {
                                    yrpgExpense = entryinfo.getDynamicObjectCollection("yrpg_expense");
                                } else {
                                    yrpgExpense = entryinfo.getDynamicObjectCollection("yrpg_costelem");
                                }

                                for (DynamicObject item : yrpgExpense) {
                                    long fbasedataidId = item.getLong("fbasedataid_id");
                                    itemidList.add(fbasedataidId);
                                }
                            }
                        }

                        // A new record is created only when this bill entry has none yet.
                        if (recordmap.get(entryid) == null) {
                            record = BusinessDataServiceHelper.newDynamicObject("yrpg_costexecu");
                            // New records are created with bill status C directly.
                            record.set("billstatus", "C");
                            // The record number comes from the code rule set up for
                            // yrpg_costexecu, produced from the new, still empty object.
                            String billNumber = CodeRuleServiceHelper.getNumber("yrpg_costexecu", record, null);
                            record.set("billno", billNumber);
                        } else {
                            record = recordmap.get(entryid);
                        }

                        // Every field is rewritten, so an updated record takes the bill's current
                        // organisation, date, applier, item, amount and currency.
                        record.set("yrpg_org", company);
                        record.set("yrpg_bizdate", bgdate);
                        record.set("yrpg_user", applier);
                        record.set("yrpg_type", bgtype);
                        if ("1".equals(bgtype)) {
                            record.set("yrpg_expense", ctrlInfo);
                        } else {
                            record.set("yrpg_costelem", ctrlInfo);
                        }
                        record.set("yrpg_amount", appamount);
                        record.set("yrpg_currency", currency);
                        record.set("yrpg_srcbillno", billno);
                        record.set("yrpg_sourceid", pkValue);
                        // The source entry id is what recordmap is keyed by, so a later run finds
                        // and updates this record instead of creating another.
                        record.set("yrpg_sourceentryid", entryid);
                        record.set("yrpg_limitentryid", limitentryid);
                        // The limit header and limit entry ids are stored so check can pick these
                        // records up by yrpg_limitid when it sums used amounts.
                        record.set("yrpg_limitid", yrpgPersonlimit.getPkValue());
                        if (recordmap.get(entryid) != null) {
                            // Existing records are updated at once, entry by entry, while new ones
                            // wait for the batch save after the loop; if a later entry throws, the
                            // updates already made stay written but none of the new records are
                            // saved.
                            SaveServiceHelper.update(new DynamicObject[]{record});

                        } else {
                            infos.add(record);
                        }
                    }
                }
            }
        }

        // New records are saved together in one call after all entries, and outside the per-entry
        // locks.
        if (infos.size() > 0) {
            SaveServiceHelper.save(infos.toArray(new DynamicObject[0]));
        }

    }

    /**
     * 更新费用执行情况
     *
     * @param info 单据信息
     */
    public static void recordExeCute(DynamicObject info, Map<String, String> fieldMap, Map<String, String> entryMap) {
        // Writes or refreshes yrpg_costexecu records for a bill charged to one applier read from
        // the header, with no limit check, holding the limit's lock for the whole bill. With no
        // fieldMap "entry" key it writes one header-level record; otherwise one record per entry
        // that falls in an unexpired limit entry.
        Object pkValue = info.getPkValue();
        String billno = info.getString(fieldMap.get("billno"));
        DynamicObject yrpgBgtype = info.getDynamicObject("yrpg_bgtype");
        String bgtype = "";
        if (yrpgBgtype != null) {
            String typenum = yrpgBgtype.getString("number");
            if ("LX001".equals(typenum) || "LX003".equals(typenum)) {
                bgtype = "1";
            } else if ("LX002".equals(typenum)) {
                bgtype = "2";
            }
        }
        QFilter filter = new QFilter("yrpg_srcbillno", "=", billno);
        DynamicObject[] info1 = BusinessDataServiceHelper.load(
                "yrpg_costexecu",
                "billno,yrpg_org,yrpg_bizdate,yrpg_user,yrpg_expense,yrpg_costelem,yrpg_amount,yrpg_currency,yrpg_srcbillno,yrpg_sourceid,yrpg_sourceentryid,yrpg_limitentryid,yrpg_limitid,yrpg_type",
                new QFilter[]{filter});
        Map<String, DynamicObject> recordmap = new HashMap<>();
        for (DynamicObject record : info1) {
            recordmap.put(record.getString("yrpg_sourceentryid"), record);
        }
        Date bgdate = info.getDate(fieldMap.get("bgdate"));

        Calendar instance = Calendar.getInstance();
        instance.setTime(bgdate);
        int year = instance.get(Calendar.YEAR);

        // One applier for the whole bill, so a single limit header and a single lock serve every
        // entry.
        DynamicObject applier = info.getDynamicObject(fieldMap.get("applier"));

        QFilter limitfilter = new QFilter("yrpg_user.id", "=", applier.get("id"));
        limitfilter = limitfilter.and(new QFilter("yrpg_year", "=", year));
        limitfilter = limitfilter.and(new QFilter("status", "=", "C"));
        limitfilter = limitfilter.and(new QFilter("enable", "=", "1"));
        limitfilter = limitfilter.and(new QFilter("yrpg_type", "=", bgtype));
        DynamicObject yrpgPersonlimit = BusinessDataServiceHelper.loadSingle(
                "yrpg_personlimit",
                "number,yrpg_user,yrpg_year,yrpg_entryentity.yrpg_expense,yrpg_entryentity.yrpg_costelem,yrpg_entryentity.yrpg_amount",
                new QFilter[]{limitfilter});
        // Without a limit header for the applier, year and type, nothing is recorded and no error
        // is raised.
        if (yrpgPersonlimit != null) {
            String limitnum = yrpgPersonlimit.getString("number");
            try (DLock dLock = DLock.create(limitnum)) {
                if (!dLock.tryLock()) {
                    throw new KDBizException(applier.get("name") + "在" + year + "年的人员级别额度" + limitnum + "正在执行其他数据！");
                }
                DynamicObject currency = info.getDynamicObject(fieldMap.get("currency"));
                DynamicObject company = info.getDynamicObject(fieldMap.get("company"));
                List<DynamicObject> infos = new ArrayList<>();
                // Header path: the bill's own expense or cost element and amount make up one
                // record.
                if (fieldMap.get("entry") == null) {
                    DynamicObject ctrlInfo = null;
                    if ("1".equals(bgtype)) {
                        ctrlInfo = info.getDynamicObject(fieldMap.get("expense"));
                    } else {
                        ctrlInfo = info.getDynamicObject(fieldMap.get("costelem"));
                    }
                    BigDecimal tripappamount = info.getBigDecimal(fieldMap.get("amount"));

                    QFilter limitEntryfilter = new QFilter("yrpg_user.id", "=", applier.get("id"));
                    limitEntryfilter = limitEntryfilter.and(new QFilter("yrpg_year", "=", year));
                    if ("1".equals(bgtype)) {
                        limitEntryfilter = limitEntryfilter.and(new QFilter("yrpg_entryentity.yrpg_expense.fbasedataid.id", "=", ctrlInfo.getPkValue()));
                    } else {
                        limitEntryfilter = limitEntryfilter.and(new QFilter("yrpg_entryentity.yrpg_costelem.fbasedataid.id", "=", ctrlInfo.getPkValue()));
                    }

                    limitEntryfilter = limitEntryfilter.and(new QFilter("status", "=", "C"));
                    limitEntryfilter = limitEntryfilter.and(new QFilter("yrpg_entryentity.yrpg_isexpired", "=", false));
                    limitEntryfilter = limitEntryfilter.and(new QFilter("enable", "=", "1"));

                    DataSet personlimitentry = QueryServiceHelper.queryDataSet("",
                            "yrpg_personlimit",
                            "id,number,yrpg_user,yrpg_year,yrpg_entryentity.id,yrpg_entryentity.yrpg_expense,yrpg_entryentity.yrpg_costelem,yrpg_entryentity.yrpg_amount,yrpg_entryentity.yrpg_adjustamount,yrpg_entryentity.yrpg_islimit",
                            new QFilter[]{limitEntryfilter},
                            "");

                    Long limitentryid = null;
                    BigDecimal limitamount = null;
                    // The first matching unexpired limit entry supplies the id stored on the
                    // record.
                    if (personlimitentry.hasNext()) {
                        Row next = personlimitentry.next();
                        limitentryid = next.getLong("yrpg_entryentity.id");
                        BigDecimal adjustamount = next.getBigDecimal("yrpg_entryentity.yrpg_adjustamount");
                        if (adjustamount == null) {
                            adjustamount = BigDecimal.ZERO;
                        }
                        limitamount = next.getBigDecimal("yrpg_entryentity.yrpg_amount").add(adjustamount);

                        DynamicObject record = null;
                        // The bill's primary key stands in for the source entry id at header
                        // level, so reruns find the same record by that key.
                        if (recordmap.get(pkValue.toString()) == null) {
                            record = BusinessDataServiceHelper.newDynamicObject("yrpg_costexecu");
                            String billNumber = CodeRuleServiceHelper.getNumber("yrpg_costexecu", record, null);
                            record.set("billno", billNumber);
                            record.set("billstatus", "C");
                        } else {
                            record = recordmap.get(pkValue.toString());
                        }

                        record.set("yrpg_org", company);
                        record.set("yrpg_bizdate", bgdate);
                        record.set("yrpg_user", applier);
                        if ("1".equals(bgtype)) {
                            record.set("yrpg_expense", ctrlInfo);
                        } else {
                            record.set("yrpg_costelem", ctrlInfo);
                        }
                        record.set("yrpg_amount", tripappamount);
                        record.set("yrpg_currency", currency);
                        record.set("yrpg_srcbillno", billno);
                        record.set("yrpg_sourceid", pkValue);
                        // Source id and source entry id both hold the bill key here, the value
                        // recordmap is looked up with above.
                        record.set("yrpg_sourceentryid", pkValue);
                        record.set("yrpg_limitentryid", limitentryid);
                        record.set("yrpg_limitid", yrpgPersonlimit.getPkValue());
                        // Header-level records, new or existing, all go through the batch save
                        // below rather than update.
                        infos.add(record);
                    } else {
                        // No matching limit entry: the method returns without saving anything; the
                        // lock is still released by try-with-resources.
                        return;
                    }
                } else {
                    // Entry path: same per-entry lookup and reuse as recordExeCute1, but all
                    // entries share this applier and this lock.
                    DynamicObjectCollection entries = info.getDynamicObjectCollection(fieldMap.get("entry"));
                    for (DynamicObject entry : entries) {
                        DynamicObject record = null;
                        DynamicObject ctrlInfo = null;
                        if ("1".equals(bgtype)) {
                            ctrlInfo = entry.getDynamicObject(entryMap.get("expense"));
                        } else {
                            ctrlInfo = entry.getDynamicObject(entryMap.get("costelem"));
                        }
                        BigDecimal tripappamount = entry.getBigDecimal(entryMap.get("amount"));
                        BigDecimal appamount = entry.getBigDecimal(entryMap.get("amount"));
                        String entryid = entry.getPkValue().toString();
                        QFilter limitEntryfilter = new QFilter("yrpg_user.id", "=", applier.get("id"));
                        limitEntryfilter = limitEntryfilter.and(new QFilter("yrpg_year", "=", year));
                        if ("1".equals(bgtype)) {
                            limitEntryfilter = limitEntryfilter.and(new QFilter("yrpg_entryentity.yrpg_expense.fbasedataid.id", "=", ctrlInfo.getPkValue()));
                        } else {
                            limitEntryfilter = limitEntryfilter.and(new QFilter("yrpg_entryentity.yrpg_costelem.fbasedataid.id", "=", ctrlInfo.getPkValue()));
                        }

                        limitEntryfilter = limitEntryfilter.and(new QFilter("status", "=", "C"));
                        limitEntryfilter = limitEntryfilter.and(new QFilter("yrpg_entryentity.yrpg_isexpired", "=", false));
                        limitEntryfilter = limitEntryfilter.and(new QFilter("enable", "=", "1"));
                        DynamicObject yrpgPersonlimit1 = BusinessDataServiceHelper.loadSingle(
                                "yrpg_personlimit",
                                "id,number,yrpg_user,yrpg_year,yrpg_entryentity.id,yrpg_entryentity.yrpg_expense,yrpg_entryentity.yrpg_costelem,yrpg_entryentity.yrpg_amount,yrpg_entryentity.yrpg_islimit",
                                new QFilter[]{limitEntryfilter});
                        DataSet personlimitentry = QueryServiceHelper.queryDataSet("",
                                "yrpg_personlimit",
                                "id,number,yrpg_user,yrpg_year,yrpg_entryentity.id,yrpg_entryentity.yrpg_expense,yrpg_entryentity.yrpg_costelem,yrpg_entryentity.yrpg_amount,yrpg_entryentity.yrpg_islimit",
                                new QFilter[]{limitEntryfilter},
                                "");

                        Long limitentryid = null;

                        List<Long> itemidList = new ArrayList<>();
                        if (personlimitentry.hasNext()) {
                            Row next = personlimitentry.next();
                            limitentryid = next.getLong("yrpg_entryentity.id");

                            DynamicObjectCollection yrpgEntryentity = yrpgPersonlimit1.getDynamicObjectCollection("yrpg_entryentity");
                            for (DynamicObject entryinfo : yrpgEntryentity) {
                                if (entryinfo.getPkValue().toString().equals(limitentryid.toString())) {
                                    DynamicObjectCollection yrpgExpense = null;
                                    if ("1".equals(bgtype)) {
                                        yrpgExpense = entryinfo.getDynamicObjectCollection("yrpg_expense");
                                    } else {
                                        yrpgExpense = entryinfo.getDynamicObjectCollection("yrpg_costelem");
                                    }
                                    for (DynamicObject item : yrpgExpense) {
                                        long fbasedataidId = item.getLong("fbasedataid_id");
                                        itemidList.add(fbasedataidId);
                                    }
                                }
                            }

                            // Reuses the record this bill entry wrote before, if any, and
                            // otherwise builds a new numbered record with status C.
                            if (recordmap.get(entryid) == null) {
                                record = BusinessDataServiceHelper.newDynamicObject("yrpg_costexecu");
                                record.set("billstatus", "C");
                                String billNumber = CodeRuleServiceHelper.getNumber("yrpg_costexecu", record, null);
                                record.set("billno", billNumber);
                            } else {
                                record = recordmap.get(entryid);
                            }

                            record.set("yrpg_org", company);
                            record.set("yrpg_bizdate", bgdate);
                            record.set("yrpg_user", applier);
                            record.set("yrpg_type", bgtype);
                            if ("1".equals(bgtype)) {
                                record.set("yrpg_expense", ctrlInfo);
                            } else {
                                record.set("yrpg_costelem", ctrlInfo);
                            }
                            record.set("yrpg_amount", appamount);
                            record.set("yrpg_currency", currency);
                            record.set("yrpg_srcbillno", billno);
                            record.set("yrpg_sourceid", pkValue);
                            record.set("yrpg_sourceentryid", entryid);
                            record.set("yrpg_limitentryid", limitentryid);
                            record.set("yrpg_limitid", yrpgPersonlimit.getPkValue());
                            // Existing records are updated one by one here, while new ones go to
                            // the batch save after the loop.
                            if (recordmap.get(entryid) != null) {
                                SaveServiceHelper.update(new DynamicObject[]{record});

                            } else {
                                infos.add(record);
                            }
                        }
                    }
                }
                // Saved inside the lock, so the new records exist before another caller can lock
                // this limit and sum its usage.
                if (infos.size() > 0) {
                    SaveServiceHelper.save(infos.toArray(new DynamicObject[0]));
                }
            }
        }
    }

    /**
     * 单据检查核减额度及记录执行情况
     *
     * @param info 单据信息
     */
    public static void checkAndRecord(DynamicObject info, Map<String, String> fieldMap, Map<String, String> entryMap) {
        // Checks the bill against its header applier's yearly limit and, once a line passes,
        // writes or refreshes its yrpg_costexecu record, all under one lock on the limit number.
        // Without a fieldMap "entry" key it handles the bill's header amount; otherwise each entry
        // in order. The first line that would overrun the limit throws; with the header path
        // nothing is saved then, and with the entry path updates already made to earlier entries
        // stay written while new records wait for the batch save that no longer runs.
        Object pkValue = info.getPkValue();
        String billno = info.getString(fieldMap.get("billno"));
        DynamicObject yrpgBgtype = info.getDynamicObject("yrpg_bgtype");
        String bgtype = "";
        boolean hasexp = false;
        if (yrpgBgtype != null) {
            String typenum = yrpgBgtype.getString("number");
            if ("LX001".equals(typenum) || "LX003".equals(typenum)) {
                bgtype = "1";
                // hasexp is only needed for the missing-limit error at the end, and only for
                // expense control.
                hasexp = checkHasExp(info, fieldMap, entryMap);
            } else if ("LX002".equals(typenum)) {
                bgtype = "2";
            }
        }
        QFilter filter = new QFilter("yrpg_srcbillno", "=", billno);
        DynamicObject[] info1 = BusinessDataServiceHelper.load(
                "yrpg_costexecu",
                "billno,yrpg_org,yrpg_bizdate,yrpg_user,yrpg_costelem,yrpg_expense,yrpg_amount,yrpg_currency,yrpg_srcbillno,yrpg_sourceid,yrpg_sourceentryid,yrpg_limitentryid,yrpg_limitid",
                new QFilter[]{filter});
        Map<String, DynamicObject> recordmap = new HashMap<>();
        for (DynamicObject record : info1) {
            recordmap.put(record.getString("yrpg_sourceentryid"), record);
        }
        Date bgdate = info.getDate(fieldMap.get("bgdate"));

        Calendar instance = Calendar.getInstance();
        instance.setTime(bgdate);
        int year = instance.get(Calendar.YEAR);
        DynamicObject applier = info.getDynamicObject(fieldMap.get("applier"));

        //获取员工级别额度主数据
        QFilter limitfilter = new QFilter("yrpg_user.id", "=", applier.get("id"));
        limitfilter = limitfilter.and(new QFilter("yrpg_year", "=", year));
        limitfilter = limitfilter.and(new QFilter("status", "=", "C"));
        limitfilter = limitfilter.and(new QFilter("enable", "=", "1"));
        limitfilter = limitfilter.and(new QFilter("yrpg_type", "=", bgtype));
        // Unlike the other methods, the cost element list is not selected here; only the header's
        // existence and number are used.
        DynamicObject yrpgPersonlimit = BusinessDataServiceHelper.loadSingle(
                "yrpg_personlimit",
                "number,yrpg_user,yrpg_year,yrpg_entryentity.yrpg_expense,yrpg_entryentity.yrpg_amount",
                new QFilter[]{limitfilter});
        if (yrpgPersonlimit != null) {
            String limitnum = yrpgPersonlimit.getString("number");
            // Checking and writing happen under the same lock, so another bill cannot use the same
            // limit between this bill's check and its record.
            try (DLock dLock = DLock.create(limitnum)) {
                if (!dLock.tryLock()) {
                    throw new KDBizException(applier.get("name") + "在" + year + "年的人员级别额度" + limitnum + "正在执行其他数据！");
                }
                DynamicObject currency = info.getDynamicObject(fieldMap.get("currency"));
                DynamicObject company = info.getDynamicObject(fieldMap.get("company"));
                List<DynamicObject> infos = new ArrayList<>();
                Map<Long, BigDecimal> applyAmountMap = new HashMap<>();
                // Header path: one check and one record for the bill's own item and amount.
                if (fieldMap.get("entry") == null) {
                    DynamicObject ctrlInfo = null;
                    if ("1".equals(bgtype)) {
                        ctrlInfo = info.getDynamicObject(fieldMap.get("expense"));
                    } else {
                        ctrlInfo = info.getDynamicObject(fieldMap.get("costelem"));
                    }

                    BigDecimal tripappamount = info.getBigDecimal(fieldMap.get("amount"));

                    QFilter limitEntryfilter = new QFilter("yrpg_user.id", "=", applier.get("id"));
                    limitEntryfilter = limitEntryfilter.and(new QFilter("yrpg_year", "=", year));
                    if ("1".equals(bgtype)) {
                        limitEntryfilter = limitEntryfilter.and(new QFilter("yrpg_entryentity.yrpg_expense.fbasedataid.id", "=", ctrlInfo.getPkValue()));
                    } else {
                        limitEntryfilter = limitEntryfilter.and(new QFilter("yrpg_entryentity.yrpg_costelem.fbasedataid.id", "=", ctrlInfo.getPkValue()));
                    }

                    limitEntryfilter = limitEntryfilter.and(new QFilter("status", "=", "C"));
                    limitEntryfilter = limitEntryfilter.and(new QFilter("yrpg_entryentity.yrpg_isexpired", "=", false));
                    limitEntryfilter = limitEntryfilter.and(new QFilter("enable", "=", "1"));
                    DataSet personlimitentry = QueryServiceHelper.queryDataSet("",
                            "yrpg_personlimit",
                            "id,number,yrpg_user,yrpg_year,yrpg_entryentity.id,yrpg_entryentity.yrpg_expense,yrpg_entryentity.yrpg_costelem,yrpg_entryentity.yrpg_amount,yrpg_entryentity.yrpg_adjustamount,yrpg_entryentity.yrpg_islimit",
                            new QFilter[]{limitEntryfilter},
                            "");

                    Long personlimitId = null;
                    Long limitentryid = null;
                    BigDecimal limitamount = null;
                    boolean islimit = true;
                    // With no row the flag stays true but personlimitId stays null, and the guard
                    // below skips the check.
                    if (personlimitentry.hasNext()) {
                        Row next = personlimitentry.next();
                        islimit = next.getBoolean("yrpg_entryentity.yrpg_islimit");
                        personlimitId = next.getLong("id");
                        limitentryid = next.getLong("yrpg_entryentity.id");
                        BigDecimal adjustamount = next.getBigDecimal("yrpg_entryentity.yrpg_adjustamount");
                        if (adjustamount == null) {
                            adjustamount = BigDecimal.ZERO;
                        }
                        limitamount = next.getBigDecimal("yrpg_entryentity.yrpg_amount").add(adjustamount);
                    }
                    // Both conditions must hold: a matching limit entry was found and it is
                    // flagged as limited.
                    if (islimit && personlimitId != null) {
                        List<Long> itemidList = new ArrayList<>();
                        // Only the bill's own item id is checked on the header path, not every
                        // item grouped in the limit entry.
                        long itemid = ctrlInfo.getLong("id");
                        itemidList.add(itemid);
                        // The bill key is passed so records this bill wrote before are left out of
                        // the used amount.
                        BigDecimal balance = check(bgtype, personlimitId, info.getPkValue().toString(), limitamount, tripappamount, itemidList);

                        if (balance != null) {
                            throw new KDBizException(applier.get("name") + "在" + year + "年的人员级别额度" + ctrlInfo.getString("name") + "不足！剩余" + balance);
                        }
                    }
                    DynamicObject record = null;
                    // Header-level records are found again by the bill key stored as source entry
                    // id.
                    if (recordmap.get(pkValue.toString()) == null) {
                        record = BusinessDataServiceHelper.newDynamicObject("yrpg_costexecu");
                        String billNumber = CodeRuleServiceHelper.getNumber("yrpg_costexecu", record, null);
                        record.set("billno", billNumber);
                        record.set("billstatus", "C");
                    } else {
                        record = recordmap.get(pkValue.toString());
                    }

                    record.set("yrpg_org", company);
                    record.set("yrpg_bizdate", bgdate);
                    record.set("yrpg_user", applier);
                    if ("1".equals(bgtype)) {
                        record.set("yrpg_expense", ctrlInfo);
                    } else {
                        record.set("yrpg_costelem", ctrlInfo);
                    }
                    record.set("yrpg_amount", tripappamount);
                    record.set("yrpg_currency", currency);
                    record.set("yrpg_srcbillno", billno);
                    record.set("yrpg_sourceid", pkValue);
                    record.set("yrpg_sourceentryid", pkValue);
                    // If no limit entry matched, the record is still written, with a null limit
                    // entry id but the limit header id set below.
                    record.set("yrpg_limitentryid", limitentryid);
                    record.set("yrpg_limitid", yrpgPersonlimit.getPkValue());
                    // Added to the batch whether new or existing, so header-level records are
                    // written by save, not update.
                    infos.add(record);
                } else {
                    // Entry path: each entry is checked and then recorded before moving to the
                    // next.
                    DynamicObjectCollection entries = info.getDynamicObjectCollection(fieldMap.get("entry"));
                    for (DynamicObject entry : entries) {
                        DynamicObject record = null;
                        DynamicObject ctrlInfo = null;
                        if ("1".equals(bgtype)) {
                            ctrlInfo = entry.getDynamicObject(entryMap.get("expense"));
                        } else {
                            ctrlInfo = entry.getDynamicObject(entryMap.get("costelem"));
                        }
                        BigDecimal tripappamount = entry.getBigDecimal(entryMap.get("amount"));
                        BigDecimal appamount = entry.getBigDecimal(entryMap.get("amount"));
                        String entryid = entry.getPkValue().toString();

                        QFilter limitEntryfilter = new QFilter("yrpg_user.id", "=", applier.get("id"));
                        limitEntryfilter = limitEntryfilter.and(new QFilter("yrpg_year", "=", year));
                        if ("1".equals(bgtype)) {
                            limitEntryfilter = limitEntryfilter.and(new QFilter("yrpg_entryentity.yrpg_expense.fbasedataid.id", "=", ctrlInfo.getPkValue()));
                        } else {
                            limitEntryfilter = limitEntryfilter.and(new QFilter("yrpg_entryentity.yrpg_costelem.fbasedataid.id", "=", ctrlInfo.getPkValue()));
                        }

                        limitEntryfilter = limitEntryfilter.and(new QFilter("status", "=", "C"));
                        limitEntryfilter = limitEntryfilter.and(new QFilter("yrpg_entryentity.yrpg_isexpired", "=", false));
                        limitEntryfilter = limitEntryfilter.and(new QFilter("enable", "=", "1"));

                        DynamicObject yrpgPersonlimit1 = BusinessDataServiceHelper.loadSingle(
                                "yrpg_personlimit",
                                "id,number,yrpg_user,yrpg_year,yrpg_entryentity.id,yrpg_entryentity.yrpg_expense,yrpg_entryentity.yrpg_costelem,yrpg_entryentity.yrpg_amount,yrpg_entryentity.yrpg_islimit",
                                new QFilter[]{limitEntryfilter});
                        DataSet personlimitentry = QueryServiceHelper.queryDataSet("",
                                "yrpg_personlimit",
                                "id,number,yrpg_user,yrpg_year,yrpg_entryentity.id,yrpg_entryentity.yrpg_expense,yrpg_entryentity.yrpg_costelem,yrpg_entryentity.yrpg_amount,yrpg_entryentity.yrpg_islimit,yrpg_entryentity.yrpg_adjustamount",
                                new QFilter[]{limitEntryfilter},
                                "");

                        Long personlimitId = null;
                        Long limitentryid = null;
                        BigDecimal limitamount = null;
                        boolean islimit = true;

                        List<Long> itemidList = new ArrayList<>();
                        // An entry whose item is in no unexpired limit entry gets neither a check
                        // nor a record.
                        if (personlimitentry.hasNext()) {
                            Row next = personlimitentry.next();
                            islimit = next.getBoolean("yrpg_entryentity.yrpg_islimit");
                            personlimitId = next.getLong("id");
                            limitentryid = next.getLong("yrpg_entryentity.id");

                            DynamicObjectCollection yrpgEntryentity = yrpgPersonlimit1.getDynamicObjectCollection("yrpg_entryentity");
                            for (DynamicObject entryinfo : yrpgEntryentity) {

                                if (entryinfo.getPkValue().toString().equals(limitentryid.toString())) {
                                    DynamicObjectCollection yrpgExpense = null;

                                    if ("1".equals(bgtype)) {
                                        yrpgExpense = entryinfo.getDynamicObjectCollection("yrpg_expense");
                                    } else {
                                        yrpgExpense = entryinfo.getDynamicObjectCollection("yrpg_costelem");
                                    }

                                    for (DynamicObject item : yrpgExpense) {
                                        long fbasedataidId = item.getLong("fbasedataid_id");
                                        itemidList.add(fbasedataidId);
                                    }
                                }
                            }

                            BigDecimal adjustamount = next.getBigDecimal("yrpg_entryentity.yrpg_adjustamount");
                            if (adjustamount == null) {
                                adjustamount = BigDecimal.ZERO;
                            }
                            // Usable limit is amount plus adjustment, with null taken as zero.
                            limitamount = next.getBigDecimal("yrpg_entryentity.yrpg_amount").add(adjustamount);
                            // 比较同一单据同一条分录后 累加
                            if (applyAmountMap.get(limitentryid) == null) {
                                // The running total per limit entry starts with the first line's
                                // amount and grows with each later line, so the check sees the
                                // whole bill's use of that limit entry.
                                applyAmountMap.put(limitentryid, tripappamount);
                            } else {
                                tripappamount = tripappamount.add(applyAmountMap.get(limitentryid));
                                applyAmountMap.put(limitentryid, tripappamount);
                            }

                            if (islimit) {
                                // The check comes before the record is touched, so a line that
                                // fails leaves its own record unchanged.
                                BigDecimal balance = check(bgtype, personlimitId, pkValue.toString(), limitamount, tripappamount, itemidList);

                                if (balance != null) {
                                    throw new KDBizException(applier.get("name") + "在" + year + "年的人员级别额度" + ctrlInfo.getString("name") + "不足！剩余" + balance);
                                }
                            }

                            // Reuses this entry's earlier record if one exists, otherwise creates
                            // a numbered record with status C.
                            if (recordmap.get(entryid) == null) {
                                record = BusinessDataServiceHelper.newDynamicObject("yrpg_costexecu");
                                record.set("billstatus", "C");
                                String billNumber = CodeRuleServiceHelper.getNumber("yrpg_costexecu", record, null);
                                record.set("billno", billNumber);
                            } else {
                                record = recordmap.get(entryid);
                            }

                            record.set("yrpg_org", company);
                            record.set("yrpg_bizdate", bgdate);
                            record.set("yrpg_user", applier);
                            if ("1".equals(bgtype)) {
                                record.set("yrpg_expense", ctrlInfo);
                            } else {
                                record.set("yrpg_costelem", ctrlInfo);
                            }
                            // The record keeps the line's own amount, not the running total used
                            // for the check.
                            record.set("yrpg_amount", appamount);
                            record.set("yrpg_currency", currency);
                            record.set("yrpg_srcbillno", billno);
                            record.set("yrpg_sourceid", pkValue);
                            record.set("yrpg_sourceentryid", entryid);
                            record.set("yrpg_limitentryid", limitentryid);
                            record.set("yrpg_limitid", yrpgPersonlimit.getPkValue());
                            if (recordmap.get(entryid) != null) {
                                // Existing records are updated at once; new ones are gathered for
                                // the batch save below.
                                SaveServiceHelper.update(new DynamicObject[]{record});

                            } else {
                                infos.add(record);
                            }
                        }
                    }
                }
                // New records are saved together while the lock is still held.
                if (infos.size() > 0) {
                    SaveServiceHelper.save(infos.toArray(new DynamicObject[0]));
                }
            }
        } else if ("1".equals(bgtype) && "1".equals(bgtype) && hasexp) {
            // No limit header: an error only for expense control when a level limit covers one of
            // the bill's expenses; otherwise nothing is checked or recorded.
            throw new KDBizException(applier.get("name") + "在" + year + "年的人员级别额度没有维护！");
        }
    }

    /**
     * Returns the remaining balance, limit minus used, rounded to two places, when the used amount
     * plus applyamount would pass limitamount, and null when it fits. limitid must be non-null;
     * every caller only reaches here after reading it from a matched row. Despite its name,
     * requestEntryId receives the bill's primary key from every caller.
     */
    private static BigDecimal check(String bgtype, Long limitid, String requestEntryId, BigDecimal limitamount, BigDecimal applyamount, List<Long> itemidList) {
        QFilter filter = new QFilter("yrpg_limitid", "=", limitid.toString());
        // Records from the calling bill are left out, so re-checking a bill that was already
        // recorded does not count its own earlier amounts against it.
        filter = filter.and(new QFilter("yrpg_sourceid", "!=", requestEntryId));

        // Used amount is taken over every item in itemidList, the same field that bgtype chose in
        // the caller.
        if ("1".equals(bgtype)) {
            filter = filter.and(new QFilter("yrpg_expense.id", "in", itemidList));
        } else {
            filter = filter.and(new QFilter("yrpg_costelem.id", "in", itemidList));
        }
        DataSet rows = QueryServiceHelper.queryDataSet("",
                "yrpg_costexecu",
                "yrpg_amount,yrpg_limitentryid",
                new QFilter[]{filter},
                "");

        // Amounts are summed per limit entry id; the sum column is named amount.
        rows = rows.groupBy(new String[]{"yrpg_limitentryid"})
                .sum("yrpg_amount", "amount")
                .finish();
        BigDecimal usedAmount = BigDecimal.ZERO;
        // Only the first group is read; with no matching records the used amount stays zero.
        if (rows.hasNext()) {
            Row next = rows.next();
            // A null sum is kept as zero rather than used in the addition.
            if (next.getBigDecimal("amount") != null) {
                usedAmount = next.getBigDecimal("amount");
            }
        }

        // Worked example: limit 1000, used 700 and apply 400 give 1100, more than 1000, so 300.00
        // is returned; apply 300 gives exactly 1000, which is allowed and returns null.
        if (limitamount.compareTo(usedAmount.add(applyamount)) < 0) {
            BigDecimal balance = limitamount.subtract(usedAmount);
            // ROUND_HALF_DOWN rounds an exact half toward zero: 12.345 gives 12.34 while 12.346
            // gives 12.35; a negative balance is possible when usage already passes the limit.
            return balance.setScale(2, BigDecimal.ROUND_HALF_DOWN);
        } else {
            return null;
        }

    }
}
