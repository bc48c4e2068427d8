/*
 * On submit, for each bill, loads every volume matching the bill's archive, status, entry category
 * numbers, book types and month range. It saves one fpy_backup_task record per volume, and each
 * task lists the volume's linked base bills as item rows. After the operation's transaction step,
 * it dispatches one realtime scheduled job per submitted bill, carrying only the bill number. Task
 * numbers come from a daily counter in the shared cache.
 */
package kd.eafc.fm.formplugin.backup;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.constant.fm.FpyBackupTaskConstant;
import kd.eafc.common.dto.archive.ArchiveRelationFileDto;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.VolumeUtil;
import kd.eafc.fm.task.BackupApplyTask;

import org.apache.commons.collections.CollectionUtils;

public class BackupOpPlugin extends AbstractOperationServicePlugIn {

    private static final Log LOGGER = LogFactory.getLog(BackupOpPlugin.class);
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");

    /**
     * Prefix of the per-day task counter key; getTaskNo appends the date.
     */
    public static final String REDIS_TASK_KEY = "backup:task:no";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        EafcUtil.addFields(e, this.billEntityType);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String optKey = e.getOperationKey();
        DynamicObject[] objects = e.getDataEntities();
        // Task records are written only for submit, from within the operation's transaction step.
        if ("submit".equals(optKey)) {
            for (DynamicObject backupObj : objects) {
                saveTaskLog(backupObj);
            }
        }
    }

    private void saveTaskLog(DynamicObject backupObj) {
        // The archive field is read without a null check, so a submitted bill must have an archive
        // selected.
        Long arcOrgId = backupObj.getDynamicObject("fpy_general_archive").getLong("id");
        DynamicObjectCollection entryCollection = backupObj.getDynamicObjectCollection("fpy_entryentity");
        // Only categories present in the entry are backed up. An empty entry gives an empty "in"
        // list.
        List<String> categoryNoList = entryCollection.stream()
            .map(entry -> entry.getString("fpy_category_no")).collect(Collectors.toList());
        List<Long> bookTypeIds = getBookTypeIds(backupObj.getDynamicObjectCollection("fpy_mul_book_type"));
        Date startTime = backupObj.getDate("fpy_start_time");
        // Uses the same month-end widening as the form's category query, so the volumes loaded
        // here match the ones counted there.
        Date endTime = DateUtils.getLastDateOfMonth(backupObj.getDate("fpy_end_time"));
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("eafc_arcorg", "=", arcOrgId));
        filters.add(new QFilter("eafc_volume_stauts", "=", EafcVolumeConstant.VolumeStauts.VAR_8.getValue()));
        filters.add(new QFilter("eafc_eafc_business.number", "in", categoryNoList));
        if (CollectionUtils.isNotEmpty(bookTypeIds)) {
            filters.add(new QFilter("eafc_eafc_book_type", "in", bookTypeIds));
        }
        filters.add(new QFilter("eafc_billdatestart", ">=", startTime));
        filters.add(new QFilter("eafc_billdateend", "<=", endTime));

        DynamicObject[] volumes = BusinessDataServiceHelper.load("eafc_volume", "id, eafc_eafc_business, eafc_arcorg, eafc_eafc_book_type", filters.toArray(new QFilter[0]));
        // If no volume matches, no task records are created for this bill.
        if (volumes == null || volumes.length == 0) {
            return;
        }
        List<DynamicObject> logList = new ArrayList<>();
        for (DynamicObject volume : volumes) {
            Long volumeId = volume.getLong("id");
            DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("fpy_backup_task");
            dynamicObject.set("fpy_apply_no", backupObj.getString("billno"));
            // Each volume gets its own task number, so one bill can consume many counter values.
            dynamicObject.set("billno", getTaskNo());
            dynamicObject.set("billstatus", FpyBackupTaskConstant.Billstatus.VAR_A.getValue());
            dynamicObject.set("creator", backupObj.getDynamicObject("creator"));
            dynamicObject.set("fpy_volume_relationid", volumeId);
            dynamicObject.set("eafc_arcorg", volume.getDynamicObject("eafc_arcorg"));
            dynamicObject.set("eafc_business", volume.getDynamicObject("eafc_eafc_business"));
            dynamicObject.set("eafc_book_type", volume.getDynamicObject("eafc_eafc_book_type"));
            DynamicObjectCollection itemCollection = dynamicObject.getDynamicObjectCollection("entryentity");
            // Fills the new task's item rows from the files linked to this volume before the task
            // is saved.
            setTaskLogItem(itemCollection, volumeId);
            logList.add(dynamicObject);
        }
        // All tasks for one bill are saved in a single call.
        SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));
    }

    /**
     * Collects the primary key of each selected book type, returning an empty list when none are
     * selected.
     */
    public List<Long> getBookTypeIds(DynamicObjectCollection bookTypeCollection) {
        List<Long> bookTypeIds = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(bookTypeCollection)) {
            for (DynamicObject row : bookTypeCollection) {
                DynamicObject basedataObj = row.getDynamicObject("fbasedataid");
                Long basedataId = (Long) basedataObj.getPkValue();
                bookTypeIds.add(basedataId);
            }
        }
        return bookTypeIds;
    }

    /**
     * Adds one item row per base bill linked to the volume, copying its archive number, file code,
     * sign, business type, archive, book type, period, status and shelf location. The row keeps
     * the bill's primary key as the relation id. If there is no relation data or no linked ids, no
     * rows are added.
     */
    public void setTaskLogItem(DynamicObjectCollection itemCollection, Long volumeId) {
        ArchiveRelationFileDto archiveDto = VolumeUtil.getVolumeArchiveRelationFiles(volumeId);
        if (null != archiveDto && CollectionUtils.isNotEmpty(archiveDto.getVoucherOrOtherIds())) {
            Set<Object> idSet = archiveDto.getVoucherOrOtherIds();
            DynamicObject[] baseBills = BusinessDataServiceHelper.load(idSet.toArray(), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
            if (baseBills != null && baseBills.length > 0) {
                for (DynamicObject baseBill : baseBills) {
                    DynamicObject item = itemCollection.addNew();
                    item.set("fpy_relation_id", baseBill.getPkValue());
                    item.set("eafc_archivenum", baseBill.getString("eafc_archivenum"));
                    item.set("eafc_file_code", baseBill.getString("eafc_file_code"));
                    item.set("eafc_file_sign", baseBill.getString("eafc_file_sign"));
                    item.set("eafc_business_type", baseBill.getDynamicObject("eafc_business"));
                    item.set("eafc_arcorg_bill", baseBill.getDynamicObject("eafc_arcorg"));
                    item.set("eafc_book_type_bill", baseBill.getDynamicObject("eafc_book_type"));
                    item.set("eafc_period", baseBill.getDate("eafc_period"));
                    item.set("eafc_entity_status", baseBill.getString("eafc_entity_status"));
                    item.set("eafc_shelf_location_obj", baseBill.getDynamicObject("eafc_shelf_location_obj"));
                }
            }
        }
    }

    /**
     * Builds "BFRW_" plus the date plus a counter padded to six digits. For date string D and
     * counter 42 the result is BFRW_D000042. The expiry of 86400 seconds is reset on each call.
     */
    private String getTaskNo() {
        String date = DateUtils.getDate("yyyyMMdd");
        long incr = CACHE.incrBy(REDIS_TASK_KEY + date, 1);
        CACHE.expireAfter(REDIS_TASK_KEY + date, 86400);
        return String.format("BFRW_%s%06d", date, incr);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String optKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // 提交 生成备份任务
        if ("submit".equals(optKey)) {
            for (DynamicObject object : dataEntities) {
                // One job per submitted bill; the job looks up the bill's data by its number.
                createTask(object.getString("billno"));
            }
        }
    }

    private void createTask(String billNo) {
        LOGGER.info("BackupOpPlugin 创建备份任务, billNo:{}", billNo);
        try {
            Map<String, Object> taskParams = new HashMap<>(4);
            taskParams.put("billNo", billNo);
            JobInfo jobInfo = new JobInfo();
            // The job runs as the submitting user, whose id is parsed from the request context as
            // a long.
            jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
            jobInfo.setAppId("eafc_fm");
            jobInfo.setNumber("fpy_backup_task");
            jobInfo.setJobType(JobType.REALTIME);
            jobInfo.setParams(taskParams);
            jobInfo.setTaskClassname(BackupApplyTask.class.getName());
            // Concurrent runs are allowed, so bills submitted close together do not wait on each
            // other's jobs.
            jobInfo.setRunConcurrently(true);
            ScheduleServiceHelper.dispatch(jobInfo);
        } catch (Exception e) {
            // Any failure while building or dispatching the job is logged and rethrown as a
            // business exception carrying the original message, which fails the operation.
            LOGGER.error("BackupOpPlugin 创建备份任务失败", e);
            throw new KDBizException("创建备份任务失败：" + e.getMessage());
        }
    }
}
