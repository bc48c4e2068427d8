package kd.bos.orm.util;

/** Stand-in of the Cosmic platform's ORM StringUtils (not Kingdee code). */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
