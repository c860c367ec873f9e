/*
 * When an operation's transaction ends, each bill flagged as a reversal with a nonzero
 * yrpg_cxbillid has the bill it reverses loaded. InvoiceService is then asked to delete the
 * relation between that bill and its invoices. beforeExecuteOperationTransaction records whether
 * the call came from workflow. endOperationTransaction combines that with the er_operation row
 * registered for this class to decide async mode, and it also picks the enabled invoice cloud
 * provider. These values sit in shared fields that are set before the bill loop and reused for
 * every request. Each deletion is written to openapi_log_data through saveApiLog, which saves in
 * its own transaction.
 */
package yrpg.fi.em.plugin.operate;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.invoicecloud.InvoiceService;
import kd.fi.er.business.invoicecloud.provider.param.req.BillOperationInfo;
import kd.fi.er.business.invoicecloud.provider.param.req.DeleteInvoiceReqParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.DeleteInvoiceRespParam;
import kd.fi.er.business.invoicecloud.provider.param.resp.UpdateInvoiceStatusRespParam;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.common.exception.invoice.InvoiceCloudException;
import kd.sdk.plugin.Plugin;

public class DeleteRelationAboutInvoiceAndBillOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
	/**
	 * Set in beforeExecuteOperationTransaction and read in endOperationTransaction, so it depends
	 * on that call order.
	 */
	private boolean isWorkflow = false;
    /**
     * The operation id and the async flag keep their defaults of null and false when no
     * er_operation row names this plugin.
     */
    protected Object operationId = null;
    protected boolean isAsyncOperation = false;
    protected Object icpId;
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Only the reversal flag and the reversed bill's id are needed from the current bill; the
		// reversed bill is loaded in full later.
		e.getFieldKeys().add("yrpg_cxbillid");
		e.getFieldKeys().add("yrpg_iscxbill");
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		//判断是否为工作流调用模式
        this.isWorkflow = this.isWorkflowInvoke();
	}
    private boolean isWorkflowInvoke() {
        // The WF variable defaults to "FALSE", and only a case-insensitive "TRUE" counts as
        // workflow.
        String wfVariableValue = this.getOption().getVariableValue("WF", "FALSE");
        return wfVariableValue != null && wfVariableValue.equalsIgnoreCase("TRUE");
    }
    protected DynamicObject getInvoiceOrgDO(DynamicObject dataEntity) {
        return dataEntity.getDynamicObject(this.getInvocieOrgName());
    }
    
    /**
     * Protected, so a subclass can supply a different organisation field.
     */
    protected String getInvocieOrgName() {
        return "costcompany";
    }
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e){

		super.endOperationTransaction(e);
		// One log map is shared by all bills; request and response are overwritten for each bill,
		// while status stays "true" whatever the result.
		Map<String, Object> logMap = new HashMap<>();
		logMap.put("opname","解绑关联关系");
		logMap.put("thirdappname","解绑关联关系");
		logMap.put("opdesc","");
		logMap.put("status", "true");
		logMap.put("username", "yy");
		UpdateInvoiceStatusRespParam result =new UpdateInvoiceStatusRespParam();
		DynamicObject[] bills = e.getDataEntities();
		String plugin = this.getClass().getName();
		QFilter[] filters = new QFilter[]{new QFilter("plugin", "=", plugin)};		
        // Finds the operation row registered with this plugin's fully qualified class name; the
        // call is async when invoked from workflow or when the row's sync flag is false.
        DynamicObject operation = QueryServiceHelper.queryOne("er_operation", "id,sync", filters);
        if (operation != null) {
            this.isAsyncOperation = this.isWorkflow || !operation.getBoolean("sync");
            this.operationId = operation.get("id");
        }
        // Uses the first enabled invoice cloud provider; icpId stays null if none is enabled.
        DynamicObject icp = QueryServiceHelper.queryOne("er_invoicecloudprovider", "id", (new QFilter("enable", "=", true)).toArray());
        this.icpId = icp == null ? null : icp.get("id");
        DeleteInvoiceRespParam delRespParam=null;
		for (DynamicObject bill:bills) {
			String billtype=bill.getDataEntityType().getName();
			Boolean iscxbill=bill.getBoolean("yrpg_iscxbill");
			if(iscxbill) {
				long cxbillid= bill.getLong("yrpg_cxbillid");
				logMap.put("request", "单据标识:"+billtype+";是否冲销:"+iscxbill+";被冲销单据id:"+cxbillid);
				// An id of 0 means no reversed bill is recorded, so nothing is deleted or logged.
				if(cxbillid!=0) {
					// The reversed bill is loaded with the current bill's entity type.
					DynamicObject dataEntity=BusinessDataServiceHelper.loadSingle(cxbillid, billtype);
					DeleteInvoiceReqParam request = new DeleteInvoiceReqParam();
					BillOperationInfo billOperationInfo = new BillOperationInfo();
					billOperationInfo.setBillId(dataEntity.getLong("id"));
					billOperationInfo.setBillNumber(dataEntity.getString("billno"));
					billOperationInfo.setBillMetadataNumber(billtype);
					billOperationInfo.setIcpId(this.icpId);
					billOperationInfo.setOperationId(this.operationId);
					billOperationInfo.setAsync(this.isAsyncOperation);
	                billOperationInfo.setOrgId(this.getInvoiceOrgDO(dataEntity));
	                request.setBillOperationInfo(billOperationInfo);
					try {
						// The organisation is passed as an object in the operation info and by
						// primary key here.
						delRespParam=InvoiceService.getInstanceService().deleteRelationBetweenInvoiceAndBill(request, dataEntity, ErCommonUtils.getPk(this.getInvoiceOrgDO(dataEntity)), (Map)null);
					} catch (InvoiceCloudException ex) {
						// The unchecked exception stops the loop, so later bills are not processed
						// and no log is saved for this one.
						throw new RuntimeException(ex);
					}
					result.setErrcode(delRespParam.getErrcode());
					// The response joins the error code, the result's description, the success
					// flag and the delete description with semicolons.
					logMap.put("response",delRespParam.getErrcode()+";"+result.getDescription()+";"+delRespParam.isSuccess()+";"+delRespParam.getDescription());
					saveApiLog(logMap);
				}				
			}
		}

	}
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
	}
	
	/**
	 * Each non-null request or response is stored as text capped at 2000 characters; for example,
	 * a 2500-character request keeps its first 2000, and a null one is stored as an empty string.
	 */
	public static void saveApiLog(Map<String,Object> logMap){
        DynamicObject apiLog = BusinessDataServiceHelper.newDynamicObject("openapi_log_data");
        apiLog.set("opname",logMap.get("opname"));
        apiLog.set("opdesc",logMap.get("opdesc"));
        if(logMap.get("request") != null){
            apiLog.set("request",logMap.get("request").toString().length() > 2000 ? logMap.get("request").toString().substring(0,2000) : logMap.get("request"));
        } else {
            apiLog.set("request","");
        }

        if(logMap.get("response") != null){
            apiLog.set("response",logMap.get("response").toString().length() > 2000 ? logMap.get("response").toString().substring(0,2000) : logMap.get("response"));
        } else {
            apiLog.set("response","");
        }
        apiLog.set("opdate",new Date());
        apiLog.set("username",logMap.get("username"));
        apiLog.set("thirdappname",logMap.get("thirdappname"));
        apiLog.set("status",logMap.get("status"));

        // The log is saved in a new transaction so it commits on its own; a failed save only marks
        // that transaction for rollback and is swallowed, so logging never throws to the caller.
        try(TXHandle h = TX.requiresNew()){
            try{
                SaveServiceHelper.save(new DynamicObject[]{apiLog});
            }catch (Throwable e){
                h.markRollback();
            }
        }
    }

}
