/*
 * Checks and runs the push of a daily application bill into downstream bills. For the five push
 * item keys, beforeItemClick requires bill status E. For the change key it also follows tracked
 * downstream bills. It blocks the change if a loan, reimbursement or public reimbursement bill
 * still has a nonzero unpaid amount, or if a contract bill is in a status other than D or E.
 * itemClick turns the selected expense entry rows into push arguments and picks the target entity
 * and conversion rule by item key. It then pushes and hands the generated bills to
 * showTargetBillForm, which opens the first one in a modal window.
 */
package yrpg.fi.em.plugin.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

public class DailyApplyBillPlugin extends AbstractBillPlugIn {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Item clicks on the toolbar with key advcontoolbarap3 reach beforeItemClick and itemClick
        // below.
        this.addItemClickListeners(new String[]{"advcontoolbarap3"});
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // A status must be set here, because toString is called on it without a null check.
        Object billstatus = this.getView().getModel().getValue("billstatus");
        String status = billstatus.toString();
        Map<String, HashSet<Long>> targetBills;
        // Any other item key returns at once, so ordinary toolbar buttons pass without the status
        // or downstream checks.
        if (!"yrpg_baoxiao".equals(itemKey) && !"yrpg_jiekuan".equals(itemKey) && !"yrpg_duigong".equals(itemKey) && !"yrpg_activity_change".equals(itemKey) && !"yrpg_hetong".equals(itemKey)) {
            return;
        } else if (!"E".equals(status)) {
            throw new KDBizException("只有审核通过才可以进行变更/报销/借款/下推合同等操作！");
        } else {
            if ("yrpg_activity_change".equals(itemKey)) {
                // A change is only allowed when no downstream bill is still in progress
                targetBills = BFTrackerServiceHelper.findTargetBills("er_dailyapplybill", new Long[]{Long.parseLong(this.getModel().getValue("id").toString())});
                HashSet<Long> jiekuan_ids = targetBills.get("er_dailyloanbill");
                HashSet<Long> baoxiao_ids;
                // The size check skips the load when the id set is empty, so no query is built
                // with an empty in-list.
                if (jiekuan_ids != null && jiekuan_ids.size() > 0) {
                    QFilter jiekuanFilter = new QFilter("id", "in", jiekuan_ids);
                    QFilter[] jiekuanfilters = new QFilter[]{jiekuanFilter};
                    DynamicObject[] bills = BusinessDataServiceHelper.load("er_dailyloanbill", "id,payamount,notpayamount", jiekuanfilters);

                    for (DynamicObject bill : bills) {
                        BigDecimal notpayamount = bill.getBigDecimal("notpayamount");
                        // compareTo is used rather than equals so that the scale is ignored. For
                        // example, 0.00 passes as zero, while 0.01 throws.
                        if (notpayamount.compareTo(new BigDecimal("0")) != 0) {
                            throw new KDBizException("该单据已存在在途中的借款单");
                        }
                    }
                }

                // The same zero-unpaid rule is applied to reimbursement bills generated from this
                // bill.
                baoxiao_ids = targetBills.get("er_dailyreimbursebill");
                if (baoxiao_ids != null && baoxiao_ids.size() > 0) {
                    QFilter baoxiaoFilter = new QFilter("id", "in", baoxiao_ids);
                    QFilter[] baoxiaofilters = new QFilter[]{baoxiaoFilter};
                    DynamicObject[] bills = BusinessDataServiceHelper.load("er_dailyreimbursebill", "id,payedamount,notpayamount", baoxiaofilters);

                    for (DynamicObject bill : bills) {
                        BigDecimal notpayamount = bill.getBigDecimal("notpayamount");
                        if (notpayamount.compareTo(new BigDecimal("0")) != 0) {
                            throw new KDBizException("该单据已存在在途中的报销单");
                        }
                    }
                }

                // The same rule is applied to public reimbursement bills. The filter array
                // declared here is reused for the contract query below.
                HashSet<Long> duigong_ids = targetBills.get("er_publicreimbursebill");
                QFilter[] duigongfilters;
                if (duigong_ids != null && duigong_ids.size() > 0) {
                    QFilter duigongFilter = new QFilter("id", "in", duigong_ids);
                    duigongfilters = new QFilter[]{duigongFilter};
                    DynamicObject[] bills = BusinessDataServiceHelper.load("er_publicreimbursebill", "id,payedamount,notpayamount", duigongfilters);

                    for (DynamicObject bill : bills) {
                        BigDecimal notpayamount = bill.getBigDecimal("notpayamount");
                        if (notpayamount.compareTo(new BigDecimal("0")) != 0) {
                            throw new KDBizException("该单据已存在在途中的对公报销单");
                        }
                    }
                }

                HashSet<Long> hetong_ids = targetBills.get("er_contractbill");
                if (hetong_ids != null && hetong_ids.size() > 0) {
                    QFilter hetongFilter = new QFilter("id", "in", hetong_ids);
                    duigongfilters = new QFilter[]{hetongFilter};
                    // Every loaded contract bill must be in status D or E. The first one in any
                    // other status ends the loop. For example, statuses E, A give allChecked false
                    // and throw.
                    boolean allChecked = true;
                    DynamicObject[] bills = BusinessDataServiceHelper.load("er_contractbill", "id,billstatus", duigongfilters);

                    for (DynamicObject bill : bills) {
                        String billstatus2 = bill.getString("billstatus");
                        if (!"D".equals(billstatus2) && !"E".equals(billstatus2)) {
                            allChecked = false;
                            break;
                        }
                    }

                    if (!allChecked) {
                        throw new KDBizException("该单据已存在在途中的合同台账单");
                    }
                }
            }

        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // These are the same five keys that beforeItemClick checked, so by this point the status
        // is E.
        if ("yrpg_baoxiao".equals(itemKey) || "yrpg_jiekuan".equals(itemKey) || "yrpg_duigong".equals(itemKey) || "yrpg_activity_change".equals(itemKey) || "yrpg_hetong".equals(itemKey)) {
            EntryGrid entryGrid = (EntryGrid)this.getControl("expenseentryentity");
            // The returned values are indices into the expenseentryentity collection read below,
            // and are used to pick the chosen rows.
            int[] selectRowsIndex = entryGrid.getSelectRows();
            if (selectRowsIndex.length == 0) {
                throw new KDBizException("请先勾选费用明细行！");
            }

            Object id = this.getModel().getValue("id");
            List<ListSelectedRow> selectedRows = new ArrayList<>(selectRowsIndex.length);
            DynamicObjectCollection billEntry = this.getModel().getEntryEntity("expenseentryentity");

            // Each selected row becomes a ListSelectedRow that carries the bill id plus the entry
            // primary key, so only those expense lines are converted.
            for (int rowIndex : selectRowsIndex) {
                DynamicObject selectEntry = billEntry.get(rowIndex);
                Object selectPkValue = selectEntry.getPkValue();
                ListSelectedRow selectedRow = new ListSelectedRow(id);
                selectedRow.setEntryEntityKey("expenseentryentity");
                selectedRow.setEntryPrimaryKeyValue(selectPkValue);
                selectedRows.add(selectedRow);
            }

            PushArgs pushArgs = new PushArgs();
            // targetCode stays empty only if no branch below matches, which the key check above
            // rules out.
            String targetCode = "";

            // Each item key fixes both the target entity and the conversion rule id used for the
            // push.
            if ("yrpg_baoxiao".equals(itemKey)) {
                targetCode = "er_dailyreimbursebill";
                pushArgs.setRuleId("1874749658866177024");
            } else if ("yrpg_jiekuan".equals(itemKey)) {
                targetCode = "er_dailyloanbill";
                pushArgs.setRuleId("1879682275562499072");
            } else if ("yrpg_duigong".equals(itemKey)) {
                targetCode = "er_publicreimbursebill";
                pushArgs.setRuleId("1875486181072836608");
            } else if ("yrpg_activity_change".equals(itemKey)) {
                targetCode = "yrpg_marketapplychange";
                pushArgs.setRuleId("1889947395232386048");
            } else if ("yrpg_hetong".equals(itemKey)) {
                targetCode = "er_contractbill";
                pushArgs.setRuleId("1889948641217498112");
            }

            // The source entity number comes from the current model, so the push works from
            // whichever bill type this form is showing.
            pushArgs.setSourceEntityNumber(this.getModel().getDataEntityType().getName());
            pushArgs.setTargetEntityNumber(targetCode);
            pushArgs.setHasRight(false);
            pushArgs.setDefOrgId(0L);
            // Building the conversion report makes per-bill reports available through
            // getBillReports for the failure message below.
            pushArgs.setBuildConvReport(true);
            pushArgs.setSelectedRows(selectedRows);
            ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
            if (!pushResult.isSuccess()) {
                String errMessage = pushResult.getMessage();
                String billMessage = "";
                List<SourceBillReport> billReports = pushResult.getBillReports();

                // When several source bills fail, the message of the last failing report is kept.
                for (SourceBillReport billReport : billReports) {
                    if (!billReport.isSuccess()) {
                        billMessage = billReport.getFailMessage();
                    }
                }

                // The overall result message is used only when no bill report gave a failure
                // message.
                if (billMessage.length() > 0) {
                    throw new KDBizException("下推失败:" + billMessage);
                } else {
                    throw new KDBizException("下推失败:" + errMessage);
                }
            } else {
                MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetCode);
                // The generated bills are loaded as the target entity type. Their reference fields
                // are filled through BusinessDataReader.loadRefence.
                List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(new IRefrencedataProvider() {
                    public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                        BusinessDataReader.loadRefence(objs, dType);
                    }
                }, targetMainType);
                this.showTargetBillForm(targetBillObjs, targetCode);
            }
        }
    }

    private void showTargetBillForm(List<DynamicObject> targetBillObjs, String targetCode) {
        // An empty result shows nothing. When several bills are generated, only the first one is
        // opened.
        if (!targetBillObjs.isEmpty()) {
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setPkId(targetBillObjs.get(0).getPkValue());
            billShowParameter.setFormId(targetCode);
            billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(billShowParameter);
        }
    }
}
