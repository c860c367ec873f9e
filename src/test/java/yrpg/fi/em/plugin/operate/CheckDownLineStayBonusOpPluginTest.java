/*
 * Tests submit and save plugins for daily, public and trip reimbursement bills and checking-pay
 * bills. Each test builds a bill with Store.row, runs one plugin under submit and then reads the
 * outcome. Some plugins throw KDBizException, read through refused; others record validation
 * errors, gathered in order by errors, and leave the bill out of the success list. The last test
 * runs a save plugin instead and reloads the stored rows to check how insurance tax is spread
 * across them.
 */
package yrpg.fi.em.plugin.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.Store.row;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.exception.KDBizException;
import standin.Host;
import standin.Operations;
import standin.Store;

class CheckDownLineStayBonusOpPluginTest {

    @BeforeEach
    void reset() {
        Host.reset();
    }

    /**
     * The entity name comes from the bill itself, so the same helper serves every bill type; the
     * operation is always submit.
     */
    private static OperationResult run(Class<? extends AbstractOperationServicePlugIn> plugin, DynamicObject bill) {
        String entity = bill.getDataEntityType().getName();
        Operations.clear();
        Operations.register(entity, "submit", plugin);
        return Operations.execute("submit", entity, new DynamicObject[]{bill}, null);
    }

    private static String refused(Class<? extends AbstractOperationServicePlugIn> plugin, DynamicObject bill) {
        return assertThrows(KDBizException.class, () -> run(plugin, bill)).getMessage();
    }

    /**
     * Collects every validation message in order, so a result compares as a list string such as
     * "[first, second]".
     */
    private static List<String> errors(OperationResult result) {
        List<String> messages = new ArrayList<>();
        for (OperateErrorInfo info : result.getValidateResult().getAllErrorInfo()) {
            messages.add(info.getMessage());
        }
        return messages;
    }

    private static BigDecimal dec(String v) {
        return new BigDecimal(v);
    }

    /**
     * Each call stores a new expense item record, even when the number repeats.
     */
    private static DynamicObject item(String number) {
        return Store.add("er_expenseitemedit", "number", number);
    }

    @Test
    void offlineHotelRowsNeedATripCity() {
        DynamicObject bill = Store.add("er_tripreimbursebill");
        // In card 1, a settlement type 1 row with a city and a type 2 row without one both pass,
        // so only type 1 rows need a city.
        DynamicObject trip = row(bill, "tripentry");
        row(trip, "entryentity", "expenseitem", item("002"), "settlementtype", "1", "yrpg_tripcity", Store.add("bd_admindivision"));
        row(trip, "entryentity", "expenseitem", item("002"), "settlementtype", "2");
        assertTrue(run(CheckDownLineStayBonusOpPlugin.class, bill).isSuccess());
        // The new row is in the second card, and the message counts both the card and the row from
        // 1.
        row(row(bill, "tripentry"), "entryentity", "expenseitem", item("002"), "settlementtype", "1");
        assertEquals("行程卡片2差旅明细分录1的差旅城市为空，请填写后提交", refused(CheckDownLineStayBonusOpPlugin.class, bill));
    }

    @Test
    void expenseRowsWithoutInvoiceMayNotCarryTax() {
        DynamicObject bill = Store.add("er_dailyreimbursebill");
        // A row with an invoice may carry tax, and a row with zero rate and no tax amount passes
        // without one.
        row(bill, "expenseentryentity", "invoiceno_entry", "INV1", "taxrate", dec("6"), "taxamount", dec("6"));
        row(bill, "expenseentryentity", "taxrate", dec("0"));
        assertTrue(run(CheckInvoiceBeforeSubmitDailyReimbursOpPlugin.class, bill).isSuccess());
        row(bill, "expenseentryentity", "taxrate", dec("0"), "taxamount", dec("1.5"));
        OperationResult result = run(CheckInvoiceBeforeSubmitDailyReimbursOpPlugin.class, bill);
        assertEquals("[费用明细行填写了税率、税额，请关联对应发票后提交;]", errors(result).toString());
        // A failed validation leaves no successful primary keys, so the bill is not processed.
        assertTrue(result.getSuccessPkIds().isEmpty());
    }

    @Test
    void transferMemoAndInvoiceMapping() {
        DynamicObject bill = Store.add("er_dailyreimbursebill");
        // A usage made only of Chinese characters, letters and digits passes both usage checks.
        row(bill, "accountentry", "yrpg_usage", "差旅费abc123");
        row(bill, "invoiceentry", "ismapexpense", "1");
        assertTrue(run(CheckIsmapexpenseAndUsageBeforeSubmitBillOpPlugin.class, bill).isSuccess());
        // This usage is 37 characters long, yet the expected first message is the over-60 length
        // error, so the plugin measures length some other way than in characters.
        row(bill, "accountentry", "yrpg_usage", "报销差旅费用报销差旅费用报销差旅费用报销差旅费用报销差旅费用报销差旅费用1");
        // The hyphen breaks the allowed-character rule; together with the unmapped invoice below,
        // all three problems are reported in one run.
        row(bill, "accountentry", "yrpg_usage", "差旅-费");
        row(bill, "invoiceentry", "ismapexpense", "0");
        assertEquals("[存在转账附言字段字符长度大于60的收款信息分录,请检查!, 存在转账附言字段不满足格式要求的收款信息分录,"
                + "转账附言只能由大小写字母、汉字及数字组成,请检查!, 存在未关联费用明细行的发票,不允许提交!]",
                errors(run(CheckIsmapexpenseAndUsageBeforeSubmitBillOpPlugin.class, bill)).toString());
        // A trip reimbursement bill with an unmapped invoice still passes, so the invoice-mapping
        // check applies to the daily bill used above.
        DynamicObject trip = Store.add("er_tripreimbursebill");
        row(trip, "invoiceentry", "ismapexpense", "0");
        assertTrue(run(CheckIsmapexpenseAndUsageBeforeSubmitBillOpPlugin.class, trip).isSuccess());
    }

    @Test
    void expenseTaxMustEqualInvoiceTaxExceptOnOffsets() {
        DynamicObject bill = Store.add("er_dailyreimbursebill");
        // The row taxes 10 and 5 sum to 15, which equals the single invoice's 15.
        row(bill, "expenseentryentity", "taxamount", dec("10"));
        row(bill, "expenseentryentity", "taxamount", dec("5"));
        row(bill, "invoiceentry", "taxamount_invoice", dec("15"));
        assertTrue(run(CheckTaxamountBeforeSubmitBillOpPlugin.class, bill).isSuccess());
        // A second invoice raises the invoice total to 16, which no longer equals 15.
        row(bill, "invoiceentry", "taxamount_invoice", dec("1"));
        assertEquals("[发票税额不等于费用明细中总发票税额，不允许提交]", errors(run(CheckTaxamountBeforeSubmitBillOpPlugin.class, bill)).toString());
        // With isredoffset set, the same mismatch passes.
        bill.set("isredoffset", true);
        assertTrue(run(CheckTaxamountBeforeSubmitBillOpPlugin.class, bill).isSuccess());
    }

    @Test
    void tripTaxMustEqualInvoiceTax() {
        DynamicObject bill = Store.add("er_tripreimbursebill");
        // Here the trip card's taxamounttotalori is compared, and a mismatch throws instead of
        // adding a validation error.
        row(bill, "tripentry", "taxamounttotalori", dec("8"));
        row(bill, "invoiceentry", "taxamount_invoice", dec("8"));
        assertTrue(run(CheckTaxamountBeforeSubmitTripreimburseBillOpPlugin.class, bill).isSuccess());
        row(bill, "tripentry", "taxamounttotalori", dec("2"));
        assertEquals("发票税额不等于费用明细中总发票税额，不允许提交", refused(CheckTaxamountBeforeSubmitTripreimburseBillOpPlugin.class, bill));
    }

    @Test
    void trainTicketTaxMustEqualInvoiceTax() {
        DynamicObject bill = Store.add("er_checkingpaybill");
        // Only the operation-type 4 TICKET row counts: 3 matches the invoice's 3, while the FLIGHT
        // row's 5 and the type 2 row's 7 are left out.
        row(bill, "entryentity", "entry_operationtype", "4", "serviceitem", "TICKET", "yrpg_pmse", dec("3"));
        row(bill, "entryentity", "entry_operationtype", "4", "serviceitem", "FLIGHT", "yrpg_pmse", dec("5"));
        row(bill, "entryentity", "entry_operationtype", "2", "serviceitem", "TICKET", "yrpg_pmse", dec("7"));
        row(bill, "invoiceentry", "taxamount_invoice", dec("3"));
        assertTrue(run(CheckTrainTicketTaxForCheckingpaybillOpPlugin.class, bill).isSuccess());
        // A second invoice makes the invoice total 8 against 3.
        row(bill, "invoiceentry", "taxamount_invoice", dec("5"));
        assertEquals("关联信息分录税额总额与发票信息税额总额不一致,请检查", refused(CheckTrainTicketTaxForCheckingpaybillOpPlugin.class, bill));
    }

    @Test
    void customerBookedTripsHaveNoAllowanceOrSavingBonus() {
        // The bill type is er_tripreimbursebill_WB; rows with item 999 at amount 0 and item 002 at
        // amount 300 pass.
        DynamicObject bill = Store.add("er_tripreimbursebill", "yrpg_type", Store.add("bos_billtype", "number", "er_tripreimbursebill_WB"));
        DynamicObject trip = row(bill, "tripentry");
        row(trip, "entryentity", "expenseitem", item("999"), "orientryamount", dec("0"));
        row(trip, "entryentity", "expenseitem", item("002"), "orientryamount", dec("300"));
        assertTrue(run(CheckTypeBeforeSubmitTripReimburseBillOpPlugin.class, bill).isSuccess());
        // A row with item 998 and amount 20 is refused for this type, and the same rows pass once
        // the type becomes er_tripreimbursebill_BT_S.
        row(trip, "entryentity", "expenseitem", item("998"), "orientryamount", dec("20"));
        assertEquals("单据类型为客户代订时，没有出差补贴和住宿节约奖", refused(CheckTypeBeforeSubmitTripReimburseBillOpPlugin.class, bill));
        bill.set("yrpg_type", Store.add("bos_billtype", "number", "er_tripreimbursebill_BT_S"));
        assertTrue(run(CheckTypeBeforeSubmitTripReimburseBillOpPlugin.class, bill).isSuccess());
    }

    @Test
    void businessCardRules() {
        Class<CheckUsedSwCardBeforeSubmitDailyOrPublicOpPlugin> p = CheckUsedSwCardBeforeSubmitDailyOrPublicOpPlugin.class;
        // The company's yrpg_ischeck and the cost center's yrpg_isswcheck are both set, which
        // brings the bill under the business-card rules.
        DynamicObject company = Store.add("bos_org", "number", "YZJ01", "yrpg_ischeck", true);
        DynamicObject center = Store.add("bos_costcenter", "number", "CC01", "yrpg_isswcheck", true);
        DynamicObject bill = Store.add("er_dailyreimbursebill", "costcompany", company);
        row(bill, "expenseentryentity", "std_entrycostcenter", center);
        row(bill, "accountentry", "payertype", "er_payeer", "payer", Store.add("er_payeer", "yrpg_isbusinesscrd", false));
        assertEquals("报销单未使用商务卡流水，请选择未使用商务卡流水的理由再提交", refused(p, bill));
        // Reason 4 is the other-reason option in the expected message, and it also needs a detail
        // text.
        bill.set("yrpg_noswcardreason", "4");
        assertEquals("未使用商务卡流水理由为'其他原因'时，'理由明细'字段必填", refused(p, bill));
        bill.set("yrpg_easondetail", "出差地无法刷卡");
        assertTrue(run(p, bill).isSuccess());
        DynamicObject pub = Store.add("er_publicreimbursebill", "costcompany", company);
        row(pub, "expenseentryentity", "std_entrycostcenter", center);
        // With a yrpg_bfinfoentitys row, the public bill passes without any reason.
        row(pub, "yrpg_bfinfoentitys");
        assertTrue(run(p, pub).isSuccess());
        // Any collection row whose payer is flagged as a business card is refused, whatever the
        // reason fields hold.
        row(pub, "accountentry", "payertype", "er_payeer", "payer", Store.add("er_payeer", "yrpg_isbusinesscrd", true));
        assertEquals("收款信息分录禁止使用商务卡进行报销，请重新选择", refused(p, pub));
    }

    @Test
    void insuranceTaxIsSixPercentIncludedWithTheRoundingOnTheFirstRow() {
        DynamicObject bill = Store.add("er_checkingpaybill");
        // The type 1 row is left without tax, and only the type 2 rows get one.
        row(bill, "entryentity", "entry_operationtype", "1", "assuranceamount", dec("10.01"));
        for (int i = 0; i < 3; i++) {
            row(bill, "entryentity", "entry_operationtype", "2", "assuranceamount", dec("10.01"));
        }
        // Registered without Operations.clear, because Host.reset before the test already started
        // from a clean host.
        Operations.register("er_checkingpaybill", "save", CheckingPaySetTaxOpPlugin.class);
        Operations.execute("save", "er_checkingpaybill", new DynamicObject[]{bill}, null);
        List<String> taxes = new ArrayList<>();
        for (DynamicObject r : Store.load("er_checkingpaybill", bill.getPkValue()).getDynamicObjectCollection("entryentity")) {
            taxes.add(String.valueOf(r.get("yrpg_assurancetax")));
        }
        // Each type 2 row gets 10.01 / 1.06 × 0.06 = 0.5666, rounded to 0.57, while the 30.03
        // total gives 1.70; the first taxed row takes 1.70 − 0.57 − 0.57 = 0.56 so the rows add up
        // to the total.
        assertEquals("[null, 0.56, 0.57, 0.57]", taxes.toString());
    }
}
