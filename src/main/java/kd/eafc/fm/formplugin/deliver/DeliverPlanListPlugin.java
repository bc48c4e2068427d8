/*
 * Handles the list's "test" operation after it has run. It checks that exactly one transfer plan
 * row is selected and passes that row's key to createDeliverPlanTask. That method dispatches a
 * realtime scheduled job that runs DeliverPlanTask with the plan id, the current user, the form id
 * and the organization id. Any other operation key is ignored.
 */
package kd.eafc.fm.formplugin.deliver;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.eafc.fm.task.DeliverPlanTask;

/**
 * @Description: 移交方案列表界面插件
 **/
public class DeliverPlanListPlugin extends AbstractListPlugin {

    private static final Log log = LogFactory.getLog(DeliverPlanListPlugin.class);

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String opKey = evt.getOperateKey();
        // The selected rows are read before the switch, so they are fetched for every operation
        // key.
        ListSelectedRowCollection selectedRows = ((IListView) getView()).getSelectedRows();
        switch (opKey) {
            //测试用：执行所选移交方案
            case "test": {
                // Nothing is dispatched with an empty selection; the user only sees a tip.
                if (CollectionUtils.isEmpty(selectedRows)) {
                    getView().showTipNotification("请选择数据！");
                    return;
                }
                // More than one selected row is also rejected, because only one plan is run per
                // job.
                if (selectedRows.size() > 1) {
                    getView().showTipNotification("最多只能选择一条数据！");
                    return;
                }
                // The primary key of the single selected row becomes the plan id passed to the
                // job.
                createDeliverPlanTask(selectedRows.getPrimaryKeyValues()[0]);
                break;

            }
            default:
                break;
        }


    }

    /**
     * 执行后台任务：执行档案移交方案
     *
     * @param deliverPlanId 移交方案id
     */
    private void createDeliverPlanTask(Object deliverPlanId) {
        log.info("开始执行移交方案, 移交方案ID:{}", deliverPlanId);
        try {
            Map<String, Object> taskParams = new HashMap<>(16);
            RequestContext context = RequestContext.get();
            taskParams.put("deliverPlanId", deliverPlanId);
            // The user id is stored as the context returns it; the job's run-as user below needs
            // it parsed to a long.
            taskParams.put("optUserId", context.getUserId());
            taskParams.put("formId", "eafc_deliver_info");
            taskParams.put("forgId", context.getOrgId());
            // The job's app id comes from the service app of the list's own show parameter.
            String routeAppId = getView().getFormShowParameter().getServiceAppId();
            JobInfo jobInfo = new JobInfo();
            jobInfo.setRunByUserId(Long.parseLong(context.getUserId()));
            jobInfo.setAppId(routeAppId);
            jobInfo.setNumber("eafm_deliver_plan_task");
            jobInfo.setJobType(JobType.REALTIME);
            jobInfo.setParams(taskParams);
            jobInfo.setTaskClassname(DeliverPlanTask.class.getName());
            // Concurrent runs are turned off for this job, so separate runs of it are not executed
            // in parallel.
            jobInfo.setRunConcurrently(false);
            ScheduleServiceHelper.dispatch(jobInfo);
        } catch (Exception e) {
            // Any failure is logged, including a user id that cannot be parsed or a failed
            // dispatch, and then rethrown as a business exception that carries the cause's
            // message.
            log.error("移交方案执行异常, exp :{}", e);
            throw new KDBizException("移交方案执行异常：" + e.getMessage());
        }
    }


}
