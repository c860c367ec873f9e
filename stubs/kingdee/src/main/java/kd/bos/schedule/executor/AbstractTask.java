// Stand-in of the Kingdee Cosmic platform: base of a scheduled task; standin.Tasks runs it; its feedback is kept here.
package kd.bos.schedule.executor;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    private volatile boolean stop;
    private int progress;
    private String progressDesc;
    private final Map<String, Object> customData = new HashMap<>();

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public void feedbackProgress(int progress, String desc, Map<String, Object> data) {
        this.progress = progress;
        this.progressDesc = desc;
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        customData.putAll(data);
    }

    public boolean isStop() {
        return stop;
    }

    /** Asks the task to stop. */
    public void stop() {
        stop = true;
    }

    /** The host's side: the last progress fed back. */
    public int getProgress() {
        return progress;
    }

    public String getProgressDesc() {
        return progressDesc;
    }

    /** The host's side: the custom data fed back. */
    public Map<String, Object> getCustomData() {
        return customData;
    }
}
