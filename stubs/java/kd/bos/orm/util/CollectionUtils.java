package kd.bos.orm.util;

import java.util.Collection;

/** Stand-in of the Cosmic platform's ORM CollectionUtils (not Kingdee code). */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
