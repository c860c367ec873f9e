/*
 * When a repayment bill is audited successfully, adds its repaid amounts back to the expense
 * application behind the loan it repays. The repayment rows supply the loan bill id and a map from
 * loan row id to repaid amount. The loan bill's rows then link those loan rows to application
 * rows. The application header's writable-off and balance amounts grow by the total repaid, and
 * each linked application row's four amount fields grow by its share.
 */
package yrpg.fi.em.plugin.operate;

import java.math.BigDecimal;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

//审核还款单时反写费用随借随还单对应的费用支出申请单的可冲销金额

//可冲销金额、余额金额按还款金额进行相应更新
public class RpaymentBillAuditReverseWriteOpPlugin extends AbstractOperationServicePlugIn implements Plugin  {
    /**
     * Entity names passed to the query and load calls below.
     */
    private String applyprojectbBillName = "er_applyprojectbill";
    private String dailyloanBillName = "er_dailyloanbill";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Makes the repayment rows' source ids and amounts available to the after-transaction
        // handler.
        e.getFieldKeys().add("repaymententry.sourcebillid");
        e.getFieldKeys().add("repaymententry.sourceentryid");
        e.getFieldKeys().add("repaymententry.orirepayamount");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String key = e.getOperationKey();
        // Runs only for the audit operation and only when the operation result reports success.
        if ("audit".equals(key) && this.getOperationResult().isSuccess() ){
            DynamicObject[] bills =  e.getDataEntities();
            for (DynamicObject bill : bills) {
                DynamicObjectCollection repaymententry = bill.getDynamicObjectCollection("repaymententry");
                // Bills with no repayment rows are skipped; only the first row's loan bill id is
                // used, and the map built next with Collectors.toMap and no merge function throws
                // IllegalStateException if two rows share a source row id.
                if(repaymententry.size() > 0){
                    //随借随还的id
                    long sourcebillid = repaymententry.get(0).getLong("sourcebillid");

                    //收集随借随还单分录id以及对应还款金额的集合
                    Map<Long, BigDecimal> orirepayamountMap = repaymententry.stream().collect(
                            Collectors.toMap(r -> r.getLong("sourceentryid"),t -> t.getBigDecimal("orirepayamount")));

                    //计算总还款金额
                    BigDecimal orirepayamount = repaymententry.stream().map(a -> a.getBigDecimal("orirepayamount")).reduce(BigDecimal.ZERO, BigDecimal::add);

                    // Despite the variable name, this reads the loan bill, one record per loan
                    // expense row, giving each row's own id and the application bill and row it
                    // came from.
                    DynamicObjectCollection applyprojectbills = QueryServiceHelper.query(
                            dailyloanBillName,
                            "id,expenseentryentity.id,expenseentryentity.sourcebillid,expenseentryentity.sourceentryid",
                            new QFilter[]{new QFilter("id", "=", sourcebillid)});

                    // The application id is taken from the first loan row. Loan rows are kept only
                    // if a repayment row refers to them, then re-keyed by application row id, with
                    // repayments to the same application row summed: repaid 100 and 50 on two loan
                    // rows linked to application row 7 give 7 → 150.
                    if(applyprojectbills != null && applyprojectbills.size() != 0){
                        //费用支出申请单id
                        long dailyloansourcebillId = applyprojectbills.get(0).getLong("expenseentryentity.sourcebillid");

                        //收集费用支出申请单分录,以及对应随借随还单的分录id
                        Map<Long, BigDecimal> dailyloanMap = applyprojectbills.stream().filter(a -> orirepayamountMap.containsKey(a.getLong("expenseentryentity.id"))).collect(
                                Collectors.toMap(b -> b.getLong("expenseentryentity.sourceentryid"),a -> orirepayamountMap.get(a.getLong("expenseentryentity.id")), BigDecimal::add));

                        // A light query on the id comes first, and the full application is loaded
                        // only when it exists, so its rows can be changed and saved.
                        DynamicObjectCollection applyprojectbBills = QueryServiceHelper.query(
                                applyprojectbBillName,
                                "id",
                                new QFilter[]{new QFilter("id", "=", dailyloansourcebillId)});

                        if(applyprojectbBills != null && applyprojectbBills.size() != 0){
                            DynamicObject applyproject = applyprojectbBills.get(0);
                            DynamicObject applyprojectbill = BusinessDataServiceHelper.loadSingle(applyproject.getLong("id"), applyprojectbBillName);

                            //父级主表的可冲销金额要更新
                            applyprojectbill.set("cancontractamount",applyprojectbill.getBigDecimal("cancontractamount").add(orirepayamount));
                            // The header grows by the whole repaid total, including amounts on
                            // repayment rows that matched no application row, while rows below
                            // grow only by matched amounts.
                            applyprojectbill.set("balanceamount",applyprojectbill.getBigDecimal("balanceamount").add(orirepayamount));

                            DynamicObjectCollection expenseentryentitys = applyprojectbill.getDynamicObjectCollection("expenseentryentity");

                            for (DynamicObject expenseentryentity : expenseentryentitys) {
                                Long applyprojectbtityId = expenseentryentity.getLong("id");

                                // Application rows with no linked repayment keep their amounts.
                                if(dailyloanMap.containsKey(applyprojectbtityId)){
                                    BigDecimal RepaymentAmount = dailyloanMap.get(applyprojectbtityId);
                                    // Each of the four fields is raised by the same repaid amount
                                    // for this row.
                                    expenseentryentity.set("oriexpcancontractamount",expenseentryentity.getBigDecimal("oriexpcancontractamount").add(RepaymentAmount));
                                    expenseentryentity.set("expcancontractamount",expenseentryentity.getBigDecimal("expcancontractamount").add(RepaymentAmount));
                                    expenseentryentity.set("orgiexpebalanceamount",expenseentryentity.getBigDecimal("orgiexpebalanceamount").add(RepaymentAmount));
                                    expenseentryentity.set("expebalanceamount",expenseentryentity.getBigDecimal("expebalanceamount").add(RepaymentAmount));
                                }
                            }
                            // Writes the changed header and row amounts of the application back.
                            SaveServiceHelper.update(applyprojectbill);
                        }
                    }

                }
            }
        }
    }
}
