/*
 * After a payment operation commits, this moves the repayment date of a bill to the next 25th of
 * December when any of its expense rows uses an expense item flagged yrpg_isdepartmentcost. Every
 * processed bill is then marked as handled through yrpg_ishandle, which stops a bill from being
 * moved twice. All bills are written back in one update at the end.
 */
package yrpg.fi.em.plugin.operate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

public class RepaymentDateHandleAfterPaymentOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // yrpg_ishandle, the expense item of each row and repaymentdate must be loaded here,
        // because they are read and set after the transaction.
        e.getFieldKeys().add("yrpg_ishandle");
        e.getFieldKeys().add("expenseentryentity.expenseitem");
        e.getFieldKeys().add("repaymentdate");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        for(DynamicObject bill : bills){
            Boolean ishandle = bill.getBoolean("yrpg_ishandle");
            Boolean isbmjfjk = false;    //判断是否存在单位拆借款
            DynamicObjectCollection expenseentryentitys = bill.getDynamicObjectCollection("expenseentryentity");
            // One flagged expense item in any row is enough, and later rows cannot turn the flag
            // back off.
            if(expenseentryentitys.size()>0){ //判断是否存在单位拆借款，需要存在才同意归还时间改成12月25号
                for(DynamicObject expenseentryentity : expenseentryentitys){
                    DynamicObject expenseitem = expenseentryentity.getDynamicObject("expenseitem");  //费用项目
                    if(expenseitem != null && expenseitem.getBoolean("yrpg_isdepartmentcost")){
                        isbmjfjk = true;   //是部门拆借款
                    }
                }
            }
            if(!ishandle && isbmjfjk){ //如果没有处理过并且是单位拆借款
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date now = new Date();
                Calendar calendar = Calendar.getInstance();
                // The target is this year's 25th of December at midnight, parsed in the default
                // time zone.
                int year = calendar.get(Calendar.YEAR);
                String specialStr = year+"-12-25";
                Date specialDate = null;
                try {
                    specialDate = sdf.parse(specialStr);
                } catch (ParseException ex) {
                    throw new RuntimeException(ex);
                }
                // Before that midnight the date stays in this year; from that midnight on,
                // including during the 25th itself, the next year's 25th of December is used.
                if(specialDate != null && now.compareTo(specialDate) < 0){ //如果当前时间小于今年的时间
                    //设置归还时间改成12月25号
                    bill.set("repaymentdate",specialDate);
                    bill.set("yrpg_ishandle",true);
                }else if(specialDate != null && now.compareTo(specialDate) >= 0){ //当前时间大于等于今年的时间，改为下一年
                    specialStr = (year+1)+"-12-25";
                    try {
                        specialDate = sdf.parse(specialStr);
                    } catch (ParseException ex) {
                        throw new RuntimeException(ex);
                    }
                    //设置归还时间改成12月25号
                    bill.set("repaymentdate",specialDate);
                    bill.set("yrpg_ishandle",true);
                }
            }else{
                bill.set("yrpg_ishandle",true);
            }


        }
        // Persists the new dates and the flags of every bill in one call.
        SaveServiceHelper.update(bills);
    }
}
