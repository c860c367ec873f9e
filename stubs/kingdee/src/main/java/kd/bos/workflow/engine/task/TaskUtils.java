// Stand-in of the Kingdee Cosmic platform: workflow task queries: a task's suspension state read from the store (wf_task).
package kd.bos.workflow.engine.task;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public final class TaskUtils {

    /** The suspension state of a suspended task. */
    private static final int SUSPENDED = 2;

    private TaskUtils() {
    }

    public static boolean isTaskSuspended(Long taskId) {
        DynamicObject task = Store.stored("wf_task", taskId);
        return task != null && task.getInt("suspensionstate") == SUSPENDED;
    }
}
