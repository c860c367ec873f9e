/*
 * Stops a trip confirmation bill from being reimbursed until a configured number of days has
 * passed after each confirmation row's end date. The day count comes from a system property read
 * when the plugin instance is created, and parseDays turns it into a number. beforeDoOperation
 * acts on two operation keys, adds one message line for each row still inside its waiting period,
 * and cancels the operation with a single notification.
 */
package yrpg.fi.em.plugin.form;

import com.alibaba.druid.util.StringUtils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.sdk.plugin.Plugin;

import org.joda.time.LocalDate;

/**
 * Extra checks on the reimburse operations of the trip confirmation bill.
 */
public class TripReqPushDownFormPlugin extends AbstractFormPlugin implements Plugin {

    /**
     * System property yrpg.confirm.plushDays: days after the trip end date before reimbursement is allowed.
     */
    private String plushDays = System.getProperty("yrpg.confirm.plushDays");

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {

        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        if (StringUtils.equals("pushreimburse", operateKey) || StringUtils.equals("reimburse", operateKey)) {
            // bill data
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection entries = dataEntity.getDynamicObjectCollection("yrpg_tripconfirmentry");
            StringBuffer msg = new StringBuffer();
            // If the property is missing or not an integer, days is null, the loop never runs and
            // the operation goes ahead.
            Integer days = parseDays(plushDays);
            for (int i = 0; days != null && i < entries.size(); i++) {
                DynamicObject tripconfirmentry = entries.get(i);
                Date edate = tripconfirmentry.getDate("yrpg_enddate");
                Date now = new Date();
                // Joda's LocalDate drops the time of day, and toDate later returns midnight at the
                // start of the computed day. With an end date on the 10th and 3 days,
                // reimbursement is allowed from 00:00 on the 13th.
                LocalDate localDate = LocalDate.fromDateFields(edate);
                LocalDate localDate1 = localDate.plusDays(days);
                // block while now is before end date plus the configured days
                if (now.compareTo(localDate1.toDate()) < 0) {
                    // The row number is 1-based, and the allowed date is printed in LocalDate's
                    // ISO form.
                    msg.append("\u884c\u7a0b\u786e\u8ba4\u4fe1\u606f\u5206\u5f55\u7b2c" + (i + 1)
                        + "\u884c,\u5546\u65c5\u8ba2\u5355\u72b6\u6001\u672a\u8fd4\u56de,\u8bf7\u4e8e"
                        + localDate1.toString() + "\u53ca\u4ee5\u540e\u62a5\u9500;\r\n");
                }
            }
            // One late row is enough to cancel the operation, and the message lists every late
            // row.
            if (msg.length() > 0) {
                this.getView().showTipNotification(msg.toString());
                args.setCancel(true);
            }

        }

    }

    private static Integer parseDays(String text) {
        // A missing property gives null, which turns the day check off.
        if (text == null) {
            return null;
        }
        // Surrounding whitespace is trimmed, so " 7 " becomes 7, while text that is not a number
        // returns null instead of throwing.
        try {
            return Integer.valueOf(text.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

}
