// Stand-in of the Kingdee Cosmic platform: a plug-in of a workflow node; standin.Workflows makes the engine's calls.
package kd.bos.workflow.engine.extitf;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.api.AgentExecution;

public interface IWorkflowPlugin {

    /** The node's participants, when the plug-in computes them. */
    default List<Long> calcUserIds(AgentExecution execution) {
        return new ArrayList<>();
    }

    /** The process reached the node. */
    default void notify(AgentExecution execution) {
    }
}
