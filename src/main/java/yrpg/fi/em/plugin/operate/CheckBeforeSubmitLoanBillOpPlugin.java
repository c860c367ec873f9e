/*
 * Before the operation's transaction, sets each bill's yrpg_balancetotal to the sum of
 * balanceamount over the applier's er_dailyloanbill records. Only records in status E, F or G with
 * a balance above zero are counted. It only fills the field and raises no business error itself.
 */
package yrpg.fi.em.plugin.operate;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

public class CheckBeforeSubmitLoanBillOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        for(DynamicObject bill:bills){
            long applierid=bill.getDynamicObject("applier").getLong("id");
            List<String> lstStatus = new ArrayList<>();
            lstStatus.add("E");
            lstStatus.add("F");
            lstStatus.add("G");

            QFilter statusFilter = new QFilter("billstatus", "in", lstStatus);
            QFilter applieridFilter = new QFilter("applier.id", "=", applierid);
            // Zero-balance loans are excluded, so a settled loan does not count toward the total.
            QFilter amountFilter = new QFilter("balanceamount", ">", 0);
            QFilter[] paramfilters = new QFilter[]{statusFilter, applieridFilter, amountFilter};

            DataSet rows = QueryServiceHelper.queryDataSet(this.getClass().getName(), "er_dailyloanbill",
                    "applier.id,balanceamount",paramfilters, "balanceamount");
            // The query is already limited to one applier, so grouping yields at most one row.
            // Example: balances of 300 and 200 give 500.
            DataSet balanceamounttotal = rows.groupBy(new String[]{"applier.id"}).sum("balanceamount").finish();
            // With no open loans no row comes back, and yrpg_balancetotal keeps whatever value it
            // had.
            if(balanceamounttotal.hasNext()){
                Row next1 = balanceamounttotal.next();
                BigDecimal balanceamount = next1.getBigDecimal("balanceamount");
                bill.set("yrpg_balancetotal",balanceamount);
            }
        }

    }
}
