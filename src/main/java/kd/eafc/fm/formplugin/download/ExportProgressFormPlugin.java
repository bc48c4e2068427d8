/*
 * Shows a progress dialog for a background export task, and downloads and closes when the task
 * succeeds. The progress bar's listener is registered, and the bar is started once data is bound.
 * Each tick then queries the scheduled task by its id and shows its progress, capped at 99. When
 * the task ends, a failed status shows the export log, the failure reason or a default message and
 * closes the dialog. A success waits one more tick, then starts the file download, sets 100, stops
 * the bar and closes. Started and finished flags live in the page cache, and a per-task suspend
 * marker is checked and cleared in both the page cache and the entity's application cache.
 */
package kd.eafc.fm.formplugin.download;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.TaskClientProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

/**
 * Acts as the progress bar's listener, so each periodic tick of the bar arrives in onProgress;
 * anything that must last from one tick to the next is stored as strings in the page cache.
 */
public class ExportProgressFormPlugin extends AbstractFormPlugin implements ProgresssListener {
    private static final String EXPORTAPP = "imp-exp";
    private static Log log = LogFactory.getLog(ExportProgressFormPlugin.class);
    private static final String FORMID = "bos-aos_ims_exportprogress";
    private static final String LISTNAME = "eafc_listname";
    private static final String PROGRESSBARAP = "eafc_progressbarap";
    private static final String INITTIPS = "eafc_inittips";
    /**
     * Page-cache keys holding "true" or "false"; IS_START is rewritten on every tick, and
     * IS_FINISHED records that the task's end has already been seen once.
     */
    private static final String IS_START = "IS_START";
    private static final String IS_FINISHED = "IS_FINISHED";
    /**
     * Custom parameters supplied by whoever opens the form: the export task id, the entity display
     * name for the title label, and the entity number used for the suspend key and app cache
     * lookup.
     */
    public static final String PARAM_EXPORT_TASKID = "PARAM_EXPORT_TASKID";
    public static final String PARAM_ENTITY_NAME = "PARAM_ENTITY_NAME";
    public static final String PARAM_ENTITY_NUMBER = "PARAM_ENTITY_NUMBER";
    private static final String CACHE_PROGRESS_VAL = "CACHE_PROGRESS_VAL";

    private boolean canClose = false;

    private String getEntityNumber() {
        return this.getView().getFormShowParameter().getCustomParam(PARAM_ENTITY_NUMBER);
    }

    private String getEntityName() {
        return this.getView().getFormShowParameter().getCustomParam(PARAM_ENTITY_NAME);
    }

    public void onProgress(ProgressEvent evt) {
        // Seeds CACHE_PROGRESS_VAL with "1" on the first tick only; later ticks leave whatever
        // value is stored.
        String oldProgressVal = this.getPageCache().get(CACHE_PROGRESS_VAL);
        if (oldProgressVal == null) {
            this.getPageCache().put(CACHE_PROGRESS_VAL, "1");
        }

        String taskId = this.getTaskId();
        this.setStart(true);
        if (StringUtils.isNotBlank(taskId)) {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            if (taskInfo.isTaskEnd()) {
                this.complete(taskInfo, evt);
            } else {
                int progress = taskInfo.getProgress();
                // Keeps a running task below 100, so the bar reaches 100 only in complete after
                // the download starts; a reported 100 shows as 99, while 42 stays 42.
                if (progress >= 100) {
                    progress = 99;
                }

                evt.setProgress(progress);
                this.showExportDetails(taskInfo);
            }
        }

    }

    /**
     * Returns an empty map for blank task data, so lookups of logid, fail or downloadurl simply
     * find nothing.
     */
    private Map<String, Object> getTaskCustData(TaskInfo taskInfo) {
        String strData = taskInfo.getData();
        if (StringUtils.isBlank(strData)) {
            return new HashMap<>();
        } else {
            return SerializationUtils.fromJsonString(strData, Map.class);
        }
    }

    /**
     * The flag is read before it is set, so the first end tick sees false and only shows 99%, and
     * the following tick sees true and downloads and closes.
     */
    private void complete(TaskInfo taskInfo, ProgressEvent evt) {
        boolean isFinished = this.isFinished();
        this.setFinished(true);
        Map<String, Object> taskData = this.getTaskCustData(taskInfo);
        log.info("ExportDataProgressFormPlugin complete taskData : " + SerializationUtils.toJsonString(taskData));
        Object logId = taskData.get("logid");
        // Finds the export log record by the logid in the task data; when no record is found the
        // logs are empty, and the failure reason or default text is shown instead.
        DynamicObject exportLog = BusinessDataServiceHelper.loadSingleFromCache("bos_exportlog", new QFilter[]{new QFilter("id", "=", logId)});
        String logs = exportLog != null ? exportLog.getString("logs") : "";
        if (StringUtils.equalsIgnoreCase("FAILED", taskInfo.getStatus())) {
            if (StringUtils.isNotBlank(logs)) {
                log.error(taskInfo.getFailureReason());
                this.getView().showMessage(logs);
            } else if (StringUtils.isNotBlank(taskInfo.getFailureReason())) {
                this.getView().showMessage(taskInfo.getFailureReason());
            } else {
                this.getView().showMessage(ResManager.loadKDString("引出失败", "ExportDataProgressFormPlugin_4", "ExportProgressFormPlugin"));
            }

            this.getView().close();
            this.stopBar();
        } else {
            // A task that ended without FAILED status can still carry fail=true with a
            // failmessage; that shows an error notification and stops the bar without closing or
            // downloading. A true fail flag with a blank message falls through to normal
            // completion.
            if (taskData.containsKey("fail")) {
                boolean fail = (Boolean)taskData.get("fail");
                String failmessage = (String)taskData.get("failmessage");
                if (fail && StringUtils.isNotBlank(failmessage)) {
                    this.getView().showErrorNotification(failmessage);
                    this.stopBar();
                    return;
                }
            }

            if (!isFinished) {
                evt.setProgress(99);
                this.showExportDetails(taskInfo);
            } else {
                IFormView view = this.getView();
                this.downloadFile(view, taskInfo, taskData);
                this.getView().sendFormAction(view);
                evt.setProgress(100);
                this.stopBar();
                this.closeForm();
                this.getCurrentAppCache().remove(this.getCurrentAppCacheKey());
            }
        }

    }

    /**
     * Marks the form closable, clears the task's progress page id by setting it to an empty
     * string, then closes the view.
     */
    private void closeForm() {
        this.canClose = true;
        TaskClientProxy.setProgressPageId(this.getTaskId(), "");
        this.getView().close();
    }

    /**
     * Replaces the title with the task data's text value plus the auto-download suffix, and hides
     * the initial tips control even when the data is blank.
     */
    private void showExportDetails(TaskInfo taskInfo) {
        String strData = taskInfo.getData();
        if (!StringUtils.isBlank(strData)) {
            Map<String, Object> data = SerializationUtils.fromJsonString(strData, Map.class);
            String text = (String)data.get("text");
            Label title = this.getControl(LISTNAME);
            String showText = String.format("%s，完成后将自动下载", text);
            title.setText(showText);
        }

        this.getView().setVisible(Boolean.FALSE, INITTIPS);
    }

    private void stopBar() {
        ProgressBar bar = this.getView().getControl(PROGRESSBARAP);
        bar.stop();
    }

    /**
     * Prefers the task id from the custom parameters and falls back to the page cache only when
     * that parameter key is absent.
     */
    private String getTaskId() {
        return this.getView().getFormShowParameter().getCustomParams().containsKey(PARAM_EXPORT_TASKID) ? this.getView().getFormShowParameter().getCustomParam(PARAM_EXPORT_TASKID) : this.getPageCache().get(PARAM_EXPORT_TASKID);
    }

    private boolean isStart() {
        String start = this.getPageCache().get(IS_START);
        return StringUtils.isBlank(start) ? false : Boolean.parseBoolean(start);
    }

    private void setStart(boolean start) {
        this.getPageCache().put(IS_START, String.valueOf(start));
    }

    private boolean isFinished() {
        String finished = this.getPageCache().get(IS_FINISHED);
        return StringUtils.isBlank(finished) ? false : Boolean.parseBoolean(finished);
    }

    private void setFinished(boolean finished) {
        this.getPageCache().put(IS_FINISHED, String.valueOf(finished));
    }

    public void registerListener(EventObject e) {
        ProgressBar progressbar = this.getControl(PROGRESSBARAP);
        progressbar.addProgressListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Label title = this.getControl(LISTNAME);
        String text = String.format("正在引出%s，完成后将自动下载", this.getEntityName());
        title.setText(text);
        this.startBar();
    }

    private void startBar() {
        ProgressBar bar = this.getView().getControl(PROGRESSBARAP);
        bar.start();
    }

    /**
     * Entity number "abc" with task id "123" gives "EXT_EXPT_SUSPEND_abc_123"; with a blank task
     * id the key is just "EXT_EXPT_SUSPEND_abc".
     */
    private String getCurrentAppCacheKey() {
        String taskId = StringUtils.isNotBlank(this.getTaskId()) ? "_" + this.getTaskId() : "";
        return "EXT_EXPT_SUSPEND_" + this.getEntityNumber() + taskId;
    }

    private IAppCache getCurrentAppCache() {
        return AppCache.get(EntityMetadataCache.getDataEntityType(this.getEntityNumber()).getAppId());
    }

    /**
     * Downloads nothing if the app cache holds a string under the suspend key, if the page cache
     * says suspending, or if downloadurl is missing or blank. The finally block removes the key
     * from both caches on every path, so one marker suppresses at most one download.
     */
    private void downloadFile(IFormView view, TaskInfo taskInfo, Map<String, Object> taskData) {
        try {
            if (this.getCurrentAppCache().get(this.getCurrentAppCacheKey(), String.class) != null) {
                return;
            }

            if (this.isSuspending() || !taskData.containsKey("downloadurl")) {
                return;
            }

            String url = (String) taskData.get("downloadurl");
            if (StringUtils.isNotBlank(url)) {
                view.download(url);
            }
        } finally {
            this.getCurrentAppCache().remove(this.getCurrentAppCacheKey());
            this.getPageCache().remove(this.getCurrentAppCacheKey());
        }

    }

    /**
     * A blank value counts as false, and any text other than "true" in any letter case also parses
     * as false.
     */
    private boolean isSuspending() {
        String suspending = this.getPageCache().get(this.getCurrentAppCacheKey());
        return StringUtils.isBlank(suspending) ? false : Boolean.parseBoolean(suspending);
    }
}
