// Stand-in of the Kingdee Cosmic platform: a job to dispatch: the task class to run and its parameters.
package kd.bos.schedule.api;

import java.util.HashMap;
import java.util.Map;

public class JobInfo {

    private String id;
    private String name;
    private String appId;
    private String taskClassname;
    private JobType jobType;
    private long runByUserId;
    private int timeout;
    private int executeTime;
    private boolean canStop;
    private boolean overTime;
    private boolean failNotify;
    private boolean successNotify;
    private Map<String, Object> params = new HashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setExecuteTime(int executeTime) {
        this.executeTime = executeTime;
    }

    public void setCanStop(boolean canStop) {
        this.canStop = canStop;
    }

    public void setOverTime(boolean overTime) {
        this.overTime = overTime;
    }

    public void setFailNotify(boolean failNotify) {
        this.failNotify = failNotify;
    }

    public void setSuccessNotify(boolean successNotify) {
        this.successNotify = successNotify;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
