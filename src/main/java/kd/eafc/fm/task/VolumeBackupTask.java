/*
 * Runs one archive backup task for a volume on a worker thread. Under a distributed lock keyed by
 * the task id, it first checks that the stored task is still runnable. It then writes the item
 * files, the volume .eep file and the catalogue, notice, other and register files into a temporary
 * folder, zips them and passes the zip to an offline receive service. Success or failure details
 * are gathered on the entity and written back to the task record. The latch is counted down on
 * every exit, so a caller waiting on several tasks is released even when a task is skipped.
 */
package kd.eafc.fm.task;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.fm.FpyBackupTaskConstant;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.FileUtils;
import kd.eafc.fm.model.BaseBillCatalogueEntity;
import kd.eafc.fm.model.VolumeCatalogueEntity;
import kd.eafc.fm.service.BaseReceiveService;
import kd.eafc.fm.service.VolumeHandleService;
import kd.eafc.fm.service.impl.OfflineReceiveImplService;
import kd.eafc.fm.utils.BackupUtil;
import kd.eafc.fm.utils.DeliverUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description: 案卷处理方法实现
 */
public class VolumeBackupTask implements Runnable {
    private static Log logger = LogFactory.getLog(VolumeBackupTask.class);
    /**
     * Carries the task's input data and collects its results, which saveTaskInfo later persists.
     */
    private VolumeCatalogueEntity entity;
    /**
     * Counted down exactly once per run, in the outer finally.
     */
    private CountDownLatch latch;

    public VolumeBackupTask(VolumeCatalogueEntity entity, CountDownLatch latch) {
        this.entity = entity;
        this.latch = latch;
    }

    /**
     * Resolved once when the class loads; each task gets its own subfolder under it, named by task
     * id.
     */
    private static final String APP_NUMBER_PATH = FileUtils.getDownLoadDir("VOLUME_BACKUP");
    private static final String TEMP_FILE_PATH = "TEMP_FILE";
    private static final String APP_ID = "BF";
    VolumeHandleService handleService = new VolumeHandleService();

    @Override
    public void run() {
        // Keying the lock by task id stops two runs of the same task from overlapping, while
        // different tasks still run in parallel.
        String lockKey = "ExecuteBackupTask_" + entity.getTaskId();
        try (DLock lock = DLock.create("lock_" + lockKey, "档案备份任务处理锁")) {
            //每次只有一个任务能拿到锁
            if (lock.tryLock()) {
                long startTime = System.currentTimeMillis();
                logger.info("档案备份-申请单号：{}，任务id：{}，开始时间：{}",
                        entity.getApplyNo(),
                        entity.getTaskId(),
                        DateUtils.format(new Date(startTime), "yyyy-MM-dd HH:mm:ss"));
                //基础文件夹，系统目录  如/xxxx/tomcat/download/VOLUME_BACKUP/1999855597480697856/
                String basePath = APP_NUMBER_PATH + File.separator + entity.getTaskId() + File.separator;
                //开始时间
                entity.setStartTime(new Date());
                // The deliver date is the start time formatted as yyyyMMdd.
                entity.setDeliverDate(DateUtils.format(entity.getStartTime(), "yyyyMMdd"));
                //判断能否执行
                if (!canExecute()) {
                    // Returns without saving the task or deleting files; the outer finally still
                    // counts the latch down.
                    return;
                }
                try {
                    List<BaseBillCatalogueEntity> baseBillEntityList = entity.getItemEntityList();
                    if (CollectionUtils.isEmpty(baseBillEntityList)) {
                        // This is thrown inside the inner try, so the KDBizException branch turns
                        // it into a failed status with this message as the reason, which is then
                        // saved.
                        throw new KDBizException("案卷" + entity.getVolumeId() + "下没有条目，无需处理");
                    }
                    logger.info("档案备份-任务id：{}", entity.getTaskId());
                    //文件夹结构 如/xxxx/tomcat/download/VOLUME_BACKUP/1999855597480697856/TEMP_FILE/
                    String rootPath = basePath + TEMP_FILE_PATH + File.separator;
                    //电子档案文件夹路径
                    String archivePath = rootPath + "电子档案" + File.separator;
                    //案卷存储路径
                    String volumePath = archivePath + entity.getVolumeId() + File.separator;
                    // Item files go into a folder named by volume id under archivePath, next to
                    // where the volume .eep is written.
                    handleService.createBillFile(baseBillEntityList, volumePath, archivePath, entity.getTaskId());
                    //案卷eep存放路径
                    String volumeFilePath = archivePath + entity.getVolumeId() + ".eep";
                    entity.setCombineType(handleService.getVolumeCombineType(entity.getItemEntityList()));
                    entity.setEepCreateTime(DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
                    // Stores the .eep path relative to archivePath in Unix form.
                    entity.setVolumeRelativeAddress(DeliverUtil.getUnixRelativePath(volumeFilePath, archivePath));
                    entity.setCurrentFileSize(handleService.getCurrentFileSize(baseBillEntityList) + "");
                    entity.setCurrentFileCount(handleService.getCurrentFileCount(baseBillEntityList));
                    JSONObject paramJson = new JSONObject();
                    // paramJson holds the entity object itself, so fields set after this line,
                    // such as reqId and the sign code, are still seen by the files created later.
                    paramJson.put("data", entity);
                    handleService.createVolumeEepFile(volumeFilePath, paramJson, entity.getVolumeId());
                    //案卷目录
                    handleService.createCatalogueFile(rootPath,paramJson);
                    // The request id is the current millisecond time followed by three random
                    // characters.
                    entity.setReqId(System.currentTimeMillis() + DeliverUtil.getRandomStr(3));
                    // The sign code is taken from archivePath after the item files and the .eep
                    // file have been written, so this call must stay after them.
                    entity.setNoticeSignCode(DeliverUtil.getSignCode(archivePath));
                    handleService.createNoticeFile(rootPath, paramJson);
                    handleService.createOtherFile(rootPath, paramJson);
                    handleService.createArchiveRegisterFile(rootPath, baseBillEntityList);
                    logger.info("档案备份-任务id：{}, 案卷处理成功，案卷id={}", entity.getTaskId(), entity.getVolumeId());
                    //压缩包
                    File zipFile = handleService.createZipFile(basePath, rootPath, APP_ID);
                    logger.info("档案备份-任务id：{}, 案卷压缩成功，压缩包地址={}", entity.getTaskId(), zipFile.getPath());
                    //推送
                    BaseReceiveService receiveService = new OfflineReceiveImplService(entity);
                    String filePath = receiveService.receive(zipFile);
                    //压缩包大小
                    entity.setTotalFileSize(DeliverUtil.bytesToKb(zipFile.length()) + "kb");
                    entity.setFileName(zipFile.getName());
                    entity.setFileAddress(filePath);
                    entity.setStatus(FpyBackupTaskConstant.Billstatus.VAR_C.getValue());
                } catch (KDBizException bizException) {
                    // The catch blocks go from most to least specific. Each marks the task failed
                    // (VAR_D) and keeps at most 800 characters of the stack message. Only
                    // non-business failures get a text prefix.
                    entity.setStatus(FpyBackupTaskConstant.Billstatus.VAR_D.getValue());
                    entity.setReason(DeliverUtil.truncateString(EafcUtil.collectExceptionStackMsg(bizException), 800));
                    logger.error("档案备份-业务异常，批次号：{}，任务id：{}", entity.getApplyNo(), entity.getTaskId(), bizException);
                } catch (Exception exception) {
                    entity.setStatus(FpyBackupTaskConstant.Billstatus.VAR_D.getValue());
                    entity.setReason("档案备份异常：" + DeliverUtil.truncateString(EafcUtil.collectExceptionStackMsg(exception), 800));
                    logger.error("档案备份-系统异常，批次号：{}，任务id：{}", entity.getApplyNo(), entity.getTaskId(), exception);
                } catch (Throwable throwable) {
                    entity.setStatus(FpyBackupTaskConstant.Billstatus.VAR_D.getValue());
                    entity.setReason("档案备份错误：" + DeliverUtil.truncateString(EafcUtil.collectExceptionStackMsg(throwable), 800));
                    logger.error("档案备份-系统错误，批次号：{}，任务id：{}", entity.getApplyNo(), entity.getTaskId(), throwable);
                } finally {
                    //删除生成的文件
                    handleService.deleteAll(basePath);
                }
                long endTime = System.currentTimeMillis();
                // Elapsed time in milliseconds, stored as a string.
                entity.setExecutionTime((endTime - startTime) + "");
                //保存任务信息
                saveTaskInfo();
            } else {
                // The lock is held elsewhere, so this run does nothing and saves nothing.
                logger.info("同一备份任务不能并发处理{}", lockKey);
            }
        } finally {
            latch.countDown();
        }
    }

    /**
     * Returns true only when the application is not closed, the task record exists and its
     * billstatus equals VAR_B.
     */
    public boolean canExecute() {
        //申请单已关闭时不可执行
        if (BackupUtil.isClosed(entity.getApplyNo())) {
            return false;
        }
        DynamicObject object = BusinessDataServiceHelper.loadSingle(entity.getTaskId(), "fpy_backup_task");
        if (object == null) {
            logger.error("无效的备份任务，任务id：{}", entity.getTaskId());
            return false;
        }
        //只有指定状态的任务可以执行
        if (object.getString("billstatus").equals(FpyBackupTaskConstant.Billstatus.VAR_B.getValue())) {
            return true;
        }
        // Copies the current status onto the entity, but run returns right after this, so it is
        // not saved.
        entity.setStatus(object.getString("billstatus"));
        logger.info("该备份任务状态={}，无需再次执行，任务id：{}", FpyBackupTaskConstant.Billstatus.getEnumByValue(object.getString("billstatus")).getName(), entity.getTaskId());
        return false;
    }

    public void saveTaskInfo() {
        // Reloads the record instead of reusing the one from canExecute, then overwrites seven
        // fields from the entity. Fields not set during a failed run are written with whatever the
        // entity holds. A missing record is skipped without logging.
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(entity.getTaskId(), "fpy_backup_task");
        if (obj == null) {
            return;
        }
        obj.set("billstatus", entity.getStatus());
        obj.set("fpy_execution_time", entity.getExecutionTime());
        obj.set("fpy_reason", entity.getReason());
        obj.set("fpy_start_time", entity.getStartTime());
        obj.set("fpy_file_size", entity.getTotalFileSize());
        obj.set("fpy_file_name", entity.getFileName());
        obj.set("fpy_file_address", entity.getFileAddress());
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

}
