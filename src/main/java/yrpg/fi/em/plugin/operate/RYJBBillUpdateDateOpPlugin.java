/*
 * Runs before the operation's transaction and fills yrpg_rjbgdate, using the same date as the
 * closing-day rule on the em parameter yrpg_emclosedate for org 100000. That date is the current
 * moment, or the earliest later bd_period begindate once today's day of the month passes the
 * closing day. Only bills whose billstatus is empty, A or D are considered. Among those, the date
 * is written when yrpg_rjbgdate is empty or when getSourceBill reports the bill as new.
 * Intermediate values are logged at info level.
 */
package yrpg.fi.em.plugin.operate;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

public class RYJBBillUpdateDateOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    /**
     * A single static logger is shared by every instance of the plugin.
     */
    private static Log logger = LogFactory.getLog(RYJBBillUpdateDateOpPlugin.class);

    public RYJBBillUpdateDateOpPlugin() {
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // billstatus is needed for the status filter and yrpg_rjbgdate for the empty check, so
        // both must be loaded.
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("yrpg_rjbgdate");
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        long orgId = 100000L;
        AppInfo ptstDemo = AppMetadataCache.getAppInfo("em");
        String appId = ptstDemo.getId();
        AppParam apm = new AppParam();
        apm.setAppId(appId);
        apm.setOrgId(Long.valueOf(orgId));
        Map<String, Object> params = SystemParamServiceHelper.loadAppParameterFromCache(apm);
        Object appParameter = params.get("yrpg_emclosedate");
        logger.info("@@appParameter:" + appParameter);
        if (appParameter != null) {
            // A value that is not an integer throws NumberFormatException and aborts the
            // operation.
            Integer day = Integer.parseInt(appParameter.toString());
            SimpleDateFormat sdfd = new SimpleDateFormat("dd");
            Date curdate = new Date();
            String curDayStr = sdfd.format(curdate);
            Integer curDay = Integer.parseInt(curDayStr);
            logger.info("@@curDay:" + curDay);

            //当前日期超过关账日时，取下一期间的开始日期
            if (curDay > day) {
                QFilter numFilter = new QFilter("begindate", ">", curdate);
                DynamicObject[] bdPeriods = BusinessDataServiceHelper.load("bd_period", "id,number,begindate", new QFilter[]{numFilter}, "");
                if (bdPeriods.length > 0) {
                    Date nDate = null;
                    DynamicObject nPeriod = null;

                    // The loop keeps the earliest begindate, because the query applies no
                    // ordering.
                    for (DynamicObject period : bdPeriods) {
                        Date date = period.getDate("begindate");
                        if (nDate == null) {
                            nDate = date;
                            nPeriod = period;
                        }

                        if (nDate.compareTo(date) > 0) {
                            nDate = date;
                            nPeriod = period;
                        }
                    }

                    curdate = nDate;
                    // The logged value is nDate, the minimum found by the loop.
                    logger.info("@@bdPeriods[0].getDate(\"begindate\"):" + curdate);
                }
            }
            DynamicObject[] bills = e.getDataEntities();

            for (DynamicObject bill : bills) {
                String billstatus = bill.getString("billstatus");
                // Bills with any other status are left untouched, even when their date is empty.
                if (StringUtils.isEmpty(billstatus) || "A".equals(billstatus) || "D".equals(billstatus)) {
                    Date yrpgRjbgdate = bill.getDate("yrpg_rjbgdate");
                    Boolean isnew = getSourceBill(bill);
                    logger.info("isnew:" + isnew);
                    logger.info("yrpgRjbgdate:" + yrpgRjbgdate);
                    // Example: a bill that already has a date and is not new keeps its date, while
                    // a bill with no date always receives curdate.
                    if (yrpgRjbgdate == null || isnew.booleanValue()) {
                        bill.set("yrpg_rjbgdate", curdate);
                    }
                }
            }
        }

    }

    /**
     * Returns true only when the bill can be reloaded by primary key and no botp_billtracker row
     * has tbillid equal to that key. It returns false when the bill is not in the database, when
     * such a row exists, or when any exception occurs.
     */
    private Boolean getSourceBill(DynamicObject bill) {
        boolean isnew = true;
        QFilter idFilter = new QFilter("id", "=", bill.getPkValue());
        try {
            // Reloading from the database confirms that the bill has already been saved; a bill
            // that is not stored yet yields null.
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), bill.getDynamicObjectType());
            if (dynamicObject != null) {
                idFilter = new QFilter("tbillid", "=", bill.getPkValue());
                DataSet rows = QueryServiceHelper.queryDataSet("", "botp_billtracker", "tbillid", new QFilter[]{idFilter}, "");
                try {
                    // Only the existence of a row matters, so a single hasNext check is enough.
                    if (rows.hasNext()) {
                        isnew = false;
                    }
                } finally {
                    // The DataSet is closed in finally so that it is released even if hasNext
                    // throws.
                    rows.close();
                }
            } else {
                isnew = false;
            }
        } catch (Exception e) {
            // Any failure counts as not new, so a bill that already has a date keeps it.
            isnew = false;
            logger.info("Exception:" + isnew);
        }
        return isnew;
    }
}
