/*
 * Tests ContractBillController's save endpoint and MBContractChangeController's change endpoint by
 * posting JSON through OpenApi.post. reset seeds the base data the body refers to by number, plus
 * user U001 with a name and phone. It registers two convert rules: apply to contract sets the bill
 * type, and contract to contract marks a change bill. It also stores the meeting bill with expense
 * rows MT/1 at 1000 and MT/2 at 2000. contract() builds a body linked to meeting row MT/2, and
 * storedContract() gives an existing contract for the change requests. Registering RefusesSubmit
 * for submit makes submission fail, so a test can check what is rolled back.
 */
package yrpg.fi.em.plugin.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import standin.Converts;
import standin.Host;
import standin.OpenApi;
import standin.Operations;
import standin.Store;
import yrpg.fi.em.plugin.controller.pojo.response.Data;
import yrpg.fi.em.plugin.controller.pojo.response.Result;

class ContractBillControllerTest {

    /**
     * The MeetingBest source system, shared by the meeting bill and storedContract.
     */
    private DynamicObject sys;
    private DynamicObject meeting;

    @Test
    void aRefusedSubmitKeepsAnotherSystemsContractOfTheSameNumber() {
        // Every later submit of er_contractbill now fails validation.
        Operations.register("er_contractbill", "submit", RefusesSubmit.class);
        // A contract with the same source billno HT001 but source system OA; the failed save must
        // delete only the bill it made, so this one stays first in the store.
        DynamicObject other = Store.add("er_contractbill", "yrpg_sourcesys", Store.add("yrpg_sourcesys", "number", "OA"),
                "yrpg_sourcesys_billno", "HT001");
        assertEquals("9999:合同台账单提交失败：1.预算不足;", save(contract()));
        assertEquals(other.getPkValue(), Store.stored("er_contractbill").get(0).getPkValue());
    }

    /**
     * Adds one validator that always reports 预算不足 against the first entity. The controller reports
     * this as "1.预算不足;" and the change endpoint reports it as "[预算不足]".
     */
    public static class RefusesSubmit extends AbstractOperationServicePlugIn {
        @Override
        public void onAddValidators(AddValidatorsEventArgs e) {
            e.addValidator(new AbstractValidator() {
                @Override
                public void validate() {
                    addErrorMessage(getDataEntities()[0], "预算不足");
                }
            });
        }
    }

    /**
     * Runs after field mapping when an application is pushed to a contract, and gives the new
     * contract the first stored bos_billtype, the er_contractbill_BT_S record from reset.
     */
    public static class ContractRule extends AbstractConvertPlugIn {
        @Override
        public void afterFieldMapping(AfterFieldMappingEventArgs e) {
            e.getTargetExtDataEntitySet().FindByEntityKey("er_contractbill")[0].getDataEntity().set("stdbilltype",
                    Store.stored("bos_billtype").get(0));
        }
    }

    /**
     * Runs on contract-to-contract pushes, so the pushed target becomes a change bill.
     */
    public static class ChangeRule extends AbstractConvertPlugIn {
        @Override
        public void afterFieldMapping(AfterFieldMappingEventArgs e) {
            e.getTargetExtDataEntitySet().FindByEntityKey("er_contractbill")[0].getDataEntity().set("detailtype", "biztype_changebill");
        }
    }

    @BeforeEach
    void reset() {
        Host.reset();
        sys = Store.add("yrpg_sourcesys", "number", "MeetingBest");
        // Each pair adds one base record with that number; the body refers to these numbers, and
        // an unknown one fails lookup as the S404 case shows.
        for (String[] base : new String[][]{{"bos_org", "C100"}, {"bos_org", "D100"}, {"bos_user", "U002"}, {"yrpg_bgtype", "LX001"},
                {"yrpg_itemtype", "IT1"}, {"yrpg_costelem", "CE1"}, {"pmct_conttype", "CT1"}, {"bd_currency", "CNY"},
                {"bd_supplier", "S001"}, {"bos_costcenter", "CC1"}, {"cas_paymentbilltype", "PT1"}, {"er_invoicetype", "1"}}) {
            Store.add(base[0], "number", base[1]);
        }
        // Its name and phone come back on the saved contract as applier.name 张三 and tel 138.
        Store.add("bos_user", "number", "U001", "name", "张三", "phone", "138");
        Store.add("bos_billtype", "number", "er_contractbill_BT_S");
        Converts.register("er_applyprojectbill", "er_contractbill", ContractRule.class);
        Converts.register("er_contractbill", "er_contractbill", ChangeRule.class);
        // Status E is the audited state the save accepts: the refusal test sets it to C and gets
        // "no audited source".
        meeting = Store.add("er_applyprojectbill", "billno", "SQ001", "billstatus", "E", "detailtype", "biztype_applybill",
                "yrpg_sourcesys", sys, "yrpg_sourcesys_billno", "M001");
        // Adds rows MT/1 at 1000 and MT/2 at 2000; the body links row MT/2 through yrpg_mbbilltype
        // and yrpg_mbdetailno.
        for (int i = 1; i <= 2; i++) {
            DynamicObject row = meeting.getDynamicObjectCollection("expenseentryentity").addNew();
            row.set("yrpg_mbbilltype", "MT");
            row.set("yrpg_mbdetailno", String.valueOf(i));
            row.set("expenseamount", new BigDecimal(i * 1000));
        }
        // Stores the meeting again so the stored copy includes the rows just added.
        Store.save(meeting);
    }

    /**
     * All single quotes become double quotes after joining, so no value here may contain an
     * apostrophe. The two expense rows are 1130 with tax 130 at rate 13 and invoice type 1, and
     * 200 with no tax.
     */
    private static JSONObject contract() {
        return JSONObject.parseObject(("{'applier_number':'U001','company_number':'C100','org_number':'D100','applierposition':'经理',"
                + "'yrpg_sourcesys_number':'MeetingBest','yrpg_sourcesys_billno':'HT001','stdbilltype':'biztype_contract',"
                + "'signdate':'2024-03-01','startdate':'2024-03-01','enddate':'2024-12-31','costCompany':'C100','projectowers':['U002'],"
                + "'contractType':'CT1','contractCode':'HT-24-01','contractName':'会务合同','yrpg_bgtype':'LX001','yrpg_itemtype':'IT1',"
                + "'yrpg_costelem':'CE1','yrpg_researchactivities':true,'description':'会务','partyType':'bd_supplier','contractParty':'S001',"
                + "'projectEntryEntityModelList':[{'yrpg_sourcesys_number_entry':'MeetingBest','yrpg_sourcesys_billno_entry':'M001',"
                + "'yrpg_mbbilltype':'MT','yrpg_mbdetailno':'2'}],'expenseEntryEntityModelList':[" + expense("1130", "130") + ","
                + expense("200", null) + "]}").replace('\'', '"'));
    }

    /**
     * A null tax leaves out taxrate, taxamount and invoicetype_number for that row.
     */
    private static String expense(String amount, String tax) {
        return "{'entrycostcompany_number':'C100','entrycostdept_number':'D100','std_entrycostcenter_number':'CC1',"
                + "'paymenttypeid_number':'PT1','payterms':'预付','happendate':'2024-03-02','entrycurrency_number':'CNY',"
                + "'expenseamount':'" + amount + "'" + (tax == null ? "" : ",'taxrate':'13','taxamount':'" + tax + "','invoicetype_number':'1'") + "}";
    }

    private static String save(JSONObject body) {
        CustomApiResult<?> r = OpenApi.post(new ContractBillController(), "/er_contractbill/save", body.toJSONString());
        // Success returns the data as a String; failure returns "errorCode:message", such as
        // "9999:...".
        return r.isStatus() ? (String) r.getData() : r.getErrorCode() + ":" + r.getMessage();
    }

    @Test
    void saveMakesASubmittedContractFromTheMeetingRow() {
        assertEquals("操作成功！", save(contract()));
        DynamicObject bill = Store.stored("er_contractbill").get(0);
        // contractamount 1330 is 1130 + 200, billtaxamount 130 comes from the first row, and
        // status B shows the contract was submitted. setScale(2) makes the amounts compare as
        // text.
        assertEquals("B:YES" + bill.getString("billno") + ":HT001:张三:138:1330.00:1000.00:130.00", bill.getString("billstatus") + ":"
                + bill.getString("imageno") + ":" + bill.getString("yrpg_sourcesys_billno") + ":" + bill.getString("applier.name") + ":"
                + bill.getString("tel") + ":" + bill.getBigDecimal("contractamount").setScale(2) + ":"
                + bill.getBigDecimal("originalamount").setScale(2) + ":" + bill.getBigDecimal("billtaxamount").setScale(2));
        // The company C100 becomes a bos_org party and the supplier S001 a bd_supplier party, in
        // that order.
        assertEquals("C100/bos_org;S001/bd_supplier;", parties(bill));
        assertEquals(2, bill.getDynamicObjectCollection("expenseentryentity").size());
        // The first row's amount without tax is 1130 - 130 = 1000.
        assertEquals("1000", bill.getDynamicObjectCollection("expenseentryentity").get(0).getBigDecimal("orientryamount").toPlainString());
        assertEquals("1", bill.getDynamicObjectCollection("expenseentryentity").get(0).getString("invoicetype.number"));
        assertEquals("U002", bill.getDynamicObjectCollection("projectower").get(0).getDynamicObject("fbasedataid").getString("number"));
        // The contract is tracked as pushed from the meeting bill.
        assertEquals(meeting.getPkValue(), BFTrackerServiceHelper.findSourceBills("er_contractbill",
                new Long[]{bill.getLong("id")}).get("er_applyprojectbill").iterator().next());
        // A second save with source billno HT001 is refused.
        assertEquals("9999:已存在该来源合同号!", save(contract()));
    }

    private static String parties(DynamicObject bill) {
        StringBuilder s = new StringBuilder();
        for (DynamicObject row : bill.getDynamicObjectCollection("contractpartyentry")) {
            s.append(row.getDynamicObject("contractparty").getString("number")).append('/').append(row.getString("partytype")).append(';');
        }
        return s.toString();
    }

    @Test
    void saveIsRefusedForWrongMeetingRowsOrBaseData() {
        JSONObject none = contract();
        none.getJSONArray("projectEntryEntityModelList").clear();
        // An empty project list is refused.
        assertEquals("9999:请填入需要关联的立项单", save(none));
        JSONObject two = contract();
        two.getJSONArray("projectEntryEntityModelList").add(JSONObject.parseObject("{\"yrpg_sourcesys_billno_entry\":\"M002\"}"));
        // A second project row is refused even when it is incomplete.
        assertEquals("9999:合同台账单只能关联一张立项单", save(two));
        JSONObject row = contract();
        row.getJSONArray("projectEntryEntityModelList").getJSONObject(0).put("yrpg_mbdetailno", "9");
        // Detail no 9 matches no meeting row (only 1 and 2 exist).
        assertEquals("9999:请输入正确的会议申请明细行单据类型和编码", save(row));
        JSONObject party = contract();
        party.put("contractParty", "S404");
        assertEquals("9999:contractparty字段根据编码：S404，查询实体：bd_supplier时未查询到有效数据。", save(party));
        JSONObject applier = contract();
        applier.remove("applier_number");
        assertEquals("9999:请输入applier字段信息", save(applier));
        // Taking the meeting out of status E makes an otherwise valid body fail.
        meeting.set("billstatus", "C");
        Store.save(meeting);
        assertEquals("9999:未查询到已审核通过的来源申请单！", save(contract()));
        // None of the refused saves left a contract behind.
        assertEquals(0, Store.stored("er_contractbill").size());
    }

    /**
     * Stores audited contract HT-1 with source billno HT001. Its expense row MT/2 has 100 still
     * changeable, and its project row is MT/2; the change requests below refer to both.
     */
    private DynamicObject storedContract() {
        DynamicObject bill = Store.add("er_contractbill", "billno", "HT-1", "billstatus", "C", "detailtype", "biztype_contract",
                "yrpg_sourcesys", sys, "yrpg_sourcesys_billno", "HT001");
        DynamicObject row = bill.getDynamicObjectCollection("expenseentryentity").addNew();
        row.set("yrpg_mbbilltype1", "MT");
        row.set("yrpg_mbdetailno1", "2");
        row.set("entrychangeableamount", new BigDecimal("100"));
        row = bill.getDynamicObjectCollection("projectentryentity").addNew();
        row.set("yrpg_mbbilltype", "MT");
        row.set("yrpg_mbdetailno", "2");
        return Store.save(bill);
    }

    private static CustomApiResult<?> change(String meetingId, String changeId, String amount) {
        // The default detail no "'2'" becomes the JSON string "2"; passing "''" sends an empty
        // string instead.
        return change(meetingId, changeId, amount, "'2'");
    }

    private static CustomApiResult<?> change(String meetingId, String changeId, String amount, String detailNo) {
        return OpenApi.post(new MBContractChangeController(), "/er_contractbill/changecontract_save", ("{'yrpg_sourcesys_number':'MeetingBest',"
                + "'yrpg_sourcesys_billno':'" + meetingId + "','yrpg_sourcesys_bgbillno':'" + changeId + "','description':'追加场地费',"
                + "'creatorid':'U001','enddate':'2025-06-30','projectower':['U002'],'ContractChangeProjectEntryEntityModel':[{"
                + "'projectwriteoffamount':'" + amount + "','yrpg_mbbilltype':'MT','yrpg_mbdetailno':'2'}],"
                + "'ContractChangeExpenseEntryEntityModel':[{'expenseamount':'" + amount + "','yrpg_mbbilltype1':'MT',"
                + "'yrpg_mbdetailno1':" + detailNo + "}]}").replace('\'', '"'));
    }

    @Test
    void changeSaveMakesOrUpdatesTheDraftChangeBillAndSubmitsIt() {
        DynamicObject contract = storedContract();
        // The first change for C001 creates a new change bill.
        Data data = (Data) change("HT001", "C001", "1500").getData();
        Result result = data.getResult().get(0);
        DynamicObject bill = Store.load("er_contractbill", result.getId());
        assertEquals("1:0:MeetingBest:HT001:Add", data.getSuccessCount() + ":" + data.getFailCount() + ":"
                + result.getKeys().getYrpg_sourcesys_number() + ":" + result.getKeys().getYrpg_sourcesys_billno() + ":" + result.getType());
        DynamicObject row = bill.getDynamicObjectCollection("expenseentryentity").get(0);
        // acexpeapproveamount 1600 is the new 1500 plus the 100 still changeable on the contract
        // row. The change also carries creator U001, the end date, the project owner and a project
        // write-off of 1500.
        assertEquals("B:C001:张三:2025-06-30:U002:1500:1600:1500", bill.getString("billstatus") + ":"
                + bill.getString("yrpg_sourcesys_bgbillno") + ":" + bill.getString("creator.name") + ":"
                + new java.text.SimpleDateFormat("yyyy-MM-dd").format(bill.getDate("enddate")) + ":"
                + bill.getDynamicObjectCollection("projectower").get(0).getString("fbasedataid.number") + ":"
                + row.getBigDecimal("expenseamount").toPlainString() + ":" + row.getBigDecimal("acexpeapproveamount").toPlainString()
                + ":" + bill.getDynamicObjectCollection("projectentryentity").get(0).getBigDecimal("projectwriteoffamount").toPlainString());
        // The change bill is tracked as pushed from the stored contract.
        assertEquals(contract.getPkValue(), BFTrackerServiceHelper.findSourceBills("er_contractbill", new Long[]{bill.getLong("id")})
                .get("er_contractbill").iterator().next());
        // C001's change bill is now submitted (B), so a resend throws instead of returning an
        // error result.
        assertEquals("已存在非暂存状态的C001合同变更单！",
                assertThrows(KDBizException.class, () -> change("HT001", "C001", "1800")).getMessage());
        // Back in draft, the next resend updates the same change bill instead of making another.
        bill.set("billstatus", "A");
        Store.save(bill);
        assertEquals(result.getId(), ((Data) change("HT001", "C001", "1800").getData()).getResult().get(0).getId());
        assertEquals("1800", Store.load("er_contractbill", result.getId()).getDynamicObjectCollection("expenseentryentity").get(0)
                .getBigDecimal("expenseamount").toPlainString());
        // Only the original contract and its one change bill exist.
        assertEquals(2, Store.stored("er_contractbill").size());
        assertEquals("未找到HT404对应的合同台账！", assertThrows(KDBizException.class, () -> change("HT404", "C002", "1")).getMessage());
        // An empty yrpg_mbdetailno1 is rejected as required.
        assertEquals("yrpg_mbdetailno1必录！", assertThrows(KDBizException.class, () -> change("HT001", "C002", "1", "''")).getMessage());
    }

    @Test
    void aRefusedSubmitDeletesTheNewContractAndFailsTheChange() {
        Operations.register("er_contractbill", "submit", RefusesSubmit.class);
        assertEquals("9999:合同台账单提交失败：1.预算不足;", save(contract()));
        // The refused submit deleted the contract the save had just created.
        assertEquals(0, Store.stored("er_contractbill").size());
        storedContract();
        CustomApiResult<?> refused = change("HT001", "C001", "1500");
        // The change endpoint reports the validator messages in brackets, with 0 successes and 1
        // failure in its data.
        assertEquals("9999:[预算不足]:0:1", refused.getErrorCode() + ":" + refused.getMessage() + ":"
                + ((Data) refused.getData()).getSuccessCount() + ":" + ((Data) refused.getData()).getFailCount());
    }
}
