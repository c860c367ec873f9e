/*
 * Report form for reviewing the bills listed by the carryover report and closing the selected
 * ones. verifyQuery blocks a query until a bill type and both dates are set. Toolbar buttons offer
 * a close action that first asks for confirmation, plus select-all and select-none. After
 * confirmation, each selected row's bill is reloaded from its yrpg_id and yrpg_billtypenum columns
 * and closed with the closebill operation. Failures are collected into one message, and then the
 * report is refreshed.
 */
package yrpg.fi.em.plugin.report;

import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.sdk.plugin.Plugin;

public class CloseBillReportFormPlugin extends AbstractReportFormPlugin implements Plugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, itemClick never receives clicks from the toolbarap toolbar.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        // The parent's return value is ignored; only the checks below decide the result.
        super.verifyQuery(queryParam);
        FilterInfo filterInfo = queryParam.getFilter();
        String billtype = filterInfo.getString("yrpg_billtypefilter");
        // Only a null bill type is rejected, so an empty string passes this check.
        if(billtype==null){
            this.getView().showTipNotification("选择单据类型为空");
            return false;
        }
        Date beginDate = filterInfo.getDate("beginFilter");
        Date endDate = filterInfo.getDate("endFilter");
        if(beginDate == null|| endDate == null){
            this.getView().showTipNotification("请选择日期范围");
            return false;
        }
        return true;
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
            String itemKey = evt.getItemKey();
        if ("yrpg_clear".equals(itemKey)){
            ReportList reportList = (ReportList) this.getControl("reportlistap");
            // Read here only to show the count; the callback reads the selection again when it
            // runs.
            int[] rows = reportList.getEntryState().getSelectedRows();
            //             确认关闭是否要操作
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("confirm", this);
          this.getView().showConfirm("确认关闭选中单据，选中"+rows.length+"行,该操作不可逆，请谨慎处理！", MessageBoxOptions.OKCancel,confirmCallBacks);

      }else if("yrpg_selectall".equals(itemKey)){

            ReportList reportList = (ReportList)this.getControl("reportlistap");
            int rowCount = reportList.getReportModel().getRowCount();
            int[] rows = needSelectRows(rowCount);
            reportList.selectRows(rows, 1);
        }else if("yrpg_selectnone".equals(itemKey)){
            ReportList reportList = (ReportList)this.getControl("reportlistap");
            // An empty row array clears the selection.
            reportList.selectRows(new int[0], 0);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Acts only on the "confirm" callback with a Yes result; any other answer does nothing.
        if ("confirm".equals(messageBoxClosedEvent.getCallBackId())&&messageBoxClosedEvent.getResult()== MessageBoxResult.Yes){
            ReportList reportList = (ReportList) this.getControl("reportlistap");
            int[] rows = reportList.getEntryState().getSelectedRows();
            StringBuilder sb = new StringBuilder();
            int errsum = 0;
            // Each bill is closed in its own operation, so one failure does not stop the remaining
            // rows.
            for(int index:rows){
                DynamicObject rowData = reportList.getReportModel().getRowData(index);
                Long yrpgId = rowData.getLong("yrpg_id");
                String billtypenum = rowData.getString("yrpg_billtypenum");
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(yrpgId, billtypenum);
                OperationResult closebill = OperationServiceHelper.executeOperate("closebill", billtypenum, new DynamicObject[]{bill}, OperateOption.create());
                if(!closebill.isSuccess()){
                    String message = closebill.getMessage();
                    // Appends every error and validation message after the main message, separated
                    // by semicolons.
                    for (IOperateInfo iOperateInfo : closebill.getAllErrorOrValidateInfo()) {
                        message += ";" + iOperateInfo.getMessage();
                    }
                    sb.append("\r\n"+ rowData.getString("yrpg_billno") + "失败原因:"+message);
                    errsum++;
                }
            }
            // 失败数在循环结束后才确定，标题放到最前面
            sb.insert(0, "执行失败的单据(共"+errsum+"条)：");
            if(errsum>0){
                this.getView().showTipNotification(sb.toString());
            }else{
                this.getView().showSuccessNotification("单据已关闭");
            }
            // Re-runs the report query so that closed bills show their new state.
            this.getView().invokeOperation("refresh");
        }
    }
    /**
     * Fills the array with 1 through rowCount; for example, rowCount 3 gives {1,2,3}, and 0 gives
     * an empty array.
     */
    public int[] needSelectRows(int rowCount){
        int[] rows = new int[rowCount];
        for (int i=1;i<=rowCount;i++) {
            rows[i - 1] = i;
        }
        return rows;
    }


}
