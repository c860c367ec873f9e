/*
 * Provides two HTTP endpoints for a meeting system: one creates an academic expense change bill
 * from an existing application bill, the other audits that change bill. The save endpoint finds
 * the original application bill by source system and source bill number. For each expense line it
 * records whether two of the line's amounts match. It then either reuses a change bill already
 * stored under the same source change number, or pushes a new, unsaved one from the original
 * through a conversion rule. saveAndSubmitBill fills the header, merges the incoming lines into
 * the bill's expense entries by a "billtype:detailno" key, saves, and submits only if the save
 * succeeded, and getCustomApiResult turns the outcome into a response with failure code 9999. The
 * audit endpoint finds the bill by the change number that the save endpoint stored, so it is
 * called after a successful save.
 */
package yrpg.fi.em.plugin.controller;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.botp.ConvertRuleReader;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;

import yrpg.fi.em.plugin.controller.pojo.request.ChangeApplyProjectBillModel;
import yrpg.fi.em.plugin.controller.pojo.request.ExpenseEntryEntityModel;
import yrpg.fi.em.plugin.controller.pojo.response.Data;
import yrpg.fi.em.plugin.controller.pojo.response.Errors;
import yrpg.fi.em.plugin.controller.pojo.response.Keys;
import yrpg.fi.em.plugin.controller.pojo.response.Result;

/**
 * Requests share no mutable state: every per-call value lives in locals, and the instance fields
 * are constants that are only read.
 */
@ApiController(value = "meetingbest", desc = "会议系统对接")
@ApiMapping("/er_applyprojectbill")
public class MeetingBestBillController implements Serializable {

    private static final long serialVersionUID = 1973649437299122938L;

    private static Log logger = LogFactory.getLog(MeetingBestBillController.class);

    /**
     * Both entity keys name the same entity, so the original application bill and its change bills
     * are records of one entity; the original lookup also filters on detailtype, and the change
     * bill lookups filter on yrpg_sourcesys_bgbillno.
     */
    private final String APPLY_PROJECT_ENTITY_KEY = "er_applyprojectbill";

    private final String CHANGE_PROJECT_ENTITY_KEY = "er_applyprojectbill";

    /**
     * Checked in saveAndSubmitBill after the header has been filled; a field fails when its value
     * is null or is an empty string.
     */
    private final String[] NOT_NULL_HEADFILED = {"yrpg_sourcesys", "yrpg_sourcesys_bgbillno", "yrpg_sourcesys_billno", "description", "yrpg_itemtype"};

    /**
     * Checked at the end of setExpenseEntryEntityInfo, after every amount and lookup has been
     * written to the entry.
     */
    private final String[] NOT_NULL_ENTRYFILED = {"expenseamount", "yrpg_mbbilltype", "yrpg_mbdetailno"};

    /**
     * 会议管理系统推送学术费用变更单
     */
    @ApiPostMapping("/changeprojectbill_save")
    public CustomApiResult<@ApiResponseBody Data> changeProjectBill(@Valid @NotNull @ApiRequestBody("学术费用变更单参数") ChangeApplyProjectBillModel model) {
        String changeProjectSelector = "id,billno,billstatus,company,yrpg_sourcesys_bgbillno,yrpg_actime_eventstarttime," +
                "yrpg_actime_eventendtime,yrpg_sourcesys.id,yrpg_sourcesys.number,yrpg_sourcesys_billno,yrpg_itemtype," +
                "description,applyamount,approveamount,balanceamount,billcanloanamount," +
                "expenseentryentity.id,expenseentryentity.entrychangeableamount,expenseentryentity.yrpg_mbbilltype,expenseentryentity.yrpg_mbdetailno," +
                "expenseentryentity.expenseamount,expenseentryentity.acexpeapproveamount,expenseentryentity.acprice,expenseentryentity.accurprice," +
                "expenseentryentity.yrpg_afteracamount,expenseentryentity.orientryamount,expenseentryentity.oriexpcancontractamount," +
                "expenseentryentity.expeapprovecurramount,expenseentryentity.price,expenseentryentity.curprice," +
                "expenseentryentity.orgiexpebalanceamount,expenseentryentity.expebalanceamount,expenseentryentity.canloanamount," +
                "expenseentryentity.canloancurramount,expenseentryentity.entrycostdept,expenseentryentity.entrycostcompany," +
                "expenseentryentity.yrpg_entrycostdeptscb,expenseentryentity.std_entrycostcenter,expenseentryentity.yrpg_costelem," +
                "expenseentryentity.expenseitem,expenseentryentity.yrpg_business,expenseentryentity.yrpg_product," +
                "expenseentryentity.yrpg_speaker,expenseentryentity.yrpg_hospital,expenseentryentity.yrpg_grade," +
                "expenseentryentity.yrpg_place,expenseentryentity.entryremark";
        // Stays 0 until a pushed bill carrying an id exists; the catch block deletes only when it
        // is nonzero, so a failure before the push deletes nothing.
        Long targetBillId = 0L;
        try {
            String yrpgSourcesysNumber = model.getYrpg_sourcesys_number();
            String yrpgSourcesysBillNo = model.getYrpg_sourcesys_billno();
            String yrpgSourcesysBGBillNo = model.getYrpg_sourcesys_bgbillno();
            // The three conditions together pick the original application bill; loadSingle yields
            // a single bill or null.
            QFilter filter = new QFilter("yrpg_sourcesys.number", "=", yrpgSourcesysNumber);
            filter.and("yrpg_sourcesys_billno", "=", yrpgSourcesysBillNo).and("detailtype", "=", "biztype_applybill");
            // 1.根据yrpg_sourcesys_number和yrpg_sourcesys_billno查询原币金额
            DynamicObject applyProjectBillInfo = BusinessDataServiceHelper.loadSingle(APPLY_PROJECT_ENTITY_KEY, "id,expenseentryentity.yrpg_mbbilltype,expenseentryentity.yrpg_mbdetailno,expenseentryentity.acexpeapproveamount,expenseentryentity.oriexpcancontractamount", filter.toArray());
            if (applyProjectBillInfo == null) {
                throw new KDBizException("根据来源系统编码：" + yrpgSourcesysNumber + "和来源系统会议申请单单号：" + yrpgSourcesysBillNo + "过滤，未查询到有效数据，无法生成学术类费用变更单。");
            }
            // Maps "billtype:detailno", e.g. "MT01:001", to whether that line's
            // acexpeapproveamount equals its oriexpcancontractamount; saveAndSubmitBill passes the
            // value as the flag that decides whether org and dimension fields may change.
            Map<String, Boolean> map = new HashMap<>();
            DynamicObjectCollection expenseentryentity = applyProjectBillInfo.getDynamicObjectCollection("expenseentryentity");
            if (expenseentryentity.size() > 0) {
                for (DynamicObject dynamicObject : expenseentryentity) {
                    map.put(dynamicObject.getString("yrpg_mbbilltype") + ":" + dynamicObject.getString("yrpg_mbdetailno"), Objects.equals(dynamicObject.getBigDecimal("acexpeapproveamount"), dynamicObject.getBigDecimal("oriexpcancontractamount")));
                }
            }

            // 2.根据yrpg_sourcesys.number和来源单据字段yrpg_sourcesys_bgbillno判断是否生成过变更单
            QFilter oldChangeProjectInfoFilter = new QFilter("yrpg_sourcesys.number", "=", yrpgSourcesysNumber).and("yrpg_sourcesys_bgbillno", "=", yrpgSourcesysBGBillNo);
            // The lookup uses the incoming change number, so a repeated request with the same
            // change number edits the same change bill instead of pushing a second one.
            DynamicObject oldChangeProjectInfo = BusinessDataServiceHelper.loadSingle(CHANGE_PROJECT_ENTITY_KEY, oldChangeProjectInfoFilter.toArray());
            if (oldChangeProjectInfo != null) {
                JSONObject data = new JSONObject();
                data.put("yrpg_sourcesys_number", yrpgSourcesysNumber);
                data.put("yrpg_sourcesys_bgbillno", yrpgSourcesysBGBillNo);
                // Reuses the stored change bill as the target, skipping the push; the same header
                // and line rules apply as for a new bill.
                OperationResult submitReult = saveAndSubmitBill(model, oldChangeProjectInfo, true, map);
                if (!submitReult.isSuccess()) {
                    // If the save or submit fails, the stored change bill found by this request is
                    // deleted, so a later retry with the same change number pushes a fresh one.
                    OperationServiceHelper.executeOperate("delete", CHANGE_PROJECT_ENTITY_KEY, new Object[]{oldChangeProjectInfo.getLong("id")}, null);
                }
                return this.getCustomApiResult(submitReult, yrpgSourcesysNumber, yrpgSourcesysBillNo);
            }

            // 3.下推学术费用变更单
            long pkid = applyProjectBillInfo.getLong("id");
            // The pushed bill is only in memory because the push does not auto-save; the bill
            // exists in storage only after the save inside saveAndSubmitBill.
            DynamicObject changeProjectBillInfo = this.convertToTargetBill(pkid, APPLY_PROJECT_ENTITY_KEY, CHANGE_PROJECT_ENTITY_KEY);
            if (changeProjectBillInfo != null) {
                // 保存下推生成的学术费用变更单的id用于校验失败删除垃圾数据
                targetBillId = changeProjectBillInfo.getLong("id");
            }
            if (StringUtils.isNotEmpty(model.getDescription())) {
                changeProjectBillInfo.set("description", model.getDescription());
            }
            // The stored change number is the key that the repeat check above and the audit
            // endpoint use to find this bill again.
            changeProjectBillInfo.set("yrpg_sourcesys_bgbillno", yrpgSourcesysBGBillNo);

            // 4.保存学术费用变更单
            OperationResult submitReult = saveAndSubmitBill(model, changeProjectBillInfo, false, map);

            // A failed save or submit removes the pushed bill by its recorded id, so no
            // half-filled change bill is left for the next request to pick up.
            if (!submitReult.isSuccess()) {
                // 删除生成的学术费用变更单
                OperationServiceHelper.executeOperate("delete", CHANGE_PROJECT_ENTITY_KEY, new Object[]{targetBillId}, null);
            }

            return this.getCustomApiResult(submitReult, yrpgSourcesysNumber, yrpgSourcesysBillNo);
        } catch (KDBizException e) {
            // Any KDBizException thrown after the push, such as a required-field or line-count
            // error, also removes the pushed bill before reporting the message.
            if (targetBillId != 0L) {
                // 删除生成的学术费用变更单
                OperationServiceHelper.executeOperate("delete", CHANGE_PROJECT_ENTITY_KEY, new Object[]{targetBillId}, null);
            }
            // Exceptions of other types are not caught here and leave the method unchanged.
            return CustomApiResult.fail("9999", e.getMessage());
        }
    }

    /**
     * 保存提交学术费用变更单
     */
    private OperationResult saveAndSubmitBill(ChangeApplyProjectBillModel model, DynamicObject changeProjectBillInfo, boolean isModify, Map<String, Boolean> map) {
        // An empty number leaves the pushed value in place; the required-field loop below then
        // checks that a value is still there.
        this.setBaseDateInfo(changeProjectBillInfo, "yrpg_sourcesys", "yrpg_sourcesys", model.getYrpg_sourcesys_number());
        this.setBaseDateInfo(changeProjectBillInfo, "yrpg_itemtype", "yrpg_itemtype", model.getYrpg_itemtype_number());

        Date yrpgActimeEventstarttime = model.getYrpg_actime_eventstarttime();
        Date yrpgActimeEventendtime = model.getYrpg_actime_eventendtime();
        Date oldEventStartTime = changeProjectBillInfo.getDate("yrpg_actime_eventstarttime");
        Date oldEventEndTime = changeProjectBillInfo.getDate("yrpg_actime_eventendtime");
        LocalDate today = LocalDate.now();
        Date date = Date.from(today.atStartOfDay(ZoneId.systemDefault()).toInstant());
        // A change is refused only when all three conditions hold; the last holds when the
        // requested start is before midnight today in the server zone, e.g. a start of yesterday
        // 15:00 against today 00:00.
        if (yrpgActimeEventstarttime.getTime() != oldEventStartTime.getTime() && yrpgActimeEventendtime != oldEventEndTime && date.compareTo(yrpgActimeEventstarttime) > 0) {
            throw new KDBizException("原申请单的活动开始日期必须大于当前日期，才允许变更！");
        }
        changeProjectBillInfo.set("yrpg_actime_eventstarttime", yrpgActimeEventstarttime);
        changeProjectBillInfo.set("yrpg_actime_eventendtime", yrpgActimeEventendtime);

        // All four header amounts take the requested applyamount, so on approval the approved,
        // balance and loanable amounts start equal to the applied amount.
        changeProjectBillInfo.set("applyamount", model.getApplyamount());
        changeProjectBillInfo.set("approveamount", model.getApplyamount());
        changeProjectBillInfo.set("balanceamount", model.getApplyamount());
        changeProjectBillInfo.set("billcanloanamount", model.getApplyamount());

        List<String> list = Arrays.asList(NOT_NULL_HEADFILED);
        for (String filed : list) {
            if (changeProjectBillInfo.get(filed) == null || (changeProjectBillInfo.get(filed) instanceof String && StringUtils.isEmpty(changeProjectBillInfo.getString(filed)))) {
                throw new KDBizException("字段【" + filed + "】必填。");
            }
        }
        //表体分录
        DynamicObjectCollection expenseentryentity = changeProjectBillInfo.getDynamicObjectCollection("expenseentryentity");

        // New lines are built from this type so they carry the same fields as the pushed lines.
        DynamicObjectType dynamicObjectType = expenseentryentity.getDynamicObjectType();
        List<ExpenseEntryEntityModel> expenseEntryEntityModelList = model.getExpenseEntryEntityModelList();
        // Maps each existing line key to its row index; matched keys are removed as requests
        // consume them, so whatever remains afterwards is a line the request left out.
        Map<String, Integer> oldEntryEntity = new HashMap<>();
        Map<String, Boolean> haveSrcEntryEntity = new HashMap<>();
        for (int i = 0; i < expenseentryentity.size(); i++) {
            DynamicObject dynamicObject = expenseentryentity.get(i);
            String oldEntityFlag = dynamicObject.getString("yrpg_mbbilltype") + ":" + dynamicObject.getString("yrpg_mbdetailno");
            long wbsrcentryid = dynamicObject.getLong("wbsrcentryid");
            // A zero wbsrcentryid means the line has no source entry link; only linked lines are
            // restricted when their amounts differ.
            if (wbsrcentryid == 0) {
                haveSrcEntryEntity.put(oldEntityFlag, false);
            } else {
                haveSrcEntryEntity.put(oldEntityFlag, true);
            }
            oldEntryEntity.put(oldEntityFlag, i);
        }

        for (ExpenseEntryEntityModel expenseEntryEntityModel : expenseEntryEntityModelList) {
            String yrpgMbbilltype = expenseEntryEntityModel.getYrpg_mbbilltype();
            String yrpgMbdetailno = expenseEntryEntityModel.getYrpg_mbdetailno();
            String newEntityFlag = yrpgMbbilltype + ":" + yrpgMbdetailno;
            // index stays 0 for appended lines, and flag stays true there, so the error below is
            // only raised for a matched existing line.
            boolean flag = true;
            int index = 0;
            // 已存在的明细行修改
            if (oldEntryEntity.containsKey(newEntityFlag)) {
                index = oldEntryEntity.get(newEntityFlag);
                // A key missing from the original-bill map defaults to TRUE, which allows every
                // field on that line to change.
                flag = setExpenseEntryEntityInfo(expenseEntryEntityModel, expenseentryentity.get(index), map.getOrDefault(newEntityFlag, Boolean.TRUE), haveSrcEntryEntity.get(newEntityFlag));
                // Removing the key means a second request line with the same key is treated as new
                // and appended rather than editing the same row twice.
                oldEntryEntity.remove(newEntityFlag);
            } else {
                DynamicObject newExpenseEntryEntityInfo = new DynamicObject(dynamicObjectType);
                newExpenseEntryEntityInfo.set("yrpg_mbbilltype", yrpgMbbilltype);
                newExpenseEntryEntityInfo.set("yrpg_mbdetailno", yrpgMbdetailno);
                // With a zero changeable amount, every accumulated amount set in
                // setExpenseEntryEntityInfo equals the new line's expense amount.
                newExpenseEntryEntityInfo.set("entrychangeableamount", BigDecimal.ZERO);
                this.setExpenseEntryEntityInfo(expenseEntryEntityModel, newExpenseEntryEntityInfo, true, false);
                // seq is one past the current size before the add, e.g. three existing lines give
                // the new line seq 4.
                newExpenseEntryEntityInfo.set("seq", expenseentryentity.size() + 1);
                expenseentryentity.add(newExpenseEntryEntityInfo);
            }
            if (!flag) {
                // index is zero-based, so the message reports row index+1, e.g. index 2 is
                // reported as row 3.
                throw new KDBizException("该申请单明细第" + (index + 1) + "行存在下游单据，仅允许改变变更金额");
            }

        }
        // 实现对原申请单明细行是否一一对应的校验，即必须包含所有原申请单明细行的数据（表体仅允许新增、编辑，不允许删除行）
        if (!oldEntryEntity.isEmpty()) {
            String notContainsMBDtails = "";
            for (Map.Entry<String, Integer> entry : oldEntryEntity.entrySet()) {
                // Each key is prepended, e.g. keys A then B produce "【B】【A】".
                notContainsMBDtails = "【" + entry.getKey() + "】" + notContainsMBDtails;
            }
            throw new KDBizException("变更明细行中未包含原学术类费用申请单的" + notContainsMBDtails + "的明细行，变更处理失败！不允许删除原学术类费用申请单明细行，只能增行或修改！");
        }

        // 保存学术费用变更单
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", CHANGE_PROJECT_ENTITY_KEY, new DynamicObject[]{changeProjectBillInfo});
        // Submit is attempted only after a successful save, and it addresses the bill by id, which
        // the save has given a stored record.
        if (!operationResult.isSuccess()) {
            return operationResult;
        }
        // 提交学术费用变更单
        operationResult = OperationServiceHelper.executeOperate("submit", CHANGE_PROJECT_ENTITY_KEY, new Object[]{changeProjectBillInfo.getLong("id")});

        return operationResult;
    }

    /**
     * 封装返回参数
     */
    private CustomApiResult<@ApiResponseBody Data> getCustomApiResult(OperationResult operationResult, String yrpgSourcesysNumber, String yrpgSourcesysBillNo) {
        // 设置响应数据
        Data resData = new Data();
        // Both branches build a single Result at index 0, because each call handles exactly one
        // bill.
        boolean status = operationResult.isSuccess();
        String message = null;
        if (status) {
            // 设置返回信息
            resData.setSuccessCount("1");
            resData.setFailCount("0");
            List<Result> returnRes = new ArrayList<>();
            Result resultObj = new Result();
            resultObj.setBillStatus(true);
            resultObj.setBillIndex(0);

            // getBillNos maps bill id to bill number; only the first entry is used, and the loop
            // breaks after filling the result from it.
            Map<Object, String> dataMap = operationResult.getBillNos();
            dataMap = operationResult.getBillNos();
            Iterator iterator = dataMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Object, String> map = (Map.Entry<Object, String>) iterator.next();
                String key = map.getKey().toString();
                resultObj.setId(key);
                resultObj.setNumber(map.getValue());
                Keys keys = new Keys();
                keys.setYrpg_sourcesys_number(yrpgSourcesysNumber);
                keys.setYrpg_sourcesys_billno(yrpgSourcesysBillNo);

                resultObj.setKeys(keys);
                List<Errors> list = new ArrayList<>();
                resultObj.setErrors(list);
                resultObj.setErrors(list);
                // The result type is "Add" on both paths, also when an existing change bill was
                // edited.
                resultObj.setType("Add");
                returnRes.add(resultObj);
                break;
            }
            resData.setResult(returnRes);
        } else {
            // 设置返回信息
            resData.setSuccessCount("0");
            resData.setFailCount("1");
            List<Result> returnRes = new ArrayList<>();
            Result resultObj = new Result();
            resultObj.setBillStatus(false);
            resultObj.setBillIndex(0);
            List<String> errors = new ArrayList<>();
            // Error messages from every validation result are gathered into one list, which
            // becomes the response message.
            ValidateResultCollection validateResult = operationResult.getValidateResult();
            List<ValidateResult> validateErrors = validateResult.getValidateErrors();
            Keys keys = new Keys();
            keys.setYrpg_sourcesys_number(yrpgSourcesysNumber);
            keys.setYrpg_sourcesys_billno(yrpgSourcesysBillNo);
            List<Errors> list = new ArrayList<>();
            if (validateErrors.size() > 0) {
                for (ValidateResult result : validateErrors) {
                    Errors errorsObject = new Errors();
                    List<OperateErrorInfo> allErrorInfo = result.getAllErrorInfo();
                    for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
                        errors.add(operateErrorInfo.getMessage());
                        errorsObject.setRowMsg(errors);
                    }
                    errorsObject.setKeys(keys);
                    list.add(errorsObject);
                }
                // The message is the list's text form, e.g. "[msg1, msg2]".
                message = errors.toString();
            } else {
                // With no validation errors, such as a failed operation raised outside the
                // validators, the operation's own message is reported.
                message = operationResult.getMessage();
            }
            resultObj.setKeys(keys);
            resultObj.setErrors(list);
            resultObj.setType("Add");
            returnRes.add(resultObj);
            resData.setResult(returnRes);
        }
        if (status) {
            return CustomApiResult.success(resData);
        } else {
            // A failure still returns the filled Data so the caller receives the keys and per-row
            // messages along with code 9999.
            CustomApiResult<@ApiResponseBody Data> fail = CustomApiResult.fail("9999", message);
            fail.setData(resData);
            return fail;
        }
    }

    /**
     * 表体数据封装
     *
     * @param haveSrc 判断原单是否有明细行生成下游单据
     */
    private boolean setExpenseEntryEntityInfo(ExpenseEntryEntityModel expenseEntryEntityModel, DynamicObject expenseEntryEntityInfo, Boolean flag, Boolean haveSrc) {
        // Returns false as soon as a restricted field would change, and the caller then raises the
        // row error; true means the line was fully filled.
        boolean allowFlag = true;
        // Newly appended lines have no id yet, so one is generated from the entry type before any
        // field is set.
        if (expenseEntryEntityInfo.getLong("id") == 0L) {
            long entryId = ORM.create().genLongId(expenseEntryEntityInfo.getDataEntityType());
            expenseEntryEntityInfo.set("id", entryId);
        }

        String entrycostcompany_number = expenseEntryEntityModel.getEntrycostcompany_number();
        if (StringUtils.isNotEmpty(entrycostcompany_number)) {
            String entrycostcompanyNumber = expenseEntryEntityInfo.getString("entrycostcompany.number");
            // A change is refused only when the value differs, the amounts on the original line
            // did not match, and the line has a source entry; otherwise the lookup overwrites the
            // field.
            if (!entrycostcompany_number.equals(entrycostcompanyNumber) && !flag && haveSrc) {
                allowFlag = false;
            } else {
                this.setBaseDateInfo(expenseEntryEntityInfo, "bos_org", "entrycostcompany", entrycostcompany_number);
            }
        }
        // Stopping here leaves the later fields untouched; the caller throws anyway, so no partly
        // changed line is saved.
        if (!allowFlag) {
            return false;
        }
        String entrycostdept_number = expenseEntryEntityModel.getEntrycostdept_number();
        if (StringUtils.isNotEmpty(entrycostdept_number)) {
            String entrycostdeptNumber = expenseEntryEntityInfo.getString("entrycostdept.number");
            if (!entrycostdept_number.equals(entrycostdeptNumber) && !flag && haveSrc) {
                allowFlag = false;
            } else {
                this.setBaseDateInfo(expenseEntryEntityInfo, "bos_org", "entrycostdept", entrycostdept_number);
            }
        }
        // This department field is written before the cost department result is acted on and has
        // no change restriction.
        String yrpg_entrycostdeptscb_number = expenseEntryEntityModel.getYrpg_entrycostdeptscb_number();
        if (StringUtils.isNotEmpty(yrpg_entrycostdeptscb_number)) {
            this.setBaseDateInfo(expenseEntryEntityInfo, "bos_org", "yrpg_entrycostdeptscb", yrpg_entrycostdeptscb_number);
        }
        if (!allowFlag) {
            return false;
        }
        // Cost center, cost element and expense item follow the same pattern as company and
        // department: compare by number, then refuse or look up and set.
        String std_entrycostcenter_number = expenseEntryEntityModel.getStd_entrycostcenter_number();
        if (StringUtils.isNotEmpty(std_entrycostcenter_number)) {
            String entrycostcenterNumber = expenseEntryEntityInfo.getString("std_entrycostcenter.number");
            if (!std_entrycostcenter_number.equals(entrycostcenterNumber) && !flag && haveSrc) {
                allowFlag = false;
            } else {
                this.setBaseDateInfo(expenseEntryEntityInfo, "bos_costcenter", "std_entrycostcenter", std_entrycostcenter_number);
            }
        }
        if (!allowFlag) {
            return false;
        }
        String yrpg_costelem_number = expenseEntryEntityModel.getYrpg_costelem_number();
        if (StringUtils.isNotEmpty(yrpg_costelem_number)) {
            String costelemNumber = expenseEntryEntityInfo.getString("yrpg_costelem.number");
            if (!yrpg_costelem_number.equals(costelemNumber) && !flag && haveSrc) {
                allowFlag = false;
            } else {
                this.setBaseDateInfo(expenseEntryEntityInfo, "yrpg_costelem", "yrpg_costelem", yrpg_costelem_number);
            }
        }
        if (!allowFlag) {
            return false;
        }
        String expenseitem_number = expenseEntryEntityModel.getExpenseitem_number();
        if (StringUtils.isNotEmpty(expenseitem_number)) {
            String expenseitemNumber = expenseEntryEntityInfo.getString("expenseitem.number");
            if (!expenseitem_number.equals(expenseitemNumber) && !flag && haveSrc) {
                allowFlag = false;
            } else {
                this.setBaseDateInfo(expenseEntryEntityInfo, "er_expenseitemedit", "expenseitem", expenseitem_number);
            }
        }
        if (!allowFlag) {
            return false;
        }
        // Business has no change restriction and is set whenever a number is given.
        String yrpg_business_number = expenseEntryEntityModel.getYrpg_business_number();
        if (StringUtils.isNotEmpty(yrpg_business_number)) {
            this.setBaseDateInfo(expenseEntryEntityInfo, "yrpg_business", "yrpg_business", yrpg_business_number);
        }
        String yrpg_product_number = expenseEntryEntityModel.getYrpg_product_number();
        // The product lookup needs the cost company number, because the assistant data is filtered
        // by creating org as well as by a fixed group code.
        if (StringUtils.isNotEmpty(yrpg_product_number) && StringUtils.isNotEmpty(entrycostcompany_number)) {
            this.setBaseDateInfoAssistantData(expenseEntryEntityInfo, "bos_assistantdata_detail", "yrpg_product", expenseEntryEntityModel.getYrpg_product_number(), "NBDD", entrycostcompany_number);
        }
        // These plain fields are copied as given, so an empty value in the request clears the
        // field on an existing line.
        expenseEntryEntityInfo.set("yrpg_speaker", expenseEntryEntityModel.getYrpg_speaker());
        expenseEntryEntityInfo.set("yrpg_hospital", expenseEntryEntityModel.getYrpg_hospital());
        expenseEntryEntityInfo.set("yrpg_grade", expenseEntryEntityModel.getYrpg_grade());
        expenseEntryEntityInfo.set("yrpg_place", expenseEntryEntityModel.getYrpg_place());
        expenseEntryEntityInfo.set("entryremark", expenseEntryEntityModel.getEntryremark());

        // One expense amount drives every amount field below, so every amount on the line stays
        // consistent with the request.
        BigDecimal expenseamount = new BigDecimal(expenseEntryEntityModel.getExpenseamount());
        expenseEntryEntityInfo.set("expenseamount", expenseamount);
        expenseEntryEntityInfo.set("currexpenseamount", expenseamount);
        expenseEntryEntityInfo.set("expeapproveamount", expenseamount);
        expenseEntryEntityInfo.set("entrywltype", "bd_supplier");

        expenseEntryEntityInfo.set("wbsrcbilltype", APPLY_PROJECT_ENTITY_KEY);
        // itemfrom keeps any value already present and defaults to "0" only when it is empty.
        if (StringUtils.isEmpty(expenseEntryEntityInfo.getString("itemfrom"))) {
            expenseEntryEntityInfo.set("itemfrom", "0");
        }
        expenseEntryEntityInfo.set("expquotetype", "0");
        // happendate is set to the current time on every call, also for existing lines.
        expenseEntryEntityInfo.set("happendate", new Date());
        // 无合同报销金额
        expenseEntryEntityInfo.set("oriexpcancontractamount", expenseamount);
        // The entry currency is always looked up by number CNY, matching the fixed exchange rate
        // of 1.0 set below.
        this.setBaseDateInfo(expenseEntryEntityInfo, "bd_currency", "entrycurrency", "CNY");

        // The accumulated amounts add the new amount to the line's changeable amount, e.g. 300 +
        // 1200 = 1500; new lines start at zero, so they equal the new amount.
        BigDecimal entrychangeableamount = expenseEntryEntityInfo.getBigDecimal("entrychangeableamount");
        expenseEntryEntityInfo.set("acexpeapproveamount", entrychangeableamount.add(expenseamount));
        expenseEntryEntityInfo.set("acexpeapprovecurramount", entrychangeableamount.add(expenseamount));
        expenseEntryEntityInfo.set("acorientryamount", entrychangeableamount.add(expenseamount));
        expenseEntryEntityInfo.set("acprice", entrychangeableamount.add(expenseamount));
        expenseEntryEntityInfo.set("accurprice", entrychangeableamount.add(expenseamount));
        expenseEntryEntityInfo.set("yrpg_afteracamount", entrychangeableamount.add(expenseamount));

        expenseEntryEntityInfo.set("orientryamount", expenseamount);
        expenseEntryEntityInfo.set("oriexpcancontractamount", expenseamount);
        expenseEntryEntityInfo.set("expcancontractamount", expenseamount);
        expenseEntryEntityInfo.set("expeapprovecurramount", expenseamount);
        expenseEntryEntityInfo.set("price", expenseamount);
        expenseEntryEntityInfo.set("curprice", expenseamount);
        expenseEntryEntityInfo.set("orgiexpebalanceamount", expenseamount);
        expenseEntryEntityInfo.set("expebalanceamount", expenseamount);
        expenseEntryEntityInfo.set("canloanamount", expenseamount);
        expenseEntryEntityInfo.set("canloancurramount", expenseamount);
        expenseEntryEntityInfo.set("exchangerate", new BigDecimal("1.0"));
        // Runs after everything is set, so a required entry field left null or empty by the
        // request fails the whole change with a KDBizException.
        List<String> list = Arrays.asList(NOT_NULL_ENTRYFILED);
        for (String filed : list) {
            if (expenseEntryEntityInfo.get(filed) == null || (expenseEntryEntityInfo.get(filed) instanceof String && StringUtils.isEmpty(expenseEntryEntityInfo.getString(filed)))) {
                throw new KDBizException("字段【" + filed + "】必填。");
            }
        }
        return true;
    }

    /**
     * 给基础资料类型字段赋值
     *
     * @param entityInfo     单据
     * @param entityKey      单据类型编码
     * @param filed          字段名
     * @param baseDataNumber 基础资料编码
     */
    private void setBaseDateInfo(DynamicObject entityInfo, String entityKey, String filed, String baseDataNumber) {
        // An empty number is a no-op that keeps the current field value rather than clearing it.
        if (StringUtils.isNotEmpty(baseDataNumber)) {
            QFilter filter = new QFilter("number", "=", baseDataNumber);
            // Only id, number and name are loaded into the referenced object stored in the field.
            DynamicObject baseDataInfo = BusinessDataServiceHelper.loadSingleFromCache(entityKey, "id,number,name", filter.toArray());
            // An unknown number raises a KDBizException, so the endpoint's catch deletes any
            // pushed bill and returns code 9999.
            if (baseDataInfo == null) {
                throw new KDBizException("根据编码：" + baseDataNumber + "，查询实体：" + entityKey + "时未查询到有效数据。");
            }
            entityInfo.set(filed, baseDataInfo);
        }
    }

    /**
     * 给辅助资料类型字段赋值，按分组编码和创建组织编码过滤
     *
     * @param entityInfo     单据
     * @param entityKey      单据类型编码
     * @param filed          字段名
     * @param baseDataNumber 基础资料编码
     * @param groupType      辅助资料分组编码
     * @param costCompany    创建组织编码
     */
    private void setBaseDateInfoAssistantData(DynamicObject entityInfo, String entityKey, String filed, String baseDataNumber, String groupType, String costCompany) {
        // Same contract as setBaseDateInfo, but the lookup must match number, group number and
        // creating org number all at once.
        if (StringUtils.isNotEmpty(baseDataNumber)) {
            QFilter filter1 = new QFilter("number", "=", baseDataNumber);
            QFilter filter2 = new QFilter("group.number", "=", groupType);
            QFilter filter3 = new QFilter("createorg.number", "=", costCompany);
            DynamicObject baseDataInfo = BusinessDataServiceHelper.loadSingleFromCache(entityKey, "id,number,name", new QFilter[]{filter1, filter2, filter3});
            if (baseDataInfo == null) {
                throw new KDBizException("根据编码：" + baseDataNumber + "，查询实体：" + entityKey + "时未查询到有效数据。");
            }
            entityInfo.set(filed, baseDataInfo);
        }
    }


    /**
     * 下推学术费用变更单
     */
    private DynamicObject convertToTargetBill(Long pkid, String srcEntityKey, String tarEntityKey) {
        // 选单信息
        List<ListSelectedRow> selectedRows = new ArrayList<>();
        // 添加指定的选单数据，多张传多个
        ListSelectedRow selectedRow = new ListSelectedRow(pkid);
        // A single source row is selected, so on success the push yields one target bill.
        selectedRows.add(selectedRow);

        // 下推参数对象
        PushArgs pushArgs = new PushArgs();
        // A fixed conversion rule id is set further down and decides which fields are copied from
        // source to target.
        pushArgs.setSourceEntityNumber(srcEntityKey);
        pushArgs.setTargetEntityNumber(tarEntityKey);
        // 生成下推转换报告
        pushArgs.setBuildConvReport(true);
        // 已具备下推权限
        pushArgs.setHasRight(true);
        // 获取转换规则类的实例;
        ConvertRuleReader convertRuleReader = new ConvertRuleReader();
        // 指定转换规则id
        pushArgs.setRuleId("1911169099845599232");
        // 不保存
        pushArgs.setAutoSave(false);
        // Auto-save is off, so the returned target object has to be saved explicitly by the
        // caller.
        pushArgs.setSelectedRows(selectedRows);
        // The elapsed time covers the push and the loading of the target objects, and is written
        // to the log.
        long convertStart = System.currentTimeMillis();
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("er_applyprojectbill");
        // 查询目标单信息
        List<DynamicObject> targetBillObjs = result.loadTargetDataObjects(new IRefrencedataProvider() {
                                                                              @Override
                                                                              public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                                                                                  // Fills referenced base data on the target objects
                                                                                  // so fields such as entrycostcompany.number can be
                                                                                  // read later.
                                                                                  BusinessDataReader.loadRefence(objs, dType);
                                                                              }
                                                                          },
                mainEntityType);
        long convertEnd = System.currentTimeMillis();
        logger.info("下推学术类费用变更单耗时：" + (convertEnd - convertStart));

        // Only the first target is returned; on failure the text of the first source bill report
        // goes into the exception message.
        if (result.isSuccess()) {
            return targetBillObjs.get(0);
        } else {
            List<SourceBillReport> billReports = result.getBillReports();
            throw new KDBizException("学术类费用申请单生成变更单失败，原因：" + billReports.get(0).toString());
        }
    }

    /**
     * 审核会议系统推送的学术类费用变更单
     */
    @ApiPostMapping("/changeprojectbill_audit")
    public CustomApiResult<@ApiResponseBody Data> changeProjectbillAudit(@Valid @NotNull @ApiParam("学术费用变更单参数") JSONObject data) {
        try {
            String yrpgSourcesysNumber = data.getString("yrpg_sourcesys_number");
            String yrpgSourcesysBgbillno = data.getString("yrpg_sourcesys_bgbillno");
            // Source system number plus change number identify the change bill that the save
            // endpoint stored.
            QFilter filter = new QFilter("yrpg_sourcesys.number", "=", yrpgSourcesysNumber).and("yrpg_sourcesys_bgbillno", "=", yrpgSourcesysBgbillno);
            DynamicObject changeBillInfo = BusinessDataServiceHelper.loadSingle(CHANGE_PROJECT_ENTITY_KEY, filter.toArray());
            if (changeBillInfo == null) {
                throw new KDBizException("根据来源系统编码：【" + yrpgSourcesysNumber + "】，来源系统变更单号【" + yrpgSourcesysBgbillno + "】未查询到对应变更单，无法继续执行。");
            }
            // The audit runs on the loaded bill, and its result is shaped by the same response
            // builder as the save endpoint.
            OperationResult operationResult = OperationServiceHelper.executeOperate("audit", CHANGE_PROJECT_ENTITY_KEY, new DynamicObject[]{changeBillInfo}, OperateOption.create());

            // The change number is passed in the billno position, so the response keys carry it
            // under yrpg_sourcesys_billno.
            return this.getCustomApiResult(operationResult, yrpgSourcesysNumber, yrpgSourcesysBgbillno);
        } catch (Exception e) {
            // Unlike the save endpoint, every exception type is caught here and returned as code
            // 9999 with its message.
            return CustomApiResult.fail("9999", e.getMessage());
        }
    }
}
