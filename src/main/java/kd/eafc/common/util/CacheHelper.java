/*
 * Wraps the platform's distributed sessionless cache behind string-valued calls. Each call
 * resolves the cache region from the enum, falling back to EAFC for null. Reads convert stored
 * values with String.valueOf, and counters change through incrBy.
 */
package kd.eafc.common.util;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.eafc.common.enumz.CacheDbEnum;

/**
 * 分布式缓存工具：基于平台 DistributeSessionlessCache，缓存区域由 CacheDbEnum 决定（EAFC → "eafc"）。
 */
public final class CacheHelper {

    private CacheHelper() {
    }

    private static DistributeSessionlessCache cache(CacheDbEnum db) {
        // A null enum selects the EAFC region, so callers may pass null.
        String region = (db == null ? CacheDbEnum.EAFC : db).getValue();
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(region);
    }

    /** 取值；不存在返回 null */
    public static String get(CacheDbEnum db, String key) {
        Object v = cache(db).get(key);
        // A missing key gives null; any other stored object is returned as its string form.
        return v == null ? null : String.valueOf(v);
    }

    /** 存值并设置过期秒数 */
    public static void put(CacheDbEnum db, String key, String value, int timeoutSeconds) {
        DistributeSessionlessCache c = cache(db);
        c.put(key, value);
        // A timeout of 0 or less means no expiry is set by this call.
        if (timeoutSeconds > 0) {
            c.expireAfter(key, timeoutSeconds);
        }
    }

    /** 原子加 1（不存在从 0 开始），设置过期，返回新值 */
    public static long inc(CacheDbEnum db, String key, int timeoutSeconds) {
        DistributeSessionlessCache c = cache(db);
        // The expiry is set again after each increment.
        long v = c.incrBy(key, 1);
        if (timeoutSeconds > 0) {
            c.expireAfter(key, timeoutSeconds);
        }
        return v;
    }

    /** 原子减 1，设置过期，返回新值 */
    public static long decr(CacheDbEnum db, String key, int timeoutSeconds) {
        DistributeSessionlessCache c = cache(db);
        // Decrementing uses incrBy with -1, and nothing here stops the value going below 0.
        long v = c.incrBy(key, -1);
        if (timeoutSeconds > 0) {
            c.expireAfter(key, timeoutSeconds);
        }
        return v;
    }

    /** 删除键 */
    public static void remove(CacheDbEnum db, String key) {
        cache(db).remove(key);
    }
}
