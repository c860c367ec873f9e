/*
 * Blocks the "dailydelay" operation on a daily loan bill unless a new delay request is allowed.
 * beforeDoOperation sends that operation key to checkBeforeDailyDelay. That method reads the bill
 * from the form model, queries yrpg_dailyloandelaybill and yrpg_delayparamconfig, and throws
 * KDBizException to stop the operation at the first rule that fails. The rules run in this order:
 * the bill must be paid; no saved or submitted delay bill may point at it; an audited parameter
 * bill for er_dailyloanbill must exist; and unless every expense item is covered by that parameter
 * bill, the delay count and latest-date limits apply.
 */
package yrpg.fi.em.plugin.form;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * @Description 日常借款-发起延期-判断是否可以发起延期
 */
public class CheckBeforeDailyDelayFormPlugin extends AbstractFormPlugin implements Plugin {
    /**
     * The operation key is compared ignoring case, and every other key passes through with no
     * check.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("dailydelay".equalsIgnoreCase(operateKey)) {
            checkBeforeDailyDelay();
        }
    }

    /**
     * 判断是否可以发起延期
     */
    public void checkBeforeDailyDelay() {
        // Passing true loads the full data entity, so billstatus, repaymentdate and the
        // expenseentryentity rows can all be read.
        DynamicObject bill = this.getModel().getDataEntity(true);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String status = bill.getString("billstatus");
        if (!"G".equals(status)) {//是否是已付款
            throw new KDBizException("单据不在已付款状态，无法延期");
        }
        String billno = bill.getString("billno");
        int delaynum=bill.getInt("yrpg_delaytimes");
        Date repaymentdate=bill.getDate("repaymentdate");//还款日期
        // The two status filters are OR-ed into one, and the filters in the array are AND-ed. The
        // query therefore finds delay bills in status A or B whose yrpg_dailyloanbillno equals
        // this bill number.
        QFilter delaybillstatusFilter = new QFilter("billstatus", QCP.equals, "A");
        delaybillstatusFilter.or(new QFilter("billstatus", QCP.equals, "B"));
        QFilter dailyloanFilter = new QFilter("yrpg_dailyloanbillno", QCP.equals, billno);
        QFilter[] delayfils = new QFilter[]{delaybillstatusFilter, dailyloanFilter};
        DynamicObjectCollection dailyloandelays = QueryServiceHelper.query("yrpg_dailyloandelaybill", "billno", delayfils);//判断是否存在暂存/提交状态的延期申请单
        if (dailyloandelays.size() == 0 ) {
            DynamicObjectCollection expenseentryentitys=bill.getDynamicObjectCollection("expenseentryentity");
            QFilter dedayFilter = new QFilter("billstatus", QCP.equals, "C");
            QFilter adapterFilter = new QFilter("entryentity.yrpg_adapterbill", QCP.equals, "er_dailyloanbill");
            QFilter[] delayparamconfigfilters = new QFilter[]{dedayFilter, adapterFilter};
            // The query returns one row per parameter-bill entry and per value of the multi-valued
            // expense item field. Rows are sorted by auditdate descending, so row 0 belongs to the
            // most recently audited parameter bill.
            DynamicObjectCollection delayparamconfigs = QueryServiceHelper.query("yrpg_delayparamconfig", "id,auditdate,entryentity.yrpg_allowcount,entryentity.yrpg_maxdelaydays,entryentity.yrpg_expenseitemext.fbasedataid.id,entryentity.yrpg_ifcontrol", delayparamconfigfilters, "auditdate desc");//判断是否存在已审核的延期参数单据
            if(delayparamconfigs.size()==0){
                throw new KDBizException("未查询到已审核且适配单据为借款单的延期参数单据，请先维护");
            }
            // The count and day limits are read from row 0 only, even when that parameter bill has
            // several entries.
            int allowcount=delayparamconfigs.get(0).getInt("entryentity.yrpg_allowcount");//允许延期次数
            int maxdelaydays=delayparamconfigs.get(0).getInt("entryentity.yrpg_maxdelaydays");//最大延期天数
            long fid=delayparamconfigs.get(0).getLong("id");//延期参数单据的id
            List<Long> expenseextlist = new ArrayList();
            // Expense item ids are collected only from rows of the newest parameter bill, so rows
            // of older audited bills are ignored.
            for(DynamicObject delayparamconfig:delayparamconfigs){
                if(delayparamconfig.getLong("id")==fid){
                    expenseextlist.add(delayparamconfig.getLong("entryentity.yrpg_expenseitemext.fbasedataid.id"));
                }
            }
            // This stays true only when the list is non-empty and every expense row's item id is
            // in it, and in that case the count and date checks below are skipped. A bill with no
            // expense rows also keeps it true when the list is non-empty.
            boolean ifexplist=true;//判断是否需要添加延期申请
            if(expenseextlist.size()>0){
                for (DynamicObject expenseentryentity:expenseentryentitys){
                    if(!expenseextlist.contains(expenseentryentity.getDynamicObject("expenseitem").getLong("id"))){//如果费用项目不在可延期范围中，需要添加延期申请
                        ifexplist=false;
                    }
                }
            }else{
                ifexplist=false;
            }
            if(ifexplist==false){//需要添加延期申请
                //判断延期次数是否达到允许延期次数
                QFilter billstatusFilter = new QFilter("billstatus", QCP.equals, "C");
                QFilter dailyloanno = new QFilter("yrpg_dailyloanbillno", QCP.equals, billno);
                QFilter[] delayfilters = new QFilter[]{dailyloanno, billstatusFilter};
                // Only status C delay bills for this bill number are counted, and that count
                // replaces the value read from yrpg_delaytimes.
                DynamicObjectCollection dailyloandelaybills = QueryServiceHelper.query("yrpg_dailyloandelaybill", "billno", delayfilters);
                delaynum=dailyloandelaybills.size();
                // Example: with allowcount 3, two counted delay bills pass this check, while three
                // throw.
                if (delaynum>=allowcount) {
                    throw new KDBizException("延期申请单数量大于等于允许延期次数"+allowcount+",已无法发起延期");
                }
                //判断现在是否已经超过最大延期日期，超过不能再延期
                Date nowdate=new Date();
                Calendar calendar =   Calendar.getInstance();
                calendar.setTime(repaymentdate);
                // Example: allowcount 3, delaynum 1 and maxdelaydays 30 give 60, so 60 days are
                // added to the repayment date to get the latest allowed date.
                int countrelease=(allowcount-delaynum)*maxdelaydays;//计算剩余可延期天数
                calendar.add(Calendar.DAY_OF_MONTH, countrelease);//计算剩余可延期能最多延期到什么日期
                repaymentdate=calendar.getTime();
                // The comparison uses full timestamps, so the time of day stored on the repayment
                // date affects the result on its last day.
                if(nowdate.compareTo(repaymentdate)>0){//现在已经超过最大延期日期
                    throw new KDBizException("当前时间已超过最大延期日期"+sdf.format(repaymentdate)+"，已无法发起延期");
                }
            }
        } else {
            throw new KDBizException("存在暂存/提交状态的延期申请单，无法再次延期");
        }
    }
}
