/*
 * Runs one archive-volume delivery task under a distributed lock keyed by the task id, proceeding
 * only while the stored eafc_deliver_task record is still in status VAR_1. The volume's items are
 * split into numbered batches; for each batch, files are built in a per-batch temp directory by
 * the route chosen by the reception plan, then zipped and handed to a receive service picked by
 * deliver mode and transfer type. The single entity object is the shared state: the run overwrites
 * its batch number, item list, request id and counts per batch, and the file builders and receive
 * services read it. Whatever the outcome of the batch loop, the task's temp directory is deleted
 * and status, timing, reason and per-batch results are saved back to the task record.
 */
package kd.eafc.fm.task;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.fm.EafcDeliverTaskConstant;
import kd.eafc.common.constant.fm.EafcReceiverConstant;
import kd.eafc.common.util.BeanUtils;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.FileUtils;
import kd.eafc.fm.constant.ReceptionPlanEnum;
import kd.eafc.fm.model.BaseBillCatalogueEntity;
import kd.eafc.fm.model.ReceiverConfigEntity;
import kd.eafc.fm.model.TaskFileEntity;
import kd.eafc.fm.model.VolumeCatalogueEntity;
import kd.eafc.fm.service.BaseReceiveService;
import kd.eafc.fm.service.VolumeHandleService;
import kd.eafc.fm.service.impl.ApiReceiveImplService;
import kd.eafc.fm.service.impl.FileServerReceiveImplService;
import kd.eafc.fm.service.impl.OfflineReceiveImplService;
import kd.eafc.fm.utils.DeliverUtil;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 案卷移交任务的task
 *
 */
public class VolumeDeliverTask implements Runnable {

    private static Log logger = LogFactory.getLog(VolumeDeliverTask.class);

    /**
     * Shared mutable state for the whole run: per-batch fields are overwritten in the loop, and
     * saveTaskInfo persists whatever is left on it at the end.
     */
    private VolumeCatalogueEntity entity;

    public VolumeDeliverTask(VolumeCatalogueEntity entity) {
        this.entity = entity;
    }

    //存储申请文件的本地根路径
    private static final String APP_NUMBER_PATH = FileUtils.getDownLoadDir("DELIVER_APPLY");

    private static final String APP_ID = "EAFC";

    /**
     * Name of the subdirectory under the task's base path that holds one working directory per
     * batch number.
     */
    private static final String TEMP_FILE_PATH = "TEMP_FILE";

    VolumeHandleService handleService = new VolumeHandleService();


    /**
     * If another node holds the lock, nothing runs and nothing is saved; try-with-resources closes
     * the lock on every exit path, including the early return.
     */
    @Override
    public void run() {
        //单个任务进行并发控制
        String lockKey = "ExecuteDeliverTask_" + entity.getTaskId();

        // 创建分布式锁实例，结束时关闭并释放锁资源
        try (DLock lock = DLock.create("lock_" + lockKey, "档案移交任务处理锁")) {
            // 执行任务
            if (lock.tryLock()) {
                // 获取到锁，执行任务的代码
                long startTime = System.currentTimeMillis();

                //日志记录
                logger.info("档案移交-批次号：{}，任务id：{}，开始时间：{}", entity.getApplyNo(), entity.getTaskId(), DateUtils.format(new Date(startTime), "yyyy-MM-dd HH:mm:ss"));

                //文件根路径
                String basePath = APP_NUMBER_PATH + File.separator + entity.getTaskId() + File.separator;

                //记录开始时间
                entity.setStartTime(new Date());
                // Compact date form; the LIANG_ZI_WEI_YE branch later overwrites it with a full
                // date-time format.
                entity.setDeliverDate(DateUtils.format(entity.getStartTime(), "yyyyMMdd"));

                //判断任务是否可以继续执行
                if (!canExecute()) {
                    // Returning here skips the save, so any status copied by canExecute stays only
                    // in memory; the temp directory has not been created yet.
                    return;
                }

                // Every failure in the batch loop, including Errors, ends in status VAR_3 with a
                // reason cut to 800 characters; the finally deletes the task directory, and
                // saveTaskInfo still runs afterwards.
                try {

                    //获取当前案卷的归档文件及电子文件
                    List<BaseBillCatalogueEntity> baseBillEntityList = entity.getItemEntityList();

                    if (CollectionUtils.isEmpty(baseBillEntityList)) {
                        // An empty item list counts as a business failure, so the task is saved as
                        // VAR_3 with this message as the reason.
                        throw new KDBizException("案卷" + entity.getVolumeId() + "下没有条目，无需移交");
                    }

                    // Total item count across all batches, set before splitting.
                    entity.setFileCount(baseBillEntityList.size());

                    //根据分包接口进行分包处理
                    Map<Integer, List<BaseBillCatalogueEntity>> batchMap = splitPackage(baseBillEntityList);

                    List<TaskFileEntity> taskFileEntityList = Lists.newArrayList();

                    long totalSize = 0;

                    Long taskId = entity.getTaskId();

                    // Batches are keyed from 1 upward; each iteration reuses the same entity, so
                    // its earlier batch values are overwritten.
                    for (Map.Entry<Integer, List<BaseBillCatalogueEntity>> entry : batchMap.entrySet()) {
                        int batchNumber = entry.getKey();
                        //赋值批次号
                        entity.setBatchNumber(batchNumber);
                        logger.info("档案移交-任务id：{}, 分包批次={}", entity.getTaskId(), batchNumber);
                        // Replacing the entity's item list makes the file builders and receive
                        // services see only this batch; after the loop the entity still holds the
                        // last batch.
                        List<BaseBillCatalogueEntity> batchList = entry.getValue();

                        //设置当前批次的条目
                        entity.setItemEntityList(batchList);

                        //案卷临时存放地址
                        String rootPath = basePath + TEMP_FILE_PATH + File.separator + batchNumber + File.separator;

                        //生成请求id
                        String reqId = System.currentTimeMillis() + DeliverUtil.getRandomStr(3);

                        // Request id is the current millisecond time followed by three random
                        // characters, and is also stored on this batch's result row.
                        entity.setReqId(reqId);

                        // These defaults remain if the reception plan matches neither branch; the
                        // batch is still recorded with a null file name, empty address and
                        // response, and adds nothing to the total size.
                        File zipFile = null;

                        String filePath = "";

                        String response = "";

                        ReceiverConfigEntity receiverConfigEntity = entity.getReceiverConfigEntity();

                        // An empty plan falls into the same branch as ZI_GUANG.
                        String receptionPlan = receiverConfigEntity.getReceptionPlan();

                        //对接收方案进行判断，不同方案处理方式不一样
                        //资管方案处理（未配置方案时默认）
                        if (StringUtils.isEmpty(receptionPlan) || ReceptionPlanEnum.ZI_GUANG.getCode().equals(receptionPlan)) {

                            //文件件夹：电子档案文件夹
                            String archivePath = rootPath + "电子档案" + File.separator;
                            //电子档案文件夹下的案卷文件夹
                            String volumePath = archivePath + entity.getVolumeId() + File.separator;

                            //生成条目级文件
                            handleService.createBillFile(batchList, volumePath, archivePath, taskId);

                            //案卷级路径
                            String volumeFilePath = archivePath + entity.getVolumeId() + ".eep";

                            //设置案卷的包类型
                            entity.setCombineType(handleService.getVolumeCombineType(entity.getItemEntityList()));
                            //创建电子文件的时间
                            entity.setEepCreateTime(DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
                            //设置案卷级文件的相对地址
                            entity.setVolumeRelativeAddress(DeliverUtil.getUnixRelativePath(volumeFilePath, archivePath));//设置填写的相对路径

                            //设置当前批次下案卷的数据
                            //文件的大小
                            entity.setCurrentFileSize(handleService.getCurrentFileSize(batchList) + "");
                            //文件的数量
                            entity.setCurrentFileCount(handleService.getCurrentFileCount(batchList));

                            // The entity is placed in the JSON by reference, so setters called
                            // later, such as the notice signature, are visible to the create calls
                            // that follow.
                            JSONObject paramJson = new JSONObject();
                            paramJson.put("data", entity);

                            //创建案卷级的.eep文件
                            handleService.createVolumeEepFile(volumeFilePath, paramJson, entity.getVolumeId());
                            //创建目录文件
                            handleService.createCatalogueFile(rootPath, paramJson);
                            //设置移交清单的签名
                            entity.setNoticeSignCode(DeliverUtil.getSignCode(archivePath));
                            //创建数据移交清单
                            handleService.createNoticeFile(rootPath, paramJson);
                            //创建移交说明文件
                            handleService.createOtherFile(rootPath, paramJson);
                            //创建接收登记表
                            handleService.createReceiveRegisterFile(rootPath, batchList.size(), entity.getCurrentFileSize());
                            //创建归档登记表
                            handleService.createArchiveRegisterFile(rootPath, batchList);

                            // Order matters here: the signature is set only after the .eep and
                            // catalogue files are written and before the notice file is created,
                            // which reads it through paramJson.
                            logger.info("档案移交-任务id：{}, 案卷处理成功，案卷id={}", entity.getTaskId(), entity.getVolumeId());

                            // The zip is built from the batch's root path under the task's base
                            // path, so the finally cleanup removes it along with the working
                            // files.
                            zipFile = handleService.createZipFile(basePath, rootPath, APP_ID);

                            logger.info("档案移交-任务id：{}, 案卷压缩成功，压缩包地址={}", entity.getTaskId(), zipFile.getPath());
                            //通过接收类型获取发送服务类
                            BaseReceiveService receiveService = getReceiveService();
                            // The address returned by receive is passed to notice and also stored
                            // as the batch's file address.
                            filePath = receiveService.receive(zipFile);

                            response = receiveService.notice(filePath, zipFile);
                        } else if (ReceptionPlanEnum.LIANG_ZI_WEI_YE.getCode().equals(receptionPlan)) {//量子伟业方案处理
                            JSONObject paramJson = new JSONObject();
                            entity.setCurrentTime(DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
                            // Carrier number is "DZKJ", then the current yyyyMMdd date, then a
                            // newly generated long id, so each batch gets its own.
                            entity.setCarrierNumber("DZKJ" + DateUtils.format(new Date(), "yyyyMMdd") + ID.genLongId());
                            entity.setDeliverDate(DateUtils.format(entity.getStartTime(), "yyyy-MM-dd HH:mm:ss"));
                            paramJson.put("data", entity);
                            // The batch directory is created explicitly here, unlike the other
                            // branch where the file builders receive the paths directly.
                            File fileDir = FileUtils.createNewFile(rootPath);
                            FileUtils.createDir(fileDir);

                            //生成条目级文件
                            entity.setFileCount(baseBillEntityList.size());
                            // File count is set to the total item count for the bill-file step,
                            // then reset to the batch size below so the category and notice files
                            // use the batch count.
                            handleService.createBillFileByLiangZiWeiYe(rootPath, batchList, entity, taskId);
                            entity.setFileCount(batchList.size());

                            handleService.createCategoryFileByLiangZiWeiYe(rootPath, paramJson);

                            // Unlike the other branch, which stores the raw size number, this
                            // stores a kilobyte value with a "kb" suffix.
                            entity.setCurrentFileSize(DeliverUtil.bytesToKb(handleService.getCurrentFileSize(batchList)) + "kb");
                            entity.setCurrentFileCount(handleService.getCurrentFileCount(batchList));

                            handleService.createNoticeFileByLiangZiWeiYe(rootPath, paramJson);

                            zipFile = handleService.createAsipFileByLiangZiWeiYe(basePath, rootPath, APP_ID);
                            logger.info("档案移交-任务id：{}, 案卷压缩成功，压缩包地址={}", entity.getTaskId(), zipFile.getPath());

                            BaseReceiveService receiveService = getReceiveService();

                            // This route passes the entity itself to sendFile and notice, not an
                            // address returned by a previous call.
                            filePath = receiveService.sendFile(zipFile, entity);
                            response = receiveService.notice(zipFile, entity);
                        }

                        //设置单个批次的结果数据
                        TaskFileEntity taskFileEntity = new TaskFileEntity();
                        // Size of the batch's items via getAllFileSize, suffixed "kb"; the zip's
                        // own byte length goes only into the task total.
                        taskFileEntity.setFileSize(handleService.getAllFileSize(batchList) + "kb");
                        taskFileEntity.setFileName(Objects.nonNull(zipFile) ? zipFile.getName() : null);
                        taskFileEntity.setFileAddress(filePath);
                        taskFileEntity.setResponse(response);
                        //请求id
                        taskFileEntity.setReqId(reqId);
                        taskFileEntityList.add(taskFileEntity);

                        // Byte lengths of the zips are summed and converted to kilobytes once
                        // after the loop.
                        totalSize += Objects.nonNull(zipFile) ? zipFile.length() : 0;
                    }

                    //设置总的总文件大小
                    entity.setTotalFileSize(DeliverUtil.bytesToKb(totalSize) + "kb");
                    entity.setTaskFileEntities(taskFileEntityList);
                    // Status VAR_2 is the only value for which saveTaskInfo rewrites the file
                    // entry rows.
                    entity.setTestDesc("检测成功");
                    entity.setStatus(EafcDeliverTaskConstant.Status.VAR_2.getValue());
                } catch (KDBizException bizException) {
                    //业务异常，记录业务异常的信息
                    entity.setStatus(EafcDeliverTaskConstant.Status.VAR_3.getValue());
                    // Business failures keep the raw stack message; the two handlers below add a
                    // prefix that distinguishes Exceptions from other Throwables.
                    entity.setReason(DeliverUtil.truncateString(EafcUtil.collectExceptionStackMsg(bizException), 800));
                    logger.error("档案移交-业务异常，批次号：{}，任务id：{}", entity.getApplyNo(), entity.getTaskId(), bizException);
                } catch (Exception exception) {
                    //异常，记录异常的信息
                    entity.setStatus(EafcDeliverTaskConstant.Status.VAR_3.getValue());
                    entity.setReason("档案移交异常：" + DeliverUtil.truncateString(EafcUtil.collectExceptionStackMsg(exception), 800));
                    logger.error("档案移交-系统异常，批次号：{}，任务id：{}", entity.getApplyNo(), entity.getTaskId(), exception);
                } catch (Throwable error) {
                    //错误，记录错误的信息
                    entity.setStatus(EafcDeliverTaskConstant.Status.VAR_3.getValue());
                    entity.setReason("档案移交错误：" + DeliverUtil.truncateString(EafcUtil.collectExceptionStackMsg(error), 800));
                    logger.error("档案移交-系统错误，批次号：{}，任务id：{}", entity.getApplyNo(), entity.getTaskId(), error);
                } finally {
                    //清理文件
                    handleService.deleteAll(basePath);
                }

                //记录执行结束时间
                long endTime = System.currentTimeMillis();

                // Elapsed milliseconds are stored as a string and include the file cleanup time.
                entity.setExecutionTime(endTime - startTime + "");

                //记录结果
                saveTaskInfo();
                //日志记录
                logger.info("档案移交-批次号：{}，任务id：{}，结束时间：{}，耗时：{}", entity.getApplyNo(), entity.getTaskId(), DateUtils.format(new Date(endTime), "yyyy-MM-dd HH:mm:ss"), entity.getExecutionTime());
            } else {
                // Lock not acquired: another run of the same task is in progress, so this call
                // only logs.
                logger.info("同一任务不能并发处理{}", lockKey);
            }
        }
    }


    /**
     * 判断当前任务是否需要继续执行
     */
    public boolean canExecute() {
        // Status is re-read from storage, not taken from the entity, so a task finished elsewhere
        // is not repeated.
        DynamicObject task = BusinessDataServiceHelper.loadSingle(entity.getTaskId(), "eafc_deliver_task");

        if (task == null) {
            logger.error("无效的任务，任务id：{}", entity.getTaskId());
            return false;
        }

        // Only VAR_1 proceeds; any other stored status is copied onto the entity and the run
        // stops.
        if (task.getString("eafc_status").equals(EafcDeliverTaskConstant.Status.VAR_1.getValue())) {
            return true;
        }

        entity.setStatus(task.getString("eafc_status"));

        logger.info("该任务状态={}，无需再次执行，任务id：{}", EafcDeliverTaskConstant.Status.getEnumByValue(task.getString("eafc_status"))
                .getName(), entity.getTaskId());
        return false;
    }


    /**
     * 分包
     **/
    public Map<Integer, List<BaseBillCatalogueEntity>> splitPackage(List<BaseBillCatalogueEntity> baseBillEntityList) {
        // The flag must equal the exact string "true" to enable splitting; any other value yields
        // a single batch 1 with the whole list.
        String splitFlag = entity.getReceiverConfigEntity().getSplitFlag();

        Map<Integer, List<BaseBillCatalogueEntity>> batchMap = new HashMap<>();
        int batchNumber = 1;
        if (splitFlag.equals("true")) {
            int batchSize = entity.getReceiverConfigEntity().getSplitFileSize();
            // A non-positive size makes the whole list one batch, keeping the loop step positive.
            if (batchSize <= 0) {
                // 未设置分包大小时不分包
                batchSize = baseBillEntityList.size();
            }

            // Example: 7 items with size 3 gives batches 1=[0..2], 2=[3..5], 3=[6], the last one
            // short; sublists are views of the original list.
            for (int i = 0; i < baseBillEntityList.size(); i += batchSize) {
                int end = Math.min(i + batchSize, baseBillEntityList.size());
                List<BaseBillCatalogueEntity> subList = baseBillEntityList.subList(i, end);
                batchMap.put(batchNumber++, subList);
            }
        } else {
            batchMap.put(batchNumber, baseBillEntityList);
        }

        return batchMap;
    }

    /**
     * 保存状态、请求的Item数据
     */
    public void saveTaskInfo() {
        // Reloading gives the current stored record; if it no longer exists the results are
        // dropped without saving.
        DynamicObject task = BusinessDataServiceHelper.loadSingle(entity.getTaskId(), "eafc_deliver_task");

        if (task == null) {
            return;
        }

        task.set("eafc_status", entity.getStatus());
        task.set("eafc_execution_time", entity.getExecutionTime());
        task.set("eafc_reason", entity.getReason());
        task.set("eafc_start_time", entity.getStartTime());
        task.set("eafc_test_desc", entity.getTestDesc());
        task.set("eafc_total_size", entity.getTotalFileSize());

        List<TaskFileEntity> taskFileEntities = entity.getTaskFileEntities();

        // Entry rows are cleared and rebuilt only on success with at least one batch result; on
        // failure the existing rows are left untouched.
        if (CollectionUtils.isNotEmpty(taskFileEntities) && entity.getStatus().equals(EafcDeliverTaskConstant.Status.VAR_2.getValue())) {
            DynamicObjectCollection taskCollection = task.getDynamicObjectCollection("eafc_entryentity_file");
            //添加之前清空当前entry
            taskCollection.clear();
            for (TaskFileEntity taskFileEntity : taskFileEntities) {
                DynamicObject item = taskCollection.addNew();
                item.set("eafc_file_address", taskFileEntity.getFileAddress());
                item.set("eafc_file_name", taskFileEntity.getFileName());
                item.set("eafc_file_size", taskFileEntity.getFileSize());
                item.set("eafc_response_tag", taskFileEntity.getResponse());
                item.set("eafc_req_id", taskFileEntity.getReqId());
            }
        }

        // Header fields are saved on every path that reaches here, whether the task succeeded or
        // failed.
        SaveServiceHelper.save(new DynamicObject[]{task});
    }


    /**
     * 根据接收方式获取接收的服务类
     *
     * @throws Exception
     */
    public BaseReceiveService getReceiveService() throws Exception {
        //通过接收方式判断使用哪种接收服务
        if (entity.getDeliverMode().equals(EafcDeliverTaskConstant.DeliverMode.VAR_2.getValue())) {
            // Offline deliver mode wins over any transfer type configured on the receiver.
            return new OfflineReceiveImplService(entity);
        } else if (entity.getReceiverConfigEntity().getTransferType().equals(EafcReceiverConstant.TransferType.VAR_1.getValue())) {
            //API接口的形式
            return new ApiReceiveImplService(entity);
        } else if (entity.getReceiverConfigEntity().getTransferType().equals(EafcReceiverConstant.TransferType.VAR_3.getValue())) {
            //定制化开发
            ReceiverConfigEntity receiverConfigEntity = entity.getReceiverConfigEntity();

            // A custom class is created by name through BeanUtils without the entity being passed
            // to it.
            String customizeClass = receiverConfigEntity.getCustomizeClass();

            if (StringUtils.isNotEmpty(customizeClass)) {
                Object bean = BeanUtils.getNewBean(customizeClass);
                if (bean instanceof BaseReceiveService) {
                    return (BaseReceiveService) bean;
                }
            }
            // Reached when the class name is empty or the created bean is not a
            // BaseReceiveService; inside run this becomes a VAR_3 failure.
            throw new KDBizException("定制化接收类配置错误：" + customizeClass);
        } else {
            //默认是fileserver
            return new FileServerReceiveImplService(entity);
        }
    }


}
