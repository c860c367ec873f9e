/*
 * Extends the expense bill save operation so that invoices on a bill have their status updated in
 * the invoice cloud while the save runs. beginOperationTransaction first decides for each bill
 * whether the cloud must be called and records the answer in invokeInvoiceCloudCache by primary
 * key; invoiceOperation later skips any bill without a true entry. A batch is sent at transaction
 * start, and bills whose call fails are dropped from the operation; a single bill is sent at
 * transaction end, where a failure is thrown. On rollback every bill is sent again with a rollback
 * status, and the inherited oldBillMap supplies the invoices of the stored version.
 */
package yrpg.fi.em.plugin.operate;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.InvoiceStatusEnum;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.invoicecloud.model.UpdateInvoiceStatusParam;
import kd.fi.er.business.invoicecloud.provider.param.req.BillOperationInfo;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.utils.AttachmentCountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ErBillStatusEnum;
import kd.fi.er.opplugin.invoicecloud.kingdee.BillOpPlugin;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 描述：增强保存单据，调发票云接口
 */
public class BillSaveExtOpPlugin extends BillOpPlugin {

    private static Log logger = LogFactory.getLog(BillSaveExtOpPlugin.class);

    /**
     * Filled by analyzeInvokeInvoiceCloud and read by invoiceOperation. A bill whose key is absent
     * or maps to false is never sent to the invoice cloud. The map belongs to the plugin instance,
     * so the analysis must run earlier in the same operation.
     */
    private Map<Object, Boolean> invokeInvoiceCloudCache = new HashMap<>();

    /**
     * When true, batchInvoiceOperation marks the operation asynchronous, and BillOperationInfo
     * carries the value as the workflow flag.
     */
    private boolean isWorkflow = false;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds the fields that later steps read, such as invoicefrom and billstatus, so the
        // operation loads them with the bills.
        List<String> list = e.getFieldKeys();
        list.add("is_all_einvoice");
        list.add("noinvoice");
        list.add("invoicetype");
        list.add("needimagescan");
        list.add("expenseitem");
        list.add("invoicefrom");
        list.add("billstatus");
        list.add("payamount");
        list.add("encashamount");

        // Entry collections are requested whole, and tripentry.entryentity reaches the nested
        // entries under each trip entry.
        list.add("expenseentryentity");
        list.add("invoiceentry");
        list.add("accountentry");
        list.add("tripentry");
        list.add("tripentry.entryentity");

        list.add("automapinvoice");
    }

    /**
     * 开启事务的时候调用发票云接口
     * @param e
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // 分析是否需要调用发票云
        analyzeInvokeInvoiceCloud(dataEntities);
        //批量操作，调用发票云失败从e.getDataEntities()中过滤掉
        if (dataEntities.length > 1) {
            // With more than one bill the cloud is called now, before the save, so a bill whose
            // call fails can still be removed. Each failure is shown on its bill instead of being
            // thrown.
            List<DynamicObject> successList = batchInvoiceOperation(dataEntities, false);
            if (successList.size() < dataEntities.length) {
                // The entities are replaced only when something failed, so the save goes on with
                // the successful bills alone; for example, 5 bills with 2 failures continue as 3.
                e.setDataEntities(successList.toArray(new DynamicObject[0]));
            }
        }

    }

    /**
     * 提交事务非批量操作的时候调用发票云接口
     * @param e
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // Batches of two or more were already sent in beginOperationTransaction, so only the
        // single-bill case is sent here.
        if (e.getDataEntities().length == 1) {
            //非批量操作抛出异常回滚事务
            batchInvoiceOperation(e.getDataEntities(), false);
        }

    }

    /**
     * 回滚的时候调用发票云接口
     * @param e
     */
    @Override
    public void rollbackOperation(RollbackOperationArgs e) {
        super.rollbackOperation(e);
        DynamicObject[] dataEntities = e.getDataEntitys();
        // Every bill in the rolled-back operation is sent with isRollback true, so its invoice
        // status follows getRollbackStatus. A bill whose cache entry is missing or false is
        // skipped inside invoiceOperation.
        batchInvoiceOperation(dataEntities, true);
    }

    /**
     * This is the parent hook that invoiceOperation calls on the forward path. taxRegNum is
     * accepted but not passed on; the call goes to the private overload with isRollback false.
     */
    protected UpdateInvoiceStatusRespParam updateInvoiceStatus(DynamicObject dataEntity,
                                                               String taxRegNum) throws Exception {
        //不使用税号，按非回滚操作更新发票状态
        return updateInvoiceStatus(dataEntity, false);
    }

    private void analyzeInvokeInvoiceCloud(DynamicObject[] dataEntities) {
        for (DynamicObject dataEntity : dataEntities) {
            //先确定单据是否需要调用发票云接口
            if (!KingdeeInvoiceCloudConfig.isEnabled((Long) getInvoiceOrgDO(dataEntity).getPkValue())) {
                invokeInvoiceCloudCache.put(dataEntity.getPkValue(), false);
                continue;
            }
            //单据审核时是否需要调用发票云接口，如果单据存在已用发票或者影像申请的单据，即使参数设置不回写发票状态，也需要调用发票云接口回写发票状态
            long applyCompanyId = getApplyCompany(dataEntity).getLong("id");
            boolean mapInvoiceCloudImage = SystemParamterUtil.isMapInvoiceCloudImage(applyCompanyId);
            // Image mapping counts only when paperless reporting is also enabled for the applying
            // company.
            mapInvoiceCloudImage = mapInvoiceCloudImage && SystemParamterUtil.isPaperlessReport(applyCompanyId);

            boolean containInvoiceFromCloud = false;
            if (dataEntity.getDynamicObjectType().getProperty("invoiceentry") != null) {
                //存在发票分录时判断是否有来自发票云的发票
                DynamicObjectCollection invoiceEntries = dataEntity.getDynamicObjectCollection("invoiceentry");
                containInvoiceFromCloud = invoiceEntries.stream()
                        .anyMatch(v -> InvoiceFrom.InvoiceCloud.getValue().equals(v.getString("invoicefrom")));
            }
            //判断附件数量是否为空
            boolean containAttachFromCloud = AttachmentCountUtils.getInvoiceAttachmentCount(dataEntity) > 0;

            boolean invokeInvoiceCloudOld = dataEntity.getBoolean("invokeInvoiceCloud");
            // Any one of the three conditions is enough to call the cloud.
            boolean invokeInvoiceCloud = mapInvoiceCloudImage || containInvoiceFromCloud || containAttachFromCloud;
            // The cached value also stays true when the bill already carried the flag. Example:
            // old flag true, no cloud invoice, no attachment and image mapping off give a cached
            // true but a computed false.
            invokeInvoiceCloudCache.put(dataEntity.getPkValue(), invokeInvoiceCloudOld || invokeInvoiceCloud);
            // The bill field receives only the newly computed value, not the combined value that
            // goes into the cache.
            dataEntity.set("invokeinvoicecloud", invokeInvoiceCloud);
        }
    }

    /**
     * 调用发票云接口
     * @param dataEntities
     * @param isRollback
     * @return
     */
    private List<DynamicObject> batchInvoiceOperation(DynamicObject[] dataEntities,
                                                      boolean isRollback) {
        logger.info(String.format("isRollback: %s", isRollback));
        // A batch means more than one bill; this switches failure handling between collecting
        // failures and throwing them.
        boolean isBatch = dataEntities.length > 1;
        // Operation settings are looked up only on the forward path. A rollback reuses the values
        // that the earlier call stored in the inherited fields.
        if (!isRollback) {
            String plugin = this.getClass().getName();
            // The er_operation row is found by this plugin's class name. If no row exists,
            // isAsyncOperation and operationId are left unchanged.
            DynamicObject operation = QueryServiceHelper.queryOne("er_operation", "id,sync",
                    new QFilter[]{new QFilter("plugin", "=", plugin)});
            if (operation != null) {
                //如果是工作流审核或者在操作配置表中sync勾选状态为false时，工作流调用发票云回写状态由异步执行
                isAsyncOperation = isWorkflow || !operation.getBoolean("sync");
                operationId = operation.get("id");
            }
            // The first bill's entity name stands for all bills in the call.
            billEntityName = dataEntities[0].getDataEntityType().getName();
            // The first enabled invoice cloud provider found is used; with none, icpId becomes
            // null.
            DynamicObject icp = QueryServiceHelper
                    .queryOne("er_invoicecloudprovider", "id", new QFilter("enable", "=", true).toArray());
            icpId = icp == null ? null : icp.get("id");
        }

        // The list is filled only in batch mode, so a single-bill call always returns an empty
        // list.
        List<DynamicObject> successList = Lists.newArrayListWithExpectedSize(dataEntities.length);
        String errorInfoFormat = ResManager.loadKDString("单据%1$s执行%2$s失败。原因：%3$s。",
                "BillOpPlugin_4", "fi-er-opplugin");

        for (DynamicObject dataEntity : dataEntities) {
            String billNo = dataEntity.getString("billno");
            // A bill without a number fails before any cloud call. A single bill throws; in a
            // batch the error is shown on that bill, which is skipped and left out of the returned
            // list.
            if (StringUtils.isBlank(billNo)) {
                String errorInfo = String.format(errorInfoFormat, billNo, getOpDesc(),
                        ResManager.loadKDString("单据编号不能为空。", "BillOpPlugin_5", "fi-er-opplugin"));
                if (!isBatch) {
                    throw new KDBizException(errorInfo);

                }
                showInView(dataEntity, errorInfo,
                        ResManager.loadKDString("单据编号", "BillOpPlugin_6", "fi-er-opplugin"));
                continue;
            }
            try {
                invoiceOperation(dataEntity, isRollback);
                if (isBatch) {
                    successList.add(dataEntity);
                }
            } catch (Exception exception) {
                logger.error(exception);
                String errorInfo = String.format(errorInfoFormat, billNo, getOpDesc(), exception.getMessage());
                if (!isBatch) {
                    throw new KDBizException(exception,
                            new ErrorCode("BillOpPlugin,afterExecuteOperationTransaction", errorInfo),
                            new Object[0]);
                }
                showInView(dataEntity, errorInfo,
                        ResManager.loadKDString("发票云", "BillOpPlugin_7", "fi-er-opplugin"));
            }
        }

        return successList;
    }


    /**
     * 调用发票云接口更新发票状态
     * @param dataEntity
     * @param isRollback 是否为回滚操作
     * @throws RuntimeException
     */

    private void invoiceOperation(DynamicObject dataEntity,
                                  boolean isRollback) throws RuntimeException {
        // Bills with no invoice organization, or whose organization has the cloud disabled, return
        // without a call and count as successful.
        if (getInvoiceOrgDO(dataEntity) == null || !KingdeeInvoiceCloudConfig
                .isEnabled((Long) getInvoiceOrgDO(dataEntity).getPkValue())) {
            return;
        }
        logger.info("费用承担公司id: {}", getInvoiceOrgDO(dataEntity).getPkValue());
        // Bills not analysed by this plugin instance (null) or analysed as not needing the cloud
        // (false) also count as successful without a call.
        Boolean invokeInvoiceCloud = invokeInvoiceCloudCache.get(dataEntity.getPkValue());
        if (invokeInvoiceCloud == null) {
            return;
        }
        if (!invokeInvoiceCloud) {
            return;
        }
        String billno = dataEntity.getString("billno");
        logger.info(String.format("单据 %s 执行 %s", billno, getOpDesc()));
        // The tax number must be present even on the rollback path, where it is not used; a null
        // tax number fails the bill.
        String taxRegNum = getTaxRegNum(dataEntity);
        if (taxRegNum == null) {
            throw new RuntimeException(ResManager.loadKDString("更新发票状态失败, 失败原因:企业税号为空",
                    "BillOpPlugin_9", "fi-er-opplugin"));
        }
        try {
            UpdateInvoiceStatusRespParam updateInvoiceStatus;
            // Rollback goes straight to the private overload. The forward path goes through the
            // overridable updateInvoiceStatus(DynamicObject, String) hook.
            if (isRollback) {
                updateInvoiceStatus = updateInvoiceStatus(dataEntity, isRollback);
            } else {
                updateInvoiceStatus = updateInvoiceStatus(dataEntity, taxRegNum);
            }
            // A failed response becomes an exception. A description containing DEAL_FAIL is
            // replaced by a message saying the cloud cannot be reached.
            if (!updateInvoiceStatus.isSuccess()) {
                String tipsInfo = updateInvoiceStatus.getDescription();
                if (tipsInfo != null && tipsInfo.contains("DEAL_FAIL")) {
                    tipsInfo = ResManager.loadKDString("发票云系统无法访问。",
                            "BillOpPlugin_10", "fi-er-opplugin");
                }
                logger.info(String.format(ResManager.loadKDString("更新发票状态失败, 失败原因:%s",
                        "BillOpPlugin_13", "fi-er-opplugin"), tipsInfo));
                throw new RuntimeException(String.format(ResManager.loadKDString("更新发票状态失败, 发票云反馈失败原因:%s",
                        "BillOpPlugin_11", "fi-er-opplugin"), tipsInfo));
            }
        } catch (Exception exception) {
            // The catch also receives the exceptions thrown above, so every failure leaves this
            // method as a RuntimeException that carries the reason text and the original cause.
            logger.info("更新发票状态失败:" + exception.getMessage());
            throw new RuntimeException(String.format(ResManager.loadKDString("更新发票状态失败, 失败原因:%s",
                    "BillOpPlugin_13", "fi-er-opplugin"), exception.getMessage()), exception);
        }
    }


    /**
     * 调用发票云接口并记录日志
     */
    private UpdateInvoiceStatusRespParam updateInvoiceStatus(DynamicObject dataEntity,
                                                             boolean isRollback) throws Exception {
        // Builds the status update request for one bill, logs it and sends it through
        // InvoiceService; a response that is not successful throws KDBizException.
        String cachedBillNo = APIHelper.getBillNoCachedInCloud(dataEntity);
        long billId = dataEntity.getLong("id");
        String billNo = dataEntity.getString("billno");
        DynamicObject invoiceOrgDO = getInvoiceOrgDO(dataEntity);
        Long invoiceOrgId = ErCommonUtils.getPk(invoiceOrgDO);
        String serialNoUnionStr = "";
        DynamicObjectCollection invoiceEntryDOs = new DynamicObjectCollection();
        // On rollback the invoice entries come from the stored copy in the inherited oldBillMap,
        // keyed by bill id, so the invoices of the saved version are restored. If there is no
        // stored copy or no entry property, the list stays empty.
        if (isRollback) {
            DynamicObject oldBill = oldBillMap.get(dataEntity.getLong("id"));
            if (oldBill != null) {
                //旧单号下发票的状态应该还原
                if (oldBill.getDynamicObjectType().getProperty("invoiceentry") != null) {
                    invoiceEntryDOs = oldBill.getDynamicObjectCollection("invoiceentry");
                }
            }
        } else if (dataEntity.getDynamicObjectType().getProperty("invoiceentry") != null) {
            invoiceEntryDOs = dataEntity.getDynamicObjectCollection("invoiceentry");
        }
        // The serial numbers identify the invoices to update, and the comma-joined form is used
        // only in the log line. An empty entry list gives an empty list and an empty string.
        List<String> serialNos = invoiceEntryDOs.stream()
                .map(invoiceHeadDO -> invoiceHeadDO.getString("serialno"))
                .collect(Collectors.toList());
        serialNoUnionStr = StringUtils.join(serialNos, ",");

        UpdateInvoiceStatusParam param;
        String type = (String) operateMeta.get("type");
        String operationNo = (String) operateMeta.get("key");
        // Operation keys saveinvoice, checking, converttoc and audit, or operation types save,
        // submit and audit, send converted invoice data with the flag true. Any other key and type
        // combination updates only the status.
        Set<String> operationNos = Sets.newHashSet("saveinvoice", "checking", "converttoc",
                "audit");
        Set<String> operationTypes = Sets.newHashSet("save", "submit", "audit");
        // The forward status comes from getTargetStatus, and the rollback status is decided per
        // bill by getRollbackStatus.
        InvoiceStatusEnum invoiceStatus =
                isRollback ? getRollbackStatus(dataEntity) : getTargetStatus();
        //保存、提交、审核等操作同时转换发票数据
        if (operationNos.contains(operationNo) || operationTypes.contains(type)) {
            param = buildUpdateInvoiceStatusParamWithCovertData(dataEntity, invoiceOrgId, invoiceStatus,
                    serialNos, true, invoiceEntryDOs);
        } else {
            //其他操作只更新发票状态
            param = buildUpdateInvoiceStatusParam(dataEntity, invoiceOrgId, invoiceStatus, serialNos,
                    false, invoiceEntryDOs);
        }
        // Operation log details are attached only when an er_operation row was found for this
        // plugin class.
        if (operationId != null) {
            BillOperationInfo billOperationInfo = new BillOperationInfo();
            //组装单据信息
            billOperationInfo.setBillId(billId);
            billOperationInfo.setBillNumber(billNo);
            billOperationInfo.setBillMetadataNumber(billEntityName);
            //发票云接口平台id
            billOperationInfo.setIcpId(icpId);
            //操作id
            billOperationInfo.setOperationId(operationId);
            // 异步
            billOperationInfo.setAsync(isAsyncOperation);
            //工作流
            billOperationInfo.setWorkflow(isWorkflow);
            //企业id
            billOperationInfo.setOrgId(invoiceOrgId);
            //组装操作日志信息
            param.setBillOperation(billOperationInfo);
        }
        String fmt = ResManager.loadKDString(
                "【调用发票云】单据%1$s，更新发票状态为“%2$s”，cachedBillNo: %3$s, billNo: %4$s, serialNo: %5$s, isRollback: %6$s",
                "BillOpPlugin_12", "fi-er-opplugin");
        logger.info(String.format(fmt, getOpDesc(), invoiceStatus.getKey(), cachedBillNo, billNo, serialNoUnionStr, isRollback));
        // The request is sent even when serialNos is empty.
        UpdateInvoiceStatusRespParam response = InvoiceService.getInstanceService().updateInvoiceStatus(dataEntity, param);
        if (!response.isSuccess()) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("更新发票状态失败, 失败原因:%s", "BillOpPlugin_13", "fi-er-opplugin"),
                            response.getDescription()));
        }
        return response;
    }

    /**
     * 目标状态
     */
    protected InvoiceStatusEnum getTargetStatus() {
        // Overridable target status; for save, the bill's invoices become submitted.
        return InvoiceStatusEnum.submitted;
    }

    /**
     * 回滚状态
     */
    protected InvoiceStatusEnum getRollbackStatus(DynamicObject dataEntity) {
        // Example: a bill with status A created in this save rolls back to unused. The same status
        // on a bill read from the database gives submitted, and status C gives submitted in either
        // case.
        String billStatus = dataEntity.getString("billstatus");
        if (ErBillStatusEnum.C.toString().equals(billStatus)) {
            // 单据状态为C时回滚为已提交
            return InvoiceStatusEnum.submitted;
        }
        // 新增单据回滚为未使用，已存在的单据回滚为已提交
        boolean isAddNew = !dataEntity.getDataEntityState().getFromDatabase();
        return isAddNew ? InvoiceStatusEnum.unused : InvoiceStatusEnum.submitted;
    }

    /**
     * 操作描述
     */
    protected String getOpDesc() {
        // Overridable label for this operation, used in error and log messages.
        return ResManager.loadKDString("保存", "BillSavePlugin_5", "fi-er-opplugin");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only bills loaded from the database have a stored version. Collectors.toMap throws
        // IllegalStateException if two such bills share a primary key.
        Map<Object, DynamicObject> oldEntitiesMap = Stream.of(dataEntities)
                .filter(o -> o.getDataEntityState().getFromDatabase())
                .collect(Collectors.toMap(DataEntityBase::getPkValue, a -> a));
        Set<Object> pkSet = oldEntitiesMap.keySet();
        // When every bill is new there is nothing to compare, and nothing is logged.
        if (pkSet.isEmpty()) {
            return;
        }
        // Detailed invoice logging runs only for a single bill.
        if (dataEntities != null && dataEntities.length == 1) {
            InvoiceUtils.outLogInfo(dataEntities[0]);
            InvoiceUtils.outLogInfo(pkSet, billEntityType);
        }

        Map<Object, DynamicObject> oldBillMap = this.oldBillMap;
        for (DynamicObject dataEntity : oldEntitiesMap.values()) {
            // The comparison needs the stored copy from the inherited oldBillMap; bills without
            // one are skipped.
            DynamicObject oldBill = oldBillMap.get(dataEntity.getLong("id"));
            if (oldBill == null) {
                continue;
            }
            // The property check is made on the new bill and also guards the read of invoiceentry
            // from the old one.
            boolean hasInvoiceEntry = dataEntity.getDynamicObjectType()
                    .getProperty("invoiceentry") != null;
            Set<String> oldSerialNos =
                    hasInvoiceEntry ? oldBill.getDynamicObjectCollection("invoiceentry")
                            .stream().map(v -> v.getString("serialno"))
                            .collect(Collectors.toSet()) : Collections.emptySet();
            Set<String> newSerialNos =
                    hasInvoiceEntry ? dataEntity.getDynamicObjectCollection("invoiceentry").stream()
                            .map(v -> v.getString("serialno")).collect(Collectors.toSet())
                            : Collections.emptySet();
            // diff holds the serial numbers present before but absent now, that is, the invoices
            // removed by this save. Example: old {A, B} and new {B, C} give diff {A}.
            Set<String> diff = new HashSet<>(oldSerialNos);
            diff.removeAll(newSerialNos);
            // Nothing here changes the bills; the result is only logged.
            logger.info(String.format("数据库保存的旧发票信息是:%s, 即将保存的新数据发票信息:%s, 被删除的发票信息：%s",
                    ObjectUtils.defaultIfNull(oldSerialNos, Collections.emptySet()),
                    ObjectUtils.defaultIfNull(newSerialNos, Collections.emptySet()), diff));
        }
    }
}
