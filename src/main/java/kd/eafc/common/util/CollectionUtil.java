/*
 * Converts lists of mixed id forms to a Long list, dropping null and unconvertible entries.
 */
package kd.eafc.common.util;

import java.util.ArrayList;
import java.util.List;

/**
 * 集合工具（电子档案公共库）。
 */
public final class CollectionUtil {

    private CollectionUtil() {
    }

    /**
     * 把 id 列表（Long、其它数字、数字字符串、带主键的对象）转成 Long 列表；null 与无法转换的值跳过。永不返回 null。
     */
    public static List<Long> convertToLongList(List<?> values) {
        List<Long> result = new ArrayList<>();
        if (values == null) {
            return result;
        }
        for (Object v : values) {
            Long l = toLong(v);
            if (l != null) {
                result.add(l);
            }
        }
        return result;
    }

    static Long toLong(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Number) {
            // Other numbers are narrowed with longValue, e.g. Double 4.9 becomes 4.
            return ((Number) v).longValue();
        }
        if (v instanceof kd.bos.dataentity.entity.DynamicObject) {
            // A DynamicObject is converted through its primary key, recursively, so a key held as
            // "42" gives 42.
            return toLong(((kd.bos.dataentity.entity.DynamicObject) v).getPkValue());
        }
        // Anything else goes through toString: " 42 " gives 42, while "4.2" or "abc" give null and
        // are skipped.
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
