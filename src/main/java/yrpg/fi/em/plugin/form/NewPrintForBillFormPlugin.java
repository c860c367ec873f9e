/*
 * Generates a PDF of the current bill from its default print template, attaches it to the bill's
 * attachment panel and shows a download link. Both click hooks watch the "yrpg_newprint" button,
 * which registerListener wires up. The framework calls beforeClick before click, so deleteOld
 * first removes any attachment already named form name + bill number + ".pdf". printNew then
 * rebuilds the same name, prints, uploads under the account's folder, binds the file and opens the
 * modal "yrpg_showurl" page with an encrypted download URL. Both methods build the file name and
 * the attachment key the same way, so the cleanup only finds files that printNew created.
 */
package yrpg.fi.em.plugin.form;

import com.alibaba.druid.util.StringUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.extension.FileServiceExtFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.print.api.PrintTask;
import kd.bos.print.api.PrintWork;
import kd.bos.print.core.service.PrtAttach;
import kd.bos.print.service.BosPrintServiceHelper;
import kd.bos.servicehelper.AttDto;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.bos.url.UrlService;
import kd.sdk.plugin.Plugin;

/**
 * desc:非发票打印插件
 * @descript 点击打印按钮会根据当前单据的数据生成一个pdf附件,需要维护系统自带的打印模板
 * 点击前会先删除同名的旧附件
 **/
public class NewPrintForBillFormPlugin extends AbstractFormPlugin implements Plugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration neither beforeClick nor click receives events from the print
        // button.
        this.addClickListeners("yrpg_newprint");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        if (StringUtils.equals("yrpg_newprint", source.getKey())) {
            printNew();
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        if (StringUtils.equals("yrpg_newprint", source.getKey())) {
            // Runs in beforeClick so the old PDF is gone before click binds a new file with the
            // same name.
            deleteOld();
        }
    }

    public void deleteOld() {
        // This is the id of the form being shown; further down its last four characters are
        // dropped to get the key for the attachment lookup.
        String id =getView().getFormShowParameter().getFormId();//获取当前表单
        long billid = this.getModel().getDataEntity().getLong("id");// 获取当前页面单据的id
        DynamicObjectType dynamicObjectType = this.getModel().getDataEntity().getDynamicObjectType(); //获取当前的单据类型
        String formid =  dynamicObjectType.getName();//获取表单编号
        // The data entity's type name is turned into a metadata id so the runtime form metadata
        // can supply the bill's display name.
        String forid = MetadataDao.getIdByNumber(formid, MetaCategory.Form); //根据编号查询出id
        FormMetadata formMeta = (FormMetadata)MetadataDao.readRuntimeMeta(forid, MetaCategory.Form);
        String billname = String.valueOf(formMeta.getName());// 单据名称 这个名称需要和点击打印生成的文件名一样否则无法做删除
        String billno = this.getModel().getDataEntity().getString("billno");
        // For example, a display name "Expense" and bill number "B001" give "ExpenseB001.pdf";
        // printNew must build exactly the same string.
        String  billnameStr = billname+billno+".pdf";//组建文件名称 (这个需要和下面点击打印之后生成的名称一致否则删除不掉附件)
        //先查询原来附件里面是否存在旧的文件
        List<Map<String, Object>> attachmentDatas =
            AttachmentServiceHelper.getAttachments(id.substring(0,id.length()-4), billid, "attachmentpanel");
        // Every attachment with an exactly matching name is removed, so duplicates are all
        // cleared; if no name matches, or the panel is empty, nothing is removed.
        for (int s = 0; s < attachmentDatas.size(); s++) {
            Map<String, Object> map = attachmentDatas.get(s);
            if (billnameStr.equals(map.get("name"))) {// 根据文件名称对比 如果存在就先进行删除
                // Removal uses the entity number, bill primary key and file uid that each
                // attachment map carries, not the values computed above.
                String formId = map.get("entityNum").toString();
                Object pkId = map.get("billPkId");
                Object fileUid = map.get("uid");
                AttachmentServiceHelper.remove(formId, pkId, fileUid);
            }
        }
    }

    /**
     * 打印
     */
    public void printNew() {
        RequestContext.get().getCurrUserId();//获取当前用户

        String id = this.getView().getFormShowParameter().getFormId();//获取当前表单

        long billid = this.getModel().getDataEntity().getLong("id");// 获取当前页面单据的id

        DynamicObjectType dynamicObjectType = this.getModel().getDataEntity().getDynamicObjectType(); //获取当前的单据类型
        String formid =  dynamicObjectType.getName();//获取表单编号

        String forid = MetadataDao.getIdByNumber(formid, MetaCategory.Form); //根据编号查询出id

        FormMetadata formMeta = (FormMetadata)MetadataDao.readRuntimeMeta(forid, MetaCategory.Form);

        String billname = String.valueOf(formMeta.getName());// 单据名称

        String billno = this.getModel().getDataEntity().getString("billno");

        // This must stay identical to the name in deleteOld, otherwise the next print cannot find
        // and remove this file.
        String  billnameStr = billname+billno+".pdf";//组建文件名称 (这个需要和下面点击打印之后生成的名称一致否则删除不掉附件)

            // tplId stays empty unless a template row supplies a value, and the empty value
            // selects the "no default template" error below.
            String tplId = "";
            // The entity key is the form id minus its last four characters; for a 12-character id
            // the first 8 are used. The query only accepts templates marked as default and
            // enabled.
            QFilter[] qfilters = new QFilter[] {new QFilter("billformid", "=", id.substring(0,id.length()-4)),
                new QFilter("isdefault", "=", true), new QFilter("enable", "=", "1")};//查询打印模板 不同的页面的formid不一样
        DynamicObjectCollection sourcebills = QueryServiceHelper.query("bos_manageprinttpl", "id,printtplid", qfilters);
        //根据billformid,isdefault,enable这三个条件去查询对应的打印模板ID

			if (sourcebills.size() > 0) {
				// Each row overwrites tplId, so when several rows match, the template from the
				// last row returned is used.
				for (DynamicObject sourcebill : sourcebills) {
					tplId = sourcebill.getString("printtplid");//拿到模板id
				}
            // A matching row with an empty printtplid ends in the "no default template" error, not
            // the "no template" one.
            if (!StringUtils.isEmpty(tplId)) {
                // 新建打印任务，设置打印模版
                PrintTask printTask = new PrintTask();
                printTask.setTplId(tplId);
                // 设置打印的业务数据包
                List<Object> pks = new ArrayList<>();
                // 获取当前数据的主键id,也就是要打印的数据的id
                Object pkv = this.getModel().getDataEntity().getPkValue();
                // Only the current bill's key is passed, so the print job produces output for this
                // single bill.
                pks.add(pkv);
                printTask.setPkIds(pks);
                // 加入打印任务列表
                List<PrintTask> taskList = new ArrayList<>();
                taskList.add(printTask);
                // 设置打印作业
                PrintWork work = new PrintWork();
                // 当前页面标识
                work.setPageId(this.getView().getPageId());
                // 打印语言,此处设置简体中文
                work.setPrintLang("zh_CN");
                // 打印格式，Adobe PDF文件类型字符串
                work.setExpType("pdf");
                // 设置打印任务列表
                work.setTaskList(taskList);
                //执行打印的操作
                PrtAttach prtAttach = BosPrintServiceHelper.execPrint(work);
                // 打印生成的pdf文件
                PrtAttach.AttachDetail attachDetail = (PrtAttach.AttachDetail)prtAttach.getAttachDetail().get(0);
                // 该文件在服务器上的相对路径
                String path = attachDetail.getFilePath();
                // 先将文件做个上传，再绑定到附件处
                FileService fileService = FileServiceFactory.getAttachmentFileService();
                //获取文件流
                InputStream inputStream = BosPrintServiceHelper.getFileInputStream(path);
               String accountid = RequestContext.get().getAccountId();
                // 按账套组装具体路径上传
                path = fileService.upload(new FileItem(billnameStr, "/"+accountid+"/"+billnameStr, inputStream));
                // 通过附件服务扩展，获取转换后的path值
                path = FileServiceExtFactory.getAttachFileServiceExt().getRealPath(path);

                // Any exception in this block, including the failed-binding error, is rethrown as
                // a KDBizException that keeps only the message.
                try {
                    List<AttDto> attDtoList = new ArrayList<>();
                    // 绑定附件
                    AttDto attDto = new AttDto();
                    attDto.setPath(path);
                    // 附件面板标识
                    attDto.setAttKey("attachmentpanel");
                    LocaleString description = new LocaleString("非发票云附件");
                    attDto.setDescription(description);
                    // The size is read back from the stored file at the converted path.
                    attDto.setSize(AttachmentServiceHelper.getFileSizeByPath(attDto.getPath()));
                    attDtoList.add(attDto);
                    // 生成绑定参数，将附件PDF绑定到当前单据
                    Map<String, Object> bindingParam = AttachmentServiceHelper.genBindingParam(id.substring(0,id.length()-4), String.valueOf(billid), attDtoList);
                    Map<String, Object> resultMap = AttachmentServiceHelper.bindingAttachment(bindingParam);
                    boolean flag = (boolean)resultMap.get("success");
                    // If the binding reports no success, nothing is refreshed and no link is
                    // shown.
                    if (!flag) {
                        throw new KDBizException("附件生成失败");
                    }
                    // 刷新界面
                    this.getView().updateView();

                    FormShowParameter showForm = new FormShowParameter();
                    showForm.setFormId("yrpg_showurl");
                    showForm.getOpenStyle().setShowType(ShowType.Modal);
                    Map<String, Object> params = new HashMap();
                    // 使用EncreptSessionUtils加密下载地址
                    params.put("yrpg_downloadurl", EncreptSessionUtils.encryptSession(UrlService.getAttachmentFullUrl(path)));
                    showForm.setCustomParams(params);
                    this.getView().showForm(showForm);
                } catch (Exception e) {
                    throw new KDBizException(e.getMessage());
                }
            } else {
                throw new KDBizException("单据未维护默认打印模版,请先维护");
            }
        } else {
            // This branch is reached when no row matches billformid, isdefault and enable at all.
            throw new KDBizException("单据未维护打印模版,请先维护");
        }
    }
}
