/*
 * On a list, clicking the yrpg_approver link of a selected row opens that bill's workflow chart
 * instead of the link's default action.
 */
package yrpg.fi.em.plugin.form;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;

/**
 * 列表中点击审批人超链接时查看流程图
 */
public class ErWorkFlowDailyloanDelayOrPrepayDelayBillListPlugin extends AbstractListPlugin {
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        HyperLinkClickEvent hyperClickEvent = args.getHyperLinkClickEvent();
        BillList billList = (BillList) hyperClickEvent.getSource();
        // 获取选中行信息
        ListSelectedRow select = billList.getCurrentSelectedRowInfo();
        String fieldName = hyperClickEvent.getFieldName();
        if (select != null){
            // 点击的是审批人字段
            if ("yrpg_approver".equals(fieldName)){
                // Cancelling stops the default hyperlink handling, so only the flowchart opens.
                args.setCancel(true);
                // 查看流程图
                ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
                // The list page's id is passed so the flowchart opens from this page.
                String pageId = listShowParameter.getPageId();
                WorkflowServiceHelper.viewFlowchart(pageId,select.getPrimaryKeyValue());
            }

        }


    }
}
