/*
 * During a conversion into a satisfaction-rating bill, fills each generated target bill's title
 * and sends its auditor a task message that links to that bill. afterBuildQueryParemeter adds
 * billno to the source query so that afterFieldMapping can read it from the first converted source
 * row. afterFieldMapping then takes the display name from the source form's runtime metadata and
 * makes sure the target has an id before building the links. It sends one message per target bill
 * through the message center.
 */
package yrpg.fi.em.plugin.workflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.sdk.plugin.Plugin;

public class PushToYrpgSatisfactionRatingConvertPlugin extends AbstractConvertPlugIn implements Plugin {
    /**
     * Requests billno in the source query so that afterFieldMapping can look up its property
     * through getFldProperties.
     */
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        e.addSrcField("billno");
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        String targetEntityNumber = getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = billDataEntity.getDataEntity();
            // ConvertSource holds the source rows that produced this target; only the first row's
            // billno is used, so merged sources contribute a single number to the title and
            // message.
            List<DynamicObject> srcRows = (List) billDataEntity.getValue("ConvertSource");
            DynamicObject srcRow = srcRows.get(0);
            String srcbillno = (String) ((DynamicProperty) e.getFldProperties().get("billno")).getValue(srcRow);
            DynamicObjectType dynamicObjectType = getSrcMainType();
            String formid = dynamicObjectType.getName();
            String forid = MetadataDao.getIdByNumber(formid, MetaCategory.Form);
            FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(forid, MetaCategory.Form);
            String billname = String.valueOf(formMeta.getName());
            DynamicObjectType targetdynamicObjectType = targetBill.getDynamicObjectType();
            String targetformid = targetdynamicObjectType.getName();
            // A new target can still have id 0 at this point; a global id is assigned now because
            // both message links embed it as pkId.
            if (targetBill.getLong("id") == 0L) {
                targetBill.set("id", DBServiceHelper.genGlobalLongId());
            }
            String targetid = targetBill.getString("id");
            targetBill.set("yrpg_title", billname + srcbillno + "共享运营满意度调查问卷");
            String userId = targetBill.getDynamicObject("auditor").getString("id");
            MessageInfo message = new MessageInfo();
            message.setType("task");
            String title = "您有一条满意度调查问卷" + billname + srcbillno + "共享运营满意度调查问卷待填写，请及时处理";
            message.setTitle(title);
            ArrayList<Long> receivers = new ArrayList<>();
            receivers.add(Long.valueOf(Long.parseLong(userId)));
            message.setUserIds(receivers);
            message.setSenderName("系统发送");
            message.setEntityNumber("kdec_cgsq");
            message.setOperation("save");
            message.setTag("业务事件中心");
            message.setPubaccNumber("weixinqy");
            // Both links start from the domain.contextUrl system property; the mobile link appends
            // _mob to the target form id, so form X opens as X_mob.
            String url = System.getProperty("domain.contextUrl");
            message.setContentUrl(url + "/index.html?formId=" + targetformid + "&pkId=" + targetid);
            message.setMobContentUrl(url + "/mobile.html?form=" + targetformid + "_mob&pkId=" + targetid);
            message.setContent(title);
            Long.valueOf(MessageCenterServiceHelper.sendMessage(message));
        }
    }
}
