/*
 * Sends meeting attachments to an external image system after the operation's transaction on a
 * public reimbursement bill. For each bill whose yrpg_isattachmenttoim is not "1", it traces
 * upstream contract bills from the MeetingBest source system. It loads the annex middle-table rows
 * for their source bill numbers and downloads each attachment into a temporary file. Each file is
 * uploaded with a token kept in a distributed cache, and scanBill then links all the returned file
 * ids to a scan bill numbered "YES" plus the bill number. On success, the flag and imageno are set
 * and the bill is saved, so later runs skip it.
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

/**
 * @description 同步会议系统附件到影像系统
 * 1、招待费判断 合同单追溯源单据类型是否为会议最佳  
 * 2、源单委托创建id,调用附件中间表，抽取委托创建对应附件
 * 3、找到附件中间表委托创建对应附件 down到本地 再调影像上传接口
 */
public class HTTZMeetingAttachmentOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    /**
     * 影像系统请求地址
     */
    private static String IMAGE_SYSTEM_UAT = System.getProperty("yrpg.imagesys.home");

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // billno becomes part of the scan bill number, and the flag decides whether a bill is
        // processed.
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("yrpg_isattachmenttoim");
    }

    /**
     * 1、招待费判断 合同单追溯源单据类型是否为会议最佳
     * 2、源单委托创建对应中间表，抽取委托创建对应附件
     * 3、找到附件中间表对应附件 down到本地 再调影像上传接口
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // Any value other than "1", including null, means the bill has not been synced yet.
            if (!"1".equals(dataEntity.getString("yrpg_isattachmenttoim"))) {
                // Returns source bill ids grouped by entity key; only the er_contractbill group is
                // used.
                Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills("er_publicreimbursebill", new Long[]{dataEntity.getLong("id")});
                if (sourceBills.containsKey("er_contractbill")) {
                    // 合同源单
                    HashSet<Long> erApplyProjectBillIds = sourceBills.get("er_contractbill");
                    // 源单委托创建单据编号-yrpg_sourcesys_billno
                    DynamicObject[] applyProjectBills = BusinessDataServiceHelper.load("er_contractbill", "yrpg_sourcesys_billno", new QFilter[]{
                            new QFilter("id", "in", erApplyProjectBillIds),
                            new QFilter("yrpg_sourcesys.number", "=", "MeetingBest")
                    });
                    // These source-system bill numbers are the keys of the middle table rows
                    // filtered next.
                    List<String> sourceBillnos = Arrays.stream(applyProjectBills).map(x -> x.getString("yrpg_sourcesys_billno")).collect(Collectors.toList());
                    // 附件制作中间表
                    DynamicObject[] middles = BusinessDataServiceHelper.load("yrpg_er_annexmiddlebill", "entryentity.yrpg_annex_x,entryentity.yrpg_annex_id", new QFilter[]{
                            new QFilter("yrpg_source_billno", "in", sourceBillnos),
                            new QFilter("yrpg_source_type", "=", "er_contractbill")
                    });
                    if (middles.length > 0) {
                        // 保存影像token的缓存
                        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("imagesys_token");
                        // A token is requested only when the cache is empty. It is stored for
                        // expiresTime minus 10 (e.g. 7200 gives 7190), so the cached copy lapses a
                        // little before the reported expiry.
                        if (StringUtils.isEmpty((String) cache.get("imagesys_token"))) {
                            Map<String, Object> tokenMap = ImageSystem.getToken();
                            cache.put("imagesys_token", tokenMap.get("token").toString(), Integer.parseInt(tokenMap.get("expiresTime").toString()) - 10);
                        }
                        String token = (String) cache.get("imagesys_token");
                        //待上传附件getResourcePath
                        List<String> fileIds = new ArrayList<>();
                        for (DynamicObject middle : middles) {
                            for (DynamicObject row : middle.getDynamicObjectCollection("entryentity")) {
                                DynamicObjectCollection attachments = row.getDynamicObjectCollection("yrpg_annex_x");
                                for (DynamicObject attachment : attachments) {
                                    DynamicObject fbasedataid = attachment.getDynamicObject("fbasedataid");
                                    Object pkValue = fbasedataid.getPkValue();
                                    String name = fbasedataid.getString("name");
                                    fbasedataid.get("url");
                                    //Download fds annex
                                    AttachmentDto attachmentInfoByAttPk = AttachmentFieldServiceHelper.getAttachmentInfoByAttPk(pkValue);
                                    String resourcePath = attachmentInfoByAttPk.getResourcePath();
                                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                                    FileServiceFactory.getAttachmentFileService().download(resourcePath, out, null);
                                    byte[] byteArray = out.toByteArray();
                                    //temp file
                                    File file = new File(ImageSystem.createTempDir(), new File(name).getName());
                                    String fileId;
                                    // The finally block removes the temporary file and then its
                                    // directory, whether the upload succeeded or threw; deleting
                                    // the directory succeeds only once it is empty.
                                    try {
                                        try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                                            fileOutputStream.write(byteArray);
                                        } catch (IOException ioException) {
                                            ioException.printStackTrace();
                                            // A write failure becomes a KDBizException, which ends
                                            // processing of every remaining attachment and bill in
                                            // this call.
                                            throw new KDBizException(ioException.getMessage());
                                        }
                                        //Upload Image System
                                        fileId = ImageSystem.uploadImage(token, file);
                                    } finally {
                                        file.delete();
                                        file.getParentFile().delete();
                                    }
                                    // File ids keep the order of middle rows, entry rows and
                                    // attachments.
                                    fileIds.add(fileId);
                                }
                            }
                        }
                        //Annex unity association with bill
                        if (!fileIds.isEmpty()) {
                            String billno = dataEntity.getString("billno");
                            JSONObject resultObject = scanBill(token, fileIds, billno);
                            //0000成功 返回
                            if (!"0000".equals(resultObject.getString("errcode"))) {
                                throw new KDBizException("附件同步影像失败，" + resultObject.getString("description"));
                            } else {
                                dataEntity.set("yrpg_isattachmenttoim", "1");
                                dataEntity.set("imageno", "YES" + billno);
                                // The transaction has already finished at this point, so the flag
                                // and imageno need their own save.
                                SaveServiceHelper.save(new DynamicObject[]{dataEntity});
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 影像系统附件关联单据接口API
     */
    private static JSONObject scanBill(String token, List<String> fileIds, String billno) {
        // The token is passed as the access_token query parameter on a URL built from the
        // yrpg.imagesys.home system property.
        String loginUrl = IMAGE_SYSTEM_UAT + "/imgsys/bill/outside/scanbill/add?access_token=" + token;
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json;charset=utf-8");
        JSONObject body = new JSONObject();
        // This scan bill number matches the imageno value stored on the bill after success.
        body.put("fscanBillNo", "YES" + billno);

        JSONArray jsonArray = new JSONArray();
        for (String fileId : fileIds) {
            JSONObject jsonObject = new JSONObject();
            // Every file in the request gets coverFlag "2".
            jsonObject.put("coverFlag", "2");
            jsonObject.put("fileId", fileId);
            jsonArray.put(jsonObject);
        }
        body.put("scanOutsideFileVoList", jsonArray);

        String result = MeetingApiUtil.getHttp(body.toString(), loginUrl, header);
        Map<String, Object> logMap = new HashMap<>();
        logMap.put("opname", "scanBill");
        logMap.put("opdesc", loginUrl);
        logMap.put("request", body.toString());
        // The response is parsed as JSON here and again on return. The log records status "true"
        // whatever errcode the response carries.
        logMap.put("response", new JSONObject(result).toString());
        logMap.put("thirdappname", "影像");
        logMap.put("status", "true");
        logMap.put("username", UserServiceHelper.getCurrentUserId());
        MeetingApiUtil.saveApiLog(logMap);
        return new JSONObject(result);
    }
}
