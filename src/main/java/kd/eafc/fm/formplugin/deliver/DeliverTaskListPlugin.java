/*
 * Provides a list page for delivery task records where a user can stop or rerun all delivery work
 * belonging to the apply number of one selected task. A toolbar click checks the selection and
 * whether matching tasks exist in the needed status, then asks for confirmation. The confirm
 * callback reads the selection again and runs the stop or restart path. Both paths write the close
 * flag for the apply number to its config record and to DeliverUtil before changing task statuses.
 * Restart also launches VolumeDeliverService on a pool thread, and a status passed in by the
 * opener decides which buttons are shown.
 */
package kd.eafc.fm.formplugin.deliver;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.common.constant.fm.EafcDeliverTaskConstant;
import kd.eafc.common.plugin.AbstractCommonListPlugin;
import kd.eafc.fm.service.VolumeDeliverService;
import kd.eafc.fm.task.DeliverApplyTask;
import kd.eafc.fm.utils.DeliverUtil;

import org.apache.commons.lang.StringUtils;

/**
 * @className: DeliverTaskListPlugin
 * @Description: 移交任务列表插件
 */
public class DeliverTaskListPlugin extends AbstractCommonListPlugin {

    private static final Log LOGGER = LogFactory.getLog(DeliverTaskListPlugin.class);

    /**
     * 是
     */
    private static final String YES = "1";

    /**
     * 否
     */
    private static final String NO = "2";

    /**
     * callBackId
     */
    private static final String CALLBACK_ID_STOP = "stop";

    /**
     * callBackId
     */
    private static final String CALLBACK_ID_RESTART = "restart";

    /**
     * 停止确认提示文本
     */
    private static final String CONFIRM_TIP_STOP = "该执行会将相同申请单的所有待移交/移交中的任务停止，是否继续执行？";


    /**
     * 重新执行确认提示文本
     */
    private static final String CONFIRM_TIP_RESTART = "该执行会将相同申请单的所有移交失败的任务重新执行，是否继续执行？";

    /**
     * 监听bar操作事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Only the stop and restart toolbar keys are handled here; any other key falls to default
        // after the base class has processed it.
        switch (itemKey) {
            case "eafc_bar_stop":
                // 停止任务
                ListSelectedRowCollection selectedRows = this.getSelectedRows();
                // An empty selection ends the click with a tip, so the later checks never see an
                // empty key array.
                if (CollectionUtils.isEmpty(selectedRows)) {
                    this.getView().showTipNotification("请选择一条数据");
                    return;
                }
                Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
                // Selections of two or more rows are rejected, which is why the confirm callback
                // can use element 0 as the one selected task.
                if (primaryKeyValues != null && primaryKeyValues.length > 1) {
                    this.getView().showTipNotification("只允许选择一条数据");
                    return;
                }
                //判断是否存在工作状态中的数据
                boolean hasProcessing = this.existTasks(primaryKeyValues,
                        Lists.newArrayList(EafcDeliverTaskConstant.Status.PENDING.getValue(), EafcDeliverTaskConstant.Status.IN_PROGRESS.getValue()));
                // The stop path continues only if the selected task is PENDING or IN_PROGRESS; a
                // FAILED or COMPLETED selection ends here.
                if (!hasProcessing) {
                    this.getView().showTipNotification("任务已执行完成，无需停止");
                    return;
                }
                // The confirm box does not block. The stop itself runs in confirmCallBack once the
                // box returns with the stop callback id.
                this.getView().showConfirm(CONFIRM_TIP_STOP, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener(CALLBACK_ID_STOP, this));
                break;
            case "eafc_bar_restart":
                // 重新执行
                selectedRows = this.getSelectedRows();
                if (CollectionUtils.isEmpty(selectedRows)) {
                    this.getView().showTipNotification("请选择一条数据");
                    return;
                }
                primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
                if (primaryKeyValues != null && primaryKeyValues.length > 1) {
                    this.getView().showTipNotification("只允许选择一条数据");
                    return;
                }
                //判断是否存在失败状态数据
                boolean hasFailed = this.existTasks(primaryKeyValues,
                        Lists.newArrayList(EafcDeliverTaskConstant.Status.FAILED.getValue()));
                // Restart needs the selected task itself to be FAILED, even though the restart
                // then acts on every failed task of its apply number.
                if (!hasFailed) {
                    this.getView().showTipNotification("无移交失败的数据，无需重新执行");
                    return;
                }
                this.getView().showConfirm(CONFIRM_TIP_RESTART, MessageBoxOptions.YesNo, ConfirmTypes.Default,
                        new ConfirmCallBackListener(CALLBACK_ID_RESTART, this));
                break;
            default:
                break;
        }
    }

    /**
     * 消息弹框回调
     *
     * @param messageBoxClosedEvent
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Callbacks with any other id, including those meant for the base class, are ignored after
        // the super call.
        if (!StringUtils.equals(messageBoxClosedEvent.getCallBackId(), CALLBACK_ID_STOP) && !StringUtils.equals(messageBoxClosedEvent.getCallBackId(), CALLBACK_ID_RESTART)) {
            return;
        }
        if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), CALLBACK_ID_STOP)) {
            // 是
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // 停止任务
                Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
                // The selection is read again when the box closes, so this assumes it has not
                // changed since the click; a No answer skips everything.
                stop(primaryKeyValues[0]);
                this.getView().showSuccessNotification("执行成功");
                // The list is refreshed so the rows show the statuses just saved.
                getView().invokeOperation("refresh");
            }
        } else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), CALLBACK_ID_RESTART)) {
            // 是
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                //重新执行
                Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
                // The success tip confirms that the status changes were saved and the delivery was
                // launched. Delivery itself continues on the background thread.
                restart(primaryKeyValues[0]);
                this.getView().showSuccessNotification("执行成功");
                getView().invokeOperation("refresh");
            }
        }

    }

    /**
     * 判断所选任务中是否存在指定状态的任务
     *
     * @param pks
     * @param statusList
     */
    private boolean existTasks(Object[] pks, List<String> statusList) {
        // Both filters are passed together, so a row must match an id and a status. For example,
        // one FAILED task checked against PENDING and IN_PROGRESS gives no rows, so the method
        // returns false.
        QFilter idFilter = new QFilter("id", QCP.in, Arrays.asList(pks));
        QFilter statusFilter = new QFilter("eafc_status", QCP.in, statusList);
        DynamicObject[] objects = BusinessDataServiceHelper.load("eafc_deliver_task", "id", new QFilter[]{idFilter,statusFilter});
        if (objects != null && objects.length > 0) {
            return true;
        }
        return false;
    }

    /**
     * 重新执行
     *
     * @param pk
     */
    private void restart(Object pk) {
        // The task is loaded only to get its apply number. The changes below apply to all tasks
        // with that apply number, not just the selected row.
        DynamicObject object = BusinessDataServiceHelper.loadSingle(pk, "eafc_deliver_task");
        String applyNo = object.getString("eafc_apply_no");
        // 配置表(eafc_deliver_config)，将eafc_close_flag字段修改为”2“
        DynamicObject configObject = BusinessDataServiceHelper.loadSingle("eafc_deliver_config", "id, eafc_close_flag", new QFilter[]{new QFilter("eafc_apply_no", QCP.equals, applyNo)});
        // Setting the close flag to NO ("2") reverses what stop wrote. It is stored in the config
        // record and in DeliverUtil before any task is reset or delivery restarts.
        configObject.set("eafc_close_flag", NO);
        SaveServiceHelper.save(new DynamicObject[]{configObject});
        DeliverUtil.putCloseFlag(applyNo, NO);

        //移交任务表(eafc_deliver_task)，将eafc_apply_no=eafc_apply_no且eafc_status=FAILED的数据状态改为PENDING，原因清空 FAILED-移交失败 PENDING-待移交
        QFilter applyNoFilter = new QFilter("eafc_apply_no", QCP.equals, applyNo);
        QFilter failedStatusFilter = new QFilter("eafc_status", QCP.equals, EafcDeliverTaskConstant.Status.FAILED.getValue());
        // All FAILED tasks of the apply number are loaded, with the status and reason fields
        // needed for the update below.
        DynamicObject[] failedTasks = BusinessDataServiceHelper.load("eafc_deliver_task", "id, eafc_apply_no, eafc_status, eafc_reason", new QFilter[]{applyNoFilter, failedStatusFilter});
        for (DynamicObject task : failedTasks) {
            task.set("eafc_status", EafcDeliverTaskConstant.Status.PENDING.getValue());
            // The failure reason is blanked so rerun tasks no longer show the message from their
            // last failure.
            task.set("eafc_reason", "");
        }
        SaveServiceHelper.save(failedTasks);

        // 异步执行移交
        ThreadPools.executeOnceIncludeRequestContext("DeliverTaskListPlugin",
                ()->{
                    // The call runs on a pool thread that carries the request context. The plugin
                    // returns without waiting, so its result is not shown on this page.
                    VolumeDeliverService.getInstance().execute(applyNo);
                });
    }

    /**
     * 创建移交任务
     *
     * @param applyNo      申请单号
     * @param deliverType  移交类型
     */
    private void createTask(String applyNo, String deliverType) {
        // Builds a realtime scheduled job that runs DeliverApplyTask with the apply number and
        // delivery type as its params.
        LOGGER.info("DeliverTaskListPlugin 创建移交任务, applyNo:{}, deliverType:{}", applyNo, deliverType);
        try {
            Map<String, Object> taskParams = new HashMap<>(4);
            taskParams.put("applyNo", applyNo);
            taskParams.put("deliverType", deliverType);

            JobInfo jobInfo = new JobInfo();
            // The job runs as the current user. A user id that is not numeric throws here and is
            // caught by the handler below.
            jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
            jobInfo.setAppId("eafc_fm");
            jobInfo.setNumber("eafc_deliver_apply_task");
            jobInfo.setJobType(JobType.REALTIME);
            jobInfo.setParams(taskParams);
            jobInfo.setTaskClassname(DeliverApplyTask.class.getName());
            // 允许并发执行
            jobInfo.setRunConcurrently(true);

            ScheduleServiceHelper.dispatch(jobInfo);
        } catch (Exception e) {
            // Any failure while building or dispatching is logged and not rethrown, so the caller
            // gets no signal that no job was created.
            LOGGER.error("DeliverTaskListPlugin 创建移交任务失败", e);
        }
    }

    /**
     * 停止移交任务
     *
     * @param pk
     */
    public void stop(Object pk) {
        //任务表(eafc_deliver_task)，将eafc_status=PENDING待移交和IN_PROGRESS移交中的数据的状态改为FAILED - 移交失败

        //配置表(eafc_deliver_config)，将eafc_close_flag字段修改为”1“
        DynamicObject taskObject = BusinessDataServiceHelper.loadSingle(pk, "eafc_deliver_task");
        // As in restart, the selected task only supplies the apply number whose tasks and config
        // are changed.
        String applyNo = taskObject.getString("eafc_apply_no");

        DynamicObject configObject = BusinessDataServiceHelper.loadSingle("eafc_deliver_config", "id, eafc_close_flag", new QFilter[]{new QFilter("eafc_apply_no", QCP.equals, applyNo)});
        // Setting the close flag to YES ("1") marks the apply number as closed, both in its config
        // record and in DeliverUtil, before the tasks are marked failed.
        configObject.set("eafc_close_flag", YES);
        SaveServiceHelper.save(new DynamicObject[]{configObject});
        DeliverUtil.putCloseFlag(applyNo, YES);

        // 修改已有数据为终止
        updateTaskFail(applyNo);
    }

    /**
     * 根据申请单更新状态待处理中为终止的数据
     *
     * @param applyNo 申请单号
     */
    public void updateTaskFail(String applyNo) {
        // PENDING and IN_PROGRESS tasks are the ones switched to FAILED, which matches what the
        // stop check in itemClick looks for.
        QFilter statusQf = new QFilter("eafc_status", QCP.in, Lists.newArrayList(
                EafcDeliverTaskConstant.Status.PENDING.getValue(),
                EafcDeliverTaskConstant.Status.IN_PROGRESS.getValue()));
        QFilter applyQf = new QFilter("eafc_apply_no", QCP.equals, applyNo);
        // At most 1000 matching ids are read per call, highest id first. Matching rows beyond that
        // count keep their status.
        DynamicObject[] tasks = BusinessDataServiceHelper.load("eafc_deliver_task", "id", new QFilter[]{statusQf, applyQf}, "id desc", 1000);
        // With no matching tasks there is nothing to reload or save.
        if (tasks.length == 0) {
            return;
        }
        // 按主键重新加载完整数据
        tasks = BusinessDataServiceHelper.load(Arrays.stream(tasks).map((v) -> v.get("id")).toArray(), BusinessDataServiceHelper.newDynamicObject("eafc_deliver_task").getDynamicObjectType());
        for (DynamicObject task : tasks) {
            task.set("eafc_status", EafcDeliverTaskConstant.Status.FAILED.getValue());
            // The fixed reason "移交任务终止" lets stopped tasks be told apart from other failures.
            task.set("eafc_reason", "移交任务终止");
        }
        SaveServiceHelper.save(tasks);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        String status = showParameter.getCustomParam("eafc_status");
        // If the opener passed no status param, both buttons stay visible.
        if (StringUtils.isEmpty(status)) {
            return;
        }
        // IN_PROGRESS hides restart, COMPLETED hides both buttons and FAILED hides stop. PENDING
        // or any other value leaves both visible.
        if (status.equals(EafcDeliverTaskConstant.Status.IN_PROGRESS.getValue())) {
            // 移交中可执行停止
            this.getView().setVisible(false, new String[]{"eafc_bar_restart"});
        } else if (status.equals(EafcDeliverTaskConstant.Status.COMPLETED.getValue())) {
            // 已完成隐藏按钮
            this.getView().setVisible(false, new String[]{"eafc_bar_stop", "eafc_bar_restart"});
        } else if (status.equals(EafcDeliverTaskConstant.Status.FAILED.getValue())) {
            //移交失败隐藏停止
            this.getView().setVisible(false, new String[]{"eafc_bar_stop"});
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Each close sends the string "close" back to the parent form, whatever was done on this
        // page.
        getView().returnDataToParent("close");
    }
}
