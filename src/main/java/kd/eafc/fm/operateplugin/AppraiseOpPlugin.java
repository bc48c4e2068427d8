/*
 * Runs the appraise bill's operations inside the platform's operation pipeline. It registers a
 * validator, loads the needed fields, and then dispatches on the operation key in the transaction
 * step. Save and submit stamp the entry count and status. Approval and audit mark bills approved,
 * log volume entries, apply new retention values to entries whose result is "1", and build one
 * destruction bill per appraise from the VAR_2 entries, all saved in one operation. Destruction
 * batch numbers come from a daily counter in a shared distributed cache. After an audit, detail
 * lists are generated on a pool thread.
 */
package kd.eafc.fm.operateplugin;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.eafc.common.constant.fm.EafcAppraiseInfoConstant;
import kd.eafc.common.constant.fm.EafcDestructionInfoConstant;
import kd.eafc.common.servicehelper.DetailListSaveHelper;
import kd.eafc.common.util.CollectionUtil;
import kd.eafc.common.util.DateUtils;
import kd.eafc.common.util.EafcUtil;
import kd.eafc.common.util.StringUtil;
import kd.eafc.common.util.VolumeUtil;
import kd.eafc.common.util.archive.VolumeBackLogHelper;
import kd.eafc.fm.formplugin.AppraiseBillPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 鉴定单插件
 */
public class AppraiseOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * This is a distributed cache region shared across nodes; here it holds only the per-day
     * destruction batch counter, so every node draws numbers from the same sequence.
     */
    private final static DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("eafc");

    /**
     * Logger
     */
    private static final Log LOGGER = LogFactory.getLog(AppraiseOpPlugin.class);

    /**
     * This is the key prefix for the counter. The day string is appended, so each day gets its own
     * key and its numbering starts again from 1.
     */
    private static final String REDIS_CZ_KEY = "CZ:NUM";

    /**
     * The helper is reused for every appraise when detail lists are created on the pool thread
     * after audit.
     */
    DetailListSaveHelper detailListSaveHelper = new DetailListSaveHelper();

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AppraiseValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Adds the bill's fields to the loaded property set so the entry and header fields read in
        // the transaction step are present on the data entities.
        EafcUtil.addFields(e,this.billEntityType);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Only four keys do work here. "approval" and "audit" both take the same approval path,
        // "save" and "submit" share saveOrSubmit, and any other key leaves the bills untouched.
        String opKey = e.getOperationKey();
        DynamicObject[] appraises = e.getDataEntities();
        if ("approval".equals(opKey)) {
            approval(appraises);
        } else if ("save".equals(opKey) || "submit".equals(opKey)) {
            saveOrSubmit(appraises);
        }else if ("audit".equals(opKey)) {
            approval(appraises);
        }
    }

    private void saveOrSubmit(DynamicObject[] appraises) {
        for (int i = 0; i < appraises.length; i++) {
            DynamicObject appraise = appraises[i];
            DynamicObjectCollection dynamicObjects = appraise.getDynamicObjectCollection("eafc_entryentity");
            // The stored file count is simply the number of entry rows. For example, 3 rows give
            // 3, and duplicate relation ids are still counted.
            appraise.set("eafc_filecount", dynamicObjects.size());
            List<Long> relationIds = dynamicObjects.stream().map(s -> s.getLong("eafc_relation_fid")).collect(Collectors.toList());
            //按归档时间排序查询关联单据
            QFilter qFilter = new QFilter(StringUtils.equals(appraise.getString("eafc_dimension"), EafcAppraiseInfoConstant.Dimension.VOLUME.getValue()) ? "eafc_volume_relationid" : "id", "in", relationIds);
            // The results are sorted ascending by eafc_archive_time, so the first row holds the
            // earliest archive time and the last row the latest. A null time leaves the matching
            // string empty.
            DynamicObjectCollection query = QueryServiceHelper.query(this.getClass().getName(), "eafc_base_bill", "id,eafc_archive_time", qFilter.toArray(), "eafc_archive_time");
            String startDateStr = "";
            String endDateStr = "";
            if (!query.isEmpty()) {
                if (Objects.nonNull(query.get(0).getDate("eafc_archive_time"))) {
                    startDateStr = DateUtils.formatDate(query.get(0).getDate("eafc_archive_time"));
                }
                if (Objects.nonNull(query.get(query.size() - 1).getDate("eafc_archive_time"))) {
                    endDateStr = DateUtils.formatDate(query.get(query.size() - 1).getDate("eafc_archive_time"));
                }
            }
            // Every saved or submitted appraise gets status VAR_2, whatever its entries contain.
            appraise.set("eafc_status",EafcAppraiseInfoConstant.Status.VAR_2.getValue());
        }
    }

    private void approval(DynamicObject[] appraises) {
        for (DynamicObject appraise : appraises) {
            // The header is stamped as approved, with status "3" and the current time. It is saved
            // before any follow-up work, so these values are written even for bills that have no
            // delay or destruction entries.
            appraise.set("billstatus", EafcAppraiseInfoConstant.Billstatus.APPROVED.getValue());
            appraise.set("eafc_status","3");
            appraise.set("eafc_approval_time",new Date());
        }

        List<DynamicObject> destructionList = Lists.newArrayList();
        SaveServiceHelper.save(appraises);
        for (DynamicObject appraise : appraises) {
            //案卷维度鉴定时记录关联案卷日志
            saveApprovalVolumeToLog(appraise);
            DynamicObjectCollection appraiseEntryList = appraise.getDynamicObjectCollection("eafc_entryentity");
            // Entries are grouped by result. Collectors.groupingBy rejects null keys, so every
            // entry must carry a non-null eafc_result or the whole approval fails with an
            // exception.
            Map<String, List<DynamicObject>> appraiseEntryMap = appraiseEntryList.stream().collect(Collectors.groupingBy(e -> e.getString("eafc_result")));
            // Entries whose result is "1" have their new storage period and expire time applied to
            // the linked volumes or files.
            List<DynamicObject> needDelayEntryList = appraiseEntryMap.get("1");
            if (CollectionUtils.isNotEmpty(needDelayEntryList)) {
                approvalDelay(needDelayEntryList);
            }
            List<DynamicObject> needDestructionEntryList = appraiseEntryMap.get(EafcAppraiseInfoConstant.Result.VAR_2.getValue());
            if (CollectionUtils.isNotEmpty(needDestructionEntryList)) {
                // At most one destruction bill is created per appraise, and only when it has VAR_2
                // entries. Its name combines the formatted day with the current user's name.
                DynamicObject destruction = BusinessDataServiceHelper.newDynamicObject("eafc_destruction_info");
                destruction.set("eafc_destruction_name",
                        String.format("会计档案-销毁-%s-%s", AppraiseBillPlugin.formatToDay(), RequestContext.get().getUserName()));
                // The same generated number serves as both the batch number and the bill number of
                // the destruction bill.
                String batchNum = getDestructionBatchNum();
                destruction.set("eafc_batchnum",batchNum);
                destruction.set("billno",batchNum);
                destruction.set("eafc_status",EafcDestructionInfoConstant.Status.VAR_1.getValue());
                destruction.set("billstatus",EafcDestructionInfoConstant.Billstatus.CREATED.getValue());
                destruction.set("creator",appraise.get("creator"));
                destruction.set("createtime",new Date());
                destruction.set("eafc_dimension",appraise.get("eafc_dimension"));
                destruction.set("eafc_appraise_batchnum",appraise.get("billno"));
                destruction.set("eafc_item_count",needDestructionEntryList.size());
                destruction.set("org",appraise.getDynamicObject("org"));
                destruction.set("eafc_arcorg",appraise.getDynamicObject("eafc_arcorg"));

                DynamicObjectCollection destructionEntryList = destruction.getDynamicObjectCollection("eafc_entryentity");
                DynamicObjectType destructionEntryType = destructionEntryList.getDynamicObjectType();
                // Each destruction entry copies the item's archive, org, period, retention and
                // relation fields one to one and records the source appraise's bill number. Fields
                // not listed here are not carried over.
                for (DynamicObject needDestructionEntry : needDestructionEntryList) {
                    DynamicObject destructionEntry = new DynamicObject(destructionEntryType);
                    destructionEntry.set("eafc_archive_num",needDestructionEntry.get("eafc_archive_num"));
                    destructionEntry.set("eafc_file_sign",needDestructionEntry.get("eafc_file_sign"));
                    destructionEntry.set("eafc_item_org",needDestructionEntry.get("eafc_item_org"));
                    destructionEntry.set("eafc_item_arcorg",needDestructionEntry.get("eafc_item_arcorg"));
                    destructionEntry.set("eafc_period",needDestructionEntry.get("eafc_period"));
                    destructionEntry.set("eafc_book_type",needDestructionEntry.get("eafc_book_type"));
                    destructionEntry.set("eafc_encrypt_type",needDestructionEntry.get("eafc_encrypt_type"));
                    destructionEntry.set("eafc_entity_status",needDestructionEntry.get("eafc_entity_status"));
                    destructionEntry.set("eafc_item_dimension",needDestructionEntry.get("eafc_item_dimension"));
                    destructionEntry.set("eafc_file_page",needDestructionEntry.get("eafc_file_page"));
                    destructionEntry.set("eafc_file_count",needDestructionEntry.get("eafc_file_count"));
                    destructionEntry.set("eafc_combofield",needDestructionEntry.get("eafc_combofield"));
                    destructionEntry.set("eafc_storage_period",needDestructionEntry.get("eafc_storage_period"));
                    destructionEntry.set("eafc_fexpire_time",needDestructionEntry.get("eafc_fexpire_time"));
                    destructionEntry.set("eafc_archivetime",needDestructionEntry.get("eafc_archivetime"));
                    destructionEntry.set("eafc_relation_fid",needDestructionEntry.get("eafc_relation_fid"));
                    destructionEntry.set("eafc_item_appraise_batch",appraise.get("billno"));
                    destructionEntryList.add(destructionEntry);
                }
                destructionList.add(destruction);
            }
        }
        if(!destructionList.isEmpty()){
            // All destruction bills from this call are saved in a single operation. When it fails,
            // the validation messages are joined with commas and thrown as a business exception
            // from the transaction step, so the failure reaches the caller instead of being
            // hidden.
            OperationResult result = OperationServiceHelper.executeOperate("save", "eafc_destruction_info", destructionList.toArray(new DynamicObject[0]), OperateOption.create());
            if(!result.isSuccess()){
                LOGGER.error("生成档案销毁单{}失败:{}","eafc_destruction_info",result.getMessage());
                List<IOperateInfo> validateInfos = result.getAllErrorOrValidateInfo();
                String errMsg = "";
                if(!validateInfos.isEmpty()){
                    List<String> errorMessages = validateInfos.stream().map(IOperateInfo::getMessage).collect(Collectors.toList());
                    errMsg = StringUtil.join(errorMessages, ",");
                }
                throw new KDBizException("生成档案销毁单失败,原因:"+errMsg);
            }
        }


    }

    private void saveApprovalVolumeToLog(DynamicObject appraise) {
        // Only volume-dimension appraises are logged. Within them, only entries whose own item
        // dimension is volume count, and the appraise bill number serves as the batch for
        // VolumeBackLogHelper.
        if(!EafcAppraiseInfoConstant.Dimension.VOLUME.getValue().equals(appraise.getString("eafc_dimension"))){
            return;
        }
        DynamicObjectCollection appraiseEntryList = appraise.getDynamicObjectCollection("eafc_entryentity");
        List<DynamicObject> relationVolumeObj = appraiseEntryList.stream().filter(s -> EafcAppraiseInfoConstant.Dimension.VOLUME.getValue().equals(s.get("eafc_item_dimension"))).collect(Collectors.toList());
        List<Object> relationVolumeObjIds = relationVolumeObj.stream().map(s -> s.get("eafc_relation_fid")).collect(Collectors.toList());
        String batchNum = appraise.getString("billno");
        List<Long> relationVolumeIds = CollectionUtil.convertToLongList(relationVolumeObjIds);
        VolumeBackLogHelper helper = new VolumeBackLogHelper(batchNum);
        helper.backVolume(relationVolumeIds);
    }

    private static void approvalDelay(List<DynamicObject> needDelayEntryList) {
        // Entries are split by item dimension. Volume entries update eafc_volume records and then
        // cascade to their base bills, while VAR_2 entries update base bills directly. An entry
        // with any other dimension is ignored.
        List<DynamicObject> relationVolumeObj = needDelayEntryList.stream().filter(s -> EafcAppraiseInfoConstant.Dimension.VOLUME.getValue().equals(s.get("eafc_item_dimension"))).collect(Collectors.toList());
        List<Object> relationVolumeObjIds = relationVolumeObj.stream().map(s -> s.get("eafc_relation_fid")).collect(Collectors.toList());
        List<Long> relationVolumeIds = CollectionUtil.convertToLongList(relationVolumeObjIds);
        List<DynamicObject> relationFileObj = needDelayEntryList.stream().filter(s -> EafcAppraiseInfoConstant.Dimension.VAR_2.getValue().equals(s.get("eafc_item_dimension"))).collect(Collectors.toList());
        List<Object> relationFileObjIds = relationFileObj.stream().map(s -> s.get("eafc_relation_fid")).collect(Collectors.toList());
        List<Long> relationFileIds = CollectionUtil.convertToLongList(relationFileObjIds);


        if(!relationVolumeIds.isEmpty()){
            Map<Object, DynamicObject> volumeObjMap = BusinessDataServiceHelper.loadFromCache("eafc_volume",
                    "id,eafc_eafc_storage_period,eafc_expire_time", new QFilter[]{new QFilter("id", "in", relationVolumeIds)});
            relationVolumeObj.stream().forEach(s->{
                // The relation fid must be a numeric string for Long.parseLong. The boxed Long is
                // then used as the lookup key into the loaded map.
                long volumeId = Long.parseLong(s.getString("eafc_relation_fid"));
                String storage = s.getString("eafc_storage_period_n");
                Date expireTime = s.getDate("eafc_fexpire_time_n");
                DynamicObject dynamicObject = volumeObjMap.get(volumeId);
                if(dynamicObject != null){
                    // A blank new storage period keeps the current one, but the expire time is
                    // always overwritten, even with null.
                    if(StringUtil.isNotBlank(storage)){
                        dynamicObject.set("eafc_eafc_storage_period", storage);
                    }
                    dynamicObject.set("eafc_expire_time", expireTime);
                }
            });
            if(!volumeObjMap.isEmpty()){
                DynamicObject[] baseBillDyObjs = BusinessDataServiceHelper.load("eafc_base_bill",
                        "id,eafc_data_stauts,eafc_file_status,eafc_file_code,eafc_check_result,eafc_inspect_status,eafc_business,eafc_volume_relationid,eafc_volume,eafc_remove_symbol," +
                                "eafc_remove_reason,eafc_sign_status,eafc_entity_status,eafc_storage_period,eafc_fexpire_time",
                        new QFilter[]{new QFilter("eafc_volume_relationid", "in", relationVolumeIds)});

                // Every base bill that belongs to an updated volume takes that volume's storage
                // period and expire time. For example, a volume switched to a new period and
                // expire date passes both values to each of its bills.
                Arrays.stream(baseBillDyObjs).forEach(s->{
                    long volumeId = Long.parseLong(s.getString("eafc_volume_relationid"));
                    DynamicObject dynamicObject = volumeObjMap.get(volumeId);
                    s.set("eafc_storage_period",dynamicObject.get("eafc_eafc_storage_period"));
                    s.set("eafc_fexpire_time",dynamicObject.get("eafc_expire_time"));
                });
                List<DynamicObject> volumeObjList = new ArrayList<>(volumeObjMap.values());
                // Volumes are saved first, and then the cascaded base bill values are synced
                // through VolumeUtil.
                EafcUtil.save(volumeObjList);
                //同步依存体
                VolumeUtil.syncBaseBillData(baseBillDyObjs);
            }
        }

        if(!relationFileIds.isEmpty()){
            Map<Object, DynamicObject> baseBillDyObjMap = BusinessDataServiceHelper.loadFromCache("eafc_base_bill",
                    "id,eafc_data_stauts,eafc_file_status,eafc_file_code,eafc_check_result,eafc_inspect_status,eafc_business,eafc_volume_relationid,eafc_volume,eafc_remove_symbol," +
                            "eafc_remove_reason,eafc_sign_status,eafc_entity_status,eafc_storage_period,eafc_fexpire_time",
                    new QFilter[]{new QFilter("id", "in", relationFileIds)});

            if(!baseBillDyObjMap.isEmpty()){
                // The file branch applies the same rule as the volume branch: the storage period
                // is overwritten only when the new value is non-blank, and the expire time is
                // always overwritten. Base bills loaded but not matched to an entry are saved
                // unchanged.
                relationFileObj.stream().forEach(s->{
                    long fileId = Long.parseLong(s.getString("eafc_relation_fid"));
                    String storage = s.getString("eafc_storage_period_n");
                    Date expireTime = s.getDate("eafc_fexpire_time_n");
                    DynamicObject dynamicObject = baseBillDyObjMap.get(fileId);
                    if(dynamicObject != null){
                        if(StringUtil.isNotBlank(storage)){
                            dynamicObject.set("eafc_storage_period", storage);
                        }
                        dynamicObject.set("eafc_fexpire_time", expireTime);
                    }
                });
                List<DynamicObject> fileObjList = new ArrayList<>(baseBillDyObjMap.values());
                EafcUtil.save(fileObjList);
            }

        }
    }

    private String getDestructionBatchNum() {
        String date = AppraiseBillPlugin.formatToDay();
        // The counter is incremented atomically in the shared cache, so concurrent approvals on
        // different nodes get distinct numbers.
        long incr = CACHE.incrBy(REDIS_CZ_KEY + date, 1);
        // The key's lifetime is reset to 86400 (60 * 60 * 24) on every call, so a day's key lapses
        // only after that long without use.
        CACHE.expireAfter(REDIS_CZ_KEY + date, 60 * 60 * 24);
        // The format is "CZ", then the day string, then the counter padded to four digits. For
        // example, the 7th number of a day D is "CZ" + D + "0007". Past 9999 the counter simply
        // grows wider, for example "12345".
        return String.format("CZ%s%04d", date, incr);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String optKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only "audit" triggers detail-list generation, and "approval" does not. The work runs on
        // a pool thread that carries the request context, after the transaction step, so it runs
        // apart from the operation's own thread.
        if ("audit".equals(optKey)){
            ThreadPools.executeOnceIncludeRequestContext("AppraiseOpPlugin", () -> {
                //生成鉴定明细列表
                createDetailedList(dataEntities);
            });
        }
    }

    private void createDetailedList(DynamicObject[] dataEntities) {
        // If the entity array is empty, no detail list is created. Otherwise one detail list is
        // created per appraise, in array order.
        if (dataEntities == null || dataEntities.length == 0)
            return;
        for (DynamicObject appraise : dataEntities) {
            detailListSaveHelper.createAppraiseDetailList(appraise);
        }
    }
}
