/*
 * Runs the transfer (移交) of archive volumes for one apply number. execute repeatedly claims a
 * batch of up to 1000 pending deliver tasks and marks them processing. It turns each task into a
 * VolumeCatalogueEntity with its base-bill items and submits one VolumeDeliverTask per volume to a
 * thread pool. Submission is throttled through DeliverUtil's per-apply cache: addCache is called
 * for each submitted item, and while canAdd refuses, the loop sleeps and then calls releaseCache
 * once per newly finished item. Batches repeat until DeliverUtil reports the apply closed; a close
 * or any exception clears the cache and fails the remaining tasks.
 */
package kd.eafc.fm.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.common.category.CategoryManagerHelper;
import kd.eafc.common.category.CategoryScheme;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.constant.fm.EafcDeliverTaskConstant;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcOrgUtil;
import kd.eafc.fm.model.BaseBillCatalogueEntity;
import kd.eafc.fm.model.ReceiverConfigEntity;
import kd.eafc.fm.model.VolumeCatalogueEntity;
import kd.eafc.fm.task.VolumeDeliverTask;
import kd.eafc.fm.utils.DeliverUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 档案移交服务
 */
public class VolumeDeliverService {

    private static final Log LOGGER = LogFactory.getLog(VolumeDeliverService.class);

    /**
     * Prefix for each item's business tag; items get 移交1, 移交2 and so on within a volume.
     */
    private static final String OP_DELIVER = "移交";
    /**
     * Used as a count of one-second polls in the final wait of executeDeliver, not as a measured
     * wall-clock limit.
     */
    private static final int MAX_WAIT_SECONDS = 120;//最大等待等待时间120s

    /**
     * Business numbers for which setBehaviorInfo fills no creator or audit data.
     */
    private static final List<String> OTHER_LIST = Arrays.asList("BGQC", "JDYJS", "XHQC", "YJQC");

    /**
     * Returns a new instance on every call; the class has no instance fields, so instances carry
     * no state between calls.
     */
    public static VolumeDeliverService getInstance() {
        return new VolumeDeliverService();
    }

    /**
     * Each pass claims up to 1000 pending tasks and delivers them. The loop stops when a pass
     * finds none, or when the apply is closed after a batch. Any exception lands in the catch,
     * including the KDBizException that executeDeliver throws on close.
     */
    public void execute(String applyNo) {
        try {
            do{
                List<VolumeCatalogueEntity> logList = getPrepareVolume(applyNo);
                // An empty batch returns without calling removeCache, because the previous
                // executeDeliver already ended with it.
                if (logList.size() == 0){
                    LOGGER.info("无待移交数据，不处理");
                    return;
                }
                executeDeliver(logList, applyNo);
            }while (!DeliverUtil.isClosed(applyNo));
        } catch (Exception e){
            LOGGER.error("档案移交执行报错，日志信息：{}", e);
            // The cache is cleared before tasks are failed, so the throttle and processed-count
            // entries are dropped even if updateTaskFail then throws.
            removeCache(applyNo);
            updateTaskFail(applyNo, DeliverUtil.truncateString(e.getMessage(), 500));
        }
    }

    /**
     * 执行移交
     * @param logList
     * @param applyNo
     */
    private void executeDeliver(List<VolumeCatalogueEntity> logList,String applyNo) {

        // Items are taken from the head of logList, which this method empties. executingItem keeps
        // the same instances handed to the tasks, so their status can be read later.
        List<VolumeCatalogueEntity> executingItem = Lists.newArrayListWithExpectedSize(logList.size());
        //提交线程，异步执行
        while (logList.size() > 0){
            // When canAdd allows, one item is submitted per iteration. Otherwise the loop sleeps
            // and reclaims capacity, then retries the same head item.
            if (DeliverUtil.canAdd(applyNo)){
                //放入队列
                VolumeCatalogueEntity removeItem = logList.remove(0);
                executingItem.add(removeItem);
                VolumeDeliverTask task = new VolumeDeliverTask(removeItem);
                // Each submission is paired with one addCache call. releaseCache later issues one
                // DeliverUtil.releaseCache for each item it sees finished.
                DeliverUtil.addCache(applyNo);

                // Submitted asynchronously; this loop does not wait for the task before taking the
                // next item.
                ThreadPools.executeOnceIncludeRequestContext("VolumeDeliverService", task);
            }else{
                //超过并发线程数，等待
                try {
                    // The sleep length comes from DeliverUtil per apply. An interrupt restores the
                    // flag and falls through to releaseCache without retrying the sleep.
                    Thread.sleep(1000L * DeliverUtil.getSleepSeconds(applyNo));
                } catch (InterruptedException e) {
                    LOGGER.info("档案移交sleep报错了");
                    Thread.currentThread().interrupt();
                }
                // Only items that finished since the last call are released. Example: five
                // finished items with a stored count of three release two.
                releaseCache(executingItem, applyNo);
            }
            // Closing is checked after every submit or wait, so a close aborts with the remaining
            // items unsubmitted. The exception goes to execute's catch, which marks those items
            // failed.
            if (DeliverUtil.isClosed(applyNo)){
                throw new KDBizException("移交任务终止");
            }
        }

        // 等待执行中的任务结束，每秒检查一次
        int count = 0;
        // Waits while any submitted entity still reports the processing status (VAR_1), for at
        // most MAX_WAIT_SECONDS polls. After that it stops waiting even if tasks are still
        // running. Status is read from the entity instances, so the loop ends early only if those
        // instances are updated.
        while (executingItem.stream().anyMatch(v -> EafcDeliverTaskConstant.Status.VAR_1.getValue().equals(v.getStatus())) && count < MAX_WAIT_SECONDS){
            count = count + 1;
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                LOGGER.info("档案移交sleep报错了");
                Thread.currentThread().interrupt();
            }
            if (DeliverUtil.isClosed(applyNo)){
                throw new KDBizException("移交任务终止");
            }
        }
        // 移交完成，移除缓存
        removeCache(applyNo);
    }

    /**
     * Drops both per-apply caches: the throttle entry and the processed count that releaseCache
     * compares against. It is called at the end of each batch and on failure.
     */
    public void removeCache(String applyNo) {
        // 移交完成，移除缓存
        DeliverUtil.remove(applyNo);
        //清空已处理档案条目缓存
        DeliverUtil.clearDealNumCache(applyNo);
    }

    /**
     * 释放缓存
     * @param entityList
     * @param applyNo
     */
    private void releaseCache(List<VolumeCatalogueEntity> entityList, String applyNo) {
        //处理成功或者失败的，总数-缓存中的=需要释放的条数
        int totalNum = 0;
        // An item counts as finished in VAR_2 or VAR_3; items still pending or processing are
        // skipped.
        for (VolumeCatalogueEntity entity : entityList) {
            if (EafcDeliverTaskConstant.Status.VAR_2.getValue().equals(entity.getStatus())
                    || EafcDeliverTaskConstant.Status.VAR_3.getValue().equals(entity.getStatus())){
                totalNum = totalNum + 1;
            }
        }
        int hasDealNum = DeliverUtil.getDealNumCache(applyNo);
        // dealNum is only the newly finished part. If the stored count ever exceeds the current
        // total, dealNum is negative and the loop releases nothing.
        int dealNum = totalNum - hasDealNum;
        for (int i = 0; i < dealNum; i++) {
            DeliverUtil.releaseCache(applyNo);
        }
        // The stored count is overwritten with the full total, not incremented. removeCache clears
        // it at batch end, which keeps it aligned with executingItem, also built per batch.
        DeliverUtil.putDealNumCache(totalNum,applyNo);
    }


    /**
     * 获取一批次待移交的数据
     * @return
     */
    private List<VolumeCatalogueEntity> getPrepareVolume(String applyNo) {
        long startTime = System.currentTimeMillis();
        // Only pending (VAR_0) tasks of this apply are claimed. The first load fetches ids only,
        // at most 1000, highest ids first.
        QFilter statusQf = new QFilter("eafc_status"
                , "in", Lists.newArrayList(EafcDeliverTaskConstant.Status.VAR_0.getValue()));
        QFilter applyQf = new QFilter("eafc_apply_no", "=", applyNo);
        DynamicObject[] tasks = BusinessDataServiceHelper.load("eafc_deliver_task", "id",
                new QFilter[]{statusQf, applyQf}, "id desc", 1000);
        if(tasks.length == 0){
            return new ArrayList<>();
        }
        // Reloads the claimed tasks as full objects, including their entry rows, by the ids found
        // above.
        tasks = BusinessDataServiceHelper.load(Arrays.stream(tasks).map(v -> v.get("id")).toArray(),
                BusinessDataServiceHelper.newDynamicObject("eafc_deliver_task").getDynamicObjectType());
        List<VolumeCatalogueEntity> logList = Lists.newArrayListWithExpectedSize(tasks.length);
        // The receiver config is read once per batch and shared by every entity built in it.
        ReceiverConfigEntity configEntity = getReceiverConfig(applyNo);

        for (DynamicObject task : tasks){
            Long volumeId = task.getLong("eafc_volume_relationid");
            // Tasks whose volume no longer loads are left out and keep their pending status, so a
            // later pass loads them again.
            DynamicObject volume = BusinessDataServiceHelper.loadSingle(volumeId,"eafc_volume");
            if (volume != null){
                DynamicObjectCollection itemCollection = task.getDynamicObjectCollection("eafc_entryentity");
                DynamicObject[] baseBillCollection = null;
                if (CollectionUtils.isNotEmpty(itemCollection)) {
                    // eafc_relation_id is read as a string and parsed as a Long. A non-numeric
                    // value throws NumberFormatException, which ends the run in execute's catch.
                    List<Long> baseBillIdList = itemCollection.stream().map(dynamicObject ->
                            (Long.valueOf(dynamicObject.getString("eafc_relation_id")))).collect(Collectors.toList());
                    baseBillCollection = BusinessDataServiceHelper.load(baseBillIdList.toArray(),
                            BusinessDataServiceHelper.newDynamicObject("eafc_base_bill").getDynamicObjectType());
                }
                VolumeCatalogueEntity entity = toVolumeCatalogueEntity(task, volume, baseBillCollection, configEntity);
                logList.add(entity);
                task.set("eafc_status", EafcDeliverTaskConstant.Status.VAR_1.getValue());
            }
        }
        // Saving commits the claim, so later passes and updateTaskFail see these tasks as
        // processing. Tasks skipped above are saved unchanged.
        SaveServiceHelper.save(tasks); //更新为处理中状态
        LOGGER.info("获取一批次待移交数据耗时：{}",System.currentTimeMillis() - startTime);
        return logList;
    }

    private ReceiverConfigEntity getReceiverConfig(String applyNo) {
        QFilter applyQf = new QFilter("eafc_apply_no", "=", applyNo);
        // Looks up the apply header by apply number. Its receiver reference selects the receiver
        // config, and the header's org code, org name and department are then set on the entity.
        DynamicObject deliverObject = BusinessDataServiceHelper.loadSingle("eafc_deliver_apply",
                "id, eafc_receiver, eafc_receiver_org_code, eafc_receiver_org, eafc_receiver_dept, eafc_reception_plan",
                new QFilter[]{applyQf});
        if (null != deliverObject) {
            Long receiverId = (deliverObject.getDynamicObject("eafc_receiver").getLong("id"));
            DynamicObject receiverConfig = BusinessDataServiceHelper.loadSingle(receiverId, "eafc_receiver");
            ReceiverConfigEntity entity = ReceiverConfigEntity.toEntity(receiverConfig);
            entity.setOrgNumber(deliverObject.getString("eafc_receiver_org_code"));
            entity.setOrgName(deliverObject.getString("eafc_receiver_org"));
            entity.setReceiverDept(deliverObject.getString("eafc_receiver_dept"));
            return entity;
        }
        // With no apply header, an entity built from an empty DynamicObject is returned, so
        // callers get an object rather than null.
        return ReceiverConfigEntity.toEntity(new DynamicObject());
    }

    private VolumeCatalogueEntity toVolumeCatalogueEntity(DynamicObject task, DynamicObject volume, DynamicObject[] baseBillCollection,
                                              ReceiverConfigEntity configEntity){
        // Copies task, organisation, book type and category data onto the volume entity, then onto
        // one item entity per base bill. Codes and descriptions are looked up once and reused for
        // every item.
        VolumeCatalogueEntity entity = VolumeCatalogueEntity.toEntity(volume);
        entity.setReceiverConfigEntity(configEntity);
        entity.setTaskId(task.getLong("id"));
        entity.setTaskNo(task.getString("eafc_task_no"));
        entity.setStatus(task.getString("eafc_status"));
        entity.setDeliverMode(task.getString("eafc_deliver_mode"));
        entity.setUserId(task.getDynamicObject("eafc_deliver_user").getLong("id")+"");
        entity.setUserName(task.getDynamicObject("eafc_deliver_user").getString("name"));
        entity.setUserDeptName(getDepartmentName(task.getDynamicObject("eafc_deliver_user").getLong("id")));
        entity.setApplyNo(task.getString("eafc_apply_no"));
        entity.setArcOrgNumber(task.getDynamicObject("eafc_arcorg").getString("eafc_arcnumber"));
        entity.setArcOrgName(task.getDynamicObject("eafc_arcorg").getString("name"));
        DynamicObject generalOrg = EafcOrgUtil.queryGeneralOrg(task.getDynamicObject("eafc_arcorg"));
        // A missing general org yields an empty number and name rather than null.
        String generalOrgNo = generalOrg == null ? "" : generalOrg.getString("eafc_general_num");
        String generalOrgName = generalOrg == null ? "" : generalOrg.getString("name");
        entity.setGeneralOrgNo(generalOrgNo);
        entity.setGeneralOrgName(generalOrgName);
        entity.setUniqueCode(task.getDynamicObject("eafc_book_type").getString("eafc_unique_code"));
        entity.setBookTypeName(task.getDynamicObject("eafc_book_type").getString("name"));
        // The archive type code comes from getArchiveTypeCode, the category code from the
        // business's category, and the business code from the business itself. All of them resolve
        // through getCategoryCode.
        String archiveTypeNumber = getArchiveTypeCode(task.getDynamicObject("eafc_business"));
        String categoryTypeNumber = getCategoryCode(task.getDynamicObject("eafc_business").
                getDynamicObject("eafc_category").getPkValue());
        String businessNumber = getCategoryCode(task.getDynamicObject("eafc_business").getPkValue());
        entity.setArchiveTypeNumber(archiveTypeNumber);
        entity.setCategoryTypeNumber(categoryTypeNumber);
        entity.setBusinessNumber(businessNumber);
        // Combines the three codes with year, unique code and storage period, all read back from
        // the volume entity.
        entity.setCategoryNumber(DeliverUtil.buildCategoryNumber(entity.getArchiveTypeNumber(),
                entity.getCategoryTypeNumber(), entity.getBusinessNumber(), entity.getYear(), entity.getUniqueCode(), entity.getStoragePeriodEnglish()));
        // Counts the loaded base bills; a task with no entry rows gets 0.
        entity.setFileCount(baseBillCollection == null ? 0 : baseBillCollection.length);
        String businessDesc = getCategoryDesc(task.getDynamicObject("eafc_business").getLong("id"));
        entity.setBusinessDesc(businessDesc);
        String categoryDesc = getCategoryDesc(task.getDynamicObject("eafc_business").getDynamicObject("eafc_category").getLong("id"));
        entity.setCategoryDesc(categoryDesc);
        String archiveTypeDesc = getArchiveTypeDesc(task.getDynamicObject("eafc_business"));
        entity.setArchiveTypeDesc(archiveTypeDesc);
        entity.setReceiverDept(configEntity.getReceiverDept());

        if (baseBillCollection != null && baseBillCollection.length > 0){
            List<BaseBillCatalogueEntity> itemEntityList = Lists.newArrayListWithExpectedSize(baseBillCollection.length);
            // Numbers items from 1 within this volume, in the order the bill load returned them.
            int i = 1;
            for(DynamicObject baseBill:baseBillCollection){
                BaseBillCatalogueEntity itemEntity = BaseBillCatalogueEntity.toEntity(baseBill);
                setBehaviorInfo(baseBill, itemEntity);
                itemEntity.setUserId(task.getDynamicObject("eafc_deliver_user").getLong("id")+"");
                itemEntity.setUserName(task.getDynamicObject("eafc_deliver_user").getString("name"));
                itemEntity.setArcOrgNumber(task.getDynamicObject("eafc_arcorg").getString("eafc_arcnumber"));
                itemEntity.setArcOrgName(task.getDynamicObject("eafc_arcorg").getString("name"));
                itemEntity.setUniqueCode(task.getDynamicObject("eafc_book_type").getString("eafc_unique_code"));
                itemEntity.setBookTypeName(task.getDynamicObject("eafc_book_type").getString("name"));
                itemEntity.setArchiveTypeNumber(archiveTypeNumber);
                itemEntity.setCategoryTypeNumber(categoryTypeNumber);
                itemEntity.setBusinessNumber(businessNumber);
                itemEntity.setCategoryNumber(DeliverUtil.buildCategoryNumber(itemEntity.getArchiveTypeNumber(),
                        itemEntity.getCategoryTypeNumber(), itemEntity.getBusinessNumber(), itemEntity.getYear(), itemEntity.getUniqueCode(), itemEntity.getStoragePeriodEnglish()));
                itemEntity.setGeneralOrgNo(generalOrgNo);
                itemEntity.setGeneralOrgName(generalOrgName);
                // Links each item to its volume through the volume's archive number.
                itemEntity.setVolumeArchiveNum(entity.getArchiveNum());
                itemEntity.setBusinessDesc(businessDesc);
                itemEntity.setCategoryDesc(categoryDesc);
                itemEntity.setArchiveTypeDesc(archiveTypeDesc);
                itemEntity.setReceiverDept(configEntity.getReceiverDept());
                // Post-increment: the first bill is tagged 移交1 and the second 移交2.
                itemEntity.setBusinessTag(OP_DELIVER + i ++);
                itemEntityList.add(itemEntity);
            }
            entity.setItemEntityList(itemEntityList);
        }
        return entity;
    }

    /**
     * 设置制单人、审核人等信息
     * @param baseBill
     * @param itemEntity
     */
    public void setBehaviorInfo(DynamicObject baseBill,BaseBillCatalogueEntity itemEntity){
        // Creator and audit data are filled only for business numbers outside OTHER_LIST; a null
        // number skips everything. The fields are read from a reload of the bill under the entity
        // named by the business's eafc_billid.
        String number = baseBill.getDynamicObject("eafc_business").getString("number");
        if (number != null && !OTHER_LIST.contains(number)) {
            String entityName = baseBill.getDynamicObject("eafc_business").getString("eafc_billid");
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(baseBill.getLong("id"), entityName);
            // Creator and create time are set only when present, otherwise the item keeps its
            // existing values.
            if (null != dynamicObject.getString("fpy_creator")) {
                itemEntity.setCreator(dynamicObject.getString("fpy_creator"));
            }
            if (null != dynamicObject.getDate("fpy_createtime")) {
                itemEntity.setCreateTime(DateUtils.format(dynamicObject.getDate("fpy_createtime"), "yyyyMMdd"));
            }
            // Vouchers (PZ) take the voucher number and audit data from eafc_ fields; every other
            // business uses the fpy_ auditor fields. Dates are written as eight digits, year,
            // month and day.
            if (number.equals("PZ")) {
                itemEntity.setVoucherNum(dynamicObject.getString("eafc_vouchernum"));
                itemEntity.setAuditor(dynamicObject.getString("eafc_auditing"));
                itemEntity.setAuditTime(DateUtils.format(dynamicObject.getDate("eafc_audit_date"), "yyyyMMdd"));
            } else {
                itemEntity.setAuditor(dynamicObject.getString("fpy_auditor"));
                itemEntity.setAuditTime(DateUtils.format(dynamicObject.getDate("fpy_auditdate"), "yyyyMMdd"));
            }
        }
    }

    /**
     * Finds the category-edit record whose eafc_category matches the given id and returns its
     * code. Returns an empty string when nothing matches. Business, category and archive type ids
     * are all passed in here.
     */
    public String getCategoryCode(Object categoryId) {
        DynamicObject object = BusinessDataServiceHelper.loadSingle("eafc_category_edit",
                "eafc_category_code", new QFilter[]{new QFilter("eafc_category.id", "=", categoryId)});
        if (object != null) {
            return object.getString("eafc_category_code");
        }
        return "";
    }

    /**
     * 查询档案门类编码
     *
     * @param businessType
     * @return
     */
    public String getArchiveTypeCode(DynamicObject businessType) {
        // Prefers the business's own archive reference. Otherwise it reloads the business's
        // category and uses that category's archive type. Returns an empty string when neither
        // exists.
        DynamicObject archiveTypeObj = businessType.getDynamicObject("eafc_archive");
        if (archiveTypeObj != null) {
            return getCategoryCode(archiveTypeObj.getPkValue());
        } else {
            DynamicObject categoryTypeObj = businessType.getDynamicObject("eafc_category");
            if (categoryTypeObj != null) {
                DynamicObject categoryType = BusinessDataServiceHelper.loadSingle(categoryTypeObj.getPkValue(), "eafc_category");
                if (categoryType != null && categoryType.getDynamicObject("eafc_archivetype") != null) {
                    return getCategoryCode(categoryType.getDynamicObject("eafc_archivetype").getPkValue());
                }
            }
        }
        return "";
    }

    /**
     * 查询档案门类名称
     *
     * @param businessType
     * @return
     */
    public String getArchiveTypeDesc(DynamicObject businessType) {
        // Uses the same resolution order as getArchiveTypeCode, but returns the description
        // through getCategoryDesc.
        DynamicObject archiveTypeObj = businessType.getDynamicObject("eafc_archive");
        if (archiveTypeObj != null) {
            return getCategoryDesc(archiveTypeObj.getLong("id"));
        } else {
            DynamicObject categoryTypeObj = businessType.getDynamicObject("eafc_category");
            if (categoryTypeObj != null) {
                DynamicObject categoryType = BusinessDataServiceHelper.loadSingle(categoryTypeObj.getPkValue(), "eafc_category");
                if (categoryType != null && categoryType.getDynamicObject("eafc_archivetype") != null) {
                    return getCategoryDesc(categoryType.getDynamicObject("eafc_archivetype").getLong("id"));
                }
            }
        }
        return "";
    }

    /**
     * 查询案卷类别名称
     *
     * @param busId
     * @return
     */
    public String getCategoryDesc(Long busId) {
        // Resolves the id through the default category scheme and returns that category's
        // description field.
        CategoryManagerHelper managerHelper = new CategoryManagerHelper(null, null);
        CategoryScheme categoryScheme = managerHelper.defaultScheme();
        return categoryScheme.getCategoryDyObjByBusId(busId).getString("eafc_category_description");
    }

    /**
     * 获取用户部门名称
     * @param userId
     * @return
     */
    public String getDepartmentName(Long userId) {
        // Uses the first org in the list returned for the user; a user with no orgs gets an empty
        // string.
        List<Long> orgsUserJoin = UserServiceHelper.getOrgsUserJoin(userId);
        if (CollectionUtils.isNotEmpty(orgsUserJoin)) {
            DynamicObject org = BusinessDataServiceHelper.loadSingle(orgsUserJoin.get(0), "bos_org");
            return org.getString("name");
        }
        return "";
    }

    /**
     * 获取文件的业务日期
     * @param businessType
     * @param billId
     * @return
     */
    public String getBusinessDate(String businessType, Long billId) {
        // Maps the business number to an entity name; an unmapped number returns null. The date
        // field depends on the business: PZ uses eafc_create_date, DZD and YETJB use
        // eafc_biz_date, SWZL uses eafc_business_date, and any other uses eafc_period. Each is
        // formatted yyyy-MM-dd.
        String entityName = EafcCollectConstant.getEntityMapByBusNum(businessType);
        if (StringUtils.isEmpty(entityName)) {
            return null;
        }
        if ("PZ".equals(businessType)) {
            Date date = BusinessDataServiceHelper.loadSingle(billId, entityName).getDate("eafc_create_date");
            return DateUtils.formatDate(date, "yyyy-MM-dd");

        } else if ("DZD".equals(businessType) || "YETJB".equals(businessType)) {
            Date date = BusinessDataServiceHelper.loadSingle(billId, entityName).getDate("eafc_biz_date");
            return DateUtils.formatDate(date, "yyyy-MM-dd");

        } else if ("SWZL".equals(businessType)) {
            Date date = BusinessDataServiceHelper.loadSingle(billId, entityName).getDate("eafc_business_date");
            return DateUtils.formatDate(date, "yyyy-MM-dd");
        } else {
            Date date = BusinessDataServiceHelper.loadSingle(billId, entityName).getDate("eafc_period");
            return DateUtils.formatDate(date, "yyyy-MM-dd");
        }
    }

    /**
     * 更新移交任务为失败
     * @param applyNo
     * @param reason
     */
    public void updateTaskFail(String applyNo, String reason){
        // Fails the apply's tasks that are still pending or processing, so none stays claimed
        // after an aborted run; finished tasks keep their status. One call covers at most 1000
        // tasks, highest ids first.
        QFilter statusQf = new QFilter("eafc_status"
                , "in", Lists.newArrayList(EafcDeliverTaskConstant.Status.VAR_1.getValue()
                , EafcDeliverTaskConstant.Status.VAR_0.getValue()));
        QFilter applyQf = new QFilter("eafc_apply_no", "=", applyNo);
        DynamicObject[] tasks = BusinessDataServiceHelper.load("eafc_deliver_task", "id",
                new QFilter[]{statusQf, applyQf}, "id desc", 1000);
        if(tasks.length == 0){
            return;
        }
        tasks = BusinessDataServiceHelper.load(Arrays.stream(tasks).map(v -> v.get("id")).toArray(),
                BusinessDataServiceHelper.newDynamicObject("eafc_deliver_task").getDynamicObjectType());

        for (DynamicObject task : tasks){
            // The reason is stored on each task; execute passes the exception message cut to 500
            // characters.
            task.set("eafc_status", EafcDeliverTaskConstant.Status.VAR_3.getValue());
            task.set("eafc_reason", reason);
        }
        SaveServiceHelper.save(tasks); //更新为失败状态
    }
}
