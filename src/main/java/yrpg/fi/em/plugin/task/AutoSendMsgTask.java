/*
 * Finds expense bills that have sat unprocessed longer than a configured number of days, sends a
 * message to each bill's applier, and stores a record of every message. execute reads the task
 * parameters: a comma-separated list of yrpg_bgtype numbers and four day counts. For each bill
 * family it builds a cutoff date, queries the matching bill ids and passes them, with the form
 * key, to sendMessage. sendMessage loads those bills and sends one message per bill through the
 * message center. It then saves all send records for that form in a single save operation and
 * throws if the save fails.
 */
package yrpg.fi.em.plugin.task;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.sdk.plugin.Plugin;

/**
 * Runs as a scheduled job. The scheduler calls execute with the parameters configured on the
 * schedule, and nothing is kept between runs.
 */
public class AutoSendMsgTask extends AbstractTask implements Plugin {
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramMap) throws KDException {

        //发送消息

        Calendar calendar = Calendar.getInstance();
        // Holds the raw yslx values. If the parameter is absent the list stays empty, and that
        // same empty list is passed to every yrpg_bgtype "in" filter below.
        List<String> bgtypeList = new ArrayList<>();
        if(paramMap.get("yslx") != null)
        {
            String yslxStr = paramMap.get("yslx").toString();
            // Items are split only on commas and are not trimmed, so a value written as "a, b"
            // adds " b" with its leading space.
            String[] yslxArr = yslxStr.split(",");
            if(yslxArr.length > 0)
            {
                for(String yslx : yslxArr)
                {
                    bgtypeList.add(yslx);
                }
            }
        }
        //各类单据的提醒天数由任务参数配置
        int ccsqhastripsendmsgdays = Integer.parseInt(paramMap.get("ccsqhastripsendmsgdays").toString());
        // All four day counts are parsed before any query runs. A missing parameter throws
        // NullPointerException from toString, and a non-numeric one throws NumberFormatException,
        // so no message is sent in either case.
        int clbxsendmsgdays = Integer.parseInt(paramMap.get("clbxsendmsgdays").toString());
        int fyordgsendmsgdays = Integer.parseInt(paramMap.get("fyordgsendmsgdays").toString());
        int httzsendmsgdays = Integer.parseInt(paramMap.get("httzsendmsgdays").toString());
        //差旅申请单未下推的消息提醒
        //取行程结束日期早于当前日期减去配置天数的差旅申请单
        calendar.setTime(new Date());
        // The lenient Calendar resolves day numbers below 1 into the previous month. For example,
        // on March 3 of a non-leap year with 5 days, DATE becomes -2, which resolves to February
        // 26. The time of day is kept, so the cutoff is exactly N days before now.
        calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) - ccsqhastripsendmsgdays);
        Date ccsqhasorderdate = calendar.getTime();
        List<Long> ccsqhasorderids = new ArrayList<>();
        List<String> ccsqhasordernums = new ArrayList<>();
        Map<String,Long> ccsqhasorderMaps = new HashMap<>();
        // Only bills in status E with reimbursetime equal to 0 are selected. Every element of the
        // filter array must hold for a bill to qualify.
        QFilter ccsqhasorderbillstatusFilter = new QFilter("billstatus", "=", "E");
        QFilter ccsqhasorderbgtypeFilter = new QFilter("yrpg_bgtype.number", "in" , bgtypeList);
        // This condition is on an entry field, so each trip confirm entry ending on or before the
        // cutoff yields its own result row.
        QFilter ccsqhasorderendDateFilter = new QFilter("yrpg_tripconfirmentry.yrpg_enddate", "<=", ccsqhasorderdate);
        QFilter ccsqhasorderreimbursetimeFilter = new QFilter("reimbursetime", "=", 0);
        QFilter[] ccsqhasorderfilters = new QFilter[] { ccsqhasorderbillstatusFilter ,ccsqhasorderbgtypeFilter
                                                        ,ccsqhasorderendDateFilter,ccsqhasorderreimbursetimeFilter};
        DynamicObjectCollection tripreqhasorderbills = QueryServiceHelper.query("er_tripreqbill",
                "id,billno,auditdate,billstatus,yrpg_bgtype.number,yrpg_tripconfirmentry.yrpg_enddate"
                ,ccsqhasorderfilters);
        if(tripreqhasorderbills.size() > 0)
        {
            for(DynamicObject tripreqhasorderbill : tripreqhasorderbills)
            {
                //分录查询会返回重复单据，按id去重
                Long id = tripreqhasorderbill.getLong("id");
                String num = tripreqhasorderbill.getString("billno");
                // ArrayList.contains scans the whole list, so the first row seen for an id wins
                // and later rows with that id are skipped.
                if(!ccsqhasorderids.contains(id))
                {
                    ccsqhasorderids.add(id);
                    ccsqhasordernums.add(num);
                    ccsqhasorderMaps.put(num,id);
                }
            }
        }
        //差旅申请单发送消息提醒
        sendMessage(ccsqhasorderids, "er_tripreqbill");


        //差旅费用报销单

        calendar.setTime(new Date());
        calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) - clbxsendmsgdays);
        Date clbxdate = calendar.getTime();
        List<Long> clbxids = new ArrayList<>();
        QFilter clbxbillstatusFilter = new QFilter("billstatus", "=", "A");
        // The or calls extend this same filter object, so together these lines allow status A, B
        // or D.
        clbxbillstatusFilter.or(new QFilter("billstatus", "=", "B"));
        clbxbillstatusFilter.or(new QFilter("billstatus", "=", "D"));
        QFilter clbxbgtypeFilter = new QFilter("yrpg_bgtype.number", "in", bgtypeList);
        QFilter clbxcreatetimeFilter = new QFilter("createtime", "<=", clbxdate);
        QFilter[] clbxfilters = new QFilter[] {clbxbillstatusFilter,clbxbgtypeFilter,clbxcreatetimeFilter};
        DynamicObjectCollection tripreimbursebills = QueryServiceHelper.query("er_tripreimbursebill","id,billno,createtime,billstatus,yrpg_bgtype.number"
                ,clbxfilters);
        // Only header fields are selected here, so no deduplication like the trip request loop is
        // done.
        if(tripreimbursebills.size() > 0)
        {
            for(DynamicObject tripreimbursebill : tripreimbursebills)
            {
                Long id = tripreimbursebill.getLong("id");
                clbxids.add(id);
            }
        }
        //差旅报销单发送消息提醒
        sendMessage(clbxids, "er_tripreimbursebill");


        //获取日常费用报销单和对公付款单

        calendar.setTime(new Date());
        calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) - fyordgsendmsgdays);
        Date bxddate = calendar.getTime();
        List<Long> fybxdids = new ArrayList<>();
        List<Long> dgbxdids = new ArrayList<>();
        QFilter bxdstatusFilter = new QFilter("billstatus","=","A");
        bxdstatusFilter.or(new QFilter("billstatus","=","B"));
        bxdstatusFilter.or(new QFilter("billstatus","=","D"));
        QFilter bxdtypeFilter = new QFilter("yrpg_bgtype.number","in",bgtypeList);
        QFilter bxdcreatetimeFilter = new QFilter("createtime", "<=", bxddate);
        // The same filter array is used for both public and daily reimbursement bills, so they
        // share one cutoff and one status rule.
        QFilter[] bxdsfilters = new QFilter[] {bxdstatusFilter,bxdtypeFilter,bxdcreatetimeFilter};
        DynamicObjectCollection publicbills = QueryServiceHelper.query("er_publicreimbursebill",
                "id,billno,billstatus,yrpg_bgtype.number,createtime",bxdsfilters);
        DynamicObjectCollection dailybills = QueryServiceHelper.query("er_dailyreimbursebill"
                ,"id,billno,billstatus,yrpg_bgtype.number,createtime",bxdsfilters);
        if(publicbills.size() > 0)
        {
            for(DynamicObject publicbill : publicbills)
            {
                Long id = publicbill.getLong("id");
                dgbxdids.add(id);
            }
        }
        if(dailybills.size() > 0)
        {
            for(DynamicObject dailybill : dailybills)
            {
                Long id = dailybill.getLong("id");
                fybxdids.add(id);
            }
        }
        //对公付款单和日常费用报销单发送消息提醒
        sendMessage(dgbxdids, "er_publicreimbursebill");
        sendMessage(fybxdids, "er_dailyreimbursebill");


        //获取合同台账未自审批的数据

        calendar.setTime(new Date());
        calendar.set(Calendar.DATE, calendar.get(Calendar.DATE) - httzsendmsgdays);
        Date tzddate = calendar.getTime();
        List<Long> tzids = new ArrayList<>();
        QFilter tzstatusFilter = new QFilter("billstatus", "=", "B");
        QFilter tzbgtypeFilter = new QFilter("yrpg_bgtype.number", "in", bgtypeList);
        // Contract bills qualify only when in status B, of detail type biztype_applybill, with
        // oriusedamount 0 and yrpg_islx false.
        QFilter tztypeFilter = new QFilter("detailtype", "=", "biztype_applybill");
        QFilter tzoriusedamountFilter = new QFilter("oriusedamount", "=", 0);
        QFilter tzislxFilter = new QFilter("yrpg_islx", "=", false);
        QFilter tzcreatetimeFilter = new QFilter("createtime", "<=", tzddate);
        QFilter[] tzfilters = new  QFilter[]
                {tzstatusFilter,tzbgtypeFilter,tztypeFilter,tzoriusedamountFilter,tzislxFilter,tzcreatetimeFilter};
        DynamicObjectCollection tzcontractbills = QueryServiceHelper.query("er_contractbill",
                "id,billno,billstatus,yrpg_bgtype.number,detailtype,oriapplyamount,yrpg_islx,createtime",tzfilters);
        if(tzcontractbills.size() > 0)
        {
            for(DynamicObject tzcontractbill : tzcontractbills)
            {
                long id = tzcontractbill.getLong("id");
                tzids.add(id);
            }
        }

        // Each sendMessage call handles one form independently. Earlier calls have already sent
        // their messages by the time later ones run.
        sendMessage(tzids, "er_contractbill");

    }

    //发送消息

    public void sendMessage(List<Long> billids, String type)
    {
        // Nothing is sent or saved unless load returns at least one bill for these ids.
        QFilter idFilter = new QFilter("id", "in", billids);

        DynamicObject[] bills = BusinessDataServiceHelper.load(type, "id,billno,applier", new QFilter[]{idFilter});
        if(bills != null && bills.length > 0)
        {

            // smbills has one slot per loaded bill, and i advances once per loop pass, so every
            // slot is filled before the save.
            DynamicObject[] smbills = new DynamicObject[bills.length];
            int i = 0;
            // The type is read from the first bill only, which works because all bills come from
            // the single form key passed as type. That allows one metadata lookup per call.
            DynamicObjectType dynamicObjectType = bills[0].getDynamicObjectType();
            //获取单据名称，设置消息标题
            String formid = dynamicObjectType.getName();
            // The form number is turned into its metadata id, and then the runtime metadata is
            // read to get the display name. String.valueOf writes "null" if that name is null.
            String	forid = MetadataDao.getIdByNumber(formid, MetaCategory.Form);
            FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(forid, MetaCategory.Form);
            String  billname = String.valueOf(formMeta.getName());
            for(DynamicObject bill : bills)
            {
                //逐条处理单据，获取申请人，发送消息
                String billno = bill.getString("billno");

                MessageInfo message = new MessageInfo();
                //设置消息类型
                message.setType("message");
                //设置消息标题
                String title = "您的" + billname + billno;
                // The suffix is chosen by form key. A form not listed here gets only the prefix
                // and bill number. For example, an er_contractbill numbered CT001 gets the prefix,
                // the display name, CT001 and the self-approval suffix.
                if("er_tripreqbill".equals(type))
                {
                    title = title + "长时间未下推差旅报销单，请前往操作";
                }
                else if("er_tripreimbursebill".equals(type) || "er_publicreimbursebill".equals(type) ||
                        "er_dailyreimbursebill".equals(type))
                {
                    title = title + "长时间未进行处理，请前往操作";
                }
                else if("er_contractbill".equals(type))
                {
                    title = title + "长时间未进行自审批，请前往操作";
                }
                message.setTitle(title);
                //设置消息接收人(申请人)
                ArrayList<Long> receivers = new ArrayList<>();
                // A bill with no applier throws NullPointerException on the next line. At that
                // point messages for earlier bills are already sent, but none of their records are
                // saved.
                DynamicObject user = bill.getDynamicObject("applier");
                receivers.add(user.getLong("id"));
                message.setUserIds(receivers);
                //设置消息发送人(标头显示的消息发送人)
                message.setSenderName("系统发送");
                //设置消息业务对象(单据标识)，用以创建消息跳转超链接
                message.setEntityNumber(type);
                // The entity number and bill id together let the message link open this bill.
                message.setBizDataId(bill.getLong("id"));
                //设置跳转页面操作
                message.setOperation("save");

                //设置目标对象标签（消息接收容器标识）
                message.setTag("业务事件中心");
                //设置发送渠道
                message.setPubaccNumber("weixinqy");
                //发送消息
                MessageCenterServiceHelper.sendMessage(message);

                //记录消息发送记录
                //接收人，单据编码名称，发送日期、消息标题内容

                DynamicObject smbill = BusinessDataServiceHelper.newDynamicObject("yrpg_sendmsgrecord");
                //通过编码规则生成表单编号
                String number = CodeRuleServiceHelper.getNumber("yrpg_sendmsgrecord", smbill, null);
                // The record number comes from the yrpg_sendmsgrecord code rule, evaluated against
                // the new, still-empty record.
                smbill.set("billno",number);
                smbill.set("billstatus","A");
                smbill.set("yrpg_bizbillno",billno);
                smbill.set("yrpg_billtype",type);
                smbill.set("yrpg_billtypename",billname);
                smbill.set("yrpg_sendmsgdate",new Date());
                smbill.set("yrpg_sendcontent",title);
                // The applier object loaded with the bill is stored on the record as its user.
                smbill.set("yrpg_senduser",user);

                smbills[i] = smbill;
                i++;
            }
            //保存消息发送记录
            OperateOption option = OperateOption.create();
            // Records are saved only after every message in this call has gone out. A failed save
            // therefore leaves those messages sent but not recorded.
            OperationResult result =
                    OperationServiceHelper.executeOperate("save", "yrpg_sendmsgrecord", smbills, option);
            if(!result.isSuccess())
            {
                // The exception leaves execute, so any forms it had not yet reached are not
                // processed in this run.
                throw new KDBizException(result.getMessage());
            }

        }


    }

}
