/*
 * Receives annex batches from an external source system, stores them as a middle bill with
 * attachments, and for some source bill types also pushes the same files to an image system. The
 * save endpoint builds the new bill through operateAnnexMiddleBill and dealBill: each file is
 * written locally, put in the temp file cache, then saved as a platform attachment. setSourceAnnex
 * and extracted then upload the files to the image system and bind them to the matching expense
 * bill. Only after all of that succeeds are the previous middle bill for the same source and its
 * attachments deleted. If a KDBizException is raised, the new bill is removed instead.
 */
package yrpg.fi.em.plugin.controller;

import com.alibaba.druid.util.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.cache.TempFileCache;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.io.FileUtils;

import yrpg.fi.em.common.imagesys.ImageSystem;
import yrpg.fi.em.common.imagesys.bo.ScanOutsideFile;
import yrpg.fi.em.plugin.controller.pojo.request.Annex;
import yrpg.fi.em.plugin.controller.pojo.request.AnnexEntryEntity;
import yrpg.fi.em.plugin.controller.pojo.request.AnnexMiddleBillModel;
import yrpg.fi.em.plugin.controller.pojo.response.Data;

/**
 * 附件中间表
 */
@ApiController(value = "annexmiddle", desc = "附件中间表")
@ApiMapping("/er_annexmiddle")
public class AnnexMiddleBillController {
    /**
     * Shared by every request; only uploadFilesToCache writes to it, logging the temp-cache URL of
     * each file.
     */
    private static final Log logger = LogFactory.getLog(AnnexMiddleBillController.class);
    /**
     * Source types for which save also calls setSourceAnnex; filled once by the static block
     * below.
     */
    protected static final List<String> billTypeList = new ArrayList<String>();
    private final String ER_ANNEX_MIDDLE_BILL = "yrpg_er_annexmiddlebill";
    private final String APPLY_PROJECT_ENTITY_KEY = "er_applyprojectbill";
    private final String CHANGE_PROJECT_ENTITY_KEY = "er_applyprojectbill";
    private final String CONTRACT_ENTITY_KEY = "er_contractbill";
    private final String AFTER_MEETING_KEY = "er_aftermeeting";

    static {
        // Each of these three values has a case in setSourceAnnex that loads a bill and sets
        // sourceBill, so the return there always has a bill to read.
        billTypeList.add("er_applyprojectbill");
        billTypeList.add("er_changeprojectbill");
        billTypeList.add("er_contractbill");
    }



    /**
     * Returns a success result wrapping a new Data, whatever fileUrl holds.
     */
    @ApiPostMapping("/testAnnex")
    public CustomApiResult<@ApiResponseBody Data> testAnnex(@ApiParam("文件")String fileUrl){



        return CustomApiResult.success(new Data());

    }


    /**
     * Saves one annex batch. Returns a success message, or fail code 9999 with the KDBizException
     * message.
     */
    @ApiPostMapping("/save")
    public CustomApiResult<@ApiResponseBody String> saveAnnexMiddle(
            @NotNull @Valid @ApiRequestBody("附件中间表参数") AnnexMiddleBillModel model ){


        //设置单据的返回billno
        String billno = null;

        // The old bill is looked up before the new one is built, so it is still the previous
        // record when it is deleted at the end.
        try {
            //查询同一来源单据已有的附件中间表，待新单据处理成功后再删除
            DynamicObject sourceSysBillObj = BusinessDataServiceHelper.loadSingle(ER_ANNEX_MIDDLE_BILL,
                    new QFilter[]{new QFilter("yrpg_source_billno", "=", model.getYrpg_source_billno()),
                            new QFilter("yrpg_source_type", "=", model.getYrpg_source_type()),
                            new QFilter("yrpg_sourcesys.number", "=", model.getYrpg_sourcesys_number())});
            //申明附件中间表参数集合，接收解析model转换后dynamicobject
            List<DynamicObject> list = new ArrayList<>();
            //操作附件中间表数据
            DynamicObject dailybill = operateAnnexMiddleBill(model);
            // Read right after the bill is built, so the catch block can delete the new bill if a
            // later step throws. If operateAnnexMiddleBill throws first, billno stays null and
            // nothing is deleted.
            billno = dailybill.getString("billno");
            list.add(dailybill);
            //对附件中间表进行保存
            OperationResult saveResult = SaveServiceHelper.saveOperate("yrpg_er_annexmiddlebill",
                     list.toArray(new DynamicObject[list.size()]), OperateOption.create());
            // A failed save is turned into a KDBizException so the catch block below rolls back
            // and returns a fail result.
            if (!saveResult.isSuccess()){
                String errMessage = saveResult.getMessage();
                throw new KDBizException("保存失败：" + errMessage);
            }
           // The image-system push runs only after the middle bill is saved, and only for source
           // types listed in billTypeList.
           if (billTypeList.contains(model.getYrpg_source_type())){
               setSourceAnnex(model);
           }
            // The old record is removed last. Its attachments are found through yrpg_annex_number
            // on each entry row, and the bd_attachment delete is skipped when no numbers are
            // present.
            if (sourceSysBillObj != null) {
                DynamicObjectCollection dynamicObjectCollection = sourceSysBillObj.getDynamicObjectCollection("entryentity");
                List<String> annexNumbers = dynamicObjectCollection.stream().map(dynamicObject ->
                        dynamicObject.getString("yrpg_annex_number")).collect(Collectors.toList());
                if (annexNumbers.size() > 0)
                    DeleteServiceHelper.delete("bd_attachment",new QFilter[]{new QFilter("number",
                            "in",annexNumbers)});
                DeleteServiceHelper.delete(ER_ANNEX_MIDDLE_BILL, new QFilter[]{new QFilter("billno", "=",sourceSysBillObj.getString("billno"))});
            }
            // Exceptions other than KDBizException are not caught here, so they leave the new bill
            // in place.
            return CustomApiResult.success("操作成功！");
        }catch (KDBizException e){
            if (billno!= null)
                DeleteServiceHelper.delete("yrpg_er_annexmiddlebill", new QFilter[]{new QFilter("billno", "=",billno)});
            return CustomApiResult.fail("9999", e.getMessage());
        }
    }
    /**
     * Builds an unsaved middle bill. It gets a number from the entity's code rule and status A,
     * plus the source system, source bill number and type from the request. dealBill then adds one
     * entry row per annex.
     */
    private DynamicObject operateAnnexMiddleBill(AnnexMiddleBillModel body ){
        String sourceSysNumber = body.getYrpg_sourcesys_number();
        String billType = body.getYrpg_source_type();
        String sourceBillNo = body.getYrpg_source_billno();
        List<AnnexEntryEntity> annexEntryEntities = body.getAnnexEntryEntities();
        // The number is generated against this new, empty object, so the code rule sees no field
        // values beyond the defaults.
        DynamicObject dailybill = BusinessDataServiceHelper.newDynamicObject(ER_ANNEX_MIDDLE_BILL);
        CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(dailybill.getDataEntityType().getName(),dailybill,null);
        String billno = CodeRuleServiceHelper.getNumber(codeRule, dailybill);

        dailybill.set("billno",billno);
        // The source system is looked up by its number with only the id selected. If no record
        // matches, null is stored in the reference.
        dailybill.set("billstatus","A");

        //通过编码查询来源系统
        DynamicObject sourceSysBill = BusinessDataServiceHelper.loadSingle("yrpg_sourcesys","id",new QFilter[]{new QFilter("number",
                "=",sourceSysNumber)});
        dailybill.set("yrpg_sourcesys",sourceSysBill);
        dailybill.set("yrpg_source_billno",sourceBillNo);
        dailybill.set("yrpg_source_type",billType);
        dailybill = dealBill(dailybill, annexEntryEntities);
        return dailybill;

    }
    /**
     * Pushes the request's files to the image system for the bill that matches the source type,
     * and returns that bill's number.
     */
    private String setSourceAnnex(AnnexMiddleBillModel body) {
        //获取影像系统token
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("imagesys_token");
        // The token is shared through the distributed cache. It is fetched from ImageSystem only
        // when the cached value is empty, and stored with a lifetime 10 below expiresTime: 7200
        // becomes 7190, so it is renewed before the image system's own expiry.
        if (StringUtils.isEmpty( (String) cache.get("imagesys_token"))) {
            Map<String, Object> tokenMap = ImageSystem.getToken();
            cache.put("imagesys_token", tokenMap.get( "token" ).toString(), Integer.parseInt( tokenMap.get( "expiresTime" ).toString() ) - 10);
        }
        //从缓存读取token
        String token = (String) cache.get("imagesys_token");
        String sourceSysNumber = body.getYrpg_sourcesys_number();
        String sourceType = body.getYrpg_source_type();
        DynamicObject sourceBill = null;
        // er_changeprojectbill is looked up in the er_applyprojectbill form, using the change
        // detail type and change bill number filters from getBill.
        switch (sourceType) {
            case APPLY_PROJECT_ENTITY_KEY:
                sourceBill = getBill(APPLY_PROJECT_ENTITY_KEY, body, sourceSysNumber,"apply");
                extracted(body, sourceBill, token);
                break;
            case "er_changeprojectbill":
                sourceBill = getBill(APPLY_PROJECT_ENTITY_KEY, body, sourceSysNumber,"change");
                extracted(body, sourceBill, token);
                // 0 means no upstream bill was found.
                Long applyProjectBillId = 0L;
                // findSourceBills maps each upstream entity to a set of ids. The loop keeps the
                // last id iterated under er_applyprojectbill, so with several ids, the one chosen
                // depends on set order.
                Map<String, HashSet<Long>> map = BFTrackerServiceHelper.findSourceBills("er_applyprojectbill", new Long[]{sourceBill.getLong("id")});
                Set<String> strings = map.keySet();
                for (String s : strings) {
                    if (StringUtils.equals(s, "er_applyprojectbill")) {
                        for (Long sourceId : map.get(s)) {
                            applyProjectBillId = sourceId;
                        }
                    }
                }
                if(applyProjectBillId != 0L){
                    // The upstream apply bill is also filtered by source system, then gets the
                    // same files as the change bill.
                    DynamicObject applyProjectBill = BusinessDataServiceHelper.loadSingle("er_applyprojectbill", new QFilter[]{new QFilter("id", "=", applyProjectBillId), new QFilter("yrpg_sourcesys.number", "=", sourceSysNumber)});
                    extracted(body, applyProjectBill, token);
                }else{
                    throw new KDBizException("暂未查询到该变更单的上游单据，请联系管理员操作！");
                }
                break;
            case CONTRACT_ENTITY_KEY:
                sourceBill = getBill(CONTRACT_ENTITY_KEY, body, sourceSysNumber,"apply");
                extracted(body, sourceBill, token);
                break;
            // These types do nothing here, but none of them is in billTypeList, so save never
            // sends them here.
            case "er_publicreimbursebill":
                break;
            case "er_changecontractbill":
                break;
            case "er_prepaybill":
                break;
        }
        return sourceBill.getString("billno");
    }

    /**
     * Replaces the image set of one bill. Existing images under the image number are deleted, each
     * annex is uploaded, the new files are bound, and the bill is saved with imageno set. Bills in
     * status C are left untouched.
     */
    private void extracted(AnnexMiddleBillModel body, DynamicObject sourceBill, String token) {
        //仅处理状态不为C的单据
        if (!"C".equals(sourceBill.get("billstatus"))){
            // The image-system number is the bill number with a YES prefix: bill ER001 becomes
            // YESER001. The same value is stored back in imageno.
            String billno = "YES"+sourceBill.getString("billno");
            List<String> info = ImageSystem.getInfo(token, billno);
            if (info != null){
                ImageSystem.deleteImage(token, billno, info);
            }
            //来源系统更新影像归档和再次上传影像系统
            List<AnnexEntryEntity> annexEntryEntities = body.getAnnexEntryEntities();
            List<ScanOutsideFile> scanOutsideFileList = new ArrayList<>();
            // With no entries, no files are uploaded, but bandingBill is still called with an
            // empty list and the bill is still saved.
            if (annexEntryEntities == null || annexEntryEntities.size()<1){
            }else {
                for (AnnexEntryEntity annexEntryEntity : annexEntryEntities) {
                    File targetFile = null;
                    //首先把附件传入的转成文件
                    try {
                        Annex annex = annexEntryEntity.getAnnex();
                        String transferFormat = annex.getFileTransferFormat();
                        String fileData = annex.getFileData();
                        if ("base64".equals(transferFormat)) {
                            targetFile = base64ToFile(Base64.getDecoder().decode( fileData ), annex.getFileType());
                        } else if ("url".equals(transferFormat)) {
                            //将fileUrl转成文件
                            try {
                                URL url = new URL(fileData);
                                // Only http and https URLs are accepted. Any KDBizException from
                                // this block becomes the same fileUrl message in the outer catch.
                                if (!"http".equals(url.getProtocol()) && !"https".equals(url.getProtocol())) {
                                    throw new KDBizException("请传入正确的文件fileUrl！");
                                }
                                // A fresh temp directory holds the download. Backslashes are
                                // turned into slashes and only the last path part is kept, so a
                                // name "..\\a" with type ".pdf" becomes "a.pdf".
                                targetFile = new File(Files.createTempDirectory("imagesys").toFile(), new File((annex.getFileName() + annex.getFileType()).replace('\\', '/')).getName());
                                // 复制URL指向的文件到目标文件
                                FileUtils.copyURLToFile(url, targetFile);
                            } catch (IOException e) {
                                // An IOException from parsing or downloading is only printed, and
                                // the loop goes on to upload with targetFile as it then stands.
                                e.printStackTrace();
                            }
                        }
                    } catch (KDBizException e){
                        throw new KDBizException("请传入正确的文件fileUrl！");
                    }

                    //影像系统保存传入文件
                    try {
                        // The returned file id is bound to the bill with cover flag 2 and a fixed
                        // category name.
                        String fileId = ImageSystem.uploadImage(token, targetFile);
                        //影像系统绑定单据保存
                        ScanOutsideFile scanOutsideFile = new ScanOutsideFile();
                        scanOutsideFile.setFileId(fileId);
                        scanOutsideFile.setCoverFlag(2);
                        scanOutsideFile.setFcategoryName("会议系统附件");
                        scanOutsideFileList.add(scanOutsideFile);
                    }catch (KDBizException e){
                        throw new KDBizException("上传影像系统异常,错误代码:"+ e.getMessage() );
                    }
                }
            }
            // Binding happens once, after all uploads, so a failed upload leaves the old images
            // deleted and nothing bound.
            ImageSystem.bandingBill(token,billno,scanOutsideFileList);
            sourceBill.set("imageno",billno);
            List<DynamicObject> list = new ArrayList<>();
            list.add(sourceBill);
            SaveServiceHelper.save(list.toArray(new DynamicObject[list.size()]));
        }

    }


    /**
     * 处理单据信息
     */
    private DynamicObject dealBill(DynamicObject dailybill, List<AnnexEntryEntity> list){
        // Each request entry becomes one entry row. Its file passes from local disk to the temp
        // file cache, then to the attachment server, and the resulting attachment is linked
        // through the yrpg_annex_x field.
        for (AnnexEntryEntity annexEntryEntity : list) {
            //待上传的附件信息集合
            List<Map<String, Object>> stringObjectMaps = new ArrayList<>();
            //首先把附件传入的转成文件
            Annex annex = annexEntryEntity.getAnnex();
            String transferFormat = annex.getFileTransferFormat();
            // Backslashes are turned into slashes and only the last path part is kept, so the file
            // lands directly in the working directory. uploadFilesToCache deletes it afterwards.
            String name = new File((annex.getFileName() + annex.getFileType()).replace('\\', '/')).getName();
            File file = null;
            String fileData = annex.getFileData();
            if ("base64".equals(transferFormat)) {
                byte[] bytes = Base64.getDecoder().decode(fileData);
                file = new File( name);
                try (FileOutputStream fos = new FileOutputStream(file)) {
                    // 写入字节数据到文件
                    fos.write(bytes);
                } catch (IOException e) { // 捕获异常
                    e.printStackTrace();
                    throw new KDBizException("根据文件流上传文件失败！对应文件为：" + name + "，详情：" + e.getMessage());
                }
                // A zero-length result is refused, so an empty base64 payload fails here rather
                // than creating an empty attachment.
                if (file == null || file.length() == 0) {
                    throw new KDBizException("根据文件流上传文件失败！对应文件为：" + name);
                }
            }else if ("url".equals(transferFormat)){
                try {
                    URL url = new URL(fileData);
                    if (!"http".equals(url.getProtocol()) && !"https".equals(url.getProtocol())) {
                        throw new KDBizException("根据文件URL-->" + fileData + "上传文件失败，仅支持http/https地址！");
                    }
                    file = new File(name);
                    // 复制URL指向的文件到目标文件
                    FileUtils.copyURLToFile(url, file);
                } catch (IOException e) {
                    e.printStackTrace();
                    throw new KDBizException("根据文件URL-->" + fileData + "上传文件失败，详情：" + e.getMessage());
                }
                // An empty download is refused in the same way as an empty base64 payload.
                if (file== null ||file.length() == 0) {
                    throw new KDBizException("根据文件URL-->" + fileData + "上传文件失败，请重试！");
                }
            }


            /**把文件上传至临时文件服务器*/
            Map<String, Object> stringObjectMap = new HashMap<>();
            try {
                // The bill has not been saved yet, so the primary key passed here is the one the
                // new object currently holds.
                stringObjectMap = uploadFilesToCache(ER_ANNEX_MIDDLE_BILL, dailybill.getPkValue(), "yrpg_annex_x",
                        file);
            } catch (Exception e) {
                e.printStackTrace();
                throw new KDBizException("附件上传至临时文件服务器失败！详情：" + e.getMessage());
            }
            stringObjectMaps.add(stringObjectMap);

            /**
             * 上传至金蝶附件服务器*/
            List<DynamicObject> entryAttaList = uploadFiles(stringObjectMaps, dailybill.getPkValue());
            DynamicObjectCollection entrys = dailybill.getDynamicObjectCollection("entryentity");
            DynamicObjectType dynamicObjectType = entrys.getDynamicObjectType();
            DynamicObject entryObject = new DynamicObject(dynamicObjectType);
            entryObject.set("yrpg_annex_id",annexEntryEntity.getAnnexId());
            DynamicObjectCollection attCol = entryObject.getDynamicObjectCollection("yrpg_annex_x");
            // If several attachments come back, yrpg_annex_number keeps the last number, and save
            // uses that field to delete them later.
            for (DynamicObject attaObj : entryAttaList) {
                entryObject.set("yrpg_annex_number", attaObj.getString("number"));
                DynamicObject tempAtta = new DynamicObject(attCol.getDynamicObjectType());
                tempAtta.set("fbasedataId", attaObj);
                attCol.add(tempAtta);
            }
            entrys.add(entryObject);

        }
        return dailybill;
    }


    /**
     * 上传附件至临时文件缓存
     * @param entityNumber 实体名称
     * @param billPkId 实体PKID
     * @param attaFieldKey 附件绑定的字段
     * @param file        附件文件
     * @return 附件信息
     */
    private Map<String, Object> uploadFilesToCache(String entityNumber, Object billPkId, String attaFieldKey,
                                                   File file) {
        // Puts a local file in the temp file cache and returns the metadata map that
        // saveAttachments needs. The local file is deleted in finally, whether or not the upload
        // succeeds.
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream in = null;
        String url = null;
        int size = 0;
        Map<String, Object> attachment = new HashMap<>();
        try {
            in = new FileInputStream(file);
            // For a freshly opened FileInputStream, available() gives the number of bytes left to
            // read, which is used here as the file size.
            size = in.available();
            // The cache entry is kept for 60*60*2 = 7200 units of the cache's timeout.
            url = cache.saveAsUrl(file.getName(), in, 60 * 60 * 2);
            // 包含web前端项目path（不为固定值）和URL
            String prefix = RequestContext.get().getClientFullContextPath();
            if (!prefix.endsWith("/")) {
                prefix = prefix + "/";
            }
            url = prefix + url;
            logger.info("附件临时存储路径: " + url);
            attachment.put("name", file.getName());
            attachment.put("size", size);
            StringBuffer uid = new StringBuffer("rc-upload-");
            // The uid is built as rc-upload-, then the current millisecond time, a dash, and a
            // random integer from 0 to 99.
            uid.append(new Date().getTime()).append("-").append((int) (Math.random() * 100));
            attachment.put("uid", uid.toString());
            attachment.put("url", url);
            attachment.put("status", "success");
            attachment.put("entityNum", entityNumber);
            attachment.put("billPkId", billPkId.toString());
            attachment.put("attKey", attaFieldKey);
            attachment.put("client", "web");
        } catch (IOException e) {
            e.printStackTrace();
            throw new KDBizException(e.getMessage());
        } finally {
            // 删除服务器本地添加的附件
            if (file != null && file.exists() && file.isFile()) {
                file.delete();
            }
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                    throw new RuntimeException( e );
                }
            }
        }
        return attachment;
    }

    /**
     * 上传文件至金蝶附件服务器
     * @param attachmentList 文件列表
     * @param billPkId       单据PKID
     * @return 上传完成的附件信息
     */
    private List<DynamicObject>  uploadFiles(List<Map<String,
            Object>> attachmentList, Object billPkId) {
        // One random page id, a UUID with its dashes removed (32 hex characters), ties this
        // batch's temp attachments together for saveTempAttachments.
        String pageId = UUID.randomUUID().toString().replace( "-", "" );
        List<DynamicObject> attaList = AttachmentFieldServiceHelper.saveAttachments(null, pageId, attachmentList);

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put( "PkId", billPkId );
        paramMap.put( "PageId", pageId );
        // The bill primary key and page id are sent as a JSON object with keys PkId and PageId.
        String paramStr = SerializationUtils.toJsonString( paramMap );
        //保存临时附件
        AttachmentFieldServiceHelper.saveTempAttachments( paramStr );
        return attaList;
    }

    /**
     * 根据来源系统查询来源单据
     */
    @NotNull
    private DynamicObject getBill(String formId, AnnexMiddleBillModel body, String sourceSysNumber,String sourceType) {
        // Builds a filter by source system, plus a detail type and a bill number field chosen by
        // sourceType. Any other sourceType value filters by source system alone. Throws if no bill
        // matches, so callers never get null.
        String yrpg_source_billno = body.getYrpg_source_billno();
        QFilter qFilter = new QFilter("yrpg_sourcesys.number", "=", sourceSysNumber);
        if ("apply".equals(sourceType)){
            qFilter.and(new QFilter("detailtype", "=", "biztype_applybill"));
            qFilter.and(new QFilter("yrpg_sourcesys_billno", "=", yrpg_source_billno));
        }
        // Change bills are matched on yrpg_sourcesys_bgbillno, not on yrpg_sourcesys_billno as
        // apply bills are.
        if ("change".equals(sourceType)){
            qFilter.and(new QFilter("detailtype", "=", "biztype_changebill"));
            qFilter.and(new QFilter("yrpg_sourcesys_bgbillno", "=", yrpg_source_billno));
        }
        DynamicObject sourceSysBillObj = BusinessDataServiceHelper.loadSingle(formId,
                qFilter.toArray());
        if (sourceSysBillObj == null){
            throw new KDBizException("暂未生成来源单据");
        }
        return sourceSysBillObj;
    }


    /**
     * Writes the bytes to a new temp file named with the prefix temp and suffix fileType. An
     * IOException is wrapped in a RuntimeException, which the KDBizException handlers in this
     * class do not catch.
     */
    private File  base64ToFile(byte[] bytes ,String fileType) {
        File file = null;

        // 将byte数组转换为文件
        FileOutputStream fos = null;
        try {
            file = File.createTempFile("temp", fileType);
            fos = new FileOutputStream(file);
            fos.write(bytes);
            fos.close();
            return file;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }


}
