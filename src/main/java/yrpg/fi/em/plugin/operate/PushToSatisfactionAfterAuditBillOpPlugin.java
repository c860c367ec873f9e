/*
 * Runs after an operation's transaction has committed. For each bill, it reads the form's display
 * name from runtime metadata and looks up the yrpg_satisfactionrating record whose
 * yrpg_sourcebillno equals the bill's number. When such a record exists, it sends a task message
 * to that record's auditor, with web and mobile links that open the record. It then writes a title
 * built from the form name and bill number onto the record and saves it. Bills with no matching
 * record are skipped without any message or error.
 */
package yrpg.fi.em.plugin.operate;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.sdk.plugin.Plugin;

public class PushToSatisfactionAfterAuditBillOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // afterExecuteOperationTransaction reads billno from each entity, so the field must be
        // requested here to be loaded.
        e.getFieldKeys().add("billno");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            String billno = bill.getString("billno");

            //获取表单编码
            DynamicObjectType dynamicObjectType = bill.getDynamicObjectType();
            // The entity type name is the form number, which getIdByNumber turns into the metadata
            // id that readRuntimeMeta needs.
            String formid = dynamicObjectType.getName();

            //根据单据FormId获取表单IdinMetaData
            String forid = MetadataDao.getIdByNumber(formid, MetaCategory.Form);
            FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(forid, MetaCategory.Form);
            //根据表单id获取表单名称
            String billname = formMeta.getName() + "";

            //按来源单号匹配满意度调查单
            QFilter billnofilter = new QFilter("yrpg_sourcebillno", "=", billno);

            QFilter[] satisfactfilters = new QFilter[]{
                    billnofilter
            };
            // Only id, billno, auditor and yrpg_title are loaded, so these are the only fields the
            // rest of the block can read or save.
            DynamicObject satisfact =
                    BusinessDataServiceHelper.loadSingle("yrpg_satisfactionrating", "id,billno,auditor,yrpg_title", satisfactfilters);
            if (satisfact != null) {
                //新建消息对象
                long targetid = satisfact.getLong("id");
                MessageInfo message = new MessageInfo();

                //设置消息类型为待办
                message.setType("task");

                //设置标题
                String title = "\u60a8\u6709\u4e00\u6761\u6ee1\u610f\u5ea6\u8c03\u67e5\u95ee\u5377" + billname + billno + "\u5171\u4eab\u8fd0\u8425\u6ee1\u610f\u5ea6\u8c03\u67e5\u95ee\u5377\u5f85\u586b\u5199\uff0c\u8bf7\u53ca\u65f6\u5904\u7406";

                //设置标识共享运营满意度调查问卷自定义字段 yrpg_title
                satisfact.set("yrpg_title",billname + billno + "\u5171\u4eab\u8fd0\u8425\u6ee1\u610f\u5ea6\u8c03\u67e5\u95ee\u5377");

                message.setTitle(title);

                ArrayList<Long> receivers = new ArrayList<>();

                //接收人为满意度调查单的审核人
                DynamicObject user = satisfact.getDynamicObject("auditor");

                // The message has exactly one receiver, the user held in the record's auditor
                // field.
                receivers.add(user.getLong("id"));

                message.setUserIds(receivers);
                //设置发送人姓名
                message.setSenderName("\u7cfb\u7edf\u53d1\u9001");
                //设置单据所在实体标识
                message.setEntityNumber("kdec_cgsq");
                //设置单据操作
                message.setOperation("save");
                //设置业务事件中心消息标签
                message.setTag("\u4e1a\u52a1\u4e8b\u4ef6\u4e2d\u5fc3");

                //设置微信标识
                message.setPubaccNumber("weixinqy");
                //设置WEB端URL
                String url = System.getProperty("domain.contextUrl");
                // The base address comes from the domain.contextUrl system property, so both links
                // depend on that property being set in the running JVM.
                message.setContentUrl(url + "/index.html?formId=yrpg_satisfactionrating&pkId=" + targetid);

                //设置移动端URL
                message.setMobContentUrl(url + "/mobile.html?form=yrpg_satisfactionrating_mob&pkId=" + targetid);
                //设置消息内容
                message.setContent(title);
                //发送消息
                MessageCenterServiceHelper.sendMessage(message);
                //更新单据
                SaveServiceHelper.update(satisfact);

            }

        }
    }
}
