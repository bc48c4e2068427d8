package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/**
 * Stand-in of the Cosmic platform's AbstractTask (not Kingdee code): a schedule task class; the scheduler
 * sets {@link #taskId} and calls {@link #execute} with the job's params.
 */
public abstract class AbstractTask {

    /** 本次执行的任务 id，由调度设置。 */
    protected String taskId;

    public AbstractTask() {
    }

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    /** 反馈进度：百分比、说明与自定义数据（调度记入本次执行的 TaskInfo，进度界面据此显示）。 */
    protected void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        kd.bos.stub.Tasks.feedback(taskId, progress, customData);
    }
}
