/*
 * Keeps the needimagescan header field in step with the invoice rows. setNeedImageScan reruns
 * after a row is added to or deleted from invoiceentry, and again before the submit operation,
 * recomputing from all current rows each time. It writes 1 when at least one row's invoice type is
 * found in er_invoicetype with iseinvoice false. Otherwise it writes 2, including when there are
 * no rows.
 */
package yrpg.fi.em.plugin.form;

import com.alibaba.druid.util.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

public class CheckingPayImageNeedFormPlugin extends AbstractFormPlugin implements Plugin {
    private static String SUBMIT = "submit"; // 提交
    private static String SAVE = "save"; // 保存
    private String invoiceInfoEntityName = "invoiceentry"; //发票分录
    private String invoiceTypeName = "invoicetype"; //发票类别
    private String needImageScanName = "needimagescan"; //是否需要扫描影像

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        String name = e.getEntryProp().getName();
        if(name.equals(invoiceInfoEntityName)){
            // 设置扫描影像
            setNeedImageScan();
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        String name = e.getEntryProp().getName();
        if(name.equals(invoiceInfoEntityName)){
            // 设置扫描影像
            setNeedImageScan();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();
        // Only submit triggers a recompute here, so the stored value matches the rows at the
        // moment of submission.
        if (StringUtils.equals(source.getOperateKey(), SUBMIT)) {
            // 设置扫描影像
            setNeedImageScan();
        }
    }
    /**
     * 设置扫描影像字段
     */
    private void setNeedImageScan(){
        // Starts at 2, so an empty entry, or rows whose type is not found in er_invoicetype, leave
        // the field at 2.
        String needImageScan = "2";// 是否需要扫描影像字段值  发票核对
        ComboProp comboProp = (ComboProp)this.getModel().getProperty(invoiceTypeName);
        for (DynamicObject invoiceItem : this.getModel().getDataEntity(true)
                .getDynamicObjectCollection(invoiceInfoEntityName)) {
            // 发票类别
            String invoiceType = invoiceItem.getString(invoiceTypeName);
            // The stored combo value is resolved through the combo property, and the resulting
            // string is matched against er_invoicetype by name.
            String invoiceName = comboProp.getItemByName(invoiceType);
            DynamicObject invoiceTypePro = QueryServiceHelper.queryOne("er_invoicetype",
                    "iseinvoice",
                    new QFilter[] {new QFilter("name", QCP.equals, invoiceName)});
            // One query runs per row; once any row sets 1, it is never set back, so a single
            // non-electronic type among electronic ones still gives 1.
            if (invoiceTypePro != null){
                // 数据存在且“是否电子发票”为否，则需扫描影像
                if(!invoiceTypePro.getBoolean("iseinvoice")){
                    needImageScan = "1";//是否需要扫描影像字段值 扫描影像
                }
            }
        }
        this.getModel().setValue(needImageScanName,needImageScan);
        this.getView().updateView(needImageScanName);//刷新页面显示
    }
}
