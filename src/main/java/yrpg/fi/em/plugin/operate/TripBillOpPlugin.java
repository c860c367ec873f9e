/*
 * Before the transaction, this sets yrpg_period on each bill in an editable status, and where the
 * year matches, sets yrpg_bgdate too. The period is chosen against a close day read from the em
 * app parameter yrpg_emclosedate1. Up to that day of the month, the current period and today are
 * used. After it, the next period and its begin date are used. Nothing happens when the parameter
 * is absent.
 */
package yrpg.fi.em.plugin.operate;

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
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

public class TripBillOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("yrpg_bgdate");
        e.getFieldKeys().add("yrpg_period");
        e.getFieldKeys().add("billstatus");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        SimpleDateFormat sdfy=new SimpleDateFormat("yyyy");
        // The parameter is read for this one fixed org id, not for each bill's org.
        long orgId = 100000L;
        AppInfo ptstDemo = AppMetadataCache.getAppInfo("em");// 获取应用信息
        String appId = ptstDemo.getId();
        AppParam apm = new AppParam();
        apm.setAppId(appId);
        apm.setOrgId(orgId);
        Map<String,Object> params = SystemParamServiceHelper.loadAppParameterFromCache(apm);// 获取参数
        Object appParameter = params.get("yrpg_emclosedate1");//查询关账时间字段的参数

        if (appParameter!=null){    //关账时间字段的参数不为空时，执行后续，不然不执行
            // The value is compared with a day of the month, and a non-numeric value makes
            // parseInt throw.
            Integer day = Integer.parseInt(appParameter.toString());
            SimpleDateFormat sdfym=new SimpleDateFormat("yyyyMM");
            SimpleDateFormat sdfd=new SimpleDateFormat("dd");
            Date curdate=new Date();
            String curDayStr=sdfd.format(curdate);
            Integer curDay = Integer.parseInt(curDayStr);
            DynamicObject bdPeriod = null;
            // Example: with a close day of 25, on the 26th or later the bill moves to the period
            // beginning after today. On the 25th or earlier it stays in the period whose number is
            // today's yyyyMM.
            if(curDay>day) {
                QFilter numFilter = new QFilter("begindate", ">", curdate);
                //有可能会获取到多个会计期间，需要取开始日期最早的一个
                DynamicObject[] bdPeriods = BusinessDataServiceHelper.load("bd_period", "id,number,begindate", new QFilter[]{numFilter}, "begindate");
                // If no later period exists, bdPeriod stays null, curdate stays today, and bills
                // get a null period.
                if(bdPeriods.length>0){
                    Date nDate = null;
                    DynamicObject nPeriod = null;
                    for (DynamicObject period : bdPeriods) {
                        Date date = period.getDate("begindate");
                        if(nDate == null){
                            nDate = date;
                            nPeriod = period;
                        }
                        // Keeps the earliest begindate seen, and curdate then becomes that date,
                        // so bills are dated to the start of the next period.
                        if(nDate.compareTo(date)>0){
                            nDate = date;
                            nPeriod = period;
                        }
                    }
                    curdate = nDate;
                    bdPeriod = nPeriod;
                }
            }else{
                QFilter numFilter=new QFilter("number","=",sdfym.format(curdate));
                bdPeriod=BusinessDataServiceHelper.loadSingle("bd_period",new QFilter[]{numFilter});
            }

            DynamicObject[] bills=e.getDataEntities();
            for(DynamicObject bill:bills){
                String billstatus=bill.getString("billstatus");
                // Only bills with an empty status or status A or D are changed. All other bills
                // keep both fields.
                if(StringUtils.isEmpty(billstatus)||"A".equals(billstatus)||"D".equals(billstatus)){
                    Date bgdate=bill.getDate("yrpg_bgdate");
                    if(bgdate==null){
                        bgdate=new Date();
                    }
                    String year=sdfy.format(bgdate);
                    // The date is replaced only when the two years match. For example, a bgdate in
                    // the year before the next period's start keeps its value, but yrpg_period is
                    // still set.
                    if(year.equals(sdfy.format(curdate))){
                        bill.set("yrpg_bgdate",curdate);
                    }
                    bill.set("yrpg_period",bdPeriod);
                }
            }
        }
    }
}
