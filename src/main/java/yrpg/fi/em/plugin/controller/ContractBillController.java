/*
 * Exposes an OpenAPI endpoint that creates a contract ledger bill from an external request by
 * pushing down one expense row of an approved source application bill. saveContractBill rejects a
 * repeated source bill, finds the single referenced application bill and the expense row that
 * matches the request, and calls convertToTargetBill to get an unsaved target bill.
 * addContractBill then overwrites that bill's header, party rows and expense rows from the
 * request. It uses getBaseDateInfo and getBaseInfoAssistantDataInfo to turn codes into base data
 * objects. The bill is saved and submitted; if either step fails, bills carrying the request's
 * source bill number are deleted, and every error is returned as a failure result rather than
 * thrown.
 */
package yrpg.fi.em.plugin.controller;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

import yrpg.fi.em.plugin.controller.pojo.request.ContractBillModel;
import yrpg.fi.em.plugin.controller.pojo.request.ContractExpenseEntryEntityModel;
import yrpg.fi.em.plugin.controller.pojo.request.ContractProjectEntryEntity;

/**
 * Registers the class with the OpenAPI framework; with the class-level mapping, the save endpoint
 * is reached at /er_contractbill/save.
 */
@ApiController(value = "contractbill", desc = "合同台账单")
@ApiMapping("/er_contractbill")
public class ContractBillController {

    /**
     * Used only to log how many milliseconds the push-down conversion takes.
     */
    private static final Log logger = LogFactory.getLog(ContractBillController.class);

    // 会议申请单MODEL
    private final String APPLY_PROJECT_ENTITY_KEY = "er_applyprojectbill";

    /**
     * Target entity of the push-down and the entity that is saved, submitted and, on failure,
     * deleted.
     */
    private final String ER_CONTRACT_BILL = "er_contractbill";

    /**
     * Takes the validated request body and returns a success message or a failure with code 9999.
     * The steps run in order: duplicate check, source lookup, push-down, fill, save, submit. Each
     * step needs the object the previous one produced.
     */
    @ApiPostMapping("/save")
    public CustomApiResult<@ApiResponseBody String> saveContractBill(@NotNull @Valid @ApiRequestBody("合同台账单参数") ContractBillModel model) {

        // Wraps the whole flow so that any exception is returned as a 9999 failure carrying its
        // message instead of reaching the caller. This covers the KDBizException thrown for
        // business rules and a NullPointerException from a missing list.
        try {

            // 根据来源系统单据编号，查询单据是否已经存在
            DynamicObject sourceSysBillObj = QueryServiceHelper.queryOne("er_contractbill", "id", new QFilter[]{new QFilter("yrpg_sourcesys_billno", "=", model.getYrpg_sourcesys_billno()), new QFilter("stdbilltype.number", "=", "er_contractbill_BT_S"), new QFilter("yrpg_sourcesys.number", "=", model.getYrpg_sourcesys_number())});

            // A request counts as a duplicate when a contract bill already has the same source
            // bill number, the standard bill type er_contractbill_BT_S and the same source system
            // number. The check runs before anything is created, so a repeated call changes
            // nothing.
            if (sourceSysBillObj != null) {
                throw new KDBizException("已存在该来源合同号!");
            }

            // 获取请求参数立项单分录列表信息
            List<ContractProjectEntryEntity> projectEntryEntityModelList = model.getProjectEntryEntityModelList();

            // 获取请求参数中所有立项单单据编号
            Map<String, String> map = new HashMap<>();
            // The set counts each source bill number once, so duplicated rows for the same source
            // bill pass. For example, two rows both with number P1 give size 1 and pass the checks
            // below.
            Set<String> projectEntryEntityModelSet = new HashSet<>();
            // These hold the values of the last row in the loop. After the single-source check
            // they pick which expense row of the source bill is pushed down.
            String yrpg_mbbilltype = null;
            String yrpg_mbdetailno = null;

            for (ContractProjectEntryEntity contractProjectEntryEntity : projectEntryEntityModelList) {
                String yrpg_sourcesys_billno_entry = contractProjectEntryEntity.getYrpg_sourcesys_billno_entry();
                projectEntryEntityModelSet.add(yrpg_sourcesys_billno_entry);
                // When a source bill number repeats, the later row's source system number
                // overwrites the earlier one, so the lookup below uses the last one given.
                map.put(yrpg_sourcesys_billno_entry, contractProjectEntryEntity.getYrpg_sourcesys_number_entry());
                yrpg_mbbilltype = contractProjectEntryEntity.getYrpg_mbbilltype();
                yrpg_mbdetailno = contractProjectEntryEntity.getYrpg_mbdetailno();
            }
            // The map keys and the set hold the same numbers, so this size also equals the number
            // of map entries.
            int projectEntryEntityModelSize = projectEntryEntityModelSet.size();

            // 如果请求参数立项单分录列表为空抛业务异常
            if (projectEntryEntityModelSize == 0) {
                // An empty entry list reaches here with size 0. A null list instead fails in the
                // loop above and is reported by the outer catch.
                throw new KDBizException("请填入需要关联的立项单");
            }

            // 如果请求参数立项单分录列表数量>1，抛异常；
            if (projectEntryEntityModelSize > 1) {
                // Only one source bill is allowed, which lets the loop below take the map's sole
                // key.
                throw new KDBizException("合同台账单只能关联一张立项单");
            }

            Set<String> strings = map.keySet();
            String sourceSqBillNo = null;
            // At this point the key set holds exactly one element, so this loop just assigns that
            // key to sourceSqBillNo.
            for (String string : strings) {
                sourceSqBillNo = string;
            }
            // 通过来源系统和单据编号查询会议申请单
            QFilter filter = new QFilter("yrpg_sourcesys.number", "=", map.get(sourceSqBillNo));
            // The source must be an application bill of detail type biztype_applybill with
            // billstatus E. It must also carry the given source bill number and belong to the
            // given source system.
            filter.and("yrpg_sourcesys_billno", "=", sourceSqBillNo).and("detailtype", "=", "biztype_applybill").and("billstatus", "=", "E");

            // loadSingle returns the full bill, including the expense entry collection read below;
            // null means no bill matched all four conditions.
            DynamicObject applyProjectBillInfo = BusinessDataServiceHelper.loadSingle(APPLY_PROJECT_ENTITY_KEY, filter.toArray());
            if (applyProjectBillInfo == null) {
                throw new KDBizException("未查询到已审核通过的来源申请单！");
            }

            // 单据主键ID
            long pkid = applyProjectBillInfo.getLong("id");
            // Will hold the primary key of the source expense row to push down; it stays null when
            // no row matches.
            Object pkValue = null;

            // 获取申请单费用明细分录
            DynamicObjectCollection dynamicObjectCollection = applyProjectBillInfo.getDynamicObjectCollection("expenseentryentity");

            // Scans every expense row and keeps the primary key of the last one whose
            // yrpg_mbbilltype and yrpg_mbdetailno equal the values from the request's last project
            // entry.
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                if (dynamicObject.getString("yrpg_mbbilltype").equals(yrpg_mbbilltype) && dynamicObject.getString("yrpg_mbdetailno").equals(yrpg_mbdetailno)) {
                    pkValue = dynamicObject.getPkValue();
                }
                dynamicObject.getPkValue();
            }

            // Without a matching row the push-down has no entry to start from, so the request is
            // rejected before any bill is generated.
            if (pkValue == null) {
                throw new KDBizException("请输入正确的会议申请明细行单据类型和编码");
            }

            // 下推生成合同台账单
            DynamicObject contractProjectBillInfo = convertToTargetBill(pkid, pkValue, APPLY_PROJECT_ENTITY_KEY, ER_CONTRACT_BILL);

            // 为空则抛业务异常
            if (contractProjectBillInfo == null) {
                // convertToTargetBill already throws when the conversion reports failure; this
                // check covers a null result.
                throw new KDBizException("申请单下推合同台账单失败！");
            }

            // 填充合同台账单
            addContractBill(model, contractProjectBillInfo);

            // The inner try covers only save and submit, the steps that write data, so its catch
            // can remove what was written. The KDBizException thrown inside it for a failed save
            // or submit also lands in that catch.
            try {
                // 保存合同台账单
                OperationResult saveResult = SaveServiceHelper.saveOperate(ER_CONTRACT_BILL, new DynamicObject[]{contractProjectBillInfo}, OperateOption.create());

                // 保存失败，抛业务异常
                if (!saveResult.isSuccess()) {
                    // Save must succeed before submit, because submit is run by the id on the
                    // saved object rather than on the in-memory bill. getErrMessage supplies the
                    // numbered validation messages.
                    throw new KDBizException("保存单据失败：" + getErrMessage(saveResult));
                }

                // 提交合同台账单
                OperationResult submitResult = OperationServiceHelper.executeOperate("submit", ER_CONTRACT_BILL, new Object[]{Long.valueOf(contractProjectBillInfo.getLong("id"))});

                // 提交失败，抛业务异常
                if (!submitResult.isSuccess()) {
                    // A failed submit leaves a saved bill behind, which the catch below deletes.
                    throw new KDBizException("合同台账单提交失败：" + getErrMessage(submitResult));
                }
            } catch (Exception e) {
                // 保存或提交失败，把单据删除
                DeleteServiceHelper.delete(ER_CONTRACT_BILL, new QFilter[]{new QFilter("yrpg_sourcesys_billno", "=", model.getYrpg_sourcesys_billno()), new QFilter("yrpg_sourcesys.number", "=", model.getYrpg_sourcesys_number())});
                // The delete matches only source bill number and source system number, both copied
                // onto the bill from the request, so it removes the bill just saved. Returning
                // here keeps the success line from being reached.
                return CustomApiResult.fail("9999", e.getMessage());
            }

            // Reached only when both save and submit succeeded.
            return CustomApiResult.success("操作成功！");
        } catch (Exception e) {
            // Failures before the inner try end here: duplicates, lookups, push-down and filling
            // errors. No bill has been saved by this method at that point.
            return CustomApiResult.fail("9999", e.getMessage());
        }
    }

    /**
     * 按请求参数填充下推生成的合同台账单
     */
    private DynamicObject addContractBill(ContractBillModel model, DynamicObject contractBill) {

        // 生成单据编号
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(contractBill.getDataEntityType().getName(), contractBill, null);
        // The number comes from the code rule of the bill's own entity type, applied to the pushed
        // bill's current data. The image number reuses it with a YES prefix, so billno X gives
        // imageno YESX.
        String billno = CodeRuleServiceHelper.getNumber(codeRule, contractBill);
        contractBill.set("billno", billno);

        // YES单号
        contractBill.set("imageno", "YES" + billno);

        // 单据状态
        contractBill.set("billstatus", "A");

        // This source bill number is what later duplicate checks match on. It is also what
        // saveContractBill deletes by when save or submit fails.
        String sourceBillNo = model.getYrpg_sourcesys_billno();

        // 来源系统
        contractBill.set("yrpg_sourcesys", getBaseDateInfo("yrpg_sourcesys", "yrpg_sourcesys", model.getYrpg_sourcesys_number()));

        // 来源系统单号
        contractBill.set("yrpg_sourcesys_billno", sourceBillNo);

        // 核算公司
        DynamicObject hs_org = getBaseDateInfo("bos_org", "costcompany", model.getCostCompany());
        // The cost company object is kept because it also becomes the contract party of the first
        // party row below.
        contractBill.set("costcompany", hs_org);

        // 项目负责人
        DynamicObjectCollection personcol = contractBill.getDynamicObjectCollection("projectower");
        List<String> projectowers = model.getProjectowers();

        // Each owner code is looked up in bos_user by number and added as a new row of the
        // multi-valued projectower field. Rows are appended to any owners the push-down already
        // set. An empty or unknown code throws, and a null list throws NullPointerException.
        for (String projectower : projectowers) {
            DynamicObject userBaseDateInfo = getBaseDateInfo("bos_user", "id", projectower);
            personcol.addNew().set("fbasedataid", userBaseDateInfo);
        }

        contractBill.set("projectower", personcol);

        // 申请人，创建人
        DynamicObject applierDynamicObject = getBaseDateInfo("bos_user", "applier", model.getApplier_number());
        // The applier object is reused as creator, and its phone fills the tel field.
        contractBill.set("applier", applierDynamicObject);

        contractBill.set("creator", applierDynamicObject);

        // 电话
        contractBill.set("tel", applierDynamicObject.getString("phone"));

        // 公司
        contractBill.set("company", getBaseDateInfo("bos_org", "company", model.getCompany_number()));

        // 申请人部门
        DynamicObject orgDynamicObject = getBaseDateInfo("bos_org", "org", model.getOrg_number());
        // The applicant department also becomes the cost-bearing department.
        contractBill.set("org", orgDynamicObject);

        // 费用承担部门
        contractBill.set("costdept", orgDynamicObject);

        // 申请人职位
        contractBill.set("applierpositionstr", model.getApplierposition());

        // 单据类型
        contractBill.set("detailtype", model.getStdbilltype());

        // 签约日期
        contractBill.set("signdate", model.getSigndate());

        // 合同生效日期
        contractBill.set("startdate", model.getStartdate());

        // 合同失效日期
        contractBill.set("enddate", model.getEnddate());

        // 是否研究活动
        contractBill.set("yrpg_researchactivities", model.isYrpg_researchactivities());

        // 预算类型
        contractBill.set("yrpg_bgtype", getBaseDateInfo("yrpg_bgtype", "yrpg_bgtype", model.getYrpg_bgtype()));

        // 项目类型
        contractBill.set("yrpg_itemtype", getBaseDateInfo("yrpg_itemtype", "yrpg_itemtype", model.getYrpg_itemtype()));

        // 成本要素
        contractBill.set("yrpg_costelem", getBaseDateInfo("yrpg_costelem", "yrpg_costelem", model.getYrpg_costelem()));

        // 合同类型
        contractBill.set("contracttype", getBaseDateInfo("pmct_conttype", "contracttype", model.getContractType()));

        // 合同编号
        contractBill.set("contractcode", model.getContractCode());

        // 合同名称
        contractBill.set("contractname", model.getContractName());

        // 摘要
        contractBill.set("description", model.getDescription());

        // 币别
        contractBill.set("currency", getBaseDateInfo("bd_currency", "currency", "CNY"));

        // 先清空合同签约合同当事方列表
        DynamicObjectCollection contractPartyEntry = contractBill.getDynamicObjectCollection("contractpartyentry");
        // Party rows from the push-down are removed so the bill ends with exactly the two rows
        // built below.
        if (contractPartyEntry.size() > 0) {
            contractPartyEntry.removeAll(contractPartyEntry);
        }

        // 动态对象类型
        DynamicObjectType contractPartyEntryType = contractPartyEntry.getDynamicObjectType();

        // 新建合同当事方分录
        DynamicObject newExpenseEntryEntityInfo1 = new DynamicObject(contractPartyEntryType);
        // The first party row is the cost company, as an organization, with signcontract 0.
        newExpenseEntryEntityInfo1.set("signcontract", "0");
        newExpenseEntryEntityInfo1.set("partytype", "bos_org");
        newExpenseEntryEntityInfo1.set("contractparty", hs_org);
        contractPartyEntry.add(newExpenseEntryEntityInfo1);

        // 新建合同当事方分录
        DynamicObject newExpenseEntryEntityInfo2 = new DynamicObject(contractPartyEntryType);
        // The request's party type is used twice: as the stored party type and as the entity
        // queried by number for the counterparty code.
        newExpenseEntryEntityInfo2.set("signcontract", "1");
        String partyType = model.getPartyType();
        newExpenseEntryEntityInfo2.set("partytype", partyType);
        newExpenseEntryEntityInfo2.set("contractparty", getBaseDateInfo(partyType, "contractparty", model.getContractParty()));
        contractPartyEntry.add(newExpenseEntryEntityInfo2);

        // 费用明细先清空立项单分录集合
        DynamicObjectCollection expenseentryentity = contractBill.getDynamicObjectCollection("expenseentryentity");
        // Pushed expense rows are discarded and rebuilt from the request. A request with an empty
        // expense list therefore yields a bill with no rows and all totals zero.
        if (expenseentryentity.size() > 0) {
            expenseentryentity.removeAll(expenseentryentity);
        }

        // 动态类型
        DynamicObjectType expenseDynamicObjectType = expenseentryentity.getDynamicObjectType();

        // 请求参数中费用明细列表
        List<ContractExpenseEntryEntityModel> expenseEntryEntityModelList = model.getExpenseEntryEntityModelList();

        // Running totals across the rows. The contract total adds every expense amount; the net
        // and tax totals grow only for rows that give a tax amount.
        BigDecimal contractamountBigDecimal = new BigDecimal(0);
        BigDecimal originalamountBigDecimal = new BigDecimal(0);
        BigDecimal billtaxamountBigDecimal = new BigDecimal(0);
        for (ContractExpenseEntryEntityModel contractExpenseEntryEntityModel : expenseEntryEntityModelList) {
            // Each row is built with the collection's own type so that it can be added to that
            // collection.
            DynamicObject dynamicObject = new DynamicObject(expenseDynamicObjectType);

            // 费用明细费用承担公司
            String entrycostcompany_number = contractExpenseEntryEntityModel.getEntrycostcompany_number();
            // Cost company, department, cost center, payment type and currency are required on
            // every row, because getBaseDateInfo throws on an empty or unknown code.
            dynamicObject.set("entrycostcompany", getBaseDateInfo("bos_org", "entrycostcompany",
                                                                  entrycostcompany_number));
            // 费用承担部门
            String entrycostdept_number = contractExpenseEntryEntityModel.getEntrycostdept_number();
            dynamicObject.set("entrycostdept", getBaseDateInfo("bos_org", "entrycostdept",
                                                               entrycostdept_number));
            // 成本中心
            String std_entrycostcenter_number = contractExpenseEntryEntityModel.getStd_entrycostcenter_number();
            dynamicObject.set("entrycostcenter", getBaseDateInfo("bos_costcenter",
                                                                 "entrycostcenter",
                                                                 std_entrycostcenter_number));

            // 项目 yrpg_product

            String yrpg_product_number = contractExpenseEntryEntityModel.getYrpg_product_number();
            String yrpg_product_group = contractExpenseEntryEntityModel.getYrpg_product_group();
            // The product is optional and set only when both its code and group are given. It is
            // looked up among assistant data created by the row's cost company.
            if (StringUtils.isNotEmpty(yrpg_product_number) && StringUtils.isNotEmpty(yrpg_product_number) && StringUtils.isNotEmpty(yrpg_product_group) && StringUtils.isNotEmpty(yrpg_product_group)) {
                dynamicObject.set("yrpg_product",
                                  getBaseInfoAssistantDataInfo("bos_assistantdata_detail",
                                                               yrpg_product_number,
                                                               yrpg_product_group,
                                                               entrycostcompany_number));
            }

            // 发票类型

            String invoicetype = contractExpenseEntryEntityModel.getInvoicetype_number();
            // Invoice type and remark are optional and left unset when empty.
            if (StringUtils.isNotEmpty(invoicetype)) {
                dynamicObject.set("invoicetype", getBaseDateInfo("er_invoicetype", "invoicetype",
                                                                  invoicetype));
            }

            // 明细备注
            String entryremark = contractExpenseEntryEntityModel.getEntryremark();
            if (StringUtils.isNotEmpty(entryremark)) {
                dynamicObject.set("entryremark", entryremark);
            }
            // 付款类型
            dynamicObject.set("paymenttypeid", getBaseDateInfo("cas_paymentbilltype", "paymenttypeid",
                                                               contractExpenseEntryEntityModel.getPaymenttypeid_number()));
            // 付款条件
            dynamicObject.set("payterms", contractExpenseEntryEntityModel.getPayterms());
            // 业务日期
            dynamicObject.set("happendate", contractExpenseEntryEntityModel.getHappendate());
            // 原币币别
            dynamicObject.set("entrycurrency", getBaseDateInfo("bd_currency", "entrycurrency",
                                                               contractExpenseEntryEntityModel.getEntrycurrency_number()));
            // 原币金额
            BigDecimal expenseamountBigDecimal = new BigDecimal(contractExpenseEntryEntityModel.getExpenseamount());
            // Every row's expense amount is added to the contract total, whether or not tax is
            // given. An amount the BigDecimal constructor cannot parse throws.
            contractamountBigDecimal = contractamountBigDecimal.add(expenseamountBigDecimal);
            dynamicObject.set("expenseamount", expenseamountBigDecimal);
            // 税率(%)
            String taxrate = contractExpenseEntryEntityModel.getTaxrate();
            if (StringUtils.isNotEmpty(taxrate)) {
                // A non-numeric tax rate throws from the BigDecimal constructor and fails the
                // whole request.
                dynamicObject.set("taxrate", new BigDecimal(taxrate));
            }
            // 税额
            String taxamount = contractExpenseEntryEntityModel.getTaxamount();
            if (StringUtils.isNotEmpty(taxamount)) {
                // Worked example: expense 100 with tax 6 gives a net row amount of 94. It adds 100
                // to the contract total, 94 to the net total and 6 to the tax total. A row with no
                // tax amount leaves its net and tax fields unset.
                BigDecimal taxamountBigDecimal = new BigDecimal(taxamount);
                billtaxamountBigDecimal = billtaxamountBigDecimal.add(taxamountBigDecimal);
                dynamicObject.set("taxamount", taxamountBigDecimal);
                BigDecimal subtract = expenseamountBigDecimal.subtract(taxamountBigDecimal);
                dynamicObject.set("orientryamount", subtract);
                dynamicObject.set("acorientryamount", subtract);
                dynamicObject.set("actaxamount", taxamountBigDecimal);
                originalamountBigDecimal = originalamountBigDecimal.add(subtract);
            }

            dynamicObject.set("Seq", 1);
            dynamicObject.set("expquotetype", 0);
            // The row's current, balance, loanable, approved and unpaid amounts all start at the
            // full expense amount, with exchange rate 1.
            dynamicObject.set("currexpenseamount", expenseamountBigDecimal);
            dynamicObject.set("orgiexpebalanceamount", expenseamountBigDecimal);
            dynamicObject.set("expebalanceamount", expenseamountBigDecimal);
            dynamicObject.set("canloanamount", expenseamountBigDecimal);
            dynamicObject.set("canloancurramount", expenseamountBigDecimal);
            dynamicObject.set("itemfrom", 0);
            dynamicObject.set("canloancurramount", expenseamountBigDecimal);
            dynamicObject.set("acexpeapprovecurramount", expenseamountBigDecimal);
            dynamicObject.set("oriexpnotpayamount", expenseamountBigDecimal);
            dynamicObject.set("expnotpayamount", expenseamountBigDecimal);
            dynamicObject.set("exchangerate", 1);
            expenseentryentity.add(dynamicObject);
        }

        // 收入明细集合
        DynamicObjectCollection projectentryentity = contractBill.getDynamicObjectCollection("projectentryentity");

        // Project entry rows from the push-down are kept, not rebuilt; each one gets the whole
        // contract total as its write-off amounts.
        for (DynamicObject dynamicObject : projectentryentity) {

            // 原币销账金额
            dynamicObject.set("oriprojectwriteoffamount", contractamountBigDecimal);
            // 本币销账金额
            dynamicObject.set("projectwriteoffamount", contractamountBigDecimal);
        }

        // 合同金额
        contractBill.set("contractamount", contractamountBigDecimal);

        // 原币已申请金额
        contractBill.set("oriapplyamount", contractamountBigDecimal);

        // 原币未支付金额
        contractBill.set("orinotpayamount", contractamountBigDecimal);

        // 本币已申请金额
        contractBill.set("applyamount", contractamountBigDecimal);

        // 不含税金额
        contractBill.set("originalamount", originalamountBigDecimal);

        // 税金
        contractBill.set("billtaxamount", billtaxamountBigDecimal);

        // 原币可报销金额
        contractBill.set("oribalanceamount", contractamountBigDecimal);

        // 本币可报销金额
        contractBill.set("balanceamount", contractamountBigDecimal);

        // 本币未支付金额
        contractBill.set("notpayamount", contractamountBigDecimal);

        // 开票可使用金额
        contractBill.set("invoiceamountremain", contractamountBigDecimal);

        // 本币可销账金额
        contractBill.set("billcanloanamount", contractamountBigDecimal);

        // 原币可销账金额
        contractBill.set("oricanloanamount", contractamountBigDecimal);

        // 启用开票
        contractBill.set("isenableinvoice", 1);

        // 可用金额
        contractBill.set("availableamount", contractamountBigDecimal);

        // 原币可用金额
        contractBill.set("oriavailableamount", contractamountBigDecimal);

        // 合同币别
        contractBill.set("contractcurrency", 1);

        // The bill passed in is filled in place and returned. All header balance and applied
        // amounts equal the contract total. For example, rows of 100 with tax 6 and 50 without tax
        // give 150 for those amounts, originalamount 94 and billtaxamount 6.
        return contractBill;
    }


    /**
     * 获取基础资料
     *
     * @param entityKey            实体编码
     * @param filed                传参对应的数据库字段
     * @param baseDataNumber       基础资料编码
     */
    private DynamicObject getBaseDateInfo(String entityKey, String filed, String baseDataNumber) {

        // The filed argument only names the field in error messages; the lookup always matches the
        // number column. The method never returns null: it returns the cached object, or throws
        // for an empty code and for an unknown one.
        if (StringUtils.isNotEmpty(baseDataNumber)) {
            QFilter filter = new QFilter("number", "=", baseDataNumber);
            DynamicObject baseDataInfo = BusinessDataServiceHelper.loadSingleFromCache(entityKey, filter.toArray());
            if (baseDataInfo != null) {
                return baseDataInfo;
            }
            throw new KDBizException(filed + "字段根据编码：" + baseDataNumber + "，查询实体：" + entityKey + "时未查询到有效数据。");
        } else {
            throw new KDBizException("请输入" + filed + "字段信息");
        }
    }

    /**
     * 获取辅助基础资料
     */
    private DynamicObject getBaseInfoAssistantDataInfo(String entityKey, String baseDataNumber, String groupType, String costCompany) {
        // Unlike getBaseDateInfo, a match needs the number, group number and creating organization
        // number together. Only id, number and name are loaded.
        if (StringUtils.isNotEmpty(baseDataNumber)) {
            QFilter filter1 = new QFilter("number", "=", baseDataNumber);
            QFilter filter2 = new QFilter("group.number", "=", groupType);
            QFilter filter3 = new QFilter("createorg.number", "=", costCompany);
            DynamicObject baseDataInfo = BusinessDataServiceHelper.loadSingleFromCache(entityKey, "id,number,name", new QFilter[]{filter1, filter2, filter3});
            if (baseDataInfo != null) {
                return baseDataInfo;
            }
            throw new KDBizException("根据编码：" + baseDataNumber + "，查询实体：" + entityKey + "时未查询到有效数据。");
        } else {
            throw new KDBizException("请输入辅助基础资料编码");
        }
    }

    /**
     * 下推生成合同台账单
     */
    private DynamicObject convertToTargetBill(Long pkid, Object pkVlue, String srcEntityKey, String tarEntityKey) {
        List<ListSelectedRow> selectedRows = new ArrayList<>();
        // The selected row names the source bill and one of its expense entries, so the push-down
        // starts from that single row.
        ListSelectedRow selectedRow = new ListSelectedRow(pkid);
        selectedRow.setEntryEntityKey("expenseentryentity");
        selectedRow.setEntryPrimaryKeyValue(pkVlue);
        selectedRows.add(selectedRow);

        // 下推参照转换规则参数
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(srcEntityKey);
        pushArgs.setTargetEntityNumber(tarEntityKey);
        // The conversion report is built so that a failure can be explained from the bill reports
        // below.
        pushArgs.setBuildConvReport(true);
        pushArgs.setHasRight(true);
        pushArgs.setRuleId("2121947040228314112");
        // With auto save off the target bill stays in memory, so saveContractBill saves it only
        // after addContractBill has filled it.
        pushArgs.setAutoSave(false);
        pushArgs.setSelectedRows(selectedRows);

        long convertStart = System.currentTimeMillis();
        ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(ER_CONTRACT_BILL);
        // Target objects are loaded with the er_contractbill metadata and their references
        // resolved, so base data fields on the result can be read. This happens before the success
        // check.
        List<DynamicObject> targetBillObjs = result.loadTargetDataObjects((objs, dType) -> BusinessDataReader.loadRefence(objs, dType), mainEntityType);
        long convertEnd = System.currentTimeMillis();
        logger.info("下推合同台账单耗时：" + (convertEnd - convertStart));
        // On success only the first generated bill is returned.
        if (result.isSuccess()) {
            return targetBillObjs.get(0);
        }

        List<SourceBillReport> billReports = result.getBillReports();
        // On failure the message is built from the text of the first source bill report.
        throw new KDBizException("合同台账单生成变更单失败，原因：" + billReports.get(0).toString());
    }

    private String getErrMessage(OperationResult saveResult) {

        StringBuilder stringBuilder = new StringBuilder();
        int i = 1;
        ValidateResultCollection validateResult = saveResult.getValidateResult();
        List<ValidateResult> validateErrors = validateResult.getValidateErrors();
        if (validateErrors.size() > 0) {
            for (ValidateResult result : validateErrors) {
                List<OperateErrorInfo> allErrorInfo = result.getAllErrorInfo();
                for (OperateErrorInfo operateErrorInfo : allErrorInfo) {
                    // Messages are numbered across all validation results, so two errors give
                    // "1.a;2.b;". With no validation errors the result is empty, and the caller's
                    // message ends after its colon.
                    stringBuilder.append(i + "." + operateErrorInfo.getMessage() + ";");
                    i++;
                }
            }
        }
        return stringBuilder.toString();
    }
}
