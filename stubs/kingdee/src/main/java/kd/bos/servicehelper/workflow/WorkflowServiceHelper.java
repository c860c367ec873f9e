// Stand-in of the Kingdee Cosmic platform: workflow services: node jumps and the flowchart view (through standin.Workflows).
package kd.bos.servicehelper.workflow;

import standin.Workflows;

public final class WorkflowServiceHelper {

    private WorkflowServiceHelper() {
    }

    /** Moves the process instance from its current node to the given node. */
    public static void jumpToNode(Long processInstanceId, String nodeId, String currentNodeId) {
        Workflows.jump(processInstanceId, nodeId, currentNodeId);
    }

    /** Shows the flowchart of the bill's process in the page. */
    public static void viewFlowchart(String pageId, Object businessKey) {
        Workflows.flowchart(pageId, businessKey);
    }
}
