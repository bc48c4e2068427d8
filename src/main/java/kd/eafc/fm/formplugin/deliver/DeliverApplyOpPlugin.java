/*
 * Handles the audit of a deliver apply bill in two phases. Inside the operation transaction, each
 * bill of the volume deliver type gets one waiting task record per matching stored volume, with
 * that volume's base bills as entry rows. Every audited bill, of any deliver type, also gets one
 * config record holding default execute count and sleep seconds. After the transaction, one
 * realtime schedule job is dispatched per bill with its apply number and deliver type, and detail
 * lists are built on a pooled thread. Task numbers come from a per-day counter in the shared
 * distributed cache, and the public converters turn a bill plus loaded volumes or base bills into
 * a storage-out model.
 */
package kd.eafc.fm.formplugin.deliver;

import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.threads.ThreadPools;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.constant.fm.EafcDeliverApplyConstant;
import kd.eafc.common.constant.fm.EafcDeliverTaskConstant;
import kd.eafc.common.constant.store.FpyStorageOutConstant;
import kd.eafc.common.dto.archive.ArchiveRelationFileDto;
import kd.eafc.common.model.store.StorageOutItemModel;
import kd.eafc.common.model.store.StorageOutModel;
import kd.eafc.common.servicehelper.DetailListSaveHelper;
import kd.eafc.common.servicehelper.StorageOutServiceHelper;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.VolumeUtil;
import kd.eafc.fm.task.DeliverApplyTask;

import org.apache.commons.collections.CollectionUtils;

/**
 * 移交申请单操作插件
 */
public class DeliverApplyOpPlugin extends AbstractOperationServicePlugIn {

    private static final Log LOGGER = LogFactory.getLog(DeliverApplyOpPlugin.class);
    /**
     * Distributed cache region "eafc"; it holds the per-day task number counters, so numbers stay
     * unique across nodes that share it.
     */
    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");
    /**
     * Prefix of the counter key; getTaskNo appends the yyyyMMdd date, so each day counts from its
     * own key.
     */
    public static final String REDIS_TASK_KEY = "task:no";
    /**
     * Defaults written as strings into every new config record; DeliverConfigFormPlugin can change
     * them later for the same apply number.
     */
    public static final String EXECUTE_COUNT = "20";
    public static final String SLEEP_SECONDS = "2";

    /**
     * Instance field that is also used from the pooled thread started in
     * afterExecuteOperationTransaction.
     */
    DetailListSaveHelper detailListSaveHelper = new DetailListSaveHelper();


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The handlers below read many properties of the data entities, so the fields are added to
        // the prepared set through EafcUtil.addFields.
        EafcUtil.addFields(e, this.billEntityType);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String optKey = e.getOperationKey();
        DynamicObject[] objects = e.getDataEntities();
        // Only the audit key writes records; any other operation passes through unchanged.
        if ("audit".equals(optKey)) {
            for (DynamicObject deliverApply : objects) {
                // Both writes run inside the operation transaction, so they belong to the same
                // audit.
                saveDeliverTaskLog(deliverApply);
                saveDeliverConfig(deliverApply);
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String optKey = e.getOperationKey();
        //操作的数据
        DynamicObject[] dataEntities = e.getDataEntities();
        if ("audit".equals(optKey)) {
            //创建任务
            for (DynamicObject deliverApply : dataEntities) {
                // createTask catches and logs its own exceptions, so one failed dispatch neither
                // stops the loop nor fails the audit.
                createTask(deliverApply.getString("eafc_apply_no"), deliverApply.getString("eafc_deliver_type"));
            }
            // The lambda captures the same entity array and runs once on a pool thread that
            // carries the request context; the operation does not wait for it.
            ThreadPools.executeOnceIncludeRequestContext("DeliverApplyOpPlugin", () -> createDetailedList(dataEntities));
        }
    }

    private void createDetailedList(DynamicObject[] dataEntities) {
        // Guards the asynchronous call against an empty operation.
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }
        for (DynamicObject deliverApply : dataEntities) {
            detailListSaveHelper.createDeliverDetailList(deliverApply);
        }
    }

    private void saveDeliverConfig(DynamicObject deliverApply) {
        // One config record per audited bill, whatever the deliver type.
        DynamicObject deliverConfig = BusinessDataServiceHelper.newDynamicObject("eafc_deliver_config");
        deliverConfig.set("eafc_apply_no", deliverApply.getString("eafc_apply_no"));
        deliverConfig.set("eafc_execute_count", EXECUTE_COUNT);
        deliverConfig.set("eafc_sleep_seconds", SLEEP_SECONDS);
        deliverConfig.set("eafc_creater", deliverApply.getDynamicObject("eafc_creator"));
        SaveServiceHelper.save(new DynamicObject[]{deliverConfig});
    }


    private void saveDeliverTaskLog(DynamicObject deliverApply) {
        String deliverType = deliverApply.getString("eafc_deliver_type");
        // Precondition: eafc_general_archive must be filled, because its id is read without a null
        // check.
        Long arcOrgId = deliverApply.getDynamicObject("eafc_general_archive").getLong("id");
        DynamicObjectCollection entryCollection = deliverApply.getDynamicObjectCollection("eafc_entryentity");
        List<String> categoryNoList = entryCollection.stream().map(entry -> entry.getString("eafc_category_no")).collect(Collectors.toList());
        //账套类型
        List<Long> bookTypeIds = getBookTypeIds(deliverApply.getDynamicObjectCollection("eafc_mul_book_type"));   //账套类型id

        Date startTime = deliverApply.getDate("eafc_start_time");
        // The end bound passes through DateUtils.getLastDateOfMonth before it limits
        // eafc_billdateend.
        Date endTime = DateUtils.getLastDateOfMonth(deliverApply.getDate("eafc_end_time"));

        List<Long> itemIdList = new ArrayList<>();
        //移交类型为“案卷账登记表”
        if (deliverType.equals(EafcDeliverTaskConstant.DeliverType.VOLUME.getValue())) {
            // A volume matches when it belongs to the archive organization, is stored, has one of
            // the entry category numbers and lies fully inside the start and end bounds.
            List<QFilter> filters = new ArrayList<>();
            filters.add(new QFilter("eafc_arcorg", "=", arcOrgId));
            filters.add(new QFilter("eafc_volume_stauts", "=", EafcVolumeConstant.VolumeStauts.STORED.getValue()));
            filters.add(new QFilter("eafc_eafc_business.number", "in", categoryNoList));
            // With no book type chosen the filter is left out, so volumes of all book types match.
            if (CollectionUtils.isNotEmpty(bookTypeIds)) {
                filters.add(new QFilter("eafc_eafc_book_type", "in", bookTypeIds));
            }
            filters.add(new QFilter("eafc_billdatestart", ">=", startTime));
            filters.add(new QFilter("eafc_billdateend", "<=", endTime));
            DynamicObject[] volumes = BusinessDataServiceHelper.load("eafc_volume", "id, eafc_eafc_business, eafc_eafc_book_type", filters.toArray(new QFilter[0]));
            // No matching volume means no task records; the config record is still saved by the
            // caller.
            if (volumes == null || volumes.length == 0) {
                return;
            }
            itemIdList = Arrays.stream(volumes).map(volume -> volume.getLong("id")).collect(Collectors.toList());
            //记录日志
            List<DynamicObject> logList = new ArrayList<>();
            // Each volume becomes its own task record with its own number, so N volumes advance
            // the day counter N times.
            for (DynamicObject volume : volumes) {
                Long volumeId = volume.getLong("id");
                DynamicObject task = BusinessDataServiceHelper.newDynamicObject("eafc_deliver_task");
                task.set("eafc_apply_no", deliverApply.getString("eafc_apply_no"));
                task.set("eafc_task_no", getTaskNo());
                task.set("eafc_status", EafcDeliverTaskConstant.Status.WAITING.getValue());
                task.set("eafc_deliver_type", deliverApply.getString("eafc_deliver_type"));
                task.set("eafc_deliver_mode", deliverApply.getString("eafc_deliver_mode"));
                task.set("eafc_arcorg", deliverApply.getDynamicObject("eafc_general_archive"));
                task.set("eafc_deliver_user", deliverApply.getDynamicObject("eafc_deliver_user"));
                task.set("eafc_description", deliverApply.getString("eafc_description"));
                task.set("eafc_volume_relationid", volumeId);
                task.set("eafc_business", volume.getDynamicObject("eafc_eafc_business"));
                task.set("eafc_book_type", volume.getDynamicObject("eafc_eafc_book_type"));
                //保存关联凭证
                DynamicObjectCollection itemCollection = task.getDynamicObjectCollection("eafc_entryentity");
                // Fills the new task's entry collection before the task is added to the batch.
                setTaskLogItem(itemCollection, volumeId);
                logList.add(task);
            }
            // All task records of the bill are saved in one call.
            SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));
        }
    }


    /**
     * 获取任务编号
     * 任务编号格式：YJRW_+当前日期+六位长度的自增序号
     *
     * @return 自增长编号
     */
    private String getTaskNo() {
        // The date is both part of the number and part of the counter key.
        String date = DateUtils.getDate("yyyyMMdd");
        // 通过缓存按日期自增生成序号

        long incr = CACHE.incrBy(REDIS_TASK_KEY + date, 1);
        //设置超时时间 1天
        CACHE.expireAfter(REDIS_TASK_KEY + date, 24 * 60 * 60);
        // Example: the first call on a day yields counter 1, formatted as "YJRW_" plus the date
        // plus "000001"; %06d only pads, so counts above 999999 produce longer numbers. The expiry
        // is reset on every call, so the key lives until one day after its last use.
        return String.format("YJRW_%s%06d", date, incr);
    }


    /**
     * Adds one entry row per base bill linked to the volume, copying its id, archive number, file
     * code and sign, business, organization, book type, period, entity status and shelf location.
     */
    public void setTaskLogItem(DynamicObjectCollection itemCollection, Long volumeId) {

        //获取案卷下的原始凭证
        ArchiveRelationFileDto archiveDto = VolumeUtil.getVolumeArchiveRelationFiles(volumeId);
        // Without relation data or ids the task keeps an empty entry collection.
        if (null == archiveDto || CollectionUtils.isEmpty(archiveDto.getVoucherOrOtherIds())) {
            return;
        }
        Set<Object> voucherOrOtherIds = archiveDto.getVoucherOrOtherIds();
        // Loads all linked base bills in one query by primary key; ids with no record simply yield
        // no row.
        DynamicObject[] baseBills = BusinessDataServiceHelper.load(voucherOrOtherIds.toArray(), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
        if (baseBills != null && baseBills.length > 0) {
            for (DynamicObject baseBill : baseBills) {
                DynamicObject item = itemCollection.addNew();
                item.set("eafc_relation_id", baseBill.getPkValue());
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

    /**
     * Reads the multi-select base data rows and collects each referenced primary key; a null or
     * empty collection gives an empty list, which the caller treats as "no book type filter".
     */
    public List<Long> getBookTypeIds(DynamicObjectCollection bookTypeCollection) {
        List<Long> bookTypeIds = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(bookTypeCollection)) {
            for (DynamicObject row : bookTypeCollection) {
                DynamicObject basedataObj = row.getDynamicObject("fbasedataid");
                // The cast assumes every row has a base data object whose primary key is a Long.
                Long basedataId = (Long) basedataObj.getPkValue();
                bookTypeIds.add(basedataId);
            }
        }
        return bookTypeIds;
    }


    /**
     * Dispatches a realtime job running DeliverApplyTask with the apply number and deliver type as
     * parameters, run as the current user.
     */
    private void createTask(String applyNo, String deliverType) {
        LOGGER.info("DeliverApplyOpPlugin 创建移交任务, applyNo:{}, deliverType:{}", applyNo, deliverType);
        try {
            Map<String, Object> taskParams = new HashMap<>(4);
            taskParams.put("applyNo", applyNo);
            taskParams.put("deliverType", deliverType);
            JobInfo jobInfo = new JobInfo();
            // The user id from the request context is a string and must parse as a long; a parse
            // failure lands in the catch below.
            jobInfo.setRunByUserId(Long.parseLong(RequestContext.get().getUserId()));
            jobInfo.setAppId("eafc_fm");
            // 自定义任务key值
            jobInfo.setNumber("eafc_deliver_apply_task");
            jobInfo.setJobType(JobType.REALTIME);
            jobInfo.setParams(taskParams);
            jobInfo.setTaskClassname(DeliverApplyTask.class.getName());
            // Concurrent runs are allowed, so jobs for several applies audited together can
            // overlap.
            jobInfo.setRunConcurrently(true);
            ScheduleServiceHelper.dispatch(jobInfo);
        } catch (Exception e) {
            LOGGER.error("DeliverApplyOpPlugin 创建移交任务失败", e);
        }
    }

    /**
     * Builds a storage-out model from the bill and the given carrier ids and passes it to
     * StorageOutServiceHelper; a null bill does nothing.
     */
    private void saveStorageOut(DynamicObject deliverApply, List<Long> itemIdList) {
        if (deliverApply == null) {
            return;
        }
        StorageOutServiceHelper serviceHelper = new StorageOutServiceHelper();
        StorageOutModel model = this.toStorageOutModel(deliverApply, itemIdList);
        serviceHelper.storageOut(model);
    }


    /**
     * The volume deliver type maps to the volume carrier; every other type, including null-free
     * unknown values, maps to the bill carrier.
     */
    private String getCarrierType(String deliverType) {
        if (deliverType.equals(EafcDeliverApplyConstant.DeliverType.VOLUME.getValue())) {
            return FpyStorageOutConstant.FpyCarrierType.VOLUME_CARRIER.getValue();
        }
        return FpyStorageOutConstant.FpyCarrierType.BILL_CARRIER.getValue();
    }

    /**
     * Fills the header from the bill, with deliver as the out type and no give-back. Items are set
     * only when getStorageOutItemCollection returns records; otherwise the item list and total
     * amount stay unset.
     */
    public StorageOutModel toStorageOutModel(DynamicObject dynamicObject, List<Long> itemIdList) {
        StorageOutModel model = new StorageOutModel();
        model.setApplyNo(dynamicObject.getString("eafc_apply_no"));
        // 申请人
        model.setApplicant(dynamicObject.getDynamicObject("eafc_creator").getLong("id"));
        // 申请部门
        model.setApplyOrg(dynamicObject.getDynamicObject("eafc_arcorg").getLong("id"));
        // 申请时间
        model.setApplyTime(dynamicObject.getDate("eafc_createtime"));
        // 出库类型
        model.setType(FpyStorageOutConstant.FpyStoreType.DELIVER.getValue());
        // 出库事由
        model.setReason(dynamicObject.getString("eafc_apply_reason"));
        // 载体类型
        model.setCarrierType(getCarrierType(dynamicObject.getString("eafc_deliver_type")));
        // 稿本
        model.setManuscript(dynamicObject.getString("eafc_contain_entity"));
        // 是否归还
        model.setGiveBack(FpyStorageOutConstant.FpyGiveback.NO_GIVEBACK.getValue());
        DynamicObject[] itemCollection = getStorageOutItemCollection(itemIdList, dynamicObject.getString("eafc_deliver_type"));
        if (null != itemCollection && itemCollection.length > 0) {
            List<StorageOutItemModel> itemList = new ArrayList<>();
            for (DynamicObject itemDynamicObject : itemCollection) {
                StorageOutItemModel itemModel = this.toStorageOutItemModel(itemDynamicObject, dynamicObject.getString("eafc_deliver_type"));
                itemList.add(itemModel);
            }
            model.setItemList(itemList);
            // The total amount is the count of item models, e.g. three loaded volumes give 3.
            model.setTotalAmount(itemList.size());
        }
        return model;
    }

    /**
     * Loads the ids as volumes or base bills by deliver type; any other type returns null, which
     * leaves the model without items.
     */
    public DynamicObject[] getStorageOutItemCollection(List<Long> idList, String deliverType) {
        if (deliverType.equals(EafcDeliverApplyConstant.DeliverType.VOLUME.getValue())) {
            return BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType("eafc_volume"));
        } else if (deliverType.equals(EafcDeliverApplyConstant.DeliverType.BASE_BILL.getValue())) {
            return BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType("eafc_base_bill"));
        }
        return null;
    }


    /**
     * Copies the common fields first; box number and the remaining fields come from different
     * properties for volumes than for base bills.
     */
    public StorageOutItemModel toStorageOutItemModel(DynamicObject itemDynamicObject, String deliverType) {
        StorageOutItemModel model = new StorageOutItemModel();
        // 出库状态
        model.setStorageStatus(itemDynamicObject.getString("fpy_storage_status"));
        //入库载体Id
        model.setRelatedId(itemDynamicObject.getLong("id"));
        // 实物库位
        DynamicObject locationObj = itemDynamicObject.getDynamicObject("eafc_shelf_location_obj");
        // The shelf location is optional; without it the location stays unset.
        if (locationObj != null) {
            model.setLocationObj(locationObj.getLong("id"));
        }
        // 档号
        model.setArchiveNum(itemDynamicObject.getString("eafc_archivenum"));
        // 档案箱名称
        String boxName = getBoxNameById(itemDynamicObject.getLong("eafc_box"));
        model.setBoxName(boxName);
        if (deliverType.equals(EafcDeliverApplyConstant.DeliverType.VOLUME.getValue())) {
            // 箱号
            model.setBoxNo(itemDynamicObject.getString("eafc_boxnumber"));
            // 案卷名称
            model.setVolumeName(itemDynamicObject.getString("eafc_volume_name"));
            // 含凭证数
            model.setBillAmount(itemDynamicObject.getInt("eafc_filecount"));
        } else {
            // 箱号
            model.setBoxNo(itemDynamicObject.getString("eafc_box_no"));
            // 凭证字号
            model.setFileSign(itemDynamicObject.getString("eafc_file_sign"));
        }
        return model;
    }

    /**
     * 根据箱号id查询箱号
     *
     * @param boxId 箱号id
     * @return 箱号名称
     */
    private String getBoxNameById(Long boxId) {
        if (boxId == null || boxId == 0) {
            return null;
        }
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(boxId, "eafc_voucher_soft_box");
        if (dynamicObject == null) {
            return null;
        }
        return dynamicObject.getString("eafc_box_name");
    }
}
