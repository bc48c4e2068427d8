/*
 * Builds a value for a base-data field: the loaded object when the key exists, otherwise a fresh
 * object that carries only that id.
 */
package kd.eafc.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 查询工具（电子档案公共库）。
 */
public final class QueryUtil {

    private static final Log log = LogFactory.getLog(QueryUtil.class);

    private QueryUtil() {
    }

    /**
     * 取基础资料对象用于给基础资料字段赋值：能加载到就返回完整对象，否则返回只带 id 的新对象。
     */
    public static DynamicObject getDynamicObjectOrId(String entityNumber, Object id) {
        if (id == null) {
            return null;
        }
        // Numeric ids are widened to Long, e.g. Integer 7 becomes 7L; other types pass through as
        // they are.
        Object pk = id instanceof Number ? Long.valueOf(((Number) id).longValue()) : id;
        DynamicObject obj = null;
        try {
            obj = BusinessDataServiceHelper.loadSingle(pk, entityNumber);
        } catch (RuntimeException e) {
            log.info("加载" + entityNumber + "失败，id=" + pk, e);
        }
        // Reached both when nothing was found and when loading threw; the returned stub is
        // unsaved.
        if (obj == null) {
            obj = BusinessDataServiceHelper.newDynamicObject(entityNumber);
            obj.set("id", pk);
        }
        return obj;
    }
}
