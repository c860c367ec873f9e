/*
 * Rejects bills whose standard bill type is named 立项申请 when their event start date is earlier than
 * today's date. The check runs before the operation's transaction and throws a business exception.
 * The first offending bill stops the whole batch.
 */
package yrpg.fi.em.plugin.operate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.sdk.plugin.Plugin;

/**
 * 立项申请单校验活动开始日期是否大于等于系统当前日期
 */
public class CheckProjectDateOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("yrpg_actime_eventstarttime");
        e.getFieldKeys().add("bizdate");
        e.getFieldKeys().add("stdbilltype");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            DynamicObject stdbilltype = bill.getDynamicObject("stdbilltype");
            // Only the bill type's name is compared, so other bill types pass untouched.
            if("立项申请".equals(stdbilltype.getString("name"))){
                Date eventstarttime = bill.getDate("yrpg_actime_eventstarttime");
                // A bill with no event start date is not checked and passes.
                if(eventstarttime!=null){
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    Date currentDate = new Date();
                    try {
                        // Formatting and then parsing with the day-only pattern drops the time of
                        // day, so currentDate becomes midnight today in the default time zone.
                        // Example: at 15:30 today, an event starting today at 00:00 is not before
                        // that midnight and passes, while one dated yesterday fails.
                        currentDate = sdf.parse(sdf.format(currentDate));
                    } catch (ParseException ex) {
                        // The parsed string was produced by the same formatter, so a
                        // ParseException is not expected here; if one does occur, it is rethrown
                        // unchecked.
                        throw new RuntimeException(ex);
                    }
                    if(eventstarttime.before(currentDate)) throw new KDBizException("活动开始日期应该大于等于系统当前日期,请重新调整！");
                }
            }
        }
    }
}
