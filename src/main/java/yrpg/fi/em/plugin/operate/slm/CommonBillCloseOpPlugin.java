/*
 * endOperationTransaction collects the primary keys of the closed bills and maps the bill's entity
 * name to the source-type label stored on budget records. closeBill then loads the records that
 * match both the keys and the label and runs their close operation.
 */
package yrpg.fi.em.plugin.operate.slm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 关闭单据时，同步关闭对应的报销预算记录
 **/
@SuppressWarnings("all")
public class CommonBillCloseOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        String billKey = billEntityType.getName();
        List<String> idList = new ArrayList<>();
        for (DynamicObject data : e.getDataEntities()) {
            String id = data.getPkValue().toString();
            idList.add(id);
        }
        if (idList.size() > 0){
            // The close runs in a new transaction of its own rather than in the operation's
            // transaction, and an entity name not listed below matches no case and closes nothing.
            try (TXHandle txType = TX.requiresNew("fi-ebgt-closebill")){
                switch (billKey){
                    case "er_contractbill":
                        closeBill("合同台账", idList);
                        break;
                    case "er_applyprojectbill":
                        closeBill("立项单", idList);
                        break;
                    case "er_tripreqbill":
                        closeBill("出差申请单", idList);
                        break;
                    case "er_dailyreimbursebill":
                        closeBill("费用报销单", idList);
                        break;
                    case "er_publicreimbursebill":
                        closeBill("对公报销单", idList);
                        break;
                }
            }
        }
    }

    /**
     * Selects budget records whose document id is among the given ids and whose source type equals
     * the label. For example, closing contract bills 1001 and 1002 with label 合同台账 picks records
     * with document id "1001" or "1002" and that type. With no match, no operation is run.
     */
    private void closeBill(String type, List<String> allId) {
        QFilter qFilter = new QFilter("yrpg_ebgt_documentsid", "in", allId);
        QFilter typeFilter = new QFilter("yrpg_ebgt_srcbilltype", QCP.equals, type);
        DynamicObject[] bills = BusinessDataServiceHelper.load("yrpg_ebgt_reimbursement", "id", new QFilter[]{qFilter, typeFilter});
        if (bills.length > 0){
            List<Object> billIds = Arrays.stream(bills).map(x -> x.getString("id")).collect(Collectors.toList());
            OperationServiceHelper.executeOperate("closebill", "yrpg_ebgt_reimbursement", billIds.toArray(), OperateOption.create());
        }
    }
}
