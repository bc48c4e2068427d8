package kd.eafc.common.servicehelper;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.model.store.StorageOutItemModel;
import kd.eafc.common.model.store.StorageOutModel;
import kd.eafc.common.util.QueryUtil;

/**
 * 实体档案出库：按出库模型生成出库单（fpy_storage_out，分录 fpy_entryentity）并保存。
 */
public class StorageOutServiceHelper {

    private static final Log log = LogFactory.getLog(StorageOutServiceHelper.class);

    /** 出库单实体 */
    public static final String ENTITY = "fpy_storage_out";

    /** 生成并保存出库单，失败只记日志 */
    public void storageOut(StorageOutModel model) {
        if (model == null) {
            return;
        }
        try {
            DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            // billno and fpy_apply_no both take the apply number.
            bill.set("billno", model.getApplyNo());
            bill.set("billstatus", "A");
            bill.set("fpy_apply_no", model.getApplyNo());
            // Applicant and apply org are set only when present, and are resolved through
            // QueryUtil from their ids.
            if (model.getApplicant() != null) {
                bill.set("fpy_applicant", QueryUtil.getDynamicObjectOrId("bos_user", model.getApplicant()));
            }
            if (model.getApplyOrg() != null) {
                bill.set("fpy_apply_org", QueryUtil.getDynamicObjectOrId("eafc_arc_org", model.getApplyOrg()));
            }
            // A missing apply time defaults to the current time.
            bill.set("fpy_apply_time", model.getApplyTime() == null ? new Date() : model.getApplyTime());
            bill.set("fpy_type", model.getType());
            bill.set("fpy_reason", model.getReason());
            bill.set("fpy_carrier_type", model.getCarrierType());
            bill.set("fpy_manuscript", model.getManuscript());
            bill.set("fpy_giveback", model.getGiveBack());
            List<StorageOutItemModel> items = model.getItemList();
            // An explicit total wins even if it differs from the item count. Otherwise the item
            // count is used, or 0 when the list is null.
            bill.set("fpy_total_amount", model.getTotalAmount() != null ? model.getTotalAmount()
                : Integer.valueOf(items == null ? 0 : items.size()));
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("fpy_entryentity");
            // A null item list still saves a bill with no entries.
            if (items != null) {
                for (StorageOutItemModel item : items) {
                    DynamicObject row = entries.addNew();
                    row.set("fpy_storage_status", item.getStorageStatus());
                    row.set("fpy_related_id", item.getRelatedId());
                    row.set("fpy_location_id", item.getLocationObj());
                    row.set("fpy_archivenum", item.getArchiveNum());
                    row.set("fpy_box_name", item.getBoxName());
                    row.set("fpy_box_no", item.getBoxNo());
                    row.set("fpy_volume_name", item.getVolumeName());
                    row.set("fpy_bill_amount", item.getBillAmount());
                    row.set("fpy_file_sign", item.getFileSign());
                }
            }
            SaveServiceHelper.save(new DynamicObject[] {bill});
        } catch (RuntimeException e) {
            // Failures are logged with the apply number and not rethrown, so the caller cannot
            // tell whether the bill was saved.
            log.error("生成出库单失败，申请单号：" + model.getApplyNo(), e);
        }
    }
}
