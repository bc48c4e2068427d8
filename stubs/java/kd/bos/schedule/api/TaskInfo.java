package kd.bos.schedule.api;

/**
 * Stand-in of the Cosmic platform's TaskInfo (not Kingdee code): a snapshot of one task run as the scheduler
 * knows it (status SCHEDULED, RUNNING, COMPLETED or FAILED).
 */
public class TaskInfo {

    private final String status;
    private final int progress;
    private final String data;
    private final String failureReason;

    /** Stand-in constructor, used by the scheduler (kd.bos.stub.Tasks). */
    public TaskInfo(String status, int progress, String data, String failureReason) {
        this.status = status;
        this.progress = progress;
        this.data = data;
        this.failureReason = failureReason;
    }

    public boolean isTaskEnd() {
        return "COMPLETED".equals(status) || "FAILED".equals(status);
    }

    public int getProgress() {
        return progress;
    }

    public String getData() {
        return data;
    }

    public String getStatus() {
        return status;
    }

    public String getFailureReason() {
        return failureReason;
    }
}
