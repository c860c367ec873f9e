/*
 * Repairs the deduction entries (yrpg_entryentity) of public reimbursement bills picked in a
 * report. The "alterdata" toolbar item collects the bill numbers of the selected rows, loads those
 * bills and passes them to doProcess in chunks of 50. For each bill, doProcess asks getSourceBill
 * for the distinct contract project entries. It then rebuilds the deduction rows either from the
 * expense rows' project links (insertEntry) or from one contract project entry (insertEntry1),
 * flags yrpg_alter and saves. The count and contrats fields carry results into the closing tip,
 * and "yrpg_selectall" selects every report row.
 */
package yrpg.fi.em.plugin.operate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

public class DailyReimBursAdvCoNaPoffApplyReportFormPlugin extends AbstractReportFormPlugin implements Plugin {
    private static final Log log = LogFactory.getLog(DailyReimBursAdvCoNaPoffApplyReportFormPlugin.class);
    /**
     * Number of bills saved by doProcess; it is only incremented and never reset here, so repeated
     * clicks on the same plugin instance add up.
     */
    private long count = 0L;
    /**
     * Bill numbers skipped because getSourceBill returned more than one contract project entry;
     * never cleared here, so it also grows across clicks.
     */
    private ArrayList<String> contrats = new ArrayList<>();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Needed so itemClick receives the toolbar items "alterdata" and "yrpg_selectall".
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("alterdata".equals(itemKey)) {
            ReportList reportList = (ReportList) this.getControl("reportlistap");
            // Only the selected rows are repaired; with no selection billNos stays empty.
            int[] rows = reportList.getEntryState().getSelectedRows();
            ArrayList<String> billNos = new ArrayList<>();
            for (int index : rows) {
                DynamicObject rowData = reportList.getReportModel().getRowData(index);
                billNos.add(rowData.getString("billno"));
            }
            // Holds the header flag, the expense and deduction entry fields that doProcess reads
            // and the insert methods write, and the contract ids that getSourceBill loads.
            String select = "billno,yrpg_alter,yrpg_entryentity,expenseentryentity,expenseentryentity.entrycurrency,expenseentryentity.expeapproveamount,expenseentryentity.entryprojectno,expenseentryentity.yrpg_projectnoid,expenseentryentity.yrpg_projectnoentryid,yrpg_entryentity.yrpg_expeapproveamount,yrpg_entryentity.yrpg_wbcuramount,yrpg_entryentity.yrpg_wbamount,yrpg_entryentity.yrpg_entryprojectno,yrpg_entryentity.yrpg_projectnoid1,yrpg_entryentity.yrpg_projectnoentryid1,contractentry,contractentry.contractsid";
            DynamicObject[] bills = BusinessDataServiceHelper.load("er_publicreimbursebill", select,
                    new QFilter[]{new QFilter("billno", "in", billNos)});
            ArrayList<DynamicObject> list = new ArrayList<>(Arrays.asList(bills));
            // 分割50
            List<List<DynamicObject>> lists = splitArrayList(list, 50);
            for (List<DynamicObject> dynamicObjectList : lists) {
                doProcess(dynamicObjectList);
            }
            log.info("@@关联多个合同或相同合同多个立项明细行的单号" + contrats);
            // bills.length counts loaded bills and count counts saved ones, so the gap is the
            // skipped or unmatched bills.
            this.getView().showTipNotification("实际加载" + bills.length + "条数据;修复了" + count + "条;关联多合同单据:" + contrats);
        } else if ("yrpg_selectall".equals(itemKey)) {
            ReportList reportList = (ReportList) this.getControl("reportlistap");
            int rowCount = reportList.getReportModel().getRowCount();
            // For rowCount 3 this passes [1, 2, 3] to selectRows.
            int[] rows = needSelectRows(rowCount);
            reportList.selectRows(rows, 1);
        }
    }

    /**
     * Fills positions 0..rowCount-1 with the values 1..rowCount; rowCount 0 gives an empty array.
     */
    public int[] needSelectRows(int rowCount) {
        int[] rows = new int[rowCount];
        for (int i = 1; i <= rowCount; i++) {
            rows[i - 1] = i;
        }
        return rows;
    }

    /**
     * Rebuilds and saves one chunk; a KDBizException thrown here leaves itself and later chunks
     * unsaved, while earlier chunks stay saved.
     */
    private void doProcess(List<DynamicObject> bills) {
        ArrayList<DynamicObject> dynamicObjects = new ArrayList<>();
        for (DynamicObject dataEntity : bills) {
            ArrayList<DynamicObject> sourceBill = getSourceBill(dataEntity);
            // Such bills are neither rebuilt nor saved; only their number is recorded.
            if (sourceBill.size() > 1) {//不考虑关联多个合同的单据
                contrats.add(dataEntity.getString("billno"));
                continue;
            }
            DynamicObjectCollection yrpgEntryentities = dataEntity.getDynamicObjectCollection("yrpg_entryentity");
            // Cleared only in memory; the bill is saved only if one of the two branches after the
            // loop adds it to dynamicObjects.
            yrpgEntryentities.clear();
            // Project id mapped to (project entry id mapped to summed approved amount).
            HashMap<Long, HashMap<Long, BigDecimal>> relationMap = new HashMap<Long, HashMap<Long, BigDecimal>>();
            String projectNo = "";//立项编号
            BigDecimal totalAmount = BigDecimal.ZERO;
            for (DynamicObject entry : dataEntity.getDynamicObjectCollection("expenseentryentity")) {
                Long projectID = entry.getLong("yrpg_projectnoid");
                Long projectEntryID = entry.getLong("yrpg_projectnoentryid");
                // A null amount counts as zero so the sums below never add null.
                BigDecimal amount = entry.getBigDecimal("expeapproveamount") == null ? BigDecimal.ZERO : entry.getBigDecimal("expeapproveamount");
                String entryprojectno = entry.getString("entryprojectno");
                log.info("@@projectEntryID" + projectEntryID);
                log.info("@@sourceBill" + sourceBill);
                // The four branches depend on whether the row has a project entry id and whether
                // getSourceBill found a contract entry, and they cover all four combinations.
                if (projectEntryID == 0 && sourceBill.size() == 0) {//对公 且 未关联合同
                    continue;
                } else if (projectEntryID != 0 && sourceBill.size() == 0) {//对公 且 关联立项
                    //需要保证一个对公单据关联的立项都是同一个
                    if ("".equals(projectNo)) {
                        // The first row with a project entry sets the bill's project number; any
                        // later row with a different number aborts the whole click.
                        projectNo = entryprojectno;
                    } else if (!projectNo.equals(entryprojectno)) {
                        throw new KDBizException("存在一个对公关联多个立项的情况,单据号:" + dataEntity.getString("billno"));
                    }
                    HashMap<Long, BigDecimal> innerRelation = relationMap.get(projectID);
                    if (innerRelation == null) {
                        innerRelation = new HashMap<>();
                    }
                    BigDecimal innerAmount = BigDecimal.ZERO;
                    // Rows sharing a project entry id are summed, e.g. 100 and 50 give one entry
                    // of 150.
                    if (innerRelation.containsKey(projectEntryID)) {
                        innerAmount = innerRelation.get(projectEntryID) == null ? BigDecimal.ZERO : innerRelation.get(projectEntryID);
                    }
                    innerRelation.put(projectEntryID, innerAmount.add(amount));//key为立项明细行id，value为报销金额
                    relationMap.put(projectID, innerRelation);//key为立项，value为map
                } else if (sourceBill.size() != 0 && projectEntryID == 0) {//对公 且 关联合同
                    // All contract-linked rows are summed into the single amount that insertEntry1
                    // writes.
                    totalAmount = totalAmount.add(amount);
                } else if (sourceBill.size() != 0 && projectEntryID != 0) {
                    // A bill whose contracts give a project entry must not also carry project ids
                    // on its expense rows.
                    throw new KDBizException("数据混乱，出现了既关联合同，又有立项单id的单据!单据号:" + dataEntity.getString("billno"));
                }
            }
            //关联多个合同的单据已处理
            log.info("@@sourceBill.size():" + sourceBill.size());
            // relationMap fills only when no contract entry was found, so at most one of these
            // branches runs per bill.
            if (!relationMap.isEmpty()) {//关联立项
                insertEntry(relationMap, projectNo, yrpgEntryentities);
                dataEntity.set("yrpg_alter",true);
                dynamicObjects.add(dataEntity);
            } else if (sourceBill.size() == 1) {//关联合同
                insertEntry1(yrpgEntryentities, sourceBill.get(0), totalAmount);
                dataEntity.set("yrpg_alter",true);
                dynamicObjects.add(dataEntity);
            }

        }
        // Runs once per chunk, even when no bill in it qualified.
        SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]));
        count += dynamicObjects.size();
    }

    /**
     * Loads every contract on the bill and keeps the project entries of contracts whose detailtype
     * is "biztype_applybill". The entries are deduplicated by sourceentryid, so several contracts
     * pointing at the same project entry count as one; the list size selects the branch in
     * doProcess.
     */
    private ArrayList<DynamicObject> getSourceBill(DynamicObject dataEntity) {
        ArrayList<DynamicObject> contractBills = new ArrayList<>();
        HashMap<String, DynamicObject> map = new HashMap<>();
        for (DynamicObject bill : dataEntity.getDynamicObjectCollection("contractentry")) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(bill.getLong("contractsid"), "er_contractbill", "billno,detailtype,projectentryentity,projectentryentity.projectbillno,projectentryentity.sourcebillid,projectentryentity.sourceentryid");
            log.info("@@dynamicObject" + dynamicObject.getString("billno"));
            DynamicObjectCollection projectentryentity = dynamicObject.getDynamicObjectCollection("projectentryentity");
            if (!projectentryentity.isEmpty() && "biztype_applybill".equals(dynamicObject.getString("detailtype"))) {
                for (DynamicObject object : projectentryentity) {
                    String sourceentryid = object.getString("sourceentryid");
                    // A later entry with the same sourceentryid replaces the earlier one.
                    map.put(sourceentryid,object);
                }
            }

        }
        for (String s : map.keySet()) {
            DynamicObject dynamicObjects = map.get(s);
            contractBills.add(dynamicObjects);
        }
        return contractBills;
    }

    /**
     * 关联立项
     */
    private void insertEntry(HashMap<Long, HashMap<Long, BigDecimal>> relationMap, String projectNo, DynamicObjectCollection entries) {
        // Adds one row per (project, project entry) pair, all carrying the same projectNo and the
        // summed amount in all three amount fields.
        for (Long projectNoId : relationMap.keySet()) {
            for (Long projectNoEntryId : relationMap.get(projectNoId).keySet()) {
                BigDecimal amount = relationMap.get(projectNoId).get(projectNoEntryId);
                DynamicObject newEntry = new DynamicObject(entries.getDynamicObjectType());
                newEntry.set("yrpg_projectnoentryid1", projectNoEntryId);
                newEntry.set("yrpg_projectnoid1", projectNoId);
                newEntry.set("yrpg_entryprojectno", projectNo);
                newEntry.set("yrpg_wbamount", amount);
                newEntry.set("yrpg_wbcuramount", amount);
                newEntry.set("yrpg_expeapproveamount", amount);
                entries.add(newEntry);
            }
        }
    }

    /**
     * 关联合同
     */
    private void insertEntry1(DynamicObjectCollection entries, DynamicObject detailEntry, BigDecimal expeapproveamount) {
        // Writes a single row from the contract project entry's source bill and entry ids, with
        // the contract total in all three amount fields.
        DynamicObject newEntry = new DynamicObject(entries.getDynamicObjectType());
        newEntry.set("yrpg_projectnoentryid1", detailEntry.getLong("sourceentryid"));
        newEntry.set("yrpg_projectnoid1", detailEntry.getLong("sourcebillid"));
        newEntry.set("yrpg_entryprojectno", detailEntry.getString("projectbillno"));
        newEntry.set("yrpg_wbamount", expeapproveamount);
        newEntry.set("yrpg_wbcuramount", expeapproveamount);
        newEntry.set("yrpg_expeapproveamount", expeapproveamount);
        entries.add(newEntry);
    }

    /**
     * 按照给定的数大小，分割原始列表获取子列表列表。
     *
     * @param originalList 要分割的原始列表。
     * @param sizePerChunk 每个子列表的大小。
     * @param <T>          列表中元素的类型。
     * @return 包含子列表的列表。
     */
    public static <T> List<List<T>> splitArrayList(ArrayList<T> originalList, int sizePerChunk) {
        // The returned sublists are subList views backed by originalList.
        int totalSize = originalList.size();// 原始列表的大小
        // For 120 elements and size 50: ceil(2.4) = 3 chunks.
        int numChunks = (int) Math.ceil((double) totalSize / sizePerChunk);// 分割的块数
        // 使用 IntStream 创建子列表并存储在结果列表中
        return IntStream.range(0, numChunks)
                .mapToObj(chunkIndex -> {
                    int startIndex = chunkIndex * sizePerChunk;
                    // The last chunk is cut at totalSize, e.g. chunk 2 covers 100 to 120, not 150.
                    int endIndex = Math.min((chunkIndex + 1) * sizePerChunk, totalSize);
                    return originalList.subList(startIndex, endIndex);
                })
                .collect(Collectors.toList());
    }

}
