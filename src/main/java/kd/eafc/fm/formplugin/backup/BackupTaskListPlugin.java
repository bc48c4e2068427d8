/*
 * Drives the backup task list toolbar: stop and restart act on a single selected task, and a third
 * button opens a download-management list. Stop and restart each check that exactly one row is
 * selected, use existTasks to confirm that row is in a relevant status, then ask for confirmation.
 * The work itself runs in confirmCallBack, which routes by callback id and, on Yes, acts on the
 * still-selected row. Both actions are keyed by the task's application number, so they affect
 * every task sharing that number and not just the selected one. The list is refreshed afterwards.
 */
package kd.eafc.fm.formplugin.backup;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.eafc.common.constant.fm.FpyBackupTaskConstant.Billstatus;
import kd.eafc.common.plugin.AbstractCommonListPlugin;
import kd.eafc.fm.task.BackupApplyTask;
import kd.eafc.fm.utils.BackupUtil;

import org.apache.commons.lang.StringUtils;

public class BackupTaskListPlugin extends AbstractCommonListPlugin
{
	private static final Log		LOGGER					= LogFactory.getLog(BackupTaskListPlugin.class);
	/**
	 * Callback ids link each showConfirm call to its branch in confirmCallBack, so both places
	 * must use the same constants.
	 */
	private static final String		CALLBACK_ID_STOP		= "stop";
	private static final String		CALLBACK_ID_RESTART		= "restart";
	private static final String		CONFIRM_TIP_STOP			= "该执行会将相同申请单的所有待备份/备份中的任务停止，是否继续执行？";
	private static final String		CONFIRM_TIP_RESTART		= "该执行会将相同申请单的所有备份失败的任务重新执行，是否继续执行？";
	@Override
	public void itemClick(ItemClickEvent evt) 
	{
		super.itemClick(evt);
		final String itemKey = evt.getItemKey();
		
		// Item keys not listed here get no handling beyond the superclass call.
		switch (itemKey)
		{
			case "fpy_stop":
			{
				ListSelectedRowCollection selectedRows = getSelectedRows();
				if (CollectionUtils.isEmpty(selectedRows))
				{
					getView().showTipNotification("请选择一条数据");
					return;
				}
				// More than one key is rejected, and the empty check above already returned, so
				// only a single-row selection continues.
				Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
				if (primaryKeyValues != null && primaryKeyValues.length > 1)
				{
					getView().showTipNotification("只允许选择一条数据");
					return;
				}

				// 若该任务都已经备份成功或者失败了，不需要停止
				if (!existTasks(primaryKeyValues,
						Lists.newArrayList(Billstatus.WAITING_BACKUP.getValue(), Billstatus.BACKING_UP.getValue())))
				{
					getView().showTipNotification("任务已执行完成，无需停止");
					return;
				}
				
				// Nothing changes yet; the stop runs in confirmCallBack only after the user
				// answers Yes.
				getView().showConfirm(CONFIRM_TIP_STOP, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CALLBACK_ID_STOP, this));
				
				break;
			}
			case "fpy_restart":
			{
				//重新执行，重新启动选择的数据
				ListSelectedRowCollection selectedRows = getSelectedRows();
				if (CollectionUtils.isEmpty(selectedRows))
				{
					getView().showTipNotification("请选择一条数据");
					return;
				}
				Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
				if (primaryKeyValues != null && primaryKeyValues.length > 1)
				{
					getView().showTipNotification("只允许选择一条数据");
					return;
				}

				// Restart is offered only when the selected task itself is in the failed status.
				if (!existTasks(primaryKeyValues, Lists.newArrayList(Billstatus.BACKUP_FAILED.getValue())))
				{
					getView().showTipNotification("无备份失败的数据，无需重新执行");
					return;
				}
				
				getView().showConfirm(CONFIRM_TIP_RESTART, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener(CALLBACK_ID_RESTART, this));
				
				break;
			}
			case "fpy_download_view":
			{
				//备份文件管理
				this.openDownloadListPage();
				break;
			}
		}
	}

	/**
	 * Opens the list in a new main tab, filtered to records whose eafc_opt_user equals the current
	 * user; the user id string is parsed as a long, so a non-numeric id would throw
	 * NumberFormatException.
	 */
	private void openDownloadListPage()
	{
		ListShowParameter lsp = new ListShowParameter();
		lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		lsp.setFormId("bos_list");
		lsp.setBillFormId("eafc_download_mag");
		ListFilterParameter listFilterParameter = new ListFilterParameter();
		listFilterParameter.setFilter(new QFilter("eafc_opt_user", "=", Long.parseLong(RequestContext.get().getUserId())));
		lsp.setListFilterParameter(listFilterParameter);
		getView().showForm(lsp);
	}

	// 所选任务中是否存在处于给定状态的任务
	private boolean existTasks(Object[] pks, List<String> statusList)
	{
		// Loads only the id field and returns true if at least one record matches both the key set
		// and the status list; pks must be non-null, because Arrays.asList rejects a null array.
		QFilter idFilter = new QFilter("id", "in", Arrays.asList(pks));
		QFilter statusFilter = new QFilter("billstatus", "in", statusList);
		DynamicObject[] objects = BusinessDataServiceHelper.load("fpy_backup_task", "id",
				new QFilter[]
				{ idFilter, statusFilter });
		if (objects != null && objects.length > 0)
		{
			return true;
		}
		return false;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) 
	{
		super.confirmCallBack(messageBoxClosedEvent);
		// Answers from any other confirmation dialog are ignored here.
		if (!StringUtils.equals(messageBoxClosedEvent.getCallBackId(), CALLBACK_ID_STOP)
				&& !StringUtils.equals(messageBoxClosedEvent.getCallBackId(), CALLBACK_ID_RESTART))
		{
			return;
		}

		if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), CALLBACK_ID_STOP))
		{
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes)
			{
				// Uses the first key of the current selection; the click handler already limited
				// the selection to one row.
				Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
				stop(primaryKeyValues[0]);
				getView().showSuccessNotification("执行成功");
				getView().invokeOperation("refresh");
			}
		}
		else if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), CALLBACK_ID_RESTART))
		{
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes)
			{
				Object[] primaryKeyValues = getSelectedRows().getPrimaryKeyValues();
				restart(primaryKeyValues[0]);
				getView().showSuccessNotification("执行成功");
				getView().invokeOperation("refresh");
			}
		}
	}

	/**
	 * 终止备份
	 */
	public void stop(Object pk)
	{
		// The task is loaded only to read its application number; the close flag and the status
		// update are both keyed by that number.
		final DynamicObject taskObject = BusinessDataServiceHelper.loadSingle(pk, "fpy_backup_task");
		final String applyNo = taskObject.getString("fpy_apply_no");
		BackupUtil.putCloseFlag(applyNo,BackupUtil.YES);
		// 直接将任务状态置为备份失败
		updateTaskFail(applyNo);
		
	}

	/**
	 * 将申请单为applyNo的所有待备份和备份中的备份任务更新为备份失败
	 */
	public void updateTaskFail(String applyNo)
	{
		// 每次最多处理1000条，1000条必须全部更新完成
		QFilter statusQf = new QFilter("billstatus", "in",
				Lists.newArrayList(Billstatus.WAITING_BACKUP.getValue(), Billstatus.BACKING_UP.getValue()));
		QFilter applyQf = new QFilter("fpy_apply_no", "=", applyNo);
		// Fetches ids only, newest first, capped at 1000 rows per call; if none match, nothing is
		// saved.
		DynamicObject[] tasks = BusinessDataServiceHelper.load("fpy_backup_task", "id",
				new QFilter[]
				{ statusQf, applyQf }, "id desc", 1000);
		if (tasks.length == 0)
		{
			return;
		}
		// Reloads the matched ids with the full entity type, so the objects passed to save carry
		// all fields and not just id.
		tasks = BusinessDataServiceHelper.load(
				Arrays.stream(tasks).map(v -> v.get("id")).toArray(),
				BusinessDataServiceHelper.newDynamicObject("fpy_backup_task").getDynamicObjectType());
		for (DynamicObject task : tasks)
		{
			task.set("billstatus", Billstatus.BACKUP_FAILED.getValue());
			task.set("fpy_reason", "备份任务终止");
		}

		// The whole batch is saved in one call.
		SaveServiceHelper.save(tasks);
	}

	/**
	 * 重启
	 */
	private void restart(Object pk)
	{
		// As in stop, the selected task only supplies the application number.
		DynamicObject object = BusinessDataServiceHelper.loadSingle(pk, "fpy_backup_task");
		String applyNo = object.getString("fpy_apply_no");

		// This undoes the YES flag that stop sets, and it runs before the statuses are reset and
		// the job is dispatched.
		BackupUtil.putCloseFlag(applyNo,BackupUtil.NO);

		// 把业务状态为备份失败的数据，变更为待备份，备份失败原因置为空
		QFilter applyNoFilter = new QFilter("fpy_apply_no", "=", applyNo);
		QFilter failedStatusFilter = new QFilter("billstatus", "=", Billstatus.BACKUP_FAILED.getValue());
		// Unlike updateTaskFail, there is no row cap here: every failed task with this number is
		// loaded, with just the fields being changed.
		DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("fpy_backup_task",
				"id, fpy_apply_no, billstatus, fpy_reason",
				new QFilter[]
				{ applyNoFilter, failedStatusFilter });
		for (DynamicObject task : dynamicObjects)
		{
			task.set("billstatus", Billstatus.WAITING_BACKUP.getValue());
			task.set("fpy_reason", "");
		}
		// Statuses are saved before createTask runs, so a dispatch failure leaves them as waiting.
		SaveServiceHelper.save(dynamicObjects);


		// 重新创建备份任务
		createTask(applyNo);

	}

	private void createTask(String billNo)
	{
		// Dispatches a realtime scheduled job that runs BackupApplyTask with billNo as its only
		// parameter, as the current user, with concurrent runs allowed. Any exception, including a
		// non-numeric user id, is logged and rethrown as KDBizException.
		LOGGER.info("BackupTaskListPlugin 创建备份任务, billNo:{}", billNo);
		try
		{
			// 创建即时任务，去执行备份任务
			Map<String, Object> taskParams = new HashMap<>(4);
			taskParams.put("billNo", billNo);
			JobInfo jobInfo = new JobInfo();
			jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
			jobInfo.setAppId("eafc_fm");
			jobInfo.setNumber("fpy_backup_task");
			jobInfo.setJobType(JobType.REALTIME);
			jobInfo.setParams(taskParams);
			jobInfo.setTaskClassname(BackupApplyTask.class.getName());
			jobInfo.setRunConcurrently(true);
			ScheduleServiceHelper.dispatch(jobInfo);
		}
		catch (Exception e)
		{
			LOGGER.error("BackupTaskListPlugin 创建备份任务失败", e);
			throw new KDBizException("创建备份任务失败：" + e.getMessage());
		}
	}
}
