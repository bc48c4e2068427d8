/*
 * Backs up the archive volumes queued under one apply number, which is passed in as billNo. Each
 * round loads up to 1000 backup-task records in status VAR_A for that apply number and turns each
 * into a VolumeCatalogueEntity with its base-bill items. It then marks those records VAR_B, saves
 * them, submits one VolumeBackupTask per entity to a shared thread pool and waits on a latch.
 * Rounds repeat until no queued records remain or BackupUtil.isClosed reports the apply number
 * closed. Any exception ends the run and marks every VAR_A or VAR_B record of the apply number
 * VAR_D with the error message as reason.
 */
package kd.eafc.fm.task;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.common.constant.fm.FpyBackupTaskConstant;
import kd.eafc.common.helper.ConfigHelper;
import kd.eafc.common.util.EafcOrgUtil;
import kd.eafc.fm.model.BaseBillCatalogueEntity;
import kd.eafc.fm.model.ReceiverConfigEntity;
import kd.eafc.fm.model.VolumeCatalogueEntity;
import kd.eafc.fm.service.VolumeDeliverService;
import kd.eafc.fm.utils.BackupUtil;
import kd.eafc.fm.utils.DeliverUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description 档案备份Task
 */
public class BackupApplyTask extends AbstractTask {

    private static Log logger = LogFactory.getLog(BackupApplyTask.class);

    /**
     * Used only by changeValue to look up department names and the business, category and
     * archive-type codes and descriptions.
     */
    VolumeDeliverService service = VolumeDeliverService.getInstance();

    private static final String OP_BACKUP = "备份";

    private static final int BATCH_SIZE = 1000;

    /**
     * The pool is static, so every run of this task in the JVM shares it. Its size comes from
     * config key backup_threads and defaults to 10 when the value is empty; a non-numeric value
     * makes Integer.valueOf throw while the class initialises.
     */
    private static final ExecutorService executeService = ThreadPools.newExecutorService("fpy_backup", Integer
            .valueOf(ConfigHelper.getValueIfEmpty("backup_threads", "10")));

    /**
     * 86400 seconds, or 24 hours: the longest executeBackup waits for one batch.
     */
    private static final int TIMEOUT = 86400;

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // Without parameters there is no apply number, so the run ends quietly.
        if (null == map || map.isEmpty()) {
            return;
        }

        // Here the apply number arrives under key billNo, while DeliverApplyTask reads applyNo.
        String applyNo = (String)map.get("billNo");

        long startTime = System.currentTimeMillis();
        logger.info("档案备份-开始执行，参数={}，开始时间={}", map, startTime);

        try {
            while (true) {
                // getPrepareVolume saves its records as VAR_B before returning, so the next call
                // moves on to records not yet taken; that is what lets this loop advance.
                List<VolumeCatalogueEntity> logList = getPrepareVolume(applyNo);
                if (logList.size() == 0) {
                    logger.info("无待备份数据，不处理");
                    break;
                }
                executeBackup(logList);

                // Checked only after a batch has been waited on, so closing the apply number stops
                // the run after the batch in hand.
                boolean closed = BackupUtil.isClosed(applyNo);
                if (closed) {
                    break;
                }
            }

            logger.info("档案备份-结束执行，耗时={}", (System.currentTimeMillis() - startTime));

        } catch (Exception e) {
            logger.error("档案备份执行报错，日志信息：{}", e);
            // The exception message is cut down by DeliverUtil.truncateString with a limit of 500
            // before it is stored as the failure reason.
            updateTaskFail(applyNo, DeliverUtil.truncateString(e.getMessage(), 500));
        }
    }

    private void executeBackup(List<VolumeCatalogueEntity> logList) {
        // One count per entity; each VolumeBackupTask is given the latch, and await below returns
        // when the count reaches zero or TIMEOUT passes.
        CountDownLatch latch = new CountDownLatch(logList.size());
        for (VolumeCatalogueEntity entity : logList) {
            VolumeBackupTask task = new VolumeBackupTask(entity, latch);
            if (!executeService.isShutdown()) {
                executeService.submit(task);
            } else {
                logger.info("线程池已关闭，无法提交新任务");
            }
        }
        logger.info("备份任务已提交");
        try {
            // The boolean result of await is ignored, so after a timeout execute goes on to the
            // next batch whether or not all tasks have finished.
            latch.await(TIMEOUT, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            logger.error("executeBackup thread interrupted", e);
            // Restores the interrupt flag for the caller; the method still returns normally and
            // the outer loop continues.
            Thread.currentThread().interrupt();
        }
    }

    private List<VolumeCatalogueEntity> getPrepareVolume(String applyNo) {
        long startTime = System.currentTimeMillis();

        QFilter statusQf = new QFilter("billstatus", "in", Lists
                .newArrayList(FpyBackupTaskConstant.Billstatus.VAR_A.getValue()));
        QFilter applyQf = new QFilter("fpy_apply_no", "=", applyNo);
        // The first query fetches ids only, newest id first and at most BATCH_SIZE of them; the
        // reload below brings the full records, including entryentity.
        DynamicObject[] tasks = BusinessDataServiceHelper.load("fpy_backup_task", "id",
                new QFilter[] {statusQf, applyQf}, "id desc", BATCH_SIZE);
        if (tasks.length == 0) {
            return new ArrayList<>();
        }

        tasks = BusinessDataServiceHelper.load(Arrays.stream(tasks).map(item -> item.get("id")).toArray(),
                BusinessDataServiceHelper.newDynamicObject("fpy_backup_task").getDynamicObjectType());
        List<VolumeCatalogueEntity> logList = Lists.newArrayListWithExpectedSize(tasks.length);
        for (DynamicObject task : tasks) {
            // 查询卷内信息
            Long volumeId = task.getLong("fpy_volume_relationid");
            DynamicObject volume = BusinessDataServiceHelper.loadSingle(volumeId, "eafc_volume");
            if (volume == null) {
                continue;
            }
            // 查询基础单据信息
            DynamicObjectCollection itemCollection = task.getDynamicObjectCollection("entryentity");
            DynamicObject[] baseBillCollection = null;
            if (CollectionUtils.isNotEmpty(itemCollection)) {
                // fpy_relation_id is read as a string and parsed; a non-numeric value throws
                // NumberFormatException, which ends the run through execute's catch.
                List<Long> baseBillIdList = itemCollection.stream()
                    .map(dynamicObject -> Long.valueOf(dynamicObject.getString("fpy_relation_id")))
                    .collect(Collectors.toList());
                baseBillCollection = BusinessDataServiceHelper.load(baseBillIdList.toArray(),
                    BusinessDataServiceHelper.newDynamicObject("eafc_base_bill").getDynamicObjectType());
            }
            // 包装卷内数据
            VolumeCatalogueEntity entity = changeValue(task, volume, baseBillCollection);
            logList.add(entity);
            // 更新单据状态
            task.set("billstatus", FpyBackupTaskConstant.Billstatus.VAR_B.getValue());
        }
        // One save for the whole batch, including the skipped records, which are saved unchanged.
        SaveServiceHelper.save(tasks);
        logger.info("获取一批次待备份数据耗时：{}", (System.currentTimeMillis() - startTime));
        return logList;
    }

    /**
     * Copies the volume's own fields through toEntity, then adds the task's creator, archive org,
     * general org and book type, plus business codes and descriptions. It builds one item per base
     * bill, and every item shares the volume's codes and descriptions.
     */
    private VolumeCatalogueEntity changeValue(DynamicObject task, DynamicObject volume,
        DynamicObject[] baseBillCollection) {
        // 卷内数据
        VolumeCatalogueEntity entity = VolumeCatalogueEntity.toEntity(volume);
        entity.setReceiverConfigEntity(new ReceiverConfigEntity());
        entity.setTaskId(task.getLong("id"));
        entity.setTaskNo(task.getString("billno"));
        entity.setStatus(task.getString("billstatus"));
        entity.setUserId(task.getDynamicObject("creator").getLong("id") + "");
        entity.setUserName(task.getDynamicObject("creator").getString("name"));
        entity.setUserDeptName(service.getDepartmentName(task.getDynamicObject("creator").getLong("id")));
        entity.setApplyNo(task.getString("fpy_apply_no"));
        entity.setArcOrgNumber(task.getDynamicObject("eafc_arcorg").getString("eafc_arcnumber"));
        entity.setArcOrgName(task.getDynamicObject("eafc_arcorg").getString("name"));
        // When no general org is found, both the volume and its items get empty strings for the
        // general org number and name.
        DynamicObject generalOrg = EafcOrgUtil.queryGeneralOrg(task.getDynamicObject("eafc_arcorg"));
        String generalOrgNo = generalOrg == null ? "" : generalOrg.getString("eafc_general_num");
        String generalOrgName = generalOrg == null ? "" : generalOrg.getString("name");
        entity.setGeneralOrgNo(generalOrgNo);
        entity.setGeneralOrgName(generalOrgName);
        entity.setUniqueCode(task.getDynamicObject("eafc_book_type").getString("eafc_unique_code"));
        entity.setBookTypeName(task.getDynamicObject("eafc_book_type").getString("name"));
        // 案卷类型编码
        String archiveTypeNumber = service.getArchiveTypeCode(task.getDynamicObject("eafc_business"));
        // 业务分类编码
        String categoryTypeNumber = service.getCategoryCode(task.getDynamicObject("eafc_business")
            .getDynamicObject("eafc_category").getPkValue());
        // 业务编码
        String businessNumber = service.getCategoryCode(task.getDynamicObject("eafc_business").getPkValue());
        entity.setArchiveTypeNumber(archiveTypeNumber);
        entity.setCategoryTypeNumber(categoryTypeNumber);
        entity.setBusinessNumber(businessNumber);
        // Reads the three codes back through getters, so it must follow the three setters above;
        // year, unique code and storage period come from the volume or the task.
        entity.setCategoryNumber(DeliverUtil.buildCategoryNumber(entity.getArchiveTypeNumber(),
            entity.getCategoryTypeNumber(), entity.getBusinessNumber(), entity.getYear(), entity.getUniqueCode(),
            entity.getStoragePeriodEnglish()));
        // Zero when the task has no entryentity rows; otherwise it is the number of base bills
        // actually loaded.
        entity.setFileCount(baseBillCollection == null ? 0 : baseBillCollection.length);

        // 主业务描述
        String businessDesc = service.getCategoryDesc(task.getDynamicObject("eafc_business").getLong("id"));
        entity.setBusinessDesc(businessDesc);
        // 业务分类描述
        String categoryDesc = service.getCategoryDesc(task.getDynamicObject("eafc_business")
            .getDynamicObject("eafc_category").getLong("id"));
        entity.setCategoryDesc(categoryDesc);
        // 案卷类型描述
        String archiveTypeDesc = service.getArchiveTypeDesc(task.getDynamicObject("eafc_business"));
        entity.setArchiveTypeDesc(archiveTypeDesc);

        entity.setOutputType("2");// 输出类型
        // 基础单据信息
        if (baseBillCollection != null && baseBillCollection.length > 0) {
            List<BaseBillCatalogueEntity> itemEntityList =
                Lists.newArrayListWithExpectedSize(baseBillCollection.length);
            int i = 1;
            for (DynamicObject baseBill : baseBillCollection) {
                BaseBillCatalogueEntity itemEntity = BaseBillCatalogueEntity.toEntity(baseBill);
                // 查询业务配置&凭证
                String number = baseBill.getDynamicObject("eafc_business").getString("number");
                // Only base bills whose business number is PZ look up a voucher, using the base
                // bill's own id in eafc_voucher.
                if (number != null && number.equals("PZ")) {
                    // 凭证号
                    DynamicObject voucher =
                        BusinessDataServiceHelper.loadSingle(Long.valueOf(baseBill.getLong("id")), "eafc_voucher");
                    itemEntity.setVoucherNum(voucher.getString("eafc_vouchernum"));
                }

                itemEntity.setUserId(task.getDynamicObject("creator").getLong("id") + "");
                itemEntity.setUserName(task.getDynamicObject("creator").getString("name"));
                itemEntity.setArcOrgNumber(task.getDynamicObject("eafc_arcorg").getString("eafc_arcnumber"));
                itemEntity.setArcOrgName(task.getDynamicObject("eafc_arcorg").getString("name"));
                itemEntity.setUniqueCode(task.getDynamicObject("eafc_book_type").getString("eafc_unique_code"));
                itemEntity.setBookTypeName(task.getDynamicObject("eafc_book_type").getString("name"));

                itemEntity.setArchiveTypeNumber(archiveTypeNumber);
                itemEntity.setCategoryTypeNumber(categoryTypeNumber);
                itemEntity.setBusinessNumber(businessNumber);
                itemEntity.setCategoryNumber(DeliverUtil.buildCategoryNumber(itemEntity.getArchiveTypeNumber(),
                    itemEntity.getCategoryTypeNumber(), itemEntity.getBusinessNumber(), itemEntity.getYear(),
                    itemEntity.getUniqueCode(), itemEntity.getStoragePeriodEnglish()));
                itemEntity.setGeneralOrgNo(generalOrgNo);
                itemEntity.setGeneralOrgName(generalOrgName);
                // Ties each item to the archive number of the volume it belongs to.
                itemEntity.setVolumeArchiveNum(entity.getArchiveNum());

                // 单据描述
                // 主业务描述
                itemEntity.setBusinessDesc(businessDesc);
                // 业务分类描述
                itemEntity.setCategoryDesc(categoryDesc);
                // 案卷类型描述
                itemEntity.setArchiveTypeDesc(archiveTypeDesc);
                // Items are numbered from 1 in the order they were loaded, so the second base bill
                // gets the literal followed by 2.
                itemEntity.setBusinessTag("备份" + (i++));
                itemEntityList.add(itemEntity);
            }
            // Set only when at least one base bill loaded; otherwise the item list is left as
            // toEntity produced it.
            entity.setItemEntityList(itemEntityList);
        }
        return entity;
    }

    /**
     * Unlike getPrepareVolume, this has no batch limit: it loads every VAR_A or VAR_B record of
     * the apply number, marks each VAR_D with the reason and saves them in one call. It does
     * nothing when no such record exists.
     */
    public void updateTaskFail(String applyNo, String reason) {
        QFilter statusQf = new QFilter("billstatus", "in", Lists
                .newArrayList(FpyBackupTaskConstant.Billstatus.VAR_A.getValue(),
                    FpyBackupTaskConstant.Billstatus.VAR_B.getValue()));
        QFilter applyQf = new QFilter("fpy_apply_no", "=", applyNo);

        DynamicObject[] tasks =
            BusinessDataServiceHelper.load("fpy_backup_task", "id", new QFilter[] {statusQf, applyQf});
        if (tasks.length == 0) {
            return;
        }

        DynamicObject[] dynamicObjects = BusinessDataServiceHelper
                .load(Arrays.stream(tasks).map(item -> item.get("id")).toArray(),
                        BusinessDataServiceHelper.newDynamicObject("fpy_backup_task").getDynamicObjectType());
        // 更新批次的状态
        for (DynamicObject task : dynamicObjects) {
            task.set("billstatus", FpyBackupTaskConstant.Billstatus.VAR_D.getValue());
            task.set("fpy_reason", reason);
        }
        SaveServiceHelper.save(dynamicObjects);
    }

}
