/*
 * Adds a report toolbar that lets users select rows and send the selected bills back in their
 * workflow. verifyQuery blocks a query until a bill type and both dates are set. itemClick handles
 * select-all, select-none and return; return only opens a confirmation whose callback id "confirm"
 * routes the answer to confirmCallBack. That callback finds each selected row's active workflow
 * execution by bill number and jumps it to the "_UserTask3" node with the same prefix. It then
 * gathers all failures into one message and refreshes the report.
 */
package yrpg.fi.em.plugin.report;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * project 报表表单插件
**/
public class ReturnBillReportFormPlugin extends AbstractReportFormPlugin implements Plugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //注册工具栏点击事件
        this.addItemClickListeners("toolbarap");
    }

    /**
     * 查询校验
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        super.verifyQuery(queryParam);
        FilterInfo filterInfo = queryParam.getFilter();
        String billtype = filterInfo.getString("yrpg_billtypefilter");
        // Only null is rejected here; the data plugin also skips an empty bill type string, so an
        // empty value passes this check and the query returns no data set.
        if (billtype == null) {
            this.getView().showTipNotification("选择单据类型为空");
            return false;
        }
        //日期筛选
        Date beginDate = filterInfo.getDate("beginFilter");
        Date endDate = filterInfo.getDate("endFilter");
        // Both ends are required because getRptfilter in the data plugin always adds an inclusive
        // yrpg_bgdate range built from these two values.
        if (beginDate == null || endDate == null) {
            this.getView().showTipNotification("请选择日期范围");
            return false;
        }
        return true;
    }

    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if("yrpg_clear".equals(itemKey)){
            ReportList reportList = (ReportList) this.getControl("reportlistap");
            //报表列表选中行
            int[] rows = reportList.getEntryState().getSelectedRows();
            // The id "confirm" must match the check at the start of confirmCallBack; the bills are
            // only sent back there, after the user answers.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirm", this);
            this.getView().showConfirm("确认退回选中单据，选中"+ rows.length+"行(单据打回后可能有延迟，请耐心等待，勿重复操作)",
                    MessageBoxOptions.OKCancel,confirmCallBacks);
        }else if( "yrpg_selectall".equals(itemKey)){
            ReportList reportList = (ReportList) this.getControl("reportlistap");
            int rowCount = reportList.getReportModel().getRowCount();
            // The selection covers every row the report model currently holds, and it becomes an
            // empty selection when the report has no rows.
            int[] rows = this.needSelectRows(rowCount);
            reportList.selectRows(rows,1);
        }else if( "yrpg_selectnone".equals(itemKey)){
            ReportList reportList = (ReportList) this.getControl("reportlistap");
            reportList.selectRows(new int[0],0);
        }
    }

    /**
     * 获取全选的行
     */
    public int[] needSelectRows(int rowCount){
        // Fills a one-based sequence, so a rowCount of 3 gives {1, 2, 3}; a rowCount of zero gives
        // an empty array and a negative one throws.
        int[] rows = new int[rowCount];
        for (int i = 1; i <= rowCount; i++) {
            rows[i - 1] =i;
        }
        return rows;
    }

    /**
     *
     * 确认回调方法
     * @param messageBoxClosedEvent 消息框关闭事件对象
     */
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Any other callback id or answer returns without doing anything, so closing or cancelling
        // the dialog leaves the bills untouched.
        if ("confirm".equals(messageBoxClosedEvent.getCallBackId())
                &&  messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            ReportList reportList = (ReportList) this.getControl("reportlistap");
            //报表列表选中行
            int[] rows = reportList.getEntryState().getSelectedRows();
            StringBuilder sb = new StringBuilder();
            int  errsum = 0;
            for (int index:rows) {
                DynamicObject rowData = reportList.getReportModel().getRowData(index);
                String billno = rowData.getString("yrpg_billno");
                QFilter billnoFilter = new QFilter("billno", "=",billno);
                QFilter activeFilter = new QFilter("active", "=", Boolean.TRUE);
                QFilter businessidFilter = QFilter.isNotNull("businessid");
                // Looks for the active execution of this bill number that has a non-null
                // businessid; when none is found, the bill counts as a failure with the
                // not-in-process message.
                DynamicObject wfExecution = BusinessDataServiceHelper.loadSingle("wf_execution", new QFilter[]{billnoFilter,activeFilter,businessidFilter});
                if(wfExecution != null){
                    String activityid = wfExecution.getString("activityid");
                    int prefix = activityid.lastIndexOf("_");
                    // Keeps everything before the last underscore, so an activity id such as ab_cd
                    // yields ab and the jump target ab_UserTask3.
                    String prefixstr = activityid.substring(0, prefix);
                    try {
                        // Each bill is jumped on its own, so an exception only adds that bill to
                        // the error text and the loop carries on with the rest.
                        WorkflowServiceHelper.jumpToNode(wfExecution.getLong("processinstanceid"),  prefixstr + "_UserTask3", activityid);
                    }catch (Exception e){
                        errsum++;
                        sb.append(billno+"存在跳转异常，"+e.getMessage()+"；\n");
                    }
                }else{
                    errsum++;
                    sb.append(billno+"不在流程中；\n");
                }
            }
            //失败数在遍历后才确定
            sb.insert(0, "执行失败的单据(共"+errsum+"条)：");
            if(errsum>0){
                this.getView().showTipNotification("退回失败"+errsum+"单\n"+sb.toString());
            }else{
                this.getView().showSuccessNotification("单据已退回");
            }
            // The refresh runs after both success and failure, so the list queries the bills again
            // and shows their current status.
            this.getView().invokeOperation("refresh");
        }
    }
}
