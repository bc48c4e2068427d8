/*
 * Writes eafc_detail_list rows for appraisal, destruction and transfer-application documents,
 * first deleting rows already stored for the same type and source id. Appraisal and destruction
 * copy each eafc_entryentity row of the passed bill. Transfer loads the eafc_deliver_task records
 * carrying the same application number and writes one row per task item, or one volume-level row
 * for a task with no items. newRow stamps each row with type, source entity, source id, batch
 * number, current user and creation time. Runtime failures are logged rather than rethrown.
 */
package kd.eafc.common.servicehelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.util.QueryUtil;

/**
 * 明细列表（eafc_detail_list）：鉴定单、销毁单审核后按分录、移交申请审核后按移交任务的档案行，各生成一行明细。
 * 同一来源单据重复生成时先删除旧明细。异步调用，不抛出异常（只记日志）。
 */
public class DetailListSaveHelper {

    private static final Log log = LogFactory.getLog(DetailListSaveHelper.class);

    /** 明细列表实体 */
    public static final String ENTITY = "eafc_detail_list";

    /** 明细类型：1 鉴定，2 销毁，3 移交 */
    public static final String TYPE_APPRAISE = "1";
    public static final String TYPE_DESTRUCTION = "2";
    public static final String TYPE_DELIVER = "3";

    /** 鉴定明细：eafc_appraise_info 的每个分录一行 */
    public void createAppraiseDetailList(DynamicObject appraise) {
        // The second argument is stored on each row as eafc_source_entity; the rows are read from
        // the bill's eafc_entryentity.
        createFromEntries(TYPE_APPRAISE, "eafc_appraise_info", appraise);
    }

    /** 销毁明细：eafc_destruction_info 的每个分录一行 */
    public void createDestructionDetailList(DynamicObject destruction) {
        createFromEntries(TYPE_DESTRUCTION, "eafc_destruction_info", destruction);
    }

    /** 移交明细：该申请（eafc_apply_no）下每个移交任务的每个档案行一行；任务没有档案行时按任务的案卷一行 */
    public void createDeliverDetailList(DynamicObject deliverApply) {
        // A null application returns before any delete, so old rows stay.
        if (deliverApply == null) {
            return;
        }
        try {
            // Tasks are matched on the application-number text rather than the application id, and
            // come back ordered by id.
            String applyNo = deliverApply.getString("eafc_apply_no");
            DynamicObject[] tasks = BusinessDataServiceHelper.load("eafc_deliver_task",
                "id,eafc_task_no,eafc_apply_no,eafc_deliver_type,eafc_volume_relationid,eafc_arcorg,eafc_book_type,"
                    + "eafc_entryentity.eafc_relation_id,eafc_entryentity.eafc_archivenum,eafc_entryentity.eafc_file_sign,"
                    + "eafc_entryentity.eafc_arcorg_bill,eafc_entryentity.eafc_book_type_bill",
                new QFilter[] {new QFilter("eafc_apply_no", "=", applyNo)}, "id");
            List<DynamicObject> rows = new ArrayList<>();
            // The user is looked up once and shared by every row of this call.
            DynamicObject operator = currentUser();
            for (DynamicObject task : tasks) {
                DynamicObjectCollection items = task.getDynamicObjectCollection("eafc_entryentity");
                // Example: two tasks, one with three items and one with none, give four rows. The
                // three item rows have dimension "2", and the task-level row has dimension "1"
                // with the task's volume relation id.
                if (items == null || items.isEmpty()) {
                    DynamicObject row = newRow(TYPE_DELIVER, "eafc_deliver_apply", deliverApply, applyNo, operator);
                    row.set("eafc_relation_fid", task.getLong("eafc_volume_relationid"));
                    row.set("eafc_item_dimension", "1");
                    row.set("eafc_arcorg", task.getDynamicObject("eafc_arcorg"));
                    row.set("eafc_book_type", task.getDynamicObject("eafc_book_type"));
                    row.set("eafc_task_no", task.getString("eafc_task_no"));
                    rows.add(row);
                    continue;
                }
                for (DynamicObject item : items) {
                    DynamicObject row = newRow(TYPE_DELIVER, "eafc_deliver_apply", deliverApply, applyNo, operator);
                    row.set("eafc_relation_fid", item.getLong("eafc_relation_id"));
                    row.set("eafc_item_dimension", "2");
                    row.set("eafc_archive_num", item.getString("eafc_archivenum"));
                    row.set("eafc_file_sign", item.getString("eafc_file_sign"));
                    row.set("eafc_arcorg", item.getDynamicObject("eafc_arcorg_bill"));
                    row.set("eafc_book_type", item.getDynamicObject("eafc_book_type_bill"));
                    row.set("eafc_task_no", task.getString("eafc_task_no"));
                    rows.add(row);
                }
            }
            // Replacement is keyed on the transfer type and the application id, while the batch
            // number holds the application number.
            replace(TYPE_DELIVER, deliverApply.getLong("id"), rows);
        } catch (RuntimeException e) {
            log.error("生成移交明细列表失败", e);
        }
    }

    private void createFromEntries(String type, String sourceEntity, DynamicObject bill) {
        if (bill == null) {
            return;
        }
        try {
            // billno becomes the batch number; appraisal rows also copy it into
            // eafc_appraise_batch.
            String batchNum = bill.getString("billno");
            DynamicObject operator = currentUser();
            List<DynamicObject> rows = new ArrayList<>();
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("eafc_entryentity");
            // With no entry collection, replace still runs with an empty list, deleting the old
            // rows and saving none.
            if (entries != null) {
                for (DynamicObject entry : entries) {
                    DynamicObject row = newRow(type, sourceEntity, bill, batchNum, operator);
                    row.set("eafc_relation_fid", entry.getLong("eafc_relation_fid"));
                    row.set("eafc_item_dimension", entry.getString("eafc_item_dimension"));
                    row.set("eafc_archive_num", entry.getString("eafc_archive_num"));
                    row.set("eafc_file_sign", entry.getString("eafc_file_sign"));
                    row.set("eafc_arcorg", entry.getDynamicObject("eafc_item_arcorg"));
                    row.set("eafc_book_type", entry.getDynamicObject("eafc_book_type"));
                    row.set("eafc_storage_period", entry.getString("eafc_storage_period"));
                    row.set("eafc_fexpire_time", entry.getDate("eafc_fexpire_time"));
                    // Only appraisal rows carry the result and the new storage period and expiry.
                    // The other types take the appraisal batch from each entry's
                    // eafc_item_appraise_batch.
                    if (TYPE_APPRAISE.equals(type)) {
                        row.set("eafc_result", entry.getString("eafc_result"));
                        row.set("eafc_storage_period_n", entry.getString("eafc_storage_period_n"));
                        row.set("eafc_fexpire_time_n", entry.getDate("eafc_fexpire_time_n"));
                        row.set("eafc_appraise_batch", batchNum);
                    } else {
                        row.set("eafc_appraise_batch", entry.getString("eafc_item_appraise_batch"));
                    }
                    rows.add(row);
                }
            }
            replace(type, bill.getLong("id"), rows);
        } catch (RuntimeException e) {
            log.error("生成明细列表失败，来源：" + sourceEntity, e);
        }
    }

    /**
     * source must not be null, since its id is read directly.
     */
    private static DynamicObject newRow(String type, String sourceEntity, DynamicObject source, String batchNum,
        DynamicObject operator) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("eafc_type", type);
        row.set("eafc_source_entity", sourceEntity);
        row.set("eafc_source_id", source.getLong("id"));
        row.set("eafc_batchnum", batchNum);
        row.set("eafc_operator", operator);
        // The creation time comes from the server clock at the moment each row is built.
        row.set("createtime", new Date());
        return row;
    }

    private static void replace(String type, long sourceId, List<DynamicObject> rows) {
        // The delete runs before the save and even when rows is empty, so regenerating a source
        // that now has no entries clears its old rows. The two calls are separate.
        DeleteServiceHelper.delete(ENTITY,
            new QFilter[] {new QFilter("eafc_type", "=", type), new QFilter("eafc_source_id", "=", sourceId)});
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
        log.info("明细列表已生成，类型:{}，来源:{}，行数:{}", type, sourceId, rows.size());
    }

    private static DynamicObject currentUser() {
        RequestContext ctx = RequestContext.get();
        // Without a request context the operator is null; otherwise the current user id is
        // resolved through QueryUtil.
        return ctx == null ? null : QueryUtil.getDynamicObjectOrId("bos_user", ctx.getCurrUserId());
    }
}
