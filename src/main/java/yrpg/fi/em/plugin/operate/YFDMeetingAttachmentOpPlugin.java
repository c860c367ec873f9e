/*
 * After the operation's transaction, copies attachments into an image system for each bill not yet
 * flagged as copied. It traces the bill's source contract and project-approval bills and reads
 * matching rows of an attachment middle table. Each attachment is downloaded to a temporary file,
 * uploaded, and its returned file id collected. scanBill then links all ids to one scan bill named
 * "YES" plus the bill number, and only a success reply sets the flag and saves the bill, so a
 * skipped or failed bill is tried again on the next run. The image-system token is shared between
 * runs through a distributed cache.
 */
package yrpg.fi.em.plugin.operate;

import com.alibaba.druid.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentDto;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sdk.plugin.Plugin;

import org.json.JSONArray;
import org.json.JSONObject;

import yrpg.fi.em.common.imagesys.ImageSystem;
import yrpg.fi.em.plugin.utils.MeetingApiUtil;

@SuppressWarnings("all")
public class YFDMeetingAttachmentOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    /**
     * Base address of the image system, read once from a JVM system property when the class loads;
     * scanBill puts it in front of both the request URL and the logged operation description.
     */
    private static String IMAGE_SYSTEM_UAT = System.getProperty("yrpg.imagesys.home");

    /**
     * Loads the bill number and the copied flag with the data entities, since
     * afterExecuteOperationTransaction reads both and the flag decides whether a bill is processed
     * again.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("yrpg_isattachmenttoim");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            // A value of "1" means the attachments were already linked; such bills are skipped,
            // which keeps a repeated operation from uploading the same files twice.
            if (!"1".equals(dataEntity.getString("yrpg_isattachmenttoim"))){
                // Source lookup treats each entity as a prepayment bill and returns source bill
                // ids grouped by entity name; a bill with no contract-bill source is skipped
                // entirely, even if it has a project-approval source.
                Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills("er_prepaybill", new Long[]{dataEntity.getLong("id")});
                if (!sourceBills.containsKey("er_contractbill")){
                    continue;
                }
                HashSet<Long> contractBillIds = sourceBills.get("er_contractbill");
                // Only source bills from the source system with the given number count, and their
                // external bill numbers are what the middle table is keyed on.
                DynamicObject[] contractBills = BusinessDataServiceHelper.load("er_contractbill", "yrpg_sourcesys_billno", new QFilter[]{new QFilter("id", QCP.in, contractBillIds), new QFilter("yrpg_sourcesys.number", QCP.equals, "MeetingBest")});
                List<String> sourceBillnos = Arrays.stream(contractBills).map(x -> x.getString("yrpg_sourcesys_billno")).collect(Collectors.toList());
                if (sourceBills.containsKey("er_applyprojectbill")){
                    HashSet<Long> applyProjectBillIds = sourceBills.get("er_applyprojectbill");
                    DynamicObject[] applyProjectBills = BusinessDataServiceHelper.load("er_applyprojectbill", "yrpg_sourcesys_billno", new QFilter[]{new QFilter("id", QCP.in, applyProjectBillIds), new QFilter("yrpg_sourcesys.number", QCP.equals, "MeetingBest")});
                    List<String> applyProjectBillnos = Arrays.stream(applyProjectBills).map(x -> x.getString("yrpg_sourcesys_billno")).collect(Collectors.toList());
                    // Project-approval bill numbers go into the same list, so one middle-table
                    // query covers both source kinds.
                    sourceBillnos.addAll(applyProjectBillnos);
                }
                //获取ebgt文档中间表附件信息
                DynamicObject[] middles = BusinessDataServiceHelper.load(
                        "yrpg_er_annexmiddlebill", "entryentity.yrpg_annex_x,entryentity.yrpg_annex_id",
                        new QFilter[]{
                                new QFilter("yrpg_source_billno", "in", sourceBillnos),
                                new QFilter("yrpg_source_type", "in",
                                        new String[]{"er_contractbill", "er_applyprojectbill", "er_aftermeeting", "er_prepaybill"})
                        });
                if (middles.length > 0){
                    //获取token
                    DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("imagesys_token");
                    // A token is fetched only when the cache holds none, and it is cached for the
                    // reported expiry minus 10, so the entry lapses slightly before the token
                    // itself does.
                    if (StringUtils.isEmpty((String) cache.get("imagesys_token"))) {
                        Map<String, Object> tokenMap = ImageSystem.getToken();
                        cache.put("imagesys_token", tokenMap.get("token").toString(), Integer.parseInt(tokenMap.get("expiresTime").toString()) - 10);
                    }
                    String token = (String) cache.get("imagesys_token");
                    //遍历附件信息
                    List<String> fileIds = new ArrayList<>();
                    for (DynamicObject middle : middles) {
                        DynamicObjectCollection entries = middle.getDynamicObjectCollection("entryentity");
                        for (DynamicObject entry : entries) {
                            //获取ERP附件
                            DynamicObjectCollection attachments = entry.getDynamicObjectCollection("yrpg_annex_x");
                            for (DynamicObject attachment : attachments) {
                                //获取附件下载地址
                                DynamicObject fbasedataid = attachment.getDynamicObject("fbasedataid");
                                Object pkValue = fbasedataid.getPkValue();
                                String name = fbasedataid.getString("name");
                                fbasedataid.get("url");

                                AttachmentDto attachmentInfoByAttPk = AttachmentFieldServiceHelper.getAttachmentInfoByAttPk(pkValue);
                                String resourcePath = attachmentInfoByAttPk.getResourcePath();
                                ByteArrayOutputStream out = new ByteArrayOutputStream();
                                FileServiceFactory.getAttachmentFileService().download(resourcePath, out, null);
                                byte[] byteArray = out.toByteArray();
                                // 将字节数组写入文件
                                File file = new File(ImageSystem.createTempDir(), new File(name).getName());
                                try {
                                    try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                                        fileOutputStream.write(byteArray);
                                    } catch (IOException ioException) {
                                        ioException.printStackTrace();
                                        // A write failure aborts the whole operation with the IO
                                        // message; the finally block below still removes the file.
                                        throw new KDBizException(ioException.getMessage());
                                    }

                                    //文件上传至影像系统
                                    String fileId = ImageSystem.uploadImage(token, file);
                                    fileIds.add(fileId);
                                } finally {
                                    // Cleanup runs whether or not the upload succeeded, and
                                    // deleting the parent directory can only succeed after the
                                    // file in it is gone.
                                    file.delete();
                                    file.getParentFile().delete();
                                }
                            }
                        }
                    }
                    // When no attachment rows were found, nothing is linked and the flag stays
                    // unset.
                    if (!fileIds.isEmpty()){
                        //文件关联影像系统的资料
                        String billno = dataEntity.getString("billno");
                        JSONObject resultObject = scanBill(token, fileIds, billno);
                        //返回状态判断
                        if ("0000".equals(resultObject.getString("errcode"))){
                            // The flag and an image number equal to the scan bill number sent by
                            // scanBill are set together, and an explicit save is needed because
                            // the operation's own transaction has already finished.
                            dataEntity.set("yrpg_isattachmenttoim", "1");
                            dataEntity.set("imageno", "YES" + billno);
                            SaveServiceHelper.save(new DynamicObject[]{dataEntity});
                        } else {
                            // Any other errcode throws, so files already uploaded in this pass
                            // stay unlinked and the bill stays unflagged.
                            throw new KDBizException("附件同步影像失败，" + resultObject.getString("description"));
                        }
                    }
                }
            }
        }
    }

    /**
     * Posts one scan bill to the image system, passing the token as a query parameter and listing
     * every uploaded file id with the same cover flag and category name. It then records the call
     * in the API log and returns the parsed reply. The logged status is always "true" whatever the
     * reply says, and if the reply is not a JSON object, parsing it for the log throws before
     * anything is logged.
     */
    private static JSONObject scanBill(String token, List<String> fileIds, String billno) {
        String loginUrl = IMAGE_SYSTEM_UAT + "/imgsys/bill/outside/scanbill/add?access_token=" + token;
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json;charset=utf-8");
        JSONObject body = new JSONObject();
        body.put("fscanBillNo", "YES" + billno);
        JSONArray jsonArray = new JSONArray();
        for (String fileId : fileIds) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("coverFlag", "2");
            jsonObject.put("fileId", fileId);
            jsonObject.put("fcategoryName", "会议系统附件");
            jsonArray.put(jsonObject);
        }
        body.put("scanOutsideFileVoList", jsonArray);
        String result = MeetingApiUtil.getHttp(body.toString(), loginUrl, header);
        Map<String, Object> logMap = new HashMap<>();
        logMap.put("opname", "scanBill");
        // 日志中不记录access_token
        logMap.put("opdesc", IMAGE_SYSTEM_UAT + "/imgsys/bill/outside/scanbill/add");
        logMap.put("request", body.toString());
        logMap.put("response", new JSONObject(result).toString());
        logMap.put("thirdappname", "影像");
        logMap.put("status", "true");
        logMap.put("username", UserServiceHelper.getCurrentUserId());
        MeetingApiUtil.saveApiLog(logMap);
        return new JSONObject(result);
    }
}
