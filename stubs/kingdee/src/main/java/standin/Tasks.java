// Stand-in of the Kingdee Cosmic platform (host side): the scheduler's run of a task, and the jobs forms dispatch.
package standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.schedule.form.JobFormInfo;

public final class Tasks {

    private static final List<JobFormInfo> DISPATCHED = new ArrayList<>();

    private Tasks() {
    }

    /** Runs the task as the scheduler does: execute with the current context and the job's parameters. */
    public static <T extends AbstractTask> T run(Class<T> taskClass, Map<String, Object> params) {
        T task;
        try {
            task = taskClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        task.execute(RequestContext.get(), params == null ? new HashMap<>() : params);
        return task;
    }

    public static synchronized void dispatched(JobFormInfo jobFormInfo) {
        DISPATCHED.add(jobFormInfo);
    }

    /** The jobs forms dispatched (JobForm.dispatch), in order. */
    public static synchronized List<JobFormInfo> dispatched() {
        return new ArrayList<>(DISPATCHED);
    }

    public static synchronized void clear() {
        DISPATCHED.clear();
    }
}
