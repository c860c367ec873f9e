/*
 * Tests the push from public and daily reimbursement bills to the account change bill. RuleMapping
 * acts as the rule's field mapping, filling originalentry from the source payee rows. The
 * extension plugin under test is registered with it for both source types. push builds PushArgs
 * for one selected bill, and refusal reduces the outcome to "pushed" or the first bill report's
 * failure message.
 */
package yrpg.fi.em.formplugin.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import standin.Converts;
import standin.Host;
import standin.Store;

class ErBillToAccountChangeBillExtConvertPluginTest {

    private DynamicObject company;

    public static class RuleMapping extends AbstractConvertPlugIn {
        @Override
        @SuppressWarnings("unchecked")
        public void afterFieldMapping(AfterFieldMappingEventArgs e) {
            // Each target change bill reaches its source through the ConvertSource value, and only
            // the first source bill is used.
            for (ExtendedDataEntity target : e.getTargetExtDataEntitySet().FindByEntityKey("er_accountchangebill")) {
                DynamicObject source = ((List<DynamicObject>) target.getValue("ConvertSource")).get(0);
                int seq = 1;
                for (DynamicObject row : source.getDynamicObjectCollection("accountentry")) {
                    DynamicObject original = target.getDataEntity().getDynamicObjectCollection("originalentry").addNew();
                    original.set("sourcebillno", source.getString("billno"));
                    // sourcerow is 1-based in entry order, so the single payee row created by
                    // bill() becomes row 1.
                    original.set("sourcerow", seq++);
                    // sourceentryid ties each original row back to the exact payee row; the
                    // in-transit check below links on this ID.
                    original.set("sourceentryid", row.getPkValue());
                    original.set("payeer", row.get("payeer"));
                    original.set("payeraccount", row.get("payeraccount"));
                    original.set("sourceamount", row.get("orireceiveamount"));
                }
            }
        }
    }

    @BeforeEach
    void reset() {
        Host.reset();
        // Owning company of every bill; its ID is later used to set the storagelimits parameter
        // for the er app.
        company = Store.add("bos_org", "number", "C100");
        for (String source : new String[]{"er_publicreimbursebill", "er_dailyreimbursebill"}) {
            Converts.register(source, "er_accountchangebill", RuleMapping.class, ErBillToAccountChangeBillExtConvertPlugin.class);
        }
    }

    private DynamicObject bill(String entity, String billno, String status) {
        // Each bill gets one payee row of amount 800 and is saved, so it has a primary key to
        // select and link.
        DynamicObject bill = Store.add(entity, "billno", billno, "billstatus", status, "company", company);
        DynamicObject row = bill.getDynamicObjectCollection("accountentry").addNew();
        row.set("payeer", "张三");
        row.set("payeraccount", "6222000011112222");
        row.set("orireceiveamount", new BigDecimal("800"));
        return Store.save(bill);
    }

    private static ConvertOperationResult push(DynamicObject bill) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(bill.getDataEntityType().getName());
        args.setTargetEntityNumber("er_accountchangebill");
        args.setSelectedRows(Collections.singletonList(new ListSelectedRow(bill.getPkValue())));
        return Converts.push(args);
    }

    private static String refusal(DynamicObject bill) {
        ConvertOperationResult result = push(bill);
        // Only the first bill report is read, because each push selects exactly one bill.
        return result.isSuccess() ? "pushed" : result.getBillReports().get(0).getFailMessage();
    }

    @Test
    void anApprovedBillsPayeeRowsBecomeTheChangeRows() {
        ConvertOperationResult result = push(bill("er_publicreimbursebill", "PR001", "E"));
        // The plugin turns the first original row into a change row carrying the bill number, row
        // 1, payee, account and amount 800.
        DynamicObject change = result.loadTargetDataObjects((objs, type) -> { }, null).get(0).getDynamicObjectCollection("changeentry").get(0);
        assertEquals("PR001:1:张三:6222000011112222:800", change.getString("changebillno") + ":" + change.getString("changerow") + ":"
                + change.getString("changepayeer") + ":" + change.getString("changepayeraccount") + ":" + change.getString("changeamount"));
    }

    @Test
    void billsNotAwaitingPaymentOrWithoutPayeeInfoOrWithDownstreamChangesAreNotPushed() {
        String status = "单据状态为审核通过、等待付款，才可以进行下推变更。";
        // Status B on a public bill and A on a daily bill are refused with the same status
        // message. F on a daily bill pushes, as E does in the previous test.
        assertEquals(status, refusal(bill("er_publicreimbursebill", "PR002", "B")));
        assertEquals(status, refusal(bill("er_dailyreimbursebill", "BX001", "A")));
        assertEquals("pushed", refusal(bill("er_dailyreimbursebill", "BX002", "F")));
        DynamicObject approved = bill("er_publicreimbursebill", "PR003", "E");
        DynamicObject finap = Store.add("ap_finapbill", "billno", "AP001");
        // A financial payable linked downstream blocks the push outright.
        Converts.link("er_publicreimbursebill", approved.getPkValue(), "ap_finapbill", finap.getPkValue(), null, null);
        assertEquals("当前单据下游存在财务应付单，不能进行收款信息变更。", refusal(approved));
        Store.delete("ap_finapbill", finap.getPkValue());
        // With the payable removed, a saved change bill in status B blocks the push. Its original
        // row points at the same payee row and is linked at entry level, so the message names the
        // bill, row 1 and the change bill.
        DynamicObject change = Store.add("er_accountchangebill", "billno", "BG001", "billstatus", "B");
        DynamicObject row = change.getDynamicObjectCollection("originalentry").addNew();
        row.set("sourceentryid", approved.getDynamicObjectCollection("accountentry").get(0).getPkValue());
        row.set("sourcebillno", "PR003");
        row.set("sourcerow", 1);
        Store.save(change);
        Converts.link("er_publicreimbursebill", approved.getPkValue(), "er_accountchangebill", change.getPkValue(), "originalentry", row.getPkValue());
        assertEquals("单据PR003收款信息第1行存下游存在途收款信息变更单BG001，无法再进行收款信息变更。\n", refusal(approved));
        // With storagelimits on for the company, a fresh bill in status E is refused as having no
        // payee information, even though it has one payee row.
        SystemParamServiceHelper.setAppParameter("er", company.getLong("id"), "storagelimits", true);
        assertEquals("选中单据没有收款信息，不支持收款信息变更", refusal(bill("er_publicreimbursebill", "PR004", "E")));
    }
}
