package kd.bos.schedule.api;

import java.util.Map;

/**
 * Stand-in of the Cosmic platform's JobInfo (not Kingdee code): what to run when a job is dispatched.
 * Only the task class and params are acted on; the other fields are recorded.
 */
public class JobInfo {

    private long runByUserId;
    private String appId;
    private String number;
    private JobType jobType;
    private Map<String, Object> params;
    private String taskClassname;
    private boolean runConcurrently;

    public JobInfo() {
    }

    public void setRunByUserId(long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getNumber() {
        return number;
    }

    public String getAppId() {
        return appId;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setRunConcurrently(boolean runConcurrently) {
        this.runConcurrently = runConcurrently;
    }
}
