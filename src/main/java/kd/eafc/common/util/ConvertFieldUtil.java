/*
 * Derives a business object code from a class: a public static String DT constant wins, otherwise
 * the simple class name is turned into lower case with underscores.
 */
package kd.eafc.common.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * 实体类 ↔ 业务对象编码的转换。
 */
public final class ConvertFieldUtil {

    private ConvertFieldUtil() {
    }

    /**
     * 实体类绑定的业务对象编码：取类上的 {@code public static final String DT}（公共库常量类的约定）；
     * 没有时按类名转下划线小写（如 InvVatSpecial → inv_vat_special）。
     */
    public static String getDataEntity(Class<?> entityClass) {
        if (entityClass == null) {
            return null;
        }
        try {
            // getField sees only public fields, inherited ones included; a missing or non-public
            // DT falls through to the name rule.
            Field f = entityClass.getField("DT");
            // A DT field that is not static or not a String is ignored in the same way.
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == String.class) {
                Object v = f.get(null);
                if (v != null) {
                    return (String) v;
                }
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            // 无 DT 常量时按类名推导
        }
        String name = entityClass.getSimpleName();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Each upper-case letter after the first gets an underscore: "InvVatSpecial" gives
            // "inv_vat_special" and "ABC" gives "a_b_c"; other characters are copied as they are.
            if (Character.isUpperCase(c)) {
                if (i > 0) {
                    sb.append('_');
                }
                sb.append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
