/*
 * Before the push, checks that each bill's vouchers exist and have all reached an accepted status.
 * One voucher is expected per bill, or two for daily or public reimbursement bills that have a
 * nonzero curraccloanamount on any write-off row. VoucherUtil.getVouncheridByBillid supplies the
 * voucher ids. Each gl_voucher is then loaded, and its yrpg_ssm must be "3", "4" or "7". The first
 * failing bill or voucher throws and stops the operation.
 */
package yrpg.fi.em.plugin.operate;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;
import kd.ssc.task.formplugin.util.VoucherUtil;

public class CheckVoucherStatusBeforePushFkBillOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("writeoffmoney.curraccloanamount");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for(DynamicObject dataEntity : dataEntities) {
            long billid = dataEntity.getLong("id");
            String billno = dataEntity.getString("billno");
            DynamicObjectType objectType = dataEntity.getDynamicObjectType();
            String name = objectType.getName();
            // Example: a public reimbursement bill with write-off rows of 0 and 500 gets count 2,
            // so a single voucher id fails the size check below.
            int count = 1;
            if("er_dailyreimbursebill".equals(name) || "er_publicreimbursebill".equals(name)) {
                DynamicObjectCollection writeoffmoney = dataEntity.getDynamicObjectCollection("writeoffmoney");
                for(DynamicObject writeoffmoneyentity : writeoffmoney) {
                    if(writeoffmoneyentity.getBigDecimal("curraccloanamount").compareTo(new BigDecimal(0))!=0){
                        count = 2;
                    }
                }
            }
            List<Long> vouncherids = VoucherUtil.getVouncheridByBillid(billid);
            // Having more ids than count passes; only a shortfall fails here.
            if(vouncherids.size()<count){
                throw new KDBizException("单据"+billno+"未完全生成凭证,无法下推");
            }
            for (long vouncherid : vouncherids) {
                // Vouchers are loaded one at a time, and the error message names both the bill
                // number and the voucher number.
                DynamicObject voucher = BusinessDataServiceHelper.loadSingle(vouncherid, "gl_voucher");
                String voubillno = voucher.getString("billno");
                String billdtatus = voucher.getString("yrpg_ssm");
                // Any status other than these three values rejects the bill.
                if (!"3".equals(billdtatus) && !"4".equals(billdtatus) && !"7".equals(billdtatus)) {
                    throw new KDBizException("单据"+ billno + "下凭证" + voubillno + "未成功生成SAP/JDE/BIP凭证,无法下推");
                }
            }
        }
    }
}
