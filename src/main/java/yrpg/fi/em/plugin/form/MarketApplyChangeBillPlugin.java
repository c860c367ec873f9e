/*
 * Checks a change bill's expense entries and carries changed amounts back to its source. Before a
 * delete button or a submit click, it checks each expense entry's pushed and reimbursed amounts
 * against zero or against the entry's expense amount. After loading, it follows the BOTP tracker
 * from this change bill to its source daily application bill, then to that bill's downstream loan,
 * reimbursement, public reimbursement and contract bills. When at least one such bill exists and
 * every one found is finished, it locks the form. After a successful submit, it writes each
 * changed expense amount back into the matching source entries and saves them; each handler looks
 * up the source link on its own, sharing no fields.
 */
package yrpg.fi.em.plugin.form;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

public class MarketApplyChangeBillPlugin extends AbstractBillPlugIn implements
        Plugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 为这个按钮注册事件监听器。如果你不注册监听，这个按钮是没有办法相应鼠标事件的。
        this.addItemClickListeners("bar_submit");
        this.addItemClickListeners("yrpg_advcontoolbarap6");
    }

    /**
     * Rejects the click by throwing KDBizException on the first offending row, so later rows are
     * not checked.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        final String itemKey = evt.getItemKey();
        if ("yrpg_deleteloancheck1".equals(itemKey)) {
            DynamicObjectCollection billEntry = this.getModel().getEntryEntity(
                    "yrpg_expenseentryentity");

            EntryGrid entryGrid = this
                    .getControl("yrpg_expenseentryentity");
            // The grid's zero-based selected indexes are used directly as indexes into the model's
            // entry collection; the message adds one, so index 2 is reported as row 3.
            int[] selectRowsIndex = entryGrid.getSelectRows();
            for (int rowIndex : selectRowsIndex) {
                DynamicObject selectEntry = billEntry.get(rowIndex);

                BigDecimal pushedamount = selectEntry
                        .getBigDecimal("yrpg_pushedamount");
                BigDecimal reimbursedamount = selectEntry
                        .getBigDecimal("yrpg_reimbursedamount");
                // Any nonzero amount, positive or negative, blocks deletion; only rows where both
                // are exactly zero pass.
                if (pushedamount.compareTo(BigDecimal.ZERO) != 0 || reimbursedamount.compareTo(BigDecimal.ZERO) != 0)
                    throw new KDBizException(
                            "第" + (rowIndex + 1) + "行选中的费用明细存在下游单据（已借金额、已报销金额不为0），不可删除！");

            }
        }

        // On submit, each row's requested expense amount must be at least the sum of its pushed
        // and reimbursed amounts; equality is allowed.
        if ("bar_submit".equals(itemKey)) {
            DynamicObjectCollection billEntry = this.getModel().getEntryEntity(
                    "yrpg_expenseentryentity");
            for (int i = 0; i < billEntry.size(); i++) {
                DynamicObject entry = billEntry.get(i);
                BigDecimal pushedamount = entry.getBigDecimal("yrpg_pushedamount");
                BigDecimal reimbursedamount = entry.getBigDecimal("yrpg_reimbursedamount");
                BigDecimal expenseamount = entry.getBigDecimal("yrpg_expenseamount");
                // Example: expense 100 with pushed 60 and reimbursed 30 compares 100 to 90 and
                // passes, while expense 80 gives a negative comparison and stops the submit at
                // that row.
                if (expenseamount.compareTo((pushedamount.add(reimbursedamount))) < 0) {
                    throw new KDBizException("第" + (i + 1) + "行费用明细申请金额小于已借金额与已报销金额之和，不可提交！");
                }
            }
        }

    }

    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        //获取当前单据id
        Long sourceBillId = Long.parseLong(this.getView().getModel().getValue("id").toString());
        //把调整单id传入
        Map<String, HashSet<Long>> srcBills = BFTrackerServiceHelper.findSourceBills("yrpg_marketapplychange", new Long[]{sourceBillId});
        // flag is only ever switched to false, by any downstream bill that is not finished, while
        // target_status records that at least one downstream bill was found; both must hold to
        // lock, so a bill with no downstream documents stays editable.
        boolean flag = true;
        boolean target_status = false;
        //根据源单id查找日常费用申请单
        HashSet<Long> billIds = srcBills.get("er_dailyapplybill");
        // Without a linked daily application bill, nothing is locked.
        if (null != billIds) {
            // If several source ids are linked, the loop leaves the last one the HashSet iterates
            // over, and only that bill's downstream documents are examined.
            Long dailyapplybillId = null;
            //给日常费用申请单id赋值
            for (Long id : billIds) {
                dailyapplybillId = id;
            }
            //根据日常费用申请单id查找下游单据
            Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("er_dailyapplybill", new Long[]{dailyapplybillId});
            //下游单据：日常费用借款单
            HashSet<Long> jiekuan_ids = targetBills.get("er_dailyloanbill");
            // Each of the four downstream kinds is handled the same way, so one unfinished bill of
            // any kind is enough to keep the form editable.
            if (jiekuan_ids != null && jiekuan_ids.size() > 0) {
                target_status = true;
                //查找该借款单的未偿还金额
                QFilter jiekuanFilter = new QFilter("id", "in", jiekuan_ids);
                QFilter[] jiekuanfilters = {jiekuanFilter};
                DynamicObject[] bills = BusinessDataServiceHelper.load("er_dailyloanbill", "id,payamount,notpayamount", jiekuanfilters);
                // A loan bill counts as finished only when its notpayamount is exactly zero.
                for (DynamicObject bill : bills) {
                    //获取未偿金额
                    BigDecimal notpayamount = bill.getBigDecimal("notpayamount");
                    //判断未偿还金额是否为0
                    if (notpayamount.compareTo(new BigDecimal("0")) != 0) {
                        //单据未完结
                        flag = false;
                    }
                }
            }
            //查找日常费用报销单
            HashSet<Long> baoxiao_ids = targetBills.get("er_dailyreimbursebill");
            if (baoxiao_ids != null && baoxiao_ids.size() > 0) {
                target_status = true;
                //查找该报销单的未付金额
                QFilter baoxiaoFilter = new QFilter("id", "in", baoxiao_ids);
                QFilter[] baoxiaofilters = {baoxiaoFilter};
                DynamicObject[] bills = BusinessDataServiceHelper.load("er_dailyreimbursebill", "id,payedamount,notpayamount", baoxiaofilters);
                // Reimbursement bills use the same zero-notpayamount test as loan bills.
                for (DynamicObject bill : bills) {
                    //获取未付金额
                    BigDecimal notpayamount = bill.getBigDecimal("notpayamount");
                    //判断未付金额是否为0
                    if (notpayamount.compareTo(new BigDecimal("0")) != 0) {
                        //单据未完结
                        flag = false;
                    }
                }
            }
            //查找对公费用报销单
            HashSet<Long> duigong_ids = targetBills.get("er_publicreimbursebill");
            if (duigong_ids != null && duigong_ids.size() > 0) {
                target_status = true;
                //查找该报销单的未付金额
                QFilter duigongFilter = new QFilter("id", "in", duigong_ids);
                QFilter[] duigongfilters = {duigongFilter};
                DynamicObject[] bills = BusinessDataServiceHelper.load("er_publicreimbursebill", "id,payedamount,notpayamount", duigongfilters);
                // Public reimbursement bills use the same zero-notpayamount test.
                for (DynamicObject bill : bills) {
                    //获取未付金额
                    BigDecimal notpayamount = bill.getBigDecimal("notpayamount");
                    //判断未付金额是否为0
                    if (notpayamount.compareTo(new BigDecimal("0")) != 0) {
                        //单据未完结
                        flag = false;
                    }
                }
            }
            //查找合同单
            HashSet<Long> hetong_ids = targetBills.get("er_contractbill");
            if (hetong_ids != null && hetong_ids.size() > 0) {
                target_status = true;
                //检查合同单状态是否为D或E
                QFilter hetongFilter = new QFilter("id", "in", hetong_ids);
                QFilter[] hetongfilters = {hetongFilter};
                DynamicObject[] bills = BusinessDataServiceHelper.load("er_contractbill", "id,billstatus", hetongfilters);
                for (DynamicObject bill : bills) {
                    String billstatus = bill.getString("billstatus");
                    // Contract bills are judged by status instead of amount; any status other than
                    // D or E, including null, clears flag.
                    if (!"D".equals(billstatus) && !"E".equals(billstatus)) {
                        //未完结
                        flag = false;
                    }
                }
            }
            // Example: one loan bill with notpayamount 0 alone locks the form, but adding a
            // reimbursement bill with notpayamount 50 clears flag and nothing is locked.
            if (flag && target_status) {
                //锁定表头
                this.getView().setEnable(false, new String[]{"flex_baseinfo", "expenseentryentity", "yrpg_advconap7", "yrpg_advconap8", "flexpanelap"});
                //获取当前费用明细分录
                DynamicObjectCollection billDetail = this.getView().getModel().getEntryEntity("yrpg_expenseentryentity");
                // Beyond the panel-level lock, disables a fixed list of entry fields row by row,
                // only on rows that already carry a nonzero pushed or reimbursed amount.
                for (int i = 0; i < billDetail.size(); i++) {
                    //获取当前分录行
                    DynamicObject adv = billDetail.get(i);
                    BigDecimal pushedamount = adv.getBigDecimal("yrpg_pushedamount");
                    BigDecimal reimbursedamount = adv.getBigDecimal("yrpg_reimbursedamount");
                    if (pushedamount.compareTo(BigDecimal.ZERO) != 0 || reimbursedamount.compareTo(BigDecimal.ZERO) != 0) {
                        //锁定已有下游金额的行
                        this.getView().setEnable(false, i, new String[]{"yrpg_entrycostdept", "yrpg_entrycostcompany"
                                , "yrpg_std_entrycostcenter", "yrpg_expenseitem", "yrpg_costelem", "yrpg_product"
                                , "yrpg_business", "yrpg_rdprojects", "yrpg_overdesc", "yrpg_happendate"
                                , "yrpg_budgetamount", "yrpg_budgetmsg", "yrpg_entrycurrency", "yrpg_expquotetype"
                                , "yrpg_feestandarddesc", "yrpg_feestandardamt", "yrpg_expeapproveamount", "yrpg_expeapprovecurramoun"
                                , "yrpg_orgiexpebalanceamoun", "yrpg_expebalanceamount", "yrpg_reimbursedamount", "yrpg_reimbursedcurramount"
                                , "yrpg_canloanamount", "yrpg_canloancurramount", "yrpg_pushedamount", "yrpg_pushedcurramount"
                                , "yrpg_mobiledeldoneflag", "yrpg_exporiwithholdingamo", "yrpg_expwithholdingamount", "yrpg_speaker"
                                , "yrpg_hospital", "yrpg_grade", "yrpg_applyproject", "yrpg_place"
                                , "yrpg_accountentity"});
                    }
                }
            }
        }
    }

    /**
     * Only delegates to the base class.
     */
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        // Runs only after the submit operation reports success; the null check guards operations
        // that return no result.
        if ("submit".equals(evt.getOperateKey()) && evt.getOperationResult() != null && evt.getOperationResult().isSuccess()) {
            IDataModel bill = this.getView().getModel();
            DynamicObjectCollection advconap3 = bill.getEntryEntity("yrpg_expenseentryentity");
            // Looks up the source daily application bill again, since the afterLoadData lookup is
            // not kept.
            Map<String, HashSet<Long>> srcBills = BFTrackerServiceHelper.findSourceBills("yrpg_marketapplychange", new Long[]{Long.parseLong(bill.getValue("id").toString())});
            HashSet<Long> feeIds = srcBills.get("er_dailyapplybill");
            if (feeIds != null && feeIds.size() > 0) {
                QFilter feeFilter = new QFilter("id", "in", feeIds);
                QFilter[] feefilters = {feeFilter};
                // Only the listed fields are loaded, and these loaded objects are what gets saved
                // below.
                DynamicObject[] dailyBills = BusinessDataServiceHelper.load("er_dailyapplybill", "id,expenseentryentity.expenseamount,expenseentryentity.id,expenseentryentity.orgiexpebalanceamount,expenseentryentity.canloanamount", feefilters);
                for (DynamicObject dailyBill : dailyBills) {
                    DynamicObjectCollection expenseentryentity = dailyBill.getDynamicObjectCollection("expenseentryentity");
                    for (int m = 0; m < expenseentryentity.size(); m++) {
                        DynamicObject item = expenseentryentity.get(m);
                        BigDecimal expenseamount = item.getBigDecimal("expenseamount");
                        BigDecimal orgiexpebalanceamount = item.getBigDecimal("orgiexpebalanceamount");
                        BigDecimal canloanamount = item.getBigDecimal("canloanamount");

                        // Source entries are matched to change-bill rows by comparing the source
                        // entry id with each row's yrpg_bigintfield.
                        Long expenseentryentity_id = item.getLong("id");
                        for (int i = 0; i < advconap3.size(); i++) {
                            DynamicObject adv = advconap3.get(i);
                            Long adv_id = adv.getLong("yrpg_bigintfield");
                            // The first matching row wins and the break skips the rest; a source
                            // entry with no match is left unchanged.
                            if (expenseentryentity_id.equals(adv_id)) {
                                BigDecimal expenseamount_2 = adv.getBigDecimal("yrpg_expenseamount");
                                // Both branches shift the balance and loanable amount by the new
                                // amount minus the old. Example: old 100, balance 40, loanable 70,
                                // new 80 gives 80, 20 and 50. With a new amount of 120 instead,
                                // the result is 120, 60 and 90. An equal amount changes nothing.
                                if (expenseamount_2.compareTo(expenseamount) < 0) {
                                    item.set("expenseamount", expenseamount_2);
                                    item.set("orgiexpebalanceamount", orgiexpebalanceamount.subtract(expenseamount).add(expenseamount_2));
                                    item.set("canloanamount", canloanamount.subtract(expenseamount).add(expenseamount_2));

                                } else if (expenseamount_2.compareTo(expenseamount) > 0) {
                                    item.set("expenseamount", expenseamount_2);
                                    item.set("orgiexpebalanceamount", orgiexpebalanceamount.add(expenseamount_2).subtract(expenseamount));
                                    item.set("canloanamount", canloanamount.add(expenseamount_2).subtract(expenseamount));
                                }
                                break;
                            }
                        }
                    }
                }
                // Saves every loaded source bill in one call, including those whose entries were
                // not changed.
                SaveServiceHelper.save(dailyBills);
            }

        }
    }
}
