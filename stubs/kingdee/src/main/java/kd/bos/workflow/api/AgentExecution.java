// Stand-in of the Kingdee Cosmic platform: what a workflow plug-in sees of the running process: its bill, node and approvers.
package kd.bos.workflow.api;

import java.util.List;
import java.util.Map;

public interface AgentExecution {

    String getBusinessKey();

    String getEntityNumber();

    List<Long> getCurrentApprover();

    /** The parameters set on the plug-in at the current node. */
    Map<String, Object> getCurrentWFPluginParams();
}
