/*
 * Recomputes derived fields on volume records. updateVolumesFileInfo loads each volume's
 * eafc_base_bill rows, skips destroyed ones, and writes the item count, page total, earliest and
 * latest period, and the first-to-last file-code range onto the passed objects without saving
 * them. updateVolumesBookInfo groups volumes by five fields and merges stored group members with
 * the passed in-memory objects. It then numbers the surviving members by id starting at 1 and
 * saves only the unpassed siblings whose numbers changed. updateVolumeInfo loads volumes by id,
 * runs the file-info pass and saves them.
 */
package kd.eafc.common.service.impl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.eafc.common.constant.base.EafcBaseBillConstant;
import kd.eafc.common.constant.collect.EafcVolumeConstant;
import kd.eafc.common.service.IVolumeService;

/**
 * 案卷服务实现。
 * 归档信息：卷内件数 eafc_filecount、页数 eafc_pagecount、起止日期 eafc_billdatestart/eafc_billdateend（卷内档案 eafc_period）、
 * 号段 eafc_billnumrange（卷内档案 eafc_file_code 首尾）。
 * 册号：同一档案组织、业务类型、账簿类型、期间、核算组织下未销毁的案卷按 id 顺序编号，eafc_book/eafc_book_total 及显示文本
 * eafc_book_show（第N册）/eafc_book_total_show（共M册）。
 */
public class VolumeServiceImpl implements IVolumeService {

    private static final String VOLUME = "eafc_volume";
    /**
     * Used both to build the query filter and to build the in-memory groupKey, so these fields
     * decide which volumes share one numbering sequence.
     */
    private static final String[] GROUP_FIELDS = {"eafc_arcorg", "eafc_eafc_business", "eafc_eafc_book_type",
        "eafc_eafc_period", "eafc_org"};
    /**
     * Loads status, the book fields and every group field, so groupKey on a stored row reads the
     * same fields as on a passed volume.
     */
    private static final String VOLUME_FIELDS = "id,eafc_volume_stauts,eafc_book,eafc_book_total,eafc_book_show,"
        + "eafc_book_total_show," + String.join(",", GROUP_FIELDS);

    @Override
    public void updateVolumesFileInfo(DynamicObject[] volumes) {
        if (volumes == null) {
            return;
        }
        // Items in this status are left out of the count, pages, dates and number range.
        String destroyed = EafcBaseBillConstant.DataStauts.VAR_9.getValue();
        for (DynamicObject volume : volumes) {
            // One query per volume, filtered on the volume relation id and ordered by id.
            DynamicObject[] bills = BusinessDataServiceHelper.load("eafc_base_bill",
                "id,eafc_pagecount,eafc_period,eafc_file_code,eafc_data_stauts",
                new QFilter[] {new QFilter("eafc_volume_relationid", "=", volume.getLong("id"))}, "id");
            int count = 0;
            int pages = 0;
            Date start = null;
            Date end = null;
            List<String> codes = new ArrayList<>();
            for (DynamicObject bill : bills) {
                if (destroyed.equals(bill.getString("eafc_data_stauts"))) {
                    continue;
                }
                count++;
                pages += bill.getInt("eafc_pagecount");
                Date period = bill.getDate("eafc_period");
                if (period != null) {
                    // Example: periods March, January, February give January as the start and
                    // March as the end. An item without a period is still counted but does not
                    // widen the range.
                    start = start == null || period.before(start) ? period : start;
                    end = end == null || period.after(end) ? period : end;
                }
                String code = bill.getString("eafc_file_code");
                if (code != null && !code.isEmpty()) {
                    codes.add(code);
                }
            }
            // Codes are compared as strings, so "10" sorts before "9". Example: A003, A001, A002
            // give "A001-A003", and with no codes the range is an empty string.
            codes.sort(Comparator.naturalOrder());
            volume.set("eafc_filecount", count);
            volume.set("eafc_pagecount", pages);
            volume.set("eafc_billdatestart", start);
            volume.set("eafc_billdateend", end);
            volume.set("eafc_billnumrange", codes.isEmpty() ? "" : codes.get(0) + "-" + codes.get(codes.size() - 1));
        }
    }

    @Override
    public void updateVolumesBookInfo(DynamicObject[] volumes, boolean isAdd) {
        if (volumes == null || volumes.length == 0) {
            return;
        }
        String destroyedVolume = EafcVolumeConstant.VolumeStauts.VAR_9.getValue();
        // Keyed by id, so when the same id is passed twice the later object replaces the earlier
        // one.
        Map<Long, DynamicObject> passed = new LinkedHashMap<>();
        for (DynamicObject v : volumes) {
            passed.put(v.getLong("id"), v);
        }
        Set<String> doneGroups = new HashSet<>();
        List<DynamicObject> siblingsToSave = new ArrayList<>();
        for (DynamicObject volume : volumes) {
            String group = groupKey(volume);
            // Each group is processed once, even when several passed volumes belong to it.
            if (!doneGroups.add(group)) {
                continue;
            }
            // 同组案卷：库中的，以传入对象（内存中的最新状态）为准
            QFilter filter = null;
            // Reference fields are reduced to their primary key, and null fields are left out of
            // the filter. The query can therefore return rows outside the group, which the
            // groupKey check below removes.
            for (String f : GROUP_FIELDS) {
                Object raw = volume.get(f);
                Object value = raw instanceof DynamicObject ? ((DynamicObject) raw).getPkValue() : raw;
                if (value == null) {
                    continue;
                }
                filter = filter == null ? new QFilter(f, "=", value) : filter.and(f, "=", value);
            }
            // With every group field null, only the volume itself is queried, so it forms a group
            // of its own.
            if (filter == null) {
                filter = new QFilter("id", "=", volume.getLong("id"));
            }
            Map<Long, DynamicObject> members = new LinkedHashMap<>();
            for (DynamicObject stored : BusinessDataServiceHelper.load(VOLUME, VOLUME_FIELDS, filter.toArray(), "id")) {
                // The exact key comparison keeps only rows whose five group values all match,
                // including empty ones, which the filter alone does not ensure.
                if (group.equals(groupKey(stored))) {
                    members.put(stored.getLong("id"), stored);
                }
            }
            // Passed objects replace stored rows with the same id, so in-memory changes such as a
            // new status are used. Passed volumes not yet in the database still join their group.
            passed.forEach((id, v) -> {
                if (group.equals(groupKey(v))) {
                    members.put(id, v);
                }
            });
            List<DynamicObject> alive = new ArrayList<>();
            for (Map.Entry<Long, DynamicObject> e : members.entrySet()) {
                DynamicObject v = e.getValue();
                // When isAdd is false, every passed volume is taken out of numbering, and
                // destroyed volumes are always left out. Only passed volumes that are left out get
                // 0/0 with blank texts; stored siblings that are destroyed are not touched.
                boolean removed = !isAdd && passed.containsKey(e.getKey());
                if (removed || destroyedVolume.equals(v.getString("eafc_volume_stauts"))) {
                    if (passed.containsKey(e.getKey())) {
                        setBook(v, 0, 0);
                    }
                } else {
                    alive.add(v);
                }
            }
            // Numbering follows ascending id. Example: surviving ids 7, 3, 9 give 3 → 1 of 3, 7 →
            // 2 of 3, 9 → 3 of 3.
            alive.sort(Comparator.comparingLong(v -> v.getLong("id")));
            for (int i = 0; i < alive.size(); i++) {
                DynamicObject v = alive.get(i);
                // Compared before setBook overwrites the values; the result matters only for
                // siblings that were not passed in.
                boolean changed = v.getInt("eafc_book") != i + 1 || v.getInt("eafc_book_total") != alive.size();
                setBook(v, i + 1, alive.size());
                // Passed volumes are only changed in memory here, while changed siblings are
                // queued for saving.
                if (changed && !passed.containsKey(v.getLong("id"))) {
                    siblingsToSave.add(v);
                }
            }
        }
        if (!siblingsToSave.isEmpty()) {
            // All groups' changed siblings are saved in a single call at the end.
            SaveServiceHelper.save(siblingsToSave.toArray(new DynamicObject[0]));
        }
    }

    @Override
    public void updateVolumeInfo(Set<Long> volumeIds) {
        // A null or empty set, or one holding only null or 0 ids, returns without loading
        // anything.
        if (volumeIds == null || volumeIds.isEmpty()) {
            return;
        }
        List<Long> ids = new ArrayList<>();
        for (Long id : volumeIds) {
            if (id != null && id != 0L) {
                ids.add(id);
            }
        }
        if (ids.isEmpty()) {
            return;
        }
        // Only id and the file-info fields are loaded; updateVolumesFileInfo uses id to find each
        // volume's items.
        DynamicObject[] volumes = BusinessDataServiceHelper.load(VOLUME,
            "id,eafc_filecount,eafc_pagecount,eafc_billdatestart,eafc_billdateend,eafc_billnumrange",
            new QFilter[] {new QFilter("id", "in", ids)});
        updateVolumesFileInfo(volumes);
        // Every loaded volume is saved in one call, whether or not its values changed.
        SaveServiceHelper.save(volumes);
    }

    private static void setBook(DynamicObject v, int book, int total) {
        v.set("eafc_book", book);
        v.set("eafc_book_total", total);
        // Example: book 2 of total 5 gives "第2册" and "共5册"; a 0 gives an empty display text.
        v.set("eafc_book_show", book > 0 ? "第" + book + "册" : "");
        v.set("eafc_book_total_show", total > 0 ? "共" + total + "册" : "");
    }

    private static String groupKey(DynamicObject v) {
        StringBuilder sb = new StringBuilder();
        for (String f : GROUP_FIELDS) {
            // Example key for org 101, business 5, null book type, null period and org 7:
            // "101|5|||7|". Each part ends with '|' and nulls become empty.
            sb.append(Objects.toString(refId(v.get(f)), "")).append('|');
        }
        return sb.toString();
    }

    private static Object refId(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        // Dates become milliseconds, so equal dates held in different Date instances produce the
        // same key text.
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return value;
    }
}
