/*
 * Writes one snapshot row per volume for a batch number. Each row copies the volume header fields
 * and, as entry rows, the records that point to that volume at call time. backVolume first removes
 * earlier snapshots of the same batch and volumes, so calling it again for a batch replaces
 * snapshots rather than duplicating them.
 */
package kd.eafc.common.util.archive;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 案卷维度鉴定时记录关联案卷日志：按批次号（鉴定单号）为每个案卷保存一份快照（eafc_volume_backlog），
 * 分录 eafc_entryentity 记下当时的卷内档案，供历史树状视图按批次号查看。同一批次重复记录时先删后写。
 */
public class VolumeBackLogHelper {

    /** 快照实体 */
    public static final String ENTITY = "eafc_volume_backlog";

    /**
     * The batch number is written to every snapshot and is also used to find old snapshots to
     * delete.
     */
    private final String batchNum;

    public VolumeBackLogHelper(String batchNum) {
        this.batchNum = batchNum;
    }

    /** 记录这些案卷及其卷内档案的快照 */
    public void backVolume(List<Long> volumeIds) {
        if (volumeIds == null || volumeIds.isEmpty()) {
            return;
        }
        DynamicObject[] volumes = BusinessDataServiceHelper.load("eafc_volume",
            "id,eafc_archivenum,eafc_volume_name,eafc_volume_stauts,eafc_eafc_storage_period,eafc_expire_time,"
                + "eafc_filecount,eafc_pagecount,eafc_arcorg",
            new QFilter[] {new QFilter("id", "in", new ArrayList<>(volumeIds))});
        // When none of the ids exist as volumes, nothing is deleted or written.
        if (volumes.length == 0) {
            return;
        }
        // The delete uses all requested ids, so an old snapshot for a requested id that no longer
        // loads as a volume is removed and not rewritten.
        DeleteServiceHelper.delete(ENTITY, new QFilter[] {new QFilter("eafc_batchnum", "=", batchNum),
            new QFilter("eafc_volume_id", "in", new ArrayList<>(volumeIds))});
        // One timestamp serves the whole call, so every snapshot written here shows the same
        // createtime.
        Date now = new Date();
        List<DynamicObject> logs = new ArrayList<>();
        for (DynamicObject volume : volumes) {
            DynamicObject log = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            log.set("eafc_batchnum", batchNum);
            log.set("eafc_volume_id", volume.getLong("id"));
            log.set("eafc_archivenum", volume.getString("eafc_archivenum"));
            log.set("eafc_volume_name", volume.getString("eafc_volume_name"));
            log.set("eafc_volume_stauts", volume.getString("eafc_volume_stauts"));
            // The source field eafc_eafc_storage_period is copied into eafc_storage_period on the
            // snapshot.
            log.set("eafc_storage_period", volume.getString("eafc_eafc_storage_period"));
            log.set("eafc_expire_time", volume.getDate("eafc_expire_time"));
            log.set("eafc_filecount", volume.getInt("eafc_filecount"));
            log.set("eafc_pagecount", volume.getInt("eafc_pagecount"));
            log.set("eafc_arcorg", volume.getDynamicObject("eafc_arcorg"));
            log.set("createtime", now);
            DynamicObjectCollection items = log.getDynamicObjectCollection("eafc_entryentity");
            // Runs one query per volume; records come back sorted by id, which fixes the order of
            // the entry rows.
            DynamicObject[] bills = BusinessDataServiceHelper.load("eafc_base_bill",
                "id,eafc_archivenum,eafc_file_code,eafc_file_sign,eafc_volume_serial_no",
                new QFilter[] {new QFilter("eafc_volume_relationid", "=", volume.getLong("id"))}, "id");
            for (DynamicObject bill : bills) {
                DynamicObject item = items.addNew();
                item.set("eafc_bill_id", bill.getLong("id"));
                item.set("eafc_archivenum", bill.getString("eafc_archivenum"));
                item.set("eafc_file_code", bill.getString("eafc_file_code"));
                item.set("eafc_file_sign", bill.getString("eafc_file_sign"));
                item.set("eafc_volume_serial_no", bill.getInt("eafc_volume_serial_no"));
            }
            logs.add(log);
        }
        // All snapshots go into a single save after the loop.
        SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
    }
}
