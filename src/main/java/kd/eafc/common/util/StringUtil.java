/*
 * Provides null-tolerant string helpers: blank tests, an int parse check, a join that skips nulls,
 * and trim.
 */
package kd.eafc.common.util;

import java.util.Collection;

/**
 * 字符串工具：空值安全的判空、拼接、去空格等（电子档案公共库）。
 */
public final class StringUtil {

    private StringUtil() {
    }

    /** null、空串或全空白 → true */
    public static boolean isBlank(String s) {
        // trim strips every character up to the space character, so a string made only of tabs or
        // newlines counts as blank.
        return s == null || s.trim().isEmpty();
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    /** null，或字符串形式为空白 → true；其它对象（如基础资料 DynamicObject）视为非空 */
    public static boolean isEmpty(Object o) {
        if (o == null) {
            return true;
        }
        if (o instanceof CharSequence) {
            return o.toString().trim().isEmpty();
        }
        // Only CharSequence values are inspected; for example, Integer 0 or an empty collection
        // counts as not empty.
        return false;
    }

    /** 是否可按 int 解析 */
    public static boolean isInteger(String s) {
        if (isBlank(s)) {
            return false;
        }
        try {
            // Surrounding spaces are ignored: " 42 " gives true, while "2147483648" overflows int
            // and gives false.
            Integer.parseInt(s.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** 用分隔符拼接，null 元素跳过 */
    public static String join(Collection<String> items, String separator) {
        if (items == null || items.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String item : items) {
            if (item == null) {
                continue;
            }
            // The separator is added only after something has been appended, so leading empty
            // strings add none: ["", "b"] with "," yields "b". A null separator simply
            // concatenates the items.
            if (sb.length() > 0 && separator != null) {
                sb.append(separator);
            }
            sb.append(item);
        }
        return sb.toString();
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }
}
