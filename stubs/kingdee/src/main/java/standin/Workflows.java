// Stand-in of the Kingdee Cosmic platform (host side): the workflow engine's calls on its plug-ins, and what it sends.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.api.AgentExecution;
import kd.bos.workflow.engine.extitf.IWorkflowPlugin;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.bos.workflow.taskcenter.plugin.ApprovalPluginNew;
import kd.bos.workflow.taskcenter.plugin.validate.ApprovalButtonSetting;
import kd.bos.workflow.taskcenter.plugin.validate.ApprovalButtonSettingCustomEvent;

public final class Workflows {

    private static final List<MessageInfo> MESSAGES = new ArrayList<>();
    private static final List<String> FLOWCHARTS = new ArrayList<>();

    private Workflows() {
    }

    /** The execution of a bill's process at a node: the bill, the node's approvers and the plug-in's parameters. */
    public static AgentExecution execution(DynamicObject bill, List<Long> currentApprover, Map<String, Object> pluginParams) {
        String businessKey = String.valueOf(bill.getPkValue());
        String entityNumber = bill.getDataEntityType().getName();
        List<Long> approvers = new ArrayList<>(currentApprover);
        Map<String, Object> params = new HashMap<>(pluginParams);
        return new AgentExecution() {
            @Override
            public String getBusinessKey() {
                return businessKey;
            }

            @Override
            public String getEntityNumber() {
                return entityNumber;
            }

            @Override
            public List<Long> getCurrentApprover() {
                return approvers;
            }

            @Override
            public Map<String, Object> getCurrentWFPluginParams() {
                return params;
            }
        };
    }

    /** The process reached the plug-in's node. */
    public static void notify(Class<? extends IWorkflowPlugin> pluginClass, AgentExecution execution) {
        create(pluginClass).notify(execution);
    }

    /** The node asks the plug-in for its participants. */
    public static List<Long> calcUserIds(Class<? extends IWorkflowPlugin> pluginClass, AgentExecution execution) {
        return create(pluginClass).calcUserIds(execution);
    }

    private static IWorkflowPlugin create(Class<? extends IWorkflowPlugin> pluginClass) {
        try {
            return pluginClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The approval page lets its plug-in change the buttons it is about to show (customEvent with key
     * approvalbuttonsettingcustomevent); returns the buttons the page shows. The plug-in's view comes from the form facade.
     */
    public static Map<String, List<ApprovalButtonSetting>> approvalButtons(ApprovalPluginNew plugin,
                                                                          Map<String, List<ApprovalButtonSetting>> buttons) {
        ApprovalButtonSettingCustomEvent event = new ApprovalButtonSettingCustomEvent(plugin, buttons);
        plugin.customEvent(event);
        return event.isModified() ? event.getButtonSettingMap() : buttons;
    }

    public static synchronized Long send(MessageInfo message) {
        MESSAGES.add(message);
        return Store.nextId();
    }

    /** The messages sent, in order. */
    public static synchronized List<MessageInfo> messages() {
        return new ArrayList<>(MESSAGES);
    }

    /** A node jump: the process's active execution (wf_execution in the store) at the current node moves to the node. */
    public static void jump(Long processInstanceId, String nodeId, String currentNodeId) {
        QFilter filter = new QFilter("processinstanceid", "=", processInstanceId).and(new QFilter("activityid", "=", currentNodeId));
        List<DynamicObject> executions = Query.find("wf_execution", new QFilter[]{filter}, null);
        if (executions.isEmpty()) {
            throw new kd.bos.exception.KDBizException("流程实例" + processInstanceId + "不在节点" + currentNodeId);
        }
        for (DynamicObject execution : executions) {
            execution.set("activityid", nodeId);
        }
    }

    public static synchronized void flowchart(String pageId, Object businessKey) {
        FLOWCHARTS.add(pageId + ":" + businessKey);
    }

    /** The flowcharts shown, as "pageId:businessKey". */
    public static synchronized List<String> flowcharts() {
        return new ArrayList<>(FLOWCHARTS);
    }

    public static synchronized void clear() {
        MESSAGES.clear();
        FLOWCHARTS.clear();
    }
}
