/*
 * Checks a trip reimbursement bill's cost-share entry (yrpg_shareinfoentry) and adds one error
 * message per broken rule instead of throwing. validate runs two independent checks on each bill
 * flagged yrpg_isnohistory. validateRowSumAmount compares the share rows with the upstream trip
 * request's per-person, per-cost-center amounts. validateRowItemAmount compares the share rows
 * with the bill's own expense details by category and, for hotel-shared rows, per parent hotel
 * order. The two checks share no state; both read the bill passed in and report on the same data
 * entity, so one bill can collect several messages.
 */
package yrpg.fi.em.plugin.operate;

import com.alibaba.druid.util.StringUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 出差费用报销单分摊明细校验
 */
class TripReimburseCostShareValidator extends AbstractValidator {
    private static String TOOlBAR = "yrpg_caspayinfo_toolbar";
    private static String HOTEL_SHARE = "yrpg_hotelshare";
    private static String SHARE_INFO_ENTRY = "yrpg_shareinfoentry";
    private static String IS_HOTEL_SHARE = "yrpg_ishotelshare";
    private static String TRIP_USER = "yrpg_tripuser";
    private static String HOTEL_BILL = "yrpg_hotelbill";
    private static String TRI_REQ = "er_tripreqbill";
    private static String COST_CENTER = "yrpg_costcenter";

    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject tripReimburseBill = dataEntity.getDataEntity();
            // Bills whose yrpg_isnohistory flag is false get neither check, so this validator adds
            // no message for them.
            if (!tripReimburseBill.getBoolean("yrpg_isnohistory")) {
                continue;
            }
            // 申请人、成本中心分摊明细总金额<=上游申请单分摊金额
            validateRowSumAmount(tripReimburseBill, dataEntity);
            // 分摊明细各科目金额总和 = 单据各科目金额
            validateRowItemAmount(tripReimburseBill, dataEntity);
        }

    }

    /**
     * 申请人、成本中心分摊明细总金额<=上游申请单分摊金额
     */
    private void validateRowSumAmount(DynamicObject tripReimburseBill, ExtendedDataEntity dataEntity) {
        // 获取当次报销分摊明细中，同一申请单分摊行的金额总和map
        HashMap<String, BigDecimal> relateMap = new HashMap<>();
        // Without an upstream source bill id there is nothing to compare against, so this check
        // ends with no message; the Long.parseLong below relies on this id being numeric text.
        String sourceBillId = tripReimburseBill.getString("sourcebillid");
        if (StringUtils.isEmpty(sourceBillId)) {
            return;
        }
        // 查询对应申请单的金额
        DynamicObject tripReqBill = BusinessDataServiceHelper.loadSingle(TRI_REQ,
                "yrpg_shareinfoentry,yrpg_shareinfoentry.yrpg_tripuser,yrpg_shareinfoentry.yrpg_costcenter,yrpg_shareinfoentry.yrpg_amount",
                new QFilter[]{new QFilter("id", "=", Long.parseLong(sourceBillId))});
        // A source id that matches no trip request also ends this check without a message.
        if (tripReqBill == null) {
            return;
        }

        // 申请人、成本中心分摊明细总金额
        DynamicObjectCollection shareInfoEntry = tripReimburseBill.getDynamicObjectCollection(
                "yrpg_shareinfoentry");
        // Groups this bill's share rows by yrpg_entryid, which the second loop matches against the
        // id of a request share row. Example: two rows with entry id X totalling 100 and 50 leave
        // X mapped to 150.
        for (DynamicObject entryEntity : shareInfoEntry) {
            String entryId = entryEntity.getString("yrpg_entryid");
            BigDecimal sharOtherAmount = entryEntity.getBigDecimal(
                    "yrpg_nomonthamount") == null ? BigDecimal.ZERO : entryEntity.getBigDecimal(
                    "yrpg_nomonthamount");
            BigDecimal shareTrainAmount = entryEntity.getBigDecimal(
                    "yrpg_trainamount") == null ? BigDecimal.ZERO : entryEntity.getBigDecimal(
                    "yrpg_trainamount");
            BigDecimal shareAirTicketAmount = entryEntity.getBigDecimal(
                    "yrpg_airticketamount") == null ? BigDecimal.ZERO : entryEntity.getBigDecimal(
                    "yrpg_airticketamount");
            BigDecimal shareHotelAmount = entryEntity.getBigDecimal(
                    "yrpg_hotelamount") == null ? BigDecimal.ZERO : entryEntity.getBigDecimal(
                    "yrpg_hotelamount");
            // A row's total is its non-monthly, train, air ticket and hotel amounts added
            // together, each taken as zero when null.
            BigDecimal sumAmt = sharOtherAmount.add(shareTrainAmount).add(shareAirTicketAmount).add(shareHotelAmount);
            if (relateMap.containsKey(entryId)) {
                sumAmt = sumAmt.add(relateMap.get(entryId));
            }
            relateMap.put(entryId, sumAmt);
        }
        // Each request share row is checked against the reimbursed total for its id; with the
        // example above and a requested amount of 120, 150 exceeds it and an error naming the
        // person and cost center is added.
        for (DynamicObject entry : tripReqBill.getDynamicObjectCollection("yrpg_shareinfoentry")) {
            BigDecimal sumAmt = BigDecimal.ZERO;
            String entryId = entry.getString("id");
            String userName = entry.getDynamicObject(TRIP_USER).getString("name");
            BigDecimal reqAmount = entry.getBigDecimal("yrpg_amount") == null ? BigDecimal.ZERO : entry.getBigDecimal(
                    "yrpg_amount");
            String costCenterName = entry.getDynamicObject(COST_CENTER).getString("name");
            // Request rows that no share row of this bill references are compared with a total of
            // zero.
            sumAmt = relateMap.getOrDefault(entryId, BigDecimal.ZERO);
            // 申请人、成本中心分摊明细总金额>上游申请单分摊金额
            if (sumAmt.compareTo(reqAmount) > 0) {
                // doubleValue only formats the numbers for the message; the comparison above is
                // made on the BigDecimal values.
                this.addErrorMessage(dataEntity,
                        String.format("申请人(%s)，成本中心(%s)分摊明细总金额(%s)大于上游申请单对应申请金额(%s)！",
                                userName, costCenterName, sumAmt.doubleValue(), reqAmount.doubleValue()));
            }
        }
    }

    /**
     * 分摊明细各科目金额总和 = 单据各科目金额
     */
    private void validateRowItemAmount(DynamicObject tripReimburseBill, ExtendedDataEntity dataEntity) {
        // 费用总金额
        BigDecimal trainAmount = BigDecimal.ZERO;
        BigDecimal airTicketAmount = BigDecimal.ZERO;
        BigDecimal hotelAmount = BigDecimal.ZERO;
        BigDecimal otherAmount = BigDecimal.ZERO;
        // 费用分摊总金额
        BigDecimal shareTrainAmount = BigDecimal.ZERO;
        BigDecimal shareAirTicketAmount = BigDecimal.ZERO;
        BigDecimal shareHotelAmount = BigDecimal.ZERO;
        BigDecimal sharOtherAmount = BigDecimal.ZERO;
        // 1、计算单据各费用金额总和
        // 遍历行程卡片
        DynamicObjectCollection reimburseBillTripEntrys = tripReimburseBill.getDynamicObjectCollection("tripentry");
        // First pass: sums the bill's own expense details by category across every trip card and
        // its expense rows.
        for (DynamicObject tripEntry : reimburseBillTripEntrys) {
            DynamicObjectCollection entryEntitys = tripEntry.getDynamicObjectCollection("entryentity");
            // 遍历费用明细
            for (DynamicObject entryEntity : entryEntitys) {
                // 订单号
                String orderNum = entryEntity.getString("ordernum");
                BigDecimal amount = entryEntity.getBigDecimal(
                        "orientryappamount") == null ? BigDecimal.ZERO : entryEntity.getBigDecimal("orientryappamount");
                // 若订单号为空，为非月结
                if (StringUtils.isEmpty(orderNum)) {
                    // A row without an order number goes to the non-monthly total, whatever its
                    // expense item is.
                    otherAmount = otherAmount.add(amount);
                    continue;
                }
                DynamicObject expenseItem = entryEntity.getDynamicObject("expenseitem");
                // Rows with an order number are bucketed by the expense item's longnumber; a
                // missing item becomes an empty string and, like any code not listed, adds to no
                // total.
                switch (expenseItem == null ? "" : expenseItem.getString("longnumber")) {
                    case "006":
                        // 火车费
                        trainAmount = trainAmount.add(amount);
                        break;
                    case "001":
                        // 飞机费
                        airTicketAmount = airTicketAmount.add(amount);
                        break;
                    case "002":
                        // 酒店费
                        hotelAmount = hotelAmount.add(amount);
                }
            }
        }

        // 记录父订单号下，金额总和map
        Map<String, BigDecimal> hotelAmountMap = new HashMap<>();
        // 记录父订单号下，分摊金额总和map
        Map<String, BigDecimal> shareHotelAmountMap = new HashMap<>();
        // 记录父订单号下，所在分摊明细行号
        Map<String, String> rowMap = new HashMap<>();
        // 2、遍历分摊明细，按各个费用类别汇总，遍历的同时验证酒店费用各行总和=父订单号下总和
        // 遍历分摊明细
        DynamicObjectCollection shareInfoEntrys = tripReimburseBill.getDynamicObjectCollection(
                "yrpg_shareinfoentry");
        // One-based share row number, used only in messages.
        int i = 0;

        for (DynamicObject entryEntity : shareInfoEntrys) {
            i += 1;
            // The category totals take in every share row, including rows that the hotel checks
            // below skip or report.
            sharOtherAmount = sharOtherAmount.add(entryEntity.getBigDecimal(
                    "yrpg_nomonthamount") == null ? BigDecimal.ZERO : entryEntity.getBigDecimal("yrpg_nomonthamount"));
            shareTrainAmount = shareTrainAmount.add(entryEntity.getBigDecimal(
                    "yrpg_trainamount") == null ? BigDecimal.ZERO : entryEntity.getBigDecimal("yrpg_trainamount"));
            shareAirTicketAmount = shareAirTicketAmount.add(entryEntity.getBigDecimal(
                    "yrpg_airticketamount") == null ? BigDecimal.ZERO : entryEntity.getBigDecimal("yrpg_airticketamount"));
            shareHotelAmount = shareHotelAmount.add(
                    entryEntity.getBigDecimal("yrpg_hotelamount") == null ? BigDecimal.ZERO : entryEntity.getBigDecimal("yrpg_hotelamount"));

            // 是否酒店共享字段为是，需校验酒店明细各行的金额总和 = 对应父订单金额是否相等
            if (!entryEntity.getBoolean(IS_HOTEL_SHARE)) {
                continue;
            }
            // 酒店费用单
            DynamicObject hotelBill = entryEntity.getDynamicObject(HOTEL_BILL);
            // A hotel-shared row without a hotel bill is reported and left out of the per-order
            // maps.
            if (hotelBill == null) {
                this.addErrorMessage(dataEntity, String.format("分摊明细第(%s)行未选择酒店费用单！", i));
                continue;
            }
            // 查询酒店费用单的父订单号
            DynamicObject hotelBillInfo = QueryServiceHelper.queryOne(
                    "er_hotelbill",
                    "parentordernum",
                    new QFilter[]{new QFilter("id", "=", hotelBill.getLong("id"))}
            );
            if (hotelBillInfo == null) {
                this.addErrorMessage(dataEntity, String.format("分摊明细第(%s)行酒店费用单不存在！", i));
                continue;
            }
            String parentOrderNum = hotelBillInfo.getString("parentordernum");
            // A row whose hotel bill has no parent order number is dropped from the per-order
            // check without a message.
            if (StringUtils.isEmpty(parentOrderNum)) {
                continue;
            }
            // Collects the row numbers under each parent order for the message; for example, rows
            // 2 and 5 under the same order give "2,5".
            rowMap.put(parentOrderNum, rowMap.containsKey(parentOrderNum) ? rowMap.get(parentOrderNum) + "," + i : i + "");
            // 分摊行的房价金额
            BigDecimal hotelAmount1 = entryEntity.getBigDecimal("yrpg_holtelamount");
            // Sums the room price field yrpg_holtelamount per parent order, while the next map
            // sums the shared hotel amount yrpg_hotelamount for the same rows.
            hotelAmountMap.put(parentOrderNum,
                    hotelAmountMap.containsKey(parentOrderNum) ? hotelAmountMap.get(parentOrderNum).add(hotelAmount1) : hotelAmount1);

            BigDecimal shareHotelAmount1 = entryEntity.getBigDecimal("yrpg_hotelamount");
            shareHotelAmountMap.put(parentOrderNum,
                    shareHotelAmountMap.containsKey(parentOrderNum) ? shareHotelAmountMap.get(parentOrderNum).add(shareHotelAmount1) : shareHotelAmount1);
        }
        // Example: rows 2 and 5 under order P with room prices 300 and 300 and shared amounts 250
        // and 350 give 600 against 600, so no message; shared amounts of 250 and 300 would report
        // rows "2,5" with 600 against 550.
        for (Map.Entry<String, BigDecimal> entry : hotelAmountMap.entrySet()) {
            if (entry.getValue().compareTo(shareHotelAmountMap.get(entry.getKey())) != 0) {
                this.addErrorMessage(dataEntity,
                        String.format("分摊明细第(%s)行,父订单号(%s),房价总金额(%s)不等于该父订单下的分摊总金额(%s)！",
                                rowMap.get(entry.getKey()), entry.getKey(), hotelAmountMap.get(entry.getKey()), shareHotelAmountMap.get(entry.getKey())));
            }
        }
        // 分摊明细火车费总和 = 单据火车费
        if (shareTrainAmount.compareTo(trainAmount) != 0) {
            // Reported when the share rows' train total differs from the bill's; compareTo ignores
            // scale, so 100.0 and 100.00 count as equal here and in the three checks below.
            this.addErrorMessage(dataEntity,
                    String.format("分摊明细火车票月结总金额(%s)不等于单据火车月结金额(%s)！", shareTrainAmount.doubleValue(),
                            trainAmount.doubleValue()));
        }
        // 分摊明细飞机票总和 = 单据飞机票
        if (shareAirTicketAmount.compareTo(airTicketAmount) != 0) {
            this.addErrorMessage(dataEntity,
                    String.format("分摊明细飞机票月结总金额(%s)不等于单据飞机票月结金额(%s)！", shareAirTicketAmount.doubleValue(),
                            airTicketAmount.doubleValue()));
        }
        // 分摊明细酒店费总和 = 单据酒店费
        if (shareHotelAmount.compareTo(hotelAmount) != 0) {
            this.addErrorMessage(dataEntity,
                    String.format("分摊明细酒店月结总金额(%s)不等于单据酒店月结金额(%s)！", shareHotelAmount.doubleValue(),
                            hotelAmount.doubleValue()));
        }
        // 分摊明细非月结总和 = 单据非月结
        if (sharOtherAmount.compareTo(otherAmount) != 0) {
            // Non-monthly share amounts are compared with the total of expense rows that had no
            // order number, as summed in the first pass.
            this.addErrorMessage(dataEntity,
                    String.format("分摊明细非月结总金额(%s)不等于单据非月结金额(%s)！", sharOtherAmount.doubleValue(),
                            otherAmount.doubleValue()));
        }
    }
}
