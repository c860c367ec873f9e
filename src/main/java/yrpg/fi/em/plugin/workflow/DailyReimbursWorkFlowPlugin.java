/*
 * Workflow hook that marks the bill behind the current execution as repaid: it loads the bill by
 * id, sets yrpg_isreturn to true and saves it.
 */
package yrpg.fi.em.plugin.workflow;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

/**
 * 出差报销单专用 专门给出差报销单是否已还单方面赋值
 */
public class DailyReimbursWorkFlowPlugin implements IWorkflowPlugin {

	@Override
	public void notify(AgentExecution execution) {
		// 通过工作流的业务key和实体标识得到单据Id和单据编码
		String businessKey = execution.getBusinessKey();
		String entityNumber = execution.getEntityNumber();
		// The business key must parse as a Long, or Long.valueOf throws NumberFormatException.
		DynamicObject bill = BusinessDataServiceHelper.loadSingle(entityNumber, "yrpg_isreturn", new QFilter[] {new QFilter("id", "=", Long.valueOf(businessKey)) });
		// 做是否已还赋值为true，即已还款
		bill.set("yrpg_isreturn", true);
		// 保存
		SaveServiceHelper.update(bill);
	}

}
