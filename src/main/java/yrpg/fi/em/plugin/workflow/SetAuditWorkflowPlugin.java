/*
 * Copies the node's current approver into the bill's yrpg_acctor field. The first approver id is
 * loaded as a bos_user; if it is found, the bill named by the business key and entity number is
 * loaded, updated and saved.
 */
package yrpg.fi.em.plugin.workflow;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.sdk.plugin.Plugin;

/**
 * 修改出差报销单中，“审批岗”的值
 */
public class SetAuditWorkflowPlugin implements Plugin, IWorkflowPlugin {

	/**
	 * 工作流环节事件，流程中事件到达某个具体节点的时候进行触发
	 * @param execution 工作流执行上下文
	 */
	public void notify(AgentExecution execution) {
		// 通过工作流的业务key和实体标识得到单据Id和单据编码
		// yrpg_acctor --> 中文名为：审批岗
		String businessKey = execution.getBusinessKey();
		String entityNumber = execution.getEntityNumber();
		// 通过工作流实例得到当前审批人
		List<Long> currentApprover = execution.getCurrentApprover();
		
		// 如果确实存在审批人，并且审批人的编码是存在的，则将单据的字段“审批人”修改为工作流实例的当前审批人。
		if (currentApprover.size() > 0) {
			// When several approvers are current, only the first is stored. An empty list or an
			// unknown user id leaves the bill untouched.
			DynamicObject user = BusinessDataServiceHelper.loadSingle(currentApprover.get(0), "bos_user", "id");
			if (user != null) {
				DynamicObject obj = BusinessDataServiceHelper.loadSingle(businessKey, entityNumber, "id,yrpg_acctor");
				obj.set("yrpg_acctor", user);
				// 实现自动保存，即保存单据
				SaveServiceHelper.update(obj);
			}
		}
	}
	
}
