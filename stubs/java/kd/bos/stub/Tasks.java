package kd.bos.stub;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDBizException;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

/**
 * Stand-in of the Cosmic platform's schedule executor (not Kingdee code): runs AbstractTask classes, either now
 * ({@link #run}, the runner's "task" step) or on a background thread ({@link #dispatch}, used by
 * ScheduleServiceHelper), and keeps each run's state for {@link #query}. Each run gets a fresh task id in the
 * task's inherited {@code taskId} field, the caller's RequestContext and the very params Map it was given.
 */
public final class Tasks {

    private static final AtomicLong SEQ = new AtomicLong();
    private static final Map<String, TaskInfo> RUNS = new ConcurrentHashMap<>();

    private Tasks() {
    }

    /** Runs the task class now, on this thread. A failure is printed and recorded, not thrown. */
    public static String run(String taskClass, Map<String, Object> params) {
        String taskId = newTaskId();
        RUNS.put(taskId, new TaskInfo("RUNNING", 0, null, null));
        Out.line("task", "run " + taskClass + " (" + taskId + ")");
        execute(taskId, taskClass, params);
        return taskId;
    }

    /**
     * Runs the task class on a background thread (see {@link Background}); returns its task id at once. The printed
     * line also shows the job (number, app) and its params.
     */
    public static String dispatch(String taskClass, Map<String, Object> params, String job) {
        String taskId = newTaskId();
        RUNS.put(taskId, new TaskInfo("SCHEDULED", 0, null, null));
        Out.line("task", "dispatch " + taskClass + " (" + taskId + ")" + job + " params=" + JSON.toJSONString(params));
        Background.submit(() -> {
            RUNS.put(taskId, new TaskInfo("RUNNING", 0, null, null));
            execute(taskId, taskClass, params);
        });
        return taskId;
    }

    /** A running task reports its progress and custom data (AbstractTask.feedbackProgress). */
    public static void feedback(String taskId, int progress, Map<String, Object> data) {
        TaskInfo old = taskId == null ? null : RUNS.get(taskId);
        if (old != null && !old.isTaskEnd()) {
            RUNS.put(taskId, new TaskInfo("RUNNING", progress,
                    data == null ? old.getData() : JSON.toJSONString(data), null));
        }
    }

    /** A new scenario starts: task ids count from task-1 again, earlier runs are forgotten. */
    public static void reset() {
        SEQ.set(0);
        RUNS.clear();
    }

    /** The state of a run; an unknown task id is an error, as on the platform. */
    public static TaskInfo query(String taskId) {
        TaskInfo info = taskId == null ? null : RUNS.get(taskId);
        if (info == null) {
            throw new KDBizException("任务不存在：" + taskId);
        }
        return info;
    }

    private static void execute(String taskId, String taskClass, Map<String, Object> params) {
        try {
            AbstractTask task = (AbstractTask) Class.forName(taskClass).getDeclaredConstructor().newInstance();
            Field field = AbstractTask.class.getDeclaredField("taskId");
            field.setAccessible(true);
            field.set(task, taskId);
            task.execute(RequestContext.get(), params);
            RUNS.put(taskId, new TaskInfo("COMPLETED", 100, data(taskId), null));
            Out.line("task", "completed " + taskClass + " (" + taskId + ")");
        } catch (Throwable t) {
            Throwable cause = t instanceof java.lang.reflect.InvocationTargetException && t.getCause() != null
                    ? t.getCause() : t;
            String reason = cause.getMessage() != null ? cause.getMessage() : cause.toString();
            RUNS.put(taskId, new TaskInfo("FAILED", 100, data(taskId), reason));
            Out.line("task", "failed " + taskClass + " (" + taskId + "): " + cause);
            cause.printStackTrace();
        }
    }

    /** The custom data the run last reported (kept when it ends). */
    private static String data(String taskId) {
        TaskInfo info = RUNS.get(taskId);
        return info == null ? null : info.getData();
    }

    private static String newTaskId() {
        return "task-" + SEQ.incrementAndGet();
    }
}
