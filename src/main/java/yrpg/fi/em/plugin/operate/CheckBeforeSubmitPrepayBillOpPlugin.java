/*
 * Stops a prepayment bill from being submitted while its applier holds er_prepaybill records past
 * their date, as governed by the newest audited delay-parameter configuration for er_prepaybill.
 * For each bill it reads that configuration's control flag and its list of expense items. When
 * control is on and the bill has an item outside the list, it loads the applier's er_prepaybill
 * records in status G with repaymentdate before now. Each of those with an item outside the list
 * contributes its bill number, and any match throws KDBizException, ending the loop for the batch.
 */
package yrpg.fi.em.plugin.operate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

public class CheckBeforeSubmitPrepayBillOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    /**
     * Loads the applier number and the entry expense-item ids read by the checks below.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("applier.number");
        e.getFieldKeys().add("expenseentryentity.expenseitem.id");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            // The applier number is used to find this applier's own prepayments.
            String appliernum = bill.getDynamicObject("applier").getString("number");
            DynamicObjectCollection entryentitys = bill.getDynamicObjectCollection("expenseentryentity");
            // Selects configurations in status C whose entry targets er_prepaybill, sorted newest
            // audit first.
            QFilter dedayFilter = new QFilter("billstatus", "=", "C");
            QFilter adapterFilter = new QFilter("entryentity.yrpg_adapterbill", "=", "er_prepaybill");
            QFilter[] delayparamconfigfilters = {dedayFilter, adapterFilter};
            // Each row is one configuration entry and expense item, so the first row belongs to
            // the most recently audited configuration.
            DynamicObjectCollection delayparamconfigs = QueryServiceHelper.query("yrpg_delayparamconfig",
                    "id,auditdate,entryentity.yrpg_ifcontrol,entryentity.yrpg_expenseitemext.fbasedataid.id", delayparamconfigfilters, "auditdate desc");
            if (delayparamconfigs.size() != 0) {
                // The control flag is taken from the first row only, which is one entry of the
                // newest configuration.
                boolean ifcontrol = delayparamconfigs.get(0).getBoolean("entryentity.yrpg_ifcontrol");
                long fid = delayparamconfigs.get(0).getLong("id");
                List<Long> expenseextlist = new ArrayList<>();
                // Collects the expense-item ids listed on rows of the newest configuration and
                // ignores rows of older ones.
                for (DynamicObject delayparamconfig : delayparamconfigs) {
                    if (delayparamconfig.getLong("id") == fid)
                        expenseextlist.add(delayparamconfig.getLong("entryentity.yrpg_expenseitemext.fbasedataid.id"));
                }
                if (ifcontrol) {
                    boolean ifexplist = true;
                    // An empty list counts as a mismatch. Example: with list {201, 202} and bill
                    // items 201 and 205, item 205 is missing, so ifexplist becomes false and
                    // past-date prepayments are checked. With only items 201 and 202 the check is
                    // skipped.
                    if (expenseextlist.size() > 0) {
                        for (DynamicObject expenseentryentity : entryentitys) {
                            if (!expenseextlist.contains(expenseentryentity.getDynamicObject("expenseitem").getLong("id"))) {
                                ifexplist = false;
                            }
                        }
                    } else {
                        ifexplist = false;
                    }
                    if (!ifexplist) {
                        String biino = "";
                        // Searches for the same applier's prepayments in status G whose
                        // repaymentdate is already before the current time.
                        QFilter statusFilter = new QFilter("billstatus", "=", "G");
                        QFilter applierFilter = new QFilter("applier.number", "=", appliernum);
                        QFilter repaymentdateFilter = new QFilter("repaymentdate", "<", new Date());
                        QFilter[] dailyloanfilters = {applierFilter, statusFilter, repaymentdateFilter};
                        DynamicObject[] dailyloanbills = BusinessDataServiceHelper.load("er_prepaybill",
                                "billno,expenseentryentity.expenseitem", dailyloanfilters);
                        if (dailyloanbills.length > 0) {
                            for (DynamicObject dailyloanbill : dailyloanbills) {
                                DynamicObjectCollection dailyloanentrys = dailyloanbill.getDynamicObjectCollection("expenseentryentity");
                                // A prepayment with no entries is never listed.
                                if (dailyloanentrys.size() > 0) {
                                    boolean ifdailyexplist = true;
                                    // This uses the same membership rule as the submitted bill, so
                                    // a prepayment whose items all appear in the list does not
                                    // block.
                                    if (expenseextlist.size() > 0) {
                                        for (DynamicObject dailyloanentry : dailyloanentrys) {
                                            if (!expenseextlist.contains(dailyloanentry.getDynamicObject("expenseitem").getLong("id"))) {
                                                ifdailyexplist = false;
                                            }
                                        }
                                    } else {
                                        ifdailyexplist = false;
                                    }
                                    if (!ifdailyexplist) {
                                        // Each bill number is appended with a trailing comma.
                                        biino = biino + dailyloanbill.getString("billno") + ",";
                                    }
                                }
                            }
                        }
                        // Any collected number blocks submission of this bill.
                        if (biino.length() > 0) {
                            throw new KDBizException("当前申请人存在冲销日期已超期的预付单" + biino + "已无法发起预付");
                        }

                    }
                }
            }
        }
    }
}
