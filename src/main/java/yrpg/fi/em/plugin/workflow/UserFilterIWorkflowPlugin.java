/*
 * Supplies a node's participants: the comma-separated "level" parameter is split, and the ids of
 * all bos_user records whose yrpg_rank is one of those values are returned.
 */
package yrpg.fi.em.plugin.workflow;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;

public class UserFilterIWorkflowPlugin implements IWorkflowPlugin {

	@Override
	public List<Long> calcUserIds(AgentExecution execution) {
		// 使用工作流组件中“参数配置”提供的参数。
		Map<String, Object> currentWFPluginParams = execution.getCurrentWFPluginParams();
		// 得到参数群里的直接值
		String param = (String) currentWFPluginParams.get("level");
		// 通过逗号分割
		String[] levels = param.split(",");
		// Example: level "3,4" selects users ranked 3 or 4. split does not trim, so spaces stay
		// part of each value, and no match returns an empty list.
		QFilter qFilter = new QFilter("yrpg_rank", "in", levels);
		DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "id", new QFilter[]{qFilter});
		List<Long> userIds = new ArrayList<Long>();
		for (DynamicObject user : users) {
			userIds.add(user.getLong("id"));
		}
		return userIds;
	}

}
