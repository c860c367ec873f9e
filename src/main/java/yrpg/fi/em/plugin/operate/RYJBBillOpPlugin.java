/*
 * Runs before the operation's transaction and fills yrpg_rjbgdate on each bill. The date comes
 * from the em app parameter yrpg_emclosedate, read for org 100000. If today's day of the month is
 * past that closing day, the date is the earliest begindate among bd_period records that start
 * after now; otherwise it is the current moment. Bills whose yrpg_sourcesystem is NEWERP keep
 * their value. If the parameter is absent, no bill is changed.
 */
package yrpg.fi.em.plugin.operate;

import com.alibaba.druid.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.sdk.plugin.Plugin;

public class RYJBBillOpPlugin extends AbstractOperationServicePlugIn implements Plugin  {

    public RYJBBillOpPlugin() {
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("yrpg_rjbgdate");
        e.getFieldKeys().add("yrpg_sourcesystem");
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // The parameter is always read for this fixed org, whatever org the bills belong to.
        long orgId = 100000L;
        AppInfo ptstDemo = AppMetadataCache.getAppInfo("em");
        String appId = ptstDemo.getId();
        AppParam apm = new AppParam();
        apm.setAppId(appId);
        apm.setOrgId(Long.valueOf(orgId));
        Map<String, Object> params = SystemParamServiceHelper.loadAppParameterFromCache(apm);
        Object appParameter = params.get("yrpg_emclosedate");
        if (appParameter != null) {
            // A value that is not an integer throws NumberFormatException, and that aborts the
            // operation.
            Integer day = Integer.parseInt(appParameter.toString());
            SimpleDateFormat sdfd = new SimpleDateFormat("dd");
            Date curdate = new Date();
            String curDayStr = sdfd.format(curdate);
            // Example: on the 27th with a closing day of 25, 27 > 25, so the next period's start
            // is used. On the 25th itself, the current date is kept.
            Integer curDay = Integer.parseInt(curDayStr);
            //当前日期超过关账日时，取下一期间的开始日期
            if (curDay > day) {
                QFilter numFilter = new QFilter("begindate", ">", curdate);
                DynamicObject[] bdPeriods = BusinessDataServiceHelper.load("bd_period", "id,number,begindate", new QFilter[]{numFilter}, "");
                if (bdPeriods.length > 0) {
                    Date nDate = null;
                    DynamicObject nPeriod = null;

                    // The query is unordered, so this loop finds the minimum. The first period
                    // seeds nDate, and a later one replaces it only when its begindate is strictly
                    // earlier.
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

                    // If no period starts after now, the array is empty and curdate stays the
                    // current moment.
                    curdate = nDate;
                }
            }

            DynamicObject[] bills = e.getDataEntities();

            for (DynamicObject bill : bills) {
                String yrpgSourcesystem;
                // The date is written when the property is absent, when its value is null, or when
                // it is anything other than NEWERP.
                if (!bill.containsProperty("yrpg_sourcesystem") || (yrpgSourcesystem = bill.getString("yrpg_sourcesystem")) == null || !StringUtils.equals(yrpgSourcesystem, "NEWERP")) {
                    bill.set("yrpg_rjbgdate", curdate);
                }
            }
        }

    }
}
