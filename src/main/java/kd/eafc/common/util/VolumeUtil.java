/*
 * Reads which archive records belong to a volume, and pushes archive-record state onto the
 * business entity rows that share their ids. getVolumeArchiveRelationFiles collects a volume's
 * record ids and sorts the bill, invoice and bank ids related to its voucher records into a DTO.
 * syncBaseBillData saves the given records, groups them by target entity, loads the rows with the
 * same ids, and copies SYNC_FIELDS across.
 */
package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.collect.EafcCollectConstant;
import kd.eafc.common.dto.archive.ArcBaseDto;
import kd.eafc.common.dto.archive.ArcBankDto;
import kd.eafc.common.dto.archive.ArcBillDto;
import kd.eafc.common.dto.archive.ArcInvoiceDto;
import kd.eafc.common.dto.archive.ArchiveRelationFileDto;
import kd.eafc.common.helper.BusRelationHelper;

/**
 * 案卷工具：案卷内档案、档案（eafc_base_bill）与依存体（业务档案实体，同主键）的数据同步。
 */
public final class VolumeUtil {

    private static final Log log = LogFactory.getLog(VolumeUtil.class);

    /** 由档案同步到依存体的字段 */
    static final String[] SYNC_FIELDS = {"eafc_data_stauts", "eafc_file_status", "eafc_check_result",
        "eafc_inspect_status", "eafc_volume_relationid", "eafc_volume", "eafc_remove_symbol", "eafc_remove_reason",
        "eafc_sign_status", "eafc_entity_status", "eafc_storage_period", "eafc_fexpire_time"};

    private VolumeUtil() {
    }

    /**
     * 案卷内的档案：eafc_base_bill 中 eafc_volume_relationid = 案卷 id 的档案 id 放入 voucherOrOtherIds；
     * 其中凭证（PZ）关联的单据、发票、回单分别放入 billIds、invoiceIds、bankIds。案卷 id 为空时返回 null。
     */
    public static ArchiveRelationFileDto getVolumeArchiveRelationFiles(Long volumeId) {
        // Zero counts as no volume and gives null rather than an empty DTO.
        if (volumeId == null || volumeId == 0L) {
            return null;
        }
        ArchiveRelationFileDto dto = new ArchiveRelationFileDto();
        DynamicObject[] baseBills = BusinessDataServiceHelper.load("eafc_base_bill", "id,eafc_business",
            new QFilter[] {new QFilter("eafc_volume_relationid", "=", volumeId)}, "id");
        List<Long> voucherIds = new ArrayList<>();
        for (DynamicObject baseBill : baseBills) {
            // Every record's id goes into voucherOrOtherIds; only records whose business type
            // number is "PZ" are also queried for relations.
            dto.getVoucherOrOtherIds().add(baseBill.getLong("id"));
            if ("PZ".equals(baseBill.getString("eafc_business.number"))) {
                voucherIds.add(baseBill.getLong("id"));
            }
        }
        if (!voucherIds.isEmpty()) {
            for (ArcBaseDto rel : BusRelationHelper.getArcCollectionData(voucherIds, "PZ", false, false)
                .getFlagVoucherDtoList(false)) {
                // Relations of any other DTO type are ignored.
                if (rel instanceof ArcBillDto) {
                    dto.getBillIds().add(rel.getId());
                } else if (rel instanceof ArcInvoiceDto) {
                    dto.getInvoiceIds().add(rel.getId());
                } else if (rel instanceof ArcBankDto) {
                    dto.getBankIds().add(rel.getId());
                }
            }
        }
        return dto;
    }

    /**
     * 同步依存体：保存传入的（已修改未保存的）档案，并把状态、保管期限、到期时间、案卷关联等字段
     * 写到同主键的业务档案实体（业务类型 eafc_business.eafc_billid，缺省按业务类型编码映射）。
     * 档案对象中为空的字段不覆盖依存体，只有解除案卷关联（eafc_volume_relationid = 0）时清空 eafc_volume。
     */
    public static void syncBaseBillData(DynamicObject[] baseBills) {
        if (baseBills == null || baseBills.length == 0) {
            return;
        }
        // Saved before any target is touched, so the records stay saved even if a target sync
        // below throws.
        SaveServiceHelper.save(baseBills);
        Map<String, List<DynamicObject>> byEntity = new LinkedHashMap<>();
        for (DynamicObject baseBill : baseBills) {
            String entity = baseBill.getString("eafc_business.eafc_billid");
            // Falls back to the mapping by business type number when the business type names no
            // entity.
            if (entity == null || entity.trim().isEmpty()) {
                entity = EafcCollectConstant.getEntityMapByBusNum(baseBill.getString("eafc_business.number"));
            }
            // Records whose entity is still blank, or is eafc_base_bill itself, are skipped
            // because there is no separate row to update.
            if (entity == null || entity.trim().isEmpty() || "eafc_base_bill".equals(entity)) {
                continue;
            }
            // Names are trimmed before grouping, so " x" and "x" share one load; LinkedHashMap
            // keeps the entities in first-seen order.
            byEntity.computeIfAbsent(entity.trim(), k -> new ArrayList<>()).add(baseBill);
        }
        byEntity.forEach((entity, bills) -> {
            try {
                Object[] ids = bills.stream().map(b -> b.getLong("id")).toArray();
                DynamicObject[] targets = BusinessDataServiceHelper.load(entity, "id," + String.join(",", SYNC_FIELDS),
                    new QFilter[] {new QFilter("id", "in", ids)});
                Map<Long, DynamicObject> targetMap = new LinkedHashMap<>();
                Arrays.stream(targets).forEach(t -> targetMap.put(t.getLong("id"), t));
                List<DynamicObject> changed = new ArrayList<>();
                for (DynamicObject bill : bills) {
                    DynamicObject target = targetMap.get(bill.getLong("id"));
                    // A record with no row of the same id in its target entity is skipped
                    // silently.
                    if (target == null) {
                        continue;
                    }
                    for (String field : SYNC_FIELDS) {
                        Object v = bill.get(field);
                        // Null values leave the target unchanged. For example, a record with
                        // eafc_volume null and eafc_volume_relationid 0 clears the target's
                        // volume, but with relationid 5 the old volume stays.
                        if (v != null) {
                            target.set(field, v);
                        } else if ("eafc_volume".equals(field) && bill.getLong("eafc_volume_relationid") == 0L) {
                            target.set(field, null);
                        }
                    }
                    // The target is saved even if no field differed.
                    changed.add(target);
                }
                if (!changed.isEmpty()) {
                    SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
                }
            } catch (RuntimeException e) {
                log.error("同步依存体失败，实体：" + entity, e);
                throw e;
            }
        });
    }
}
