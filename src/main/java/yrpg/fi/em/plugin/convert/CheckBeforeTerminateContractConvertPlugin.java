package yrpg.fi.em.plugin.convert;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class CheckBeforeTerminateContractConvertPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
        super.afterGetSourceData(e);

        List<DynamicObject> sourceRows = e.getSourceRows();
        for (int i = 0; i < sourceRows.size(); i++) {
            DynamicObject sourceData = sourceRows.get(i);

            if (null != sourceData) {
                //获取要关闭的单据id
                long id = sourceData.getLong("id");
                //查询下游预付款单
                QFilter filter = new QFilter("expenseentryentity.wbsrcbillid", "=", id);
                QFilter[] advancedorderfilters = {filter};
                // Only the header status, the entry status and the balance are loaded, and these
                // cover every field the checks below read.
                DynamicObject[] advancedbills = BusinessDataServiceHelper
                        .load("er_prepaybill", "billstatus,expenseentryentity.expebillstatus,expenseentryentity.orgiexpebalanceamount", advancedorderfilters);
                if (advancedbills.length > 0) {
                    for (DynamicObject advancedbill : advancedbills) {
                        String billstatus = advancedbill.getString("billstatus");
                        DynamicObjectCollection expenseCollections = advancedbill.getDynamicObjectCollection("expenseentryentity");
                        if (expenseCollections.size() > 0) {
                            for (DynamicObject expense : expenseCollections) {
                                // The check uses the header billstatus once per entry, so a prepay
                                // bill with no expense entries passes without its status being
                                // tested.
                                String expebillstatus = billstatus;
                                if (!"I".equals(expebillstatus)) {
                                    throw new KDBizException("下游预付单的单据状态为关闭时才允许发起关闭");
                                }
                                BigDecimal orgiexpebalanceamount = expense.getBigDecimal("orgiexpebalanceamount");
                                // compareTo ignores scale, so 0.00 counts as zero, while a balance
                                // of 50.00 throws even when the status is I.
                                if (orgiexpebalanceamount.compareTo(BigDecimal.ZERO) != 0) {
                                    throw new KDBizException("下游预付单的未核销金额等于0时才允许发起关闭");
                                }
                            }
                        }
                    }
                }
            }
        }
    }

}
