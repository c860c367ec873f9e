/*
 * Runs a scheduled year-end budget carryover over the bill entries listed on one control record.
 * For each bill it returns the budget the bill holds, moves the bill's budget date to January 1 of
 * the next year and requests the budget again, and the whole run ends at the first failure.
 * Application-type bills first gather their downstream bills into the shared targetBills map and
 * release them; after the source bill is re-requested, the downstream bills are re-requested in
 * the map's order. Instance fields carry state across the loop: the success count, the accumulated
 * error text, the current operations and the callback id. When the callback id is vertiyCarryover
 * the run only marks and counts bills that need no carryover.
 */
package yrpg.fi.em.plugin.task;

import com.alibaba.druid.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.control.impl.model.ControlResult;

import org.joda.time.LocalDate;

public class CarryoverTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(CarryoverTask.class);

    /**
     * Gathers failure text from every step. Any content left after a bill is processed ends the
     * run with success false, and the text is reported in the custom data.
     */
    private StringBuilder sb = new StringBuilder();
    /**
     * Counts bills that were fully carried over. It is reported as successsum and also quoted in
     * the failure message.
     */
    private int successsum = 0;
    /**
     * Maps a bill type number to the amount field that is loaded and compared for that type.
     * innitStaticData fills it.
     */
    private Map<String, String> billName = new HashMap<>();

    /**
     * Bill types treated as applications: their downstream bills are collected, released and
     * re-requested with them, and reRequestBudget always uses submit for them.
     */
    private ArrayList<String> applyName = new ArrayList<>();
    /**
     * Reimbursement types are skipped when they have a source bill. Only their amounts count
     * toward ValidTargetBillAmount.
     */
    private ArrayList<String> reimburName = new ArrayList<>();

    /**
     * Downstream bills of the current source bill, keyed by bill type. It is cleared for each
     * entry and may be replaced by an ordered LinkedHashMap, so its iteration order decides the
     * order of release and re-request.
     */
    private Map<String, DynamicObject[]> targetBills = new HashMap<>();

    private String requestOp;
    /**
     * Operation passed to every returnBudget call. It is reset to unaudit for each bill.
     */
    private String returnOp;

    /**
     * Read from the control record. The value vertiyCarryover switches to check mode, in which no
     * budget is returned or re-requested.
     */
    private String callBackId;
    /**
     * Number of bills marked as needing no carryover. It is reported only in check mode.
     */
    private int cantBillNum = 0;

    /**
     * The begin and end values must be Integer objects in the parameter map, since the casts unbox
     * them. The method ends by sending feedbackCustomdata with success and either cantBillNum or
     * successsum.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        feedbackProgress(0,ResManager.loadKDString("已经进入任务执行环节，开始执行任务", "MyTask_0", "bos-schedule-form" ),null);

        HashMap<String, Object> taskResult = new HashMap<>();

        // Must run before the loop, because every branch below consults applyName, reimburName and
        // billName.
        innitStaticData();

        int begin = (int) map.get("begin");
        int end = (int) map.get("end");
        // Loads the control record with billno 01 whose yrpg_seq lies between begin and end
        // inclusive. Its entry rows give the type and id of each bill to process.
        DynamicObject dynamicObject1 = BusinessDataServiceHelper.loadSingle("yrpg_carryoverbillinnert",
                "yrpg_callbackid,entryentity,entryentity.yrpg_billtypenum,entryentity.yrpg_id", new QFilter[]{
                        new QFilter("billno", "=", "01")
                                .and(new QFilter("yrpg_seq", ">=", begin))
                                .and(new QFilter("yrpg_seq", "<=", end))});

         callBackId = dynamicObject1.getString("yrpg_callbackid");

        long i = 0L;
        // The entry count is the denominator of the progress percentage.
        long time = dynamicObject1.getDynamicObjectCollection("entryentity").size();
        int progress = 0;

        for (DynamicObject entryEntity : dynamicObject1.getDynamicObjectCollection("entryentity")) {

            String desc = String.format(ResManager.loadKDString("开始进行第  %1$s / %2$s 次循环", "MyTask_2", "bos-schedule-form"), i+1, time);

            // Progress is computed before i is incremented, so it runs from 0 to 100*(n-1)/n. With
            // 4 entries it reports 0, 25, 50 and 75.
            progress = Integer.parseInt(String.valueOf(100 * i / time));
            feedbackProgress(progress, desc,null);

            i++;
            if (isStop()) {
                stop();
            }

            String billtypenum = entryEntity.getString("yrpg_billtypenum");
            Long yrpgId = entryEntity.getLong("yrpg_id");
            returnOp = "unaudit";
            // Empties the previous bill's downstream set so that getTargetBill starts from
            // nothing.
            targetBills.clear();

            // The field list is the common carryover fields plus the type's amount field, plus
            // fields needed later. These are yrpg_type for the category check, detailtype and the
            // research flag for contracts, and the entry rows and linked bill numbers for budget
            // records.
            String select = "billstatus,billno,yrpg_bgdate,yrpg_carryovered,yrpg_carryoverstatus"
                    + (billName.containsKey(billtypenum) ? "," + billName.get(billtypenum) : "");
            if ("er_dailyapplybill".equals(billtypenum) || "er_tripreqbill".equals(billtypenum)) {
                select = select + ",yrpg_type";
            }
            if ("er_contractbill".equals(billtypenum)) {
                select = select + ",detailtype,yrpg_researchactivities";
            }
            if ("yrpg_ebgt_records".equals(billtypenum)) {
                select = select + ",yrpg_entryentity1,yrpg_entryentity1.yrpg_ybigintfield,yrpg_entryentity1.fk_yrpg_bigintfield,yrpg_exstateid,yrpg_pustateid,yrpg_entryentity.yrpg_lineamount";
            }

            DynamicObject bill = BusinessDataServiceHelper.loadSingle(yrpgId, billtypenum, select + (billName.containsKey(billtypenum) ? "," + billName.get(billtypenum) : ""));

            //按单据状态确定重新占用时的操作
            ArrayList<Object> stateList = new ArrayList<>();
            stateList.add("E");
            stateList.add("F");
            stateList.add("G");
            stateList.add("I");
            if (stateList.contains(bill.getString("billstatus"))) {
                requestOp = "audit";
            } else {
                requestOp = "submit";
            }

            /**
             * 报销、借款、合同单据存在上游单据时跳过，只随上游申请单据结转
             */
            if (!"vertiyCarryover".equals(callBackId)) {
                // Outside check mode, reimbursement, loan and contract bills that have any source
                // bill are skipped and handled only through their upstream application. Contracts
                // flagged as research activities are not checked and carry over on their own.
                if (reimburName.contains(billtypenum) || "er_dailyloanbill".equals(billtypenum) || "er_contractbill".equals(billtypenum)) {
                    if ("er_contractbill".equals(billtypenum)) {
                        if (!bill.getBoolean("yrpg_researchactivities")) { //非科研活动的合同才检查上游单据
                            Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills(billtypenum, new Long[]{yrpgId});
                            if (sourceBills.size() > 0) {
                                continue;
                            }
                        }
                    } else {
                        Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills(billtypenum, new Long[]{yrpgId});
                        if (sourceBills.size() > 0) {
                            continue;
                        }
                    }

                }
            }

            /**
             * 项目预算单据分录中 yrpg_ybigintfield 不为空且不为0 时，单据不结转
             */
            if ("yrpg_ebgt_records".equals(billtypenum)) {
                // yrpg_ybigintfield is what getTargetBill matches against a parent record's id. A
                // record linked this way is therefore carried only as a downstream bill of its
                // parent. An empty entry collection lets the record through.
                DynamicObjectCollection yrpg_entryentity1 = bill.getDynamicObjectCollection("yrpg_entryentity1");
                if (yrpg_entryentity1.size() > 0) {
                    Boolean tap = false;
                    for (DynamicObject dynamicObject : yrpg_entryentity1) {
                        String fkYrpgBigintfield = dynamicObject.getString("yrpg_ybigintfield");
                        log.info("@@fkYrpgBigintfield:" + fkYrpgBigintfield);
                        if (!StringUtils.isEmpty(fkYrpgBigintfield) && !"0".equals(fkYrpgBigintfield)) {
                            tap = true;
                        }
                    }
                    if (tap) { //单据保持原状态
                        continue;
                    }
                }

            }

            // The original budget date is kept so it can be restored if re-requesting fails.
            Date innitDate = bill.getDate("yrpg_bgdate");//原业务日期
            // A run in any month of year Y gives January 1 of year Y+1.
            Date nextYearDate = getNextYearDate(new Date()); //下一个自然年第一天 自然年开始时间，作为新预算控制时间

            // 申请类单据先处理下游单据
            if (applyName.contains(billtypenum)) {

                // Application bills are always re-requested with submit, overriding the
                // status-based choice above.
                requestOp = "submit";
                // The result return aborts the run, continue skips this bill (no carryover needed,
                // or check mode), and an empty string proceeds with the downstream bills already
                // released.
                String result = setTargetBudgetBill(billtypenum, bill);
                if ("return".equals(result)) { //终止
                    // Reports the successes so far together with the accumulated failure text,
                    // then leaves execute.
                    taskResult.put("success", "false");
                    taskResult.put("message", "结转成功的单据" + successsum + "单;\n遇到结转失败的单据，结转终止\n" + sb.toString());
                    feedbackCustomdata(taskResult);
                    stop();
                    return;
                }
                if ("continue".equals(result)) {
                    continue;
                }
            }

            // In check mode, bills that reach this point are neither released nor re-requested.
            if ("vertiyCarryover".equals(callBackId)) {
                /**
                 * 校验模式下不进行原单重新占用
                 */
                continue;
            }

            /**
             * 原单释放预算
             */
            DispatchServiceHelper.invokeBizService("epm", "eb", "BgControlService", "returnBudget", new Object[]{billtypenum, yrpgId.toString(), returnOp});

            // The returned status and the next-year date are saved before re-requesting, so the
            // new request is controlled in the new year.
            bill.set("yrpg_carryoverstatus", "年结已返还");
            bill.set("yrpg_bgdate", nextYearDate);

            SaveServiceHelper.update(bill);

            // 原单重新扣减预算
            String messege = reRequestBudget(bill, billtypenum, requestOp, yrpgId, innitDate, 0L);
            // reRequestBudget returns an empty string on success. Any message marks the source as
            // failed, and requestTargetBill then neither moves downstream dates to next year nor
            // marks downstream bills as carried over.
            Boolean isErr = false;
            if (!StringUtils.isEmpty(messege)) {
                sb.append(messege);
                isErr = true;
            }

            /**
             * 找到新下游单据，按照需要排序后，重新占用预算
             */
            if (applyName.contains(billtypenum)) {
                String subMessege = "";
                // Project applications and budget records re-request downstream bills in ascending
                // key length. This reverses the descending order used when getTargetBill collected
                // them for release.
                if ("er_applyprojectbill".equals(billtypenum) || "yrpg_ebgt_records".equals(billtypenum)) {
                    sortedMapAsc();
                }
                subMessege = requestTargetBill(isErr, bill);
                // If any downstream bill fails, the source's carryover marks and original date are
                // restored and the source is submitted again. The downstream failure text is added
                // to sb.
                if (!StringUtils.isEmpty(subMessege)) {
                    //还原原单状态
                    bill.set("yrpg_carryoverstatus", "");
                    bill.set("yrpg_carryovered", false);
                    bill.set("yrpg_bgdate", innitDate);
                    SaveServiceHelper.update(bill);
                    // The return value is not used; the downstream failure text already in sb ends
                    // the run.
                    reRequestBudget(bill, billtypenum, "submit", yrpgId, innitDate, 0L);
                    sb.append("    下游单据重新扣减失败:\n" + subMessege);
                }
            }

            // Any text in sb ends the run after this bill. Because of this, only bills processed
            // without a single failure reach the success count.
            if (sb.length() > 0) {
                taskResult.put("success", "false");
                taskResult.put("message", "结转成功的单据" + successsum + "单;\n遇到结转失败的单据，结转终止\n" + sb.toString());
                feedbackCustomdata(taskResult);
                stop();
                return;
            }
            successsum++;
            // The final carried-over flag and status are saved only after both the source and its
            // downstream bills succeed.
            bill.set("yrpg_carryovered", true);
            bill.set("yrpg_carryoverstatus", "年结已重新扣减");
            SaveServiceHelper.update(bill);
        }

        // On success the output holds cantBillNum in check mode and successsum otherwise.
        taskResult.put("success", "true");
        if ("vertiyCarryover".equals(callBackId)) {
            taskResult.put("cantBillNum", cantBillNum);
        } else {
            taskResult.put("successsum", successsum);
        }
        feedbackCustomdata(taskResult);
    }

    /**
     * Adds to the instance collections instead of replacing them. er_expensesharebill appears only
     * in billName, so its amount field is loaded when such a bill is listed.
     */
    private void innitStaticData() {
        applyName.add("er_tripreqbill");
        applyName.add("er_dailyapplybill");
        applyName.add("er_applyprojectbill");
        applyName.add("yrpg_ebgt_records");
        applyName.add("er_contractbill");

        reimburName.add("er_tripreimbursebill");
        reimburName.add("er_publicreimbursebill");
        reimburName.add("er_dailyreimbursebill");

        billName.put("er_tripreqbill", "approveamount");
        billName.put("er_dailyapplybill", "approveamount");
        billName.put("er_tripreimbursebill", "approveamount");
        billName.put("er_publicreimbursebill", "approveamount");
        billName.put("er_dailyreimbursebill", "approveamount");
        billName.put("er_expensesharebill", "approveamount");
        billName.put("er_contractbill", "oriapplyamount");
        billName.put("er_applyprojectbill", "acapproveamount");
        billName.put("yrpg_ebgt_records", "yrpg_amount");
    }

    /**
     * Collects downstream bills, decides whether the application still needs carryover and, if so,
     * releases every downstream budget. It returns continue when the bill is marked as needing no
     * carryover (cantBillNum goes up) or in check mode, and return after a release failure.
     * Otherwise it returns an empty string, and the status it sets on the bill is not saved here.
     */
    private String setTargetBudgetBill(String billtypenum, DynamicObject bill) {
        //校验下游单据
        getTargetBill(billtypenum, bill);
        if ("er_dailyapplybill".equals(billtypenum) || "er_tripreqbill".equals(billtypenum)) {
            // yrpg_type must be set on daily and trip applications, because its number is read
            // directly.
            String billType = bill.getDynamicObject("yrpg_type").getString("number");
            // The second condition tests billtypenum, so every trip application passes; daily
            // applications pass only with type number er_dailyapplybill_RCFY.
            if ("er_dailyapplybill_RCFY".equals(billType) || "er_tripreqbill".equals(billtypenum)) {
                //无下游单据且本单状态为I，或下游单据已处于E/F/G/I状态时，标记无需结转
                if ((targetBills.isEmpty() && "I".equals(bill.getString("billstatus"))) || ValidTargetBill()) {
                    bill.set("yrpg_carryoverstatus", "无需结转");
                    SaveServiceHelper.update(bill);
                    cantBillNum++;
                    return "continue";
                }
            }
        }
        if (!targetBills.isEmpty()) {
            // For budget records the application amount is the sum of the entry line amounts;
            // otherwise it is the type's billName field. Null is read as zero. For example, lines
            // of 300 and 200 give 500.
            BigDecimal appAmount = BigDecimal.ZERO;
            if ("yrpg_ebgt_records".equals(billtypenum)) {
                for (DynamicObject entry : bill.getDynamicObjectCollection("yrpg_entryentity")) {
                    appAmount = appAmount.add(entry.getBigDecimal("yrpg_lineamount") == null ? BigDecimal.ZERO : entry.getBigDecimal("yrpg_lineamount"));
                }
            } else {
                appAmount = bill.getBigDecimal(billName.get(billtypenum)) == null ? BigDecimal.ZERO : bill.getBigDecimal(billName.get(billtypenum));
            }

            // For example, an application of 500 with reimbursements of 300 and 200 in status E
            // gives 500 <= 500, so the bill is marked as needing no carryover.
            if (ValidTargetBillAmount(appAmount)) {
                bill.set("yrpg_carryoverstatus", "无需结转");
                SaveServiceHelper.update(bill);
                cantBillNum++;
                return "continue";
            }
        }
        // Check mode stops here, before any budget is released.
        if ("vertiyCarryover".equals(callBackId)) {
            return "continue";
        }

        /**
         * 返还下游预算
         */

        log.info("@@targetBills:" + targetBills);
        // On the first release failure, every downstream bill is saved, which keeps the returned
        // status set on those already released. The message then ends the run.
        String s = returnTargetBill();
        if (StringUtils.isEmpty(s)) {
            bill.set("yrpg_carryoverstatus", "下游单据已返还");
        } else {
            updateTargetBill();
            sb.append(s);
            return "return";
        }
        return "";
    }

    /**
     * Fills targetBills with the downstream bills of the source. For budget records it loads child
     * records in status B or C whose entry rows point at this record's id. It then loads public
     * and daily reimbursements in status B, C, E, F or G whose numbers appear in yrpg_pustateid or
     * yrpg_exstateid on the source or its children. For other types it follows the platform's bill
     * tracking links. A type with no matches gets no key.
     */
    private void getTargetBill(String billtypenum, DynamicObject bill) {
        //获取下游单据
        if ("yrpg_ebgt_records".equals(billtypenum)) {

            String yrpgPustateid = bill.getString("yrpg_pustateid");
            String yrpgExstateid = bill.getString("yrpg_exstateid");
            long id = bill.getLong("id");
            QFilter qFilter = new QFilter("yrpg_entryentity1.yrpg_ybigintfield", "=", id).and(new QFilter("billstatus", "in", new String[]{"B", "C"}));
            DynamicObject[] subEBGTBills = BusinessDataServiceHelper.load(billtypenum,
                    "billstatus,billno,yrpg_pustateid,yrpg_exstateid,yrpg_entryentity1.yrpg_amountfield,yrpg_carryovered,yrpg_carryoverstatus,yrpg_bgdate", qFilter.toArray());
            log.info("@@id:" + id);
            if (subEBGTBills != null && subEBGTBills.length > 0) {
                targetBills.put(billtypenum, subEBGTBills);
                log.info("@@subEBGTBills.length:" + subEBGTBills.length);
            }

            ArrayList<String> pubBillNos = new ArrayList<>();
            if (!StringUtils.isEmpty(yrpgPustateid)) {
                pubBillNos.add(yrpgPustateid);
            }
            // Numbers are taken from the source and from every child record, so reimbursements
            // linked under children are released together with the parent.
            for (DynamicObject subEBGTBill : subEBGTBills) { //把之前下挂到这个单据上的进行重新添加
                String billNo = subEBGTBill.getString("yrpg_pustateid"); //对公费用报销单
                if (!StringUtils.isEmpty(billNo)) {
                    pubBillNos.add(billNo);
                }
            }
            log.info("@@pubBillNos:" + pubBillNos);
            QFilter qFilter1 = new QFilter("billno", "in", pubBillNos.toArray()).and(new QFilter("billstatus", "in", new String[]{"B", "C", "E", "F", "G"}));
            DynamicObject[] erPublicreimbursebills = BusinessDataServiceHelper.load("er_publicreimbursebill",
                    "billstatus,billno,yrpg_bgdate,yrpg_carryovered,yrpg_carryoverstatus,approveamount", qFilter1.toArray());
            log.info("@@erPublicreimbursebills:" + erPublicreimbursebills);
            if (erPublicreimbursebills != null && erPublicreimbursebills.length > 0) {
                targetBills.put("er_publicreimbursebill", erPublicreimbursebills);
            }

            ArrayList<String> dailyBillNos = new ArrayList<>();
            if (!StringUtils.isEmpty(yrpgExstateid)) {
                dailyBillNos.add(yrpgExstateid);
            }
            for (DynamicObject subEBGTBill : subEBGTBills) {
                String billNo = subEBGTBill.getString("yrpg_exstateid");//日常费用报销单
                if (!StringUtils.isEmpty(billNo)) {
                    dailyBillNos.add(billNo);
                }
            }
            log.info("@@dailyBillNos:" + dailyBillNos);
            QFilter qFilter2 = new QFilter("billno", "in", dailyBillNos.toArray()).and(new QFilter("billstatus", "in", new String[]{"B", "C", "E", "F", "G"}));
            DynamicObject[] erDailyreimbursebills = BusinessDataServiceHelper.load("er_dailyreimbursebill",
                    "billstatus,billno,yrpg_bgdate,yrpg_carryovered,yrpg_carryoverstatus,approveamount", qFilter2.toArray());
            if (erDailyreimbursebills != null && erDailyreimbursebills.length > 0) {
                targetBills.put("er_dailyreimbursebill", erDailyreimbursebills);
            }


            // Descending key length puts public reimbursements (22 characters) before daily ones
            // (21) and child records (17) for release.
            sortedMapDes();

        } else {
            //除项目预算编报，都从bftrack中找，找到从费用申请到报销单和借款单
            Map<String, HashSet<Long>> ids = BFTrackerServiceHelper.findTargetBills(billtypenum, new Long[]{bill.getLong("id")});
            for (String key : ids.keySet()) {
                log.info("@@key:" + key);
                // Only reimbursement, loan and contract targets are kept; other tracked types are
                // ignored.
                if (reimburName.contains(key) || "er_dailyloanbill".equals(key) || "er_contractbill".equals(key)) {
                    log.info("@@reimburName:" + reimburName);
                    HashSet<Long> billids = ids.get(key);
                    DynamicObject[] billInfos;
                    if ("er_contractbill".equals(key)) { //合同只取 detailtype 为 biztype_applybill 的单据
                        billInfos = BusinessDataServiceHelper.load(key,
                                billName.get(key) + ",billno,billstatus,yrpg_bgdate,yrpg_carryovered,yrpg_carryoverstatus", new QFilter[]{
                                        new QFilter("id", "in", billids)
                                                .and(new QFilter("billstatus", "in", new String[]{"B", "C", "E", "F", "G"}))
                                                .and(new QFilter("detailtype", "=", "biztype_applybill"))
                                });
                    } else if ("er_tripreqbill".equals(key)) { //出差增加I
                        billInfos = BusinessDataServiceHelper.load(key,
                                billName.get(key) + ",billno,billstatus,yrpg_bgdate,yrpg_carryovered,yrpg_carryoverstatus", new QFilter[]{
                                        new QFilter("id", "in", billids)
                                                .and(new QFilter("billstatus", "in", new String[]{"B", "C", "E", "F", "G", "I"}))
                                });
                    } else {
                        // The amount field is included only when billName maps the type, so
                        // er_dailyloanbill loads only the common fields.
                        billInfos = BusinessDataServiceHelper.load(key,
                                (billName.containsKey(key) ? billName.get(key) + "," : "") + "billno,billstatus,yrpg_bgdate,yrpg_carryovered,yrpg_carryoverstatus", new QFilter[]{
                                        new QFilter("id", "in", billids)
                                                .and(new QFilter("billstatus", "in", new String[]{"B", "C", "E", "F", "G"}))
                                });
                    }

                    if (billInfos != null && billInfos.length > 0) {
                        targetBills.put(key, billInfos);
                    }
                }
            }

            // Only project applications are reordered here. Other types keep whatever iteration
            // order targetBills gives.
            if ("er_applyprojectbill".equals(billtypenum)) {
                sortedMapDes();
            }

        }
    }

    /**
     * Saves each downstream bill as it stands in memory, including statuses set during a partial
     * release.
     */
    private void updateTargetBill() {
        for (String key : targetBills.keySet()) {
            DynamicObject[] billInfos = targetBills.get(key);
            SaveServiceHelper.update(billInfos);
        }

    }

    /**
     * Returns true as soon as any downstream bill of any type has status E, F, G or I. An empty
     * map gives false.
     */
    private Boolean ValidTargetBill() {

        ArrayList<String> billstatusArr = new ArrayList<>();
        billstatusArr.add("E");
        billstatusArr.add("F");
        billstatusArr.add("G");
        billstatusArr.add("I");
        for (String key : targetBills.keySet()) {
            DynamicObject[] billInfos = targetBills.get(key);
            for (DynamicObject billInfo : billInfos) {
                if (billstatusArr.contains(billInfo.getString("billstatus"))) {
                    return true;
                }

            }
        }
        return false;
    }

    //处于E/F/G状态的报销类下游单据金额之和不小于申请金额时返回 true
    private Boolean ValidTargetBillAmount(BigDecimal amount) {
        ArrayList<String> billstatusArr = new ArrayList<>();
        billstatusArr.add("E");
        billstatusArr.add("F");
        billstatusArr.add("G");

        BigDecimal reAmount = BigDecimal.ZERO;
        for (String key : targetBills.keySet()) {
            DynamicObject[] billInfos = targetBills.get(key);
            log.info("@@key：" + key);
            for (DynamicObject billInfo : billInfos) {
                log.info("@@billstatus)：" + billInfo.getString("billstatus"));
                if (billstatusArr.contains(billInfo.getString("billstatus"))) {
                    if (reimburName.contains(key)) {
                        BigDecimal bigDecimal = billInfo.getBigDecimal(billName.get(key)) == null ? BigDecimal.ZERO : billInfo.getBigDecimal(billName.get(key));
                        reAmount = reAmount.add(bigDecimal);
                        log.info("@@bigDecimal" + bigDecimal);

                    }
                }

            }
        }
        log.info("@@reAmount" + reAmount);
        log.info("@@amount" + amount);
        if (amount.compareTo(reAmount) <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Calls returnBudget with returnOp for each downstream bill in map order and marks each one as
     * returned in memory. It stops at the first exception, leaves later bills untouched and
     * returns only that bill's message. An empty string means all releases succeeded.
     */
    private String returnTargetBill() {
        StringBuilder message = new StringBuilder();

        for (String key : targetBills.keySet()) {
            log.info("@@返还下游key" + key);
            DynamicObject[] billInfos = targetBills.get(key);
            for (DynamicObject billInfo : billInfos) {
                Long billid = billInfo.getLong("id");
                try {
                    Object o = DispatchServiceHelper.invokeBizService("epm", "eb", "BgControlService", "returnBudget", new Object[]{key, billid.toString(), returnOp});
                    log.info("@@返还下游o" + o);
                    billInfo.set("yrpg_carryoverstatus", "年结已返还");
                } catch (Exception e) {
                    message.append("    下游单据(").append(billInfo.getString("billno")).append(")返还预算失败:").append(e.getMessage()).append("\n");
                    return message.toString();
                }
            }
        }

        return message.toString();
    }

    /**
     * 下游单据重新扣减预算，返回失败信息
     */
    private String requestTargetBill(Boolean err, DynamicObject sourceBill) {
        // This local sb shadows the field. It gathers the failure text of every downstream bill,
        // and unlike the release step, every bill is attempted even after one fails.
        StringBuilder sb = new StringBuilder();
        for (String key : targetBills.keySet()) {
            DynamicObject[] billInfos = targetBills.get(key);

            /**
             非申请类单据处于E/F/G/I状态时按审核重新占用，其余按提交重新占用
             */

            HashMap<Long, String> idOpMap = new HashMap<>();
            // Original dates are kept by id so that reRequestBudget can restore each bill's date
            // on failure.
            HashMap<Long, Date> innitDateMap = new HashMap<>();
            for (DynamicObject billInfo : billInfos) {
                Long billid = billInfo.getLong("id");
                ArrayList<Object> stateList = new ArrayList<>();
                Date nextYearDate = getNextYearDate(new Date()); //下一个自然年第一天 自然年开始时间，作为新预算控制时间
                stateList.add("E");
                stateList.add("F");
                stateList.add("G");
                stateList.add("I");
                String op = "";
                String billstatus = billInfo.getString("billstatus");
                innitDateMap.put(billid, billInfo.getDate("yrpg_bgdate")); //原bgdate
                if (stateList.contains(billstatus) && !applyName.contains(key)) {
                    //如果当前状态为审核态，并且不为费用申请，就直接审核
                    op = "audit";

                } else {
                    op = "submit"; //如果当前状态为暂存或者申请单，提交一下
                    if (!err) { //原单未出错时，下游业务日期改为下一年
                        billInfo.set("yrpg_bgdate", nextYearDate);
                    }
                }
                // op is always non-empty here, so every bill gets an operation and the
                // re-requested status.
                if (!StringUtils.isEmpty(op)) {
                    if (!err) { //原单未出错时标记已结转
                        billInfo.set("yrpg_carryovered", true);
                    }
                    idOpMap.put(billid, op); //记录各单据的操作
                    billInfo.set("yrpg_carryoverstatus", "年结已重新扣减");
                }
            }

            // Saved before re-requesting, because reRequestBudget may reload the bill from storage
            // by id.
            SaveServiceHelper.update(billInfos);

            //重新占用预算
            for (DynamicObject subBill : billInfos) {
                long id = subBill.getLong("id");
                String op = idOpMap.get(id);
                // A non-zero source id makes loan, budget record and contract targets use the
                // full-object request.
                String s = reRequestBudget(subBill, key, op, id, innitDateMap.get(id), sourceBill.getLong("id"));
                sb.append(s);
            }
        }

        return sb.toString();
    }

    private String reRequestBudget(DynamicObject bill, String key, String op, Long id, Date innitDate, Long sourceId) {
        // Requests budget for one bill and returns an empty string on success or a one-line
        // failure message. On any exception, including a BEYOND result, it clears the carried-over
        // flag, sets the returned status and innitDate, and saves the bill. It then requests
        // budget again by key and id with the same op and does not check that result.
        StringBuilder sb = new StringBuilder();
        try {
            log.info("@@扣减key" + key);
            log.info("@@扣减op" + op);
            log.info("@@扣减billno" + bill.getString("billno"));
            // Application types always use submit, whatever op the caller passed.
            if (applyName.contains(key)) {
                op = "submit";
            }

            Object result = null;
            // Reimbursements always, and loans, budget records or contracts called as downstream
            // bills (sourceId non-zero), are sent as a freshly loaded full object. All other bills
            // go by type key and id string; the source call passes 0, so a contract source uses
            // key and id.
            if (reimburName.contains(key) || (("er_dailyloanbill".equals(key) || "yrpg_ebgt_records".equals(key)
                    || "er_contractbill".equals(key)) && sourceId.longValue() != 0L)) {
                //按完整单据对象请求预算
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, key);
                result = DispatchServiceHelper.invokeBizService("epm", "eb", "BgControlService", "requestBudget", new Object[]{dynamicObject, op});

            } else {
                result = DispatchServiceHelper.invokeBizService("epm", "eb", "BgControlService", "requestBudget", new Object[]{key, id.toString(), op});
            }
            log.info("@@result" + result);
            if (result != null) {
                // A non-null result must be a ControlResult. BEYOND is turned into an exception so
                // that the catch block rolls the bill back.
                ControlResult cr = (ControlResult) result;
                String alias = cr.getResult().getNumber();
                if ("BEYOND".equals(alias)) {
                    throw new KDBizException("单据重新扣减预算失败！失败原因码:" + alias);
                }
                log.info("@@alias" + alias);
            }


        } catch (Exception ex) {
            bill.set("yrpg_carryovered", false);
            bill.set("yrpg_carryoverstatus", "年结已返还");
            bill.set("yrpg_bgdate", innitDate);
            SaveServiceHelper.update(bill);

            DispatchServiceHelper.invokeBizService("epm", "eb", "BgControlService", "requestBudget", new Object[]{key, id.toString(), op});
            sb.append(bill.getString("billno") + "重新扣减失败:" + ex.getMessage() + "\n");
        }

        return sb.toString();

    }

    //获取下一个自然年的第一天
    private Date getNextYearDate(Date date) {
        // 将java.util.Date转换为LocalDate
        LocalDate localDate = LocalDate.fromDateFields(date);
        // 获取下一个自然年的第一天
        LocalDate nextYearJanuaryFirst = localDate.withYear(localDate.getYear() + 1) // 设置年为下一年
                .withMonthOfYear(1) // 设置月为1月
                .withDayOfYear(1);   // 设置日为1日
        // 将LocalDate转换为java.util.Date
        Date date1 = nextYearJanuaryFirst.toDate();
        // toDate gives midnight at the start of that day in the JVM default time zone.
        return date1;
    }

    //报销单先找对公的，再找对私的
    private void sortedMapDes() {

        // 创建一个新的LinkedHashMap来保持插入顺序
        LinkedHashMap<String, DynamicObject[]> sortedMap = new LinkedHashMap<>();

        // 将Map的entries放入List中
        List<Map.Entry<String, DynamicObject[]>> entryList = new ArrayList<>(targetBills.entrySet());

        // 按照键的字符串长度降序排序
        entryList.sort((e1, e2) -> e2.getKey().length() - e1.getKey().length());

        // 将排序后的entries放回LinkedHashMap中
        for (Map.Entry<String, DynamicObject[]> entry : entryList) {
            // Copying into a LinkedHashMap fixes the order for later loops. Keys of equal length
            // keep their previous relative order, because List.sort is stable.
            sortedMap.put(entry.getKey(), entry.getValue());
        }

        // Replacing the field means the clear() in execute later empties this ordered map.
        targetBills = sortedMap;
    }

    /**
     * Applies ascending key length before downstream re-request, so child budget records (17
     * characters) go first, then daily (21) and then public (22) reimbursements.
     */
    private void sortedMapAsc() {

        // 创建一个新的LinkedHashMap来保持插入顺序
        LinkedHashMap<String, DynamicObject[]> sortedMap = new LinkedHashMap<>();

        // 将Map的entries放入List中
        List<Map.Entry<String, DynamicObject[]>> entryList = new ArrayList<>(targetBills.entrySet());

        // 按照键的字符串长度升序排序
        entryList.sort(Comparator.comparingInt(e -> e.getKey().length()));

        // 将排序后的entries放回LinkedHashMap中
        for (Map.Entry<String, DynamicObject[]> entry : entryList) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }

        // 输出排序后的Map
        sortedMap.forEach((key, value) -> System.out.println(key + " : " + value));

        // The reassigned LinkedHashMap sets the order in which requestTargetBill iterates the
        // types.
        targetBills = sortedMap;
    }

}
