package kd.bos.schedule.form;

/**
 * Stand-in of the Cosmic platform's TaskClientProxy (not Kingdee code): binds a task to the page that shows
 * its progress. The stand-in has no client pages to push progress to, so binding is a no-op.
 */
public final class TaskClientProxy {

    private TaskClientProxy() {
    }

    public static void setProgressPageId(String taskId, String pageId) {
        // 没有推送进度的客户端页面，无需记录
    }
}
