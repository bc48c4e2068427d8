package kd.bos.servicehelper.schedule;

import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.stub.Tasks;

/**
 * Stand-in of the Cosmic platform's ScheduleServiceHelper (not Kingdee code): dispatch runs the job's task
 * class on a background thread with the job's params; queryTask reports that run.
 */
public final class ScheduleServiceHelper {

    private ScheduleServiceHelper() {
    }

    /** @return the task id */
    public static String dispatch(JobInfo job) {
        return Tasks.dispatch(job.getTaskClassname(), job.getParams(),
                " job=" + job.getNumber() + " app=" + job.getAppId());
    }

    public static TaskInfo queryTask(String taskId) {
        return Tasks.query(taskId);
    }
}
