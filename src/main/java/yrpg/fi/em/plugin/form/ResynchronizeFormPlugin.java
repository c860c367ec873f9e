/*
 * Re-sends the meeting-system attachments of a public reimbursement bill to the image system when
 * the "uploadattachment" operation runs. The form's bill type and bill number locate the bill. Its
 * upstream apply bills, plus contract bills but only when apply bills exist, are traced, and their
 * source-system numbers select the attachment relation bills. Each attachment is downloaded from
 * the file service, written to a temp file and uploaded with a cached image-system token. The
 * returned file ids are then registered under "YES" plus the bill number through scanBill; on a
 * success code the bill's imageno is saved, and the form closes.
 */
package yrpg.fi.em.plugin.form;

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
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.sdk.plugin.Plugin;

import org.json.JSONArray;
import org.json.JSONObject;

import yrpg.fi.em.common.imagesys.ImageSystem;
import yrpg.fi.em.plugin.utils.MeetingApiUtil;

@SuppressWarnings("all")
public class ResynchronizeFormPlugin extends AbstractFormPlugin implements Plugin {
    /**
     * Base URL for image-system calls, read once from a JVM system property when the class loads;
     * scanBill prefixes both the request path and the logged path with it.
     */
    private static String IMAGE_SYSTEM_UAT = System.getProperty("yrpg.imagesys.home");

    /**
     * Runs before the platform executes the operation, so any KDBizException thrown here stops it
     * and shows its message; only the "uploadattachment" key is handled and every other operation
     * passes through unchanged.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        if ("uploadattachment".equals(operateKey)){
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            String billType = dataEntity.getString("yrpg_billtype");
            String billno = dataEntity.getString("yrpg_billno");
            // Both fields are required because one picks the entity to load and the other is the
            // billno filter; the empty-string test also rejects a blank field.
            if ("".equals(billType) || billType == null){
                throw new KDBizException("单据类型不能为空！");
            }
            if ("".equals(billno) || billno == null){
                throw new KDBizException("单据编号不能为空！");
            }
            // 根据单据编号，查找对应单据
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(billType, new QFilter[]{new QFilter("billno", "=", billno)});
            // No bill of the given type carries that number, so there is nothing to sync.
            if(bill == null){
                throw new KDBizException("未找到对应单据！");
            }
            // 如果是公务费用报销单，要找到上游的申请单和合同单
            if ("er_publicreimbursebill".equals(billType)){
                // 查找出上游所有单据的 id，存放在Map当中
                Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills("er_publicreimbursebill", new Long[]{bill.getLong("id")});
                // 检查有没有申请单
                if (sourceBills.containsKey("er_applyprojectbill")){
                    // findSourceBills maps each upstream entity key to the ids of its bills;
                    // attachments are gathered only when apply bills are among them, so a bill
                    // with only contract sources just closes the view.
                    HashSet<Long> erApplyProjectBillIds = sourceBills.get("er_applyprojectbill");
                    // 加筛选条件，来源系统的编码
                    DynamicObject[] applyProjectBills = BusinessDataServiceHelper.load("er_applyprojectbill","yrpg_sourcesys_billno",
                            new QFilter[]{new QFilter("id","in",erApplyProjectBillIds),new QFilter("yrpg_sourcesys.number","=","MeetingBest")});
                    // Only apply bills whose source system number is MeetingBest pass the filter,
                    // so this list holds their meeting-system bill numbers; Collectors.toList
                    // gives a growable list, which addAll below relies on.
                    List<String> sourceBillnos = Arrays.stream(applyProjectBills).map(x-> x.getString("yrpg_sourcesys_billno")).collect(Collectors.toList());
                    // 有申请单，还需要查有没有合同单
                    if (sourceBills.containsKey("er_contractbill")){
                        HashSet<Long> contractIds = sourceBills.get("er_contractbill");
                        DynamicObject[] contracts = BusinessDataServiceHelper.load("er_contractbill","yrpg_sourcesys_billno",
                                new QFilter[]{new QFilter("yrpg_sourcesys.number","=","MeetingBest"),new QFilter("id","in",contractIds)});
                        List<String> sourceBillnos2 = Arrays.stream(contracts).map(x-> x.getString("yrpg_sourcesys_billno")).collect(Collectors.toList());
                        sourceBillnos.addAll(sourceBillnos2);
                    }
                    // 根据会议系统所有源单编号，查询所有的附件关系单
                    DynamicObject[] middles = BusinessDataServiceHelper.load("yrpg_er_annexmiddlebill", "yrpg_source_type,entryentity.yrpg_annex_x,entryentity.yrpg_annex_id",
                            new QFilter[]{new QFilter("yrpg_source_billno", "in", sourceBillnos),new QFilter("yrpg_source_type", "in",new String[]{"er_aftermeeting","er_applyprojectbill","er_contractbill","er_changeprojectbill"})});
                    // With no matching relation bills nothing is uploaded and the bill is left
                    // unchanged.
                    if (middles.length > 0){
                        // Copied into an ArrayList because the Arrays.asList view is fixed-size
                        // and the remove below would throw on it.
                        List<DynamicObject> middleList = new ArrayList<>(Arrays.asList(middles));
                        boolean hasChange = false;
                        boolean hasApply = false;
                        DynamicObject applyObject = null;
                        // applyObject keeps the last apply-type record seen, so when several exist
                        // only that one is dropped below.
                        for (DynamicObject obj : middleList) {
                            String yrpgSourceType = obj.getString("yrpg_source_type");

                            // 检查是否存在 "er_changeprojectbill"
                            if ("er_changeprojectbill".equals(yrpgSourceType)) {
                                hasChange = true;
                            }

                            // 检查是否存在 "er_applyprojectbill"
                            if ("er_applyprojectbill".equals(yrpgSourceType)) {
                                hasApply = true;
                                applyObject = obj; // 保存这个对象以便删除
                            }
                        }
                        // 如果同时存在 "er_changeprojectbill" 和 "er_applyprojectbill"，从列表中去掉 "er_applyprojectbill" 的对象
                        if (hasChange && hasApply && applyObject != null) {
                            // When a change-project record exists it takes the place of the apply
                            // record, e.g. types [apply, change, contract] become [change,
                            // contract].
                            middleList.remove(applyObject);
                        }
                        // 下载附件并重新上传到影像系统
                        // 获取或更新token
                        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("imagesys_token");
                        // The token lives in a distributed cache shared across sessions and is
                        // fetched only when absent; it is stored for expiresTime minus 10, e.g.
                        // 7200 becomes 7190, so it lapses shortly before the image system's own
                        // expiry.
                        if (StringUtils.isEmpty((String) cache.get("imagesys_token"))){
                            Map<String, Object> tokenMap = ImageSystem.getToken();
                            cache.put("imagesys_token",tokenMap.get("token").toString(),Integer.parseInt(tokenMap.get("expiresTime").toString())-10);
                        }
                        String token = (String) cache.get("imagesys_token");
                        List<String> fileIds = new ArrayList<>();
                        // Walks relation bill, then entry row, then yrpg_annex_x attachment; each
                        // attachment's fbasedataid supplies the file name and the file-service
                        // url.
                        for (DynamicObject middle : middleList) {
                            DynamicObjectCollection entryentity = middle.getDynamicObjectCollection("entryentity");
                            // 遍历明细获取附件
                            for (DynamicObject row : entryentity) {
                                DynamicObjectCollection attachments = row.getDynamicObjectCollection("yrpg_annex_x");
                                for (DynamicObject attachment : attachments){
                                    DynamicObject fbasedataid = attachment.getDynamicObject("fbasedataid");
                                    String name = baseFileName(fbasedataid.getString("name"));
                                    // 修改会议系统附件的文件名
                                    // 找到文件名的后缀扩展名，将'会议系统'添加在文件名与扩展名之间
                                    if (name != null) {
                                        // The suffix goes before the last dot, e.g. "plan.v2.pdf"
                                        // becomes "plan.v2-会议系统.pdf"; a name without a dot is kept
                                        // as is.
                                        int lastDotIndex = name.lastIndexOf('.');
                                        if (lastDotIndex != -1) {
                                            String baseName = name.substring(0, lastDotIndex);
                                            String extension = name.substring(lastDotIndex);
                                            name = baseName + "-会议系统" + extension;
                                        }
                                    }
                                    String resourcePath = fbasedataid.getString("url");
                                    // 创建一个ByteArrayOutputStream来接收文件下载的内容
                                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                                    // 使用FileServiceFactory的方法下载文件
                                    FileServiceFactory.getAttachmentFileService().download(resourcePath, out,null);
                                    // 将byteStream转换为byte数组
                                    byte[] byteArray = out.toByteArray();
                                    // 创建一个File对象来保存上传的文件
                                    File file = new File(ImageSystem.createTempDir(), name);
                                    // 将文件内容写入到File对象中
                                    try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                                        // The downloaded bytes are buffered in memory and then
                                        // written to disk because uploadImage takes a File; a
                                        // write failure is rethrown as KDBizException, which
                                        // aborts the operation before scanBill.
                                        fileOutputStream.write(byteArray);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        throw new KDBizException(e.getMessage());
                                    }
                                    // Each attachment is uploaded as soon as it is written, so a
                                    // failure part-way leaves the earlier files already in the
                                    // image system with no scan bill.
                                    String fileId = ImageSystem.uploadImage(token,file);
                                    file.getParentFile().delete();
                                    fileIds.add(fileId);
                                }
                            }
                        }
                        // 调用影像系统，执行重新同步的操作，传递附件所有文件的id和费控单据编号
                        // 调用scanBill
                        if (!fileIds.isEmpty()){
                            // All ids are registered under one scan bill; an errcode other than
                            // "0000" aborts with the image system's description and leaves imageno
                            // unchanged.
                            JSONObject resultObject = scanBill(token, fileIds,billno);
                            String errcode = resultObject.getString("errcode");
                            if (!"0000".equals(errcode)){
                                throw new KDBizException("附件同步影像失败，" + resultObject.getString("description"));
                            }
                            // 更新费控单据附件同步影像编号
                            bill.set("imageno",("YES"+billno));
                            // imageno receives the same "YES"+billno value sent as fscanBillNo,
                            // e.g. bill BX001 gets YESBX001.
                            SaveServiceHelper.save(new DynamicObject[]{bill});
                        }
                    }
                }
            }
            // Reached by every uploadattachment call that did not throw, including other bill
            // types, for which nothing is sent.
            this.getView().close();
        }
    }

    /**
     * Strips any directory part at whichever of '/' or '\' occurs last, e.g. "dir/sub\a.pdf" gives
     * "a.pdf"; null stays null and a name without separators is returned unchanged.
     */
    private static String baseFileName(String name) {
        if (name == null) {
            return null;
        }
        int idx = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        return idx >= 0 ? name.substring(idx + 1) : name;
    }

    /**
     * 报销单上传影像
     * @param token 影像系统令牌
     * @param fileIds 已上传的影像文件id
     * @param billno 单据编号
     * @return 影像系统返回结果
     */
    private static JSONObject scanBill(String token,List<String> fileIds,String billno) {
        // The token travels as the access_token query parameter, and the JSON body carries
        // fscanBillNo plus one entry per file id.
        String loginUrl = IMAGE_SYSTEM_UAT + "/imgsys/bill/outside/scanbill/add?access_token=" + token;
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json;charset=utf-8");
        JSONObject body = new JSONObject();
        // 影像单据编号为 YES+单据编号
        body.put("fscanBillNo",("YES"+billno));

        // 影像扫描文件
        JSONArray jsonArray = new JSONArray();
        for (String fileId : fileIds){
            JSONObject jsonObject = new JSONObject();
            // Each file is sent with coverFlag "2" and the fixed meeting-system attachment
            // category, in fileIds order.
            jsonObject.put("coverFlag","2");
            jsonObject.put("fileId",fileId);
            jsonObject.put("fcategoryName","会议系统附件");
            jsonArray.put(jsonObject);
        }
        body.put("scanOutsideFileVoList",jsonArray);
        // The raw response is parsed as JSON both for the log and for the return value, so a
        // non-JSON reply throws JSONException.
        String result = MeetingApiUtil.getHttp(body.toString(), loginUrl, header);
        //记录日志
        Map<String, Object> logMap= new HashMap<>();
        logMap.put("opname","scanBill");
        logMap.put("opdesc",IMAGE_SYSTEM_UAT + "/imgsys/bill/outside/scanbill/add");
        logMap.put("request",body.toString());
        logMap.put("response",new JSONObject(result).toString());
        logMap.put("thirdappname","影像");
        // The log entry is written before the caller inspects errcode, so rejected syncs are
        // logged with this same status.
        logMap.put("status","true");
        logMap.put("username", UserServiceHelper.getCurrentUserId());
        MeetingApiUtil.saveApiLog(logMap);
        // 返回结果
        return  new JSONObject(result);
    }
}
