package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in of the Cosmic platform's CacheFactory (not Kingdee code): the "distributed" caches are in-process,
 * one per region, shared by every caller in the process.
 */
public abstract class CacheFactory {

    private static final CacheFactory COMMON = new LocalCacheFactory();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public abstract DistributeSessionlessCache getDistributeSessionlessCache(String region);

    /** 进程内的缓存工厂：每个区域一个缓存。 */
    private static final class LocalCacheFactory extends CacheFactory {

        private final Map<String, DistributeSessionlessCache> regions = new ConcurrentHashMap<>();

        @Override
        public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
            return regions.computeIfAbsent(region, r -> new LocalSessionlessCache());
        }
    }

    /** 进程内的缓存：字符串值（计数器也按字符串存）与过期时刻，过期即视为不存在。 */
    private static final class LocalSessionlessCache implements DistributeSessionlessCache {

        /** value and expiry (0 = none). */
        private static final class Entry {
            final String value;
            final long expiresAt;

            Entry(String value, long expiresAt) {
                this.value = value;
                this.expiresAt = expiresAt;
            }

            boolean expired(long now) {
                return expiresAt > 0 && expiresAt <= now;
            }
        }

        private final Map<String, Entry> entries = new ConcurrentHashMap<>();

        @Override
        public String get(String key) {
            Entry entry = live(key);
            return entry == null ? null : entry.value;
        }

        @Override
        public void put(String key, String value) {
            entries.put(key, new Entry(value, 0L));
        }

        @Override
        public void remove(String key) {
            entries.remove(key);
        }

        @Override
        public long incrBy(String key, long delta) {
            long now = System.currentTimeMillis();
            Entry entry = entries.compute(key, (k, old) -> {
                if (old == null || old.expired(now)) {
                    return new Entry(String.valueOf(delta), 0L);
                }
                long value;
                try {
                    value = Long.parseLong(old.value);
                } catch (NumberFormatException e) {
                    throw new IllegalStateException("cache value of " + key + " is not a number: " + old.value);
                }
                return new Entry(String.valueOf(value + delta), old.expiresAt);
            });
            return Long.parseLong(entry.value);
        }

        @Override
        public void expireAfter(String key, int seconds) {
            long expiresAt = System.currentTimeMillis() + seconds * 1000L;
            entries.computeIfPresent(key, (k, old) -> new Entry(old.value, expiresAt));
        }

        private Entry live(String key) {
            Entry entry = entries.get(key);
            if (entry != null && entry.expired(System.currentTimeMillis())) {
                entries.remove(key, entry);
                return null;
            }
            return entry;
        }
    }
}
