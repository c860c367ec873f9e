package yrpg.fi.em.plugin.task;

import java.util.ArrayList;
import java.util.Date;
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
 * Scheduled task that reminds each applicant of an audited ZXFY expense application that still has
 * a balance, and stores one send record per reminder.
 */
public class AutoCloseBillForZxfysqByMonthOfOneTask extends AbstractTask implements Plugin {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        List<String> bgtypeList = new ArrayList<>();
        // yslx is a comma-separated list of budget type numbers. Parts are used exactly as split,
        // without trimming, so "A, B" yields "A" and " B". Without the parameter the list stays
        // empty.
        if (map.get("yslx") != null) {
            String yslxStr = map.get("yslx").toString();
            String[] yslxArr = yslxStr.split(",");
            if (yslxArr.length > 0) {
                for (String yslx : yslxArr) {
                    bgtypeList.add(yslx);
                }
            }
        }

        List<Long> zxfysqids = new ArrayList<>();
        //查询执行费用申请单
        QFilter zxfysqbillstatusFilter = new QFilter("billstatus", "=", "E");
        QFilter zxfysqbgtypeFilter = new QFilter("yrpg_bgtype.number", "in", bgtypeList);
        QFilter zxfysqtypeFilter = new QFilter("yrpg_type.number", "=", "er_dailyapplybill_ZXFY");
        QFilter zxfysqbalanceamountFilter = new QFilter("balanceamount", ">", 0);
        QFilter[] zxfysqfilters = new QFilter[]{zxfysqbillstatusFilter, zxfysqbgtypeFilter, zxfysqtypeFilter, zxfysqbalanceamountFilter};

        //获取执行费用申请单
        DynamicObjectCollection zxfydailyapplybills = QueryServiceHelper.query("er_dailyapplybill",
                "id,billno,auditdate,billstatus,yrpg_bgtype.number,yrpg_type.number",
                zxfysqfilters);
        if (zxfydailyapplybills.size() > 0) {
            for (DynamicObject zxfydailyapplybill : zxfydailyapplybills) {
                long id = zxfydailyapplybill.getLong("id");
                zxfysqids.add(id);
            }
        }
        // Called even when no ids were found; then nothing is loaded and nothing is sent.
        sendMessage(zxfysqids, "er_dailyapplybill");
    }

    /***
     * 发送消息
     * @param billids
     * @param type
     */
    public void sendMessage(List<Long> billids, String type) {

        QFilter idFilter = new QFilter("id", "in", billids);
        DynamicObject[] bills = BusinessDataServiceHelper.load(type, "id,billno,applier", new QFilter[]{idFilter});
        if (bills != null && bills.length > 0) {
            // Holds one send record per loaded bill, filled in loop order, so every slot is set
            // before the save.
            DynamicObject[] smbills = new DynamicObject[bills.length];
            int i = 0;
            // All bills come from one entity, so the first bill's type gives the form name used in
            // every title and record.
            DynamicObjectType dynamicObjectType = bills[0].getDynamicObjectType();
            String formid = dynamicObjectType.getName();  // 当前单据对象的实体编码
            String forid = MetadataDao.getIdByNumber(formid, MetaCategory.Form); //当前单据类型的id
            FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(forid, MetaCategory.Form); //当前这个id的最新单据数据
            String billname = String.valueOf(formMeta.getName());  //  单据名称
            for (DynamicObject bill : bills) {
                String billno = bill.getString("billno");
                //组装消息
                MessageInfo message = new MessageInfo();
                message.setType("message");
                String title = "您的" + billname + billno + "还有可用余额，请前往操作";
                message.setTitle(title);

                List<Long> receivers = new ArrayList<>();
                DynamicObject user = bill.getDynamicObject("applier");
                receivers.add(user.getLong("id"));
                message.setUserIds(receivers);
                message.setSenderName("系统发送");
                message.setEntityNumber(type);
                message.setBizDataId(bill.getLong("id"));
                message.setOperation("save");
                message.setTag("业务事件中心");
                message.setPubaccNumber("weixinqy");
                message.setContent(title);
                // The message goes out for each bill before any send record is saved.
                Long result = MessageCenterServiceHelper.sendMessage(message);

                //插入一条消息记录表数据：
                DynamicObject smbill = BusinessDataServiceHelper.newDynamicObject("yrpg_sendmsgrecord");
                // Takes the next number from the code rule of the send-record entity for each new
                // record.
                String number = CodeRuleServiceHelper.getNumber("yrpg_sendmsgrecord", smbill, null);
                smbill.set("billno", number);
                smbill.set("billstatus", "A");
                smbill.set("yrpg_bizbillno", billno);
                smbill.set("yrpg_billtype", type);
                smbill.set("yrpg_billtypename", billname);
                smbill.set("yrpg_sendmsgdate", new Date());
                smbill.set("yrpg_sendcontent", title);
                smbill.set("yrpg_senduser", user);
                smbills[i] = smbill;
                i++;
            }
            //保存消息记录数据
            OperateOption option = OperateOption.create();
            // All send records are saved in a single call after every message is out. A failed
            // save throws, but the messages already sent stay sent.
            OperationResult result = OperationServiceHelper.executeOperate("save", "yrpg_sendmsgrecord", smbills, option);
            if (!result.isSuccess()) {
                throw new KDBizException(result.getMessage());
            }
        }
    }
}
