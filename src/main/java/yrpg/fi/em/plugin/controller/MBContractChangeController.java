/*
 * Receives a contract change request from the MeetingBest meeting system and turns it into a
 * submitted contract change bill. The handler first finds the original contract by its
 * source-system bill number. It then either reuses an existing staging change bill with the same
 * change number, or creates one by pushing the contract onto the same entity through a conversion
 * rule. buildInfo copies header fields, replaces project owners, rewrites amounts on matching
 * project and expense rows, saves, and submits only after a successful save. getCustomApiResult
 * turns the final operation result into the response body.
 */
package yrpg.fi.em.plugin.controller;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

import yrpg.fi.em.plugin.controller.pojo.request.ChangeContractBillModel;
import yrpg.fi.em.plugin.controller.pojo.request.ContractChangeExpenseEntryEntityModel;
import yrpg.fi.em.plugin.controller.pojo.request.ContractChangeProjectEntryEntityModel;
import yrpg.fi.em.plugin.controller.pojo.response.Data;
import yrpg.fi.em.plugin.controller.pojo.response.Errors;
import yrpg.fi.em.plugin.controller.pojo.response.Keys;
import yrpg.fi.em.plugin.controller.pojo.response.Result;

/**
 * The class has no fields, so each call works only on its request model and the bills it loads.
 */
@ApiController(value = "meetingbest", desc = "会议系统对接")
@ApiMapping(value = "/er_contractbill")
public class MBContractChangeController implements Serializable {


    /**
     * Every lookup is limited to source system number MeetingBest. The original contract must
     * exist even when a change bill for changeId already exists, because that check runs first.
     */
    @ApiPostMapping("/changecontract_save")
    public CustomApiResult<@ApiResponseBody Data> MBContractChangeHandler(@NotNull @Valid @ApiRequestBody(value = "合同变更单参数")ChangeContractBillModel reqModel){
        try {

            String meetingId = reqModel.getYrpg_sourcesys_billno();
            String changeId = reqModel.getYrpg_sourcesys_bgbillno();
            DynamicObject contract = BusinessDataServiceHelper.loadSingle("er_contractbill",new QFilter[]{new QFilter("yrpg_sourcesys.number","=","MeetingBest"),new QFilter("yrpg_sourcesys_billno","=",meetingId)});
            if (contract == null){
                throw new KDBizException("未找到" + meetingId + "对应的合同台账！");
            }

            //查询该变更编号对应的合同变更单
            DynamicObject changeBill = BusinessDataServiceHelper.loadSingle("er_contractbill",new QFilter[]{new QFilter("yrpg_sourcesys.number","=","MeetingBest"),new QFilter("yrpg_sourcesys_bgbillno","=",changeId),new QFilter("detailtype","=","biztype_changebill")});
            //判断合同变更单是否存在
            if (changeBill != null){
                //已存在时判断单据状态是否为非暂存态，不存在则下推
                if (!"A".equals(changeBill.getString("billstatus"))){
                    // Only a bill in status "A" is rewritten. Any other status stops the request
                    // before anything is changed, so a bill that has gone further is never
                    // overwritten.
                    throw new KDBizException("已存在非暂存状态的" + changeId +"合同变更单！");
                }

                //更新数据保存提交
                OperationResult result = buildInfo(changeBill,reqModel);
                // The response keys carry meetingId, the original contract's source number, not
                // changeId, in both the update and the create path.
                return getCustomApiResult(result, "MeetingBest", meetingId);
            }
            List<ListSelectedRow> selectedRows = new ArrayList<>();
            // The original contract's id is the only selected row, so the push works from a single
            // source bill.
            ListSelectedRow selectedRow = new ListSelectedRow(contract.getLong("id"));
            selectedRows.add(selectedRow);

            PushArgs pushArgs = new PushArgs();
            pushArgs.setSourceEntityNumber("er_contractbill");
            pushArgs.setTargetEntityNumber("er_contractbill");
            pushArgs.setHasRight(false);//false-无权限  true-需要进行目标单权限校验
            pushArgs.setAppId("");
            pushArgs.setDefOrgId(0L);
            // Source and target are the same entity. The rule with this id decides which fields
            // the new bill inherits from the contract before buildInfo overwrites some of them.
            pushArgs.setRuleId("1910124334999932928");//转换规则id
            pushArgs.setBuildConvReport(true);//是否需要下推报告，true为需要，false不需要
            pushArgs.setSelectedRows(selectedRows);

            ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);

            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("er_contractbill");
            // Target bills are loaded with their reference fields filled through
            // BusinessDataReader.loadRefence, so base data such as users on the new bill are full
            // objects.
            List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(new IRefrencedataProvider() {
                @Override
                public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                    BusinessDataReader.loadRefence(objs, dType);
                }
            }, mainEntityType);

            // A failed push raises its own message, which the outer catch passes on.
            if (!pushResult.isSuccess()){
                throw new KDBizException("下推失败" + pushResult.getMessage());
            }

            // Only the first target bill is used, which matches the one source row pushed. An
            // empty list throws here and is rethrown by the catch below.
            DynamicObject newBill = targetBillObjs.get(0);

            //更新数据保存提交
            OperationResult result = buildInfo(newBill,reqModel);
            //返回给客户端的报文
            return getCustomApiResult(result, "MeetingBest", meetingId);
        } catch (Exception e) {
            // Every exception, including the KDBizException thrown above, is replaced by a new
            // KDBizException that keeps only the message text.
            throw new KDBizException(e.getMessage());
        }
    }




    /**
     * Changes the given bill in place, then saves it. It returns the save result if the save
     * fails, otherwise the submit result. Any lookup or validation failure throws before the save,
     * so a half-edited bill is never persisted.
     */
    private static OperationResult buildInfo(DynamicObject bill,ChangeContractBillModel reqModel){
        bill.set("yrpg_sourcesys_bgbillno",reqModel.getYrpg_sourcesys_bgbillno());
        bill.set("description",reqModel.getDescription());
        String creatorid = reqModel.getCreatorid();
        // creatorid is matched against the user number. No match stops the request.
        DynamicObject creator = BusinessDataServiceHelper.loadSingle("bos_user",new QFilter[]{new QFilter("number","=",creatorid)});
        if (creator == null){
            throw new KDBizException("未找到工号为" + creatorid + "的用户！");
        }
        bill.set("creator",creator);
        Date startdate = reqModel.getStartdate();
        // Each date is written only when the request sends it. A null keeps the value already on
        // the bill, from the push or an earlier save.
        if (startdate != null){
            bill.set("startdate",startdate);
        }
        Date enddate = reqModel.getEnddate();
        if (enddate != null){
            bill.set("enddate",enddate);
        }
        Date signdate = reqModel.getSigndate();
        if (signdate != null){
            bill.set("signdate",signdate);
        }
        List<String> projectower = reqModel.getProjectower();
        // A null list leaves the owners as they are. Otherwise the whole collection is replaced by
        // the users that matched. For example, ["001","002"] where only 001 exists gives one owner
        // row, and the missing number is dropped without error. It throws only when no number
        // matches.
        if (projectower != null){
            DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id,number", new QFilter[]{new QFilter("number", "in", projectower)});
            if (users.length > 0){

                DynamicObjectCollection projectower1 = bill.getDynamicObjectCollection("projectower");
                projectower1.clear();
                for (DynamicObject user : users){
                    //设置项目负责人
                    projectower1.addNew().set("fbasedataid",user);
                }
            }else {
                throw new KDBizException("未找到" + projectower + "的人员！");
            }
        }
        // Both entry collections are fetched once and rows are only matched, never added. A
        // request line that matches no row changes nothing.
        DynamicObjectCollection projectentryentity = bill.getDynamicObjectCollection("projectentryentity");
        DynamicObjectCollection expenseentryentity = bill.getDynamicObjectCollection("expenseentryentity");
        if (reqModel.getContractChangeProjectEntryEntityModel() != null){
            for (ContractChangeProjectEntryEntityModel contractChangeProjectEntryEntityModel : reqModel.getContractChangeProjectEntryEntityModel()){
                //yrpg_mbbilltype、yrpg_mbdetailno为空则抛出异常
                if (StringUtils.isEmpty(contractChangeProjectEntryEntityModel.getYrpg_mbbilltype())) {
                    throw new KDBizException("yrpg_mbbilltype必录！");
                }
                if (StringUtils.isEmpty(contractChangeProjectEntryEntityModel.getYrpg_mbdetailno())) {
                    throw new KDBizException("yrpg_mbdetailno必录！");
                }
                for (DynamicObject row : projectentryentity){
                    // A row matches only when both bill type and detail number are equal. Every
                    // matching row gets the value.
                    if (row.getString("yrpg_mbbilltype").equals(contractChangeProjectEntryEntityModel.getYrpg_mbbilltype()) && row.getString("yrpg_mbdetailno").equals(contractChangeProjectEntryEntityModel.getYrpg_mbdetailno())){
                        // The sent amount replaces the row's write-off amount; it is not added to
                        // it.
                        row.set("projectwriteoffamount", new BigDecimal(contractChangeProjectEntryEntityModel.getProjectwriteoffamount()));
                        }
                    }
                }
            }
        if (reqModel.getContractChangeExpenseEntryEntityModel() != null){
            for (ContractChangeExpenseEntryEntityModel contractChangeExpenseEntryEntityModel : reqModel.getContractChangeExpenseEntryEntityModel()){
                //yrpg_mbbilltype1、yrpg_mbdetailno1为空则抛出异常
                if (StringUtils.isEmpty(contractChangeExpenseEntryEntityModel.getYrpg_mbbilltype1())) {
                    throw new KDBizException("yrpg_mbbilltype1必录！");
                }
                if (StringUtils.isEmpty(contractChangeExpenseEntryEntityModel.getYrpg_mbdetailno1())) {
                    throw new KDBizException("yrpg_mbdetailno1必录！");
                }
                for (DynamicObject row : expenseentryentity){
                    if (row.getString("yrpg_mbbilltype1").equals(contractChangeExpenseEntryEntityModel.getYrpg_mbbilltype1()) && row.getString("yrpg_mbdetailno1").equals(contractChangeExpenseEntryEntityModel.getYrpg_mbdetailno1())){
                        //设置报销金额
                        BigDecimal changeAmount = new BigDecimal(contractChangeExpenseEntryEntityModel.getExpenseamount());
                        // One sent amount overwrites all five amount fields. Sending 500 sets each
                        // of them to 500.
                        row.set("expenseamount", changeAmount);
                        row.set("orientryamount", changeAmount);
                        row.set("currexpenseamount", changeAmount);
                        row.set("oriexpnotpayamount", changeAmount);
                        row.set("expnotpayamount", changeAmount);

                        //获取分录可变更金额
                        BigDecimal entrychangeableamount = row.getBigDecimal("entrychangeableamount");
                        //可变更金额 + 传过来的报销金额 = 累计审批金额
                        row.set("acexpeapproveamount", entrychangeableamount.add(changeAmount));
                        row.set("acexpeapprovecurramount", entrychangeableamount.add(changeAmount));
                        row.set("acorientryamount", entrychangeableamount.add(changeAmount));
                    }
                }
            }
        }
            // Save runs with default options. Submit runs only if the save succeeded.
            OperationResult result = SaveServiceHelper.saveOperate("er_contractbill", new DynamicObject[] { bill }, OperateOption.create());
            if (result.isSuccess()){
                // If the submit fails, that result is returned while the saved bill stays saved.
                return OperationServiceHelper.executeOperate("submit", "er_contractbill", new DynamicObject[] { bill }, OperateOption
                        .create());
            }
        return result;
}

    /**
     * 根据操作结果构建返回给调用方的报文
     */
    private CustomApiResult<@ApiResponseBody Data> getCustomApiResult(OperationResult operationResult,String yrpgSourcesysNumber,String yrpgSourcesysBillNo){
        // The response always holds exactly one Result at index 0. The counts are the strings
        // "1"/"0" or "0"/"1".
        Data resData = new Data();
        boolean status = operationResult.isSuccess();
        String message = null;
        if(status) {
            resData.setSuccessCount("1");
            resData.setFailCount("0");
            List<Result> returnRes = new ArrayList<>();
            Result resultObj = new Result();
            resultObj.setBillStatus(true);
            resultObj.setBillIndex(0);

            // getBillNos maps bill id to bill number, and only the first entry is read. If the map
            // is empty, the result list stays empty but the response is still a success.
            Map<Object, String> dataMap = operationResult.getBillNos();
            dataMap = operationResult.getBillNos();
            Iterator iterator = dataMap.entrySet().iterator();
            if (iterator.hasNext()) {
                Map.Entry<Object, String> map = (Map.Entry<Object, String>)iterator.next();
                String key = map.getKey().toString();
                //设置返回的id
                resultObj.setId(key);
                //设置返回的单据编号
                resultObj.setNumber(map.getValue());

                Keys keys=new Keys();
                keys.setYrpg_sourcesys_number(yrpgSourcesysNumber);
                keys.setYrpg_sourcesys_billno(yrpgSourcesysBillNo);
                resultObj.setKeys(keys);
                List<Errors> list = new ArrayList<>();
                resultObj.setErrors(list);
                resultObj.setErrors(list);
                // The type is "Add" in both branches, even when an existing change bill was
                // updated.
                resultObj.setType("Add");
                returnRes.add(resultObj);
            }
            resData.setResult(returnRes);


        } else {
            resData.setSuccessCount("0");
            resData.setFailCount("1");
            List<Result> returnRes = new ArrayList<>();
            Result resultObj = new Result();
            resultObj.setBillStatus(false);
            resultObj.setBillIndex(0);

            // Messages from every validate result go into one shared list. Its string form becomes
            // the failure message: messages a and b give "[a, b]", and no validate errors gives
            // "[]".
            List<String> errors = new ArrayList<>();
            ValidateResultCollection validateResult = operationResult.getValidateResult();
            List<ValidateResult> validateErrors = validateResult.getValidateErrors();


            Keys keys=new Keys();
            keys.setYrpg_sourcesys_number(yrpgSourcesysNumber);
            keys.setYrpg_sourcesys_billno(yrpgSourcesysBillNo);

            List<Errors> list = new ArrayList<>();

            // Each validate result adds one Errors entry carrying the same keys as the Result.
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
            message = errors.toString();
            resultObj.setKeys(keys);
            resultObj.setErrors(list);
            resultObj.setType("Add");
            returnRes.add(resultObj);
            resData.setResult(returnRes);
        }
        if (status) {
            return CustomApiResult.success(resData);
        } else {
            // Failure uses code 9999 and still attaches the data body, so the caller gets the
            // counts, keys and error rows.
            CustomApiResult<@ApiResponseBody Data> fail = CustomApiResult.fail("9999", message);
            fail.setData(resData);
            return fail;
        }
    }


    }
