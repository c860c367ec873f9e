/*
 * Turns the contract number cell in the expense grid into a link. Clicking it looks up the
 * contract ledger bill whose bill number equals the cell text and opens it in a new main tab.
 * registerListener must attach this plugin to the grid for hyperLinkClick to be called.
 */
package yrpg.fi.em.plugin.form;

import com.alibaba.druid.util.StringUtils;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 克隆融合费用执行：报销单
 */
public class ContractNoRedirectHyperClickBillPlugin extends AbstractBillPlugIn implements HyperLinkClickListener {
    /**
     * Key of the expense grid field whose link clicks are handled; it is also used to read the
     * clicked row's value.
     */
    private static String contractFiledName = "yrpg_entrycontractnum";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //注册合同编号字段的超链接打开页面的事件监听器
        EntryGrid expenseentryentity = this.getView().getControl("expenseentryentity");
        expenseentryentity.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        if (StringUtils.equals(fieldName, contractFiledName)) {
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            // An empty cell becomes an empty search text.
            String number = this.getModel().getValue(contractFiledName,rowIndex)==null?"":(String) this.getModel().getValue(contractFiledName,rowIndex);
            DynamicObject contractbill = BusinessDataServiceHelper.loadSingle("er_contractbill", "id", new QFilter[]{new QFilter("billno", "=", number)});
            // If no contract has that number, the click does nothing and shows no message.
            if (contractbill == null) {
                return;
            }
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("er_contractbill");
            billShowParameter.setCaption(new LocaleString("合同台账单").toString());
            // Only the ID was loaded, because opening the form needs just the primary key.
            billShowParameter.setPkId(contractbill.getPkValue());
            //设置弹窗形式
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(billShowParameter);
        }
    }
}
