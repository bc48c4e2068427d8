/*
 * Collects the book-type ids used by volumes and archives in the archive organizations a user may
 * use, optionally narrowed to a given list and cut to a limit.
 */
package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.eafc.common.dto.perm.PermCollection;

/**
 * 账簿类型工具。
 */
public final class BookTypeUtil {

    private BookTypeUtil() {
    }

    /**
     * 有权使用的账簿类型：用户有权的档案组织（限于 arcOrgIds，null 表示全部有权档案组织）下
     * 案卷（eafc_volume.eafc_eafc_book_type）与档案（eafc_base_bill.eafc_book_type）所用的账簿类型。永不返回 null。
     *
     * @param limit 最多返回个数，-1 不限
     */
    public static List<Long> getPermBookTypeIds(PermCollection perm, List<Object> arcOrgIds, int limit) {
        // With perm null the given list is used unfiltered, while a null list then gives no
        // organizations and an empty result.
        List<Long> permArcOrgs = perm == null ? new ArrayList<>() : new ArrayList<>(perm.getArcOrgIds());
        List<Long> orgs = new ArrayList<>();
        if (arcOrgIds == null) {
            orgs.addAll(permArcOrgs);
        } else {
            // Mixed id forms are converted first; e.g. permitted [1,2] and requested ["2","3"]
            // keep only 2.
            for (Long id : CollectionUtil.convertToLongList(arcOrgIds)) {
                if (perm == null || permArcOrgs.contains(id)) {
                    orgs.add(id);
                }
            }
        }
        Set<Long> result = new LinkedHashSet<>();
        if (!orgs.isEmpty()) {
            // Volume book types come first, then archive ones; the shared set drops duplicates,
            // and collect skips zero ids.
            collect(result, "eafc_volume", "eafc_eafc_book_type.id", orgs);
            collect(result, "eafc_base_bill", "eafc_book_type.id", orgs);
        }
        List<Long> list = new ArrayList<>(result);
        // A negative limit means no cut and 0 gives an empty list; e.g. five ids with limit 3 give
        // the first three as a new list.
        return limit >= 0 && list.size() > limit ? new ArrayList<>(list.subList(0, limit)) : list;
    }

    private static void collect(Set<Long> result, String entity, String field, List<Long> orgs) {
        for (DynamicObject row : QueryServiceHelper.query(entity, field,
            new QFilter[] {new QFilter("eafc_arcorg", "in", orgs)})) {
            long id = row.getLong(field);
            if (id != 0L) {
                result.add(id);
            }
        }
    }
}
