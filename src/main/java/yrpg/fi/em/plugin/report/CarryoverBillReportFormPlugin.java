/*
 * Drives a year-end budget carryover for the bills selected in a report list: each bill's budget
 * is returned through the budget control service, its budget date is moved to January 1 of next
 * year and its budget is requested again, or it is marked as needing no carryover. For
 * request-type bills, downstream reimbursement, loan or contract bills, or child budget-element
 * records, are first gathered into targetBills. The code checks whether those bills already cover
 * the request, returns their budget before the parent's, and re-requests them after the parent.
 * confirmCallBack, setTargetBudgetBill, getTargetBill and requestTargetBill share targetBills,
 * requestOp and returnOp as instance state, so each row is processed fully before the next row
 * resets them. The first failure stops the loop and reports the collected messages; where a
 * re-request fails, the bill's original budget date is restored.
 */
package yrpg.fi.em.plugin.report;

import com.alibaba.druid.util.StringUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.control.impl.model.ControlResult;
import kd.sdk.plugin.Plugin;

import org.joda.time.LocalDate;

public class CarryoverBillReportFormPlugin extends AbstractReportFormPlugin implements Plugin {

    private static final Log log = LogFactory.getLog(CarryoverBillReportFormPlugin.class);

    /**
     * errsum and successsum count failed and carried-over bills. Like sb below, the code never
     * resets them, so counts and messages build up over every confirmation this plugin instance
     * handles.
     */
    private int errsum = 0;
    /**
     * 返回消息
     */
    private StringBuilder sb = new StringBuilder();
    private int successsum = 0;
    /**
     * Maps a bill entity number to the field holding its amount. confirmCallBack adds that field
     * to the loaded field list, and the amount checks read it; for example, er_contractbill uses
     * oriapplyamount while most expense bills use approveamount.
     */
    private static Map<String, String> billName = new HashMap<>();

    /**
     * Entity numbers treated as request-type bills: their downstream bills are collected, returned
     * and re-requested, and their own re-request always uses submit.
     */
    private static ArrayList<String> applyName = new ArrayList<>();
    /**
     * Reimbursement entity numbers. These bills are skipped when they have a source bill, and
     * their effective amounts count toward covering a request. Their re-request passes the loaded
     * bill instead of an id string.
     */
    private static ArrayList<String> reimburName = new ArrayList<>();
    /**
     * Downstream bills of the row being processed, keyed by entity number. The map is cleared at
     * the start of each row, filled by getTargetBill and replaced by the sorting helpers, whose
     * insertion order sets the order in which bills are returned and re-requested.
     */
    private Map<String, DynamicObject[]> targetBills = new HashMap<>();
    //重新扣减当前单据预算时的操作
    private String requestOp;
    ArrayList<DynamicObject> dailyReimburseBillColl = new ArrayList<>();
    ArrayList<DynamicObject> publicReimburseBillColl = new ArrayList<>();
    DynamicObject[] subRecordsBills = null;


    /**
     * 调用返还接口的操作
     */
    private String returnOp;

    /**
     * Registers the entity numbers and amount fields that every later check looks up. The
     * collections are static, so all plugin instances share them, and contains lookups give the
     * same answer however often a name is added.
     */
    @Override
    public void initialize() {

        // 添加单据名称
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
        //对应合同的金额不一致
        billName.put("er_contractbill", "oriapplyamount");
        billName.put("er_applyprojectbill", "acapproveamount");
        //预算要素为分录时
        billName.put("yrpg_ebgt_records", "yrpg_amount");

        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Subscribes to the toolbar so that itemClick receives the carryover, selection and
        // no-carryover button clicks.
        this.addItemClickListeners(new String[]{"toolbarap"});

    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        super.verifyQuery(queryParam);
        FilterInfo filterInfo = queryParam.getFilter();
        String billtype = filterInfo.getString("yrpg_billtypefilter");
        if (billtype == null) {
            this.getView().showTipNotification("选择单据类型为空");
            return false;
        }

        Date beginDate = filterInfo.getDate("beginFilter");
        Date endDate = filterInfo.getDate("endFilter");
        if (beginDate == null || endDate == null) {
            this.getView().showTipNotification("请选择日期范围");
            return false;
        }


        return true;

    }

    /**
     * Dispatches toolbar buttons. The carryover and no-carryover buttons only ask for
     * confirmation; the work happens in confirmCallBack under the callback ids carryover and
     * vertiyCarryover.
     */
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("yrpg_carryover".equals(itemKey)) {
            //获取当前选中的行
            ReportList reportList = (ReportList) this.getControl("reportlistap");
            // Only the count of selected rows is shown here; confirmCallBack reads the selection
            // again once the user confirms.
            int[] rows = reportList.getEntryState().getSelectedRows();
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("carryover", this);
            this.getView().showConfirm("确认结转选中单据，选中" + rows.length + "行，此操作不可逆，请谨慎操作！",
                    MessageBoxOptions.OKCancel,
                    confirmCallBacks);
        } else if ("yrpg_selectall".equals(itemKey)) {
            //全选
            ReportList reportList = (ReportList) this.getControl("reportlistap");
            int rowCount = reportList.getReportModel().getRowCount();
            int[] rows = needSelectRows(rowCount);
            reportList.selectRows(rows, 1);
        } else if ("yrpg_selectnone".equals(itemKey)) {
            //取消全选
            ReportList reportList = (ReportList) this.getControl("reportlistap");
            reportList.selectRows(new int[]{}, 0);
        } else if ("yrpg_clearnoneed".equals(itemKey)) {
            //无需结转
            ReportList reportList = (ReportList) this.getControl("reportlistap");
            int[] rows = reportList.getEntryState().getSelectedRows();
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("vertiyCarryover", this);
            this.getView().showConfirm("确认选中单据，选中" + rows.length + "行", MessageBoxOptions.OKCancel, confirmCallBacks);
        } else if ("yrpg_selectall1".equals(itemKey)) {
            //全选
            ReportList reportList = (ReportList) this.getControl("reportlistap");
            int rowCount = reportList.getReportModel().getRowCount();
            int[] rows = needSelectRows1(rowCount);
            reportList.selectRows(rows, 1);
        }
    }

    /**
     * Builds the indices 1 to rowCount in order; for example, rowCount 3 gives {1, 2, 3}, and a
     * rowCount of 0 gives an empty array.
     */
    public int[] needSelectRows(int rowCount) {
        int[] rows = new int[rowCount];
        for (int i = 1; i <= rowCount; i++) {
            rows[i - 1] = i;
        }
        return rows;
    }

    /**
     * Ignores rowCount and always returns the 1000 indices 1 to 1000, so yrpg_selectall1 selects a
     * fixed block whatever the report's row count.
     */
    public int[] needSelectRows1(int rowCount) {
        int[] rows = new int[1000];
        for (int i = 1; i <= 1000; i++) {
            rows[i - 1] = i;
        }
        return rows;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

        if (("carryover".equals(messageBoxClosedEvent.getCallBackId()) ||
                "vertiyCarryover".equals(messageBoxClosedEvent.getCallBackId())) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            //获取当前选中的行
            ReportList reportList = (ReportList) this.getControl("reportlistap");
            int[] rows = reportList.getEntryState().getSelectedRows();
            for (int index : rows) {
                //结转终止 返还上游 重新扣减下游
                returnOp = "unaudit";
                // Clearing here keeps the previous row's downstream bills from being returned or
                // re-requested again for this row.
                targetBills.clear();
                //获取当前行数据
                DynamicObject rowData = reportList.getReportModel().getRowData(index);
                Long yrpgId = rowData.getLong("yrpg_id");
                //bos标识
                String billtypenum = rowData.getString("yrpg_billtypenum");
                // The field list depends on the entity. Request bills need yrpg_type, contracts
                // need detailtype and the research flag, and budget-element records need the
                // child-link entry and the state ids that getTargetBill and setTargetBudgetBill
                // read.
                String select = "billstatus,billno,yrpg_bgdate,yrpg_carryovered,yrpg_carryoverstatus"
                        + (billName.containsKey(billtypenum) ? "," + billName.get(billtypenum) : "");
                if ("er_dailyapplybill".equals(billtypenum) || "er_tripreqbill".equals(billtypenum)) {
                    select += ",yrpg_type";
                }
                if ("er_contractbill".equals(billtypenum)) {
                    select += ",detailtype,yrpg_researchactivities";
                }
                if ("yrpg_ebgt_records".equals(billtypenum)) {
                    select += ",yrpg_entryentity1,yrpg_entryentity1.yrpg_ybigintfield,yrpg_entryentity1.fk_yrpg_bigintfield," +
                            "yrpg_exstateid,yrpg_pustateid,yrpg_entryentity.yrpg_lineamount";
                }
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(yrpgId, billtypenum,
                        select + (billName.containsKey(billtypenum) ? "," + billName.get(billtypenum) : ""));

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

                //存在上游单据的跳过
                if (!"vertiyCarryover".equals(messageBoxClosedEvent.getCallBackId())) {
                    if (reimburName.contains(billtypenum) || "er_dailyloanbill".equals(billtypenum) || "er_contractbill".equals(billtypenum)) {
                        if ("er_contractbill".equals(billtypenum)) {
                            if (!bill.getBoolean("yrpg_researchactivities")) {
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

                if ("yrpg_ebgt_records".equals(billtypenum)) {

                    DynamicObjectCollection yrpg_entryentity1 = bill.getDynamicObjectCollection("yrpg_entryentity1");
                    // A budget-element record whose yrpg_entryentity1 holds a non-empty, non-zero
                    // yrpg_ybigintfield is a child record. It is skipped in both paths, and its
                    // parent's getTargetBill collects it instead.
                    if (yrpg_entryentity1.size() > 0) {
                        Boolean tap = false;
                        for (DynamicObject dynamicObject : yrpg_entryentity1) {
                            String fkYrpgBigintfield = dynamicObject.getString("yrpg_ybigintfield");
                            log.info("@@fkYrpgBigintfield:" + fkYrpgBigintfield);
                            if (!StringUtils.isEmpty(fkYrpgBigintfield) && !"0".equals(fkYrpgBigintfield)) {
                                tap = true;
                            }
                        }
                        if (tap) {
                            continue;
                        }
                    }

                }


                //记录原始日期及下一年1月1日
                Date innitDate = bill.getDate("yrpg_bgdate");
                // innitDate is kept so the bill can be restored on failure. The new date is always
                // January 1 of the year after today, not after the bill's own date.
                Date nextYearDate = getNextYearDate(new Date());

                // Request-type bills end in one of three ways. They are marked as needing no
                // carryover (continue), a downstream return fails (return ends the whole loop
                // without a refresh), or downstream budget is returned and processing goes on.
                if (applyName.contains(billtypenum)) {
                    requestOp = "submit";

                    String result = setTargetBudgetBill(billtypenum, bill, rowData, messageBoxClosedEvent);
                    if ("return".equals(result)) {
                        return;
                    } else if ("continue".equals(result)) {
                        continue;
                    }
                }

                if (!"vertiyCarryover".equals(messageBoxClosedEvent.getCallBackId())) {

                    // The bill's own budget is returned with returnOp before its date changes; the
                    // carryover status and new date are then saved, and reRequestBudget resets
                    // them if the re-request fails.
                    DispatchServiceHelper.invokeBizService("epm", "eb",
                            "BgControlService", "returnBudget", new Object[]{billtypenum, yrpgId.toString(), returnOp});

                    //修改单据日期为下一年1月1日
                    bill.set("yrpg_carryoverstatus", "年结已返还");
                    bill.set("yrpg_bgdate", nextYearDate);
                    SaveServiceHelper.update(bill);

                    //重新扣减预算 重置状态
                    String messege = reRequestBudget(bill, billtypenum, requestOp, yrpgId, innitDate, 0L);
                    Boolean isErr = false;
                    if (!StringUtils.isEmpty(messege)) {
                        sb.append(messege);
                        errsum += 1;
                        isErr = true;
                    }

                    //重新关联下游单据
                    if (applyName.contains(billtypenum)) {
                        String subMessege = "";
                        if ("er_applyprojectbill".equals(billtypenum) || "yrpg_ebgt_records".equals(billtypenum)) {
                            // Ascending key length re-requests yrpg_ebgt_records first, then daily
                            // and then public reimbursements, the reverse of the return order set
                            // by sortedMapDes.
                            sortedMapAsC();
                        }
                        subMessege = requestTargetBill(isErr, bill);
                        if (!StringUtils.isEmpty(subMessege)) {
                            // This revert clears the parent's carryover status and flag, unlike
                            // reRequestBudget's revert, which leaves the returned status.
                            bill.set("yrpg_carryoverstatus", "");
                            bill.set("yrpg_carryovered", false);
                            bill.set("yrpg_bgdate", innitDate);
                            SaveServiceHelper.update(bill);
                            reRequestBudget(bill, billtypenum, "submit", yrpgId, innitDate, 0L);
                            sb.append("    下游单据重新扣减失败:\n" + subMessege);
                        }
                    }


                    // Any message in sb stops the loop here after refreshing the list, and the
                    // current bill is not marked as carried over.
                    if (sb.length() > 0) {
                        getView().showTipNotification("结转成功的单据" + successsum + "单;\n遇到结转失败的单据，结转终止\n" + sb.toString());
                        getView().invokeOperation("refresh");
                        return;
                    } else {
                        successsum += 1;
                    }

                    // Reached only when the bill and its downstream bills were re-requested
                    // without an error message.
                    bill.set("yrpg_carryovered", true);
                    bill.set("yrpg_carryoverstatus", "年结已重新扣减");
                    SaveServiceHelper.update(bill);
                }

            }

            // Reached only when every selected row was processed without an early return.
            if ("vertiyCarryover".equals(messageBoxClosedEvent.getCallBackId())) {
                getView().showSuccessNotification("无需结转单据筛除成功");
            } else {
                getView().showSuccessNotification("单据已全部结转");
            }
            getView().invokeOperation("refresh");
        }


    }

    /**
     * 设置下游单据操作
     *
     * @return return:终止操作; continue:跳过本次循环; 空串:继续执行操作
     */
    private String setTargetBudgetBill(String billtypenum, DynamicObject bill, DynamicObject rowData,
                                       MessageBoxClosedEvent messageBoxClosedEvent) {

        // Fills targetBills first, because every check below reads it.
        getTargetBill(billtypenum, bill);
        if ("er_dailyapplybill".equals(billtypenum) || "er_tripreqbill".equals(billtypenum)) {
            String billType = bill.getDynamicObject("yrpg_type").getString("number");
            if ("er_dailyapplybill_RCFY".equals(billType) || "er_tripreqbill".equals(billtypenum)) {
                if (targetBills.isEmpty() && "I".equals(bill.getString("billstatus")) || ValidTargetBill()) {
                    bill.set("yrpg_carryoverstatus", "无需结转");
                    SaveServiceHelper.update(bill);
                    updateTargetCantCarryBill();
                    return "continue";
                }
            }
        }
        //对于特殊单据需要校验单据金额
        if (!targetBills.isEmpty()) {
            BigDecimal appAmount = BigDecimal.ZERO;
            if ("yrpg_ebgt_records".equals(billtypenum)) {
                for (DynamicObject entry : bill.getDynamicObjectCollection("yrpg_entryentity")) {
                    appAmount = appAmount.add(entry.getBigDecimal("yrpg_lineamount") == null ? BigDecimal.ZERO : entry.getBigDecimal("yrpg_lineamount"));
                }
            } else {
                appAmount = bill.getBigDecimal(billName.get(billtypenum)) == null ? BigDecimal.ZERO : bill.getBigDecimal(billName.get(billtypenum));
            }
            if (ValidTargetBillAmount(appAmount)) {
                bill.set("yrpg_carryoverstatus", "无需结转");
                SaveServiceHelper.update(bill);
                updateTargetCantCarryBill();
                return "continue";
            }
        }
        // The no-carryover path stops here, so it never returns downstream budget.
        if ("vertiyCarryover".equals(messageBoxClosedEvent.getCallBackId())) {
            return "continue";
        }
        log.info("@@targetBills:" + targetBills);
        //返还下游
        String s = returnTargetBill();
        if (!StringUtils.isEmpty(s)) {
            updateTargetBill();
            sb.append(s);
            getView().showTipNotification("操作成功的单据" + successsum + "单;\n遇到操作失败的单据，操作终止\n" + sb.toString());
            return "return";
        } else {
            bill.set("yrpg_carryoverstatus", "下游单据已返还");
        }
        return "";
    }

    /**
     * 查询下游单据
     */
    private void getTargetBill(String billtypenum, DynamicObject bill) {

        // Budget-element records find downstream bills through stored ids rather than the bill
        // tracker. First come child records pointing at this id with status B or C and closed
        // state A. Then come public and daily reimbursements whose bill numbers are taken from
        // yrpg_pustateid and yrpg_exstateid of this record and its children.
        if ("yrpg_ebgt_records".equals(billtypenum)) {
            String yrpgPustateid = bill.getString("yrpg_pustateid");
            String yrpgExstateid = bill.getString("yrpg_exstateid");
            long id = bill.getLong("id");
            // This is the reverse of the child check in confirmCallBack: children are the records
            // whose yrpg_entryentity1 points at this id.
            QFilter qFilter = new QFilter("yrpg_entryentity1.yrpg_ybigintfield", "=", id)
                    .and(new QFilter("billstatus", "in", new String[]{"B", "C"}))
                    .and(new QFilter("yrpg_closed_state", "=", "A"));
            //一条预算要素记录可能对应多个预算要素记录单,通过汇总子记录单获取到
            DynamicObject[] subEBGTBills = BusinessDataServiceHelper.load(billtypenum, "billstatus,billno,yrpg_pustateid,yrpg_exstateid,yrpg_entryentity1.yrpg_amountfield,yrpg_carryovered,yrpg_carryoverstatus,yrpg_bgdate", qFilter.toArray());
            log.info("@@id:" + id);
            if (subEBGTBills != null && subEBGTBills.length > 0) {
                targetBills.put(billtypenum, subEBGTBills);
                log.info("@@subEBGTBills.length:" + subEBGTBills.length);
            }

            ArrayList<String> pubBillNos = new ArrayList<>();
            // Empty state ids are left out of the bill-number list.
            if (!StringUtils.isEmpty(yrpgPustateid)) {
                pubBillNos.add(yrpgPustateid);
            }
            for (DynamicObject subEBGTBill : subEBGTBills) {
                String billNo = subEBGTBill.getString("yrpg_pustateid");
                if (!StringUtils.isEmpty(billNo)) {
                    pubBillNos.add(billNo);
                }
            }
            log.info("@@pubBillNos:" + pubBillNos);
            QFilter qFilter1 = new QFilter("billno", "in", pubBillNos.toArray())
                    .and(new QFilter("billstatus", "in", new String[]{"B", "C", "E", "F", "G"}));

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
                String billNo = subEBGTBill.getString("yrpg_exstateid");
                if (!StringUtils.isEmpty(billNo)) {
                    dailyBillNos.add(billNo);
                }
            }
            log.info("@@dailyBillNos:" + dailyBillNos);
            QFilter qFilter2 = new QFilter("billno", "in", dailyBillNos.toArray())
                    .and(new QFilter("billstatus", "in", new String[]{"B", "C", "E", "F", "G"}));

            DynamicObject[] erDailyreimbursebills = BusinessDataServiceHelper.load("er_dailyreimbursebill",
                    "billstatus,billno,yrpg_bgdate,yrpg_carryovered,yrpg_carryoverstatus,approveamount",
                    qFilter2.toArray());
            if (erDailyreimbursebills != null && erDailyreimbursebills.length > 0) {
                targetBills.put("er_dailyreimbursebill", erDailyreimbursebills);
            }
            // Descending key length puts er_publicreimbursebill (22 characters) first, then
            // er_dailyreimbursebill (21), then yrpg_ebgt_records (17), so reimbursements are
            // returned before child records.
            sortedMapDes();
        } else {
            // Other types use the bill tracker. Only reimbursement, daily loan and contract
            // targets with status B, C, E, F or G are kept, and contract targets must also have
            // detailtype biztype_applybill.
            Map<String, HashSet<Long>> ids = BFTrackerServiceHelper.findTargetBills(billtypenum, new Long[]{bill.getLong("id")});

            for (String key : ids.keySet()) {
                log.info("@@key:" + key);
                if (reimburName.contains(key) || "er_dailyloanbill".equals(key) || "er_contractbill".equals(key)) {
                    log.info("@@reimburName:" + reimburName);
                    HashSet<Long> billids = ids.get(key);
                    DynamicObject[] billInfos;
                    if ("er_contractbill".equals(key)) {
                        billInfos = BusinessDataServiceHelper.load(key, billName.get(key) + ",billno,billstatus,yrpg_bgdate,yrpg_carryovered,yrpg_carryoverstatus",
                                new QFilter[]{new QFilter("id", "in", billids)
                                        .and(new QFilter("billstatus", "in", new String[]{"B", "C", "E", "F", "G"}))
                                        .and(new QFilter("detailtype", "=", "biztype_applybill"))});
                    } else {
                        billInfos = BusinessDataServiceHelper.load(key, billName.get(key) + ",billno,billstatus,yrpg_bgdate,yrpg_carryovered,yrpg_carryoverstatus",
                                new QFilter[]{new QFilter("id", "in", billids)
                                        .and(new QFilter("billstatus", "in", new String[]{"B", "C", "E", "F", "G"}))});
                    }


                    if (billInfos != null && billInfos.length > 0) {
                        targetBills.put(key, billInfos);
                    }
                }
            }

            // Only project requests get the descending order; other types keep the hash map's
            // iteration order.
            if ("er_applyprojectbill".equals(billtypenum)) {
                sortedMapDes();
            }
        }

    }

    /**
     * 对于无需结转的单据，更新状态
     */
    private void updateTargetCantCarryBill() {

        // Marks every collected downstream bill as needing no carryover and saves each entity's
        // array in one update.
        for (String key : targetBills.keySet()) {
            DynamicObject[] billInfos = targetBills.get(key);
            for (DynamicObject billInfo : billInfos) {
                billInfo.set("yrpg_carryoverstatus", "无需结转");
            }
            SaveServiceHelper.update(billInfos);
        }
    }

    //更新下游结转状态
    private void updateTargetBill() {
        // Saves the in-memory status that returnTargetBill set on bills already returned; it is
        // used when a later return fails.
        for (String key : targetBills.keySet()) {
            DynamicObject[] billInfos = targetBills.get(key);
            SaveServiceHelper.update(billInfos);
        }
    }

    /**
     * 校验下游单据中是否存在生效状态,有就不用结转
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

    /**
     * 下游已生效报销单金额合计不小于申请单金额时无需结转
     *
     * @param amount 申请单金额
     */
    private Boolean ValidTargetBillAmount(BigDecimal amount) {
        // Only reimbursement bills with status E, F or G add to the total; loan, contract and
        // child record bills never count.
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
                if (billstatusArr.contains(billInfo.getString("billstatus")) && reimburName.contains(key)) {
                    //下游报销单的查看金额
                    BigDecimal bigDecimal = billInfo.getBigDecimal(billName.get(key)) == null ? BigDecimal.ZERO : billInfo.getBigDecimal(billName.get(key));
                    reAmount = reAmount.add(bigDecimal);
                    log.info("@@bigDecimal" + bigDecimal);
                }
            }
        }
        log.info("@@reAmount" + reAmount);
        log.info("@@amount" + amount);
        // Example: a request of 1000 against effective reimbursements of 600 and 400 gives 1000 <=
        // 1000, so true (no carryover); with 600 and 300, the total of 900 is lower, so false.
        if (amount.compareTo(reAmount) <= 0) {
            return true;
        } else {
            return false;
        }
    }

    //返还下游
    private String returnTargetBill() {
        // Returns budget for each downstream bill in map order using returnOp. The first exception
        // ends the loop and returns its message, leaving later bills unreturned and earlier ones
        // marked in memory only.
        StringBuilder message = new StringBuilder();
        for (String key : targetBills.keySet()) {
            log.info("@@返还下游key" + key);
            DynamicObject[] billInfos = targetBills.get(key);
            for (DynamicObject billInfo : billInfos) {
                Long billid = billInfo.getLong("id");
                try {
                    Object o = DispatchServiceHelper.invokeBizService("epm", "eb",
                            "BgControlService", "returnBudget",
                            new Object[]{key, billid.toString(), returnOp});
                    log.info("@@返还下游o" + o);
                } catch (Exception e) {
                    // The bill number tells the user which downstream bill failed.
                    message.append("    下游单据(" + billInfo.getString("billno") + ")返还预算失败:" + e.getMessage() + "\n");
                    return message.toString();
                }
                // Set only after a successful return; the change is saved later by
                // updateTargetBill or requestTargetBill.
                billInfo.set("yrpg_carryoverstatus", "年结已返还");
            }
        }

        return message.toString();
    }

    //上游单据结转后重新扣减下游单据
    private String requestTargetBill(Boolean err, DynamicObject sourceBill) {
        // A local builder, separate from the sb field, that collects the failure messages of all
        // downstream re-requests.
        StringBuilder sb = new StringBuilder();

        for (String key : targetBills.keySet()) {
            DynamicObject[] billInfos = targetBills.get(key);
            //确定重新扣减下游的操作
            HashMap<Long, String> idOpMap = new HashMap<>();
            //获取到下游单据初始日期
            HashMap<Long, Date> innitDateMap = new HashMap<>();
            for (DynamicObject billInfo : billInfos) {
                Long billid = billInfo.getLong("id");
                ArrayList<Object> stateList = new ArrayList<>();
                //获取明年一月一日的日期
                Date nextYearDate = getNextYearDate(new Date());
                stateList.add("E");
                stateList.add("F");
                stateList.add("G");
                stateList.add("I");
                String op = "";
                String billstatus = billInfo.getString("billstatus");
                // The original date is captured before any change so that a failed re-request can
                // restore it.
                innitDateMap.put(billid, billInfo.getDate("yrpg_bgdate"));
                // Effective non-request bills are re-requested with audit. All others use submit
                // and, if the parent succeeded, get the new January 1 date. op is never empty, so
                // every bill gets the re-deducted status, but the carried-over flag is set only
                // when err is false.
                if (stateList.contains(billstatus) && !applyName.contains(key)) {
                    op = "audit";
                } else {
                    op = "submit";
                    //只有扣减成功才跟新日期
                    if (!err) {
                        billInfo.set("yrpg_bgdate", nextYearDate);
                    }
                }
                if (!StringUtils.isEmpty(op)) {
                    //只有成功扣减才修改成已重新扣减
                    if (!err){
                        billInfo.set("yrpg_carryovered", true);
                    }
                    idOpMap.put(billid, op);
                    billInfo.set("yrpg_carryoverstatus", "年结已重新扣减");
                }
            }
            //保存下游重新扣减后的状态
            SaveServiceHelper.update(billInfos);
            //当前为下游单据集合，每条单据进行重新扣减
            for (DynamicObject subBill : billInfos) {
                long id = subBill.getLong("id");
                String op = idOpMap.get(id);
                // Each downstream bill passes the parent's id as sourceId, so reimbursement, loan,
                // record and contract bills are re-requested from the loaded bill; a failure
                // restores that bill's own original date.
                String s = reRequestBudget(subBill, key, op, id, innitDateMap.get(id), sourceBill.getLong("id"));
                sb.append(s);
            }
        }

        return sb.toString();
    }

    /**
     * 重新扣减单据预算
     *
     * @param innitDate 原始日期
     * @param sourceId  上游单据id，当前单据自身扣减时为0
     * @return 失败信息，成功时为空串
     */
    private String reRequestBudget(DynamicObject bill, String key, String op, Long id, Date innitDate, Long sourceId) {

        // Returns an empty string on success, or one line naming the bill number and the cause.
        StringBuilder sb = new StringBuilder();
        try {

            log.info("@@扣减key" + key);
            log.info("@@扣减op" + op);
            log.info("@@扣减billno" + bill.getString("billno"));
            // Request-type bills are always re-requested with submit, whatever op the caller
            // passed.
            if (applyName.contains(key)) {
                op = "submit";
            }
            Object result = null;
            //保持原关联关系
            if (reimburName.contains(key) || (("er_dailyloanbill".equals(key)
                    || "yrpg_ebgt_records".equals(key) || "er_contractbill".equals(key)) && sourceId.longValue() != 0L)) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, key);
                result = DispatchServiceHelper.invokeBizService("epm", "eb",
                        "BgControlService", "requestBudget", new Object[]{dynamicObject, op});
            } else {
                result = DispatchServiceHelper.invokeBizService("epm", "eb",
                        "BgControlService", "requestBudget", new Object[]{key, id.toString(), op});
            }

            log.info("@@result" + result);
            // A control result numbered BEYOND is turned into an exception, so it goes through the
            // same revert below as a service failure.
            if (result != null) {
                ControlResult cr = (ControlResult) result;
                String alias = cr.getResult().getNumber();
                if ("BEYOND".equals(alias)) {
                    throw new KDBizException("单据重新扣减预算失败！失败原因码:" + alias);
                }
                log.info("@@alias" + alias);
            }

        } catch (Exception ex) {
            // The revert clears the carried-over flag, restores the original date, saves, and then
            // requests budget again by entity and id with the same op.
            bill.set("yrpg_carryovered", false);
            bill.set("yrpg_carryoverstatus", "年结已返还");
            bill.set("yrpg_bgdate", innitDate);
            SaveServiceHelper.update(bill);

            //重新扣减预算
            DispatchServiceHelper.invokeBizService("epm", "eb",
                    "BgControlService", "requestBudget", new Object[]{key, id.toString(), op});
            sb.append(bill.getString("billno") + "重新扣减失败:" + ex.getMessage() + "\n");
        }
        return sb.toString();
    }

    /**
     * Example: any day in year Y becomes the same day in Y+1, then a day in January of Y+1, and
     * withDayOfYear(1) gives January 1 of Y+1; the time of day is dropped.
     */
    private Date getNextYearDate(Date date) {
        // 将当前日期转换为LocalDate对象
        LocalDate localDate = LocalDate.fromDateFields(date);

        // 获取下一年的1月1日日期
        LocalDate nextYearJanuaryFirst = localDate.withYear(localDate.getYear() + 1).withMonthOfYear(1).withDayOfYear(1);

        // 转换为Date对象
        Date date1 = nextYearJanuaryFirst.toDate();
        return date1;
    }

    //key长的排在前面
    private void sortedMapDes() {
        // Rebuilds targetBills as a LinkedHashMap in descending key-length order; List.sort is
        // stable, so keys of equal length keep their previous order.
        LinkedHashMap<String, DynamicObject[]> sortedMap = new LinkedHashMap<>();
        List<Map.Entry<String, DynamicObject[]>> entryList = new ArrayList<>(targetBills.entrySet());
        entryList.sort((e1, e2) -> e2.getKey().length() - e1.getKey().length());

        for (Map.Entry<String, DynamicObject[]> entry : entryList) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }
        targetBills = sortedMap;

    }

    //key短的在前面
    private void sortedMapAsC() {
        // Works like sortedMapDes but in ascending order, for example yrpg_ebgt_records before
        // er_dailyreimbursebill before er_publicreimbursebill; it also prints each entry to
        // standard output.
        LinkedHashMap<String, DynamicObject[]> sortedMap = new LinkedHashMap<>();
        List<Map.Entry<String, DynamicObject[]>> entryList = new ArrayList<>(targetBills.entrySet());
        entryList.sort(Comparator.comparingInt(e -> e.getKey().length()));

        for (Map.Entry<String, DynamicObject[]> entry : entryList) {
            sortedMap.put(entry.getKey(), entry.getValue());
        }
        sortedMap.forEach((key, value) -> System.out.println(key + " : " + value));
        targetBills = sortedMap;
    }
}
